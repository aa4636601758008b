/*
 * Holds company-wide slip settings read from a key/value map and uses them to work out a line's
 * unit price. save() must run first: it stores the map, fills in defaults for missing keys, and
 * turns each value into a flag, code or DecimalFormat. getPrice() then tries three sources in
 * order: a customer special price, a multi-price rule, then the product's own price. The lookups
 * run SQL through WebUtil and use -1 to mean "no price found". Each call also records which source
 * was used in mLastPriceName and mLastPriceKind.
 */
package dortatro.info;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.HashMap;

import dortatro.util.MathUtil;
import dortatro.util.StringUtil;
import dortatro.util.WebUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonSettingsInfo
{
    /**
     * The same map object that save() receives, so defaults written by getSetting also appear in
     * the caller's map.
     */
    private HashMap<String, String> mSettings;
    
    private boolean mIsUseSpecialPrice;
    private int mSpecialPriceType;
    private int mRoundType;
    private int mRoundDec;
    private int mMultyPriceBaseType;
    private boolean mIsInputIgnore;
    private int mPriceDecimalPlace;
    private int mQntDecimalPlace;
    private int mAmountDecimalPlace;
    private boolean mIsUseProdSet;
    private int mProdSetType;
    
    private boolean mIsUseSlipLog;
    private boolean mIsFixDefaultStorehouse;
    
    private boolean mIsUseSaleAutoMake;
    
    private String mPosBaseCcode; // POS 기준 거래처코드
        
	/**
	 * Overwritten by every getPrice call, so these describe only the most recent lookup (kind 0
	 * default, 1 special, 2 multi).
	 */
	private String     mLastPriceName;
	private int        mLastPriceKind;
	private DecimalFormat mPriceFormat;
	private DecimalFormat mQntFormat;
	private DecimalFormat mAmountFormat;
    
    public CommonSettingsInfo()
    {
        mSettings = new HashMap<String, String>();
    }
    	
    /**
     * Every numeric key goes through Integer.valueOf, so a stored value that is not an integer
     * throws NumberFormatException partway through loading. setUseProdSet must run before
     * setProdSetType, which reads mIsUseProdSet.
     */
    public void save(HashMap<String, String> settings, int ofCode)     	
    {
    	mSettings = settings;

    	// The default is "1", so special prices are on unless the map says otherwise; most other
    	// flags default to off.
    	setUseSpecialPrice(Integer.valueOf(getSetting("특별단가사용", "1")));
    	
    	// 사업장코드별 설정
		setSpecialPriceType(Integer.valueOf(getSetting("특별단가적용방식" + ofCode, "0")));
    	
    	setMultyPriceBaseType(Integer.valueOf(getSetting("다중단가계산기준", "0")));
    	setInputIgnore(Integer.valueOf(getSetting("직접입력시무시", "0")));
    	
		// 전표 라인 금액 설정	
    	setRoundType(Integer.valueOf(getSetting("원단위처리", "0")));
    	setRoundDec(Integer.valueOf(getSetting("원단위자리수", "0")));
    	setPriceDecimal(Integer.valueOf(getSetting("단가소수점수", "0")));
    	setQntDecimal(Integer.valueOf(getSetting("수량소수점수", "0")));
    	setAmountDecimal(Integer.valueOf(getSetting("금액소수점수", "0")));
    	setUseProdSet(Integer.valueOf(getSetting("세트관리", "0")));
    	setProdSetType(Integer.valueOf(getSetting("세트상품처리방식", "0")));
    	setUseSlipLog(Integer.valueOf(getSetting("전표수정로그기록", "0")));
    	setFixDefaultStorehouse(Integer.valueOf(getSetting("사용자기본창고고정", "0")));
    	setUseSaleAutoMake(Integer.valueOf(getSetting("매출생산자동_0", "0")));
    	
    	// The key is built from the office code, so each office can have its own base customer
    	// code; it defaults to an empty string.
    	setPosBaseCcode(getSetting("POS_CCODE_"+ofCode, ""));
    }
	
    /**
     * A key that is missing or holds an empty string gets the default, and the default is written
     * back into the map so that later reads see it.
     */
    private String getSetting(String key, String value)
    {
    	String ret = "";
    	if(mSettings.containsKey(key) && !TextUtils.isEmpty(mSettings.get(key))) {
    	    ret = mSettings.get(key);
    	} else {
    	    ret = value;
    	    mSettings.put(key, value);
    	}
    	
    	return ret;
    }
    	
    // 특별단가 사용
    public boolean isUseSpecialPrice()
    {
    	return mIsUseSpecialPrice;
    }
    
    private void setUseSpecialPrice(int code)
    {
    	if (code == 1) {
    		mIsUseSpecialPrice = true;
        } else {
        	mIsUseSpecialPrice = false;
        }
    }
    
    // 특별단가 적용방식
    public int getSpecialPriceType()
    {
    	return mSpecialPriceType;
    }
    
    private void setSpecialPriceType(int value)
    {
    	mSpecialPriceType = value;
    }
    
    // 다중단가 계산기준
    public int getMultiPriceBaseType()
    {
    	return mMultyPriceBaseType;
    }
    
    private void setMultyPriceBaseType(int value)
    {
    	mMultyPriceBaseType = value;
    }
    
    // 직접입력시 무시
    public boolean getIsInputIgnore()
    {
    	return mIsInputIgnore;
    }
    
    private void setInputIgnore(int code)
    {
    	if(code == 1){
    		mIsInputIgnore = false;
        } else {
        	mIsInputIgnore = true;
        }
    	
    }
    
    // 원단위처리
    private void setRoundType(int value)
    {
    	mRoundType = value;
    }
    
    // 원단위자리수
    private void setRoundDec(int value)
    {
    	mRoundDec = value;
    }
    
    public boolean isUseProdSet()
    {
    	return mIsUseProdSet;
    }
    
    /**
     * Only the exact value 2852 turns set management on; every other value, including 1, leaves it
     * off.
     */
    private void setUseProdSet(int setGoods)
    {
    	if (setGoods == 2852) {
    		mIsUseProdSet = true;
        } else {
        	mIsUseProdSet = false;
        }
    }
    
    public int getProdSetType()
    {
    	return mProdSetType;
    }
    
    /**
     * When set management is off the type is forced to 0, whatever the stored value is.
     */
    private void setProdSetType(int setType)
    {
    	if (!mIsUseProdSet) {
			mProdSetType = 0;
        } else {
        	mProdSetType = setType;
        }
    }
    
    public boolean isUseSlipLog()
    {
    	return mIsUseSlipLog;
    }
    
    private void setUseSlipLog(int useLog)
    {
    	if (useLog == 1) {
    		mIsUseSlipLog = true;
        } else {
        	mIsUseSlipLog = false;
        }
    }
    
    public boolean isUseFixDefaultSCode()
    {
    	return mIsFixDefaultStorehouse;
    }
    
    private void setFixDefaultStorehouse(int value)
    {
    	if (value == 1) {
    		mIsFixDefaultStorehouse = true;
        } else {
        	mIsFixDefaultStorehouse = false;
        }
    }
       
    public boolean isUseSaleAutoMake()
    {
    	return mIsUseSaleAutoMake;
    }
    
    /**
     * The flag is on only when the value is exactly 9427 and the companion deadline key is empty.
     * Any deadline text turns it off.
     */
    private void setUseSaleAutoMake(int value)
    {
    	if (value == 9427) {
    		String useFilter = getSetting("매출생산자동_0_기한", "");
    		if (TextUtils.isEmpty(useFilter)) {
    			mIsUseSaleAutoMake = true;
    		} else {
    			mIsUseSaleAutoMake = false;
    		}
        } else {
        	mIsUseSaleAutoMake = false;
        }
    }
    
    public String getPosBaseCcode()
    {
    	return mPosBaseCcode;
    }
    
    private void setPosBaseCcode(String value)
    {
    	mPosBaseCcode = value;
    }
    
    public String getLastPriceName()
    {
    	return mLastPriceName;
    }
    
	public int getPriceKind()
	{
		return mLastPriceKind;
	}
	
	/**
	 * Returns a plain grouped integer pattern if save() has not built one yet, so callers always
	 * get a format.
	 */
	public DecimalFormat getPriceFormat()
	{
		if(mPriceFormat == null) {
			return new DecimalFormat("#,##0");
		} 
		else {
			return mPriceFormat;
		}
	}

	/**
	 * A positive count appends StringUtil.makeZeroString(modeType) after "#,##0." to add fraction
	 * digits. Zero or a negative count gives whole numbers only, and the raw count is kept for
	 * rounding in getMultiPrice.
	 */
	private void setPriceDecimal(int modeType)
	{
		mPriceDecimalPlace = modeType;
		if (modeType > 0)
		{
			String number = "#,##0." + StringUtil.makeZeroString(modeType);
			mPriceFormat = new DecimalFormat(number);
		}
		else
		{
			mPriceFormat = new DecimalFormat("#,##0");
		}
		
	}
	
	public DecimalFormat getQntFormat()
	{
		if(mQntFormat == null) {
			return new DecimalFormat("#,##0");
		} 
		else {
			return mQntFormat;
		}
	}
	
	private void setQntDecimal(int modeType)
	{
		mQntDecimalPlace = modeType;
		if (modeType > 0)
		{
			String number = "#,##0." + StringUtil.makeZeroString(modeType);
			mQntFormat = new DecimalFormat(number);
		}
		else
		{
			mQntFormat = new DecimalFormat("#,##0");
		}
	}
	
	/**
	 * Returns the int count widened to double.
	 */
	public double getPriceDecimalPlace()
	{
		return mPriceDecimalPlace;		
	}
	
	public DecimalFormat getAmountFormat()
	{
		if(mAmountFormat == null) {
			return new DecimalFormat("#,##0");
		} 
		else {
			return mAmountFormat;
		}
	}
	
	public double getAmountDecimalPlace()
	{
		return mAmountDecimalPlace;
		
	}
	
	private void setAmountDecimal(int modeType)
	{
		mAmountDecimalPlace = modeType;
		if (modeType > 0)
		{
			String number = "#,##0." + StringUtil.makeZeroString(modeType);
			mAmountFormat = new DecimalFormat(number);
		}
		else
		{
			mAmountFormat = new DecimalFormat("#,##0");
		}		
	}	
    	
    /** 
	 *@ 전표에서  단가 가져오기
	 *@param pcode 	상품코드 
	 *@param ccode 	거래처코드
	 *@param bizMode 	입출고구분
	 *@param ofCode 사업장코드
	 *@param dealDate 거래일자
	 *@param multiPriceNo: 다중단가 번호
	 *@param buyPrice: 구매단가
	 *@param salePrice: 판매단가
	 *@param basePrice: 시가단가
	 *@return 단가
	*/
	public double getPrice(String pcode, String ccode, int bizMode, int ofCode, String dealDate, int multiPriceNo, double buyPrice, double salePrice, double basePrice)
	{	
		double price = 0;
		mLastPriceName ="기본";
		mLastPriceKind = 0;
		
		// The code "000000" or an empty code gives price 0 and leaves the name and kind at their
		// defaults.
		if(pcode.equals("000000") || TextUtils.isEmpty(pcode)) {
			return price;
		}
		
		// 1. 거래처별 특정단가
		if(mIsUseSpecialPrice)
		{
			// A special price is returned as it is, without the multi-price arithmetic or
			// rounding.
			price = getSpecialPrice(ccode, pcode, dealDate, bizMode);	
			if (price != -1) {
				// 거래처별 특정단가 적용
				mLastPriceName ="특별";
				mLastPriceKind = 1;				
				return price;
			}
		}
		
		// 2. 다중단가적용
		price = getMultiPrice(pcode, ccode, bizMode, ofCode, multiPriceNo, buyPrice, salePrice, basePrice);
		// Reaching the product price means no multi price applied. Bizmode 0 uses the buy price
		// and 1 uses the sale price that were passed in.
		if (price != -1) {
			// 다중단가적용
			mLastPriceName ="다중";
			mLastPriceKind = 2;
		}
		else
		{
			// 3. 상품등록 단가
			String type = null;
			switch (bizMode) {
			case 0: 
				price = buyPrice;
				type = "buyprice";
				break;
			case 1: 
				price = salePrice;
				type = "saleprice";
				break;
			default:
				break;
			}			
				
			// A passed price of -1 means the caller had none, so it is read from product_d for
			// this office. For example, bizMode 1 with salePrice -1 queries the saleprice column.
			if (price == -1) {
				price = getProductPrice(pcode, type, ofCode);
			}
					
		}
		return price;
	}
    
	/** 
	 * @param ccode  거래처코드
	 * @param pcode  상품코드
	 * @param dealDate 거래일자
	 * @param part 매입매출 구분
	 * @return 특별단가, 없으면 -1
	*/
	private double getSpecialPrice(String ccode, String pcode, String dealDate, int part)
	{			
		// 1. 거래처별 특정단가
		double price = -1;
		
		// Repeats the check in getPrice, so calling this method directly also respects the
		// setting.
		if(mIsUseSpecialPrice) //특별단가 사용
		{
			String sql = "SELECT "
						 + "amount, "
						 + "edate " 
						 + " FROM special_price "
						 + " WHERE ccode = ? "
						 + " AND pcode = ? "
						 + " AND part = "+String.valueOf(part);

			// A null result means no row matched, and -1 is returned. A JSONException also leaves
			// -1.
			JSONObject jsdata = WebUtil.getJSONObjectSql(sql, ccode, pcode);			
			if (jsdata == null)
				return price;

			try
			{
			// Only type 2 looks at the end date; every other type applies the amount whenever a
			// row exists.
			if (mSpecialPriceType != 2)
			{
				price = jsdata.getDouble("amount");
			}
			else
			{
				String edate = jsdata.getString("edate");
				if (!TextUtils.isEmpty(edate))
				{
					// Plain string comparison, so it follows date order only when edate and
					// dealDate share a fixed-width, year-first format. An end date equal to the
					// deal date still counts as valid.
					if (edate.compareTo(dealDate) >= 0)
					{
						//특별단가 유효 종료일 이전이면 특별단가 적용
						price = jsdata.getDouble("amount");
					}
				}
				else
				{
					price = jsdata.getDouble("amount");
				}
			}
			}catch(JSONException e) {e.printStackTrace();}
		}		
		return price;
	}

	/** 
	 * @param pcode : 상품코드
	 * @param ccode : 거래처코드
	 * @param part : 매입매출 구분
	 * @param ofCode : 사업장코드
	 * @param mp : 다중단가 번호 (-1이면 거래처에서 조회)
	 * @return 다중단가, 없으면 -1
	*/
	private double getMultiPrice(String pcode, String ccode, int part, int ofCode, int mp, double buyPrice, double salePrice, double basePrice)
	{				
		double price = -1;
		int multiPriceNo = mp;
		
		// A passed number of -1 means "use the customer's own multi-price number"; 0, whether
		// passed or stored, means none and yields -1.
		if (multiPriceNo == -1)
		{
			String sql = "SELECT "
					+ "multypriceno "					
					+ "FROM customer "
					+ "WHERE code = ?";			
			multiPriceNo = WebUtil.getIntSql(sql, ccode);
		}
		
		if (multiPriceNo == 0) {
			return price;
		}
		
		String sql = "SELECT "
					+ "price,"
					+ "pricetype "					
					+ "FROM multy_price "
					+ "WHERE pcode = ? "
					+ "AND pseq = "+String.valueOf(multiPriceNo)+" "
					+ "AND part = "+String.valueOf(part)+" "
					+"AND ocode = "+ofCode;			 
		
		// The row is chosen by product, price number, part and office. No row or an unreadable
		// field gives -1.
		JSONObject jsdata = WebUtil.getJSONObjectSql(sql, pcode);
		if (jsdata == null)
			return price;		

		double inputPrice = 0;
		int inputType = 0;
		try 
		{
			inputPrice = jsdata.getDouble("price");
			inputType = jsdata.getInt("pricetype");
		} catch (JSONException e) {
			e.printStackTrace();
			return price;		
		}

		// ※ 2. 다중단가계산기준
		double dpricebase = -1;
		String type = null;
		// Chooses the base price that the add and percent types build on. The base type comes from
		// the settings, not from the bizMode.
		switch (mMultyPriceBaseType) {
		case 0: // 구매단가
			dpricebase = buyPrice;
			type = "buyprice";
			break;
		case 1: // 판매단가
			dpricebase = salePrice;
			type = "saleprice";
			break;
		case 2: // 시가단가
			dpricebase = basePrice;
			type = "baseprice";
			break;		
		default:
			break;	
		}
		
		//① 계산기준을 정상적으로 읽지 못할 경우
		if (dpricebase == -1)
		{
			dpricebase = getProductPrice(pcode, type, ofCode);			
		}
		
		// ③ 다중단가 종류에 따른 금액 설정
		switch (inputType) 
		{
		case 0: //정액
			price = inputPrice;
			break;
		case 1: //가산
			price = dpricebase + inputPrice;
			break;
		case 2: //정률		
			// The rate is a percentage. For example, 90 applied to a base of 1000 gives 0.9 × 1000
			// = 900, rounded to the price decimal places. The add type with 50 on 1000 gives 1050.
			price = MathUtil.roundDouble(inputPrice/100 * dpricebase, mPriceDecimalPlace);
			break;		
		default:
			break;
		}
		
		// ※ 4. 직접입력시 무시
		if(!mIsInputIgnore && inputType == 0){
			return price;
		}

		// ② 원단위처리
		switch (mRoundType) {
		case 1: // 사사오입
			price = MathUtil.roundDouble(price, mRoundDec);
			break;
		case 2: // 올림
			price = MathUtil.ceilDouble(price, mRoundDec);
			break;
		case 3: // 내림
			price = MathUtil.floorDouble(price, mRoundDec);
			break;
		default:
			return price;
		}
		
		return price;		
	}
	
	/** 
	 * @param pcode: 상품코드
	 * @param name: 단가명 (buyprice, saleprice, baseprice)
	 * @param ofCode: 사업장 코드
	 * @return 상품 단가
	*/
	private double getProductPrice(String pcode, String name, int ofCode)
	{		
		// The column name is put into the query text, so it must be one of the product_d price
		// columns named by callers.
		String sql = "SELECT "
				 +name
				 + " FROM product_d "
				 + " WHERE pcode = ?"
				 + " AND ocode = "+ofCode;
		
		return WebUtil.getDoubleSql(sql, pcode);
	}
}
