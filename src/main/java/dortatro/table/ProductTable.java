/*
 * Holds one product row as a Parcelable bean and fills it from a barcode lookup. setProductInfo
 * reads two user preferences and the shared common settings to decide which extra columns, joins
 * and filters go into one SQL string. It sends that string through WebUtil.getJSONObjectSql and
 * copies the returned keys into the fields, including stock and special-price data when those
 * options are on. The tax mode field is written only through setTaxmode, so values from the
 * constructors, the parcel and the query are all held to 0 or 1.
 */
package dortatro.table;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import dortatro.info.AppInfo;
import dortatro.util.WebUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DB "product_m" 테이블 구조체
 **/
public class ProductTable implements Parcelable {
    private String mCode;           // 품목코드
    private String mCode2;          // 품목코드2
    private String mBarcode;        // 바코드
    private String mName;           // 품목명
    private String mNorm;           // 규격
    private int mTaxmode;           // 과세구분
    private double mPackqnt;        // 입수
    private String mClasscode;      // 분류코드
    private String mUnit;           // 단위
    private String mBigo;           // 비고
    private double mBuyprice;       // 매입가
    private double mSaleprice;      // 판매가
    private double mBaseprice;      // 도매가
    private String mLoadplace;      // 원산지
    private double mSpecialPrice;   // 단가제
    private String mSpecialPriceEdate;  // 단가제 적용종료일자

    public static final Creator<ProductTable> CREATOR = new Creator<ProductTable>() {

        @Override
        public ProductTable createFromParcel(Parcel source) {
            return new ProductTable(source);
        }

        @Override
        public ProductTable[] newArray(int size) {
            return new ProductTable[size];
        }
    };

    /**
     * Strings start empty rather than null, numeric fields start at 0, and the class code starts
     * at a fixed default string. The AppInfo default tax mode also passes through setTaxmode's
     * clamp.
     */
    public ProductTable() {
        setCode("");
        setCode2("");
        setBarcode("");
        setName("");
        setNorm("");
        setTaxmode(AppInfo.DEFAULT_PRODUCT_TAX_MODE);
        setPackqnt(0);
        setClasscode("0001");
        setUnit("");
        setBigo("");
        setBuyprice(0);
        setSaleprice(0);
        setBaseprice(0);
        setLoadplace("");
        setSpecialPrice(0);
        setSpecialPriceEdate("");
    }

    /**
     * Reads 16 values in the order writeToParcel writes them, mixing strings, one int and doubles.
     * Changing one side alone misaligns every later field.
     */
    public ProductTable(Parcel parcel) {
        setCode(parcel.readString());
        setCode2(parcel.readString());
        setBarcode(parcel.readString());
        setName(parcel.readString());
        setNorm(parcel.readString());
        setTaxmode(parcel.readInt());
        setPackqnt(parcel.readDouble());
        setClasscode(parcel.readString());
        setUnit(parcel.readString());
        setBigo(parcel.readString());
        setBuyprice(parcel.readDouble());
        setSaleprice(parcel.readDouble());
        setBaseprice(parcel.readDouble());
        setLoadplace(parcel.readString());
        setSpecialPrice(parcel.readDouble());
        setSpecialPriceEdate(parcel.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getCode());
        dest.writeString(getCode2());
        dest.writeString(getBarcode());
        dest.writeString(getName());
        dest.writeString(getNorm());
        dest.writeInt(getTaxmode());
        dest.writeDouble(getPackqnt());
        dest.writeString(getClasscode());
        dest.writeString(getUnit());
        dest.writeString(getBigo());
        dest.writeDouble(getBuyprice());
        dest.writeDouble(getSaleprice());
        dest.writeDouble(getBaseprice());
        dest.writeString(getLoadplace());
        dest.writeDouble(getSpecialPrice());
        dest.writeString(getSpecialPriceEdate());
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

    public void setCode2(String code2) {
        this.mCode2 = code2;
    }

    public String getBarcode() {
        return mBarcode;
    }

    public void setBarcode(String barcode) {
        this.mBarcode = barcode;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getNorm() {
        return mNorm;
    }

    public void setNorm(String norm) {
        this.mNorm = norm;
    }

    public int getTaxmode() {
        return mTaxmode;
    }

    /***
     * 과세구분 [ 0, 1 ] 외의 값은 1로 처리
     */
    public void setTaxmode(int taxmode) {
        // Example: 0 and 1 are kept as they are, while 2 or -1 become
        // AppInfo.DEFAULT_PRODUCT_TAX_MODE.
        if (taxmode != 0 && taxmode != 1) {
            taxmode = AppInfo.DEFAULT_PRODUCT_TAX_MODE;
        }
        this.mTaxmode = taxmode;
    }

    public double getPackqnt() {
        return mPackqnt;
    }

    public void setPackqnt(double packqnt) {
        this.mPackqnt = packqnt;
    }

    public String getClasscode() {
        return mClasscode;
    }

    public void setClasscode(String classcode) {
        this.mClasscode = classcode;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String unit) {
        this.mUnit = unit;
    }

    public String getBigo() {
        return mBigo;
    }

    public void setBigo(String bigo) {
        this.mBigo = bigo;
    }

    public double getBuyprice() {
        return mBuyprice;
    }

    public void setBuyprice(double buyprice) {
        this.mBuyprice = buyprice;
    }

    public double getSaleprice() {
        return mSaleprice;
    }

    public void setSaleprice(double saleprice) {
        this.mSaleprice = saleprice;
    }

    public double getBaseprice() {
        return mBaseprice;
    }

    public void setBaseprice(double baseprice) {
        this.mBaseprice = baseprice;
    }

    public String getLoadplace() {
        return mLoadplace;
    }

    public void setLoadplace(String loadplace) {
        this.mLoadplace = loadplace;
    }

    public double getSpecialPrice() {
        return mSpecialPrice;
    }

    public void setSpecialPrice(double specialPrice) {
        this.mSpecialPrice = specialPrice;
    }

    public String getSpecialPriceEdate() {
        return mSpecialPriceEdate;
    }

    public void setSpecialPriceEdate(String date) {
        this.mSpecialPriceEdate = date;
    }

    // SQL 문자열 리터럴용 이스케이프 (null은 그대로 둔다)
    private static String escapeSql(String value) {
        // Uses the same escaping as the customer lookup. A barcode such as A'1 becomes A''1, and a
        // null value stays null, which ends up as the text null inside the SQL quotes.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /***
     * 바코드로 품목 정보를 조회해 필드를 채운다
     * @return 조회 성공 여부
     */
    public boolean setProductInfo(Context context, String str_barcode, String str_customer_code, int int_organ_code, int int_storehouse_code, int bizMode, String date) {
        // Returns false when no object comes back or when a getter throws JSONException. In the
        // second case, fields copied before the failure keep their new values. Keys absent from
        // the result leave earlier values in place.
        boolean is_succes = false;

        String barcodeSql = escapeSql(str_barcode);
        String customerCodeSql = escapeSql(str_customer_code);

        String dbSql = "SELECT a.*, b.saleprice, b.buyprice ";

        SharedPreferences sPrefer = PreferenceManager.getDefaultSharedPreferences(context);
        // Both preferences default to false, so when nothing is stored the query has neither the
        // stock join nor the customer-match join.
        boolean is_show_product_stock = sPrefer.getBoolean("is_show_product_stock", false);
        boolean is_show_product_x_customer = sPrefer.getBoolean("is_show_product_x_customer", false);
        boolean is_use_special_price = AppInfo.getCommonSettings().isUseSpecialPrice();

        // The stock column is added only together with the invn_real join below. The two checks
        // must stay paired, or the SELECT would name the alias c without a table behind it.
        if (is_show_product_stock) {
            dbSql += ", c.qnt stock ";
        }

        // These columns come from the special_price join added under the same flag further down.
        if (is_use_special_price) {
            dbSql += ", e.amount s_price, e.edate s_price_edate, DATE_FORMAT(CURDATE(),'%Y-%m-%d') today ";
        }

        dbSql += " FROM product_m a  INNER JOIN product_d b ON a.code = b.pcode ";

        // 실재고 가져오기 옵션
        if (is_show_product_stock) {
            // This is an INNER JOIN, so when the option is on, a product with no stock row for
            // this organ and storehouse is not found at all.
            dbSql += " INNER JOIN invn_real c ON  ( a.code = c.pcode  AND c.ocode = "
                    + int_organ_code + " AND c.scode = " + int_storehouse_code + " ) ";
        }

        if (is_show_product_x_customer) {
            // This is also an INNER JOIN: with this option, the lookup succeeds only for products
            // matched to the customer under the given bizMode.
            dbSql += " INNER JOIN custprodmatch d ON  ( a.code = d.pcode  AND d.ccode = '" + customerCodeSql + "'  AND d.btype =  " + bizMode + " ) ";
        }

        if (is_use_special_price) {
            // The LEFT JOIN keeps products that have no special price, and for them s_price and
            // s_price_edate come back null.
            dbSql += " LEFT JOIN special_price e ON  ( a.code = e.pcode  AND e.ccode = '" + customerCodeSql + "'  AND e.part = " + bizMode + " ) ";
        }

        // The b.ocode condition ties the product_d row to the organ code, so saleprice and
        // buyprice are that organ's prices.
        dbSql += " WHERE a.hidden = 0 AND b.ocode = " + int_organ_code;

        // 단품
        if (AppInfo.getCommonSettings().isUseProdSet()) {
            // The a.bmanage < 2 filter is skipped only when product sets are in use and the set
            // type is 1. It applies in every other case.
            if (AppInfo.getCommonSettings().getProdSetType() != 1){
                dbSql += " AND a.bmanage < 2 ";
            }
        } else {
            dbSql += " AND a.bmanage < 2 ";
        }

        // The barcode is compared against six barcode columns. Only bcode is copied back below, so
        // a match on bcode2 to bcode6 still stores the first barcode column's value.
        dbSql += " AND ( a.bcode  = '" + barcodeSql + "'  OR a.bcode2 = '" + barcodeSql + "'  OR a.bcode3 = '" + barcodeSql + "'  OR a.bcode4 = '" + barcodeSql + "'  OR a.bcode5 = '" + barcodeSql + "'  OR a.bcode6 = '" + barcodeSql + "' ) ";

        try {
            JSONObject jobj = WebUtil.getJSONObjectSql(dbSql);
            if (jobj == null) {
                return is_succes;
            }

            if (jobj.has("code")) {
                setCode(jobj.getString("code"));
            }
            if (jobj.has("code2")) {
                setCode2(jobj.getString("code2"));
            }
            if (jobj.has("bcode")) {
                setBarcode(jobj.getString("bcode"));
            }
            if (jobj.has("name")) {
                setName(jobj.getString("name"));
            }
            if (jobj.has("norm")) {
                setNorm(jobj.getString("norm"));
            }
            if (jobj.has("taxmode")) {
                setTaxmode(jobj.getInt("taxmode"));
            }

            if (jobj.has("unit")) {
                setUnit(jobj.getString("unit"));
            }

            if (jobj.has("bigo")) {
                setBigo(jobj.getString("bigo"));
            }
            if (jobj.has("saleprice")) {
                setSaleprice(jobj.getDouble("saleprice"));
            }
            if (jobj.has("buyprice")) {
                setBuyprice(jobj.getDouble("buyprice"));
            }

            if (is_show_product_stock && jobj.has("stock")) {
                // Stock goes into the packqnt field and is read with getInt, so the stored value
                // is a whole number.
                setPackqnt(jobj.getInt("stock"));
            }

            if (is_use_special_price) {
                // The values -1 and an empty end date mean there is no special price. They stay in
                // place unless a usable value is found below.
                setSpecialPrice(-1);
                setSpecialPriceEdate("");

                // For any special-price type other than 2, the end date is ignored and a non-null
                // s_price is taken as it is.
                if(AppInfo.getCommonSettings().getSpecialPriceType() != 2){
                    if(!jobj.isNull("s_price") && jobj.has("s_price")){
                        setSpecialPrice(jobj.getDouble("s_price"));
                    }
                }else {
                    // Type 2 needs a non-null end date. The price applies if that date is empty or
                    // not earlier than the date argument under String.compareTo. The comparison
                    // goes character by character, so it orders dates correctly only when both
                    // strings use the same zero-padded layout. When the date argument is later
                    // than the end date, compareTo is negative and the price stays -1.
                    if(!jobj.isNull("s_price_edate")){
                        setSpecialPriceEdate(jobj.getString("s_price_edate"));

                        if(TextUtils.isEmpty(getSpecialPriceEdate()) || getSpecialPriceEdate().compareTo(date) >= 0){
                            if(jobj.has("s_price")){
                                setSpecialPrice(jobj.getDouble("s_price"));
                            }
                        }
                    }
                }
            }

            // This line is reached only if every getter above succeeded. As with the other fields,
            // success does not require any particular key to have been present.
            is_succes = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return is_succes;
    }
}
