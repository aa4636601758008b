/*
 * Holds reference lists for the session: string arrays, a product-type filter map and a charge map
 * from code to name. Setters keep the given array or map itself, not a copy. The maps are null
 * until set, so lookups on them throw NullPointerException if called first.
 */
package dortatro.info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseListInfo {
	private String[] mPclassList;
	private String[] mCreditCardList;
	private String[] mBankBookList;
	
	private HashMap<String, Integer> mProductTypeList;
	private HashMap<String, String> mChargeList;
	
    private String[] mStoreHouseList;
    
	public BaseListInfo() {
	}

	public String[] getStoreHouseList() {
		return mStoreHouseList;
	}

	public void setStoreHouseList(String[] storeHouseList) {
		this.mStoreHouseList = storeHouseList;
	}

	public String[] getPclassList() {
		return mPclassList;
	}

	public void setPclassList(String[] pclassList) {
		this.mPclassList = pclassList;
	}

	public String[] getCreditCardList() {
		return mCreditCardList;
	}

	public void setCreditCardList(String[] creditCardList) {
		this.mCreditCardList = creditCardList;
	}

	public String[] getBankbookList() {
		return mBankBookList;
	}

	public void setBankbookList(String[] bankBookList) {
		this.mBankBookList = bankBookList;
	}
	
	public void setProductTypeList(HashMap<String, Integer> productType) {
		mProductTypeList = productType;
	}
	
	// 등록된 필터 값이 없으면 기본값 7
	public int getProductTypeValue(int bizMode) {
		String key;
		// BIZ_MODE_BUY selects the purchase filter key; any other value, BIZ_MODE_BOTH (2)
		// included, selects the sales key.
		if(bizMode == AppInfo.BIZ_MODE_BUY)
			key = "매입상품검색필터";
		else
			key = "매출상품검색필터";
		
		if(!mProductTypeList.containsKey(key))
			return 7;
		else
			return mProductTypeList.get(key);
	}
	
	public void setChargeList(HashMap<String, String> chageList) {
		mChargeList = chageList;
	}

	public String getChargeName(String key) {
		return mChargeList.get(key);
	}
	
	public List<String> getChargeNameList() {
		return new ArrayList<String>(mChargeList.values());
	}
	
	/**
	 * keySet and values of the same unchanged HashMap iterate in the same order, so index i of
	 * this list matches index i of getChargeNameList, though that order is not sorted.
	 */
	public List<String> getChargeCodeList() {
		return new ArrayList<String>(mChargeList.keySet());
	}
}
