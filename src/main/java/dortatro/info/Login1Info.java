/*
 * First-stage login credentials plus a product index that turns on exactly one of three feature
 * flags, or none.
 */
package dortatro.info;

public class Login1Info 
{	
	private String mID;
	private String mPW;
	private boolean mIsUseJego;
	private boolean mIsUseMake;
	private boolean mIsUseMakeProCS;
	private int mProductNumber;
		
	public String getID() {
		return mID;
	}

	public void setID(String ID) {
		mID = ID;
	}

	public String getPW() {
		return mPW;
	}

	public void setPW(String PW) {
		mPW = PW;
	}
	
	/**
	 * All three flags are cleared first, so switching index never leaves an old flag on. Indexes
	 * 0, 1 and 2 each set one flag; any other index sets none.
	 */
	public void setProductIndex(int productIndex)
	{		
		mProductNumber = productIndex;
		mIsUseJego = false;
		mIsUseMake = false;
		mIsUseMakeProCS = false;
		switch (productIndex) {
		case 0:
			mIsUseJego = true;
			break;
		case 1:
			mIsUseMake = true;
			break;
		case 2:
			mIsUseMakeProCS = true;
			break;
		default:
			break;
		}	
	}
	
	public int getProductIndex()
	{		
		return mProductNumber;
	}
	
	public boolean isUseJego()
	{
		return mIsUseJego;
	}
	
	public boolean isUseMake()
	{
		return mIsUseMake;
	}
	
	public boolean isUseMakePro()
	{
		return mIsUseMakeProCS;
	}
}
