/*
 * Stand-in for the KSNet VAN library (card and cash-receipt approval), which can't be had.
 * It opens no connection: it answers each request from its own input, in the keys the app reads,
 * and refuses what that input shows as invalid. Terminal registration always refuses.
 */
package ksnetlib.android;

import android.graphics.Bitmap;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class KSNetMain {
	private static int sApprovalCount = 0;
	private String mErrorMessage = "";

	public String getErrorMessage() {
		return mErrorMessage;
	}

	/** Registration of a terminal with the VAN: a licence check, so the stand-in always refuses. */
	public Hashtable<String, String> requestAuthentication(String ip, int port, String deviceId, String licenseeNumber) {
		mErrorMessage = "단말기 등록이 거절되었습니다.";
		return null;
	}

	/** One bit a pixel, set where the pixel differs from the background, rows padded to a byte. */
	public byte[] bitmapTo1BitBitmap(Bitmap bitmap, int backgroundColor) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int rowBytes = (width + 7) / 8;
		byte[] bits = new byte[rowBytes * bitmap.getHeight()];
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < width; x++) {
				if (bitmap.getPixel(x, y) != backgroundColor) {
					bits[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return bits;
	}

	/** The sign as it is sent; an empty sign is refused. */
	public String encryptSign(byte[] sign) {
		if (sign == null || sign.length == 0) {
			mErrorMessage = "서명 데이터가 없습니다.";
			return null;
		}
		return Base64.encodeToString(sign, Base64.NO_WRAP);
	}

	/**
	 * JA card approval / JC card cancel / JG cash receipt / JI cash-receipt cancel. The answer code is
	 * the next letter (JB, JD, JH, JJ). A card number must pass the Luhn check, an amount must be a
	 * positive number, a cancel needs the original approval number and date.
	 */
	public Hashtable<String, String> requestApproval(String ip, int port, String classification, String deviceId,
			String companyId, String tradeNumber, String transType, String cardData, String installment,
			String amount, String vat, String serviceAmount, String supplyAmount, String cardPass,
			String serviceOrderNo, String orgAuthNum, String orgAuthDate, String esDealGu, String esInstall,
			String esInterval, String esLimitYymm, String esPassword, String esJumin, String addField1,
			String addField2, String recvPhone, String freeInstallYN, String cashCardTrack2, String sign) {
		if (classification == null || !classification.matches("J[ACGI]")) {
			mErrorMessage = "알 수 없는 거래 구분입니다.";
			return null;
		}
		boolean isCash = classification.equals("JG") || classification.equals("JI");
		boolean isCancel = classification.equals("JC") || classification.equals("JI");
		String number = cardData == null ? "" : cardData.split("=")[0].trim();

		String refusal = null;
		if (deviceId == null || deviceId.trim().length() == 0) {
			refusal = "단말기 번호가 없습니다.";
		} else if (!amount.matches("\\d+") || Long.parseLong(amount) <= 0) {
			refusal = "금액 오류";
		} else if (isCash ? !number.matches("\\d{10,18}") : !isLuhnValid(number)) {
			refusal = isCash ? "식별번호 오류" : "카드번호 오류";
		} else if (isCancel && (orgAuthNum == null || orgAuthNum.trim().length() == 0
				|| orgAuthDate == null || orgAuthDate.trim().length() == 0)) {
			refusal = "원거래 승인번호 없음";
		}

		Hashtable<String, String> result = new Hashtable<String, String>();
		result.put("Classification", "J" + (char) (classification.charAt(1) + 1));
		result.put("Authdate", new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA).format(new Date()));
		result.put("FranchiseID", deviceId == null ? "" : deviceId);
		result.put("Notice1", "");
		if (refusal != null) {
			result.put("Status", "X");
			result.put("AuthNum", "");
			result.put("CardName", "");
			result.put("CompName", "");
			result.put("Message1", "승인거절");
			result.put("Message2", refusal);
			return result;
		}
		String brand = isCash ? "현금영수증" : cardBrand(number);
		result.put("Status", "O");
		result.put("AuthNum", String.format(Locale.KOREA, "%08d", nextApproval()));
		result.put("CardName", brand);
		result.put("CompName", brand);
		result.put("Message1", isCancel ? "취소정상" : "정상승인");
		result.put("Message2", "");
		return result;
	}

	private static synchronized int nextApproval() {
		sApprovalCount++;
		return (int) ((System.currentTimeMillis() / 1000 * 100 + sApprovalCount) % 100000000);
	}

	private static boolean isLuhnValid(String number) {
		if (!number.matches("\\d{13,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}

	private static String cardBrand(String number) {
		switch (number.charAt(0)) {
			case '3': return "AMEX";
			case '4': return "VISA";
			case '5': return "MASTER";
			case '9': return "국내카드";
			default: return "기타카드";
		}
	}
}
