/*
 * Checks user-entered name, ID, password, company, email, phone, mobile, answer and number
 * strings, mostly with whole-string regex matches. Each check returns true on success. On failure
 * it shows an alert dialog with a Korean message, or a toast for an empty answer, and returns
 * false. show() does not block, so the method returns while the dialog is still open. The company
 * and answer checks look at each character's UnicodeBlock instead of using a pattern.
 */
package dortatro.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import java.lang.Character.UnicodeBlock;
import java.util.regex.Pattern;

public class RegularExpressionUtil 
{				
	public static boolean regExpName(Context context, String _name){
		boolean bResult = false;
		// Hangul syllables only, 2 to 15 of them, pass here; otherwise the Latin-only pattern is
		// tried, so a name that mixes scripts or has spaces fails both.
		String regExp = "^[가-힣]{2,15}$";
		
		bResult = Pattern.matches(regExp, _name);
		
		if(!bResult)
		{
			regExp = "^[a-zA-Z]{2,30}$";
			bResult = Pattern.matches(regExp, _name);
		}
		
		if(!bResult)
		{
			new AlertDialog.Builder(context)
			.setTitle("성명 오류!")
			.setMessage("한글 2-15\n영어 2-30로 입력해주십시오.")
			.setPositiveButton("확인", null)
			.show();
		}else
		{
			bResult = true;
		}
				
		return bResult;
	}
	
	public static boolean regExpID(Context context, String _id)
	{
		boolean bResult = false;		
		// Only lowercase letters and digits are allowed; an uppercase letter fails.
		String regExp = "^[a-z0-9]{4,12}$";

		bResult = Pattern.matches(regExp, _id);
		
		if(!bResult)
		{
			new AlertDialog.Builder(context)
			.setTitle("아이디 오류!")
			.setMessage("영문자또는 숫자의 4-12자리\n아이디를 다시 입력해주십시오.")
			.setPositiveButton("확인", null)
			.show();
		}
		else
			bResult = true;
		
		return bResult;
	}
	
	
	public static boolean regExpPassword(Context context, String _password)
	{
		boolean bResult = false;
		// One leading letter plus 3 to 15 letters, digits or listed symbols gives a total length
		// of 4 to 16.
		String regExp = "^[a-zA-Z]{1}[a-zA-Z0-9~!@#$%^&*()_]{3,15}$";
		
		bResult = Pattern.matches(regExp, _password);
		
		if(!bResult)
		{
			new AlertDialog.Builder(context)
			.setTitle("비밀번호 오류!")
			.setMessage("영문자로 시작는 4-16자리\n(영문자 + 숫자 + 특수문자)\n비밀번호를 다시 입력해주십시오.")
			.setPositiveButton("확인", null)
			.show();
		}
		else
			bResult = true;
			
		
		return bResult;
	}
	
	public static boolean regExpCompany(Context context, String _company){
		boolean bResult = true;
		// An empty string skips the loop and passes. The 25-character limit is checked only once a
		// Hangul character is found, so text with no Hangul passes at any length.
		if(_company.length() != 0){
			for(int i=0;i<_company.length();i++){
				char c = _company.charAt(i);
		    	UnicodeBlock ub = UnicodeBlock.of(c);
		
				if (UnicodeBlock.HANGUL_SYLLABLES.equals(ub) || UnicodeBlock.HANGUL_COMPATIBILITY_JAMO.equals(ub) || UnicodeBlock.HANGUL_JAMO.equals(ub)){
				    if(_company.length() > 25){
				    	bResult = false;
				    	
				    	new AlertDialog.Builder(context)
				    	.setTitle("회사명 오류!")
				    	.setMessage("영어 1-50\n한글 1-25\n영어, 한글 혼용 1-25로\n다시 입력해주십시오.")
				    	.setPositiveButton("확인", null).show();
				    	break;
				    }
				}
		    }
		}
				
		return bResult;
	}	
	
	public static boolean regExpEmail(Context context, String _email)
	{
		boolean bResult = false;
		// The local and domain parts each start and end with a letter or digit, with single '-',
		// '_' or '.' separators between, and the whole ends in a dot and a 2- or 3-letter suffix.
		String regExp = "^[0-9a-zA-Z]([-_\\.]?[0-9a-zA-Z])*@[0-9a-zA-Z]([-_\\.]?[0-9a-zA-Z])*\\.[a-zA-Z]{2,3}$";
		
		bResult = Pattern.matches(regExp, _email);
		
		if(!bResult)
		{
			new AlertDialog.Builder(context)
			  .setTitle("이메일 오류!")
			  .setMessage("이메일 입력이 유효하지 않습니다.\n\n예시 1 : company@company.co.example\n예시 2 : company@company.example\n\n예시와 같은 유효한 형식으로 입력해주십시오.")
			  .setPositiveButton("확인", null).show();
		}
		else
			bResult = true;
		
		
		return bResult;
	}
	
	public static boolean regExpAnswer(Context context, String _answer){
		boolean bResult = false;
		if(_answer.length() != 0){
			for(int i=0;i<_answer.length();i++){
				char c = _answer.charAt(i);
		    	UnicodeBlock ub = UnicodeBlock.of(c);

		    	if (UnicodeBlock.HANGUL_SYLLABLES.equals(ub) || UnicodeBlock.HANGUL_COMPATIBILITY_JAMO.equals(ub) || UnicodeBlock.HANGUL_JAMO.equals(ub)){
				    // With any Hangul the limit is 40 characters; text with none passes at any
				    // non-zero length.
				    if(_answer.length() > 40){
				    	bResult = false;
				    	
				    	new AlertDialog.Builder(context)
				    	.setTitle("답변 오류!")
				    	.setMessage("영어 1-80\n한글 1-40\n영어, 한글 혼용 1-40으로\n다시 입력해주십시오.")
				    	.setPositiveButton("확인", null).show();
				    	break;
				    }else{
				    	bResult = true;
				    }
				}else{
					bResult = true;
				}
		    }
		}else{
			// Empty input returns false with only a toast, not a dialog.
			Toast.makeText(context, "답변이 입력되지 않았습니다.", Toast.LENGTH_SHORT).show();
		}
				
		return bResult;
	}

	public static boolean regExpPhone(Context context, String _phone)
	{
		boolean bResult = false;
		// Three dash-separated groups: 2 to 4 digits, 3 or 4 digits, then exactly 4.
		String regExp = "^(\\d{4}|\\d{3}|\\d{2})-(\\d{4}|\\d{3})-(\\d{4})$";
		
		bResult = Pattern.matches(regExp, _phone);
		
		if(!bResult)
		{
			new AlertDialog.Builder(context)
			  .setTitle("일반전화 오류!")
			  .setMessage("입력된 일반전화가 유효하지 않습니다.")
			  .setPositiveButton("확인", null).show();
		}
		else
			bResult = true;
		
		return bResult;
	}
	
	public static boolean regExpMobile(Context context, String _phone)
	{
		boolean bResult = false;
		// The first group is a three-digit prefix starting with 01; the other two groups follow
		// the landline rule.
		String regExp = "^(01[0|1|3|6|7|8|9])-(\\d{4}|\\d{3})-(\\d{4})$";
		
		bResult = Pattern.matches(regExp, _phone);
		
		
		if(!bResult)
		{
			new AlertDialog.Builder(context)
			  .setTitle("휴대전화 오류!")
			  .setMessage("입력된 휴대전화가 유효하지 않습니다.")
			  .setPositiveButton("확인", null).show();
		}
		else
			bResult = true;
		
		return bResult;
	}
	
	
	public static boolean regExpFloatNumber(Context context, String _Number){
		boolean bResult = false;
		// An optional sign, then digits with an optional point: at least one digit, so "", "+" and "." fail.
		String regExp = "^[+-]?(\\d+\\.?\\d*|\\.\\d+)$";
		
		bResult = Pattern.matches(regExp, _Number);
		
		
		if(!bResult)
		{
			new AlertDialog.Builder(context)
			  .setTitle("입력 오류!")
			  .setMessage("입력된 숫자가 유효하지 않습니다.")
			  .setPositiveButton("확인", null).show();
		}
		else
			bResult = true;		
		
		
		return bResult;
	}	
}
