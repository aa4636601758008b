/*
 * Runs the second-stage employee login and the base-data download that follows it. initVariable
 * restores the saved ID, password and auto-login flag from default shared preferences, and
 * onResume puts them in the fields. onResume (with auto-login on), the login button and the Done
 * key all call doLogin, which starts TaskLogin. TaskLogin posts the device UUID, the credentials
 * and the database name and host, copies an "[ok]" reply into the application's login-2 info, and
 * saves preferences. TaskLoadBaseData then runs nine loaders in a fixed order, each of which may
 * use the office code set at login. It opens SaleAct on success, or shows an error and finishes.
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import dortatro.adapter.LoginEventPagerAdapter;
import dortatro.info.AppInfo;
import dortatro.util.StringUtil;
import dortatro.util.ViewUtil;
import dortatro.util.WebUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로그인2 화면
 * - ID는 대문자 변환
 */
public class Login2Act extends Activity
{
	/**
	 * Its delayed message 0 clears mExitFlag, which ends the window in which a second back press
	 * exits.
	 */
	private Handler mExitHandler;

	private SharedPreferences mSharedPrefs;
	private AppInfo mAppInfo;
	/**
	 * Loaded in initVariable and shown in onResume, then overwritten by isValid from the edit
	 * boxes before the background tasks read and save them.
	 */
	private String mLoginID, mLoginPW; // 로그인ID, 패스워드
	private EditText mTxtLoginID, mTxtLoginPW;
	private CheckBox mChkLoginAuto;
	/**
	 * mExitFlag is true from the first back press until the handler message arrives. mIsLoginAuto
	 * starts from preferences, then takes the checkbox state in isValid, and that is the value
	 * saveLoginData stores.
	 */
	private boolean mExitFlag, mIsLoginAuto;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login_2); // 레이아웃

		initVariable();
		initLayout();

		startExitHandler(); // 종료핸들러 시작
	}

	private void initVariable()
	{
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mAppInfo = (AppInfo)getApplication();

		// With nothing saved, the ID defaults to ADMIN and the password to empty.
		mLoginID = mSharedPrefs.getString("login_2_id", "ADMIN");
		mLoginPW = mSharedPrefs.getString("login_2_pw", "");
		mIsLoginAuto = mSharedPrefs.getBoolean("is_skip_login_2_act", false);

		// 관리자로그인시
		if (mAppInfo.getLogin1Info().getID().equals("mj"))
		{
			// When the first-stage login ID is "mj", stored values are ignored: the ID resets to
			// ADMIN, the password is cleared and auto-login is off, so onResume will not log in by
			// itself.
			mLoginID = "ADMIN";
			mLoginPW = "";
			mIsLoginAuto = false;
		}
		// 자동로그인이 아닐경우 비밀번호는 공백
		else if (!mIsLoginAuto)
		{
			// saveLoginData only stores a password when auto-login was chosen, so clearing it here
			// keeps the field blank in every other case.
			mLoginPW = "";
		}
	}

	private void initLayout()
	{
		// 이벤트 페이저뷰 설정
		ViewPager viewPagerEvent = (ViewPager)findViewById(R.id.view_advertising);
		viewPagerEvent.setAdapter(new LoginEventPagerAdapter(getApplicationContext()));

		mTxtLoginID = (EditText)findViewById(R.id.txt_login_id);
		mTxtLoginID.addTextChangedListener(loginIDTxtWatcher);

		mTxtLoginPW = (EditText)findViewById(R.id.txt_login_pw);
		mTxtLoginPW.setOnEditorActionListener(onEditorAction);

		mChkLoginAuto = (CheckBox)findViewById(R.id.chk_auto);
		// The state is set before the listener is attached, so restoring a checked box does not
		// show the auto-login toast.
		mChkLoginAuto.setChecked(mIsLoginAuto);
		mChkLoginAuto.setOnCheckedChangeListener(onCheckChangeListener);
	}

	@SuppressLint("HandlerLeak")
	private void startExitHandler()
	{
		// The handler is created in onCreate on the main thread, so handleMessage runs on the UI
		// thread that also reads mExitFlag.
		mExitHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (msg.what == 0)
				{
					mExitFlag = false;
				}
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		int action = event.getAction();

		if (action == KeyEvent.ACTION_DOWN)
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					// On the first press the method shows a toast, sets the flag and schedules the
					// reset after AppInfo.DELAY_SECOND_BACK, then returns false without calling
					// super, so the activity stays open. A second press inside that window calls
					// finish and then falls through to super.
					if (!mExitFlag)
					{
						Toast.makeText(getApplicationContext(), "'뒤로'버튼을 한번 더 누르면 프로그램이 종료됩니다.",
								Toast.LENGTH_SHORT).show();
						mExitFlag = true;
						mExitHandler.sendEmptyMessageDelayed(0, AppInfo.DELAY_SECOND_BACK);
						return false;
					}
					finish();
					break;

				default:
					break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		// This runs on every resume, so the fields show the last loaded or validated values.
		// Setting the ID text also fires the uppercase watcher.
		mTxtLoginID.setText(mLoginID);
		mTxtLoginPW.setText(mLoginPW);

		// With an ID already present, focus goes to the password so the user only has to type
		// that.
		if (TextUtils.isEmpty(mLoginID))
		{
			mTxtLoginID.requestFocus();
		}
		else
		{
			mTxtLoginPW.requestFocus();
		}

		// 로그인 자동
		if (mIsLoginAuto)
		{
			// Auto-login repeats on every resume while mIsLoginAuto is true; isValid turns it off
			// when the first-stage ID is "mj".
			doLogin();
		}
		super.onResume();
	}

	/**
	 * 레이아웃(XML)에 연결된 버튼 클릭 처리
	 */
	public void onButtonClicked(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_login:
				doLogin();
				break;
		}
	}

	private TextWatcher loginIDTxtWatcher = new TextWatcher()
	{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		// Replacing the text with setText would call afterTextChanged again. That is why the
		// watcher is detached first and re-attached afterwards. setText also moves the cursor, so
		// the saved selection start is put back. For example, typing "ab" shows "AB" with the
		// cursor still after the second letter.
		@Override
		public void afterTextChanged(Editable s)
		{
			// 로그인 ID가 공백이 되는 경우 자동로그인 해제
			if (s.length() == 0)
			{
				// Clearing the ID unchecks auto-login. The checkbox listener only reacts to a
				// checked state, so no toast appears.
				if (mChkLoginAuto.isChecked())
				{
					mChkLoginAuto.setChecked(false);
				}
			}
			// 로그인 ID를 모두 대문자로
			else
			{
				// 커서위치 임시 저장
				int start = mTxtLoginID.getSelectionStart();
				// TextWatcher 임시 삭제
				mTxtLoginID.removeTextChangedListener(this);
				// 대문자 텍스트를 출력
				mTxtLoginID.setText(s.toString().toUpperCase(Locale.getDefault()));
				// TextWatcher 다시 등록
				mTxtLoginID.addTextChangedListener(this);
				// 커서위치 다시 복원
				mTxtLoginID.setSelection(start);
			}
		}
	};

	private TextView.OnEditorActionListener onEditorAction = new TextView.OnEditorActionListener()
	{

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// Only the password box uses this listener. Returning false leaves the IME's own
			// handling of the action in place.
			switch (v.getId())
			{
				// 패스워드
				case R.id.txt_login_pw:
					// Done버튼이 눌린경우
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						doLogin();
					}
					break;
			}
			return false;
		}
	};

	private CompoundButton.OnCheckedChangeListener onCheckChangeListener = new CompoundButton.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			switch (buttonView.getId())
			{
				case R.id.chk_auto:
					// The toast appears only when the box is turned on; turning it off is silent.
					if (mChkLoginAuto.isChecked())
					{
						Toast.makeText(Login2Act.this, "다음 접속시 자동으로 로그인됩니다.", Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};

	/**
	 * Because && short-circuits, isValid runs only when the network is connected. Without a
	 * network, mLoginID, mLoginPW and mIsLoginAuto are not refreshed from the screen.
	 */
	private void doLogin()
	{
		// 네트워크가 연결되어 있고 로그인ID, 패스워드 입력체크 성공했을 때 로그인 태스크 시작
		if (AppInfo.getNetwork().isConnected(this) && isValid()) {
			new TaskLogin().execute();
		}
	}

	/**
	 * Copies the screen values into the fields, trimming both and uppercasing the ID (for example
	 * " kim " becomes "KIM"). Only an empty ID fails; an empty password passes.
	 */
	private boolean isValid()
	{
		boolean isValid = false;

		mLoginID = mTxtLoginID.getText().toString().toUpperCase(Locale.getDefault()).trim(); // 대문자
		mLoginPW = mTxtLoginPW.getText().toString().trim();

		//toast
		String s = "";
		int duration = Toast.LENGTH_LONG;

		// The checkbox decides the auto-login flag that saveLoginData will store.
		mIsLoginAuto = mChkLoginAuto.isChecked();

		// 직원
		if (TextUtils.isEmpty(mLoginID))
		{
			s = "직원 ID가 입력되지 않았습니다.";
		}
		// 일단 모두 성공
		else
		{
			isValid = true;

			// 관리자일경우 자동로그인 해제
			if (mAppInfo.getLogin1Info().getID().equals("mj"))
			{
				// A first-stage "mj" login never saves auto-login, even when the box is checked.
				mIsLoginAuto = false;
			}
		}

		// 입력실패시
		if (!isValid)
		{
			// The toast appears only on failure, and s then holds the empty-ID message.
			Toast.makeText(this, s, duration).show();
		}
		return isValid;
	}

	/**
	 * 로그인
	 */
	private class TaskLogin extends AsyncTask<Void, Void, String>
	{
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute()
		{
			// The dialog opened here is closed first thing in onPostExecute.
			mProgressDialog = ViewUtil.GetProgressDialogSetting(Login2Act.this);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(Void... arg0)
		{
			// These form fields carry the device UUID, the uppercased ID, the password and the
			// target database name and host.
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("dvid", mAppInfo.getDevice().getUUID()));
			postParameters.add(new BasicNameValuePair("uid", mLoginID));
			postParameters.add(new BasicNameValuePair("passwd", mLoginPW));
			postParameters.add(new BasicNameValuePair("db_name", mAppInfo.getDbName()));
			postParameters.add(new BasicNameValuePair("db_ip", mAppInfo.getDbHost()));

			return WebUtil.getResposeToString("https://login.example/android1/login_user.php", postParameters);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// The dialog is closed before any branch runs, so it is gone whatever the reply.
			ViewUtil.CloseProgressDialog(mProgressDialog);

			// 응답이 없는 경우
			if (result == null)
			{
				// A null reply from WebUtil is treated as no response from the server.
				ViewUtil.MessageBox(Login2Act.this,
						"DB에서 정보를 불러 올 수 없습니다.\n문의 : 0000-0000");
			}
			else if (result.startsWith("[ok]") && setResultData(result))
			{
				// setResultData runs only for replies starting with "[ok]". Preferences are saved
				// before TaskLoadBaseData starts, so a later base-data failure still keeps the ID
				// and auto-login choice.
				saveLoginData();
				new TaskLoadBaseData().execute();
			}
			else {
				// Any other reply is shown to the user as it stands, including an "[ok]" reply
				// that is missing one of the five keys.
				ViewUtil.MessageBox(Login2Act.this, result);
			}
		}

		/**
		 * Each value is pulled from the reply by StringUtil.getKeyValue using its ";key=" marker,
		 * and all five must be non-null. ocode and scode must be decimal integers for
		 * Integer.valueOf.
		 */
		private boolean setResultData(String result)
		{
			boolean isValid = true;

			// 인증결과값 파싱
			String ocode = StringUtil.getKeyValue(result, ";ocode=", Login2Act.this);  // 사업장코드
			String ucode = StringUtil.getKeyValue(result, ";ucode=", Login2Act.this);  // 사용자코드
			String uname = StringUtil.getKeyValue(result, ";uname=", Login2Act.this);  // 사용자명
			String hpno = StringUtil.getKeyValue(result, ";hpno=", Login2Act.this);  // 연락처
			String scode = StringUtil.getKeyValue(result, ";scode=", Login2Act.this);  // 창고코드

			// 예외값 확인
			if (
					ocode != null
							&& ucode != null && uname != null
							&& hpno != null
							&& scode != null
			)
			{
				// 사업장 로그인
				mAppInfo.getLogin2Info().setOfficeCode(Integer.valueOf(ocode));
				mAppInfo.getLogin2Info().setEmployeeCode(ucode);
				mAppInfo.getLogin2Info().setEmployeeName(uname);
				mAppInfo.getLogin2Info().setEmployeeStoreHouseCode(Integer.valueOf(scode));
				mAppInfo.getLogin2Info().setEmployeeTel(hpno);
				// The ID stored here is what loadingSettings later compares with ADMIN when
				// checking the access-time limit.
				mAppInfo.getLogin2Info().setID(mLoginID);
				mAppInfo.getLogin2Info().setPW(mLoginPW);
				// 관리자로그인 체크
				mAppInfo.getLogin2Info().setIsAdmin(mLoginID);
			}
			// 예외값이면 기본값으로 저장
			else
			{
				// 로그인결과가 없을때
				mAppInfo.getLogin2Info().setOfficeCode(AppInfo.BASE_OFFICE_CODE);
				// On failure the office and storehouse fall back to AppInfo's base codes and the
				// employee fields are emptied. The stored ID and password are left untouched.
				mAppInfo.getLogin2Info().setEmployeeCode("");
				mAppInfo.getLogin2Info().setEmployeeName("");
				mAppInfo.getLogin2Info().setEmployeeStoreHouseCode(AppInfo.BASE_STOREHOUSE_CODE);
				mAppInfo.getLogin2Info().setEmployeeTel("");
				isValid = false;
			}
			return isValid;
		}

		private void saveLoginData()
		{
			// Preference 변경 시작!
			SharedPreferences.Editor editor = mSharedPrefs.edit();

			editor.putString("login_2_id", mLoginID);
			// The password is saved only with auto-login; otherwise an empty string replaces any
			// earlier one.
			editor.putString("login_2_pw", mIsLoginAuto ? mLoginPW : "");
			editor.putBoolean("is_skip_login_2_act", mIsLoginAuto);
			// Preference 변경 완료!
			editor.commit();
		}
	}

	/**
	 * 기초자료 로딩
	 */
	private class TaskLoadBaseData extends AsyncTask<Void, Void, Boolean>
	{
		// DB데이터 다운로드 진행바
		private ProgressDialog mProgressDialog;
		// 데이터 로딩 갯수
		private final int LOADING_COUNT = 9;

		/**
		 * Set by whichever step failed; onPostExecute shows it or, when it is empty, just
		 * finishes.
		 */
		private String mErrMsg;

		@Override
		protected void onPreExecute()
		{
			mProgressDialog = new ProgressDialog(Login2Act.this);
			mProgressDialog.setTitle("진행중");
			mProgressDialog.setMessage("사용자 정보를 처리합니다.");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 진행임계바 형식
			mProgressDialog.setProgress(0); // 진행위치0
			// A maximum of 9 matches the nine publishProgress calls in doInBackground, one after
			// each successful step, so the bar fills only when every step passes.
			mProgressDialog.setMax(LOADING_COUNT); // 진행최대값
			mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			// Runs on the UI thread once for each publishProgress call.
			mProgressDialog.incrementProgressBy(1);
		}

		@Override
		protected Boolean doInBackground(Void... arg0)
		{
			// The steps run in order and stop at the first false, so later loaders never run after
			// a failure. loadingSettings must succeed before access permission or any list is
			// loaded.
			boolean isValid = false;

			if (loadingSettings() == false)
			{
				isValid = false;
			}
			else
			{
				publishProgress();

				if (loadingUserAuthority() == false)
				{
					isValid = false;
				}
				else
				{
					publishProgress();

					if (loadingOfficeInfo() == false)
					{
						isValid = false;
					}
					else
					{
						publishProgress();

						if (loadingStoreHouseList() == false)
						{
							isValid = false;
						}
						else
						{
							publishProgress();

							if (loadingPclassList() == false)
							{
								isValid = false;
							}
							else
							{
								publishProgress();

								if (loadingCreditCardList() == false)
								{
									isValid = false;
								}
								else
								{
									publishProgress();

									if (loadingBankbookList() == false)
									{
										isValid = false;
									}
									else
									{
										publishProgress();

										if (loadingUserList() == false)
										{
											isValid = false;
										}
										else
										{
											publishProgress();

											if (loadingProductType() == false)
											{
												isValid = false;
											}
											else
											{
												publishProgress();
												isValid = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			return isValid;
		}

		private boolean loadingSettings()
		{
			boolean isValid = false;

			// The office code is appended to two option names. For office code 3 they become
			// '특별단가적용방식3' and 'POS_CCODE_3'.
			String query = ""
					// 환경설정값
					+ "SELECT optname, optvalue "
					+ " FROM options "
					+ " WHERE optname IN ( "
					+ "    '접속제한시간사용', '특별단가사용', '특별단가적용방식"+mAppInfo.getLogin2Info().getOfficeCode()+"' "
					+ "  , '다중단가계산기준', '직접입력시무시', '원단위처리', '원단위자리수', '단가소수점수', '수량소수점수', '금액소수점수' "
					+ "  , '세트관리', '세트상품처리방식', '사용자기본창고고정', 'M사업장출고', 'PDAR전자서명', '전표수정로그기록' "
					+ "  , 'POS_CCODE_"+mAppInfo.getLogin2Info().getOfficeCode()+"' ";
			// 생산 사용시 매출생산자동, 매출생산자동_기한 추가
			if (mAppInfo.getLogin1Info().isUseMake()
					|| mAppInfo.getLogin1Info().isUseMakePro())
			{
				// These names must be added before the closing parenthesis on the next line
				// completes the IN list.
				query += " , '매출생산자동_0', '매출생산자동_0_기한' ";
			}
			query += ")";
			JSONArray jArray = WebUtil.getJSONArraySql(query);

			// 에러
			if (jArray == null)
			{
				mErrMsg = "환경설정 로딩 실패!";
			}
			// 성공
			else {
				try {
					// 환경설정값
					HashMap<String, String> options = new HashMap<String, String>();
					// Each row goes into the map; a repeated optname keeps its last value.
					for (int i = 0; i < jArray.length(); i++)
					{
						JSONObject jObject = jArray.getJSONObject(i);
						options.put(jObject.getString("optname"), jObject.getString("optvalue"));
						// 관리자가 아닌경우 접속제한시간 확인
						if (!mAppInfo.getLogin2Info().getID().equals("ADMIN")
						&&jObject.getString("optname").equals("접속제한시간사용")
						&&jObject.getString("optvalue").equals("1"))
						{
							// For a login-2 ID other than ADMIN, a row with 접속제한시간사용 = 1 triggers
							// the time check. A failure returns at once, so the options are never
							// saved and this message replaces any message set by the check.
							if(!loadingSercurityTime())
							{
								mErrMsg = "현재 시간에는 접속이 제한되었습니다.\n"
										+"접속하여 사용하시려면 관리자에게 문의하십시오.";
								isValid = false;
								return isValid;
							}
						}
					}
					// 공통 설정 저장
					AppInfo.getCommonSettings().save(options, mAppInfo.getLogin2Info().getOfficeCode());
					isValid = true;
				}
				// Json 예외처리
				catch (JSONException e)
				{
					e.printStackTrace();
					mErrMsg = "ERR: "+e.getMessage();
				}
			}
			return isValid;
		}

		// 접속허용시간 체크
		private boolean loadingSercurityTime()
		{
			// Starts as allowed. A null query result only sets mErrMsg and still returns true;
			// only a JSON error or a time outside both windows returns false.
			boolean isValid = true;

			// 따옴표, 역슬래시 이스케이프
			String loginID = mLoginID.replace("\\", "\\\\").replace("'", "''");

			// CURTIME's first five characters, such as "09:30", lose the colon and are later read
			// by getInt as 930. The window columns also lose their colons.
			String query = ""
					+"SELECT replace(LEFT(CURTIME(), 5), ':', '') curtime, replace(b.stime1,':', '') stime1, replace(b.etime1,':', '') etime1, "
					+" replace(b.stime2,':', '') stime2, replace(b.etime2,':', '') etime2 "
					+" FROM local_user a "
					+" LEFT JOIN security_time b ON b.ucode = a.code "
					+" WHERE a.loginid = '"+loginID+"' AND b.isuse = 1";

			JSONObject jobj = WebUtil.getJSONObjectSql(query);

			if (jobj == null)
			{
				mErrMsg = "접속제한시간 로딩 실패!";
			}
			else
			{
				try
				{
					// Access needs both windows to allow the current time; either one refusing
					// blocks the login.
					if(!(allowOnline(jobj.getInt("curtime"), jobj.getInt("stime1"), jobj.getInt("etime1")) &&
					   allowOnline(jobj.getInt("curtime"), jobj.getInt("stime2"), jobj.getInt("etime2"))) )
					{
						isValid = false;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					mErrMsg = "ERR: "+e.getMessage();
					isValid = false;
				}
			}
			return isValid;
		}

		// 제한시간과 현재시간 비교
		private boolean allowOnline(int curTime, int sTime, int eTime)
		{
			// 시작시간이 종료시간보다 늦을때
			if( sTime > eTime )
			{
				// A window that wraps midnight, such as 2200 to 600, allows only times strictly
				// between its end and start. For example, 1200 is allowed, while 2300 or 2200
				// itself is blocked.
				return (curTime < sTime && curTime > eTime);
			}
			// 시작시간이 종료시간보다 빠를때
			else if( sTime < eTime )
			{
				// A same-day window such as 1200 to 1300 blocks times inside it, ends included, so
				// 1230 is refused and 1400 is allowed. Equal start and end skip both branches and
				// allow access.
				return (curTime < sTime || curTime > eTime);
			}
			return true;
		}

		private boolean loadingUserAuthority()
		{
			boolean isValid = true;

			// 관리자는 권한 불필요
			if (!mAppInfo.getLogin2Info().isAdmin())
			{
				// Administrators, as marked by setIsAdmin at login, skip this load and always pass
				// this step.
				isValid = mAppInfo.getUserAuthority().loading(
						mAppInfo.getLogin2Info().getEmployeeCode());

				if (!isValid)
				{
					mErrMsg = "사용권한 로딩 실패!";
				}
			}
			return isValid;
		}

		private boolean loadingOfficeInfo()
		{
			boolean isValid = false;

			String query = ""
					+ "SELECT compname, ceoname, compsn, addr1, addr2, telno1 "
					+ " FROM office "
					+ " WHERE code = " + mAppInfo.getLogin2Info().getOfficeCode();

			JSONObject jobject = WebUtil.getJSONObjectSql(query);

			// 에러
			if (jobject == null)
			{
				mErrMsg = "기초자료(사업장) 로딩 실패!";
			}
			// 성공
			else {
				try {
					mAppInfo.getLogin2Info().setOfficeCeo(jobject.getString("ceoname"));
					mAppInfo.getLogin2Info().setOfficeName(jobject.getString("compname"));
					mAppInfo.getLogin2Info().setOfficeSn(jobject.getString("compsn"));
					mAppInfo.getLogin2Info().setOfficeTel(jobject.getString("telno1"));
					// The two address lines are joined with one space.
					mAppInfo.getLogin2Info().setOfficeAddr(jobject.getString("addr1")+" "+jobject.getString("addr2"));
					isValid = true;
				}
				// Json 예외처리
				catch (JSONException e)
				{
					e.printStackTrace();
					mErrMsg = "ERR: "+e.getMessage();
				}
			}
			return isValid;
		}

		private boolean loadingStoreHouseList()
		{
			boolean isValid = false;

			String query = ""
					+"SELECT a.code, a.name "
					+" FROM storehouse a "
					+" INNER JOIN office_store b ON (b.scode = a.code AND b.ocode = "+mAppInfo.getLogin2Info().getOfficeCode()+") "
					+"WHERE a.hidden = 0 "
					+" ORDER BY a.code";
			JSONArray jArray = WebUtil.getJSONArraySql(query);

			// 에러
			if (jArray == null)
			{
				mErrMsg = "기초자료(창고) 로딩 실패!";
			}
			// 성공
			else {
				try {
					String[] storeHouseList = new String[jArray.length()];

					for (int i = 0; i < jArray.length(); i++)
					{
						JSONObject jObject = jArray.getJSONObject(i);
						// Entries take the form "[code] name", for example "[1] Main".
						storeHouseList[i] = "["+jObject.getString("code")+"] "+jObject.getString("name");
					}
					mAppInfo.getBaseList().setStoreHouseList(storeHouseList);
					isValid = true;
				}
				// Json 예외처리
				catch (JSONException e)
				{
					e.printStackTrace();
					mErrMsg = "ERR: "+e.getMessage();
				}
			}
			return isValid;
		}

		private boolean loadingPclassList()
		{
			boolean isValid = false;

			String query = ""
					+"SELECT code, name "
					+" FROM pclass "
					+" WHERE plevel = 2 "
					+" ORDER BY code"
					;
			JSONArray jArray = WebUtil.getJSONArraySql(query);

			// 에러
			if (jArray == null)
			{
				mErrMsg = "기초자료(상품분류) 로딩 실패!";
			}
			// 성공
			else {
				try {
					// Slot 0 holds the all-classes entry, so the array has one more slot than
					// there are rows and each row goes to index i + 1.
					String[] pclassList = new String[jArray.length()+1];
					pclassList[0] = "전체분류";

					for (int i = 0; i < jArray.length(); i++)
					{
						JSONObject jObject = jArray.getJSONObject(i);
						pclassList[i+1] = "["+jObject.getString("code")+"] "+jObject.getString("name");
					}
					mAppInfo.getBaseList().setPclassList(pclassList);
					isValid = true;
				}
				// Json 예외처리
				catch (JSONException e)
				{
					e.printStackTrace();
					mErrMsg = "ERR: "+e.getMessage();
				}
			}
			return isValid;
		}

		private boolean loadingCreditCardList()
		{
			boolean isValid = true;

			String query = ""
					+"SELECT code, name "
					+" FROM crcard "
					+" WHERE hidden = 0 "
					+" ORDER BY name ";
			JSONArray jArray = WebUtil.getJSONArraySql(query);

			// 에러
			if (jArray == null)
			{
				// A null result is not a failure here: the list is set to null and the step still
				// succeeds. Only a JSON error fails it. The bankbook list below follows the same
				// rule.
				mAppInfo.getBaseList().setCreditCardList(null);
			}
			// 성공
			else {
				try {
					String[] cardList = new String[jArray.length()];

					for (int i = 0; i < jArray.length(); i++)
					{
						JSONObject jObject = jArray.getJSONObject(i);
						cardList[i] = "["+jObject.getString("code")+"] "+jObject.getString("name");
					}
					mAppInfo.getBaseList().setCreditCardList(cardList);
				}
				// Json 예외처리
				catch (JSONException e)
				{
					e.printStackTrace();
					mErrMsg = "ERR: "+e.getMessage();
					isValid = false;
				}
			}
			return isValid;
		}

		private boolean loadingBankbookList()
		{
			boolean isValid = true;

			String query = ""
					+ "SELECT code, bkname, `number`, name "
					+" from bankbook WHERE ocode="+mAppInfo.getLogin2Info().getOfficeCode()
					+" AND hidden=0 ORDER BY bkname, `number`";

			JSONArray jArray = WebUtil.getJSONArraySql(query);

			// 에러
			if (jArray == null)
			{
				mAppInfo.getBaseList().setBankbookList(null);
			}
			// 성공
			else {
				try {
					String[] bankbookList = new String[jArray.length()];

					for (int i = 0; i < jArray.length(); i++)
					{
						JSONObject jObject = jArray.getJSONObject(i);
						// Entries read "[code] bkname name(number)".
						bankbookList[i] = "["+jObject.getString("code")+"] "
								+jObject.getString("bkname")+" "
								+jObject.getString("name")+"("+jObject.getString("number")+")";
					}
					mAppInfo.getBaseList().setBankbookList(bankbookList);
				}
				// Json 예외처리
				catch (JSONException e)
				{
					e.printStackTrace();
					mErrMsg = "ERR: "+e.getMessage();
					isValid = false;
				}
			}
			return isValid;
		}

		private boolean loadingUserList()
		{
			boolean isValid = false;

			String query = ""
					+ "SELECT code, name from local_user WHERE ocode = "+mAppInfo.getLogin2Info().getOfficeCode()
					// 전체 사용자의 사업장이 같고 숨김0 인 사용자라면
					+" AND hidden = 0";

			JSONArray jArray = WebUtil.getJSONArraySql(query);

			// 에러
			if (jArray == null)
			{
				mErrMsg = "사용자 목록 로딩실패";
			}
			// 성공
			else {
				try {
					HashMap<String, String> chargeList = new HashMap<String, String>();

					for (int i = 0; i < jArray.length(); i++)
					{
						JSONObject jObject = jArray.getJSONObject(i);
						// The map goes from user code to name, limited to visible users of this
						// office.
						chargeList.put(jObject.getString("code"), jObject.getString("name"));
					}
					mAppInfo.getBaseList().setChargeList(chargeList);
					isValid = true;
				}
				// Json 예외처리
				catch (JSONException e)
				{
					e.printStackTrace();
					mErrMsg = "ERR: "+e.getMessage();
				}
			}
			return isValid;
		}

		private boolean loadingProductType()
		{
			// When isUseJego is true the step is skipped and passes without touching the product
			// type list.
			boolean isValid = true;

			// 재고 사용이 아닌 경우에만 로딩
			if (!mAppInfo.getLogin1Info().isUseJego())
			{
				String query = ""
						+"SELECT optname, optvalue "
						+" FROM options "
						+" WHERE optname = '매입상품검색필터' OR optname = '매출상품검색필터' "
						+" ORDER BY optname;";

				JSONArray jArray = WebUtil.getJSONArraySql(query);

				// 에러
				if (jArray == null)
				{
					mErrMsg = "매입/매출 가능 품목 로딩 실패!";
					isValid = false;
				}
				// 성공
				else {
					try {
						HashMap<String, Integer> productTypeList= new HashMap<String, Integer>();

						for (int i = 0; i < jArray.length(); i++)
						{
							JSONObject jObject = jArray.getJSONObject(i);
							// getInt throws JSONException for a non-numeric value, and that fails
							// the step.
							productTypeList.put(jObject.getString("optname"), jObject.getInt("optvalue"));
						}
						mAppInfo.getBaseList().setProductTypeList(productTypeList);
					}
					// Json 예외처리
					catch (JSONException e)
					{
						e.printStackTrace();
						mErrMsg = "ERR: "+e.getMessage();
						isValid = false;
					}
				}
			}
			return isValid;
		}

		@Override
		protected void onPostExecute(Boolean isValid)
		{
			ViewUtil.CloseProgressDialog(mProgressDialog);

			// 성공시
			if (isValid)
			{
				// Moves on to SaleAct only after all nine loaders succeed.
				startMainAct();
			}
			// 실패시
			else {
				// 메시지가 있을때
				if (!TextUtils.isEmpty(mErrMsg))
				{
					AlertDialog.Builder dailog = new AlertDialog.Builder(Login2Act.this);
					dailog.setTitle("알림");
					dailog.setMessage("통신오류!\n\n" + mErrMsg);
					// Confirming closes this screen; the cancel button only dismisses the dialog
					// and leaves the login screen open.
					dailog.setPositiveButton("확인",
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					});
					dailog.setNegativeButton("취소", null);
					dailog.show();
				}
				else {
					finish();
				}
			}
		}

		private void startMainAct()
		{
			Intent intent = new Intent(Login2Act.this, SaleAct.class); // 판매관리
			startActivity(intent);
			// Finishing here means back from SaleAct does not return to this login screen.
			finish();
		}
	};
}
