/*
 * Runs the cancel step of a card payment: it loads the card terminal settings and the original
 * approval details, then displays them. While it is in the foreground it polls a paired KIS2000
 * Bluetooth reader once a second and shows the card number it reads. The cancel button sends the
 * parsed card data and the approval details to CardSignAct. The VanDataTable that CardSignAct
 * returns is passed back to this activity's caller. startCardReading in onResume and
 * closeCardReading in onPause share the reader manager and the timer fields, so each resume
 * reopens the reader and each pause releases it.
 */
package dortatro.smartpos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import dortatro.device.BluetoothConnect;
import dortatro.device.card.kis2000.Kis2000CardDataParser;
import dortatro.device.card.kis2000.Kis2000Manager;
import dortatro.table.VanDataTable;
import dortatro.util.StringUtil;
import dortatro.util.ViewUtil;

public class CardWithdrawalAct extends Activity
{
	/**
	 * Request code used to match the CardSignAct result in onActivityResult.
	 */
	private static final int REQUEST_CARD_SIGN		= 1;
	
	private SharedPreferences 	mSharedPrefs;
	
	private TextView mTxtCardNumber;
	private Spinner mSpinInstallment;

	private String mDeviceID;
	private String mLicenseeNumber;
	private String mInstallment;
	private String mAuthNumber;
	private String mAuthDate;
	private String mAuthTime;
	private double mPaymentAmount;
	private double mPaymentVAT;
	private double mPaymentSupply;

	private String mCardNumber;
	
	private Kis2000Manager mKisManager;
	private Kis2000CardDataParser mCardDataParser;
	private Timer mKisTimer;
	private TimerTask mKisTimerTask;
	private Handler mKisTimerHandler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_card_withdrawal);
		

		initVariable();
		initLayout();
	}
	
	private void initVariable()
	{
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			
		Intent intent = getIntent();
		 
		mDeviceID 			= mSharedPrefs.getString("card_device_id", "");
		// finish() does not return from this method, so the rest of initVariable and initLayout
		// still runs without a device id.
		if(TextUtils.isEmpty(mDeviceID)) {
			Toast.makeText(this, "단말기 번호가 설정되어 있지 않습니다. 등록후 사용해주십시오.", Toast.LENGTH_SHORT).show();
			finish();
		}
		mLicenseeNumber		= mSharedPrefs.getString("card_device_licensee_number", "");
		
		mInstallment 		= intent.getStringExtra("installment");
		
		mAuthNumber 		= intent.getStringExtra("auth_number");
		String authDate 	= intent.getStringExtra("auth_date");
		// Keeps characters 2-3, 5-6 and 8-9, so a "yyyy-MM-dd" value becomes "yyMMdd". A null
		// value, or one shorter than 10 characters, throws here.
		mAuthDate			= authDate.substring(2, 4) + authDate.substring(5, 7) + authDate.substring(8, 10);
		mAuthTime 			= intent.getStringExtra("auth_time");
		// Each amount defaults to 0 when the extra is missing.
		mPaymentAmount 		= intent.getDoubleExtra("cash_amount", 0);
		mPaymentVAT 		= intent.getDoubleExtra("cash_vat", 0);
		mPaymentSupply 		= intent.getDoubleExtra("cash_supply", 0);
		
		mKisManager 		= new Kis2000Manager();
		mCardDataParser 	= new Kis2000CardDataParser();
	}
	
	private void initLayout()
	{
		TextView txtDeviceId = (TextView) findViewById(R.id.txt_device_id);
		txtDeviceId.setText(mDeviceID);
		
		TextView txtLicenseeNumber = (TextView) findViewById(R.id.txt_licensee_number);
		txtLicenseeNumber.setText(mLicenseeNumber);
				
		mTxtCardNumber = (TextView) findViewById(R.id.txt_card_number);
		
		TextView txtInstallment		= (TextView) findViewById(R.id.txt_installment);
		mSpinInstallment 			= (Spinner) findViewById(R.id.spin_installment);
		
		// An empty installment means none was chosen yet, so the spinner is shown instead, and
		// isValid reads the choice later. A null extra throws here.
		if(mInstallment.equals(""))
		{
			txtInstallment.setVisibility(View.GONE);
			
			String[] installmentPeroid = getResources().getStringArray(R.array.installment_period);
			mSpinInstallment.setVisibility(View.VISIBLE);
			ViewUtil.setSpinnerItem(this, mSpinInstallment, installmentPeroid);
		}
		else
		{
			if(mInstallment.equals(CardSignAct.INSTALLMENT_DEFAULT))
			{
				txtInstallment.setText("일시불");
			}
			else
			{
				// The value must be numeric: "03" becomes 3 and is shown as "3 개월". Any other text
				// throws NumberFormatException.
				int installment = Integer.valueOf(mInstallment).intValue();
				txtInstallment.setText(installment + " 개월");
			}
		}
		
		TextView txtAuthNumber = (TextView) findViewById(R.id.txt_auth_number);
		txtAuthNumber.setText(mAuthNumber);
		
		TextView txtAuthDate = (TextView) findViewById(R.id.txt_auth_date);
		// The date (yyMMdd) and time are shown side by side with no separator.
		txtAuthDate.setText(mAuthDate + mAuthTime);
		
		TextView txtAuthAmount = (TextView) findViewById(R.id.txt_auth_amount);
		txtAuthAmount.setText(StringUtil.convertToComma(mPaymentAmount));
	}
	
	@Override
	protected void onResume()
	{
		// The reader is opened before super.onResume. If it cannot be opened, the screen closes,
		// because a card number can only come from the reader.
		if(startCardReading() == false)
		{
			Toast.makeText(this, "카드 리딩을 실행할 수 없습니다.\n확인 후 다시 연결해주십시오.", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		// Stops polling and closes the reader so the Bluetooth link is not held while the screen
		// is hidden; onResume opens it again.
		closeCardReading();
		
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch(requestCode)
		{
			case REQUEST_CARD_SIGN:
				// Only a successful signature with data ends this screen. Any other result leaves
				// it open so the user can retry the cancel.
				if(resultCode == Activity.RESULT_OK && intent != null)
				{
					Intent intentResult = new Intent();
					VanDataTable vanData = intent.getParcelableExtra("card_van_data");
					intentResult.putExtra("card_van_data", vanData);

					setResult(Activity.RESULT_OK, intentResult);
					finish();
				}
				else
				{
					ViewUtil.MessageBox(CardWithdrawalAct.this, "카드 서명이 완료되지 않았습니다.\n결제 취소를 다시 실행해주십시오.");
				}
				break;
		}
	}
	
	/**
	 * Returns true only when all of these hold: a device id is set, the use flag is on, the device
	 * kind is not the "none" value, Bluetooth is serviceable, a bonded device name starts with the
	 * kind, the kind is the KIS2000 value, and open succeeds. Every matching device is tried until
	 * one opens.
	 */
	private boolean startCardReading()
	{
		String cardDeviceId = mSharedPrefs.getString("card_device_id", "");
		if(TextUtils.isEmpty(cardDeviceId)) {
			return false;		
		}

		boolean isUseCardDevice = mSharedPrefs.getBoolean("is_use_card_device", false);
		if(!isUseCardDevice)
			return false;
		
		String none = getResources().getString(R.string.card_device_val_0);
		String cardDevice = mSharedPrefs.getString("card_device_kind", none);
		if(cardDevice.equals(none) || !BluetoothConnect.isServiceable(this))
			return false;
		
		Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		for(BluetoothDevice device : pairedDevices)
		{
			// Devices with a null name are skipped so startsWith is never called on null.
			if(device.getName() == null || !device.getName().startsWith(cardDevice))
				continue;

			String kis2000 = getResources().getString(R.string.card_device_val_1);
			if(cardDevice.equals(kis2000) && mKisManager.open(this))
			{
				startKis2000();
				return true;
			}
		}
			
		return false;
	}
	
	private void startKis2000()
	{
		// The Handler is created on the thread running onResume, the UI thread, so the posted
		// runnable can update mTxtCardNumber.
		mKisTimer = new Timer();
		mKisTimerHandler = new Handler();
		mKisTimerTask = new TimerTask() {
			Runnable runable = new Runnable()
			{
				public void run()
				{
					String cardData = mKisManager.getCardReadingData();
					// Non-empty reader data is parsed and shown; otherwise the reader buffer is
					// reset before the next tick.
					if(cardData.length() > 0) {
						setCardNumber(cardData);
					}
					else {
						mKisManager.resetCardReadingData();
					}
				}
			};
			
			@Override
			public void run()
			{
				// Runs on the timer thread: onPause may null the handler while it runs.
				Handler handler = mKisTimerHandler;
				if(handler != null)
					handler.post(runable);
			}
		};
		// The first poll runs at once, and later polls follow every 1000 ms.
		mKisTimer.schedule(mKisTimerTask, 0, 1000);
	}
	
	private void setCardNumber(String readingData)
	{
		// On a successful parse, the hyphenated number is shown. On failure the field is cleared,
		// so isValid will reject a cancel until the card is read again.
		if(mCardDataParser.setCardData(readingData)) {
			mTxtCardNumber.setText(mCardDataParser.getCardNumberContainHyphen(0));
		}
		else {
			mTxtCardNumber.setText("");
			Toast.makeText(this, "카드를 다시 읽어주십시오.", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void closeCardReading()
	{
		// Repeats the checks of startCardReading, so this method acts only where that path could
		// have opened the reader. startKis2000 runs right after a successful open, so isOpen also
		// means the timer fields are set.
		String cardDeviceId = mSharedPrefs.getString("card_device_id", "");
		if(TextUtils.isEmpty(cardDeviceId)) {
			return;		
		}
				
		boolean isUseCardDevice = mSharedPrefs.getBoolean("is_use_card_device", false);
		if(!isUseCardDevice)
			return;
			
		String none = getResources().getString(R.string.card_device_val_0);
		String cardDevice = mSharedPrefs.getString("card_device_kind", none);
		if(cardDevice.equals(none)) {
			return;
		}
				
		String kis2000 = getResources().getString(R.string.card_device_val_1);
		if(cardDevice.equals(kis2000) && mKisManager.isOpen())
		{
			// Cancelling the timer stops further ticks, and clearing the handler stops a tick
			// already in flight from posting.
			mKisTimer.cancel();
			mKisTimerTask.cancel();
			mKisTimerHandler = null;
				
			mKisManager.close();
		}
	}

	public void onButtonClicked(View v)
	{
		// Routes by view id; btn_cancel is the only id handled.
		switch(v.getId())
		{
			case R.id.btn_cancel:
				btnCancelClick();
				break;
		}
	}
	
	private void btnCancelClick()
	{
		if(isValid())
			startPaymentSignAct();
	}
	
	private boolean isValid()
	{
		// The number is taken from the displayed text, which setCardNumber fills only after a
		// successful parse.
		mCardNumber = mTxtCardNumber.getText().toString().trim();
		if(TextUtils.isEmpty(mCardNumber))
		{
			Toast.makeText(this, "카드 번호가 입력되지 않았습니다.\n카드를 읽어주십시오.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if(mSpinInstallment != null && mSpinInstallment.getVisibility() == View.VISIBLE)
		{
			// The spinner choice replaces the empty installment, and this value is what
			// CardSignAct receives.
			mInstallment	= mSpinInstallment.getSelectedItem().toString();
		}
		
		return true;
	}
	
	private void startPaymentSignAct()
	{
		Intent intent = new Intent(this, CardSignAct.class);
		intent.putExtra("call_type", CardSignAct.CALL_TYPE_WITHDRAWAL);
		// Card fields come from the parser's last successful parse, not from the displayed text.
		// auth_date is sent in the yyMMdd form, and auth_time is not sent.
		intent.putExtra("card_data", mCardDataParser.getCardData());
		intent.putExtra("card_number", mCardDataParser.getCardNumber());
		intent.putExtra("card_valid_thru", mCardDataParser.getCardExpirationDate());
		intent.putExtra("auth_number", mAuthNumber);
		intent.putExtra("auth_date", mAuthDate);
		intent.putExtra("installment", mInstallment);
		intent.putExtra("payment_amount", mPaymentAmount);
		intent.putExtra("payment_vat", mPaymentVAT);
		intent.putExtra("payment_supply", mPaymentSupply);
		startActivityForResult(intent, REQUEST_CARD_SIGN);
	}
}
