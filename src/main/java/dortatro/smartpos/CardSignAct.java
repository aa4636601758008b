/*
 * Collects a customer's signature for a card payment or cancellation, then runs three background
 * tasks in a chain that record and authorize it. After the user confirms,
 * TaskCheckRecentlyApproval looks in vanindata and vanoutdata for a matching request from today.
 * TaskInsertVanInData writes a new vanindata row and keeps its returned id. TaskVanApproval
 * encrypts the signature, sends the request through KSNetMain, and stores the result in
 * vanoutdata, adding a crcard entry when the acquirer is not already listed. Each task starts the
 * next one from onPostExecute, and all of them share the activity's fields, including one progress
 * dialog. The activity ends with RESULT_OK and a VanDataTable extra, or with RESULT_CANCELED.
 */
package dortatro.smartpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;

import ksnetlib.android.KSNetMain;

import dortatro.info.AppInfo;
import dortatro.table.VanDataTable;
import dortatro.util.StringUtil;
import dortatro.util.ViewUtil;
import dortatro.util.WebUtil;
import dortatro.util.card.SignViewUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardSignAct extends Activity
{
	/**
	 * Values of the "call_type" extra. The same number is written as the cashcard column in
	 * vanindata and is also matched on it.
	 */
	public static final int CALL_TYPE_PAYMENT		= 0;
	public static final int CALL_TYPE_WITHDRAWAL	= 1;
	
	/**
	 * An installment of "00" is shown with the single-payment label. Any other value is shown as a
	 * month count.
	 */
	public static final String INSTALLMENT_DEFAULT = "00";

	private AppInfo mAppInfo;
	private SharedPreferences mSharedPrefs;
	
	private SignViewUtil mSignView;

	private String mDeviceID;
	/**
	 * String form of the stored "card_trade_number" counter, which defaults to 1. It is sent with
	 * the approval request and is also saved in vanoutdata and in the returned VanDataTable.
	 */
	private String mTradeNumber;
	
	private int mCallType;
	private String mDeallistNo;
	
	/**
	 * "JA" for a payment and "JC" for a cancellation. parsingResultString expects the response to
	 * carry "JB" or "JD" in return.
	 */
	private String mClassification;
	private String mCardData;
	private String mCardNumber;
	private String mCardValidThru;
	private String mInstallment;
	private double mPaymentAmount;
	private double mPaymentVAT;
	private double mPaymentSupply;
	/**
	 * Empty for payments. For a cancellation it holds the earlier approval number and date taken
	 * from the intent, and these are sent with the request.
	 */
	private String mAuthNumber;
	private String mAuthDate;
	
	private ProgressDialog mProgressDialog;
	
	private TextView mTxtInstallment;
	private TextView mTxtPaymentAmount;

	/**
	 * Id returned by the vanindata insert. It is stored as agreeweek in vanoutdata, and that is
	 * the column the duplicate check matches on.
	 */
	private String mVanInCode;
	
	/**
	 * Doubles each backslash and each single quote so the value can sit inside a single-quoted SQL
	 * literal; for example O'Neil becomes O''Neil. A null input becomes the four-letter text
	 * "null", which is then stored as that literal text.
	 */
	private static String sqlText(String value)
	{
		if(value == null)
		{
			return String.valueOf(value);
		}
		
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mSharedPrefs		= PreferenceManager.getDefaultSharedPreferences(this);
		
		// This preference locks the signature screen to landscape before the layout is inflated.
		if(mSharedPrefs.getBoolean("is_pixed_landscape_sign", false))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		setContentView(R.layout.act_card_sign);
		
		// Must run before initLayout, which reads mInstallment and mPaymentAmount.
		initVariables();
		initLayout();
	}
	
	private void initVariables()
	{
		mAppInfo = (AppInfo)getApplication();
		
		Intent intent = getIntent();
		
		mDeviceID = mSharedPrefs.getString("card_device_id", "");

		// finish() only asks for the activity to close. The rest of initVariables and initLayout
		// still run after it.
		if(TextUtils.isEmpty(mDeviceID))
		{
			Toast.makeText(this, "단말기 번호가 설정되어 있지 않습니다. 등록후 사용해주십시오.", Toast.LENGTH_SHORT).show();
			
			finish();
		}
		
		// Stored as an int but kept here as text. increaseTradeNumber parses it back to advance
		// the counter.
		mTradeNumber = Integer.toString(mSharedPrefs.getInt("card_trade_number", 1));
		
		// An intent without "call_type" is treated as a payment.
		mCallType 	 = intent.getIntExtra("call_type", CALL_TYPE_PAYMENT);
		
		if(mCallType == CALL_TYPE_PAYMENT)
		{
			mClassification = "JA";
			mAuthNumber 	= "";
			mAuthDate		= "";
			// Only payments carry a deal list number. A cancellation uses an empty fcode in every
			// query.
			mDeallistNo 	= intent.getStringExtra("deallist_no");			
		}
		else if(mCallType == CALL_TYPE_WITHDRAWAL)
		{
			mClassification = "JC";
			mAuthNumber 	= intent.getStringExtra("auth_number");
			mAuthDate		= intent.getStringExtra("auth_date");
			mDeallistNo 	= "";
		}
		else
		{
			Toast.makeText(this, "카드 서명 호출 오류입니다.", Toast.LENGTH_SHORT).show();
			
			finish();
		}
		
		mCardData = intent.getStringExtra("card_data");	
		mCardNumber = intent.getStringExtra("card_number");
		mCardValidThru = intent.getStringExtra("card_valid_thru");
		
		mInstallment = intent.getStringExtra("installment");

		mPaymentAmount 	= intent.getDoubleExtra("payment_amount", 0);		
		mPaymentVAT = intent.getDoubleExtra("payment_vat", 0);
		mPaymentSupply = intent.getDoubleExtra("payment_supply", 0);
	}
	
	private void initLayout()
	{
		mTxtInstallment	 = (TextView)findViewById(R.id.txt_installment);
		
		// The "installment" extra must be present, since equals is called on it. A value such as
		// "03" goes through Integer.valueOf and is shown as "3 개월".
		if(mInstallment.equals(INSTALLMENT_DEFAULT))
		{
			mTxtInstallment.setText("일시불");
		}
		else
		{
			int installment = Integer.valueOf(mInstallment);
			mTxtInstallment.setText(installment + " 개월");
		}

		mTxtPaymentAmount = (TextView)findViewById(R.id.txt_payment_amount);
		mTxtPaymentAmount.setText(StringUtil.convertToComma(mPaymentAmount));
		
		mSignView = (SignViewUtil)findViewById(R.id.sign_view);
	}
	
	/**
	 * Dispatches by view id. Any id other than the clear and payment buttons is ignored.
	 */
	public void onButtonClicked(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_clear:
				btnClearClick();
				break;
			case R.id.btn_payment:
				btnPaymentClick();
				break;
		}
	}
	
	private void btnClearClick()
	{
		Toast.makeText(this, "서명이 정정되었습니다.", Toast.LENGTH_SHORT).show();
		
		mSignView.clear();
	}

	private void btnPaymentClick()
	{	
		// The confirmation dialog appears only when the signature view reports a drawing.
		// Otherwise a toast asks for a signature.
		if(mSignView.IsDraw())
		{			
			String msg = "결제금액 : " + StringUtil.convertToComma(mPaymentAmount) + " 원\n\n";
			
			if(mCallType == CALL_TYPE_PAYMENT)
			{
				msg += "입력하신 위 금액을 결제하시겠습니까?";
			}
			else
			{
				msg += "입력하신 위 금액을 취소하시겠습니까?";
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("알림");
			builder.setMessage(msg);
			builder.setPositiveButton("예", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The chain of tasks starts only when the network check passes. Choosing "아니오"
					// or failing the check leaves the screen as it is.
					if(AppInfo.getNetwork().isConnected(CardSignAct.this))
					{
						new TaskCheckRecentlyApproval().execute();
					}
				}
			});
			builder.setNegativeButton("아니오", null);
			builder.show();
		}
		else
		{
			Toast.makeText(this, "서명란이 비었습니다.\n서명 해주십시오.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sorts the request into one of three outcomes: a new request, an earlier matching request
	 * with no stored result, or an earlier matching request that already has a result. It also
	 * opens the progress dialog that later tasks close.
	 */
	private class TaskCheckRecentlyApproval extends AsyncTask<Void, Void, Integer>
	{
		private final int NEW_APPROVAL		= 0;
		private final int ERROR_APPROVAL	= 1;
		private final int OVERLAP_APPROVAL 	= 2;

		@Override
		protected void onPreExecute()
		{
			String msg = mCallType == CALL_TYPE_PAYMENT ?
					"결제 승인중입니다.\n잠시만 기다려 주십시오." : "취소 승인중입니다.\n잠시만 기다려 주십시오.";
			
			mProgressDialog = ViewUtil.GetProgressDialogSetting(CardSignAct.this, msg);
			mProgressDialog.show();
		}

		// Looks for a matching request made today and whether it already got an approval result
		@Override
		protected Integer doInBackground(Void... params)
		{
			// Every field of the request must match, together with today's server date. For
			// example, a price of 15000.0 becomes "price = 15000.0", and installment "03" becomes
			// allot '3' because Integer.valueOf drops the leading zero.
			final String WEEK_CHECK				= "SELECT * FROM vanindata ";
			final String WEEK_CHECK_WHERE		= " WHERE ";
			final String WEEK_CHECK_IN_OCODE 	= " ocode = '" + mAppInfo.getLogin2Info().getOfficeCode() +"'";
			final String WEEK_CHECK_IN_FCODE 	= " AND fcode = '" + sqlText(mDeallistNo) +"'";
			final String WEEK_CHECK_IN_CASHCARD	= " AND cashcard = '" + mCallType +"'";
			final String WEEK_CHECK_IN_DANNO 	= " AND danno = '" + sqlText(mDeviceID) +"'";
			final String WEEK_CHECK_IN_CARDGU	= " AND cardgu = 'A'";
			final String WEEK_CHECK_IN_CARDNO 	= " AND cardno = '" + sqlText(mCardNumber) +"'";
			final String WEEK_CHECK_IN_YEARMON 	= " AND yearmon = '" + sqlText(mCardValidThru) +"'";
			final String WEEK_CHECK_IN_PRICE	= " AND price = " + mPaymentAmount;
			final String WEEK_CHECK_IN_ALLOT 	= " AND allot = '" + Integer.valueOf(mInstallment) +"'";
			final String WEEK_CHECK_IN_AGREENO 	= " AND agreeno = '" + sqlText(mAuthNumber) +"'";
			final String WEEK_CHECK_IN_DEALDATE = " AND dealdate = DATE_FORMAT(NOW(), '%Y-%m-%d')";
			
			String query = WEEK_CHECK + WEEK_CHECK_WHERE + WEEK_CHECK_IN_OCODE + WEEK_CHECK_IN_FCODE
					+ WEEK_CHECK_IN_CASHCARD + WEEK_CHECK_IN_DANNO + WEEK_CHECK_IN_CARDGU + WEEK_CHECK_IN_CARDNO + WEEK_CHECK_IN_YEARMON
					+ WEEK_CHECK_IN_PRICE + WEEK_CHECK_IN_ALLOT + WEEK_CHECK_IN_AGREENO + WEEK_CHECK_IN_DEALDATE;
			
			// A null or empty reply means no request matched today. Any other reply is used as the
			// id that is compared with agreeweek.
			String getId = WebUtil.getStringSql(query);
			
			if(getId == null || TextUtils.isEmpty(getId))
			{
				return NEW_APPROVAL;
			}
			else
			{
				final String OUT_CHECK				= "SELECT * FROM vanoutdata ";
				final String OUT_CHECK_WHERE		= " WHERE ";
				final String OUT_CHECK_IN_OCODE 	= " ocode = '" + mAppInfo.getLogin2Info().getOfficeCode() +"'";
				final String OUT_CHECK_IN_FCODE 	= " AND fcode = '" + sqlText(mDeallistNo) +"'";
				// The id is compared unquoted, just as it was returned.
				final String OUT_CHECK_IN_WEEK		= " AND agreeweek = " + getId;
				final String OUT_CHECK_IN_DATE		= " AND dealdate = DATE_FORMAT(NOW(), '%Y-%m-%d')";
				
				query = OUT_CHECK + OUT_CHECK_WHERE + OUT_CHECK_IN_OCODE + OUT_CHECK_IN_FCODE
						+ OUT_CHECK_IN_WEEK + OUT_CHECK_IN_DATE;
				
				// A reply starting with "[ok]" means a stored result exists for the earlier
				// request, which is reported as a possible duplicate. Otherwise the earlier
				// request never got a result and is reported as an error.
				boolean is_overlap = WebUtil.getStringExecute(query).startsWith("[ok]");
				
				if(!is_overlap)
				{
					return ERROR_APPROVAL;
				}
				else
				{
					return OVERLAP_APPROVAL;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// A new request moves straight to the insert. Both warning cases ask the user first.
			// "아니오" closes only the progress dialog and keeps the activity open, so the signature
			// can be retried.
			switch(result)
			{
				case NEW_APPROVAL:
					new TaskInsertVanInData().execute();
					break;
				case ERROR_APPROVAL:
					new AlertDialog.Builder(CardSignAct.this)
							.setCancelable(false)
							.setMessage("해당 거래와 유사한 최종 거래에 오류가 있습니다.\n"+
									"자세한 사항은 카드사에 문의해주십시오.\n"+
									"상관없이 계속 진행하시겠습니까?")
			                        .setPositiveButton("예", new DialogInterface.OnClickListener()
			                        {
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											new TaskInsertVanInData().execute();
										}
									})
									.setNegativeButton("아니오", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											ViewUtil.CloseProgressDialog(mProgressDialog);
										}
									}).show();
					break;
				case OVERLAP_APPROVAL:
					new AlertDialog.Builder(CardSignAct.this)
							.setCancelable(false)
							.setMessage("최근에 해당 카드와 금액으로 결제된 유사한 거래내역이 있습니다.\n"+
									"거래를 계속 하시겠습니까?")
							.setPositiveButton("예", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									new TaskInsertVanInData().execute();
								}
							})
							.setNegativeButton("아니오", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									ViewUtil.CloseProgressDialog(mProgressDialog);
								}
							}).show();
					break;
			}
		}
	}
	
	/**
	 * Records the outgoing request. Success requires a reply starting with "[ok]" and a non-empty
	 * value under the ";id=" key, and that value is kept in mVanInCode.
	 */
	private class TaskInsertVanInData extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			String query = makeQuery();
			
			String web_result = WebUtil.getStringExecute(query);
			
			boolean is_insert = web_result.startsWith("[ok]");
			
			if(!is_insert)
			{
				return false;
			}
			else
			{
				mVanInCode =  StringUtil.getKeyValue(web_result, ";id=", CardSignAct.this);
				
				if(mVanInCode == null || TextUtils.isEmpty(mVanInCode))
				{
					return false;
				}
				else
				{
					return true;
				}
			}
		}

		/**
		 * Builds the VALUES list by concatenation. Each piece closes the previous quote and opens
		 * the next, while office code and price are left unquoted and both dates come from the
		 * server's NOW(). For price 15000.0 and installment "00", the middle reads "',  15000.0 ,
		 * '0', '". The card number fills both sno and cardno.
		 */
		private String makeQuery()
		{
			final String VANIN_INSERT			= "INSERT INTO vanindata (";
			final String VANIN_INSERT_COLUMN	= "ocode, fcode, cashcard, sno, danno, " +
					"cardgu, cardno, yearmon, price, allot, " +
					"agreeno, agreedate, dealdate, dealtime";
			final String VANIN_INSERT_VALUE		= ") VALUES (";
			final String VANIN_INSERT_MID		= "', '";
			final String VANIN_INSERT_END		= ")";
			final String VANIN_OCODE 			= mAppInfo.getLogin2Info().getOfficeCode() + " , '";
			final String VANIN_FCODE 			= sqlText(mDeallistNo) + VANIN_INSERT_MID;
			final String VANIN_CASHCARD			= mCallType + VANIN_INSERT_MID;
			final String VANIN_SNO				= sqlText(mCardNumber) + VANIN_INSERT_MID;
			final String VANIN_DANNO 			= sqlText(mDeviceID) + VANIN_INSERT_MID;
			final String VANIN_CARDGU			= "A" + VANIN_INSERT_MID;
			final String VANIN_CARDNO 			= sqlText(mCardNumber) + VANIN_INSERT_MID;
			final String VANIN_YEARMON 			= sqlText(mCardValidThru) + "',  ";
			final String VANIN_PRICE			= mPaymentAmount + " , '";
			final String VANIN_ALLOT 			= Integer.valueOf(mInstallment) + VANIN_INSERT_MID;
			final String VANIN_AGREENO 			= sqlText(mAuthNumber) + VANIN_INSERT_MID;
			final String VANIN_AGREEDATE 		= sqlText(mAuthDate) + "', ";
			final String VANIN_DEALDATE			= "DATE_FORMAT(NOW(), '%Y-%m-%d')";
			final String VANIN_DEALTIME			= ",";
			final String VANIN_TIME				= "DATE_FORMAT(NOW(), '%H:%i:%s')";
			String query = VANIN_INSERT + VANIN_INSERT_COLUMN + VANIN_INSERT_VALUE
					+ VANIN_OCODE + VANIN_FCODE + VANIN_CASHCARD
					+ VANIN_SNO + VANIN_DANNO + VANIN_CARDGU + VANIN_CARDNO
					+ VANIN_YEARMON + VANIN_PRICE + VANIN_ALLOT
					+ VANIN_AGREENO + VANIN_AGREEDATE + VANIN_DEALDATE + VANIN_DEALTIME + VANIN_TIME + VANIN_INSERT_END;

			return query;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// On failure the user must confirm the alert. Then the progress dialog is closed and
			// the activity ends with RESULT_CANCELED.
			if(!result)
			{
				new AlertDialog.Builder(CardSignAct.this)
						.setTitle("알림")
						.setMessage("데이터베이스 오류로 입금관련 승인을 계속할 수 없습니다.\n승인 요청을 종료합니다.")
	                    .setPositiveButton("확인", new DialogInterface.OnClickListener()
	                    {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								ViewUtil.CloseProgressDialog(mProgressDialog);
								
								setResult(RESULT_CANCELED);
								finish();
							}
						}).show();
			}
			else
			{
				new TaskVanApproval().execute();
			}
		}
	}
	
	/**
	 * Sends the approval request and saves its result. A false result means the approval itself
	 * failed. A true result with mErrNum set means the approval succeeded but a later database
	 * step failed. mErrNum stays -1 when every step succeeds.
	 */
	private class TaskVanApproval extends AsyncTask<Void, Void, Boolean>
	{
		private KSNetMain mKsNetMain;
		private String mStatus 					= "";
		private String mResultMessage1			= "";
		private String mResultMessage2			= "";
		private String mResultCardName 			= "";
		private String mResultCardCompany 		= "";
		private String mResultNotice1 			= "";
		private String mResultFranchiseID 		= "";
		private String mResultDate 				= "";
		private String mResultNumber 			= "";
		private String mResultCardCompanyCode	= "";
		
		private final int ERR_ENCRYPT_SIGN		= 0;
		private final int ERR_HASHTABLE			= 1;
		private final int ERR_RESULT_PARSE		= 2;
		private final int ERR_INSERT_VANOUT 	= 3;
		private final int ERR_INSERT_CRCARDS 	= 4;
		private final int ERR_UPDATE_CRCARDS	= 5;
		private int mErrNum = -1;
		
		@Override
		protected void onPreExecute()
		{
			// Created on the UI thread before doInBackground runs. onPostExecute reuses the same
			// instance to read getErrorMessage.
			mKsNetMain = new KSNetMain();
		}
		
		@Override
		protected Boolean doInBackground(Void ... params)
		{
			String encryptSign = getEncryptSign();
			
			if(encryptSign == null)
			{
				mErrNum = ERR_ENCRYPT_SIGN;
				return false;
			}
			else
			{
				// Amounts are truncated to whole numbers before sending, so 15000.7 is sent as
				// "15000". A null return from the library is reported through its own error
				// message.
				Hashtable<String, String> hash = mKsNetMain.requestApproval("210.181.28.137",
						9562,
						mClassification,
						mDeviceID,
						mAppInfo.getLogin2Info().getOfficeName(),
						mTradeNumber,
						"S",
						mCardData,
						mInstallment,
						String.valueOf((int)mPaymentAmount),
						"0",
						String.valueOf((int)mPaymentVAT),
						String.valueOf((int)mPaymentSupply),
						"AA",
						"0000000000000000",
						mAuthNumber,
						mAuthDate,
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"N",
						"",
						encryptSign);
				
				if(hash == null)
				{
					mErrNum = ERR_HASHTABLE;
					return false;
				}
				else
				{
					// The order of the keys does not matter, because each key sets only its own
					// field.
					String key[] = hash.keySet().toArray(new String[0]);
					
					if(!parsingResultString(key, hash))
					{
						mErrNum = ERR_RESULT_PARSE;
						return false;
					}
					
					// The counter advances as soon as a response parses, before any database
					// write, so a failed write does not reuse the number. mTradeNumber keeps the
					// value that was actually sent.
					increaseTradeNumber();
					
					// The reply from the log post is not checked, so it never affects the outcome.
					insertVanLog();
					
					// By this point the card has already been approved. Database failures
					// therefore still return true, so the caller gets RESULT_OK and the user only
					// sees a toast.
					if(!insertVanout())
					{
						mErrNum = ERR_INSERT_VANOUT;
						return true;
					}
					else
					{
						// An acquirer missing from the cached list is added to crcard, and then
						// the cache is reloaded. If the insert fails, the reload is skipped.
						if(!existCardCompany())
						{
							if(!insertCreditCards())
							{
								mErrNum = ERR_INSERT_CRCARDS;
								return true;
							}
							
							if(!updateCreditCards())
							{
								mErrNum = ERR_UPDATE_CRCARDS;
								return true;
							}
						}
					}					
				}
			}
			
			return true;
		}

		private String getEncryptSign()
		{
			// The drawn bitmap is reduced to 1-bit against the view's background color before
			// encryption. A null from encryptSign is reported as ERR_ENCRYPT_SIGN.
			Bitmap bitmap 		= mSignView.getSign();
			int backgroundColor = mSignView.getBackgroundColor();
			byte[] sign			= mKsNetMain.bitmapTo1BitBitmap(bitmap, backgroundColor);
			
			return mKsNetMain.encryptSign(sign);
		}
		
		/**
		 * Returns false when the classification is not the expected reply ("JB" for "JA", "JD" for
		 * "JC") or when Status is "X". Other known keys are copied in trimmed form, and any key
		 * that is missing leaves its field as "".
		 */
		private boolean parsingResultString(String[] key, Hashtable<String, String> hash)
		{
			boolean isStatus = true;
			
			for(int i=0; i<key.length; i++)
			{
				String result = key[i];
				
				if(result.equals("Classification"))
				{
					if(mClassification.equals("JA") && !hash.get(result).equals("JB"))
					{
						isStatus = false;
					}
					else if(mClassification.equals("JC") && !hash.get(result).equals("JD"))
					{
						isStatus = false;
					}
				}
				else if(result.equals("Status"))
				{
					mStatus = hash.get(result).trim();
					
					if(mStatus.equals("X"))
					{
						isStatus = false;
					}
				}
				else if(result.equals("Authdate"))
				{
					// Reads the first twelve characters as two-digit year, month, day, hour,
					// minute and second, adds "20" before the year, and joins them as "yyyy-MM-dd
					// HH:mm:ss". A shorter value throws StringIndexOutOfBoundsException.
					String time = hash.get(result).trim();
					
					mResultDate = "20" + time.substring(0, 2) + "-"
							+ time.substring(2, 4) + "-"
							+ time.substring(4, 6) + " "
							+ time.substring(6, 8) + ":"
							+ time.substring(8, 10) + ":"
							+ time.substring(10, 12);
				}
				else if(result.equals("AuthNum"))
				{
					mResultNumber = hash.get(result).trim();
				}
				else if(result.equals("Message1"))
				{
					mResultMessage1 = hash.get(result).trim();
				}
				else if(result.equals("Message2"))
				{
					mResultMessage2 = hash.get(result).trim();
				}
				else if(result.equals("Notice1"))
				{
					mResultNotice1 = hash.get(result).trim();
				}
				else if(result.equals("CardName"))
				{
					mResultCardName = hash.get(result).trim();
				}
				else if(result.equals("CompName"))
				{
					mResultCardCompany = hash.get(result).trim();
				}
				else if(result.equals("FranchiseID"))
				{
					mResultFranchiseID = hash.get(result).trim();
				}
			}
			
			return isStatus;
		}

		/**
		 * commit() writes synchronously, which is acceptable here because this runs on the
		 * background thread.
		 */
		private void increaseTradeNumber()
		{
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putInt("card_trade_number", (Integer.parseInt(mTradeNumber) + 1)); 
			editor.commit();
		}
		
		private void insertVanLog()
		{
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("dpt_no", mDeviceID));
			postParameters.add(new BasicNameValuePair("appv_no", mResultNumber));
			postParameters.add(new BasicNameValuePair("appv_type", (mCallType == CALL_TYPE_PAYMENT ? "1" : "-1")));
			postParameters.add(new BasicNameValuePair("app_code", "089"));
			WebUtil.getResposeToString("http://pos-service.example/manage/vanLogProcess.php", postParameters);			
		}
		
		/**
		 * Stores the response and links it to the request through agreeweek = mVanInCode. That
		 * link is what the duplicate check later finds.
		 */
		private boolean insertVanout()
		{
			final String VANIN_INSERT			= "INSERT INTO vanoutdata (";
			final String VANIN_INSERT_COLUMN	= "ocode, fcode, response, agreedate, agreeweek, " +
					"agreeno, outcom, memno, memcom, tradeno, " +
					"dealdate, dealtime";
			final String VANIN_INSERT_VALUE		= ") VALUES (";
			final String VANIN_INSERT_MID		= "', '";
			final String VANIN_INSERT_END		= ")";
			final String VANIN_OCODE 			= mAppInfo.getLogin2Info().getOfficeCode() + " , '";
			final String VANIN_FCODE 			= sqlText(mDeallistNo) + VANIN_INSERT_MID;
			final String VANIN_RESPONSE			= sqlText(mStatus) + VANIN_INSERT_MID;
			final String VANIN_AGREEDATE		= sqlText(mResultDate) + VANIN_INSERT_MID;
			final String VANIN_AGREEWEEK		= sqlText(mVanInCode) + VANIN_INSERT_MID;
			final String VANIN_AGREENO 			= sqlText(mResultNumber) + VANIN_INSERT_MID;
			final String VANIN_OUTCOM 			= sqlText(mResultCardName) + VANIN_INSERT_MID;
			final String VANIN_MEMNO 			= sqlText(mResultFranchiseID) + VANIN_INSERT_MID;
			final String VANIN_MEMCOM			= sqlText(mResultCardCompany) + VANIN_INSERT_MID;
			final String VANIN_TRADENO			= sqlText(mTradeNumber) + "', ";
			final String VANIN_DEALDATE			= "DATE_FORMAT(NOW(), '%Y-%m-%d')";
			final String VANIN_DEALTIME			= ", ";
			final String VANIN_TIME				= "DATE_FORMAT(NOW(), '%H:%i:%s')";
			String query = VANIN_INSERT + VANIN_INSERT_COLUMN + VANIN_INSERT_VALUE
					+ VANIN_OCODE + VANIN_FCODE + VANIN_RESPONSE
					+ VANIN_AGREEDATE + VANIN_AGREEWEEK + VANIN_AGREENO + VANIN_OUTCOM
					+ VANIN_MEMNO + VANIN_MEMCOM + VANIN_TRADENO + VANIN_DEALDATE + VANIN_DEALTIME + VANIN_TIME + VANIN_INSERT_END;

			String web_result = WebUtil.getStringExecute(query);
			
			boolean is_inserting = web_result.startsWith("[ok]");

			return is_inserting;
		}

		/**
		 * Searches the cached "[code] name" entries for one that contains the acquirer name and
		 * takes the code between the brackets. An empty name matches the first entry, because
		 * contains("") is true.
		 */
		private boolean existCardCompany()
		{
			boolean isExist 			= false;
			String[] cardCompanyList	= mAppInfo.getBaseList().getCreditCardList();
			
			if(cardCompanyList != null)
			{
				for(int i=0; i<cardCompanyList.length; i++)
				{
					if(cardCompanyList[i].contains(mResultCardCompany))
					{
						mResultCardCompanyCode = StringUtil.getKeyValue(cardCompanyList[i], "[", "]");
												
						isExist = true;
						break;
					}
				}
			}
			
			return isExist;
		}

		/**
		 * The new code is one more than the largest existing code; for example, a maximum of 12
		 * gives 13. An empty reply makes the method return false before anything is inserted.
		 */
		private boolean insertCreditCards()
		{
			final String CRCARD_MAX = "SELECT MAX(code)+1 FROM crcard";
			
			mResultCardCompanyCode = WebUtil.getStringSql(CRCARD_MAX);
			
			if(TextUtils.isEmpty(mResultCardCompanyCode))
			{
				return false;
			}
			else
			{
				final String CRCARD_INSERT			= "INSERT INTO crcard (";
				final String CRCARD_INSERT_COLUMN	= "code, name";
				final String CRCARD_INSERT_VALUE	= ") VALUES (";
				final String CRCARD_INSERT_MID		= ", '";
				final String CRCARD_INSERT_END		= "')";
				final String COMPANY_CODE 			= mResultCardCompanyCode + CRCARD_INSERT_MID;
				final String COMPANY_NAME 			= sqlText(mResultCardCompany) + CRCARD_INSERT_END;

				String query = CRCARD_INSERT + CRCARD_INSERT_COLUMN + CRCARD_INSERT_VALUE
						+ COMPANY_CODE + COMPANY_NAME;
				
				String web_result = WebUtil.getStringExecute(query);
				
				boolean is_inserting = web_result.startsWith("[ok]");

				return is_inserting;
			}
		}

		/**
		 * Reloads the entries where hidden = 0, ordered by code, in the "[code] name" form that
		 * existCardCompany parses. A null array clears the cache and returns false. A JSON error
		 * leaves the cache unchanged and also returns false.
		 */
		private boolean updateCreditCards()
		{
			boolean is_update = false;
			final String CRCARD_SELECT			= "SELECT code, name FROM crcard ";
			final String CRCARD_WHERE			= "WHERE hidden = 0 ";
			final String CRCARD_ORDERBY			= "ORDER BY code ";
			String query = CRCARD_SELECT + CRCARD_WHERE + CRCARD_ORDERBY;

			JSONArray jArray = WebUtil.getJSONArraySql(query);
			
			if(jArray == null)
			{
				mAppInfo.getBaseList().setCreditCardList(null);
			}
			else
			{
				try
				{
					String[] cardList = new String[jArray.length()];
					
					for(int i=0; i<jArray.length(); i++)
					{
						JSONObject jObject = jArray.getJSONObject(i);
						
						cardList[i] = "[" + jObject.getString("code") + "] " + jObject.getString("name");
					}
					
					mAppInfo.getBaseList().setCreditCardList(cardList);
					is_update = true;
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			return is_update;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{	
			// Closed on every outcome, since this is the last task in the chain.
			ViewUtil.CloseProgressDialog(mProgressDialog);

			if(!result)
			{
				String msg;
				
				// Failures from encryption or the library show the library's message. A parse
				// failure shows the decline details gathered so far. Either way, confirming ends
				// the activity with RESULT_CANCELED.
				switch(mErrNum)
				{
					case ERR_ENCRYPT_SIGN:
					case ERR_HASHTABLE:
						msg = mKsNetMain.getErrorMessage();
						break;

					case ERR_RESULT_PARSE:
						msg = "승인 거절 내역\n"
						+ "카드종류 : " + mResultCardName + "\n"
						+ "매입사 : " + mResultCardCompany + "\n"
						+ "일시 : " + mResultDate + "\n"
						+ "내역 : " + mResultMessage1 + ", " + mResultMessage2 + "\n"
						+ "헬스데스크 : " + mResultNotice1 + "\n"
						+ "거래가 종료됩니다.";
						break;
					default:
						msg = "승인시 알 수 없는 오류가 발견되었습니다.";
						break;
				}
				
		        new AlertDialog.Builder(CardSignAct.this)
				.setCancelable(false)
				.setTitle("알림")
				.setMessage(msg)
		        .setPositiveButton("확인", new DialogInterface.OnClickListener()
		        {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						setResult(RESULT_CANCELED);
						finish();
					}
				}).show();
			}
			else
			{
				// Any bookkeeping error is only reported with a toast. When mErrNum is -1, no
				// toast is shown.
				switch(mErrNum)
				{
					case ERR_INSERT_VANOUT:
			        	Toast.makeText(CardSignAct.this, "승인 결과를  DB에 저장하지 못하였습니다.", Toast.LENGTH_SHORT).show();
						break;

					case ERR_INSERT_CRCARDS:
			        	Toast.makeText(CardSignAct.this, "DB 내의 카드사 추가 작업을 실패하였습니다.", Toast.LENGTH_SHORT).show();
						break;

					case ERR_UPDATE_CRCARDS:
			        	Toast.makeText(CardSignAct.this, "카드사 목록 업데이트를 실패하였습니다.", Toast.LENGTH_SHORT).show();
						break;
				}
				
				exitActivity();
			}
		}

		/**
		 * Returns the trade number that was sent, not the incremented one. The card number and
		 * installment come from the intent, the rest from the response, and the amount is
		 * comma-formatted text.
		 */
		private void exitActivity()
		{
			Intent intent = new Intent();
			VanDataTable van = new VanDataTable();

			van.setTradeNumber(mTradeNumber);
			van.setTradeType(mCallType == CALL_TYPE_PAYMENT ? "카드 결제" : "카드 취소");
			van.setCardName(mResultCardName);
			van.setCardNumber(mCardNumber);
			van.setCardCompCode(mResultCardCompanyCode);
			van.setCardCompName(mResultCardCompany);
			van.setInstallment(mInstallment);
			van.setAuthNumber(mResultNumber);
			van.setAuthDate(mResultDate);
			van.setCardTotal(StringUtil.convertToComma(mPaymentAmount));
			van.setFranchiseNum(mResultFranchiseID);
			
			intent.putExtra("card_van_data", van);
			
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
