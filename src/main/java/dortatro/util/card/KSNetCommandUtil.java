/*
 * Holds string codes for card, point, cash-receipt and check transactions, plus trade-type,
 * entry-mode and password-key settings. Each transaction code is paired with a _RESPONSE constant,
 * and in every pair shown the response code is the request code with its second letter advanced by
 * one, for example JE to JF, GE to GF and HC to HD. No logic lives here; callers compare or send
 * these values.
 */
package dortatro.util.card;

public class KSNetCommandUtil {
	
	/**
	 * Request codes pair with the next constant: a reply type for a request is found by matching
	 * this pairing.
	 */
	public static final String CREDIT_CARD_NET_WITHDRAWAL = "JE";
	public static final String CREDIT_CARD_NET_WITHDRAWAL_RESPONSE = "JF";
	
	public static final String CREDIT_CARD_APPROVAL = "JA";
	public static final String CREDIT_CARD_APPROVAL_RESPONSE = "JB";
	
	public static final String CREDIT_CARD_WITHDRAWAL = "JC";
	public static final String CREDIT_CARD_WITHDRAWAL_RESPONSE = "JD";
	
	public static final String KEB_YES_POINT_SEARCH = "GE";
	public static final String KEB_YES_POINT_SEARCH_RESPONESE = "GF";
	
	public static final String CREDIT_CARD_CERTIFICATION = "JW";
	public static final String CREDIT_CARD_CERTIFICATION_RESPONSE = "JX";
	public static final String CREDIT_CARD_CERTIFICATION_APPROVAL = "JY";
	public static final String CREDIT_CARD_CERTIFICATION_APPROVAL_RESPONSE = "JZ";
	
	public static final String HYUNDAI_M_POINT_APPROVAL = "HA";
	public static final String HYUNDAI_M_POINT_APPROVAL_RESPONSE = "HB";
	
	public static final String HYUNDAI_M_POINT_CANCEL = "HC";
	public static final String HYUNDAI_M_POINT_CANCEL_RESPONSE = "HD";
	
	public static final String HYUNDAI_M_POINT_SEARCH = "HE";
	public static final String HYUNDAI_M_POINT_SEARCH_RESPONSE = "HF";		
	
	public static final String CASH_RECEIPT_APPROVAL = "JG";
	public static final String CASH_RECEIPT_APPROVAL_RESPONSE = "JH";
	
	public static final String CASH_RECEIPT_CANCEL = "JI";
	public static final String CASH_RECEIPT_CANCEL_RESPNSE = "JJ";	
	
	public static final String DEBIT_CARD_APPROVAL = "JM";
	public static final String DEBIT_CARD_APPROVAL_RESPONSE = "JN";
	
	public static final String DEBIT_CARD_CANCEL = "JO";
	public static final String DEBIT_CARD_CANCEL_RESPONSE = "JP";
	
	public static final String DEBIT_CARD_NET_CANCEL = "JS";
	public static final String DEBIT_CARD_NET_CANCEL_RESPONSE = "JT";
	
	public static final String CHECK_SEARCH_APPROVAL = "JQ";// 검증조회 승인 
	public static final String CHECK_SEARCH_APPROVAL_RESPONSE = "JR";// 검증조회 승인 응답
	
	/**
	 * Trade-type values are single characters, N for normal swipe and H for fallback.
	 */
	public static final String TRADE_TYPE_NOMAL="N";			// 일반 SWIPE 타입
	public static final String TRADE_TYPE_EMV="H";				// EMV Fallback 거래
	
	public static final String POS_ENTRY_MODE_KEY_IN="K";
	public static final String POS_ENTRY_MODE_SWIPE="S";
	/**
	 * Entry-mode codes differ in length, one character for K and S, two for IR and RF, so a caller
	 * can't assume a single character.
	 */
	public static final String POS_ENTRY_MODE_IR="IR";
	public static final String POS_ENTRY_MODE_RF="RF";

	/**
	 * Two-character key-index values set whether the password is sent encrypted (00) or not (BB).
	 */
	public static final String WORKING_KEY_INDEX_NO_ENCRYPTION_PASSWORD_USE = "BB";		// 패스워드 미암호화 요청
	public static final String WORKING_KEY_INDEX_ENCRYPTION_PASSWORD_USE = "00";		// 패스워드 암호화요청
	
	public static final String WORKING_KEY_INDEX_PASSWORD_NO_USE = "AA";		// 승인패스워드 사용 안함 set
	/**
	 * Sixteen characters, used when approval goes ahead without a password.
	 */
	public static final String PASSWORD_NO_USE = "0000000000000000";		// 승인시 패스워드 없이 사용
}
