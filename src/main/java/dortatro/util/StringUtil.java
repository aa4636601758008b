package dortatro.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import dortatro.info.AppInfo;

public class StringUtil 
{
	// getKeyValue 에서 사용되는 delimiter
	private static final String mDelimiter = ";";
	
	// key 뒤부터 delimiter 앞까지의 값을 반환, 찾지 못하면 null
	public static String getKeyValue(String str, String key)
	{
		// 길이가 0이여도 반환하기 위해 null 값으로 초기화
		String result = null;
		
		// Finds the first occurrence anywhere, even inside another key. With key "ID=", the string
		// "USERID=a;ID=b;" returns "a".
		int preIndex = str.indexOf(key);
		
		if (preIndex != -1)
		{
			preIndex += key.length();
			
			int posIndex = str.indexOf(mDelimiter, preIndex);
			
			// If the key is found but no delimiter follows it, the result is null.
			if (posIndex != -1)
			{				
				if (preIndex == posIndex)
				{
					result = "";
				}
				else
				{
					result = str.substring(preIndex, posIndex);
				}
			}
		}
		
		return result;
	}
	
	// getKeyValue 예외처리
	public static String getKeyValue(String str, String key, Context context)
	{
		String value = getKeyValue(str, key);
		
		if (value == null)
		{
			// Shows a dialog but still returns null, so callers must check.
			ViewUtil.MessageBox(context, "[통신실패] " + key + "에 대한 값을 알 수 없습니다."); 
		}		
		
		return value;
	}
	
	
	// PreKey 뒤부터 PostKey 앞까지의 값을 반환, 찾지 못하면 null
	public static String getKeyValue(String str, String PreKey, String PostKey)
	{
		// 길이가 0이여도 반환하기 위해 null 값으로 초기화
		String result = null;
		
		int preIndex = str.indexOf(PreKey);
		
		if (preIndex != -1)
		{
			preIndex += PreKey.length();
			
			int posIndex = str.indexOf(PostKey, preIndex);
			
			if (posIndex != -1)
			{				
				if (preIndex == posIndex)
				{
					result = "";
				}
				else
				{
					result = str.substring(preIndex, posIndex);
				}
			}
		}
		
		return result;
	}
	
	// getKeyValue 예외처리
	public static String getKeyValue(String str, String PreKey, String PostKey, Context context)
	{
		String value = getKeyValue(str, PreKey, PostKey);
		
		if (value == null)
		{
			ViewUtil.MessageBox(context, "[통신실패] " + PreKey + "에 대한 값을 알 수 없습니다."); 
		}		
		
		return value;
	}
	
	// 빈칸 만들기 "              "
	public static String makeEmptyString(int num)
	{
		// A negative num gives "".
		String result = "";
		
		for (int i = 0; i < num; i++)
		{
			result += " ";
		}
		
		return result;
	}
	
	// 0 채우기 "000000"
	public static String makeZeroString(int num)
	{
		String result = "";
		
		for (int i = 0; i < num; i++)
		{
			result += "0";
		}
		
		return result;
	}
	
	// 숫자 ,로 만들기
	public static String convertToComma(double won)
	{
		// DecimalFormat rounds half-even by default, so 2.5 gives "2" and 1234567.5 gives
		// "1,234,568".
		DecimalFormat formatter = new DecimalFormat("#,##0");
		
		return formatter.format(won);		
	}
		
	// 수량값 포멧 만들기
	public static String convertToQnt(double qnt)
	{
		DecimalFormat formatter = AppInfo.getCommonSettings().getQntFormat();
		
		return formatter.format(qnt);		
	}
	
	// 단가값 포멧 만들기
	public static String convertToPrice(double price)
	{
		DecimalFormat formatter = AppInfo.getCommonSettings().getPriceFormat();
		
		return formatter.format(price);		
	}
	
	// 금액값 포멧 만들기
	public static String convertToAmount(double amount)
	{
		DecimalFormat formatter = AppInfo.getCommonSettings().getAmountFormat();
		
		return formatter.format(amount);		
	}
	
	// String 안의 ' 를 '' 로, \ 를 \\ 로 바꿈
	public static String addSlashe(String data)
	{
		String resultStr = data.replace("'", "''");
		resultStr = resultStr.replace("\\", "\\\\");

		return resultStr;
	}
	
	// 지정 길이로 자르고 모자라면 왼쪽을 공백으로 채움, 한글섞여있을 경우도 처리
	public static String cutKorLeft(String text, int num)
	{		
		return cutKorPad(text, num, true);
	}
	
	// 지정 길이로 자르고 모자라면 오른쪽을 공백으로 채움, 한글섞여있을 경우도 처리
	public static String cutKorRight(String text, int num)
	{
		return cutKorPad(text, num, false);
	}
	
	
	/**
	 * Length is counted in EUC-KR bytes, not characters, so Hangul takes 2 bytes. A negative num
	 * throws. Null text gives num spaces, and an unsupported encoding gives null.
	 */
	private static String cutKorPad(String text, int num, boolean isLeftPad)
	{
		String resultStr;
		
		if (num == 0)
		{
			resultStr = "";
		}
		else
		{	
			byte[] byteArray = new byte[num];
			
			int i;
			
			for (i = 0; i < byteArray.length; i++)
			{
				byteArray[i] = ' ';
			}
			
			// null일 경우 공백으로 채운 문자열 반환 
			if (text == null)
			{
				resultStr = new String(byteArray);
			}
			else
			{
				byte[] dataArray;
				
				// EUC-KR 바이트로 변환
				try 
				{
					dataArray = text.getBytes("EUC-KR");
					
				} 
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
					
					return null;
				}
				
				int lenDataArray = dataArray.length;
				
				if (lenDataArray <= num)
				{
					if (isLeftPad)
					{
						// Right-aligns by placing the bytes at the end of the space-filled buffer.
						System.arraycopy(dataArray, 0, byteArray, num - dataArray.length, dataArray.length);
					}
					else
					{
						System.arraycopy(dataArray, 0, byteArray, 0, dataArray.length);
					}
				}
				// lenDataArray가 수정할 길이보다 클 경우 자른다.
				else
				{
					int hancnt = 0;
					
					// 끝에서부터 한글 바이트 수 세기
					for (i = num - 1; i >= 0 && (dataArray[i] & 0x80) != 0; i--)
					{
						hancnt++;
					}
					
					// 홀수이면 마지막 글자 한글 깨지니 싱글 byte 만들어준다.
					if (hancnt % 2 == 1)
					{
						dataArray[num - 1] = ' ';
					}
					
					System.arraycopy(dataArray, 0, byteArray, 0, num);
				}
				
				// 자른 후 String 변환
				try 
				{
					resultStr = new String(byteArray, 0, num , "EUC-KR");
				} 
				catch (UnsupportedEncodingException e) 
				{
					resultStr = null;
					e.printStackTrace();
				}				
			}
		}
		
		return resultStr;		
	}
	
	
	// 숫자 문자열을 지정된 길이로 자르기
	public static String cutNumber(String text, int num, boolean isAllowFloat)
	{
		// Cuts by characters. When floats are allowed and the '.' falls within num, the fraction
		// is dropped: "123.456" with num 5 gives "123". Null text throws.
		String resutText = text;
		
		if (num == 0)
		{
			resutText = "";
		}		
		else
		{
			if (text.length() > num)
			{
				resutText = resutText.substring(0, num);
				
				if (isAllowFloat)
				{
					if (text.contains("."))
					{
						int roundIdx = text.indexOf(".");
						
						if (roundIdx <= num)
						{
							resutText = resutText.substring(0, roundIdx);							
						}
					}
				}
			}
		}
		
		return resutText;
	}
	
	
	// 문자열을 지정된 길이로 자르기
	public static String cutText(String text, int num)
	{
		String resutText = text;
		
		if (num == 0)
		{
			resutText = "";
		}		
		else
		{
			if (text.length() > num)
			{
				resutText = resutText.substring(0, num);
			}
		}
		
		return resutText;
	}
}
