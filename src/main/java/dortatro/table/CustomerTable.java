/*
 * Holds one customer row as a mutable bean that can be passed between Android components as a
 * Parcelable and copied with clone. A new instance starts from fixed defaults, and setCustomerInfo
 * then overwrites its fields from a single-row query keyed by customer code and sent through
 * WebUtil.getJSONObjectSql. getAmountReceivable reads the code this object already holds, so it
 * gives a meaningful result only after that code has been set through setCustomerInfo, setCode or
 * unparcelling. The Parcel constructor and writeToParcel exchange the fields in one fixed order.
 */
package dortatro.table;

import android.os.Parcel;
import android.os.Parcelable;

import dortatro.info.AppInfo;
import dortatro.util.WebUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DB "customer" 테이블 구조체
 **/
public class CustomerTable implements Parcelable, Cloneable {
    private String mCode;           // 고객코드
    private String mCode2;          // 고객코드2
    private int mOcode;             // 조직코드
    private String mCompname;       // 고객명
    private String mCompalias;      // 고객 간략명
    private String mCeoname;        // 대표자명
    private String mCompsn;         // 사업자번호
    private int mPart;              // 구분
    private String mChargeName;     // 담당자명
    private String mChargeCode;     // 담당자코드
    private String mTelno;          // 대표전화번호
    private String mHpno;           // 핸드폰번호
    private String mFax;            // 팩스번호
    private String mEmail;          // 이메일주소
    private String mZipcode;        // 우편번호
    private String mAddr1;          // 주소
    private String mAddr2;          // 상세주소
    private String mBigo;           // 비고
    private String mNote;           // 비고2
    private int mSalestop;          // 매출정지
    private int mTaxmode;           // 과세구분

    /**
     * Android uses this factory to rebuild instances from a Parcel. createFromParcel hands the
     * parcel to the Parcel constructor, and newArray only allocates an array whose elements are
     * all null.
     */
    public static final Creator<CustomerTable> CREATOR = new Creator<CustomerTable>() {

        @Override
        public CustomerTable createFromParcel(Parcel source) {
            return new CustomerTable(source);
        }

        @Override
        public CustomerTable[] newArray(int size) {
            return new CustomerTable[size];
        }
    };

    /**
     * Every String field starts as an empty string rather than null, so a fresh object never gives
     * null to getters, SQL building or the parcel writer. Part starts at 1 and salestop at 0,
     * while the office code and tax mode come from AppInfo constants.
     */
    public CustomerTable() {
        setCode("");
        setCode2("");
        setOcode(AppInfo.BASE_OFFICE_CODE);
        setCompname("");
        setCompalias("");
        setCeoname("");
        setCompsn("");
        setPart(1);
        setChargeName("");
        setChargeCode("");
        setTelno("");
        setHpno("");
        setFax("");
        setEmail("");
        setZipcode("");
        setAddr1("");
        setAddr2("");
        setBigo("");
        setNote("");
        setSalestop(0);
        setTaxmode(AppInfo.DEFAULT_CUSTOMER_TAX_MODE);
    }

    /**
     * Reads 21 values, strings and ints interleaved, in exactly the order writeToParcel writes
     * them. Moving, adding or removing one read without the matching write shifts every later
     * field and can pair an int read with a string slot.
     */
    public CustomerTable(Parcel parcel) {
        setCode(parcel.readString());
        setCode2(parcel.readString());
        setOcode(parcel.readInt());
        setCompname(parcel.readString());
        setCompalias(parcel.readString());
        setCeoname(parcel.readString());
        setCompsn(parcel.readString());
        setPart(parcel.readInt());
        setChargeName(parcel.readString());
        setChargeCode(parcel.readString());
        setTelno(parcel.readString());
        setHpno(parcel.readString());
        setFax(parcel.readString());
        setEmail(parcel.readString());
        setZipcode(parcel.readString());
        setAddr1(parcel.readString());
        setAddr2(parcel.readString());
        setBigo(parcel.readString());
        setNote(parcel.readString());
        setSalestop(parcel.readInt());
        setTaxmode(parcel.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored. writeString carries a null field through the round trip as
     * null, so an object built with null setters comes back with the same nulls.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getCode());
        dest.writeString(getCode2());
        dest.writeInt(getOcode());
        dest.writeString(getCompname());
        dest.writeString(getCompalias());
        dest.writeString(getCeoname());
        dest.writeString(getCompsn());
        dest.writeInt(getPart());
        dest.writeString(getChargeName());
        dest.writeString(getChargeCode());
        dest.writeString(getTelno());
        dest.writeString(getHpno());
        dest.writeString(getFax());
        dest.writeString(getEmail());
        dest.writeString(getZipcode());
        dest.writeString(getAddr1());
        dest.writeString(getAddr2());
        dest.writeString(getBigo());
        dest.writeString(getNote());
        dest.writeInt(getSalestop());
        dest.writeInt(getTaxmode());
    }

    /**
     * Object.clone makes a field-by-field copy. The int fields are independent, and the String
     * fields refer to the same immutable strings, so calling a setter on the copy leaves the
     * original unchanged. Callers must cast the Object result. The catch branch would return null,
     * but Object.clone throws that exception only for classes that do not implement Cloneable.
     */
    public Object clone() {
        Object cloneData = null;
        try {
            cloneData = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return cloneData;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getCode2() {
        return mCode2;
    }

    public void setCode2(String code) {
        this.mCode2 = code;
    }

    public int getOcode() {
        return mOcode;
    }

    public void setOcode(int ocode) {
        this.mOcode = ocode;
    }

    public String getCompname() {
        return mCompname;
    }

    public void setCompname(String compname) {
        this.mCompname = compname;
    }

    public String getCompalias() {
        return mCompalias;
    }

    public void setCompalias(String compalias) {
        this.mCompalias = compalias;
    }

    public String getCeoname() {
        return mCeoname;
    }

    public void setCeoname(String ceoname) {
        this.mCeoname = ceoname;
    }

    public String getCompsn() {
        return mCompsn;
    }

    public void setCompsn(String compsn) {
        this.mCompsn = compsn;
    }

    public int getPart() {
        return mPart;
    }

    public void setPart(int part) {
        this.mPart = part;
    }

    public String getChargeName() {
        return mChargeName;
    }

    public void setChargeName(String chargeName) {
        this.mChargeName = chargeName;
    }

    public String getChargeCode() {
        return mChargeCode;
    }

    public void setChargeCode(String chargeCode) {
        this.mChargeCode = chargeCode;
    }

    public String getTelno() {
        return mTelno;
    }

    public void setTelno(String telno) {
        this.mTelno = telno;
    }

    public String getHpno() {
        return mHpno;
    }

    public void setHpno(String hpno) {
        this.mHpno = hpno;
    }

    public String getFax() {
        return mFax;
    }

    public void setFax(String fax) {
        this.mFax = fax;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getZipcode() {
        return mZipcode;
    }

    public void setZipcode(String zipcode) {
        this.mZipcode = zipcode;
    }

    public String getAddr1() {
        return mAddr1;
    }

    public void setAddr1(String addr1) {
        this.mAddr1 = addr1;
    }

    public String getAddr2() {
        return mAddr2;
    }

    public void setAddr2(String addr2) {
        this.mAddr2 = addr2;
    }

    public String getBigo() {
        return mBigo;
    }

    public void setBigo(String bigo) {
        this.mBigo = bigo;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        this.mNote = note;
    }

    public int getSalestop() {
        return mSalestop;
    }

    public void setSalestop(int saleStop) {
        this.mSalestop = saleStop;
    }

    public int getTaxmode() {
        return mTaxmode;
    }

    public void setTaxmode(int taxmode) {
        this.mTaxmode = taxmode;
    }

    // SQL 문자열 리터럴용 이스케이프 (null은 그대로 둔다)
    private static String escapeSql(String value) {
        // Doubles each backslash and then each single quote, so a value such as O'Neil becomes
        // O''Neil and can sit inside a quoted SQL literal. The quote step adds no backslashes, so
        // the two replacements do not disturb each other. A null value stays null, and Java string
        // concatenation then writes the text null between the quotes.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 고객코드로 고객 정보를 조회해 필드를 채운다
     * @return 조회 성공 여부
     */
    public boolean setCustomerInfo(String str_code, final int bizmode) {
        // Copies each column present in the returned JSON object into the matching field. A key
        // that is absent leaves the current value untouched, so calling this on an object that was
        // filled earlier mixes old and new values. The result is true whenever any object comes
        // back, even one holding none of the expected keys.
        boolean is_succ = false;


        // The LEFT JOIN keeps the customer even when no local_user row matches its charge code.
        // The aliases charge_code and charge_name are the keys read below, and the column telno1
        // feeds the telno field.
        String dbSql = "SELECT  a.code, a.code2, a.ocode, a.compname, a.compalias, a.ceoname, a.compsn, a.telno1, a.fax, a.hpno, a.email, a.salestop,  a.part, a.zipcode, a.addr1, a.addr2, a.bigo, a.note, a.charge charge_code, a.taxmode,  b.name charge_name  FROM customer AS a  LEFT JOIN local_user AS b ON a.charge = b.code  WHERE a.code = '" + escapeSql(str_code) + "' ";

        try {
            JSONObject jobj = WebUtil.getJSONObjectSql(dbSql);
            if (jobj != null) {
                if (jobj.has("code"))
                    setCode(jobj.getString("code"));
                if (jobj.has("code2"))
                    setCode2(jobj.getString("code2"));
                // getInt throws JSONException when a value cannot be read as a number. That aborts
                // every copy after it and makes the method return false.
                if (jobj.has("ocode"))
                    setOcode(jobj.getInt("ocode"));
                if (jobj.has("compname"))
                    setCompname(jobj.getString("compname"));
                if (jobj.has("compalias"))
                    setCompalias(jobj.getString("compalias"));
                if (jobj.has("ceoname"))
                    setCeoname(jobj.getString("ceoname"));
                if (jobj.has("compsn"))
                    setCompsn(jobj.getString("compsn"));
                if (jobj.has("telno1"))
                    setTelno(jobj.getString("telno1"));
                if (jobj.has("fax"))
                    setFax(jobj.getString("fax"));
                if (jobj.has("hpno"))
                    setHpno(jobj.getString("hpno"));
                if (jobj.has("email"))
                    setEmail(jobj.getString("email"));
                if (jobj.has("salestop"))
                    setSalestop(jobj.getInt("salestop"));
                if (jobj.has("part"))
                    setPart(jobj.getInt("part"));
                if (jobj.has("zipcode"))
                    setZipcode(jobj.getString("zipcode"));
                if (jobj.has("addr1"))
                    setAddr1(jobj.getString("addr1"));
                if (jobj.has("addr2"))
                    setAddr2(jobj.getString("addr2"));
                if (jobj.has("bigo"))
                    setBigo(jobj.getString("bigo"));
                if (jobj.has("note"))
                    setNote(jobj.getString("note"));
                if (jobj.has("charge_code"))
                    setChargeCode(jobj.getString("charge_code"));
                if (jobj.has("charge_name"))
                    setChargeName(jobj.getString("charge_name"));
                if (jobj.has("taxmode"))
                    setTaxmode(jobj.getInt("taxmode"));
                is_succ = true;
            }
        } catch (JSONException e) {
            // The exception is only logged. The method then returns false, but fields copied
            // before the failing key keep their new values.
            e.printStackTrace();
        }
        return is_succ;
    }

    /**
     * 미수금 조회
     **/
    public double getAmountReceivable(int type, String date) {
        // The type chooses the balance column: buy mode reads curn_baln_buy and sale mode reads
        // curn_baln_sale. Both are aliased to a, so the same key is read either way. For a
        // buy-mode call on an object whose code is C1, the text sent is SELECT curn_baln_buy a
        // FROM customer WHERE code='C1'.
        double total = 0;
        String webSql;

        switch (type) {
            case AppInfo.BIZ_MODE_BUY:
                webSql = "SELECT";
                webSql += " curn_baln_buy a";
                break;
            case AppInfo.BIZ_MODE_SALE:
                webSql = "SELECT";
                webSql += " curn_baln_sale a";
                break;
            default:
                webSql = "SELECT";
                break;
        }

        // Uses the code currently held by this object, so that code must be set before this call.
        webSql += " FROM customer WHERE code='" + escapeSql(getCode()) + "'";

        JSONObject jObject = WebUtil.getJSONObjectSql(webSql);
        if (jObject != null) {
            try {
                // getDouble throws when key a is missing or not numeric. The exception is logged
                // and total stays 0, the same result as when no object comes back at all.
                total = jObject.getDouble("a");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return total;
    }

}
