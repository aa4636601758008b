/*
 * Runs one cash-receipt issue or cancellation against a payment network and returns the approval
 * to the calling activity. The intent extras and preferences seed shared fields. A paired
 * Bluetooth card reader, polled once a second while the screen is visible, can fill the user
 * number. The issue button validates input and then chains three background tasks. The first looks
 * for a matching request logged today; the second logs this request and keeps its row id; the
 * third calls the approval library, logs the response and returns a VanDataTable result. Each task
 * starts the next from onPostExecute, so all three share the activity's fields in strict order.
 */
package dortatro.smartpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Hashtable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import ksnetlib.android.KSNetMain;

import dortatro.device.BluetoothConnect;
import dortatro.device.card.kis2000.Kis2000CardDataParser;
import dortatro.device.card.kis2000.Kis2000Manager;
import dortatro.info.AppInfo;
import dortatro.table.VanDataTable;
import dortatro.util.StringUtil;
import dortatro.util.ViewUtil;
import dortatro.util.WebUtil;

/**
 * One screen serves both directions; the call_type extra picks which, and the chosen mode drives
 * the title, visible fields, trader codes and network classification.
 */
public class CashReceiptAct extends Activity {	
	
	/*
	 * Activity 호출 타입
	 * 발행 : 0, 취소 : 1
	*/
	public static final int CALL_TYPE_ISSUE = 0;
	public static final int CALL_TYPE_WITHDRAWL = 1;	

	// Variable
	private SharedPreferences mSharedPrefs;
	private AppInfo mAppInfo;
	
    // 카드리딩장치
    private Kis2000Manager mKisManager;
    private Kis2000CardDataParser mCardDataParser;
    
    /**
     * True for the individual radio choice, false for the licensee one; it selects the trader code
     * in isValid and the trade type in the returned result.
     */
    private boolean mIsIndividual;

	// Layout
	private ProgressDialog mProgressDialog;
	private EditText mEtxtUserNumber;	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cash_receipt);

		initVariable();
		initLayout();
	}	

	
	/**
	 * Must run before initLayout, which displays the fields set here.
	 */
	private void initVariable() {
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mAppInfo = (AppInfo) getApplication();

		// 호출한 액티비티에서 던져질 값들 받기
		Intent i = getIntent();
		
		mDeviceID = mSharedPrefs.getString("card_device_id", "");
		mLicenseeNumber = mSharedPrefs.getString("card_device_licensee_number", "");
		// The preference holds the next trade number as an int, default 1; it is kept as a string
		// because it is sent and stored as text.
		mTradeNumber = Integer.toString(mSharedPrefs.getInt("card_trade_number", 1));
		mCallType = i.getIntExtra("call_type", CALL_TYPE_ISSUE);
		// Issue uses empty original-approval fields; cancel takes them from the extras, since the
		// network needs the original approval to reverse it.
		if(mCallType == CALL_TYPE_ISSUE) {
			// 발행요청 시 추가할 값
			mClassification = "JG";		// JG:현금 영수증 발행
			mAuthNumber = "";
			mAuthDate = "";
			mAuthTime = "";
			mDeallistNo = i.getStringExtra("deallist_no");
			mIsIndividual = true;
		} else if (mCallType == CALL_TYPE_WITHDRAWL) {
			// 취소요청 시 추가할 값
			mClassification = "JI";		// JI:현금 영수증 취소
			mAuthNumber = i.getStringExtra("auth_number");
			String authDate = i.getStringExtra("auth_date");
			// Keeps characters 2-3, 5-6 and 8-9, so a value shaped "yyyy-MM-dd" becomes the
			// six-digit "yyMMdd"; a shorter extra would throw here.
			mAuthDate = authDate.substring(2, 4)
			+ authDate.substring(5, 7)
			+ authDate.substring(8, 10);
			mAuthTime = i.getStringExtra("auth_time");
			mDeallistNo = "";
			// On cancel the original receipt type comes from the caller, and initLayout locks the
			// radio buttons so it cannot change.
			mIsIndividual = i.getBooleanExtra("cash_issue_type", true);
		} else {
			Toast.makeText(this, "현금 영수증 발행 및 취소 호출 오류입니다.", Toast.LENGTH_SHORT).show();
			CashReceiptAct.this.finish();
		}
		// Missing amount extras default to 0.0.
		mCashAmount = i.getDoubleExtra("cash_amount", 0.0);
		mCashVAT = i.getDoubleExtra("cash_vat", 0.0);
		mCashSupply = i.getDoubleExtra("cash_supply", 0.0);
				
		// Filled only after TaskInsertVanInData succeeds; insertVanout stores it as the link to
		// that row.
		mVanInCode = "";
		
        // 카드리더장치
        mKisManager = new Kis2000Manager();
        mCardDataParser = new Kis2000CardDataParser();
	}	
	
	
	private void initLayout() {
		String actTitle;
		
		if (mCallType == CALL_TYPE_ISSUE)
			actTitle = "현금영수증 발행";
		else
			actTitle = "현금영수증 취소";
		setTitle(actTitle);
		
		mEtxtUserNumber = (EditText) findViewById(R.id.etxt_user_number);

		// 단말기 아이디 set
		TextView txtDeviceId = (TextView) findViewById(R.id.txt_device_id);
		txtDeviceId.setText(mDeviceID);
				
		// 가맹점 사업자번호 set
		TextView txtLicenseeNumber = (TextView) findViewById(R.id.txt_licensee_number);
		txtLicenseeNumber.setText(mLicenseeNumber);

		TextView txtAmount = (TextView) findViewById(R.id.txt_cash_amount);
		txtAmount.setText(StringUtil.convertToComma(mCashAmount));
		
		// The original approval number and date are shown only when cancelling.
		if (mCallType == CALL_TYPE_WITHDRAWL) {
			LinearLayout layoutAuthNumber = (LinearLayout) findViewById(R.id.layout_auth_number);
			layoutAuthNumber.setVisibility(View.VISIBLE);
			TextView txtAuthNumber = (TextView) findViewById(R.id.txt_auth_number);
			txtAuthNumber.setText(mAuthNumber);
			LinearLayout layoutAuthDate = (LinearLayout) findViewById(R.id.layout_auth_date);
			layoutAuthDate.setVisibility(View.VISIBLE);
			TextView txtAuthDate = (TextView) findViewById(R.id.txt_auth_date);
			txtAuthDate.setText(mAuthDate + " " + mAuthTime);
		}
		
		final RadioButton rbtnIndividual = (RadioButton) findViewById(R.id.rbtn_individual);
		final RadioButton rbtnLicensee = (RadioButton) findViewById(R.id.rbtn_licensee);
		if (mIsIndividual) {
			rbtnIndividual.setChecked(true);
		} else {
			rbtnLicensee.setChecked(true);
		}
		
		if (mCallType == CALL_TYPE_WITHDRAWL) {
			rbtnIndividual.setEnabled(false);
			rbtnLicensee.setEnabled(false);			
		}
	}
	
	
	@Override
	protected void onResume() {
		startCardReading();		
		super.onResume();
	}

	@Override
	protected void onPause() {
		closeCardReading();		
		super.onPause();
	}
	
	
	/**
	 * Reading starts only when a device id is set, reading is enabled, a real device kind is
	 * chosen and Bluetooth is usable; any failed check returns quietly.
	 */
	private void startCardReading() {
        // 선택된 단말기 ID
        String id = mSharedPrefs.getString("card_device_id", "");
        if (TextUtils.isEmpty(id))
        	return;
        
        // 단말기 리딩 사용 여부
        boolean is_use = mSharedPrefs.getBoolean("is_use_card_device", false);        
        if (!is_use)
        	return;
        
        // 단말기 종류
        String init_value = getResources().getString(R.string.card_device_val_0);
        String kind = mSharedPrefs.getString("card_device_kind", init_value);
        if (kind.equals(init_value))
        	return;
        
        // 블루투스 지원 및 연결 여부
        if (!BluetoothConnect.isServiceable(this))
        	return;
        
        // find paired device
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> device_list = adapter.getBondedDevices();
        for (BluetoothDevice device : device_list) {
            // A bonded device matches when its name starts with the chosen kind; only the KIS2000
            // kind is opened, and the first one that opens ends the search.
            if (device.getName() != null && device.getName().startsWith(kind)) {
                // 단말기 종류
                String kis2000 = getResources().getString(R.string.card_device_val_1);
                if (kind.equals(kis2000) && mKisManager.open(this)) {
                    startKis2000();
                    return;
                }
            }
        }
        // Reached when no bonded device matched or none could be opened.
        Toast.makeText(this, "카드 리딩을 실행할 수 없습니다.\n확인 후 다시 연결해주십시오.", Toast.LENGTH_SHORT).show();
	}
	

	// Kis 2000 리더기 Timer
    private Timer mKisTimer;
    private Handler mKisTimerHandler;
    private TimerTask mKisTimerTask;
    
    /**
     * Polls the reader every second from the timer thread and hands each poll to the main thread,
     * because setCardNumber touches views.
     */
    private void startKis2000() {
    	mKisTimer = new Timer();
    	// Created here on the main thread, because onResume calls this method, so posted runnables
    	// run there.
    	mKisTimerHandler = new Handler();
    	mKisTimerTask = new TimerTask() {
            Runnable runable = new Runnable() {
                @Override
                public void run() {
                    // A non-empty read is parsed into the user number; an empty one resets the
                    // reader's buffer before the next poll.
                    String data = mKisManager.getCardReadingData();
                    if (data.length() > 0) 
                    	setCardNumber(data);
                    else
                    	mKisManager.resetCardReadingData();
                }        
            };
            
			@Override
			public void run() {
				// Runs on the timer thread: onPause may null the handler while it runs.
				Handler handler = mKisTimerHandler;
				if(handler != null)
					handler.post(runable);
			}
		};
		// First poll at once, then every 1000 ms until closeCardReading cancels the timer.
		mKisTimer.schedule(mKisTimerTask, 0, 1000);
    }
    
    
    /**
     * A read the parser rejects clears the field and asks the user to read the card again, so a
     * stale number is never kept.
     */
    private void setCardNumber(String readingData) {
    	// 리딩한 카드 정보가 어떤 카드의 정보인지 판독한다.
        if (mCardDataParser.setCardData(readingData)) {
    		mEtxtUserNumber.setText(mCardDataParser.getCardNumber());
    	} else {
    		mEtxtUserNumber.setText("");
    		Toast.makeText(CashReceiptAct.this, "현금영수증 카드를 다시 읽어주십시오.", Toast.LENGTH_SHORT).show();
    	}
    }
    
    
	/**
	 * Repeats the checks of startCardReading so that it only stops reading when that method could
	 * have started it.
	 */
	private void closeCardReading() {
        // 선택된 단말기 ID
        String id = mSharedPrefs.getString("card_device_id", "");
        if (TextUtils.isEmpty(id))
        	return;
        
        // 단말기 리딩 사용 여부
        boolean is_use = mSharedPrefs.getBoolean("is_use_card_device", false);        
        if (!is_use)
        	return;
        
        // 단말기 종류
        String init_value = getResources().getString(R.string.card_device_val_0);
        String kind = mSharedPrefs.getString("card_device_kind", init_value);
        if (kind.equals(init_value))
        	return;
        
        // 단말기 종류
        String kis2000 = getResources().getString(R.string.card_device_val_1);
        if (kind.equals(kis2000)) {
        	// The timer fields exist only if open succeeded, because startKis2000 runs right after
        	// a successful open; this check keeps them from being used while null.
        	if (mKisManager.isOpen()) {
	    		mKisTimer.cancel ();
	    		mKisTimerTask.cancel ();
	    		// Nulling the handler stops a timer run already in progress from posting one more
	    		// read after pause.
	    		mKisTimerHandler = null;
        		mKisManager.close();
        	}
        }        
	}

	
	/**
	 * Public with a single View parameter, the form an XML onClick attribute calls.
	 */
	public void onButtonClicked(View v) {
		switch (v.getId()) {
		case R.id.btn_issue:
			btnIssueClick();
			break;
		}
	}
	
	
	/**
	 * Only updates the flag; the trader code is derived from it later in isValid.
	 */
	public void onRadioButtonClicked(View v) {
		switch(v.getId()) {
		case R.id.rbtn_individual:
			mIsIndividual = true;
			break;
		case R.id.rbtn_licensee:
			mIsIndividual = false;
			break;
		}
	}	
	
	
	/**
	 * An invalid form only shows a toast; no task starts.
	 */
	private void btnIssueClick() {
		if (isValid() == true)
			new TaskCheckRecentlyApproval().execute();
	}


	/**
	 * Doubles backslashes and single quotes so a value stays inside its quoted SQL literal; for
	 * example O'Neil becomes O''Neil. Null passes through, and concatenation then writes it as the
	 * text null.
	 */
	private static String escapeSqlText(String value) {
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	
	/**
	 * Stores the trimmed user number and trader code as a side effect, so it must run before any
	 * task that reads them.
	 */
	private boolean isValid() {
		boolean result = false;
		mUserNumber = mEtxtUserNumber.getText().toString().trim();
		if (TextUtils.isEmpty(mUserNumber)) {
			Toast.makeText(this, "사용자 번호가 없습니다.\n카드를 읽거나 입력해주세요.", Toast.LENGTH_SHORT).show();			
		} else {
			// Codes: issue 00 individual, 01 licensee; cancel 10 individual, 11 licensee.
			if (mCallType == CALL_TYPE_ISSUE)
				mTraderType = mIsIndividual ? "00" : "01";
			else
				mTraderType = mIsIndividual ? "10" : "11";
			result = true;
		}
		return result;
	}	
	
	
	/**
	 * Decides from today's logged rows whether this request repeats an earlier one, and lets the
	 * user choose before anything new is written.
	 */
	private class TaskCheckRecentlyApproval extends AsyncTask<Void, Void, Integer> {
		// 최근 거래 요청이 없는 경우
		private final int NEW_APPROVAL = 0;
		// 최근 거래 요청이 유사한 경우(최종 거래 응답 오류)
		private final int ERROR_APPROVAL = 1;
		// 최근 거래 요청이 동일한 경우(최종 거래 승인)
		private final int OVERLAP_APPROVAL = 2;

		@Override
		protected void onPreExecute() {	
			String title = "";
			if (mCallType == CALL_TYPE_ISSUE)
				title = "발행 승인중";
			else
				title = "취소 승인중";
			String message = (mCallType == CALL_TYPE_ISSUE) ? "현금영수증 발행 승인중입니다.\n잠시만 기다려주십시오." : "현금영수증 발행 취소중입니다.\n잠시만 기다려주십시오.";
			mProgressDialog = ViewUtil.GetProgressDialogSetting(CashReceiptAct.this, message, title);
			mProgressDialog.show();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Stays NEW_APPROVAL when no matching request row exists today.
			int nResult = NEW_APPROVAL;

			// Matches on the same columns TaskInsertVanInData writes, including the fixed card
			// marker @ and empty instalment, so only rows from this screen are found.
			String sql = "SELECT * FROM vanindata ";
			sql += " WHERE ";
			sql += " ocode = '" + mAppInfo.getLogin2Info().getOfficeCode() + "'";
			sql += " AND fcode = '" + escapeSqlText(mDeallistNo) + "'";
			// Cash code 2 marks an issue and 3 a cancellation, the same codes the insert uses.
			sql += " AND cashcard = '" + (mCallType == CALL_TYPE_ISSUE ? "2" : "3") + "'";
			sql += " AND danno = '" + escapeSqlText(mDeviceID) + "'";
			sql += " AND cardgu = '@'";
			sql += " AND cardno = '" + escapeSqlText(mUserNumber) + "'";
			// The double is concatenated as is, so 12000 appears as 12000.0 in the query.
			sql += " AND price = " + mCashAmount;
			sql += " AND allot = ''";
			sql += " AND agreeno = '" + escapeSqlText(mAuthNumber) + "'";
			sql += " AND dealdate = DATE_FORMAT(NOW(), '%Y-%m-%d')";
			String AgreeWeek = WebUtil.getStringSql(sql);
			
			// A matching request exists; whether a response row was saved for it decides between a
			// completed duplicate and an earlier failure.
			if (!(AgreeWeek == null || TextUtils.isEmpty(AgreeWeek))) {
				sql = "SELECT * FROM vanoutdata ";
				sql += " WHERE ";
				sql += " ocode = '" + mAppInfo.getLogin2Info().getOfficeCode() + "'";
				sql += " AND fcode = '" + escapeSqlText(mDeallistNo) + "'";
				// The value from the first query goes in unquoted and is compared with agreeweek,
				// the column insertVanout fills with the request row id.
				sql += " AND agreeweek = " + AgreeWeek;
				sql += " AND dealdate = DATE_FORMAT(NOW(), '%Y-%m-%d')";
				String result = WebUtil.getStringExecute(sql);
	
				// The response query's reply starting with [ok] means a matching response exists.
				if (result.startsWith("[ok]"))
					nResult = OVERLAP_APPROVAL;
				else
					nResult = ERROR_APPROVAL;
			}
			
			return nResult;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The progress dialog from onPreExecute stays open for the next task; a No in either
			// dialog closes it and leaves the screen open for another try.
			switch (result) {
			case NEW_APPROVAL :
				new TaskInsertVanInData().execute();
				break;
				
			case ERROR_APPROVAL :
				(new AlertDialog.Builder(CashReceiptAct.this)).setCancelable(false).setMessage(
					"해당 거래와 유사한 최종 거래에 오류가 있습니다.\n상관없이 계속 진행하시겠습니까?"
				).setPositiveButton(
					"예", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new TaskInsertVanInData().execute();
						}
					}
				).setNegativeButton(
					"아니오", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ViewUtil.CloseProgressDialog(mProgressDialog);
						}
					}
				).show();
				break;
				
			case OVERLAP_APPROVAL :
				(new AlertDialog.Builder(CashReceiptAct.this)).setCancelable(false).setMessage(
					"최근에 해당 사용자 번호와 금액으로 발행된 유사한 내역이 있습니다.\n발행을 계속 하시겠습니까?"
				).setPositiveButton(
					"예", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new TaskInsertVanInData().execute();
						}
					}
				).setNegativeButton(
					"아니오", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ViewUtil.CloseProgressDialog(mProgressDialog);
						}
					}
				).show();
				break;
				
			}
		}
	}	
	
	
	/**
	 * Logs the outgoing request before calling the network, so a later response row can point back
	 * to it through the returned id.
	 */
	private class TaskInsertVanInData extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// sno and cardno both hold the user number; instalment month and instalment stay
			// empty, and dealdate and dealtime come from the database clock.
			String sql = "INSERT INTO vanindata (ocode, fcode, cashcard, sno, danno, cardgu, cardno, yearmon, price, allot, agreeno, agreedate, dealdate, dealtime) VALUES (" 
					+ mAppInfo.getLogin2Info().getOfficeCode() + " , '"
					+ escapeSqlText(mDeallistNo) + "', '"
					+ (mCallType == CALL_TYPE_ISSUE ? "2" : "3") + "', '"
					+ escapeSqlText(mUserNumber) + "', '"
					+ escapeSqlText(mDeviceID) + "', '"
					+ "@" + "', '"
					+ escapeSqlText(mUserNumber) + "', '"
					+ "" + "',  "
					+ mCashAmount + " , '"
					+ "" + "', '"
					+ escapeSqlText(mAuthNumber) + "', '"
					+ escapeSqlText(mAuthDate) + "', "
					+ "DATE_FORMAT(NOW(), '%Y-%m-%d'),"
					+ "DATE_FORMAT(NOW(), '%H:%i:%s'))";
			String result = WebUtil.getStringExecute(sql);
			
			if (!result.startsWith("[ok]")) {
				return false;
			} else {
				// The new row id is taken from the text after ;id= in the reply; without it the
				// response row could not be linked, so the task fails.
				mVanInCode = StringUtil.getKeyValue(result, ";id=", CashReceiptAct.this);
				if (mVanInCode == null || TextUtils.isEmpty(mVanInCode))
					return false;
				else
					return true;
			}	
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// On failure the network is never contacted; confirming closes the screen with
			// RESULT_CANCELED.
			if (!result) {
		    	(new AlertDialog.Builder(CashReceiptAct.this)).setTitle("알림").setMessage(
		    		"데이터베이스 오류로 현금영수증 발행을 계속할 수 없습니다.\n승인 요청을 종료합니다."
		    	).setPositiveButton(
		    		"확인",
		    		new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ViewUtil.CloseProgressDialog(mProgressDialog);
							setResult(Activity.RESULT_CANCELED);
					    	CashReceiptAct.this.finish();
						}
					}
			    ).show();
			} else {
				new TaskVanApproval().execute();
			}
		}
	}
	
	
	/**
	 * Sends the approval request, parses the reply, advances the trade number and logs the
	 * response row.
	 */
	private class TaskVanApproval extends AsyncTask<Void, Void, Boolean> {
		private final int ERR_HASHTABLE = 0;
		private final int ERR_RESULT_PARSE = 1;
		
		private KSNetMain mKsNetMain;
		/**
		 * Stays -1 on success; set to one of the two error codes before doInBackground returns
		 * false.
		 */
		private int mErrNum = -1;
		private String mErrMsg;
		
		private String mStatus = "";
		private String mResultMessage1 = "";
		private String mResultMessage2 = "";
		private String mResultCardName = "";
		private String mResultCardCompany = "";
		private String mResultNotice1 = "";
		private String mResultFranchiseID = "";
		private String mResultDate = "";
		private String mResultNumber = "";
		
		
		@Override
		protected void onPreExecute() {
			mKsNetMain = new KSNetMain();
		}	
		
		@Override
		protected Boolean doInBackground(Void... arg0) {	
			Hashtable<String, String> result = new Hashtable<String, String>();				
			
			String IP = "210.181.28.137";
			int port = 9562;
			String ID = mClassification;
			String CATId = mDeviceID;
			String CompanyId = mAppInfo.getLogin2Info().getOfficeName();
			String OrgCATId = mTradeNumber;
			String OrgTransNo = "K";
			String CardNo = mUserNumber;
			String dealgu = mTraderType;
			// The (int) casts truncate any fraction, so 12345.9 is sent as 12345.
			String Amount = String.valueOf((int) mCashAmount);
			String Vat = "0";
			String ServiceAmount = String.valueOf((int) mCashVAT);
			String SupplyAmount = String.valueOf((int) mCashSupply);
			String CardPass = "AA";
			String serviceorderno = "0000000000000000";
			String OrgAuthNum = mAuthNumber;
			String OrgAuthdate = mAuthDate;
			String EsDealGu = "";
			String EsInstall = "";
			String EsInterval = "";
			String EsLimitYymm = "";
			String EsPassword = "";
			String EsJumin = "";
			String AddField1 = "";
			String AddField2 = "";
			String RecvPhone = "";
			String FreeInstallYN = "N";
			String CashCardTrack2 = "";
			String BarcodeYN = "N";
			
			// Blocking network call on the background thread; a null table marks a library-level
			// failure whose text onPostExecute reads from getErrorMessage.
			result = mKsNetMain.requestApproval(IP, port, ID, CATId, CompanyId, OrgCATId, OrgTransNo, 
					CardNo, dealgu, Amount, Vat, ServiceAmount, SupplyAmount, CardPass, serviceorderno,
				    OrgAuthNum, OrgAuthdate, EsDealGu, EsInstall, EsInterval, EsLimitYymm, EsPassword,
				    EsJumin, AddField1, AddField2, RecvPhone, FreeInstallYN,
				    CashCardTrack2, BarcodeYN);
				
			if (result == null) {
				mErrNum = ERR_HASHTABLE;
				return false;
			}
			
			// The keys are copied to a String array for parsingResultString; each key is handled
			// on its own, so their order does not matter.
			Object[] tempKeys = result.keySet().toArray();
			String[] keys = new String[tempKeys.length];
			for (int index = 0; index < keys.length; ++index)
				keys[index] = (String) tempKeys[index];
			
			// A false result here means the reply's Status was X.
			if (!parsingResultString(keys, result)) {
				mErrNum = ERR_RESULT_PARSE;
				return false;
			}
			
			// The trade number advances only after an accepted reply, so a refused or failed
			// request reuses the same number next time.
			increaseTradeNumber();
			// A failed response insert still returns true, because the receipt was already
			// processed; mErrMsg only triggers a warning in onPostExecute.
			if (!insertVanout()) {
				mErrMsg = "VanOutData Table 추가 오류입니다.";
				return true;
			}
			return true;
		}
				
		
		/**
		 * Keeps reading every key after Status X, so the refusal message can still show card,
		 * company, date and messages.
		 */
		private boolean parsingResultString(String[] keys, Hashtable<String, String> result) {
			boolean isSuccess = true;
			
			for (int index = 0; index < keys.length; ++index) {
				String key = keys[index];
				if (key.equals("Status")) {
					mStatus = result.get(key).trim();
					if (mStatus.equals("X")) {
						isSuccess = false;
					}
				} else if (key.equals("Authdate")) {
					// Expects at least 12 characters yyMMddHHmmss and rewrites them as 20yy-MM-dd
					// HH:mm:ss.
					String date = result.get(key).trim();
					String yy = date.substring(0, 2);
					String mm = date.substring(2, 4);
					String dd = date.substring(4, 6);
					String hh = date.substring(6, 8);
					String mi = date.substring(8, 10);
					String ss = date.substring(10, 12);
					mResultDate = "20" + yy + "-" + mm + "-" + dd + " " + hh + ":" + mi + ":" + ss;
				} else if (key.equals("AuthNum")) {
					mResultNumber = result.get(key).trim();
				} else if (key.equals("Message1")) {
					mResultMessage1 = result.get(key).trim();
				} else if (key.equals("Message2")) {
					mResultMessage2 = result.get(key).trim();
				} else if (key.equals("Notice1")) {
					mResultNotice1 = result.get(key).trim();
				} else if (key.equals("CardName")) {
					mResultCardName = result.get(key).trim();
				} else if (key.equals("CompName")) {
					mResultCardCompany = result.get(key).trim();
				} else if (key.equals("FranchiseID")) {
					mResultFranchiseID = result.get(key).trim();
				}
			}
			
			return isSuccess;
		}
		
		
		/**
		 * Writes mTradeNumber plus one, so a stored 5 becomes 6; the fields of this run keep 5.
		 */
		private void increaseTradeNumber() {			
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putInt("card_trade_number", Integer.parseInt(mTradeNumber) + 1);
			editor.commit();			
		}
		

		/**
		 * agreeweek receives mVanInCode, the request row id, which is what
		 * TaskCheckRecentlyApproval later matches.
		 */
		private boolean insertVanout() {
			String sql = "INSERT INTO vanoutdata (ocode, fcode, response, agreedate, agreeweek, agreeno, outcom, memno, memcom, tradeno, dealdate, dealtime) VALUES ("							
				+ mAppInfo.getLogin2Info().getOfficeCode() + " , '"
				+ escapeSqlText(mDeallistNo) + "', '"
				+ escapeSqlText(mStatus) + "', '"				
				+ escapeSqlText(mResultDate) + "', '"
				+ escapeSqlText(mVanInCode) + "', '"
				+ escapeSqlText(mResultNumber) + "', '"
				+ escapeSqlText(mResultCardName) + "', '"
				+ escapeSqlText(mResultFranchiseID) + "', '"
				+ escapeSqlText(mResultCardCompany) + "', '"
				+ escapeSqlText(mTradeNumber) + "', "
				+ "DATE_FORMAT(NOW(), '%Y-%m-%d')" + ", "
				+ "DATE_FORMAT(NOW(), '%H:%i:%s'))";

			String result = WebUtil.getStringExecute(sql);
			// Success means only that the reply starts with [ok].
			return (result.startsWith("[ok]")) ? true : false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Closed first so the result dialog or the finish does not leave it showing.
			ViewUtil.CloseProgressDialog(mProgressDialog);
			
			if(!result) {
				// mErrMsg is built only for the two known codes; a refusal gets the parsed reply
				// details.
				switch (mErrNum) {
				case ERR_HASHTABLE : 
					mErrMsg = mKsNetMain.getErrorMessage();
					break;
					
				case ERR_RESULT_PARSE : 
					mErrMsg = "현금영수증 거절 내역"
						+ "\n카드종류 : " + mResultCardName
						+ "\n매입사 : " + mResultCardCompany
						+ "\n일시 : " + mResultDate
						+ "\n내역 : " + mResultMessage1 + ", " + mResultMessage2
						+ "\n헬스데스크 : " + mResultNotice1 + "\n거래가 종료됩니다.";
					break;
				}
				
				new AlertDialog.Builder(CashReceiptAct.this).setCancelable(false).setTitle("알림")
				.setMessage(mErrMsg)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(Activity.RESULT_CANCELED);
						CashReceiptAct.this.finish();
					}
				}).show();
				
			} else {		
				// mErrMsg is set on the success path only when the response row could not be
				// saved.
				if (!TextUtils.isEmpty(mErrMsg))
					ViewUtil.MessageBox(CashReceiptAct.this, "현금영수증 처리는 정상적인 완료가 되었으나\n서버 데이터 저장에 오류가 발견되었습니다.");
				
				exitActivity();
			}
		}
		
		
		/**
		 * Packs the approval details into a VanDataTable extra and finishes with RESULT_OK.
		 */
		private void exitActivity() {
			// 승인 결과를 호출한 액티비티에 넘겨줌.
			Intent i = new Intent();
			VanDataTable vanData = new VanDataTable();
			vanData.setTradeNumber(mTradeNumber);
			// The trade type is 소득공제 for an individual and 지출증빙 for a licensee.
			vanData.setTradeType(mIsIndividual ? "소득공제" : "지출증빙");
			vanData.setCardName(mResultCardName);
			vanData.setCardNumber(mUserNumber);
			vanData.setCardCompName(mResultCardCompany);
			vanData.setAuthNumber(mResultNumber);
			vanData.setAuthDate(mResultDate);
			vanData.setCardTotal(StringUtil.convertToComma(mCashAmount));
			vanData.setFranchiseNum(mResultFranchiseID);
			i.putExtra("cash_van_data", vanData);
			
			setResult(Activity.RESULT_OK, i);
			CashReceiptAct.this.finish();
		}
	}


	// 현금영수증 발행을 위한 변수들
	private String mDeviceID;
	private String mTradeNumber;
	private String mLicenseeNumber;
	private String mClassification;
	private String mAuthNumber;
	private String mAuthDate;
	private String mAuthTime;
	private double mCashAmount;	// 거래 금액
	private double mCashVAT;
	private double mCashSupply;
	private String mUserNumber;
	private String mTraderType; // 사용자 타입
	/**
	 * Empty until the request insert returns an id; it then links the response row to the request
	 * row.
	 */
	private String mVanInCode;
	private String mDeallistNo;
	private int mCallType;
}
