/*
 * Describes one storehouse record that travels between Android components as a Parcel and can be
 * filled from the remote database. A new object starts with AppInfo.BASE_STOREHOUSE_CODE as its
 * number and empty text. setStorehouseInfo sends a SELECT for one code through
 * WebUtil.getJSONObjectSql and copies each returned column into the matching field, leaving the
 * rest untouched. The Parcel constructor and writeToParcel share one layout: the int code first,
 * then eight strings.
 */
package dortatro.table;

import android.os.Parcel;
import android.os.Parcelable;

import dortatro.info.AppInfo;
import dortatro.util.WebUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * storehouse 테이블용 클래스 원격 DB와 연동
 */
public class StorehouseTable implements Parcelable {
    private int mCode;
    private String mName;
    private String mZipcode;
    private String mAddr1;
    private String mAddr2;
    private String mTelno;
    private String mHpno;
    private String mFax;
    private String mBigo;

    /**
     * 생성자
     */
    public StorehouseTable() {
        // The code default comes from AppInfo rather than 0, so an object that is never loaded
        // still carries that base storehouse number.
        setCode(AppInfo.BASE_STOREHOUSE_CODE);
        setName("");
        setZipcode("");
        setAddr1("");
        setAddr2("");
        setTelno("");
        setHpno("");
        setFax("");
        setBigo("");
    }

    public StorehouseTable(Parcel parcel) {
        // Reads must match writeToParcel: one int, then eight strings in the same order. A field
        // inserted on only one side shifts every later value.
        setCode(parcel.readInt());
        setName(parcel.readString());
        setZipcode(parcel.readString());
        setAddr1(parcel.readString());
        setAddr2(parcel.readString());
        setTelno(parcel.readString());
        setHpno(parcel.readString());
        setFax(parcel.readString());
        setBigo(parcel.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getCode());
        dest.writeString(getName());
        dest.writeString(getZipcode());
        dest.writeString(getAddr1());
        dest.writeString(getAddr2());
        dest.writeString(getTelno());
        dest.writeString(getHpno());
        dest.writeString(getFax());
        dest.writeString(getBigo());
    }

    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * 창고번호를 Getting
     * @return int mCode
     */
    public int getCode() {
        return mCode;
    }

    /**
     * 창고번호를 Setting함
     */
    public void setCode(int code) {
        mCode = code;
    }

    /**
     * 창고이름을 Getting함
     * @return String mName
     */
    public String getName() {
        return mName;
    }

    /**
     * mName를 Setting함
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * 창고주소 우편번호를 Getting함
     * @return String mZipcode
     */
    public String getZipcode() {
        return mZipcode;
    }

    /**
     * mZipcode를 Setting함
     */
    public void setZipcode(String code) {
        mZipcode = code;
    }

    /**
     * 창고주소 1을 Getting함
     * @return String mAddr1
     */
    public String getAddr1() {
        return mAddr1;
    }

    /**
     * mAddr1를 Setting함
     */
    public void setAddr1(String address) {
        mAddr1 = address;
    }

    /**
     * 창고주소 2를 Getting함
     * @return String mAddr2
     */
    public String getAddr2() {
        return mAddr2;
    }

    /**
     * mAddr2를 Setting함
     */
    public void setAddr2(String address) {
        mAddr2 = address;
    }

    /**
     * 전화번호를 Getting함
     * @return String mTelno
     */
    public String getTelno() {
        return mTelno;
    }

    /**
     * mTelno를 Setting함
     */
    public void setTelno(String telno) {
        mTelno = telno;
    }

    /**
     * 휴대폰번호를 Getting함
     * @return String mHpno
     */
    public String getHpno() {
        return mHpno;
    }

    /**
     * mHpno를 Setting함
     */
    public void setHpno(String hpno) {
        mHpno = hpno;
    }

    /**
     * 팩스번호를 Getting함
     * @return String mFax
     */
    public String getFax() {
        return mFax;
    }

    /**
     * mFax를 Setting함
     */
    public void setFax(String fax) {
        mFax = fax;
    }

    /**
     * 창고정보 비고란을 Getting함
     * @return String mBigo
     */
    public String getBigo() {
        return mBigo;
    }

    /**
     * mBigo를 Setting함
     */
    public void setBigo(String bigo) {
        mBigo = bigo;
    }
    /**
     * Android locates this field by the name CREATOR. createFromParcel goes through the Parcel
     * constructor, and newArray returns an array of nulls.
     */
    public static final Parcelable.Creator<StorehouseTable> CREATOR
        = new Parcelable.Creator<StorehouseTable>() {

        @Override
        public StorehouseTable createFromParcel(Parcel in) {
            return new StorehouseTable(in);
        }

        @Override
        public StorehouseTable[] newArray(int size) {
            return new StorehouseTable[size];
        }
    };
    /**
     * 창고 정보를 원격 DB에서 받아와서 셋팅
     * @return boolean true or false
     */
    public boolean setStorehouseInfo(int code) {
        // The query is built by string concatenation from the int argument; for example, code 3
        // gives "SELECT * FROM storehouse WHERE code = 3".
        String sql = "SELECT * FROM storehouse WHERE code = " + String.valueOf(code);
        JSONObject jobject;
        boolean isSetting = false;

        try {
            jobject = WebUtil.getJSONObjectSql(sql);
            // A null result skips every setter, leaves the object as it was and returns false.
            if(jobject != null) {
                // Each column is copied only when its key is present. A reply without "fax" keeps
                // the current fax, and a non-null reply with none of these keys still returns
                // true.
                if(jobject.has("code")) {
                    // getInt throws JSONException when the value cannot be read as an int. In that
                    // case no field is changed and the method returns false.
                    setCode(jobject.getInt("code"));
                }

                if(jobject.has("name")) {
                    setName(jobject.getString("name"));
                }

                if(jobject.has("telno")) {
                    setTelno(jobject.getString("telno"));
                }
                if(jobject.has("fax")) {
                    setFax(jobject.getString("fax"));
                }
                if(jobject.has("hpno")) {
                    setHpno(jobject.getString("hpno"));
                }
                if(jobject.has("zipcode")) {
                    setZipcode(jobject.getString("zipcode"));
                }
                if(jobject.has("addr1")) {
                    setAddr1(jobject.getString("addr1"));
                }
                if(jobject.has("addr2")) {
                    setAddr2(jobject.getString("addr2"));
                }

                if(jobject.has("bigo")) {
                    setBigo(jobject.getString("bigo"));
                }
                // Reaching this line means only that a non-null object came back, not that any
                // field changed.
                isSetting = true;
            }
        }catch(JSONException e) {
            // If an exception comes after some setters have already run, those fields keep their
            // new values; the trace is printed and false is returned.
            e.printStackTrace();
        }
        return isSetting;
    }
}
