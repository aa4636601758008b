/*
 * Collects payment for one deal as a cash, card and discount split, shows the change, and saves
 * each payment through a web call before returning the totals to the caller. Intent extras fix the
 * total and the call type. The text watchers and quick-amount buttons then keep the shared amount
 * fields in step, and calChange refreshes the change after every edit. In card mode a paired
 * KIS2000 reader is opened in onResume and polled once a second until onPause closes it. Pressing
 * pay runs isValid and calPaymentAmount, then opens CardSignAct or CashReceiptAct for approval or
 * saves directly. TaskInsertReceive saves the card part first and then chains into receiveCash for
 * any cash part; the last save returns every amount through setResult.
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
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import dortatro.device.BluetoothConnect;
import dortatro.device.card.kis2000.Kis2000CardDataParser;
import dortatro.device.card.kis2000.Kis2000Manager;
import dortatro.info.AppInfo;
import dortatro.table.VanDataTable;
import dortatro.util.StringUtil;
import dortatro.util.ViewUtil;
import dortatro.util.WebUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs "call_type", "total_sum", "dealdate" and "customer_code" extras; "tax_sum", "bizmode" and
 * "deallist_no" are optional. On success it returns RESULT_OK carrying the amounts and any
 * approval data.
 */
public class ReceiveAct extends Activity {

    /**
     * Values accepted in the "call_type" extra. Any other value shows a toast and finishes the
     * activity.
     */
    public static final int CALL_TYPE_CASH = 0;
    public static final int CALL_TYPE_CARD = 1;

    /**
     * Input-type codes sent as the sixth receive parameter. TaskInsertReceive also uses them to
     * choose between the cash and card amounts and discounts.
     */
    private static final String RECEIVE_INPUT_TYPE_CASH = "1";
    private static final String RECEIVE_INPUT_TYPE_CARD = "5";
    /**
     * Request codes given to startActivityForResult and dispatched in onActivityResult.
     */
    private static final int REQUEST_CASH_RECEIPT = 0;
    private static final int REQUEST_CARD_SIGN = 1;

    private SharedPreferences mSharedPrefs;
    private AppInfo mAppInfo;

    private Button mBtnPrintReceipt;
    private Button mBtnCashReceipt;
    private TextView mTxtTotalAmount;
    private EditText mEtxtCashPayment;
    private EditText mEtxtCardPayment;
    private EditText mEtxtDc;
    private TextView mTxtChange;
    private Button mBtnAutoCal1;
    private Button mBtnAutoCal2;
    private Button mBtnAutoCal3;
    private Button mBtnAutoCal4;

    private TextView mTxtCardNumber;
    private Spinner mSpinInstallment;
    private Spinner mSpinCardKind;

    private EditText mEtxtInfoMsg;

    /**
     * Values copied from the launching intent in initVariable; they stay fixed for the life of the
     * activity.
     */
    private int mCallType;
    private boolean mIsPrint;
    private double mTotalSum;
    private double mTaxSum;
    private int mBizMode;
    private String mDealDate;
    private String mDeallistNo;
    private String mCustomerCode;

    /**
     * True means the card must be read by the device and approved through CardSignAct. False means
     * a card kind is chosen from mSpinCardKind and saved without approval.
     */
    private boolean mIsVanApproval;
    private LinearLayout mLayoutVan;
    private LinearLayout mLayoutOut;

    /**
     * mDc is the whole discount, and mCashDc and mCardDc are its split, set only in
     * calPaymentAmount. The payment fields are written by the text watchers and buttons and read
     * from the background thread of TaskInsertReceive.
     */
    private double mDc;
    private double mChange;
    private double mCashVAT;
    private double mCashDc;
    private double mCashPayment;
    private double mCardVAT;
    private double mCardDc;
    private double mCardPayment;

    private ProgressDialog mProgressDialog;
    /**
     * Approval results from CashReceiptAct and CardSignAct, returned to the caller in exitAct.
     * They stay null when that kind of approval never completed.
     */
    private VanDataTable mCashVanData;
    private VanDataTable mCardVanData;

    private Kis2000Manager mKisManager;
    private Kis2000CardDataParser mCardDataParser;

    /**
     * Created in startKis2000 only after the reader opens. closeCardReading cancels them and nulls
     * the handler.
     */
    private Timer mKisTimer;
    private Handler mKisTimerHandler;
    private TimerTask mKisTimerTask;

    //==============================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_receive);

        initVariable();
        initLayout();
    }

    @Override
    protected void onResume() {
        // Reading starts only in card mode. onPause always calls closeCardReading, which does
        // nothing when no reader was opened.
        if (mCallType == CALL_TYPE_CARD) {
            startCardReading();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops the poll timer and closes the reader before the activity leaves the foreground, so
        // no tick reads a closed device.
        closeCardReading();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each successful approval saves one receive row. A cancelled cash receipt offers a retry
        // or a save as plain cash, while a failed card sign only shows a message.
        switch (requestCode) {
            case REQUEST_CASH_RECEIPT:
                if (resultCode == RESULT_OK) {
                    mIsPrint = true;

                    // Saves the cash part with no sub code, the trade type as memo and the
                    // approval number as the last field.
                    mCashVanData = data.getParcelableExtra("cash_van_data");
                    new TaskInsertReceive().execute(new String[]{RECEIVE_INPUT_TYPE_CASH, "", mCashVanData.getTradeType(), mCashVanData.getAuthNumber()});
                } else {
                    // Non-cancelable, so the user must pick Yes to reopen CashReceiptAct or No to
                    // save the cash without receipt data.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setTitle("알림");
                    builder.setMessage("현금영수증 발행이 취소되었습니다.\n다시 시도하시려면 [예]\n일반 입금하시려면 [아니오]를 선택해주십시오.");
                    builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startCashReceiptIssueAct();
                        }
                    });
                    builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new TaskInsertReceive().execute(new String[]{RECEIVE_INPUT_TYPE_CASH, "", "", ""});
                        }
                    });
                    builder.show();
                }
                break;

            case REQUEST_CARD_SIGN:
                // The null check matters because the card-sign result is read from the intent
                // extras.
                if (resultCode == RESULT_OK && data != null) {
                    mIsPrint = true;

                    mCardVanData = data.getParcelableExtra("card_van_data");
                    // The card company code and name go in the sub code and memo slots, and the
                    // approval number goes last.
                    new TaskInsertReceive().execute(new String[]{RECEIVE_INPUT_TYPE_CARD, mCardVanData.getCardCompCode(),
                            mCardVanData.getCardCompName(),
                            mCardVanData.getAuthNumber()});
                } else {
                    ViewUtil.MessageBox(this, "카드 결제가 완료되지 않았습니다.\n확인 후 다시 시도해주십시오.");
                }
                break;
        }
    }

    //==============================================
    private void initVariable() {
        // finish() does not stop this method, so after any failed check below the remaining fields
        // are still set and initLayout still runs.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mAppInfo = (AppInfo) getApplication();

        Intent intent = getIntent();
        mIsVanApproval = true;
        mCallType = intent.getIntExtra("call_type", CALL_TYPE_CASH);
        if (mCallType != CALL_TYPE_CASH && mCallType != CALL_TYPE_CARD) {
            Toast.makeText(this, "현금/카드 입금 호출 오류입니다.", Toast.LENGTH_SHORT).show();
            finish();
        }

        mIsPrint = false;
        // Total 0.0 is also the default when the extra is missing, so a missing total is rejected
        // the same way.
        mTotalSum = intent.getDoubleExtra("total_sum", 0.0);
        if (mTotalSum == 0.0) {
            Toast.makeText(this, "받을 금액이 0원으로 입력되었습니다.\n확인 후 다시 입금을 시도해주십시오.", Toast.LENGTH_SHORT).show();
            finish();
        }
        mTaxSum = intent.getDoubleExtra("tax_sum", 0.0);
        mBizMode = intent.getIntExtra("bizmode", AppInfo.DEFAULT_BIZ_MODE);
        mDeallistNo = intent.getStringExtra("deallist_no");
        mDealDate = intent.getStringExtra("dealdate");
        if (TextUtils.isEmpty(mDealDate)) {
            Toast.makeText(this, "거래일자 값이 넘어오지 않아 결제를 실행할 수 없습니다.", Toast.LENGTH_SHORT).show();
            finish();
        }
        mCustomerCode = intent.getStringExtra("customer_code");
        if (TextUtils.isEmpty(mCustomerCode)) {
            Toast.makeText(this, "거래처코드 값이 넘어오지 않아 결제를 실행할 수 없습니다.", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Every split starts at zero; initLayout then puts the full total into the cash or card
        // amount.
        mDc = 0.0;
        mCashVAT = 0.0;
        mCashDc = 0.0;
        mCashPayment = 0.0;
        mCardVAT = 0.0;
        mCardDc = 0.0;
        mCardPayment = 0.0;

        mCashVanData = null;
        mCardVanData = null;

        // The parser keeps the last card read and is later queried by isValid and
        // startCardSignAct.
        mKisManager = new Kis2000Manager();
        mCardDataParser = new Kis2000CardDataParser();
    }

    private void initLayout() {
        String title;
        if (mCallType == CALL_TYPE_CASH)
            title = "현금 입금";
        else
            title = "카드 입금";
        setTitle(title);

        mBtnPrintReceipt = (Button) findViewById(R.id.btn_print_receipt);
        mBtnCashReceipt = (Button) findViewById(R.id.btn_cash_receipt);

        mTxtTotalAmount = (TextView) findViewById(R.id.txt_total_amount);
        mTxtTotalAmount.setText(StringUtil.convertToComma(mTotalSum));

        mEtxtCashPayment = (EditText) findViewById(R.id.etxt_cash_payment);
        mEtxtCardPayment = (EditText) findViewById(R.id.etxt_card_payment);
        // Fields are prefilled before the watchers are attached at the end of this method, so
        // these setText calls do not trigger them. In cash mode the receipt buttons are shown; in
        // card mode they keep the layout's visibility.
        if (mCallType == CALL_TYPE_CASH) {
            mCashPayment = mTotalSum;
            mEtxtCashPayment.setText(StringUtil.convertToComma(mCashPayment));
            mEtxtCardPayment.setText("0");
            // Puts the cursor at the end of the formatted number so typing appends digits.
            Selection.setSelection(mEtxtCashPayment.getText(), mEtxtCashPayment.getText().toString().length());
            mEtxtCashPayment.requestFocus();
            mBtnPrintReceipt.setVisibility(View.VISIBLE);
            mBtnCashReceipt.setVisibility(View.VISIBLE);
        } else {
            mCardPayment = mTotalSum;
            mEtxtCashPayment.setText("0");
            mEtxtCardPayment.setText(StringUtil.convertToComma(mCardPayment));
            Selection.setSelection(mEtxtCardPayment.getText(), mEtxtCardPayment.getText().toString().length());
            mEtxtCardPayment.requestFocus();
        }
        mEtxtDc = (EditText) findViewById(R.id.etxt_dc);
        mEtxtDc.setText(StringUtil.convertToComma(mDc));

        mTxtChange = (TextView) findViewById(R.id.txt_change);
        // Both modes start with the paid amount equal to the total, so the change shows 0.
        calChange();

        mBtnAutoCal1 = (Button) findViewById(R.id.btn_auto_cal_1);
        mBtnAutoCal2 = (Button) findViewById(R.id.btn_auto_cal_2);
        mBtnAutoCal3 = (Button) findViewById(R.id.btn_auto_cal_3);
        mBtnAutoCal4 = (Button) findViewById(R.id.btn_auto_cal_4);
        // Labels the four quick-cash buttons with denominations suited to the total.
        setAutoCalBtnText();

        mLayoutVan = (LinearLayout) findViewById(R.id.layout_card_van_approval);
        mTxtCardNumber = (TextView) findViewById(R.id.txt_card_number);

        String[] installmentPeroid = getResources().getStringArray(R.array.installment_period);
        mSpinInstallment = (Spinner) findViewById(R.id.spin_installment);
        ViewUtil.setSpinnerItem(this, mSpinInstallment, installmentPeroid);

        mLayoutOut = (LinearLayout) findViewById(R.id.layout_card_out_approval);
        mSpinCardKind = (Spinner) findViewById(R.id.spin_card_kind);
        // The card-kind spinner stays empty when the cached list is null; isValid then rejects an
        // unapproved card payment.
        if (mAppInfo.getBaseList().getCreditCardList() != null)
            ViewUtil.setSpinnerItem(this, mSpinCardKind, mAppInfo.getBaseList().getCreditCardList());

        // Attached last, so later edits are reformatted and recalculated but the prefill above is
        // not.
        mEtxtCashPayment.addTextChangedListener(textWatcherCashPayment);
        mEtxtDc.addTextChangedListener(textWatcherDc);
        mEtxtCardPayment.addTextChangedListener(textWatcherCardPayment);
    }

    /**
     * Finds the first denomination below the total and shows either the four largest or the four
     * smallest. Total 30000: 10000 is the first below it (index 2), so the buttons show 100000,
     * 50000, 10000 and 5000. Total 7000 gives index 3 and shows 50000 to 1000. Total 500 matches
     * none, stays 5 and also takes the smaller set.
     */
    private void setAutoCalBtnText() {

        int autoIndex = 5; // default
        List<Integer> autoList = new ArrayList<Integer>();
        autoList.add(100000);
        autoList.add(50000);
        autoList.add(10000);
        autoList.add(5000);
        autoList.add(1000);
        for (int i = 0; i < autoList.size(); i++) {
            if (autoList.get(i) < mTotalSum) {
                autoIndex = i;
                break;
            }
        }

        // A switch with only a default branch, so the if inside decides every case.
        switch (autoIndex) {
            default:
                if (autoIndex < 3) {
                    mBtnAutoCal1.setText(StringUtil.convertToComma(autoList.get(0)));
                    mBtnAutoCal2.setText(StringUtil.convertToComma(autoList.get(1)));
                    mBtnAutoCal3.setText(StringUtil.convertToComma(autoList.get(2)));
                    mBtnAutoCal4.setText(StringUtil.convertToComma(autoList.get(3)));
                } else {
                    mBtnAutoCal1.setText(StringUtil.convertToComma(autoList.get(1)));
                    mBtnAutoCal2.setText(StringUtil.convertToComma(autoList.get(2)));
                    mBtnAutoCal3.setText(StringUtil.convertToComma(autoList.get(3)));
                    mBtnAutoCal4.setText(StringUtil.convertToComma(autoList.get(4)));
                }
                break;
        }
    }

    /**
     * Change exists only when some cash was given and cash plus card plus discount reaches the
     * total. Total 10000, cash 15000, card 0, discount 0 gives change 5000, while a card-only
     * overpayment gives 0.
     */
    private void calChange() {
        mChange = 0;
        if (mCashPayment != 0 && (mCashPayment + mCardPayment + mDc) >= mTotalSum)
            mChange = mCashPayment + mCardPayment + mDc - mTotalSum;
        mTxtChange.setText(StringUtil.convertToComma(mChange));
    }

    /**
     * Passes four gates in order: a stored device id, the use-device flag, a kind other than the
     * "none" value, and Bluetooth being serviceable. It then looks for a bonded device whose name
     * starts with the kind and opens it only when the kind is KIS2000.
     */
    private void startCardReading() {
        String cardDeviceId = mSharedPrefs.getString("card_device_id", "");
        if (TextUtils.isEmpty(cardDeviceId)) {
            return;
        }

        boolean isUseCardDevice = mSharedPrefs.getBoolean("is_use_card_device", false);
        if (!isUseCardDevice)
            return;

        String none = getResources().getString(R.string.card_device_val_0);
        String cardDevice = mSharedPrefs.getString("card_device_kind", none);

        if (cardDevice.equals(none))
            return;

        if (!BluetoothConnect.isServiceable(this))
            return;

        // Only bonded devices are searched; no discovery is run here.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetooth.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (device.getName() != null && device.getName().startsWith(cardDevice)) {
                String kis2000 = getResources().getString(R.string.card_device_val_1);
                if (cardDevice.equals(kis2000)) {
                    if (mKisManager.open(this)) {
                        startKis2000();
                        return;
                    }
                }
            }
        }

        // Reached when no bonded device matched, the kind was not KIS2000, or open failed.
        Toast.makeText(this, "카드 리딩을 실행할 수 없습니다.\n확인 후 다시 연결해주십시오.", Toast.LENGTH_SHORT).show();
    }

    /**
     * The timer fires at once and then every 1000 ms on its own thread. The Handler is created on
     * the calling UI thread, so each read and text update runs there.
     */
    private void startKis2000() {
        mKisTimer = new Timer();
        mKisTimerHandler = new Handler();
        mKisTimerTask = new TimerTask() {
            Runnable runable = new Runnable() {
                @Override
                public void run() {
                    // Any data found is parsed and shown; when nothing was read the manager is
                    // reset before the next tick.
                    String cardData = mKisManager.getCardReadingData();
                    if (cardData.length() > 0) {
                        setCardNumber(cardData);
                    } else {
                        mKisManager.resetCardReadingData();
                    }
                }
            };

            @Override
            public void run() {
                // Runs on the timer thread: onPause may null the handler while it runs.
                Handler handler = mKisTimerHandler;
                if (handler != null)
                    handler.post(runable);
            }
        };
        mKisTimer.schedule(mKisTimerTask, 0, 1000);
    }

    private void setCardNumber(String readingData) {
        // The parser decides validity. On success it shows the number with hyphens; on failure it
        // clears the field and asks for a new read, so isValid later sees no card number.
        if (mCardDataParser.setCardData(readingData)) {
            mTxtCardNumber.setText(mCardDataParser.getCardNumberContainHyphen(0));
        } else {
            mTxtCardNumber.setText("");
            Toast.makeText(this, "카드를 다시 읽어주십시오.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Repeats the gates of startCardReading so it acts only on a configuration that could have
     * opened a reader. The isOpen check also covers the case where the timer fields were never set
     * because open failed.
     */
    private void closeCardReading() {
        String cardDeviceId = mSharedPrefs.getString("card_device_id", "");
        if (TextUtils.isEmpty(cardDeviceId)) {
            return;
        }

        boolean isUseCardDevice = mSharedPrefs.getBoolean("is_use_card_device", false);
        if (!isUseCardDevice)
            return;

        String none = getResources().getString(R.string.card_device_val_0);
        String cardDevice = mSharedPrefs.getString("card_device_kind", none);

        if (cardDevice.equals(none))
            return;

        String kis2000 = getResources().getString(R.string.card_device_val_1);
        if (cardDevice.equals(kis2000)) {
            if (mKisManager.isOpen()) {
                // Cancelling the timer, the task and the handler reference stops further ticks
                // before the manager is closed.
                mKisTimer.cancel();
                mKisTimerTask.cancel();
                mKisTimerHandler = null;
                mKisManager.close();
            }
        }
    }

    //==Listener====================================
    private TextWatcher textWatcherCashPayment = new TextWatcher() {
        private String cash;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String inputNumber = s.toString();
            if (TextUtils.isEmpty(inputNumber) || inputNumber.equals("-")) {
                mEtxtCashPayment.setText("0");
            } else {
                if (!inputNumber.equals(cash)) {
                    mCashPayment = Double.valueOf(inputNumber.replace(",", ""));
                    // When cash plus card lands between 90% and 100% of the total, the shortfall
                    // becomes the discount. Total 10000, card 0, cash 9500 gives a discount of
                    // 500, while cash 8000 is below 9000 and leaves the discount as it was.
                    // Setting mEtxtDc also runs textWatcherDc.
                    if ((mCashPayment + mCardPayment) >= (mTotalSum * 0.9) && (mCashPayment + mCardPayment) <= mTotalSum) {
                        mDc = mTotalSum - mCashPayment - mCardPayment;
                        mEtxtDc.setText(StringUtil.convertToComma(mDc));
                    }
                    cash = StringUtil.convertToComma(mCashPayment);
                    mEtxtCashPayment.setText(cash);
                }
            }
            // Keeps the cursor at the end after the text is replaced.
            Selection.setSelection(mEtxtCashPayment.getText(), mEtxtCashPayment.getText().toString().length());
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every change, including the nested reformat pass, so the change always
            // matches the latest amounts.
            calChange();
        }
    };
    /**
     * Same reformat and re-entry guard as the cash watcher, but only stores the discount, with no
     * automatic adjustment.
     */
    private TextWatcher textWatcherDc = new TextWatcher() {
        private String dc;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String inputNumber = s.toString();
            if (TextUtils.isEmpty(inputNumber) || inputNumber.equals("-")) {
                mEtxtDc.setText("0");
            } else {
                if (!inputNumber.equals(dc)) {
                    mDc = Double.valueOf(inputNumber.replace(",", ""));
                    dc = StringUtil.convertToComma(mDc);
                    mEtxtDc.setText(dc);
                }
            }
            Selection.setSelection(mEtxtDc.getText(), mEtxtDc.getText().toString().length());
        }

        @Override
        public void afterTextChanged(Editable s) {
            calChange();
        }
    };
    /**
     * Same pattern as the cash watcher, including the 90% to 100% automatic discount. It also
     * shows the print and cash-receipt buttons only while the formatted card amount is "0", that
     * is, for a cash-only payment.
     */
    private TextWatcher textWatcherCardPayment = new TextWatcher() {
        private String card;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String inputNumber = s.toString();
            if (TextUtils.isEmpty(inputNumber) || inputNumber.equals("-")) {
                mEtxtCardPayment.setText("0");
            } else {
                if (!inputNumber.equals(card)) {
                    mCardPayment = Double.valueOf(inputNumber.replace(",", ""));
                    card = StringUtil.convertToComma(mCardPayment);
                    if ((mCashPayment + mCardPayment) >= (mTotalSum * 0.9) && (mCashPayment + mCardPayment) <= mTotalSum) {
                        mDc = mTotalSum - mCashPayment - mCardPayment;
                        mEtxtDc.setText(StringUtil.convertToComma(mDc));
                    }
                    mEtxtCardPayment.setText(card);
                }
            }
            Selection.setSelection(mEtxtCardPayment.getText(), mEtxtCardPayment.getText().toString().length());
        }

        @Override
        public void afterTextChanged(Editable s) {
            calChange();

            // card is the last formatted card amount, set in onTextChanged; the button state
            // follows it rather than the raw field text.
            if (card.equals("0")) {
                mBtnPrintReceipt.setVisibility(View.VISIBLE);
                mBtnCashReceipt.setVisibility(View.VISIBLE);
            } else {
                mBtnPrintReceipt.setVisibility(View.GONE);
                mBtnCashReceipt.setVisibility(View.GONE);
            }
        }
    };

    //==onClick=====================================
    public void onButtonClicked(View v) {

        switch (v.getId()) {
            case R.id.btn_payment:
                btnPaymentClick();
                break;
            case R.id.btn_receipt_type:
                btnReceiptTypeClick();
                break;
            case R.id.btn_info_msg:
                btnInfomationMessageClick();
                break;
            case R.id.btn_auto_cal_1:
                btnAutoCalClick(((Button) v).getText().toString());
                break;
            case R.id.btn_auto_cal_2:
                btnAutoCalClick(((Button) v).getText().toString());
                break;
            case R.id.btn_auto_cal_3:
                btnAutoCalClick(((Button) v).getText().toString());
                break;
            case R.id.btn_auto_cal_4:
                btnAutoCalClick(((Button) v).getText().toString());
                break;
            case R.id.btn_change:
                btnChangeClick();
                break;
            case R.id.btn_auto:
                btnAutoClick();
                break;
            case R.id.btn_card_add:
                btnCardAddClick();
                break;
            case R.id.btn_print_receipt:
                btnPrintReceiptClick();
                break;
            case R.id.btn_cash_receipt:
                btnCashReceiptClick();
                break;
        }
    }

    /**
     * Switching to reader approval closes and reopens the reader so only one poll timer runs.
     * Switching to manual approval only changes the layouts and leaves any open reader polling.
     */
    public void onRadioButtonClicked(View v) {
        switch (v.getId()) {
            case R.id.rbtn_card_van_approval:
                mIsVanApproval = true;
                mLayoutVan.setVisibility(View.VISIBLE);
                mLayoutOut.setVisibility(View.GONE);
                closeCardReading();
                startCardReading();
                break;
            case R.id.rbtn_card_out_approval:
                mIsVanApproval = false;
                mLayoutVan.setVisibility(View.GONE);
                mLayoutOut.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The chosen index is saved as soon as an item is tapped; Cancel only closes the dialog and
     * does not restore the old value.
     */
    private void btnReceiptTypeClick() {
        CharSequence[] receiptTypeList = getResources().getStringArray(R.array.receipt_type);
        int receiptType = mSharedPrefs.getInt("receipt_type", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("영수증 종류 선택");
        builder.setSingleChoiceItems(receiptTypeList, receiptType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putInt("receipt_type", item);
                editor.commit();
            }
        });
        builder.setNegativeButton("취소", null);
        builder.show();
    }

    /**
     * Pre-fills the stored message or a default. OK saves only non-empty text, so clearing the
     * field keeps the previous message.
     */
    private void btnInfomationMessageClick() {
        View view = getLayoutInflater().inflate(R.layout.inflate_edittext_text, (ViewGroup) findViewById(R.id.layout_root));
        String infoMsg = mSharedPrefs.getString("receipt_info_message", "정성을 다하겠습니다.\n결제취소시 반드시 영수증을 지참해 주시기 바랍니다.");
        mEtxtInfoMsg = (EditText) view.findViewById(R.id.etxt_text);
        mEtxtInfoMsg.setText(infoMsg);
        Selection.setSelection(mEtxtInfoMsg.getText(), mEtxtInfoMsg.getText().toString().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("전달사항 입력");
        builder.setMessage("영수증 하단에 출력하실 전달사항을 입력해주십시오.");
        builder.setPositiveButton("확인",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String msg = mEtxtInfoMsg.getText().toString();
                        if (!TextUtils.isEmpty(msg)) {
                            SharedPreferences.Editor editor = mSharedPrefs.edit();
                            editor.putString("receipt_info_message", msg);
                            editor.commit();
                        }
                    }
                });
        builder.setNegativeButton("취소", null);
        builder.show();
    }

    /**
     * Writing the label into the cash field runs textWatcherCashPayment, which strips the commas
     * and updates the amounts and change.
     */
    private void btnAutoCalClick(String btnText) {
        if (btnText == null || TextUtils.isEmpty(btnText)) {
            mEtxtCashPayment.setText("0");
        } else {
            mEtxtCashPayment.setText(btnText);
        }
    }

    /**
     * Makes the discount equal to the shortfall. Total 10000 with cash 9000 gives a discount of
     * 1000; an overpayment gives a negative discount, which isValid rejects.
     */
    private void btnChangeClick() {
        mDc = mTotalSum - mCashPayment - mCardPayment;
        mEtxtDc.setText(StringUtil.convertToComma(mDc));
    }

    /**
     * When cash equals the total, the whole amount moves to card. Otherwise, when cash is below
     * the total, card is set to the remainder after cash and discount: total 10000, cash 3000 and
     * discount 500 give card 6500. Cash above the total leaves everything unchanged.
     */
    private void btnAutoClick() {
        if (mCashPayment == mTotalSum) {
            mCashPayment = 0.0;
            mDc = 0.0;
            mEtxtCashPayment.setText(StringUtil.convertToComma(mCashPayment));
            mEtxtDc.setText(StringUtil.convertToComma(mCashPayment));
            mCardPayment = mTotalSum;
            mEtxtCardPayment.setText(StringUtil.convertToComma(mCardPayment));
        } else if (mCashPayment < mTotalSum) {
            mCardPayment = mTotalSum - mCashPayment - mDc;
            mEtxtCardPayment.setText(StringUtil.convertToComma(mCardPayment));
        }
    }

    /**
     * The new card is saved only when every field is valid and the network is connected; with no
     * connection the click does nothing visible.
     */
    private void btnCardAddClick() {
        View view = getLayoutInflater().inflate(R.layout.inflate_card_add, (ViewGroup) findViewById(R.id.layout_root));
        final EditText eTxtCardName = (EditText) view.findViewById(R.id.etxt_card_name);
        final EditText eTxtFee = (EditText) view.findViewById(R.id.etxt_fee);
        final EditText eTxtSetday = (EditText) view.findViewById(R.id.etxt_setday);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("신용카드 추가");
        builder.setPositiveButton("저장", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String cardName = eTxtCardName.getText().toString();
                String fee = eTxtFee.getText().toString();
                String setday = eTxtSetday.getText().toString();
                if (isValidInsertCard(cardName, fee, setday)) {
                    if (AppInfo.getNetwork().isConnected(ReceiveAct.this)) {
                        new TaskInsertCrcard().execute(new String[]{cardName, fee, setday});
                    }
                }
            }
        });
        builder.setNegativeButton("닫기", null);
        builder.show();
    }

    /**
     * Returns false after showing the first failed rule. All three fields are required, the fee is
     * a decimal from 0 to 100 inclusive, and the settlement day is an integer from 0 to 31
     * inclusive.
     */
    private boolean isValidInsertCard(String cardName, String fee, String setday) {
        boolean validation = false;

        if (TextUtils.isEmpty(cardName) || TextUtils.isEmpty(fee) || TextUtils.isEmpty(setday)) {
            ViewUtil.MessageBox(this, "신용카드 추가시 모든 항목이 입력되어야 합니다.");
            return validation;
        }

        try {
            double dFee = Double.parseDouble(fee);
            if (dFee > 100 || dFee < 0) {
                ViewUtil.MessageBox(this, "수수료의 입력 범위는 0~100입니다.");
                return validation;
            }
        } catch (NumberFormatException e) {
            ViewUtil.MessageBox(this, "수수료 항목은 실수만 입력가능합니다.");
            return validation;
        }

        try {
            int iSetday = Integer.parseInt(setday);
            if (iSetday > 31 || iSetday < 0) {
                ViewUtil.MessageBox(this, "결제일수의 입력 범위는 0~31입니다.");
                return validation;
            }
        } catch (NumberFormatException e) {
            ViewUtil.MessageBox(this, "결제일수 항목은 자연수만 입력가능합니다.");
            return validation;
        }

        return true;
    }

    /**
     * Saves the cash part directly with no receipt data and forces printing. It skips
     * calPaymentAmount, so it uses whatever cash discount was last computed, 0 if none was.
     */
    private void btnPrintReceiptClick() {
        mIsPrint = true;
        new TaskInsertReceive().execute(new String[]{RECEIVE_INPUT_TYPE_CASH, "", "", ""});
    }

    private void btnCashReceiptClick() {
        startCashReceiptIssueAct();
    }

    /**
     * Chooses the path after validation and amount adjustment: reader-approved card goes through
     * CardSignAct, a manual card is saved directly, and cash only goes to receiveCash. A card save
     * that succeeds later continues with receiveCash when cash is also due.
     */
    private void btnPaymentClick() {
        if (isValid()) {
            calPaymentAmount();
            if (mCardPayment > 0.0 && mIsVanApproval) {
                startCardSignAct();
            } else if (mCardPayment > 0.0 && !mIsVanApproval) {
                String cardKind = mSpinCardKind.getSelectedItem().toString();
                // Spinner entries have the form "[code] name", as built in TaskInsertCrcard. The
                // name starts two characters after "]", so "[3] Visa" gives the name "Visa".
                String code = StringUtil.getKeyValue(cardKind, "[", "]");
                String name = cardKind.substring(cardKind.indexOf("]") + 2);
                new TaskInsertReceive()
                        .execute(new String[]{RECEIVE_INPUT_TYPE_CARD, code, name, ""});
            } else if (mCashPayment > 0) {
                receiveCash();
            }
        }
    }

    /**
     * Checks run in order and only the first failure is shown: nothing entered, negative discount,
     * negative card amount, then device id, card read and card kind for whichever card mode is
     * active.
     */
    private boolean isValid() {
        boolean validation = false;

        if (mCashPayment == 0 && mCardPayment == 0 && mDc == 0) {
            ViewUtil.MessageBox(this, "현금, 할인금액, 카드금액이 비었습니다.\n입력 확인 후 결제해주십시오.");
        } else if (mDc < 0) {
            ViewUtil.MessageBox(this, "할인금액에 오류가 있습니다.\n입력 확인 후 결제해주십시오.");
        } else if (mCardPayment < 0) {
            ViewUtil.MessageBox(this, "카드금액에 오류가 있습니다.\n입력 확인 후 결제해주십시오.");
        } else if (mCardPayment > 0 && mIsVanApproval && TextUtils.isEmpty(mSharedPrefs.getString("card_device_id", ""))) {
            ViewUtil.MessageBox(this, "카드 단말기 인증이 되지 않았습니다.\n\n환경설정 - 블루투스 장치 설정 - 카드 단말기 설정에서 초기화 해주십시오.");
        } else if (mCardPayment > 0 && mIsVanApproval && TextUtils.isEmpty(mCardDataParser.getCardNumber())) {
            ViewUtil.MessageBox(this, "카드번호가 입력되지 않았습니다.\n카드 리딩 후 결제해주십시오.");
        } else if (mCardPayment > 0 && !mIsVanApproval && (mSpinCardKind.getSelectedItem() == null || TextUtils.isEmpty(mSpinCardKind.getSelectedItem().toString()))) {
            ViewUtil.MessageBox(this, "카드 종류가 없거나 선택되지 않았습니다.\n추가 작업 또는 선택 후 결제해주십시오.");
        } else {
            validation = true;
        }

        return validation;
    }

    /**
     * VAT is split in proportion to each payment. With total 11000, tax 1000, cash 5500 and card
     * 5500, each part's VAT is 500.
     */
    private void calPaymentAmount() {
        // 부가세 계산
        mCashVAT = 0.0;
        mCardVAT = 0.0;
        if (mTaxSum > 0.0) {
            mCashVAT = mCashPayment / mTotalSum * mTaxSum;
            mCardVAT = mCardPayment / mTotalSum * mTaxSum;
        }

        // 할인금액 안분계산
        mCashDc = 0.0;
        mCardDc = 0.0;
        // The whole discount goes to cash when any cash is paid and to card only when cash is
        // zero.
        if (mDc > 0.0) {// 현금 + 카드 일 경우 현금부터 계산
            if (mCashPayment > 0.0) {
                mCashDc = mDc;
                mCardDc = 0.0;
            } else if (mCardPayment > 0.0) {
                mCardDc = mDc;
            }
        }

        // 결제금액 조정
        if (mCashPayment > 0.0) {
            if (mCardPayment > 0.0) {
                if ((mDc + mCashPayment + mCardPayment) > mTotalSum)
                    mCashPayment = mTotalSum - mCardPayment - mDc;
            } else {
                if ((mDc + mCashPayment) > mTotalSum)
                    mCashPayment = mTotalSum - mDc;
            }
        }
    }

    /**
     * When the skip preference is set, cash is saved at once with no receipt. Otherwise either
     * dialog answer stores the checkbox as the new skip preference before going on.
     */
    private void receiveCash() {
        boolean isSkip = mSharedPrefs.getBoolean("is_skip_cash_receipt", false);
        if (!isSkip) {
            View view = getLayoutInflater().inflate(R.layout.inflate_checkbox_skip, (ViewGroup) findViewById(R.id.layout_root));
            final CheckBox chkSkip = (CheckBox) view.findViewById(R.id.chk_skip);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setView(view);
            builder.setTitle("알림");
            builder.setMessage("현금 영수증을 발행하시겠습니까?");
            builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    editor.putBoolean("is_skip_cash_receipt", chkSkip.isChecked());
                    editor.commit();

                    startCashReceiptIssueAct();
                }
            });
            builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    editor.putBoolean("is_skip_cash_receipt", chkSkip.isChecked());
                    editor.commit();

                    new TaskInsertReceive().execute(new String[]{RECEIVE_INPUT_TYPE_CASH, "", "", ""});
                }
            });
            builder.show();
        } else {
            new TaskInsertReceive().execute(new String[]{RECEIVE_INPUT_TYPE_CASH, "", "", ""});
        }
    }

    //==start Activity==============================
    private void startCashReceiptIssueAct() {
        Intent intent = new Intent(ReceiveAct.this, CashReceiptAct.class);
        intent.putExtra("call_type", CashReceiptAct.CALL_TYPE_ISSUE);
        intent.putExtra("cash_amount", mCashPayment);
        intent.putExtra("cash_vat", mCashVAT);
        intent.putExtra("cash_supply", mCashPayment - mCashVAT);
        intent.putExtra("deallist_no", mDeallistNo);
        startActivityForResult(intent, REQUEST_CASH_RECEIPT);
    }

    /**
     * Passes the raw card data, number and expiry from the parser, the chosen installment, and the
     * card amount with its VAT and supply value. The result comes back under REQUEST_CARD_SIGN.
     */
    private void startCardSignAct() {
        Intent intent = new Intent(ReceiveAct.this, CardSignAct.class);
        intent.putExtra("call_type", CardSignAct.CALL_TYPE_PAYMENT);
        intent.putExtra("card_data", mCardDataParser.getCardData());
        intent.putExtra("card_number", mCardDataParser.getCardNumber());
        intent.putExtra("card_valid_thru", mCardDataParser.getCardExpirationDate());
        intent.putExtra("installment", mSpinInstallment.getSelectedItem().toString());
        intent.putExtra("payment_amount", mCardPayment);
        intent.putExtra("payment_vat", mCardVAT);
        intent.putExtra("payment_supply", mCardPayment - mCardVAT);
        intent.putExtra("deallist_no", mDeallistNo);
        startActivityForResult(intent, REQUEST_CARD_SIGN);
    }

    //==AsyncTask===================================
    private class TaskInsertReceive extends AsyncTask<String, Void, Boolean> {
        private String mInputType;
        private String mSubCode;
        private String mSubMemo;
        private String mBigo;
        private String errMsg;

        @Override
        protected void onPreExecute() {
            mProgressDialog = ViewUtil.GetProgressDialogSetting(ReceiveAct.this, "입금 저장중입니다.");
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = true;

            // The input type picks both the amount and the matching discount share set by
            // calPaymentAmount.
            mInputType = params[0];
            mSubCode = params[1];
            mSubMemo = params[2];
            mBigo = params[3];
            double amount;
            if (mInputType.equals(RECEIVE_INPUT_TYPE_CASH))
                amount = mCashPayment;
            else
                amount = mCardPayment;

            // 할인금액 계산
            double dc;
            if (mInputType.equals(RECEIVE_INPUT_TYPE_CASH)) {
                dc = mCashDc;
            } else {
                dc = mCardDc;
            }

            String[] receiveParams = new String[]{
                    String.valueOf(mBizMode),
                    mDealDate,
                    mCustomerCode,
                    String.valueOf(mAppInfo.getLogin2Info().getOfficeCode()),
                    mDeallistNo,
                    mInputType,
                    mSubCode,
                    mSubMemo,
                    String.valueOf(amount),
                    String.valueOf(dc),
                    "0",
                    "0",
                    mAppInfo.getLogin2Info().getEmployeeCode(),
                    mBigo
            };

            // A reply starting with "[ok]" means success; any other reply is kept as the error
            // message.
            String query = WebUtil.getStringUrl("https://pos.example/android1/sql_recv_ins.php", receiveParams);
            if (!query.startsWith("[ok]")) {
                errMsg = query;
                result = false;
            } else {
                // The code of the new row is read from the ";code=" part of the reply and is
                // needed to attach a card fee.
                String code = StringUtil.getKeyValue(query, ";code=", ReceiveAct.this);
                // 카드결제 수수료 적용
                if (mInputType.equals(RECEIVE_INPUT_TYPE_CARD)) {
                    if (code != null && !TextUtils.isEmpty(code)) {
                        // The fee is a percentage of the card amount: a 50000 payment with fee 2.5
                        // stores 1250. A fee of 0 leaves the row unchanged.
                        query = "SELECT fee FROM crcard WHERE code = " + params[1];
                        double fee = WebUtil.getDoubleSql(query);
                        if (fee != 0.0) {
                            query = "UPDATE receive SET fee = " + (mCardPayment * fee / 100) + " WHERE code = " + code;
                            WebUtil.getStringExecute(query);
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Closes the progress dialog shown in onPreExecute before any further dialog.
            ViewUtil.CloseProgressDialog(mProgressDialog);
            if (!result) {
                new AlertDialog.Builder(ReceiveAct.this).setTitle("알림").setMessage(errMsg).setPositiveButton("확인", null).show();
            } else {
                // A saved card part with cash still due goes on to the cash step; otherwise the
                // activity returns its result.
                if (mInputType.equals(RECEIVE_INPUT_TYPE_CARD) && mCashPayment > 0) {
                    receiveCash();
                } else {
                    exitAct();
                }
            }
        }

        /**
         * The print count is the position of the checked radio button in its group, and any
         * position above 0 also turns printing on.
         */
        private void exitAct() {
            Intent intent = new Intent();

            RadioGroup rgrpPrintNum = (RadioGroup) findViewById(R.id.rgrp_print_number);
            int printNum = rgrpPrintNum.indexOfChild(findViewById(rgrpPrintNum.getCheckedRadioButtonId()));
            if (printNum > 0)
                mIsPrint = true;

            // The caller gets the final split, the change, any approval data and the print
            // settings.
            intent.putExtra("receive_dc", mDc);
            intent.putExtra("receive_cash", mCashPayment);
            intent.putExtra("receive_card", mCardPayment);
            intent.putExtra("receive_change", mChange);
            intent.putExtra("cash_van_data", mCashVanData);
            intent.putExtra("card_van_data", mCardVanData);
            intent.putExtra("is_receipt_print", mIsPrint);
            intent.putExtra("receipt_print_num", printNum);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

    }

    /**
     * Adds a card kind in three steps: next code, insert, reload. It then replaces the cached list
     * that fills mSpinCardKind.
     */
    private class TaskInsertCrcard extends AsyncTask<String, Void, Boolean> {
        private String mErrMsg;

        @Override
        protected void onPreExecute() {
            // Sets up the progress dialog that onPostExecute closes.
            mProgressDialog = ViewUtil.GetProgressDialogSetting(ReceiveAct.this, "신용카드 추가 작업중입니다.", "업데이트");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = true;

            // 1. code 가져오기
            String query = "SELECT MAX(code)+1 FROM crcard";
            // MAX(code)+1 gives the next code; an empty table returns "null" or nothing, and the
            // code then starts at 1.
            String code = WebUtil.getStringSql(query);

            if (code.equals("null") || TextUtils.isEmpty(code)) {
                code = "1";
            }

            String cardName = params[0];
            String fee = params[1];
            String setday = params[2];
            // 2. insert (quotes in the card name are escaped for the SQL literal)
            query = "INSERT INTO crcard (code, name, fee, setday) VALUES ("
                    + code + ", '" + cardName.replace("'", "''") + "', " + fee + ", " + setday + ") ";
            // Only a reply starting with "[ok]" continues; anything else ends the task with that
            // reply as the error.
            query = WebUtil.getStringExecute(query);
            if (!query.startsWith("[ok]")) {
                mErrMsg = query;
                result = false;
                return result;
            }

            // 3. crcard array 가져오기
            query = "SELECT code, name FROM crcard WHERE hidden = 0 ORDER BY code ";
            // Reloads only cards with hidden = 0, ordered by code, so the spinner shows the
            // visible cards.
            JSONArray jArray = WebUtil.getJSONArraySql(query);

            if (jArray == null) {
                mErrMsg = "카드종류 업데이트 실패";
                result = false;
                return result;
            }

            try {
                String[] cardList = new String[jArray.length()];
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = jArray.getJSONObject(i);
                    // Builds the "[code] name" form that btnPaymentClick splits into code and
                    // name.
                    cardList[i] = "[" + jObject.getString("code") + "] " + jObject.getString("name");
                }

                // The cache is updated on the background thread; the spinner is refilled from it
                // in onPostExecute.
                mAppInfo.getBaseList().setCreditCardList(cardList);
            } catch (JSONException e) {
                e.printStackTrace();
                mErrMsg = "ERR: " + e.getMessage();
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ViewUtil.CloseProgressDialog(mProgressDialog);
            // On success the spinner shows the reloaded list; on failure the stored error is shown
            // and the old list stays.
            if (result) {
                ViewUtil.setSpinnerItem(ReceiveAct.this, mSpinCardKind, mAppInfo.getBaseList().getCreditCardList());
            } else {
                ViewUtil.MessageBox(ReceiveAct.this,
                        "카드사 업데이트에 실패하였습니다.\n실패 메시지 : " + mErrMsg);
            }
        }
    }

}
