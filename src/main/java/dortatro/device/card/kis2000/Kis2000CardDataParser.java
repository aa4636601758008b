/*
 * Splits a card-read string into the card number between the first ';' and the first '=', the four
 * characters after '=' as valid-thru, and any characters after those up to the first '?' as extra
 * data. The getters return the fields of the last successful setCardData call, and
 * getCardNumberContainHyphen returns a masked copy of the number.
 */
package dortatro.device.card.kis2000;

public class Kis2000CardDataParser {
	private String mCardData;
	private String mCardNumber;
	private String mValidThru;
	private String mCardEtcData;
	private boolean mIsRead;

	public boolean setCardData(String cardData) {
		// A rejected string returns false but leaves the fields of an earlier successful read in
		// place.
		mIsRead = false;
		
		if(! cardData.contains(";") || ! cardData.contains("=") || ! cardData.contains("?")) {
			return mIsRead;
		}
		
		int SMI = cardData.indexOf(";");
		int DAI = cardData.indexOf("=");
		int EDI = cardData.indexOf("?");
		
		int cardLength = DAI - SMI - 1;
		int etcLength = EDI - DAI - 1;
		
		// Example: ";1234567890123456=2512101?" has ';' at 0, '=' at 17 and '?' at 25, so
		// cardLength is 16 and etcLength is 7, giving valid-thru "2512" and extra data "101".
		if(cardLength < 14 || etcLength < 4) {
			return mIsRead;
		}
		
		mCardNumber = cardData.substring(SMI + 1, DAI);
		mValidThru = cardData.substring(DAI + 1, DAI + 5);
		
		if(etcLength == 4) {
			mCardEtcData = "";
		} else {			
			mCardEtcData = cardData.substring(DAI + 5, EDI);
		}
		
		mCardData = mCardNumber + "=" + mValidThru + mCardEtcData;
		mIsRead = true;
		
		return mIsRead;
	}

	public String getCardData() {
		return mCardData;
	}
	
	public String getCardNumber() {
		return mCardNumber;
	}
	
	public String getCardNumberContainHyphen(int drivingType) {
		String mCardDataContainHyphen = mCardNumber;
		
		// Type 0 turns "1234567890123456" into "1234-5678-****-3456"; other lengths keep the first
		// four digits and mask through index 9. Other types mask indexes 8 to 11 without hyphens.
		if(drivingType == 0) {
			if(mCardDataContainHyphen.length() == 16) {
				mCardDataContainHyphen = mCardDataContainHyphen.substring(0, 4) + "-" + mCardDataContainHyphen.substring(4, 8) + "-****-" + mCardDataContainHyphen.substring(12, mCardDataContainHyphen.length());				
			} else {				
				mCardDataContainHyphen = mCardDataContainHyphen.substring(0, 4) + "-******-" + mCardDataContainHyphen.substring(10, mCardDataContainHyphen.length());
			}
		} else {
			StringBuilder sb = new StringBuilder(mCardDataContainHyphen);
			
			if(mCardDataContainHyphen.length() >= 12) {				
				mCardDataContainHyphen = sb.replace(8, 12, "****").toString();
			} else {
				mCardDataContainHyphen = sb.replace(mCardDataContainHyphen.length() - 4, mCardDataContainHyphen.length(), "****").toString();
			}
		}
		
		return mCardDataContainHyphen;		
	}
	
	public String getCardExpirationDate() {
		return mValidThru;
	}
	
	public String getCardEtcData() {
		return mCardEtcData;
	}

	public boolean isRead() {
		return mIsRead;
	}
	
}
