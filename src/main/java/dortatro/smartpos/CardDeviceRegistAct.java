/*
 * Registers a card payment device. The user enters a device ID, a licensee number and an
 * authorization number, and the screen checks them locally before asking KSNetMain to authenticate
 * the device. isValid reads and normalizes the three fields into shared members, and
 * isValidAuthNumber accepts the authorization number only if it equals a six-digit code derived
 * from an MD5 hash of the device ID. TaskAuthDevice then sends the request off the UI thread using
 * those members. On a Status of O it stores the device ID and licensee number in the default
 * shared preferences and finishes with RESULT_OK. A separate button offers to open the dialer with
 * a phone number taken from resources.
 */
package dortatro.smartpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Locale;

import ksnetlib.android.KSNetMain;

import dortatro.util.ViewUtil;

public class CardDeviceRegistAct extends Activity
{
	private SharedPreferences mSharedPrefs;
	
	// ksnet 단말기 인증에 필요한 정보들
	private EditText mEtxtDeviceID;
	private EditText mETxtLicenseeNumber;
	private EditText mETxtAuthNumber;
	private String 	 mCardDeviceID;
	private String	 mLicenseeNumber;
	private String	 mAuthNumber;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_card_device_regist);

		initVariables();
		initLayout();
	}

	private void initVariables()
	{
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mCardDeviceID = "";
		mLicenseeNumber = "";
		mAuthNumber = "";
	}

	private void initLayout()
	{
		mEtxtDeviceID      = (EditText)findViewById(R.id.etxt_device_id);
		mETxtLicenseeNumber = (EditText)findViewById(R.id.etxt_licensee_num);
		mETxtAuthNumber    = (EditText)findViewById(R.id.etxt_auth_num);
		
		// Pressing Done on the last field runs the same validation and request as the auth button.
		mETxtAuthNumber.setOnEditorActionListener(this.onEditorAction);
	}

	// 버튼 클릭 처리
	public void onButtonClicked(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_call:
			btnCallClick();
			break;
		case R.id.btn_auth:
			btnAuthClick();
			break;
		case R.id.btn_exit:
			btnExitClick();
		default:
			break;
		}
	}
	
	private void btnCallClick()
	{
		// The skip flag is written only when the user confirms the dialog, so cancelling leaves
		// the prompt in place for the next tap.
		boolean isSkip = mSharedPrefs.getBoolean("is_skip_main_dialing_msg", false);
		if (isSkip)
		{
			startDialAct();
		}
		else
		{
			final View layout =	getLayoutInflater().inflate(R.layout.inflate_checkbox_skip, (ViewGroup)findViewById(R.id.layout_root));
			final CheckBox chkSkip = (CheckBox)layout.findViewById(R.id.chk_skip);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setTitle("알림");
			builder.setMessage("선택된 전화번호로 연결하시겠습니까?");
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					SharedPreferences.Editor editor = mSharedPrefs.edit();
					editor.putBoolean("is_skip_main_dialing_msg", chkSkip.isChecked());
					editor.commit();
					
					startDialAct();
				}
			});
			builder.setNegativeButton("취소", null);
			builder.show();
		}
	}
	
	private void startDialAct()
	{
		String tel = getResources().getString(R.string.device_auth_call_number);
		StringBuilder uri = new StringBuilder();
		uri.append("tel:");
		// Spaces are removed so a formatted resource string still parses as a tel: URI.
		// ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
		tel = tel.replace(" ", "");
		uri.append(tel.trim());
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri.toString()));
		startActivity(intent);
	}
	
	// ksnet 단말기 인증 요청
	private void btnAuthClick()
	{
		if(isValid())
		{
			new TaskAuthDevice().execute();
		}
	}
	
	private void btnExitClick()
	{
		new AlertDialog.Builder(this).setTitle("알림")
				.setMessage("현재 화면을 종료하시겠습니까?\n종료하시면 입력된 내용은 저장되지 않습니다.")
				.setPositiveButton("예", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						setResult(RESULT_CANCELED);
						finish();
					}
				}).setNegativeButton("아니오", null).show();
	}
	

	private boolean isValid()
	{	
		boolean isValid = false;
		
		// The device ID is uppercased before it is stored and hashed, so the expected
		// authorization number depends on the uppercase form. Each field is read only after the
		// previous one passes, and the first empty or wrong field shows its own toast.
		mCardDeviceID = mEtxtDeviceID.getText().toString().trim().toUpperCase(Locale.getDefault());
		if (TextUtils.isEmpty(mCardDeviceID))
		{
			Toast.makeText(this, "단말기 번호 오류입니다.\n다시 입력해주십시오.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			mLicenseeNumber = mETxtLicenseeNumber.getText().toString().trim();
			if (TextUtils.isEmpty(mLicenseeNumber))
			{
				Toast.makeText(this, "사업자 번호 오류입니다.\n다시 입력해주십시오.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				mAuthNumber = mETxtAuthNumber.getText().toString().trim();
				if(TextUtils.isEmpty(mAuthNumber) || !isValidAuthNumber())
				{
					Toast.makeText(this, "인증 번호 오류입니다.\n다시 입력해주십시오.", Toast.LENGTH_SHORT).show();
				}else{
					isValid = true;
				}
			}
		}
		return isValid;
	}
	
	
	
	private TextView.OnEditorActionListener onEditorAction = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			switch(v.getId())
			{
				case R.id.etxt_auth_num:
					if (actionId == EditorInfo.IME_ACTION_DONE) btnAuthClick();
					break;
				default:
					break;
			}
			// Returning false lets the keyboard's default handling of the action continue.
			return false;
		}
	};
	
	// 인증번호 유효성 검사
		private boolean isValidAuthNumber()
		{
			boolean isCheck = false;

			// 안드로이드에서 md5 해쉬 만들기

			String resultString = null;

			try
			{
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(mCardDeviceID.getBytes());
				byte[] md5code = md.digest();

				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < md5code.length; i++)
				{
					// Adding 0x100 and dropping the first character renders each byte as exactly
					// two lowercase hex digits, so the hex string is always 32 characters.
					buffer.append(Integer.toString((md5code[i] & 0xff) + 0x100, 16).substring(1));
				}

				String md5temp = buffer.toString();
				String temp = "";
				// Each hex character is replaced by the decimal digits of its char code; for
				// example '0' becomes 48 and 'f' becomes 102. This leaves temp with between 64 and
				// 96 digits.
				for (int i = 0; i < md5temp.length(); i++)
				{
					int integerTemp = md5temp.charAt(i);
					temp += Integer.toString(integerTemp);
				}

				int resultInt = 0;
				// The digits are summed in six-digit chunks, and the last chunk may be shorter. At
				// most 16 chunks of at most 999999 add up to under 16,000,000, which stays well
				// within int range.
				for (int i = 0; i < temp.length(); i += 6)
					if ((i + 6) > temp.length()) resultInt += Integer.parseInt(temp.substring(i, temp.length()));
					else resultInt += Integer.parseInt(temp.substring(i, i + 6));

				resultString = Integer.toString(resultInt);
				// Only the last six digits of the sum are compared with the entered number.
				resultString = resultString.substring(resultString.length() - 6, resultString.length());

				if (resultString.equals(mAuthNumber))
				{
					isCheck = true;
				}
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			return isCheck;
		}

	private class TaskAuthDevice extends AsyncTask<Void, Void, Boolean>
	{
		private KSNetMain ksNetMain;
		private ProgressDialog mProgressDialog;
		
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = ViewUtil.GetProgressDialogSetting(CardDeviceRegistAct.this, "카드사에 단말기 등록중입니다.\n잠시만 기다려 주십시오.", "등록중");
			mProgressDialog.show();
			ksNetMain = new KSNetMain();
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Hashtable<String, String> mhash = new Hashtable<String, String>();
			// The request runs on the worker thread with the device ID and licensee number that
			// isValid captured. A null table means the request failed, and the library's own error
			// message is then shown.
			mhash = ksNetMain.requestAuthentication("210.181.28.137", 9531, mCardDeviceID, mLicenseeNumber);
			
			if(mhash == null)
			{
				// 백그라운드 스레드에서는 Toast 를 띄울 수 없으므로 UI 스레드에서 표시한다.
				final String errorMessage = ksNetMain.getErrorMessage();
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(CardDeviceRegistAct.this, errorMessage, Toast.LENGTH_SHORT).show();
					}
				});
				return  false;
			}else{
				// Success requires a Status key whose trimmed value is O; any other table counts
				// as a failure.
				String[] resultString = mhash.keySet().toArray(new String[0]);
				if (!parsingResultString(resultString, mhash))
				{
					return false;
				}else{
					return true;
				}
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// The progress dialog is closed before either outcome is shown.
			ViewUtil.CloseProgressDialog(mProgressDialog);
			
			if(!result){
				Toast.makeText(CardDeviceRegistAct.this, "등록이 되지 않습니다.\n확인 후 다시 등록해주십시오.", Toast.LENGTH_SHORT).show();
			}else{
				// Only the device ID and the licensee number are saved; the authorization number
				// is not kept.
				SharedPreferences.Editor editor = mSharedPrefs.edit();
				editor.putString("card_device_id", mCardDeviceID);
				editor.putString("card_device_licensee_number", mLicenseeNumber);
				editor.commit();
				
				setResult(RESULT_OK);//인증후 꼭 리절트가 이어야 함..
				CardDeviceRegistAct.this.finish(); //최종등록후 최종결과 값 전달하고 종료
			}
		}
		
		private boolean parsingResultString(String[] resultString, Hashtable<String, String> hashtable)
		{
			boolean isStaus = false;
			for (int i = 0; i < resultString.length; i++)
			{
				if (resultString[i].equals("Status") && hashtable.get(resultString[i]).trim().equals("O"))
				{
					isStaus = true;
				}
			}
			return isStaus;
		}
	}
}
