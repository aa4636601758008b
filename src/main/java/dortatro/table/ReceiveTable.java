/*
 * Holds one collection or receipt record as a Parcelable bean with no database access of its own:
 * deal date, time and number, customer, amounts, return flag and storehouse. A new instance starts
 * from fixed defaults, and the Parcel constructor and writeToParcel exchange the fields in one
 * fixed order.
 */
package dortatro.table;

import android.os.Parcel;
import android.os.Parcelable;

public class ReceiveTable implements Parcelable {
    private String mCode;           // 일련번호
    private String mDealDate;       // 거래일자
    private String mDealTime;       // 거래시간
    private String mDealListNo;     // 거래번호
    private String mCustomerName;   // 고객명
    private String mCustomerCode;   // 고객코드
    private int mMarkings;          // 구분
    /**
     * The total, discount, cash, card and VAT amounts are independent fields. Nothing in this
     * class derives one from another or checks that they add up.
     */
    private double mTotalAmount;    // 주문합계
    private double mDC;             // 할인금액
    private double mReceiveCash;    // 현금수금액
    private double mReceiveCashVAT; // 현금수금 부가세
    private double mReceiveCard;    // 카드수금액
    private double mReceiveCardVAT; // 카드수금 부가세
    /**
     * This field is written through setReturn and read through getIsReturn, so the two accessor
     * names do not match each other.
     */
    private int mIsReturn;          // 전표구분
    private int mStorehouseCode;    // 출고창고

    /**
     * createFromParcel hands the parcel to the Parcel constructor, and newArray only allocates an
     * array whose elements are all null.
     */
    public static final Creator<ReceiveTable> CREATOR = new Creator<ReceiveTable>() {

        @Override
        public ReceiveTable createFromParcel(Parcel source) {
            return new ReceiveTable(source);
        }

        @Override
        public ReceiveTable[] newArray(int size) {
            return new ReceiveTable[size];
        }
    };

    /**
     * Strings start empty and amounts start at 0.0. The return flag starts at 0 and the storehouse
     * code at 1, so an unfilled record still names a storehouse.
     */
    public ReceiveTable() {
        setCode("");
        setDealDate("");
        setDealTime("");
        setDealListNo("");
        setCustomerName("");
        setCustomerCode("");
        setMarkings(0);
        setTotalAmount(0.0);
        setDC(0.0);
        setReceiveCash(0.0);
        setReceiveCashVAT(0.0);
        setReceiveCard(0.0);
        setReceiveCardVAT(0.0);
        setReturn(0);
        setStorehousecode(1);
    }

    /**
     * Reads 15 values in the writeToParcel order: six strings, one int, six doubles and two ints.
     * Changing either side alone shifts every later field and mismatches the value types.
     */
    public ReceiveTable(Parcel parcel) {
        setCode(parcel.readString());
        setDealDate(parcel.readString());
        setDealTime(parcel.readString());
        setDealListNo(parcel.readString());
        setCustomerName(parcel.readString());
        setCustomerCode(parcel.readString());
        setMarkings(parcel.readInt());
        setTotalAmount(parcel.readDouble());
        setDC(parcel.readDouble());
        setReceiveCash(parcel.readDouble());
        setReceiveCashVAT(parcel.readDouble());
        setReceiveCard(parcel.readDouble());
        setReceiveCardVAT(parcel.readDouble());
        setReturn(parcel.readInt());
        setStorehousecode(parcel.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored. Strings go through writeString, so a null field comes back as
     * null, and describeContents returns 0 because no file descriptors are written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getCode());
        dest.writeString(getDealDate());
        dest.writeString(getDealTime());
        dest.writeString(getDealListNo());
        dest.writeString(getCustomerName());
        dest.writeString(getCustomerCode());
        dest.writeInt(getMarkings());
        dest.writeDouble(getTotalAmount());
        dest.writeDouble(getDC());
        dest.writeDouble(getReceiveCash());
        dest.writeDouble(getReceiveCashVAT());
        dest.writeDouble(getReceiveCard());
        dest.writeDouble(getReceiveCardVAT());
        dest.writeInt(getIsReturn());
        dest.writeInt(getStorehousecode());
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getDealDate() {
        return mDealDate;
    }

    public void setDealDate(String dealDate) {
        this.mDealDate = dealDate;
    }

    public String getDealTime() {
        return mDealTime;
    }

    public void setDealTime(String dealTime) {
        this.mDealTime = dealTime;
    }

    public String getDealListNo() {
        return mDealListNo;
    }

    public void setDealListNo(String dealListNo) {
        this.mDealListNo = dealListNo;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public void setCustomerName(String customerName) {
        this.mCustomerName = customerName;
    }

    public String getCustomerCode() {
        return mCustomerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.mCustomerCode = customerCode;
    }

    public int getMarkings() {
        return mMarkings;
    }

    public void setMarkings(int markings) {
        this.mMarkings = markings;
    }

    public double getTotalAmount() {
        return mTotalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.mTotalAmount = totalAmount;
    }

    public double getReceiveCash() {
        return mReceiveCash;
    }

    public void setReceiveCash(double receiveCash) {
        this.mReceiveCash = receiveCash;
    }

    public double getReceiveCashVAT() {
        return mReceiveCashVAT;
    }

    public void setReceiveCashVAT(double receiveCashVAT) {
        this.mReceiveCashVAT = receiveCashVAT;
    }

    public double getReceiveCard() {
        return mReceiveCard;
    }

    public void setReceiveCard(double receiveCard) {
        this.mReceiveCard = receiveCard;
    }

    public double getReceiveCardVAT() {
        return mReceiveCardVAT;
    }

    public void setReceiveCardVAT(double receiveCardVAT) {
        this.mReceiveCardVAT = receiveCardVAT;
    }

    public double getDC() {
        return mDC;
    }

    public void setDC(double DC) {
        this.mDC = DC;
    }

    public int getIsReturn() {
        return mIsReturn;
    }

    /**
     * This setter stores the value read back by getIsReturn and written to the parcel. It does not
     * check the value's range.
     */
    public void setReturn(int isReturn) {
        this.mIsReturn = isReturn;
    }

    public int getStorehousecode() {
        return mStorehouseCode;
    }

    public void setStorehousecode(int storehouseCode) {
        this.mStorehouseCode = storehouseCode;
    }
}
