/*
 * Holds one held-sale line: its hold number and sequence, plus trade, customer and product values
 * and their amounts. Unlike SaleTable it is neither Parcelable nor Cloneable, so it cannot be
 * written to a Parcel as is, and copies must be made field by field. The constructor gives every
 * field a starting value, and the other methods only store and return values.
 */
package dortatro.table;

/**
 * HELD TABLE
 */
public class SaleholdTable {

    private String mHoldno;
    /**
     * Sequence starts at 0. Nothing here assigns or checks increasing numbers, so callers that
     * number lines must set it themselves.
     */
    private int mSeq;
    /**
     * Seller code defaults to 0 here, while SaleTable defaults its seller code to 1. Code that
     * copies between the two should set the value explicitly rather than rely on either default.
     */
    private int mScode;
    private String mCharge;
    /**
     * Deal date and time are separate strings, stored as given with no parsing or format check.
     */
    private String mDealdate;
    private String mDealtime;
    private String mCcode;
    private String mCompname;
    private String mPcode;
    private String mPname;
    private double mQnt;
    private double mPrice;
    private double mAmount;
    private double mTax;
    private double mDc;
    private String mPnorm;
    /**
     * Markings is an int starting at 0, and this class gives it no range check.
     */
    private int mMarkings;
    private double mTotal;

    public SaleholdTable() {
        // Strings start as "" and numbers as zero, so a new hold line reads as empty until its
        // setters are called.
        setHoldno("");
        setSeq(0);
        setScode(0);
        setCharge("");
        setDealdate("");
        setDealtime("");
        setCcode("");
        setCompname("");
        setPcode("");
        setPname("");
        setQnt(0);
        setPrice(0);
        setAmount(0.0);
        setTax(0.0);
        setDc(0.0);
        setPnorm("");
        setMarkings(0);
        setTotal(0);
    }

    /**
     * mHoldno를 Getting함
     *
     * @return mHoldno
     */
    public String getHoldno() {
        return mHoldno;
    }

    /**
     * mHoldno를 Setting함
     */
    public void setHoldno(String holdno) {
        mHoldno = holdno;
    }

    /**
     * mSeq를 Getting함
     *
     * @return mSeq
     */
    public int getSeq() {
        return mSeq;
    }

    /**
     * mSeq를 Setting함
     */
    public void setSeq(int seq) {
        mSeq = seq;
    }

    /**
     * scode 판매자코드를 Getting함
     *
     * @return scode
     */
    public int getScode() {
        return mScode;
    }

    /**
     * scode 판매자코드를 Setting함
     */
    public void setScode(int scode) {
        mScode = scode;
    }

    /**
     * mCharge을 Getting함
     *
     * @return mCharge
     */
    public String getCharge() {
        return mCharge;
    }

    /**
     * mCharge을 Setting함
     */
    public void setCharge(String charge) {
        mCharge = charge;
    }

    /**
     * mDealdate을 Getting함
     *
     * @return mDealdate
     */
    public String getDealdate() {
        return mDealdate;
    }

    /**
     * mDealdate을 Setting함
     */
    public void setDealdate(String dealdate) {
        mDealdate = dealdate;
    }

    /**
     * mDealtime을 Getting함
     *
     * @return mDealtime
     */
    public String getDealtime() {
        return mDealtime;
    }

    /**
     * mDealtime을 Setting함
     */
    public void setDealtime(String dealtime) {
        mDealtime = dealtime;
    }

    /**
     * mCcode 거래처코드를 Getting함
     *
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
     * mPcode 상품코드를 Setting함
     */
    public void setPcode(String pcode) {
        mPcode = pcode;
    }

    /**
     * mPcode 상품코드를 Getting함
     *
     * @return mPcode
     */
    public String getPcode() {
        return mPcode;
    }

    /**
     * mQnt 판매수량값을 Getting함
     *
     * @return mQnt
     */
    public double getQnt() {
        return mQnt;
    }

    /**
     * Quantity has no bounds check: negative or fractional values are stored unchanged, and no
     * amount is recomputed.
     */
    public void setQnt(double qnt) {
        mQnt = qnt;
    }

    /**
     * mPrice 단가값을 Getting함
     *
     * @return mPrice
     */
    public double getPrice() {
        return mPrice;
    }

    /**
     * mPrice 단가값을 Setting함
     */
    public void setPrice(double price) {
        mPrice = price;
    }

    /**
     * mAmount 금액을 Getting함
     *
     * @return mAmount
     */
    public double getAmount() {
        return mAmount;
    }

    /**
     * mAmount 금액을 Setting함
     */
    public void setAmount(double amount) {
        mAmount = amount;
    }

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

    /**
     * mCompname을 Getting함
     *
     * @return mCompname
     */
    public String getCompname() {
        return mCompname;
    }

    /**
     * mCompname을 Setting함
     */
    public void setCompname(String compname) {
        mCompname = compname;
    }

    public String getPname() {
        return mPname;
    }

    public void setPname(String pname) {
        mPname = pname;
    }

    public String getPnorm() {
        return mPnorm;
    }

    public void setPnorm(String pnorm) {
        mPnorm = pnorm;
    }

    public int getMarkings() {
        return mMarkings;
    }

    public void setMarkings(int markings) {
        mMarkings = markings;
    }

    /**
     * Total is stored apart from amount, tax and discount. For example, amount 1000, tax 100 and
     * dc 0 leave total at 0 until setTotal is called.
     */
    public double getTotal() {
        return mTotal;
    }

    public void setTotal(double total) {
        mTotal = total;
    }
}
