/*
 * Runs the company login screen: it restores saved credentials from shared preferences, lets the
 * user pick a product and enter an ID and password, and posts them to a remote login endpoint.
 * onCreate loads the saved values and binds the views, then onResume copies those values into the
 * widgets and starts a login at once when auto-login was saved. doLogin checks the network and
 * isValid, which copies the widget values back into the fields. TaskLogin reads those fields on a
 * background thread, parses the reply into AppInfo, saves preferences and opens Login2Act. The
 * demo ID "mj" skips the password and auto-login throughout.
 */
package dortatro.smartpos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import dortatro.adapter.LoginEventPagerAdapter;
import dortatro.info.AppInfo;
import dortatro.util.StringUtil;
import dortatro.util.ViewUtil;
import dortatro.util.WebUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Login1Act extends Activity
{
	private AppInfo mAppInfo;
	private SharedPreferences mSharedPrefs;

	/**
	 * True between a first back press and the handler's delayed message 0, which clears it.
	 */
	private boolean mExitFlag;
	private Handler mExitHandler;

	/**
	 * Product codes indexed by the position of the checked radio button; doInBackground reads the
	 * entry at mLoginProductIndex.
	 */
	private String[] mProductCodeList;

	private String mLoginID;
	private String mLoginPW;
	private int mLoginProductIndex;
	private boolean mIsLoginAuto;

	private EditText mTxtLoginID, mTxtLoginPW;
	private CheckBox mChkLoginAuto;
	private RadioGroup mRgrpProduct;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login_1);

		initVariable();
		initLayout();
		startExitHandler();
	}

	private void initVariable()
	{
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mAppInfo = (AppInfo) getApplication();
		mProductCodeList = getResources().getStringArray(R.array.mj_product_code);

		mLoginProductIndex = mSharedPrefs.getInt("login_1_product_index", 0);
		// With no saved ID the default is the demo ID, so a first run starts on the demo path.
		mLoginID = mSharedPrefs.getString("login_1_id", "mj");
		mLoginPW = mSharedPrefs.getString("login_1_pw", "");
		mIsLoginAuto = mSharedPrefs.getBoolean("is_skip_login_1_act", false);

		// 데모인 경우 초기화
		if (mLoginID.equals("mj"))
		{
			// A saved demo login never keeps a password or auto-login, and the product falls back
			// to the default radio choice.
			mLoginProductIndex = 0;
			mLoginPW = "";
			mIsLoginAuto = false;
		}
		// 자동로그인 안하면 패스워드 지우기
		else if (!mIsLoginAuto)
			mLoginPW = "";
	}

	private void initLayout()
	{
		// 이벤트 페이저
		ViewPager viewPagerEvent = (ViewPager) findViewById(R.id.view_advertising);
		viewPagerEvent.setAdapter(new LoginEventPagerAdapter(this));

		mTxtLoginID = (EditText) findViewById(R.id.txt_login_id);
		mTxtLoginID.setOnEditorActionListener(onEditorAction);
		mTxtLoginID.addTextChangedListener(loginIDTxtWatcher);

		mTxtLoginPW = (EditText) findViewById(R.id.txt_login_pw);
		mTxtLoginPW.setOnEditorActionListener(onEditorAction);
		mTxtLoginPW.addTextChangedListener(loginPWTxtWatcher);

		mChkLoginAuto = (CheckBox) findViewById(R.id.chk_auto);
		mChkLoginAuto.setChecked(mIsLoginAuto);
		mChkLoginAuto.setOnCheckedChangeListener(onCheckChangeListener);

		mRgrpProduct = (RadioGroup) findViewById(R.id.rgrp_product);
	}

	@SuppressLint("HandlerLeak")
	private void startExitHandler()
	{
		// Message 0, sent DELAY_SECOND_BACK after a first back press, reopens the exit window.
		mExitHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 0:
						mExitFlag = false;
						break;
				}
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					// The first press only warns and returns false without calling super, so the
					// activity stays open; a second press before the reset calls finish.
					if (!mExitFlag)
					{
						Toast.makeText(getApplicationContext(), "'뒤로'버튼을 한번 더 누르면 프로그램이 종료됩니다.", Toast.LENGTH_SHORT).show();
						mExitFlag = true;
						mExitHandler.sendEmptyMessageDelayed(0, AppInfo.DELAY_SECOND_BACK);
						return false;
					}
					finish();
					break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		// 제품코드
		switch (mLoginProductIndex)
		{
			// Values 1 and 2 select specific buttons; 0 or any other value selects the default
			// button.
			case 1:
				mRgrpProduct.check(R.id.rbtn_makecs);
				break;
			case 2:
				mRgrpProduct.check(R.id.rbtn_makeprocs);
				break;
			default:
				mRgrpProduct.check(R.id.rbtn_jegocs);
				break;
		}

		// 아이디, 암호
		mTxtLoginID.setText(mLoginID);
		mTxtLoginPW.setText(mLoginPW);
		// Focus goes to the ID field when it is empty or the demo ID, otherwise to the password
		// field.
		if (TextUtils.isEmpty(mLoginID) || mLoginID.equals("mj"))
		{
			mTxtLoginID.requestFocus();
		}
		else
		{
			mTxtLoginPW.requestFocus();
		}

		// 자동로그인인 경우 로그인 진행
		if (mIsLoginAuto)
			doLogin();
		// When mIsLoginAuto is true, doLogin runs above on every resume until TaskLogin succeeds
		// and finishes this activity.
		super.onResume();
	}

	public void onButtonClicked(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_login:
				doLogin();
				break;
		}
	}

	// 로그인 시작
	private void doLogin()
	{
		// 네트워크가 연결되어 있으며, 입력값이 유효한 경우
		if (AppInfo.getNetwork().isConnected(this) && isValid())
		{
			// 데모계정인 경우 접속여부 재확인
			if (mLoginID.equals("mj"))
			{
				// Only the positive button starts TaskLogin; isValid has already set the demo
				// password and turned auto-login off.
				new AlertDialog.Builder(this).setMessage("천년경영CS 미사용 고객은\nmj(데모 ID)로 접속하여 테스트 가능합니다.\n접속하여 테스트 하겠습니까?\n\n도입문의 : (02)123-4567").setPositiveButton("예", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// 로그인 태스크
						new TaskLogin().execute();
					}
				}).setNegativeButton("아니오", null).show();
			}
			else
			{
				// 로그인 태스크
				new TaskLogin().execute();
			}
		}
	}

	// 입력 유효성 검사
	private boolean isValid()
	{
		// The index is the checked button's position among the group's children, so the child
		// order must match the product code array.
		mLoginProductIndex = mRgrpProduct.indexOfChild(findViewById(mRgrpProduct.getCheckedRadioButtonId()));

		// An empty trimmed ID shows a toast and falls through to return false.
		mLoginID = mTxtLoginID.getText().toString().trim();
		if (TextUtils.isEmpty(mLoginID))
			Toast.makeText(this, "회사 ID가 입력되지 않았습니다.", Toast.LENGTH_LONG).show();

		else if (mLoginID.equals("mj"))
		{
			// The demo ID always sends this fixed password, whatever the password field holds.
			mLoginPW = "1111";
			mIsLoginAuto = false;
			return true;
		}
		else
		{
			// For other IDs an empty password fails; the checkbox is read only once both values
			// are present.
			mLoginPW = mTxtLoginPW.getText().toString().trim();
			if (TextUtils.isEmpty(mLoginPW))
				Toast.makeText(this, "회사 비밀번호가 입력되지 않았습니다.", Toast.LENGTH_LONG).show();
			else
			{
				// 자동로그인 여부
				mIsLoginAuto = mChkLoginAuto.isChecked();
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the server's reply text, or null when WebUtil returns null.
	 */
	private class TaskLogin extends AsyncTask<Void, Void, String>
	{
		private String resultEdate;
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute()
		{
			mProgressDialog = ViewUtil.GetProgressDialogSetting(Login1Act.this);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(Void... v)
		{
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			// The request carries the device UUID, ID, password and selected product code.
			postParameters.add(new BasicNameValuePair("dvid", mAppInfo.getDevice().getUUID()));
			postParameters.add(new BasicNameValuePair("uid", mLoginID));
			postParameters.add(new BasicNameValuePair("passwd", mLoginPW));
			postParameters.add(new BasicNameValuePair("appcode", mProductCodeList[mLoginProductIndex]));

			// 로그인 요청
			return WebUtil.getResposeToString("https://login.example/android_login/comm/login_corp.php", postParameters);
		}

		// 로그인 시도 데이터
		@Override
		protected void onPostExecute(String result)
		{
			// A reply counts as success only if it starts with "[ok]" and all four keys parse; any
			// other reply, including an "[ok]" reply with missing keys, is shown as is.
			ViewUtil.CloseProgressDialog(mProgressDialog);
			if (result == null)
				ViewUtil.MessageBox(Login1Act.this, "DB에서 정보를 불러 올 수 없습니다.\n문의 : 1234-5678");
			else if (result.startsWith("[ok]") && setResultData(result))
			{
				// 기본 포스트 쿼리 설정
				WebUtil.setDefPostParms(mAppInfo.getPostParms());

				saveLoginData();

				// 사용기한 메시지 출력시
				if (!TextUtils.isEmpty(resultEdate))
				{
					// A non-empty end-date message delays Login2Act until the user confirms the
					// dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(Login1Act.this);
					builder.setMessage(resultEdate);
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							startLogin2Act();
						}
					});
					builder.show();
				}
				// 제품코드 선택 NEXT
				else
				{
					startLogin2Act();
				}
			}
			// 회사에 해당 정보 없음
			else
				ViewUtil.MessageBox(Login1Act.this, result);
		}

		// 전달해줄 쿼리의 정보 분해
		private boolean setResultData(String result)
		{
			// getKeyValue returns null for a missing key, which sends the login to the error
			// branch.
			String login1ID = StringUtil.getKeyValue(result, ";id=", Login1Act.this);
			String dbName = StringUtil.getKeyValue(result, ";dbname=", Login1Act.this);
			String dbHost = StringUtil.getKeyValue(result, ";dbip=", Login1Act.this);
			String edate = StringUtil.getKeyValue(result, ";edate=", Login1Act.this);

			// ID, 기준DB, 기준DB주소, 사용기한 중 하나라도 없는경우
			if (login1ID == null || dbName == null || dbHost == null || edate == null)
			{
				// 오류 처리
				mAppInfo.getLogin1Info().setID("");
				// On failure the shared app state is blanked, so no earlier session's ID, password
				// or database stays in AppInfo.
				mAppInfo.getLogin1Info().setPW("");
				mAppInfo.setDbName("");
				mAppInfo.setDbHost("");
				return false;
			}
			else
			{
				// The typed ID and password are stored, not the id returned by the server.
				mAppInfo.getLogin1Info().setID(mLoginID);
				mAppInfo.getLogin1Info().setPW(mLoginPW);
				mAppInfo.setDbName(dbName);
				mAppInfo.setDbHost(dbHost);

				// 사용기한 점검
				resultEdate = CheckEndDate(edate);
				// Success holds even when CheckEndDate returns a warning or format-error message.
				return true;
			}
		}

		// 사용기한 점검
		private String CheckEndDate(String endDate)
		{
			String result = "";
			try
			{
				// Parsed dates fall at midnight and the cutoff is now plus three days; at 10:00 on
				// day D, an end date of D+3 is before the D+3 10:00 cutoff and warns, while D+4
				// does not.
				SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				Date date = simpleDate.parse(endDate);
				GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
				cal.setTime(new Date());
				cal.add(Calendar.DATE, 3);

				// 3일이내로 사용 끝나는 경우
				if (date.before(cal.getTime()))
					result = "제품 사용기한이 얼마남지 않았습니다.\n사용기한: " + endDate;
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				// A malformed date still lets the login go on, with this text shown in the
				// end-date dialog.
				result = "[통신실패] 사용기한 형식이 잘못되었습니다.\n사용기한: " + endDate;
			}
			// An empty string means no warning, and onPostExecute goes straight to Login2Act.
			return result;
		}

		// 로그인 정보 저장
		private void saveLoginData()
		{
			mAppInfo.getLogin1Info().setProductIndex(mLoginProductIndex);

			SharedPreferences.Editor editor;
			editor = mSharedPrefs.edit();
			editor.putInt("login_1_product_index", mLoginProductIndex);
			editor.putString("login_1_id", mLoginID);
			// The password is saved only with auto-login on; otherwise initVariable starts the
			// next session with an empty field.
			editor.putString("login_1_pw", mIsLoginAuto ? mLoginPW : "");
			editor.putBoolean("is_skip_login_1_act", mIsLoginAuto);
			// commit writes synchronously on the main thread before Login2Act starts.
			editor.commit();
		}

		private void startLogin2Act()
		{
			Intent intent = new Intent(Login1Act.this, Login2Act.class);
			Login1Act.this.startActivity(intent);
			// Finishing removes this screen, so going back from Login2Act does not return here.
			finish();
		}
	}

	// 아이디입력 변경시 - 암호 제어
	private TextWatcher loginIDTxtWatcher = new TextWatcher()
	{
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		public void afterTextChanged(Editable s)
		{
			// Clearing the ID also unchecks auto-login.
			if (s.length() == 0)
			{
				if (mChkLoginAuto.isChecked())
					mChkLoginAuto.setChecked(false);
			}
			else
			{
				int start = mTxtLoginID.getSelectionStart();
				// setText would fire this watcher again, so it is removed while lowercasing and
				// the caret is restored afterwards.
				mTxtLoginID.removeTextChangedListener(this);
				mTxtLoginID.setText(s.toString().toLowerCase(Locale.getDefault()));
				mTxtLoginID.addTextChangedListener(this);
				mTxtLoginID.setSelection(start);

				boolean isDemo;
				// The demo ID empties and disables the password field and the auto-login box; any
				// other ID enables them again.
				isDemo = mTxtLoginID.getText().toString().equals("mj");

				if (isDemo)
				{
					mTxtLoginPW.setText("");
					mTxtLoginPW.setEnabled(false);
					mTxtLoginPW.setFocusable(false);
					mTxtLoginPW.setFocusableInTouchMode(false);
					mTxtLoginPW.setHint("데모 ID는 암호 없음");
					mChkLoginAuto.setEnabled(false);
				}
				else
				{
					mTxtLoginPW.setEnabled(true);
					mTxtLoginPW.setFocusable(true);
					mTxtLoginPW.setFocusableInTouchMode(true);
					mTxtLoginPW.setHint(R.string.password);
					mChkLoginAuto.setEnabled(true);
				}
			}
		}
	};

	// 암호 변경 시 - 자동로그인 제어
	private TextWatcher loginPWTxtWatcher = new TextWatcher()
	{
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		public void afterTextChanged(Editable s)
		{
			// Clearing the password unchecks auto-login, so it cannot be saved without a password.
			if (s.length() == 0)
			{
				if (mChkLoginAuto.isChecked())
					mChkLoginAuto.setChecked(false);
			}
		}
	};

	// 체크박스 변경
	private CompoundButton.OnCheckedChangeListener onCheckChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			switch (buttonView.getId())
			{
				case R.id.chk_auto:
					// Only checking the box shows the notice; unchecking it is silent.
					if (mChkLoginAuto.isChecked())
						Toast.makeText(Login1Act.this, "다음 접속시 자동으로 로그인됩니다.", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	// 키보드 액션(IME_ACTION_NEXT / IME_ACTION_DONE) Listen
	private TextView.OnEditorActionListener onEditorAction = new TextView.OnEditorActionListener()
	{
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			switch (v.getId())
			{
				// 아이디 입력에서 actionId=5 인경우 : 데모
				case R.id.txt_login_id:
					String id = mTxtLoginID.getText().toString();
					// The Next action on the ID field logs in only for the demo ID, which needs no
					// password.
					if (actionId == EditorInfo.IME_ACTION_NEXT && id.equals("mj"))
						doLogin();
					break;

				// 암호 입력에서 actionId=6 인경우 : IME_ACTION_DONE / 로그인 시도
				case R.id.txt_login_pw:
					if (actionId == EditorInfo.IME_ACTION_DONE)
						doLogin();
					break;
			}
			// Returning false leaves the keyboard's default action handling in place.
			return false;
		}
	};
}
