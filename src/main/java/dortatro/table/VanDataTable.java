/*
 * Holds one card payment record as eleven strings and carries it between Android components as a
 * Parcel. The no-argument constructor sets every field to an empty string. The Parcel constructor
 * reads, and writeToParcel writes, the same eleven strings in field declaration order, which
 * CREATOR depends on. Getters and setters only store and return values, with no parsing or format
 * checks, so amounts and dates stay as text.
 */
package dortatro.table;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * VAN 전송데이터 테이블
 *
 */
public class VanDataTable implements Parcelable {
    // 거래번호
    private String mTradeNumber;
    // 거래구분
    private String mTradeType;
    // 카드명
    private String mCardName;
    // 카드번호
    private String mCardNumber;
    // 카드사코드
    private String mCardCompCode;
    // 카드사명
    private String mCardCompName;
    // 할부
    private String mInstallment;
    // 승인번호
    private String mAuthNumber;
    // 승인일자
    private String mAuthDate;
    // 승인금액
    private String mCardTotal;
    // 가맹점번호
    private String mFranchiseNum;

    // 생성자
    public VanDataTable() {
        // Every field starts as "", so a fresh object has no null fields.
        setTradeNumber("");
        setTradeType("");
        setCardName("");
        setCardNumber("");
        setCardCompCode("");
        setCardCompName("");
        setInstallment("");
        setAuthNumber("");
        setAuthDate("");
        setCardTotal("");
        setFranchiseNum("");
    }

    // 생성자
    public VanDataTable(Parcel parcel) {
        // Read order must match writeToParcel exactly. It runs: trade number and type, card name
        // and number, card company code and name, installment, approval number and date, approved
        // amount, franchise number. A field added to only one side shifts every later value.
        setTradeNumber(parcel.readString());
        setTradeType(parcel.readString());
        setCardName(parcel.readString());
        setCardNumber(parcel.readString());
        setCardCompCode(parcel.readString());
        setCardCompName(parcel.readString());
        setInstallment(parcel.readString());
        setAuthNumber(parcel.readString());
        setAuthDate(parcel.readString());
        setCardTotal(parcel.readString());
        setFranchiseNum(parcel.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order follows the field declarations, not the order of the getters below, where
        // installment comes before the card company fields.
        dest.writeString(getTradeNumber());
        dest.writeString(getTradeType());
        dest.writeString(getCardName());
        dest.writeString(getCardNumber());
        dest.writeString(getCardCompCode());
        dest.writeString(getCardCompName());
        dest.writeString(getInstallment());
        dest.writeString(getAuthNumber());
        dest.writeString(getAuthDate());
        dest.writeString(getCardTotal());
        dest.writeString(getFranchiseNum());
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    // 거래번호를 Getting함
    public String getTradeNumber() {
        return mTradeNumber;
    }

    // 거래번호를 Setting함
    public void setTradeNumber(String trade_number) {
        mTradeNumber = trade_number;
    }

    // 거래구분을 Getting함
    public String getTradeType() {
        return mTradeType;
    }

    // 거래구분을 Setting함
    public void setTradeType(String trade_type) {
        mTradeType = trade_type;
    }

    // 카드명을 Getting함
    public String getCardName() {
        return mCardName;
    }

    // 카드명을 Setting함
    public void setCardName(String card_name) {
        mCardName = card_name;
    }

    // 카드번호를 Getting함
    public String getCardNumber() {
        return mCardNumber;
    }

    // 카드번호를 Setting함
    public void setCardNumber(String card_number) {
        mCardNumber = card_number;
    }

    // 할부를 Getting함
    public String getInstallment() {
        return mInstallment;
    }

    // 할부를 Setting함
    public void setInstallment(String installment) {
        mInstallment = installment;
    }

    // 승인번호를 Getting함
    public String getAuthNumber() {
        return mAuthNumber;
    }

    // 승인번호를 Setting함
    public void setAuthNumber(String auth_number) {
        mAuthNumber = auth_number;
    }

    // 승인일자를 Getting함
    public String getAuthDate() {
        return mAuthDate;
    }

    // 승인일자를 Setting함
    public void setAuthDate(String auth_date) {
        mAuthDate = auth_date;
    }

    // 카드사코드를 Getting함
    public String getCardCompCode() {
        return mCardCompCode;
    }

    // 카드사코드를 Setting함
    public void setCardCompCode(String card_code) {
        mCardCompCode = card_code;
    }

    // 카드사명을 Getting함
    public String getCardCompName() {
        return mCardCompName;
    }

    // 카드사명을 Setting함
    public void setCardCompName(String card_name) {
        mCardCompName = card_name;
    }

    // 승인금액을 Getting함
    public String getCardTotal() {
        // The approved amount is kept as a String and defaults to "" rather than "0", so callers
        // doing arithmetic must parse it and handle the empty case.
        return mCardTotal;
    }

    // 승인금액을 Setting함
    public void setCardTotal(String card_total) {
        mCardTotal = card_total;
    }

    // 가맹점번호를 Getting함
    public String getFranchiseNum() {
        return mFranchiseNum;
    }

    // 가맹점번호를 Setting함
    public void setFranchiseNum(String frachise_num) {
        // Stores the value as given; empty strings and null are both accepted.
        mFranchiseNum = frachise_num;
    }

    /**
     * Android finds this field by the name CREATOR. createFromParcel delegates to the Parcel
     * constructor, so it follows that constructor's read order, and newArray returns an array
     * whose elements are null.
     */
    public static final Parcelable.Creator<VanDataTable> CREATOR
        = new Parcelable.Creator<VanDataTable>() {

            @Override
            public VanDataTable createFromParcel(Parcel in) {
                return new VanDataTable(in);
            }

            @Override
            public VanDataTable[] newArray(int size) {
                return new VanDataTable[size];
            }

    };
}
