/*
 * Shows alert and progress dialogs with fixed Korean titles and buttons, and fills a Spinner from
 * a string array. The progress-dialog builders return the dialog for the caller to close with
 * CloseProgressDialog. Two of them show it at once, while the one taking only a message leaves
 * showing to the caller.
 */
package dortatro.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class ViewUtil 
{
	public static void MessageBox(Context context, String strMsg)
    {
		// The OK button has a null listener, so tapping it only dismisses the dialog.
		new AlertDialog.Builder(context)
		.setTitle("알림")
		.setMessage(strMsg)
		.setPositiveButton("확인", null)
		.show();
    }
	
	public static void MessageBox(Context context, String strMsg, boolean cancelable)
    {		
		new AlertDialog.Builder(context)
        .setCancelable(cancelable)
        .setTitle("알림")
        .setMessage(strMsg)
        .setPositiveButton("확인", null)
        .show();
    }
	
	public static ProgressDialog GetProgressDialogSetting(Context context)
	{
	    ProgressDialog dialog = 
	    		new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
	    
	    // Not cancelable, so Back does not dismiss it; it stays until CloseProgressDialog or
	    // dismiss is called.
	    dialog.setCancelable(false);
	    dialog.setTitle("진행중");
	    dialog.setMessage("잠시만 기다려 주십시오.");
	    dialog.show();
	    
	    return dialog;
	}
	
	
	public static ProgressDialog GetProgressDialogSetting(Context context, String StrMsg)
	{
	    ProgressDialog dialog = 
	    		new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
	
	    dialog.setCancelable(false);
	    dialog.setTitle("진행중");
	    dialog.setMessage(StrMsg);
	    
	    return dialog;
	}

	public static ProgressDialog GetProgressDialogSetting(Context context, String StrMsg, String StrTitle)
	{
	    ProgressDialog dialog = 
	    		new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
	    
	    dialog.setCancelable(false);
	    dialog.setTitle(StrTitle);
	    dialog.setMessage(StrMsg);
	    dialog.show();
	    
	    return dialog;
	}
	
	public static void CloseProgressDialog(ProgressDialog progressDialog)
	{
	    // A null or already hidden dialog is left alone.
	    if(progressDialog != null && progressDialog.isShowing())
	    {
	    	progressDialog.dismiss();
	    }
	}	
	
	public static void setSpinnerItem(
			Context context, 
			Spinner spinner, 
			final String[] strArray, 
			boolean bPrimaryKey)
	{
		// true일 경우 0번째 아이템을 사용
		if (bPrimaryKey)
		{
			setSpinnerItem(context, spinner, strArray);
		}
		else
		{
			// 0번째 아이템을 제거
			String[] tempArray = 
					new String[strArray.length - 1];
			
			// Copies from index 1, dropping the first entry: {"all","a","b"} becomes {"a","b"}. An
			// empty array gives a length of -1 and throws NegativeArraySizeException.
			System.arraycopy(strArray, 1, tempArray, 0, tempArray.length);
					
			setSpinnerItem(context, spinner, tempArray);
		}
	}
	
	public static void setSpinnerItem(
				Context context, Spinner spinner, final String[] strArray)
	{
		// 스피너 아이템 구성
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context,
                android.R.layout.simple_spinner_item,
                strArray);

		// 드롭다운 목록 스타일 설정
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Replaces any adapter the spinner already had.
		spinner.setAdapter(adapter);
	}	
}
