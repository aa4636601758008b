/*
 * Holds one purchase or sale line as plain fields and moves it between Android components through
 * a Parcel. The no-argument constructor gives every field a starting value. The Parcel constructor
 * reads the same 19 values, in the same order, that writeToParcel writes, and CREATOR relies on
 * that when the platform rebuilds an object. clone gives a field-by-field copy. Setters store what
 * they are given, so amount, tax, discount and total are never derived from quantity and price
 * here, and callers must keep them consistent.
 */
package dortatro.table;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 실제 거래데이터
 * 매입/매출공통 항목
 */
public class SaleTable implements Parcelable, Cloneable {
    private String mCode;            //구매/판매번호
    private String mDealDate;        //거래일
    private String mCcode;            //거래처코드
    private int mScode;                //판매자코드
    private int mOcode;                //구매자코드
    private String mDealListNo;        //오더번호
    private String mPcode;            //상품코드
    private String mPname;            //물품이름
    private String mPnorm;            //물품규격
    private double mQnt;            //수량
    private double mPrice;            //단가
    private double mAmount;        //매출금액
    private double mTax;            //세액합계
    private double mDc;            //할인
    private double mTotal;            //계
    private String mRegUcode;        //등록자
    private double mPackQnt;        //포장단위
    private String mBigo;                //비고
    private String mBarcode;            //상품바코드

    /**
     * 생성자
     */
    public SaleTable() {
        // Text fields start as empty strings rather than null, so every text getter on a fresh
        // object returns "" until it is set.
        setCode("");
        setDealDate("");
        setCcode("");
        // Seller and buyer codes default to 1 and the registrant code to "00", unlike the other
        // fields, which start empty or at zero.
        setScode(1);
        setOcode(1);
        setDealListNo("");
        setPcode("");
        setPname("");
        setPnorm("");
        setQnt(0);
        setPrice(0);
        setAmount(0);
        setTax(0);
        setDc(0);
        setTotal(0);
        setRegUcode("00");
        setPackQnt(0.0);
        setBigo("");
        setBarcode("");
    }

    /**
     * Parcel객체 생성자
     * @param parcel
     */
    public SaleTable(Parcel parcel) {
        // Reads must follow the exact order and types used in writeToParcel. Those are 10 strings,
        // 2 ints and 7 doubles, interleaved as written there. A field added at a different
        // position on one side shifts every later value, for example reading an int where a double
        // was written.
        setCode(parcel.readString());
        setDealDate(parcel.readString());
        setCcode(parcel.readString());
        setScode(parcel.readInt());
        setOcode(parcel.readInt());
        setDealListNo(parcel.readString());
        setPcode(parcel.readString());
        setPname(parcel.readString());
        setPnorm(parcel.readString());
        setQnt(parcel.readDouble());
        setPrice(parcel.readDouble());
        setAmount(parcel.readDouble());
        setTax(parcel.readDouble());
        setDc(parcel.readDouble());
        setTotal(parcel.readDouble());
        setRegUcode(parcel.readString());
        setPackQnt(parcel.readDouble());
        setBigo(parcel.readString());
        setBarcode(parcel.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the layout the Parcel constructor expects, ending with the barcode
        // as the nineteenth value.
        dest.writeString(getCode());
        dest.writeString(getDealDate());
        dest.writeString(getCcode());
        dest.writeInt(getScode());
        dest.writeInt(getOcode());
        dest.writeString(getDealListNo());
        dest.writeString(getPcode());
        dest.writeString(getPname());
        dest.writeString(getPnorm());
        dest.writeDouble(getQnt());
        dest.writeDouble(getPrice());
        dest.writeDouble(getAmount());
        dest.writeDouble(getTax());
        dest.writeDouble(getDc());
        dest.writeDouble(getTotal());
        dest.writeString(getRegUcode());
        dest.writeDouble(getPackQnt());
        dest.writeString(getBigo());
        dest.writeString(getBarcode());
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor, the case the Parcelable contract marks
        // with a non-zero flag.
        return 0;
    }

    /**
     * 현 객체를 복사한다.
     */
    @Override
    public Object clone() {
        // Object.clone copies each field into a new SaleTable. Strings are immutable and numbers
        // are copied by value, so calling a setter on the copy never changes the original.
        Object o = null;
        try {
            o = super.clone();
        }catch(CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
    /**
     * mCode를 Getting함
     * @return mCode
     */
    public String getCode() {
        return mCode;
    }

    /**
     * mCode를 Setting함
     */
    public void setCode(String code) {
        mCode = code;
    }

    /**
     * mDealDate 를 Getting함
     * @return mDealDate
     */
    public String getDealDate() {
        return mDealDate;
    }

    /**
     * mDealDate 를 Setting함
     */
    public void setDealDate(String dealDate) {
        mDealDate = dealDate;
    }

    /**
     * mCcode 거래처코드를 Getting함
     * @return mCcode
     */
    public String getCcode() {
        return mCcode;
    }

    /**
     * mCcode 거래처코드를 Setting함
     */
    public void setCcode(String ccode) {
        mCcode = ccode;
    }

    /**
     * 판매자코드를 Getting함
     * @return mScode 판매자코드
     */
    public int getScode() {
        return mScode;
    }

    /**
     * 판매자코드를 Setting함
     */
    public void setScode(int scode) {
        mScode = scode;
    }

    /**
     * 구매자코드를 Getting함
     * @return mOcode 구매자코드
     */
    public int getOcode() {
        return mOcode;
    }

    /**
     * 구매자코드를 Setting함
     */
    public void setOcode(int ocode) {
        mOcode = ocode;
    }

    /**
     * 판매-오더번호를 Getting함
     * @return mDealListNo
     */
    public String getDealListNo() {
        return mDealListNo;
    }

    /**
     * mDealListNo 를Setting함
     */
    public void setDealListNo(String dealListNo) {
        mDealListNo = dealListNo;
    }

    /**
     * mPcode 상품코드를 Setting함
     */
    public void setPcode(String pcode) {
        mPcode = pcode;
    }

    /**
     * mPcode 상품코드를 Getting함
     * @return mPcode
     */
    public String getPcode() {
        return mPcode;
    }

    /**
     * mPname 상품명을 Setting함
     */
    public void setPname(String pname) {
        mPname = pname;
    }

    /**
     * mPname 상품명을 Getting함
     * @return mPname
     */
    public String getPname() {
        return mPname;
    }

    /**
     * 상품규격을 Setting
     */
    public void setPnorm(String pnorm) {
        mPnorm = pnorm;
    }

    /**
     * 상품규격을 Getting
     * @return mPnorm
     */
    public String getPnorm() {
        return mPnorm;
    }

    /**
     * 판매수량을 mQnt에 Setting함
     */
    public void setQnt(double qnt) {
        mQnt = qnt;
    }

    /**
     * mQnt 판매수량값을 Getting함
     * @return mQnt
     */
    public double getQnt() {
        return mQnt;
    }

    /**
     * 상품가격을 Setting함
     */
    public void setPrice(double price) {
        mPrice = price;
    }

    /**
     * 상품가격을 Getting함
     */
    public double getPrice() {
        return mPrice;
    }

    /**
     * mAmount 금액을 Setting함
     */
    public void setAmount(double amount) {
        mAmount = amount;
    }

    /**
     * mAmount 금액을 Getting함
     * @return mAmount
     */
    public double getAmount() {
        return mAmount;
    }

    /**
     * Tax, discount and total are separate stored values with no check against amount. For
     * example, setting qnt to 2 and price to 1000 leaves amount at whatever was last set, not
     * 2000.
     */
    public double getTax() {
        return mTax;
    }

    public void setTax(double tax) {
        this.mTax = tax;
    }

    public double getDc() {
        return mDc;
    }

    public void setDc(double dc) {
        this.mDc = dc;
    }

    public double getTotal() {
        return mTotal;
    }

    public void setTotal(double total) {
        this.mTotal = total;
    }

    /**
     * 등록자코드를 Getting함
     * @return mRegUcode 등록자코드
     */
    public String getRegUcode() {
        return mRegUcode;
    }

    /**
     * 등록자코드를 Setting함
     */
    public void setRegUcode(String regUcode) {
        this.mRegUcode = regUcode;
    }

    /**
     * 포장단위
     * @param qnt
     */
    public void setPackQnt(double qnt) {
        // Pack quantity defaults to 0.0, and nothing in this class combines it with mQnt.
        mPackQnt = qnt;
    }
    public double getPackQnt() {
        return mPackQnt;
    }
    /**
     * 구매/판매 시 메모 비고
     * @return mBigo
     */
    public String getBigo() {
        return mBigo;
    }

    public void setBigo(String bigo) {
        this.mBigo = bigo;
    }
    /**
     * 상품바코드를 Setting함
     */
    public void setBarcode(String barcode) {
        mBarcode = barcode;
    }

    /**
     * 상품바코드를 Getting함
     * @return mBarcode 상품바코드
     */
    public String getBarcode() {
        return mBarcode;
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild instances. createFromParcel
     * goes through the Parcel constructor and so inherits its read order.
     */
    public static final Parcelable.Creator<SaleTable> CREATOR = new Parcelable.Creator<SaleTable>() {

        @Override
        public SaleTable createFromParcel(Parcel in) {
            return new SaleTable(in);
        }

        @Override
        public SaleTable[] newArray(int size) {
            // Returns an array of the requested size whose elements start as null.
            return new SaleTable[size];
        }
    };
}
