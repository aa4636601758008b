/*
 * Second-stage login data: credentials, an admin flag derived from the login ID, and the signed-in
 * employee's and office's details. Callers fill the fields after login and read them back later.
 * Only setIsAdmin holds logic; every other accessor just stores or returns its field without
 * checks.
 */
package dortatro.info;

public class Login2Info {

	private String mID; // 2차 정보
	private String mPW;
	private boolean mIsAdmin;

	private String mEmpCode;
	private String mEmpName;
	private int    mEmpStoreHouseCode;
	private String mEmpTel;

	private int    mOfficeCode;
	private String mOfficeName;
	private String mOfficeSn;
	private String mOfficeCeo;
	private String mOfficeTel;
	private String mOfficeAddr;
	
	public String getID() {
		return mID;
	}

	public void setID(String iD) {
		mID = iD;
	}

	public String getPW() {
		return mPW;
	}

	public void setPW(String pW) {
		mPW = pW;
	}

	/**
	 * Admin only for an exact, case-sensitive match of "ADMIN"; any other ID clears the flag. A
	 * null ID throws NullPointerException because equals is called on it.
	 */
	public void setIsAdmin(String login2ID)
	{
		if(login2ID.equals("ADMIN"))
		{
			mIsAdmin = true;
		}
		else
		{
			mIsAdmin = false;
		}
	}
	
	public boolean isAdmin()
	{
		return mIsAdmin;
	}
	
	public String getEmployeeCode() {
		return mEmpCode;
	}

	public void setEmployeeCode(String empCode) {
		mEmpCode = empCode;
	}

	public String getEmployeeName() {
		return mEmpName;
	}

	public void setEmployeeName(String empName) {
		mEmpName = empName;
	}

	public int getEmployeeStoreHouseCode() {
		return mEmpStoreHouseCode;
	}

	public void setEmployeeStoreHouseCode(int empStoreHouse) {
		mEmpStoreHouseCode = empStoreHouse;
	}

	public String getEmployeeTel() {
		return mEmpTel;
	}

	public void setEmployeeTel(String empTel) {
		mEmpTel = empTel;
	}

	public int getOfficeCode() {
		return mOfficeCode;
	}

	public void setOfficeCode(int officeCode)
	{		
		mOfficeCode = officeCode;
	}
	
	public String getOfficeName() {
		return mOfficeName;
	}

	public void setOfficeName(String officeName) {
		mOfficeName = officeName;
	}

	public String getOfficeSn() {
		return mOfficeSn;
	}

	public void setOfficeSn(String officeSn) {
		mOfficeSn = officeSn;
	}

	public String getOfficeCeo() {
		return mOfficeCeo;
	}

	public void setOfficeCeo(String officeCeo) {
		mOfficeCeo = officeCeo;
	}

	public String getOfficeTel() {
		return mOfficeTel;
	}

	public void setOfficeTel(String officeTel) {
		mOfficeTel = officeTel;
	}

	public String getOfficeAddr() {
		return mOfficeAddr;
	}

	public void setOfficeAddr(String officeAddr) {
		mOfficeAddr = officeAddr;
	}
}
