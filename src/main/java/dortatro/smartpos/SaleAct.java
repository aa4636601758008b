/*
 * Runs a point-of-sale sale slip. The user picks a customer, a storehouse and a date, then adds
 * products by search or by Bluetooth barcode scan. Each line is written to the server when it is
 * added, edited or deleted, and mSaleList keeps the local copy used for totals and display.
 * Slip-wide changes (customer, storehouse, date, percent discount) are pushed line by line by
 * TaskUpdateSaleAll, and payment goes to ReceiveAct, whose result leads either to receipt
 * printing, which ends with a fresh slip, or straight to a fresh slip. The AsyncTasks read and
 * write shared activity fields such as mSale, mSelectedIndex, mProcessUpdateAll and
 * mProgressDialog, so callers set those fields before starting a task, and when a loaded slip is
 * edited with slip logging on, the update and delete tasks hand off to TaskInsertSaleLog, which
 * refreshes the list only after writing its log rows.
 */
package dortatro.smartpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import dortatro.adapter.SaleListAdapter;
import dortatro.device.BluetoothConnect;
import dortatro.device.BluetoothService;
import dortatro.device.barcode.BarcodeScanner;
import dortatro.device.card.kis2000.Kis2000Manager;
import dortatro.device.card.kis2000.Kis2000String;
import dortatro.info.AppInfo;
import dortatro.table.CustomerTable;
import dortatro.table.ProductTable;
import dortatro.table.ReceiveTable;
import dortatro.table.SaleTable;
import dortatro.table.StorehouseTable;
import dortatro.table.VanDataTable;
import dortatro.util.RegularExpressionUtil;
import dortatro.util.StringUtil;
import dortatro.util.VATUtil;
import dortatro.util.ViewUtil;
import dortatro.util.WebUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAct extends Activity {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Each value
     * must stay distinct, because a collision would send one screen's result into another screen's
     * handler.
     */
    private final int REQUEST_CUSTOMER_SEARCH = 0;
    private final int REQUEST_STOREHOUSE_SEARCH = 1;
    private final int REQUEST_PRODUCT_SEARCH = 2;
    private final int REQUEST_SLIP_SEARCH = 3;
    private final int REQUEST_RECEIVE = 4;
    private final int REQUEST_SALEHOLD = 5;

    /**
     * NEW_SLIP_FIRST_RUN makes TaskNewSlip query the server for the POS default customer.
     * NEW_SLIP_CALL reuses the mCustomerBase already in memory, or clears the customer, without
     * querying it again.
     */
    private final int NEW_SLIP_FIRST_RUN = 0; // 실행하자 마자 호출
    private final int NEW_SLIP_CALL = 1; // 메뉴에서 호출

    // 단가 적용
    private final int USE_SALE_PRICE = 0; // 판매가격 적용
    /**
     * Passed as the AsyncTask argument of TaskInsertSale and TaskUpdateSale. USE_SPECIAL_PRICE
     * sends "1" in parameter slot 19 and USE_SALE_PRICE sends "0"; the price itself is set on
     * mSale before the task starts.
     */
    private final int USE_SPECIAL_PRICE = 1; // 특별단가 적용

    // 전표 일괄 반영
    private final int UPDATE_ALL_CUSTOMER = 0;
    /**
     * Stored in mProcessUpdateAll before TaskUpdateSaleAll starts. The task branches on that
     * field, not on its argument, so the field must be set first; only the discount mode also
     * passes a value, the percent.
     */
    private final int UPDATE_ALL_STOREHOUSE = 1;
    private final int UPDATE_ALL_DEALDATE = 2;
    private final int UPDATE_ALL_PRECENT_DISCOUNT = 3;

    // 삭제
    private final int DELETE_SELECTED = 0;
    /**
     * DELETE_SELECTED removes the line at mSelectedIndex, and DELETE_ALL removes every line of
     * mSaleList, both on the server and then locally.
     */
    private final int DELETE_ALL = 1;

    // 전표 사용 로그
    private final int SALE_LOG_UPDATE = 0;
    /**
     * Chooses which rows TaskInsertSaleLog writes. The update kinds write a before row (part 0)
     * and an after row (part 1); the delete kinds write part 2 rows only.
     */
    private final int SALE_LOG_UPDATE_ALL = 1;
    private final int SALE_LOG_DELETE = 2;
    private final int SALE_LOG_DELETE_ALL = 3;

    // 프린터 장비
    private final int DEVICE_NONE = 0;
    /**
     * Stored in mPrintDeviceSeleted by printReceipt. TaskPrintReceipt prints only in its
     * DEVICE_KIND_KIS2000 branches, so DEVICE_NONE prints nothing.
     */
    private final int DEVICE_KIND_KIS2000 = 1;

    // 영수증 출력 종류
    private final int PRINT_RECEIVE = 0;
    /**
     * After PRINT_RECEIVE the print task opens a new slip. PRINT_REISSUE reprints the loaded slip
     * and keeps it on screen.
     */
    private final int PRINT_REISSUE = 1;

    /**
     * TaskSelectSale sets RECEIVE_STATE_CANCEL when every receive row of the loaded slip carries a
     * positive cancel_flag. In that state edits, deletes, searches and holds are refused, while
     * the receive buttons stay visible so the payment can be changed.
     */
    private final int RECEIVE_STATE_NONE = 0;
    private final int RECEIVE_STATE_CANCEL = 1;

    private SharedPreferences mSharedPrefs;
    private AppInfo mAppInfo;
    /**
     * Set to 1 in initVariable and sent as the first parameter of the sale insert, edit and delete
     * calls, and also to ReceiveAct and ProductManageAct.
     */
    private int mBizMode;
    /**
     * mCustomerBase is the POS default customer, whose code comes from common settings, and
     * mCustomer is the slip's current customer. mCustomerNew holds a picked customer until the
     * task that applies it succeeds and copies it into mCustomer.
     */
    private CustomerTable mCustomerBase;
    private CustomerTable mCustomer;
    private CustomerTable mCustomerNew;
    /**
     * Same split as the customers: mStorehouseNew waits while TaskUpdateSaleAll or TaskSelectSale
     * runs, and replaces mStorehouse only on success.
     */
    private StorehouseTable mStorehouse;
    private StorehouseTable mStorehouseNew;
    /**
     * TaskNewSlip sets both from the server's CURDATE in yyyy-MM-dd form. mDealDate then changes
     * with the date picker or a loaded slip, while mToday keeps the day read by the last new slip.
     */
    private String mToday;
    private String mDealDate;
    /**
     * Receivable balance of mCustomer as returned by getAmountReceivable. After a customer change
     * it is reduced by the current slip total; see TaskUpdateSaleAll.onPostExecute.
     */
    private double mAmountReceivable;
    /**
     * Read once from common settings in initVariable. With it off, products always go in at the
     * sale price and no special-price prompts appear.
     */
    private boolean mIsUseSpecialPrice;
    /**
     * Type 2 adds an end-date check in addSaleItemNew, and other values skip that check.
     */
    private int mSpecialPriceType;
    private ArrayList<SaleTable> mSaleList; // 매출 등록 리스트
    /**
     * Filled only in TaskUpdateSaleAll.onPreExecute, by cloning, when a loaded slip is logged.
     * TaskInsertSaleLog pairs it with mSaleList by index.
     */
    private ArrayList<SaleTable> mSaleListOld; // 변경 전 매출 리스트
    /**
     * refreshSaleList recomputes these from scratch on every refresh. mAmountSum plus mTaxSum is
     * the printed subtotal, and mTotalSum is the amount charged.
     */
    private double mAmountSum;
    private double mTaxSum;
    private double mTotalSum;
    private double mTotalQnt;
    private SaleListAdapter mSaleListAdapter;
    /**
     * mSale is the line the next insert or update task sends, and it is usually the same object as
     * an entry of mSaleList. mSaleOld is a clone taken before an edit so the log can record the
     * previous values.
     */
    private SaleTable mSale;
    private SaleTable mSaleOld;
    /**
     * The product last chosen by search or scan. TaskInsertSale takes its tax mode from this
     * field, so it must describe mSale's product when an insert starts.
     */
    private ProductTable mProduct;
    private BarcodeScanner mBarcodeScanner;
    /**
     * printReceipt creates a new manager for each print, and TaskPrintReceipt.onPostExecute closes
     * it.
     */
    private Kis2000Manager mKis2000;
    /**
     * Payment record of the slip on screen. A new slip gets an empty one, so zero cash and zero
     * card are read everywhere as "not yet paid".
     */
    private ReceiveTable mReceive;
    private ProgressDialog mProgressDialog;
    /**
     * True only after TaskSelectSale loads a saved slip; cleared by a new slip, or when deletes
     * empty the list. It guards slip logging, the paid checks and the receivable redraw.
     */
    private boolean mIsLoadedSlip;
    /**
     * Fetched in a background task and copied into mAmountReceivable only in onPostExecute, so the
     * screen never shows a half-applied customer change.
     */
    private double mAmountReceivableNew;
    /**
     * Which slip-wide change TaskUpdateSaleAll applies, one of the UPDATE_ALL constants.
     */
    private int mProcessUpdateAll;
    private String mDealDateNew;
    /**
     * True while the drawer is open; onTextViewClicked ignores taps then.
     */
    private boolean mIsDrawer;
    /**
     * Row tapped in mLvSale, -1 until the first tap. The edit handlers and DELETE_SELECTED read
     * it, so it must still point at the same row when those tasks run.
     */
    private int mSelectedIndex;
    private int mPrintDeviceSeleted;
    /**
     * Whether ReceiveAct opens for cash or card. It is set before the optional receivable-only
     * confirmation, so the later call still sees it.
     */
    private int mReceiveType;
    /**
     * Copy count handed back by ReceiveAct. Zero means TaskPrintReceipt takes its counts from
     * preferences.
     */
    private int mPrintNumber;
    /**
     * Change amount handed back by ReceiveAct and printed on the receipt. It is reset to 0 when a
     * slip is loaded.
     */
    private double mReceiveChange;
    /**
     * Records whether a scanner and the broadcast receiver were started, so stopBarcodeScanner
     * only unregisters what was registered.
     */
    private boolean mIsBarcodeScanner;
    private int mReceiveState;
    /**
     * VAN data of the cash receipt and of the card approval. A non-null value makes
     * TaskPrintReceipt print the matching section and pick its copy counts.
     */
    private VanDataTable mCashVanData;
    private VanDataTable mCardVanData;
    private boolean mIsPrint;

    // 컨트롤
    private TextView mTxtCustomerName;
    private TextView mTxtCustomerTel;
    private DrawerLayout mLayoutMain;
    private ListView mLvMenu;
    private ActionBarDrawerToggle mDrawerToggle;
    private TextView mTxtStorehouseName;
    private TextView mTxtDealDate;
    private ListView mLvSale;
    private ImageButton mImgBtnScanner;
    /**
     * Rebound to the number field of whichever dialog was built last, either the line-item dialog
     * or the percent dialog. Every number handler reads this field.
     */
    private EditText mEtxtNumber;

    // 다이얼로그
    private AlertDialog.Builder mAlertDialogBuilder = null;
    private Dialog mAlertDialog = null;
    private DatePickerDialog mDateDialog = null;

    /**
     * Builds state and views, then creates the first slip only when online. Offline, no customer,
     * storehouse or date is loaded until a new slip is started from the drawer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sale);

        initVariable();
        initLayout();

        if (AppInfo.getNetwork().isConnected(this))
            new TaskNewSlip().execute(NEW_SLIP_FIRST_RUN);
    }

    /**
     * Stops the scanner so its receiver is unregistered while the activity is paused; onResume
     * starts it again.
     */
    @Override
    protected void onPause() {
        stopBarcodeScanner();

        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is consumed here, and exitAppliacation decides whether the activity
            // finishes.
            case KeyEvent.KEYCODE_BACK: {
                exitAppliacation();
                return true; // 종료는 확인 대화상자에서
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_action_bar, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home icon first; otherwise the three search items open
        // their screens in search mode.
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;

        // 1: 검색 호출
        switch (item.getItemId()) {
            case R.id.customer_search:
                startCustomerManageAct(CustomerManageAct.CALL_TYPE_SEARCH);
                return true;
            case R.id.storehouse_search:
                startStorehouseSearchAct(StorehouseManageAct.CALL_TYPE_SEARCH);
                return true;
            case R.id.product_search:
                startProductManageAct(ProductManageAct.CALL_TYPE_SEARCH);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Every result is dropped while offline, including a finished payment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (!AppInfo.getNetwork().isConnected(this))
            return;

        switch (requestCode) {
            case REQUEST_CUSTOMER_SEARCH:
                if (resultCode == RESULT_OK && intent != null) {
                    setCustomerSearchItem(intent);
                }
                break;
            case REQUEST_STOREHOUSE_SEARCH:
                if (resultCode == RESULT_OK && intent != null) {
                    setStorehouseSearchItem(intent);
                }
                break;
            case REQUEST_PRODUCT_SEARCH:
                if (resultCode == RESULT_OK && intent != null) {
                    // The product parcel is stored in mProduct first, because setProductSearchItem
                    // and TaskInsertSale read that field.
                    mProduct = (ProductTable) intent
                            .getExtras().getParcelable("product_selected_item");
                    setProductSearchItem();
                }
                break;
            case REQUEST_SLIP_SEARCH:
                if (resultCode == RESULT_OK && intent != null) {
                    // The chosen slip's payment record replaces mReceive before selectSale runs.
                    // TaskSelectSale reads the deal list number, customer, storehouse and date
                    // from it.
                    mReceive = (ReceiveTable) intent
                            .getExtras().getParcelable("slip_selected_item");
                    selectSale();
                }
                break;
            case REQUEST_RECEIVE:
                if (resultCode == RESULT_OK && intent != null) {
                    // A printed receipt needs the amounts ReceiveAct settled, so they are copied
                    // into mReceive and the print fields. Without printing, the paid slip is
                    // closed by opening a new one.
                    mIsPrint = intent.getBooleanExtra("is_receipt_print", false);
                    if (mIsPrint) {
                        mReceive.setDC(intent.getDoubleExtra("receive_dc", 0));
                        mReceive.setReceiveCash(intent.getDoubleExtra("receive_cash", 0));
                        mReceive.setReceiveCard(intent.getDoubleExtra("receive_card", 0));
                        mReceiveChange = intent.getDoubleExtra("receive_change", 0);
                        mPrintNumber = intent.getIntExtra("receipt_print_num", 0);
                        mCashVanData = intent.getParcelableExtra("cash_van_data");
                        mCardVanData = intent.getParcelableExtra("card_van_data");
                        // Printing ends in TaskNewSlip whether it works or fails, so after a
                        // payment the paid slip leaves the screen either way.
                        printReceipt(PRINT_RECEIVE);
                    } else {
                        new TaskNewSlip().execute(NEW_SLIP_CALL);
                    }
                }
                break;
            case REQUEST_SALEHOLD:
                if (resultCode == RESULT_OK && intent != null) {
                    // Same load path as a slip search: the held record becomes mReceive, and
                    // selectSale replaces the current lines.
                    mReceive = intent
                            .getExtras().getParcelable("salehold_selected_item");
                    selectSale();
                }
                break;
        }
    }

    /**
     * Applies a picked customer to the slip. mProcessUpdateAll is set first because
     * TaskUpdateSaleAll reads it. The same customer is ignored, and the confirmation appears only
     * when the slip has lines and the user has not chosen to skip it.
     */
    private void setCustomerSearchItem(Intent intent) {
        mProcessUpdateAll = UPDATE_ALL_CUSTOMER;
        mCustomerNew = (CustomerTable) intent
                .getExtras().getParcelable("customer_selected_item");
        // A matching code means there is nothing to change: no task runs, and mCustomerNew just
        // keeps the parcel.
        if (mCustomerNew.getCode().equals(mCustomer.getCode()))
            return;

        if (!mSharedPrefs.getBoolean("is_skip_modify_customer_msg", false) && mSaleList.size() != 0) {
            View view = getLayoutInflater().inflate(R.layout.inflate_checkbox_skip, (ViewGroup) findViewById(R.id.layout_root));
            final CheckBox chkSkip = (CheckBox) view.findViewById(R.id.chk_skip);

            mAlertDialogBuilder = new AlertDialog.Builder(this);
            mAlertDialogBuilder.setView(view);
            mAlertDialogBuilder.setTitle("알림");
            mAlertDialogBuilder.setMessage("현재 전표의 거래처를 변경하시겠습니까?");
            mAlertDialogBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    // The skip choice is saved only when the user confirms, so cancelling never
                    // turns the prompt off.
                    editor.putBoolean("is_skip_modify_customer_msg", chkSkip.isChecked());
                    editor.commit();

                    // The network is checked again because the dialog can stay open for a while.
                    // The direct path below relies on the check already made in onActivityResult.
                    if (AppInfo.getNetwork().isConnected(SaleAct.this))
                        new TaskUpdateSaleAll().execute();
                }
            });
            mAlertDialogBuilder.setNegativeButton("취소", null);
            mAlertDialogBuilder.show();
        } else {
            new TaskUpdateSaleAll().execute();
        }
    }

    /**
     * Storehouse counterpart of setCustomerSearchItem with its own skip preference. The codes are
     * compared with ==, and a match leaves the slip unchanged.
     */
    private void setStorehouseSearchItem(Intent intent) {
        mProcessUpdateAll = UPDATE_ALL_STOREHOUSE;
        mStorehouseNew = (StorehouseTable) intent
                .getExtras().getParcelable("storehouse_selected_item");
        if (mStorehouseNew.getCode() == mStorehouse.getCode())
            return;

        if (!mSharedPrefs.getBoolean("is_skip_modify_storehouse_msg", false) && mSaleList.size() != 0) {
            View view = getLayoutInflater().inflate(R.layout.inflate_checkbox_skip, (ViewGroup) findViewById(R.id.layout_root));
            final CheckBox chkSkip = (CheckBox) view.findViewById(R.id.chk_skip);

            mAlertDialogBuilder = new AlertDialog.Builder(this);
            mAlertDialogBuilder.setView(view);
            mAlertDialogBuilder.setTitle("알림");
            mAlertDialogBuilder.setMessage("현재 전표의 창고를 변경하시겠습니까?");
            mAlertDialogBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    editor.putBoolean("is_skip_modify_storehouse_msg", chkSkip.isChecked());
                    editor.commit();

                    if (AppInfo.getNetwork().isConnected(SaleAct.this))
                        new TaskUpdateSaleAll().execute();
                }
            });
            mAlertDialogBuilder.setNegativeButton("취소", null);
            mAlertDialogBuilder.show();
        } else {
            new TaskUpdateSaleAll().execute();
        }
    }

    /**
     * Adds a picked or scanned product. With combining on (default true), the first line with the
     * same product code gets one more unit and is resent through TaskUpdateSale; for example, a
     * line at quantity 2 becomes 3 and calVat recomputes its amounts. Otherwise a new line is
     * built.
     */
    private void setProductSearchItem() {
        if (mSaleList.size() > 0 && mSharedPrefs.getBoolean("is_combine_same_sale", true)) {
            for (int i = 0; i < mSaleList.size(); i++) {
                if (mProduct.getCode().equals(mSaleList.get(i).getPcode())) {
                    if (mIsLoadedSlip && AppInfo.getCommonSettings().isUseSlipLog()) {
                        // The clone is taken before the quantity changes, so the log's before row
                        // holds the old quantity.
                        mSaleOld = (SaleTable) mSaleList.get(i).clone();
                    }

                    mSale = mSaleList.get(i);
                    mSale.setQnt(mSale.getQnt() + 1);
                    new TaskUpdateSale().execute(USE_SALE_PRICE);
                    return;
                }
            }
        }

        addSaleItemNew();
    }

    /**
     * Builds a one-unit line from mProduct and the slip header, then chooses the price. The first
     * line carries the marker "(new)", which TaskInsertSale swaps for the server's slip number;
     * later lines copy the first line's number, so all lines stay on one slip.
     */
    private void addSaleItemNew() {
        mSale = new SaleTable();

        if (mSaleList.size() == 0) {
            mSale.setDealListNo("(new)");
        } else {
            String dealListNo = mSaleList.get(0).getDealListNo();
            mSale.setDealListNo(dealListNo);
        }

        mSale.setCode("");
        mSale.setDealDate(mDealDate);
        mSale.setCcode(mCustomer.getCode());
        mSale.setScode(mStorehouse.getCode());
        mSale.setOcode(mAppInfo.getLogin2Info().getOfficeCode());
        mSale.setPcode(mProduct.getCode());
        mSale.setPname(mProduct.getName());
        mSale.setPnorm(mProduct.getNorm());
        mSale.setQnt(1);
        mSale.setPrice(mProduct.getSaleprice());
        mSale.setDc(0);
        mSale.setRegUcode(mAppInfo.getLogin2Info().getEmployeeCode());
        mSale.setPackQnt(mProduct.getPackqnt());
        mSale.setBigo("");
        mSale.setBarcode(mProduct.getBarcode());

        // The price is decided in order: special prices off; type 2 with an end date that sorts
        // before mDealDate as a string; no special price (-1); then a prompt, or the special price
        // directly when prompts are skipped.
        if (!mIsUseSpecialPrice) { // 특별단가 사용 안함
            new TaskInsertSale().execute(USE_SALE_PRICE);
        } else if (mSpecialPriceType == 2 && !TextUtils.isEmpty(mProduct.getSpecialPriceEdate())
                && mProduct.getSpecialPriceEdate().compareTo(mDealDate) < 0) { // 특가단가 종료날짜가 거래일자보다 이전
            // This is only a notice; the line still goes in at the sale price.
            if (!mSharedPrefs.getBoolean("is_skip_special_price_msg", false)) {
                Toast.makeText(this, "특별단가 적용기간이 지났거나, 적용기간 전입니다.", Toast.LENGTH_SHORT).show();
            }
            new TaskInsertSale().execute(USE_SALE_PRICE);
        } else if (mProduct.getSpecialPrice() == -1) {
            new TaskInsertSale().execute(USE_SALE_PRICE);
        } else if (!mSharedPrefs.getBoolean("is_skip_special_price_msg", false)) { // 특가단가 사용, 특가단가 데이터 있음, 다시보지않음 false
            mAlertDialogBuilder = new AlertDialog.Builder(this);
            // Not cancelable, so one of the two buttons always decides the price; the line is left
            // unsent only if the network is down at the click.
            mAlertDialogBuilder.setCancelable(false);
            mAlertDialogBuilder.setTitle("알림");
            mAlertDialogBuilder.setMessage("특별단가 관리 품목입니다.\n특별단가["
                    + StringUtil.convertToComma(mProduct.getSpecialPrice())
                    + "]을 적용하시겠습니까?\n\n이 메시지를 숨기고 싶을 경우 환경설정-POS 설정-특별단가 확인 생략을 체크 해주시기 바랍니다.");
            mAlertDialogBuilder.setPositiveButton("예", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (AppInfo.getNetwork().isConnected(SaleAct.this)) {
                        // mSale's price changes only on "yes"; otherwise it keeps the sale price
                        // set above.
                        mSale.setPrice(mProduct.getSpecialPrice());
                        new TaskInsertSale().execute(USE_SPECIAL_PRICE);
                    }
                }
            });
            mAlertDialogBuilder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (AppInfo.getNetwork().isConnected(SaleAct.this)) {
                        new TaskInsertSale().execute(USE_SALE_PRICE);
                    }
                }
            });
            mAlertDialogBuilder.show();
        } else { // 특가단가 사용, 특가단가 데이터 있음, 다시보지않음 true
            mSale.setPrice(mProduct.getSpecialPrice());
            new TaskInsertSale().execute(USE_SPECIAL_PRICE);
        }
    }

    /**
     * mReceive already holds the picked slip. With lines on screen the user must confirm, and "no"
     * resets mReceive to an empty record instead of loading.
     */
    private void selectSale() {
        if (mSaleList.size() > 0) {
            mAlertDialogBuilder = new AlertDialog.Builder(this);
            mAlertDialogBuilder.setCancelable(false);
            mAlertDialogBuilder.setTitle("알림");
            mAlertDialogBuilder.setMessage("현재 거래를 종료하고 다른 내역을 불러오시겠습니까?\n\n현재 거래내역은 전표 검색에서 다시 불러오실 수 있습니다.");
            mAlertDialogBuilder.setPositiveButton("예", new DialogInterface.OnClickListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (AppInfo.getNetwork().isConnected(SaleAct.this))
                        new TaskSelectSale().execute();
                }
            });
            mAlertDialogBuilder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mReceive = new ReceiveTable();
                }
            });
            mAlertDialogBuilder.show();
        } else { // 등록된 매출 없음
            new TaskSelectSale().execute();
        }
    }

    /**
     * Prints only through DEVICE_KIND_KIS2000 after mKis2000 opens. Every other path (printing
     * off, no printer chosen, open failed) shows the failure toast and, for PRINT_RECEIVE, still
     * opens a new slip; "no printer chosen" shows two toasts.
     */
    private void printReceipt(int printType) {
        if (mSharedPrefs.getBoolean("is_use_printer_device", false)) {
            String device = mSharedPrefs
                    .getString("printer_kind", getResources().getString(R.string.printer_val_0));
            if (device.equals(getResources().getString(R.string.printer_val_0))) {
                mPrintDeviceSeleted = DEVICE_NONE;
                Toast.makeText(this, "영수증 프린터가 선택되지 않았습니다.", Toast.LENGTH_SHORT).show();
            } else if (device.equals(getResources().getString(R.string.printer_val_1))) {
                mPrintDeviceSeleted = DEVICE_KIND_KIS2000;
                mKis2000 = new Kis2000Manager();
                if (mKis2000.open(SaleAct.this)) {
                    new TaskPrintReceipt().execute(printType);
                    return;
                }
            }
        }

        Toast.makeText(this, "프린터 출력에 실패하였습니다.", Toast.LENGTH_SHORT).show();
        if (printType == PRINT_RECEIVE)
            new TaskNewSlip().execute(NEW_SLIP_CALL);
    }

    /**
     * Rebuilds all four totals by summing every line and colors the total red when negative, then
     * updates the list, the quantity row and the receive buttons. Example: lines with totals 3,000
     * and -5,000 show -2,000 in red.
     */
    private void refreshSaleList() {
        TextView txtTotal = (TextView) findViewById(R.id.txt_total_amount);
        mAmountSum = 0;
        mTaxSum = 0;
        mTotalSum = 0;
        mTotalQnt = 0;

        for (int i = 0; i < mSaleList.size(); i++) {
            mAmountSum = mAmountSum + mSaleList.get(i).getAmount();
            mTaxSum = mTaxSum + mSaleList.get(i).getTax();
            mTotalSum = mTotalSum + mSaleList.get(i).getTotal();
            mTotalQnt = mTotalQnt + mSaleList.get(i).getQnt();
        }

        if (mTotalSum < 0)
            txtTotal.setTextColor(getResources().getColor(R.color.red));
        else
            txtTotal.setTextColor(getResources().getColor(R.color.black));
        txtTotal.setText(StringUtil.convertToComma(mTotalSum));

        // The receivable is redrawn here only for loaded slips; a new slip shows the value
        // TaskNewSlip set.
        if (mIsLoadedSlip) {
            displayAmountReceivable();
        }

        mSaleListAdapter.notifyDataSetChanged();
        // Scrolls to the last line; with an empty list the position passed is -1.
        mLvSale.setSelection(mLvSale.getAdapter().getCount() - 1);

        setTotalQnt();
        setReceiveButton();
    }

    private void setTotalQnt() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_total_qnt);
        if (mSharedPrefs.getBoolean("is_show_total_qnt", false)) {
            layout.setVisibility(LinearLayout.VISIBLE);

            TextView txtTotalQnt = (TextView) findViewById(R.id.txt_total_qnt);
            if (mTotalQnt < 0)
                txtTotalQnt.setTextColor(getResources().getColor(R.color.red));
            else
                txtTotalQnt.setTextColor(getResources().getColor(R.color.black));
            txtTotalQnt.setText(StringUtil.convertToComma(mTotalQnt));
        } else {
            layout.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * The receive buttons show when nothing has been paid or the slip is in cancel state. A loaded
     * slip with, say, 5,000 in cash hides them and shows txt_not_enter instead.
     */
    private void setReceiveButton() {
        LinearLayout layout_receive = (LinearLayout) findViewById(R.id.layout_receive);
        TextView txtNotEnter = (TextView) findViewById(R.id.txt_not_enter);
        if (mReceiveState == RECEIVE_STATE_CANCEL) {
            layout_receive.setVisibility(LinearLayout.VISIBLE);
            txtNotEnter.setVisibility(TextView.GONE);
        } else if (mReceive.getReceiveCard() == 0 && mReceive.getReceiveCash() == 0) {
            layout_receive.setVisibility(LinearLayout.VISIBLE);
            txtNotEnter.setVisibility(TextView.GONE);
        } else {
            layout_receive.setVisibility(LinearLayout.GONE);
            txtNotEnter.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Finishes at once only when the exit prompt is skipped and the slip is empty. Lines on screen
     * always bring up the prompt, whose text then points to slip search for unpaid lines.
     */
    private void exitAppliacation() {
        if (mSharedPrefs.getBoolean("is_skip_main_exit_msg", false)
                && mSaleList.size() == 0) {
            finish();
        } else {
            String msg;
            if (mSaleList.size() == 0)
                msg = "프로그램을 종료 하시겠습니까?";
            else
                msg = "프로그램을 종료 하시겠습니까?\n\n[알림] 입금되지 않은 거래내역은 전표 검색에서 확인하실 수 있습니다.";

            mAlertDialogBuilder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(
                    R.layout.inflate_checkbox_skip,
                    (ViewGroup) findViewById(R.id.layout_root));
            final CheckBox chkSkip = (CheckBox) view
                    .findViewById(R.id.chk_skip);
            // The skip checkbox is offered only while the prompt is not yet skipped. When it is
            // skipped but lines exist, the prompt shows without it and confirming does not touch
            // the preference.
            if (!mSharedPrefs.getBoolean("is_skip_main_exit_msg", false)) {
                mAlertDialogBuilder.setView(view);
            }
            mAlertDialogBuilder.setTitle("알림");
            mAlertDialogBuilder.setMessage(msg);
            mAlertDialogBuilder.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!mSharedPrefs.getBoolean(
                                    "is_skip_main_exit_msg", false)) {
                                SharedPreferences.Editor editor = mSharedPrefs
                                        .edit();
                                editor.putBoolean("is_skip_main_exit_msg",
                                        chkSkip.isChecked());
                                editor.commit();
                            }

                            finish();
                        }
                    });
            mAlertDialogBuilder.setNegativeButton("취소", null);
            mAlertDialogBuilder.show();
        }
    }

    /**
     * Shared click handler for the slip buttons and the line-item dialog buttons. The edit buttons
     * act on mSelectedIndex and read mEtxtNumber from the line-item dialog, so they depend on
     * lvSaleListItemClick having run.
     */
    public void onButtonClicked(View v) {
        if (!AppInfo.getNetwork().isConnected(this))
            return;

        switch (v.getId()) {
            case R.id.btn_delete_all:
                deleteAll();
                break;
            case R.id.btn_dc_percent:
                discountPercent();
                break;
            case R.id.btn_dc_won:
                discountWon();
                break;
            case R.id.btn_modify_qnt:
                modifyQnt();
                break;
            case R.id.btn_modify_price:
                modifyPrice();
                break;
            case R.id.btn_del:
                deleteListItem();
                break;
            case R.id.btn_cash_payment: // 현금 입금
                startReceiveAct(ReceiveAct.CALL_TYPE_CASH);
                break;
            case R.id.btn_card_payment: // 카드 입금
                startReceiveAct(ReceiveAct.CALL_TYPE_CARD);
                break;
        }
    }

    private void deleteAll() {
        if (isValidDeleteAll()) {
            mAlertDialogBuilder = new AlertDialog.Builder(this);
            mAlertDialogBuilder.setTitle("알림");
            mAlertDialogBuilder
                    .setMessage("전표에 입력된 거래내역 전체를 삭제하시겠습니까?\n\n[주의] 삭제내역은 복구되지 않습니다.");
            mAlertDialogBuilder.setPositiveButton("예",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (AppInfo.getNetwork().isConnected(SaleAct.this))
                                new TaskDeleteSale().execute(DELETE_ALL);
                        }
                    });
            mAlertDialogBuilder.setNegativeButton("아니오", null);
            mAlertDialogBuilder.show();
        }
    }

    /**
     * Checks run in order (empty slip, already paid loaded slip, cancel state), and the first
     * match shows its toast and blocks the delete.
     */
    private boolean isValidDeleteAll() {
        if (mSaleList.size() == 0) {
            Toast.makeText(this, "전표에 삭제할 내역이 없습니다.", Toast.LENGTH_SHORT).show();
        } else if (mIsLoadedSlip
                && (mReceive.getReceiveCard() != 0 || mReceive.getReceiveCash() != 0)) {
            Toast.makeText(this, "이미 입금 완료된 거래입니다.", Toast.LENGTH_SHORT).show();
        } else if (mReceiveState == RECEIVE_STATE_CANCEL) {
            Toast.makeText(this, "결제 변경 작업만 수행 가능합니다.", Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }

        return false;
    }

    /**
     * With no lines and no receivable there is nothing to pay. With no lines but a receivable the
     * user confirms a receivable-only payment; otherwise ReceiveAct opens at once.
     */
    private void startReceiveAct(int type) {
        if (isValidPayment()) {
            if (mSaleList.size() == 0 && mAmountReceivable == 0) {
                ViewUtil.MessageBox(this, "거래내역이 없으며 전미수 금액이 0원으로 입금을 실행하실수 없습니다.");
            } else {
                mReceiveType = type;

                if (mSaleList.size() == 0) {
                    mAlertDialogBuilder = new AlertDialog.Builder(this);
                    mAlertDialogBuilder.setTitle("알림");
                    mAlertDialogBuilder
                            .setMessage("입력된 거래자료가 없습니다.\n미수금 입금 처리를 하시겠습니까?");
                    mAlertDialogBuilder.setPositiveButton("예", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startReceiveAct();
                        }
                    });
                    mAlertDialogBuilder.setNegativeButton("아니오", null);
                    mAlertDialogBuilder.show();
                } else {
                    startReceiveAct();
                }
            }
        }
    }

    /**
     * Payment needs a customer and a slip that is not yet paid. Unlike the edit paths, cancel
     * state is not checked here, so the payment of a cancelled slip can still be changed.
     */
    private boolean isValidPayment() {
        if (TextUtils.isEmpty(mCustomer.getCode())) {
            Toast.makeText(this, "거래처를 먼저 선택해주십시오.", Toast.LENGTH_SHORT).show();
        } else if (mIsLoadedSlip
                && (mReceive.getReceiveCard() != 0 || mReceive.getReceiveCash() != 0)) {
            Toast.makeText(this, "이미 입금 완료된 거래입니다.", Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }

        return false;
    }

    /**
     * Sends the slip header, totals and lines to ReceiveAct. With the receivable preference on,
     * total_sum includes the receivable: lines of 10,000 plus a receivable of 3,000 send 13,000.
     * An empty slip sends an empty deal list number and no line list.
     */
    private void startReceiveAct() {
        Intent intent = new Intent(this, ReceiveAct.class);

        if (mSaleList.size() == 0) {
            intent.putExtra("deallist_no", "");
        } else {
            intent.putExtra("deallist_no",
                    mSaleList.get(0).getDealListNo());
            intent.putParcelableArrayListExtra("sale_list", mSaleList);
        }
        intent.putExtra("dealdate", mDealDate);
        intent.putExtra("bizmode", mBizMode);
        intent.putExtra("customer_code", mCustomer.getCode());
        intent.putExtra("customer_name", mCustomer.getCompname());
        intent.putExtra("call_type", mReceiveType);
        intent.putExtra("amount_sum", mAmountSum);
        intent.putExtra("tax_sum", mTaxSum);
        if (mSharedPrefs.getBoolean("is_add_payment_amount_receivable", false)) {
            intent.putExtra("total_sum", mTotalSum + mAmountReceivable);
        } else {
            intent.putExtra("total_sum", mTotalSum);
        }

        startActivityForResult(intent, REQUEST_RECEIVE);
    }

    /**
     * Lowers the selected line's unit price by the entered percent, then asks about a special
     * price. Example: price 10,000 at 15 gives 10,000 - 1,500 = 8,500. Zero is refused with a
     * toast.
     */
    private void discountPercent() {
        if (isValidNumber()) {
            String input = mEtxtNumber.getText().toString();
            double percent = Double.valueOf(input);

            if (percent == 0) {
                Toast.makeText(this, "퍼센트 할인 오류입니다.", Toast.LENGTH_SHORT).show();
            } else {
                // The before-edit clone must be taken here, because mSale is the same object as
                // the list entry and the next lines change it in place.
                if (mIsLoadedSlip && AppInfo.getCommonSettings().isUseSlipLog()) {
                    mSaleOld = (SaleTable) mSaleList.get(mSelectedIndex).clone();
                }

                mSale = mSaleList.get(mSelectedIndex);
                double price = mSale.getPrice() - mSale.getPrice() * percent / 100;
                mSale.setPrice(price);

                checkSpecialPrice();
            }
        }
    }

    /**
     * Subtracts a fixed amount from the unit price, not from the line total. Price 1,200 less 200
     * gives 1,000 per unit, so a 3-unit line drops by 600.
     */
    private void discountWon() {
        if (isValidNumber()) {
            String input = mEtxtNumber.getText().toString();
            double won = Double.valueOf(input);

            if (won == 0) {
                Toast.makeText(this, "원 할인 오류입니다.", Toast.LENGTH_SHORT).show();
            } else {
                if (mIsLoadedSlip && AppInfo.getCommonSettings().isUseSlipLog()) {
                    mSaleOld = (SaleTable) mSaleList.get(mSelectedIndex).clone();
                }

                mSale = mSaleList.get(mSelectedIndex);
                double price = mSale.getPrice() - won;
                mSale.setPrice(price);

                checkSpecialPrice();
            }
        }
    }

    /**
     * Sets the selected line's quantity and sends it with the sale-price flag, with no
     * special-price prompt. Zero is refused.
     */
    private void modifyQnt() {
        if (isValidNumber()) {
            String input = mEtxtNumber.getText().toString();
            double qnt = Double.valueOf(input);

            if (qnt == 0) {
                Toast.makeText(this, "수량 오류입니다.", Toast.LENGTH_SHORT).show();
            } else {
                if (mIsLoadedSlip && AppInfo.getCommonSettings().isUseSlipLog()) {
                    mSaleOld = (SaleTable) mSaleList.get(mSelectedIndex).clone();
                }

                mSale = mSaleList.get(mSelectedIndex);
                mSale.setQnt(qnt);
                new TaskUpdateSale().execute(USE_SALE_PRICE);
            }
        }
    }

    /**
     * Replaces the unit price as entered. Zero is accepted, and calVat then writes zero amount,
     * tax and total.
     */
    private void modifyPrice() {
        if (isValidNumber()) {
            String input = mEtxtNumber.getText().toString();
            double price = Double.valueOf(input);

            if (mIsLoadedSlip && AppInfo.getCommonSettings().isUseSlipLog()) {
                mSaleOld = (SaleTable) mSaleList.get(mSelectedIndex).clone();
            }

            mSale = mSaleList.get(mSelectedIndex);
            mSale.setPrice(price);

            checkSpecialPrice();
        }
    }

    /**
     * Empty input shows a message box. Input accepted by regExpFloatNumber dismisses the line-item
     * dialog before the caller acts, and anything else returns false.
     */
    private boolean isValidNumber() {
        String input = mEtxtNumber.getText().toString();
        if (TextUtils.isEmpty(input)) {
            ViewUtil.MessageBox(this, "입력된 숫자가 없습니다.");
        } else if (RegularExpressionUtil.regExpFloatNumber(this, input)) {
            if (mAlertDialog != null && mAlertDialog.isShowing())
                mAlertDialog.dismiss();

            return true;
        }

        return false;
    }

    /**
     * After a price edit, asks whether to keep the new price as a special price for this customer
     * and product. The answer changes only the flag sent in slot 19, and since the dialog is not
     * cancelable, either answer sends the update.
     */
    private void checkSpecialPrice() {
        if (mIsUseSpecialPrice) {
            mAlertDialogBuilder = new AlertDialog.Builder(this);
            mAlertDialogBuilder.setCancelable(false);
            mAlertDialogBuilder.setTitle("알림");
            mAlertDialogBuilder.setMessage("입력하신 단가를 특별단가로 관리하겠습니까?\n\n특별단가로 관리할 경우, 앞으로 해당 거래처와 상품에 대해서 입력된 단가가 자동으로 입력됩니다.");
            mAlertDialogBuilder.setPositiveButton("예", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (AppInfo.getNetwork().isConnected(SaleAct.this)) {
                        new TaskUpdateSale().execute(USE_SPECIAL_PRICE);
                    }
                }
            });
            mAlertDialogBuilder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (AppInfo.getNetwork().isConnected(SaleAct.this)) {
                        new TaskUpdateSale().execute(USE_SALE_PRICE);
                    }
                }
            });
            mAlertDialogBuilder.show();
        } else {
            new TaskUpdateSale().execute(USE_SALE_PRICE);
        }
    }

    /**
     * Closes the line-item dialog first, then deletes the selected line either directly or after a
     * confirmation that has a skip option.
     */
    private void deleteListItem() {
        if (mAlertDialog != null && mAlertDialog.isShowing())
            mAlertDialog.dismiss();

        if (mSharedPrefs.getBoolean("is_skip_delete_msg", false))
            new TaskDeleteSale().execute(DELETE_SELECTED);
        else {
            View view = getLayoutInflater().inflate(
                    R.layout.inflate_checkbox_skip,
                    (ViewGroup) findViewById(R.id.layout_root));
            final CheckBox chkSkip = (CheckBox) view
                    .findViewById(R.id.chk_skip);

            mAlertDialogBuilder = new AlertDialog.Builder(this);
            mAlertDialogBuilder.setView(view);
            mAlertDialogBuilder.setTitle("알림");
            mAlertDialogBuilder
                    .setMessage("선택된 내역을 삭제하시겠습니까?\n\n[주의] 삭제내역은 복구되지 않습니다.");
            mAlertDialogBuilder.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = mSharedPrefs
                                    .edit();
                            editor.putBoolean("is_skip_delete_msg",
                                    chkSkip.isChecked());
                            editor.commit();

                            if (AppInfo.getNetwork().isConnected(SaleAct.this))
                                new TaskDeleteSale().execute(DELETE_SELECTED);
                        }
                    });

            mAlertDialogBuilder.setNegativeButton("취소", null);
            mAlertDialogBuilder.show();
        }
    }

    /**
     * The scanner button stops the scanner before starting it, so a second receiver is not
     * registered over a running one. The drawer is closed after any item.
     */
    public void onImageButtonClicked(View v) {
        // 0: 관리 화면 호출
        switch (v.getId()) {
            case R.id.imgbtn_barcode_scanner:
                stopBarcodeScanner();
                startBarcodeScanner();
                break;
            case R.id.imgbtn_settings:
                startSettingsAct();
                break;
            case R.id.imgbtn_user:
                startUserInfoAct();
                break;
            case R.id.imgbtn_customer_manage:
                startCustomerManageAct(CustomerManageAct.CALL_TYPE_MANAGE);
                break;
            case R.id.imgbtn_storehouse_manage:
                startStorehouseSearchAct(StorehouseManageAct.CALL_TYPE_MANAGE);
                break;
            case R.id.imgbtn_product_manage:
                startProductManageAct(ProductManageAct.CALL_TYPE_MANAGE);
                break;
        }

        mLayoutMain.closeDrawers();
    }

    private void startSettingsAct() {
        Intent intent = new Intent(this, SettingsAct.class);
        startActivity(intent);
    }

    private void startUserInfoAct() {
        startActivity(new Intent(this, UserInfoAct.class));
    }

    /**
     * Manage mode opens the customer screen without expecting a result. Search mode is blocked for
     * paid slips and in cancel state, and its result goes to setCustomerSearchItem.
     */
    private void startCustomerManageAct(int callType) {
        if (callType == CustomerManageAct.CALL_TYPE_MANAGE) {
            Intent intent = new Intent(SaleAct.this, CustomerManageAct.class);
            intent.putExtra("call_type", callType);
            SaleAct.this.startActivity(intent);
        } else if (mIsLoadedSlip
                && (mReceive.getReceiveCard() != 0 || mReceive.getReceiveCash() != 0)) {
            Toast.makeText(SaleAct.this, "이미 입금 완료된 거래입니다.", Toast.LENGTH_SHORT).show();
        } else if (mReceiveState == RECEIVE_STATE_CANCEL) {
            Toast.makeText(SaleAct.this, "결제 변경 작업만 수행 가능합니다.", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(SaleAct.this, CustomerManageAct.class);
            intent.putExtra("call_type", callType);
            SaleAct.this.startActivityForResult(intent, REQUEST_CUSTOMER_SEARCH);
        }
    }

    /**
     * Search mode also needs a customer first; a storehouse result goes to
     * setStorehouseSearchItem.
     */
    private void startStorehouseSearchAct(int callType) {
        if (callType == StorehouseManageAct.CALL_TYPE_MANAGE) {
            Intent intent = new Intent(SaleAct.this, StorehouseManageAct.class);
            intent.putExtra("call_type", callType);
            SaleAct.this.startActivity(intent);
        } else if (TextUtils.isEmpty(mCustomer.getCode())) {
            Toast.makeText(SaleAct.this, "거래처를 먼저 선택해주십시오.", Toast.LENGTH_SHORT).show();
        } else if (mIsLoadedSlip
                && (mReceive.getReceiveCard() != 0 || mReceive.getReceiveCash() != 0)) {
            Toast.makeText(SaleAct.this, "이미 입금 완료된 거래입니다.", Toast.LENGTH_SHORT).show();
        } else if (mReceiveState == RECEIVE_STATE_CANCEL) {
            Toast.makeText(SaleAct.this, "결제 변경 작업만 수행 가능합니다.", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(SaleAct.this, StorehouseManageAct.class);
            intent.putExtra("call_type", callType);
            SaleAct.this.startActivityForResult(intent, REQUEST_STOREHOUSE_SEARCH);
        }
    }

    /**
     * Both modes pass the slip's storehouse, customer, mode and deal date. Only search mode
     * expects a result, which comes back as REQUEST_PRODUCT_SEARCH.
     */
    private void startProductManageAct(int callType) {
        if (callType == ProductManageAct.CALL_TYPE_MANAGE) {
            Intent intent = new Intent(SaleAct.this, ProductManageAct.class);
            intent.putExtra("call_type", callType);
            intent.putExtra("storehouse_code", mStorehouse.getCode());
            intent.putExtra("customer_code", mCustomer.getCode());
            intent.putExtra("biz_mode", mBizMode);
            intent.putExtra("dealdate", mDealDate);
            startActivity(intent);
        } else if (TextUtils.isEmpty(mCustomer.getCode())) {
            Toast.makeText(SaleAct.this, "거래처를 먼저 선택해주십시오.", Toast.LENGTH_SHORT).show();
        } else if (mIsLoadedSlip
                && (mReceive.getReceiveCard() != 0 || mReceive.getReceiveCash() != 0)) {
            Toast.makeText(SaleAct.this, "이미 입금 완료된 거래입니다.", Toast.LENGTH_SHORT).show();
        } else if (mReceiveState == RECEIVE_STATE_CANCEL) {
            Toast.makeText(SaleAct.this, "결제 변경 작업만 수행 가능합니다.", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(SaleAct.this, ProductManageAct.class);
            intent.putExtra("call_type", callType);
            intent.putExtra("storehouse_code", mStorehouse.getCode());
            intent.putExtra("customer_code", mCustomer.getCode());
            intent.putExtra("biz_mode", mBizMode);
            intent.putExtra("dealdate", mDealDate);
            SaleAct.this.startActivityForResult(intent, REQUEST_PRODUCT_SEARCH);
        }
    }

    /**
     * Starts a new slip, asking first when lines exist unless the prompt is skipped. TaskNewSlip
     * only clears the local list, so lines already sent stay on the server.
     */
    private void getNewSlip() {
        boolean isSkip = mSharedPrefs.getBoolean("is_skip_newslip_msg", false);
        if (!isSkip && mSaleList.size() != 0) {
            View view = getLayoutInflater().inflate(R.layout.inflate_checkbox_skip, (ViewGroup) findViewById(R.id.layout_root));
            final CheckBox chkSkip = (CheckBox) view.findViewById(R.id.chk_skip);

            mAlertDialogBuilder = new AlertDialog.Builder(SaleAct.this);
            mAlertDialogBuilder.setView(view);
            mAlertDialogBuilder.setTitle("알림");
            mAlertDialogBuilder.setMessage("현재 진행중인 거래가 있습니다.\n\n중지하고 새 매출을 입력하시겠습니까?");
            mAlertDialogBuilder.setPositiveButton("예", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    editor.putBoolean("is_skip_newslip_msg", chkSkip.isChecked());
                    editor.commit();

                    if (AppInfo.getNetwork().isConnected(SaleAct.this))
                        new TaskNewSlip().execute(NEW_SLIP_CALL);
                }
            });
            mAlertDialogBuilder.setNegativeButton("아니오", null);
            mAlertDialogBuilder.show();
        } else {
            new TaskNewSlip().execute(NEW_SLIP_CALL);
        }
    }

    /**
     * Passes the current customer, mToday and the current slip number to the slip search. The
     * picked slip comes back as REQUEST_SLIP_SEARCH.
     */
    private void startSlipManageAct() {
        Intent intent = new Intent(this, SlipSearchAct.class);
        intent.putExtra("customer_code", mCustomer.getCode());
        intent.putExtra("customer_name", mCustomer.getCompname());
        intent.putExtra("today", mToday);
        String dealListNo = "";
        if (mSaleList.size() > 0) {
            dealListNo = mSaleList.get(0).getDealListNo();
        }
        intent.putExtra("deallist_no", dealListNo);
        startActivityForResult(intent, REQUEST_SLIP_SEARCH);
    }

    /**
     * Sets the mode before the checks, then asks for a percent in a dialog whose field becomes
     * mEtxtNumber; isValidNumber and the parse below both read that field.
     */
    private void totalPercentDiscount() {
        mProcessUpdateAll = UPDATE_ALL_PRECENT_DISCOUNT;
        if (mIsLoadedSlip && (mReceive.getReceiveCard() != 0 || mReceive.getReceiveCash() != 0)) {
            Toast.makeText(this, "이미 입금 완료된 거래입니다.", Toast.LENGTH_SHORT).show();
        } else if (mReceiveState == RECEIVE_STATE_CANCEL) {
            Toast.makeText(this, "결제 변경 작업만 수행 가능합니다.", Toast.LENGTH_SHORT).show();
        } else if (mSaleList.size() == 0) {
            Toast.makeText(this, "전표에 내역이 없습니다.", Toast.LENGTH_SHORT).show();
        } else {
            View view = getLayoutInflater().inflate(R.layout.inflate_edittext_number, (ViewGroup) findViewById(R.id.layout_root));
            mEtxtNumber = (EditText) view.findViewById(R.id.etxt_number);

            mAlertDialogBuilder = new AlertDialog.Builder(this);
            mAlertDialogBuilder.setView(view);
            mAlertDialogBuilder.setTitle("알림");
            mAlertDialogBuilder.setMessage("전체% 할인율을 입력하세요.");
            mAlertDialogBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isValidNumber() && AppInfo.getNetwork().isConnected(SaleAct.this)) {
                        double percent = Double.valueOf(mEtxtNumber.getText().toString());
                        // The percent is the only value passed as the task argument, and the task
                        // reads it only in UPDATE_ALL_PRECENT_DISCOUNT mode.
                        new TaskUpdateSaleAll().execute(percent);
                    }
                }
            });
            mAlertDialogBuilder.setNegativeButton("취소", null);
            mAlertDialogBuilder.show();
        }
    }

    /**
     * With lines, confirming parks them as a hold. With an empty slip the same action opens the
     * hold list so a parked sale can be loaded back.
     */
    private void saleHold() {
        if (mIsLoadedSlip
                && (mReceive.getReceiveCard() != 0 || mReceive.getReceiveCash() != 0)) {
            Toast.makeText(this, "이미 입금 완료된 거래입니다.", Toast.LENGTH_SHORT).show();
        } else if (mReceiveState == RECEIVE_STATE_CANCEL) {
            Toast.makeText(this, "결제 변경 작업만 수행 가능합니다.", Toast.LENGTH_SHORT).show();
        } else if (mSaleList.size() > 0) {
            mAlertDialogBuilder = new AlertDialog.Builder(this);
            mAlertDialogBuilder.setTitle("알림");
            mAlertDialogBuilder.setMessage("현재 진행중인 거래를 보류하시겠습니까?");
            mAlertDialogBuilder.setPositiveButton("예", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (AppInfo.getNetwork().isConnected(SaleAct.this))
                        new TaskInsertSaleHold().execute();
                }
            });
            mAlertDialogBuilder.setNegativeButton("아니오", null);
            mAlertDialogBuilder.show();
        } else {
            Intent intent = new Intent(this, SaleholdAct.class);
            intent.putExtra("today", mToday);
            startActivityForResult(intent, REQUEST_SALEHOLD);
        }
    }

    /**
     * New slips have no saved payment, so a reissue is allowed only for loaded slips.
     */
    private void printReceiptReissue() {
        if (!mIsLoadedSlip) {
            Toast.makeText(this, "신규 전표는 영수증 재발행이 실행되지 않습니다.", Toast.LENGTH_SHORT).show();
        } else {
            printReceipt(PRINT_REISSUE);
        }
    }

    /**
     * Taps on the header texts are ignored while the drawer is open.
     */
    public void onTextViewClicked(View v) {
        if (mIsDrawer)
            return;

        switch (v.getId()) {
            case R.id.txt_customer_name:
                startCustomerDetailAct();
                break;
            case R.id.txt_storehouse_name:
                startStorehouseDetailAct();
                break;
            case R.id.txt_date:
                modifySlipDate();
                break;
        }
    }

    private void startCustomerDetailAct() {
        Intent intent = new Intent(this, CustomerDetailAct.class);
        intent.putExtra("ccode", mCustomer.getCode());
        startActivity(intent);
    }

    private void startStorehouseDetailAct() {
        startActivity(new Intent(this, StorehouseDetailAct.class));
    }

    /**
     * Reads year, month and day from fixed positions of the date text (yyyy-MM-dd). The month is
     * reduced by one because DatePickerDialog counts months from 0.
     */
    private void modifySlipDate() {
        if (mIsLoadedSlip && (mReceive.getReceiveCard() != 0 || mReceive.getReceiveCash() != 0)) {
            Toast.makeText(this, "이미 입금 완료된 거래입니다.", Toast.LENGTH_SHORT).show();
        } else if (mReceiveState == RECEIVE_STATE_CANCEL) {
            Toast.makeText(this, "결제 변경 작업만 수행 가능합니다.", Toast.LENGTH_SHORT).show();
        } else {
            TextView txtDate = (TextView) findViewById(R.id.txt_date);
            int year = Integer.parseInt(txtDate.getText().toString().substring(0, 4));
            int month = Integer.parseInt(txtDate.getText().toString().substring(5, 7)) - 1;
            int day = Integer.parseInt(txtDate.getText().toString().substring(8, 10));

            // A previous picker is dismissed so only one is open at a time.
            if (mDateDialog != null)
                mDateDialog.dismiss();
            mDateDialog = new DatePickerDialog(this, onDateSet, year, month, day);
            mDateDialog.setTitle("일자 변경");
            mDateDialog.show();
        }
    }

    /**
     * Turns the picked date back into yyyy-MM-dd, adding the month offset back, so month index 0
     * becomes "01". An unchanged date does nothing; otherwise the change goes through
     * TaskUpdateSaleAll in UPDATE_ALL_DEALDATE mode.
     */
    private DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            mProcessUpdateAll = UPDATE_ALL_DEALDATE;
            mDealDateNew = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, monthOfYear + 1,
                    dayOfMonth);

            if (!mDealDateNew.equals(mDealDate)) {
                if (!mSharedPrefs.getBoolean("is_skip_modify_dealdate_msg", false)
                        && mSaleList.size() != 0) {
                    displayDealDateMsg();
                } else {
                    if (AppInfo.getNetwork().isConnected(SaleAct.this))
                        new TaskUpdateSaleAll().execute();
                }
            }
        }
    };

    /**
     * Line amounts come from price times quantity, split by VATUtil using the customer's and the
     * product's tax modes. A zero product gets all zeros without calling VATUtil. Example: price
     * 1,500 and quantity 4 pass 6,000.
     */
    private void calVat(SaleTable sale, CustomerTable customer, ProductTable product) {
        double total = sale.getPrice() * sale.getQnt();
        if (total == 0) {
            sale.setAmount(0);
            sale.setTax(0);
            sale.setTotal(0);
        } else {
            VATUtil result = new VATUtil(total, customer.getTaxmode(), product.getTaxmode());
            sale.setAmount(result.getAmount());
            sale.setTax(result.getTax());
            sale.setTotal(result.getTotal());
        }
    }

    // 판매 라인의 바코드로 찾은 상품 (없으면 과세 상품)
    private ProductTable getSaleProduct(SaleTable sale) {
        // Gives the update tasks a product tax mode for lines whose product is not mProduct. It is
        // called only inside doInBackground, and the boolean result of setProductInfo is ignored.
        ProductTable product = new ProductTable();
        product.setProductInfo(SaleAct.this, sale.getBarcode(), mCustomer.getCode(), mAppInfo.getLogin2Info().getOfficeCode(),
                mStorehouse.getCode(), mBizMode, mDealDate);
        return product;
    }

    /**
     * Confirmation for a date change, shown only when the slip has lines. The skip choice is saved
     * on confirm.
     */
    private void displayDealDateMsg() {
        View view = getLayoutInflater().inflate(R.layout.inflate_checkbox_skip, (ViewGroup) findViewById(R.id.layout_root));
        final CheckBox chkSkip = (CheckBox) view.findViewById(R.id.chk_skip);

        mAlertDialogBuilder = new AlertDialog.Builder(SaleAct.this);
        mAlertDialogBuilder.setTitle("알림");
        mAlertDialogBuilder.setView(view);
        mAlertDialogBuilder.setMessage("현재 전표의 거래일자를 변경하시겠습니까?");
        mAlertDialogBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putBoolean("is_skip_modify_dealdate_msg", chkSkip.isChecked());
                editor.commit();

                if (AppInfo.getNetwork().isConnected(SaleAct.this))
                    new TaskUpdateSaleAll().execute();
            }
        });
        mAlertDialogBuilder.setNegativeButton("취소", null);
        mAlertDialogBuilder.show();
    }

    /**
     * Hides the receivable for the POS base customer when that preference is on; otherwise shows
     * it, in red when negative.
     */
    private void displayAmountReceivable() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_amount_receivable);
        TextView txtAmount = (TextView) findViewById(R.id.txt_amount_receivable);

        if (mCustomer.getCode().equals(mCustomerBase.getCode())
                && mSharedPrefs.getBoolean("is_hide_base_customer_receivable", false)) {
            layout.setVisibility(LinearLayout.GONE);
        } else {
            layout.setVisibility(LinearLayout.VISIBLE);
            if (mAmountReceivable < 0)
                txtAmount.setTextColor(getResources().getColor(R.color.red));
            else
                txtAmount.setTextColor(getResources().getColor(R.color.black));
            txtAmount.setText(StringUtil.convertToComma(mAmountReceivable));
        }
    }

    /**
     * Sets the slip fields to empty objects, empty strings or zero. mCashVanData and mCardVanData
     * start null, so no approval section is printed until payment data arrives.
     */
    private void initVariable() {
        mSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(SaleAct.this);
        mAppInfo = (AppInfo) getApplication();
        mBizMode = 1;

        mCustomerBase = new CustomerTable();
        // Only the code is known here; TaskNewSlip fills in the rest of the base customer on the
        // first run.
        mCustomerBase.setCode(AppInfo.getCommonSettings().getPosBaseCcode());
        mCustomer = new CustomerTable();
        mCustomerNew = new CustomerTable();

        mStorehouse = new StorehouseTable();
        mStorehouseNew = new StorehouseTable();

        mToday = "";
        mDealDate = "";
        mDealDateNew = "";

        mReceiveType = ReceiveAct.CALL_TYPE_CASH;
        mReceiveState = RECEIVE_STATE_NONE;

        mAmountReceivable = 0;
        mAmountReceivableNew = 0;
        mAmountSum = 0;
        mTaxSum = 0;
        mTotalSum = 0;

        mIsUseSpecialPrice = AppInfo.getCommonSettings().isUseSpecialPrice();
        mSpecialPriceType = AppInfo.getCommonSettings().getSpecialPriceType();

        mSaleList = new ArrayList<>();
        mSaleListOld = new ArrayList<>();
        // The adapter wraps mSaleList itself, so the list must be changed in place (clear, add,
        // remove) and never replaced with a new list.
        mSaleListAdapter = new SaleListAdapter(this, R.layout.list_item_sale, mSaleList);
        mSelectedIndex = -1;

        mProduct = new ProductTable();
        mSale = new SaleTable();
        mSaleOld = new SaleTable();
        mReceive = new ReceiveTable();
        mReceiveChange = 0;
        mPrintNumber = 0;

        mCashVanData = null;
        mCardVanData = null;
    }

    /**
     * Wires the drawer, the menu and the header views. It must run after initVariable, because the
     * sale adapter and the login info come from there.
     */
    private void initLayout() {
        mProgressDialog = new ProgressDialog(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        mLayoutMain = (DrawerLayout) findViewById(R.id.layout_main);
        // The toggle keeps mIsDrawer in step with the drawer and swaps the action bar title.
        mDrawerToggle = new ActionBarDrawerToggle(this, mLayoutMain,
                R.drawable.ic_drawer, R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(R.string.app_name);
                mIsDrawer = false;
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(R.string.menu);
                mIsDrawer = true;
            }
        };

        mLayoutMain.setDrawerListener(mDrawerToggle);
        mLvMenu = (ListView) findViewById(R.id.drawer_list);
        // The order of R.array.menu_items must match the positions handled in
        // DrawerItemClickListener.
        mLvMenu.setAdapter(new ArrayAdapter<>(this, R.layout.list_item_drawer,
                getResources().getStringArray(R.array.menu_items)));
        mLvMenu.setOnItemClickListener(new DrawerItemClickListener());

        TextView txtMenuUser = (TextView) findViewById(R.id.txt_menu_user);
        txtMenuUser.setText(mAppInfo.getLogin2Info().getEmployeeName());

        TextView txtMenuOffice = (TextView) findViewById(R.id.txt_menu_office);
        txtMenuOffice.setText(mAppInfo.getLogin2Info().getOfficeName());

        mTxtCustomerName = (TextView) findViewById(R.id.txt_customer_name);
        mTxtCustomerTel = (TextView) findViewById(R.id.txt_customer_tel);
        mTxtStorehouseName = (TextView) findViewById(R.id.txt_storehouse_name);
        mTxtDealDate = (TextView) findViewById(R.id.txt_date);
        mLvSale = (ListView) findViewById(R.id.lv_sale);
        mLvSale.setOnItemClickListener(lvSaleListItemClick);
        mLvSale.setAdapter(mSaleListAdapter);

        mImgBtnScanner = (ImageButton) findViewById(R.id.imgbtn_barcode_scanner);
    }

    /**
     * Opens the edit dialog for a tapped line unless the slip is paid or cancelled. The title is
     * the row number plus optional name, quantity and price joined with " / "; with all three on,
     * row 0 for "Milk" at 2 units of 900 reads "1. Milk / 2.0 / 900.0".
     */
    private AdapterView.OnItemClickListener lvSaleListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v,
                                int position, long id) {
            if(mIsLoadedSlip && (mReceive.getReceiveCard() != 0 || mReceive.getReceiveCash() != 0)) {
                Toast.makeText(SaleAct.this, "이미 입금 완료된 거래입니다.", Toast.LENGTH_SHORT).show();
                return;
            } else if (mReceiveState == RECEIVE_STATE_CANCEL) {
                Toast.makeText(SaleAct.this, "결제 변경 작업만 수행 가능합니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            View view = getLayoutInflater().inflate(
                    R.layout.inflate_sale_list_item,
                    (ViewGroup) findViewById(R.id.layout_root));
            mEtxtNumber = (EditText) view.findViewById(R.id.etxt_number);

            // Stored for the edit and delete handlers, which run later from the dialog buttons.
            mSelectedIndex = position;
            String title = (mSelectedIndex + 1) + ". ";
            String titleContent = "";
            if (mSharedPrefs.getBoolean("is_show_main_dialog_title_pname", true)) {
                titleContent = titleContent + mSaleList.get(position).getPname();
            }
            if (mSharedPrefs.getBoolean("is_show_main_dialog_title_qnt", false)) {
                if (TextUtils.isEmpty(titleContent)) {
                    titleContent = titleContent + mSaleList.get(position).getQnt();
                } else {
                    titleContent = titleContent + " / " + mSaleList.get(position).getQnt();
                }
            }
            if (mSharedPrefs.getBoolean("is_show_main_dialog_title_price", false)) {
                if (TextUtils.isEmpty(titleContent)) {
                    titleContent = titleContent + mSaleList.get(position).getPrice();
                } else {
                    titleContent = titleContent + " / " + mSaleList.get(position).getPrice();
                }
            }

            mAlertDialogBuilder = new AlertDialog.Builder(SaleAct.this);
            mAlertDialogBuilder.setTitle(title + titleContent);
            mAlertDialogBuilder.setView(view);
            mAlertDialogBuilder.setNegativeButton("취소", null);
            mAlertDialog = mAlertDialogBuilder.create();
            mAlertDialog.show();

            // Finds the platform's title and divider views by resource name so they can be
            // recolored. This works only after show(), because the dialog's views do not exist
            // before then.
            int textViewId = mAlertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView textView = (TextView) mAlertDialog.findViewById(textViewId);
            textView.setTextColor(getResources().getColor(R.color.blue));
            textView.setTextSize(18);

            int dividerId = mAlertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View dividerView = mAlertDialog.findViewById(dividerId);
            dividerView.setBackgroundColor(getResources().getColor(R.color.blue));
        }
    };

    /**
     * Restarts the scanner stopped in onPause and redraws the quantity row, whose preference may
     * have changed in settings.
     */
    @Override
    protected void onResume() {
        startBarcodeScanner();
        setTotalQnt();

        super.onResume();
    }

    /**
     * Only hides the button when scanning is off or no scanner kind is chosen. Otherwise each
     * bonded device whose name starts with the configured kind gets a scanner connected to its
     * address, and the receiver is registered for "pos.barcodescanner".
     */
    private void startBarcodeScanner() {
        boolean isUseBarcodeScanner = mSharedPrefs.getBoolean("is_use_barcode_scanner", false);
        String none = getResources().getString(R.string.barcode_scanner_val_0);
        String barcodeScanner = mSharedPrefs.getString("barcode_scanner_kind", none);
        if (!isUseBarcodeScanner || barcodeScanner.equals(none)) {
            mImgBtnScanner.setVisibility(ImageButton.GONE);
            return;
        }

        mImgBtnScanner.setVisibility(ImageButton.VISIBLE);
        if (BluetoothConnect.isServiceable(this)) {
            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName() != null && device.getName().startsWith(barcodeScanner)) {
                    mBarcodeScanner = new BarcodeScanner(this);
                    mBarcodeScanner.start();
                    mBarcodeScanner.connect(device.getAddress());

                    IntentFilter filter = new IntentFilter();
                    filter.addAction("pos.barcodescanner");
                    registerReceiver(barcodeScannerReceive, filter);
                    mIsBarcodeScanner = true;
                }
            }
        }
    }

    /**
     * Reads the same preferences, so a scanner is stopped only when scanning is still configured
     * and one was started.
     */
    private void stopBarcodeScanner() {
        boolean isUseBarcodeScanner = mSharedPrefs.getBoolean("is_use_barcode_scanner", false);
        String none = getResources().getString(R.string.barcode_scanner_val_0);
        String barcodeScanner = mSharedPrefs.getString("barcode_scanner_kind", none);

        if (isUseBarcodeScanner && !barcodeScanner.equals(none)
                && mIsBarcodeScanner) {
            mBarcodeScanner.stop();
            unregisterReceiver(barcodeScannerReceive);
            mIsBarcodeScanner = false;
        }
    }

    /**
     * Only MESSAGE_READ broadcasts are used. Their text is treated as a barcode and looked up when
     * online.
     */
    BroadcastReceiver barcodeScannerReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int msgwhat = intent.getIntExtra("msgwhat", 0);
            switch (msgwhat) {
                case BluetoothService.MESSAGE_READ:
                    String readMessage = intent.getStringExtra("msgdata");
                    if (!TextUtils.isEmpty(readMessage) && AppInfo.getNetwork().isConnected(SaleAct.this)) {
                        new TaskBarcodeScanner().execute(readMessage);
                    }
                    break;
            }
        }
    };

    /**
     * Positions follow R.array.menu_items. Every action needs the network, and the drawer closes
     * only when online.
     */
    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (AppInfo.getNetwork().isConnected(SaleAct.this)) {
                switch (position) {
                    case 0: // 새전표 등록
                        getNewSlip();
                        break;
                    case 1: // 전표 검색
                        startSlipManageAct();
                        break;
                    case 2: // 전체 매출 할인율
                        totalPercentDiscount();
                        break;
                    case 3: // 계산 보류
                        saleHold();
                        break;
                    case 4: // 영수증 재발행
                        printReceiptReissue();
                        break;
                    default:
                        Toast.makeText(SaleAct.this, "항목 선택 오류입니다.", Toast.LENGTH_SHORT).show();
                        break;
                }

                mLayoutMain.closeDrawers();
            }
        }
    }

    /**
     * Creates an empty slip. It reads the server date, settles the customer according to the mode,
     * and loads the customer's receivable and the employee's storehouse name, then clears the list
     * on the UI thread; any failure offers to close the app.
     */
    private class TaskNewSlip extends AsyncTask<Integer, Void, Boolean> {
        private String mErrorMsg;

        @Override
        protected void onPreExecute() {
            mErrorMsg = "";

            mProgressDialog = ViewUtil.GetProgressDialogSetting(SaleAct.this, "신규 등록중입니다.");
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            int status = params[0];
            String query;
            JSONObject jobject;

            // The server's date, not the device clock, sets both mToday and mDealDate.
            String today = WebUtil.getStringSql("SELECT DATE_FORMAT(CURDATE(),'%Y-%m-%d');");
            if (today == null) {
                mErrorMsg = "거래일자 정보를 가져오는 중 오류가 발생하였습니다.";
                return false;
            }
            mToday = today;
            mDealDate = today;

            if (status == NEW_SLIP_FIRST_RUN) {
                // A customer set in preferences (pos_ccode) takes precedence over the base code
                // from settings. The preference path also requires a visible customer that belongs
                // to this office or is marked shared, and the code is bound as a query parameter.
                if (!TextUtils.isEmpty(mSharedPrefs.getString("pos_ccode", "")) || !TextUtils.isEmpty(mCustomerBase.getCode())) { // 환경설정에서 거래처 입력, 포스 기본 거래처 조회됨
                    query = "SELECT code, code2, ocode, compname, "
                            + "compalias, ceoname,  compsn, telno1, fax, hpno, email, taxmode "
                            + " FROM customer ";
                    String ccode = mSharedPrefs.getString("pos_ccode", "");
                    if (!TextUtils.isEmpty(ccode)) {
                        query += " WHERE code = ?";
                        query += " AND hidden = 0 ";
                        query += " AND ( ocode = "
                                + mAppInfo.getLogin2Info().getOfficeCode() + " OR custshare = 1 ) ";
                    } else { // 포스 기본 거래처 조회
                        ccode = mCustomerBase.getCode();
                        query += " WHERE code = ?";
                    }
                    jobject = WebUtil.getJSONObjectSql(query, ccode);
                    // A missing record or field leaves mCustomerBase and mCustomer as they were,
                    // so the slip can start with no customer.
                    if (jobject == null || !jobject.has("code")
                            || !jobject.has("code2") || !jobject.has("ocode")
                            || !jobject.has("compname") || !jobject.has("compalias")
                            || !jobject.has("ceoname") || !jobject.has("compsn")
                            || !jobject.has("telno1") || !jobject.has("fax")
                            || !jobject.has("hpno") || !jobject.has("email")
                            || !jobject.has("taxmode")) {
                        // 실행X
                    } else {
                        try {
                            mCustomerBase.setCode(jobject.getString("code"));
                            mCustomerBase.setCode2(jobject.getString("code2"));
                            mCustomerBase.setOcode(jobject.getInt("ocode"));
                            mCustomerBase.setCompname(jobject.getString("compname"));
                            mCustomerBase.setCompalias(jobject.getString("compalias"));
                            mCustomerBase.setCeoname(jobject.getString("ceoname"));
                            mCustomerBase.setCompsn(jobject.getString("compsn"));
                            mCustomerBase.setTelno(jobject.getString("telno1"));
                            mCustomerBase.setFax(jobject.getString("fax"));
                            mCustomerBase.setHpno(jobject.getString("hpno"));
                            mCustomerBase.setEmail(jobject.getString("email"));
                            mCustomerBase.setTaxmode(jobject.getInt("taxmode"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mErrorMsg = "포스 기본 거래처 정보를 가져오는 중 오류가 발생하였습니다.";
                            return false;
                        }

                        // A clone, so changing the slip's customer never changes the base customer
                        // kept for later slips.
                        mCustomer = (CustomerTable) mCustomerBase.clone();
                    }
                }
            } else if (status == NEW_SLIP_CALL) {
                // With is_keep_customer_new_slip on, the previous slip's customer carries over
                // unchanged.
                if (!mSharedPrefs.getBoolean("is_keep_customer_new_slip", false)) {
                    if (TextUtils.isEmpty(mSharedPrefs.getString("pos_ccode", "")) && TextUtils.isEmpty(mCustomerBase.getCode())) {
                        mCustomer = new CustomerTable();
                    } else { // 환경설정에서 거래처 입력, 포스 기본 거래처 조회됨
                        mCustomer = (CustomerTable) mCustomerBase.clone();
                    }
                }
            }

            // With no customer there is no receivable lookup, and the balance is zero.
            if (!TextUtils.isEmpty(mCustomer.getCode())) {
                mAmountReceivable = mCustomer.getAmountReceivable(mBizMode, mDealDate);
            } else {
                mAmountReceivable = 0;
            }

            // The storehouse is always the logged-in employee's. An empty name counts as failure
            // and aborts the slip.
            query = "SELECT name FROM storehouse WHERE code = "
                    + mAppInfo.getLogin2Info().getEmployeeStoreHouseCode();
            String storehouseName = WebUtil.getStringSql(query);
            if (storehouseName == null || TextUtils.isEmpty(storehouseName)) {
                mErrorMsg = "창고 정보를 가져오는 중 오류가 발생하였습니다.";
                return false;
            } else {
                mStorehouse.setCode(mAppInfo.getLogin2Info().getEmployeeStoreHouseCode());
                mStorehouse.setName(storehouseName);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ViewUtil.CloseProgressDialog(mProgressDialog);

            // The confirm button closes the activity; cancel keeps it open with the old state.
            if (!result) {
                mAlertDialogBuilder = new AlertDialog.Builder(SaleAct.this);
                mAlertDialogBuilder.setTitle("알림");
                mAlertDialogBuilder
                        .setMessage("신규등록 오류로 프로그램을 종료합니다.\n\n오류 내용 : "
                                + mErrorMsg);
                mAlertDialogBuilder.setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        });
                mAlertDialogBuilder.setNegativeButton("취소", null);
                mAlertDialogBuilder.show();
            } else {
                // mReceive and mReceiveState must be reset before refreshSaleList, because
                // setReceiveButton reads them; mIsLoadedSlip false keeps refreshSaleList from
                // redrawing the receivable again.
                mReceive = new ReceiveTable();

                mTxtCustomerName.setText(mCustomer.getCompname());
                mTxtCustomerTel.setText(mCustomer.getTelno());
                mTxtStorehouseName.setText(mStorehouse.getName());
                mTxtDealDate.setText(mDealDate);
                displayAmountReceivable();

                mSaleList.clear();
                mIsLoadedSlip = false;
                mReceiveState = RECEIVE_STATE_NONE;
                refreshSaleList();

                Toast.makeText(SaleAct.this, "신규 등록을 생성하였습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the saved slip named by mReceive: a changed customer and storehouse, the lines, any
     * card or cash approval data, and the cancel state. Results go into mLoadedList and the New
     * fields and are copied into the activity on the UI thread.
     */
    private class TaskSelectSale extends AsyncTask<Void, Void, Boolean> {
        private final ArrayList<SaleTable> mLoadedList = new ArrayList<>(); // UI 스레드에서 mSaleList로 교체

        @Override
        protected void onPreExecute() {
            mProgressDialog = ViewUtil.GetProgressDialogSetting(SaleAct.this,
                    "전표를 불러오는 중입니다.");
            mProgressDialog.show();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Boolean doInBackground(Void... params) {
            String query;
            JSONArray jArray;

            // The receivable of a switched customer is taken as of mToday, not as of the slip's
            // date.
            if (!mReceive.getCustomerCode().equals(mCustomer.getCode())) { // 거래처 변경
                mCustomerNew = new CustomerTable();
                // A customer or storehouse that cannot be loaded fails the whole load.
                if (!mCustomerNew.setCustomerInfo(mReceive.getCustomerCode(), mBizMode)) {
                    return false;
                }

                mAmountReceivableNew = mCustomerNew.getAmountReceivable(mBizMode, mToday);
            }
            if (mReceive.getStorehousecode() != mStorehouse.getCode()) { // 창고 변경
                mStorehouseNew = new StorehouseTable();
                if (!mStorehouseNew.setStorehouseInfo(mReceive.getStorehousecode())) {
                    return false;
                }
            }

            query = "SELECT a.*, b.bcode barcode ";
            query += " FROM sale a ";
            query += " INNER JOIN product_m b ON b.code = a.pcode";
            query += " WHERE a.deallistno = '" + mReceive.getDealListNo() + "' ";
            jArray = WebUtil.getJSONArraySql(query);
            // Without lines the slip cannot be shown, so the task fails.
            if (jArray == null || jArray.length() == 0) {
                return false;
            } else {
                try {
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jobject = jArray.getJSONObject(i);
                        SaleTable sale = new SaleTable();

                        // Each column is copied only when present; missing columns keep the
                        // SaleTable defaults.
                        if (jobject.has("code")) {
                            sale.setCode(jobject.getString("code"));
                        }
                        if (jobject.has("dealdate")) {
                            sale.setDealDate(jobject.getString("dealdate"));
                        }
                        if (jobject.has("ccode")) {
                            sale.setCcode(jobject.getString("ccode"));
                        }
                        if (jobject.has("scode")) {
                            sale.setScode(jobject.getInt("scode"));
                        }
                        if (jobject.has("ocode")) {
                            sale.setOcode(jobject.getInt("ocode"));
                        }
                        if (jobject.has("deallistno")) {
                            sale.setDealListNo(jobject.getString("deallistno"));
                        }
                        if (jobject.has("pcode")) {
                            sale.setPcode(jobject.getString("pcode"));
                        }
                        if (jobject.has("pname")) {
                            sale.setPname(jobject.getString("pname"));
                        }
                        if (jobject.has("pnorm")) {
                            sale.setPnorm(jobject.getString("pnorm"));
                        }
                        if (jobject.has("qnt")) {
                            sale.setQnt(jobject.getDouble("qnt"));
                        }
                        if (jobject.has("price")) {
                            sale.setPrice(jobject.getDouble("price"));
                        }
                        if (jobject.has("amount")) {
                            sale.setAmount(jobject.getDouble("amount"));
                        }
                        if (jobject.has("tax")) {
                            sale.setTax(jobject.getDouble("tax"));
                        }
                        if (jobject.has("dc")) {
                            sale.setDc(jobject.getDouble("dc"));
                        }
                        if (jobject.has("total")) {
                            sale.setTotal(jobject.getDouble("total"));
                        }
                        if (jobject.has("regucode")) {
                            sale.setRegUcode(jobject.getString("regucode"));
                        }
                        // The server column piceqnt feeds the pack quantity.
                        if (jobject.has("piceqnt")) {
                            sale.setPackQnt(jobject.getDouble("piceqnt"));
                        }
                        if (jobject.has("prnbigo")) {
                            sale.setBigo(jobject.getString("prnbigo"));
                        }
                        if (jobject.has("barcode")) {
                            sale.setBarcode(jobject.getString("barcode"));
                        }

                        mLoadedList.add(sale);
                    }

                    // Print data from an earlier slip is cleared, so a reissue prints only this
                    // slip's approvals.
                    mReceiveChange = 0;
                    mCardVanData = null;
                    mCashVanData = null;
                    // Card approvals: the approval number is read from the slip's uncancelled
                    // type-5 receive row with non-empty fields. The VAN record is then matched
                    // with cashcard "0" for a positive card amount or "1" for a negative one.
                    if (mReceive.getReceiveCard() != 0) {
                        query = "SELECT a.bigo ";
                        query += " FROM receive a ";
                        query += " WHERE a.deallistno = '" + mReceive.getDealListNo() + "'";
                        query += " AND a.subcode <> '' AND a.subMemo <> '' AND a.bigo <> '' ";
                        query += " AND a.type = 5";
                        query += " AND a.cancel_flag = 0 ";
                        String cardAuthNumber = WebUtil.getStringSql(query);

                        if (cardAuthNumber != null && !TextUtils.isEmpty(cardAuthNumber)) {
                            query = "SELECT a.price, a.allot, a.sno, b.tradeno, b.outcom, b.memno, b.agreeno, b.agreedate ";
                            query += " FROM vanindata a ";
                            query += " INNER JOIN vanoutdata b ON b.agreeweek = a.code ";
                            query += " WHERE b.agreeno = '" + cardAuthNumber + "'";
                            if (mReceive.getReceiveCard() > 0) { // 결제 신규
                                query += " AND a.cashcard = '0'";
                            } else { // 결제 취소
                                query += " AND a.cashcard = '1'";
                            }

                            JSONObject jObject = WebUtil.getJSONObjectSql(query);
                            if (jObject != null) {
                                mCardVanData = new VanDataTable();
                                mCardVanData.setTradeType("카드 결제");
                                if (jObject.has("tradeno")) {
                                    mCardVanData.setTradeNumber(jObject.getString("tradeno"));
                                }
                                if (jObject.has("outcom")) {
                                    mCardVanData.setCardName(jObject.getString("outcom"));
                                }
                                if (jObject.has("sno")) {
                                    mCardVanData.setCardNumber(jObject.getString("sno"));
                                }
                                if (jObject.has("allot")) {
                                    String allot = jObject.getString("allot");
                                    // A single-digit installment gets a leading zero: "3" becomes
                                    // "03".
                                    mCardVanData.setInstallment((allot.length() == 1) ? "0" + allot : allot);
                                }
                                if (jObject.has("agreeno")) {
                                    mCardVanData.setAuthNumber(jObject.getString("agreeno"));
                                }
                                if (jObject.has("agreedate")) {
                                    mCardVanData.setAuthDate(jObject.getString("agreedate"));
                                }
                                if (jObject.has("price")) {
                                    mCardVanData.setCardTotal(jObject.getString("price"));
                                }
                                if (jObject.has("memno")) {
                                    mCardVanData.setFranchiseNum(jObject.getString("memno"));
                                }
                            }
                        }
                    } else {
                        mCardVanData = null;
                    }

                    // Cash receipts take the same path through the uncancelled type-1 row whose
                    // subMemo is one of the two receipt kinds. cashcard "2" matches a positive
                    // cash amount and "3" a negative one, and the subMemo text becomes the printed
                    // trade type.
                    if (mReceive.getReceiveCash() != 0) {
                        String cashAuthNumber = "";
                        String cashReceiptType = "";

                        query = "SELECT a.bigo, a.subMemo ";
                        query += " FROM receive a ";
                        query += " WHERE a.deallistno = '" + mReceive.getDealListNo() + "'";
                        query += " AND (a.subMemo = '소득공제'";
                        query += " OR a.subMemo = '지출증빙')";
                        query += " AND a.type = 1";
                        query += " AND a.cancel_flag = 0 ";
                        JSONObject jObject = WebUtil.getJSONObjectSql(query);
                        if (jObject != null) {
                            if (jObject.has("bigo")) {
                                cashAuthNumber = jObject.getString("bigo");
                            }
                            if (jObject.has("subMemo")) {
                                cashReceiptType = jObject.getString("subMemo");
                            }

                            query = "SELECT a.price, a.sno, b.tradeno, b.outcom, b.memno, b.agreeno, b.agreedate ";
                            query += " FROM vanindata a ";
                            query += " INNER JOIN vanoutdata b ON b.agreeweek = a.code ";
                            query += " WHERE b.agreeno = '" + cashAuthNumber + "'";
                            if (mReceive.getReceiveCash() > 0) { // 결제 신규
                                query += " AND a.cashcard = '2'";
                            } else { // 결제 취소
                                query += " AND a.cashcard = '3'";
                            }

                            jObject = WebUtil.getJSONObjectSql(query);
                            if (jObject != null) {
                                mCashVanData = new VanDataTable();
                                mCashVanData.setTradeType(cashReceiptType);
                                if (jObject.has("sno")) {
                                    mCashVanData.setCardNumber(jObject.getString("sno"));
                                }
                                if (jObject.has("agreeno")) {
                                    mCashVanData.setAuthNumber(jObject.getString("agreeno"));
                                }
                                if (jObject.has("agreedate")) {
                                    mCashVanData.setAuthDate(jObject.getString("agreedate"));
                                }
                                if (jObject.has("price")) {
                                    mCashVanData.setCardTotal(jObject.getString("price"));
                                }
                            }
                        }
                    } else {
                        mCashVanData = null;
                    }

                    // Distinct cancel flags come back sorted ascending, so the first is the
                    // smallest, and the state is cancel only when no row has flag 0 or below.
                    // Example: flags {0, 1} stay NONE, and flags {1} give CANCEL.
                    query = "SELECT distinct cancel_flag FROM receive";
                    query += " WHERE deallistno = '" + mReceive.getDealListNo() + "'";
                    jArray = WebUtil.getJSONArraySql(query + " ORDER BY cancel_flag");
                    if (jArray == null
                            || !jArray.getJSONObject(0).has("cancel_flag")
                            || jArray.getJSONObject(0).getInt("cancel_flag") <= 0) {
                        mReceiveState = RECEIVE_STATE_NONE;
                    } else {
                        mReceiveState = RECEIVE_STATE_CANCEL;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ViewUtil.CloseProgressDialog(mProgressDialog);

            // On failure the lines on screen are cleared, while customer, storehouse and date stay
            // as they were.
            if (!result) {
                mSaleList.clear();
                ViewUtil.MessageBox(SaleAct.this, "전표 내역을 불러올 수 없습니다.");
            } else {
                if (!mReceive.getCustomerCode().equals(mCustomer.getCode())) { // 거래처 변경
                    mCustomer = mCustomerNew;

                    mTxtCustomerName.setText(mCustomer.getCompname());
                    mTxtCustomerTel.setText(mCustomer.getTelno());
                    mAmountReceivable = mAmountReceivableNew;
                    displayAmountReceivable();
                }

                if (mReceive.getStorehousecode() != mStorehouse.getCode()) {
                    mStorehouse = mStorehouseNew;
                    mTxtStorehouseName.setText(mStorehouse.getName());
                }

                mDealDate = mReceive.getDealDate();
                mTxtDealDate.setText(mDealDate);

                // Copied in place so the adapter, which holds mSaleList, sees the new lines.
                mSaleList.clear();
                mSaleList.addAll(mLoadedList);
                mIsLoadedSlip = true;
            }

            refreshSaleList();
        }
    }

    /**
     * Deletes one line, or the whole slip line by line, through the sale delete endpoint, and
     * stops at the first reply that does not start with "[ok]".
     */
    private class TaskDeleteSale extends AsyncTask<Integer, Void, Boolean> {
        private int mProcessStatus;

        @Override
        protected void onPreExecute() {
            mProgressDialog = ViewUtil.GetProgressDialogSetting(SaleAct.this,
                    "매출 삭제중입니다.");
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            mProcessStatus = params[0];

            String[] saleParams = new String[3];
            saleParams[0] = String.valueOf(mBizMode);
            int setType;
            if (AppInfo.getCommonSettings().isUseProdSet()) {
                setType = AppInfo.getCommonSettings().getProdSetType();
            } else {
                setType = -1;
            }
            String autoMake = AppInfo.getCommonSettings().isUseSaleAutoMake() ? "1" : "0";
            // Example: product sets off and auto-make on give "pset_type=-1;use_automake=1".
            String options = "pset_type=" + setType + ";use_automake=" + autoMake;
            saleParams[2] = options;

            if (mProcessStatus != DELETE_SELECTED) {
                for (int i = 0; i < mSaleList.size(); i++) {
                    saleParams[1] = mSaleList.get(i).getCode();
                    if (!WebUtil.getStringUrl("https://pos-server.example/android1/sql_sale_del.php",
                            saleParams).startsWith("[ok]")) {
                        return false;
                    }
                }
            } else {
                saleParams[1] = mSaleList.get(mSelectedIndex).getCode();
                if (!WebUtil.getStringUrl("https://pos-server.example/android1/sql_sale_del.php",
                        saleParams).startsWith("[ok]")) {
                    return false;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                ViewUtil.CloseProgressDialog(mProgressDialog);
                ViewUtil.MessageBox(SaleAct.this, "삭제 처리에 실패하였습니다.");
            } else {
                // With logging on, the lines stay in the list until TaskInsertSaleLog has logged
                // and removed them, and the progress dialog stays open for that task to close.
                if (mIsLoadedSlip && AppInfo.getCommonSettings().isUseSlipLog()) {
                    if (mProcessStatus == DELETE_SELECTED) { // 행 삭제
                        new TaskInsertSaleLog().execute(SALE_LOG_DELETE);
                    } else { // 전표 삭제
                        new TaskInsertSaleLog().execute(SALE_LOG_DELETE_ALL);
                    }
                } else { // 신규 전표 또는 로그 미사용
                    if (mProcessStatus == DELETE_SELECTED) { // 행 삭제
                        mSaleList.remove(mSelectedIndex);
                    } else { // 전표 삭제
                        mSaleList.clear();
                    }

                    // Emptying the slip turns it back into a new slip.
                    if (mSaleList.size() == 0) {
                        mIsLoadedSlip = false;
                    }

                    ViewUtil.CloseProgressDialog(mProgressDialog);
                    refreshSaleList();
                    Toast.makeText(SaleAct.this, "삭제가 완료되었습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Writes before/after copies, or deleted copies, of lines to sale_log. The log number is max+1
     * read from the table and is read again for each further line, so each line gets its own
     * number while a before/after pair shares one.
     */
    private class TaskInsertSaleLog extends AsyncTask<Integer, Void, Boolean> {
        private int mProcessStatus;

        @Override
        protected Boolean doInBackground(Integer... params) {
            int logno = WebUtil
                    .getIntSql("SELECT IFNULL(max(logno), 0)+1 logno FROM sale_log");

            mProcessStatus = params[0];

            if (mProcessStatus == SALE_LOG_DELETE) { // 행 삭제
                return WebUtil.getStringExecute(makeQuery(mSaleList.get(mSelectedIndex), logno, 2))
                        .startsWith("[ok]");
            } else if (mProcessStatus == SALE_LOG_DELETE_ALL) { // 전표 삭제
                for (int i = 0; i < mSaleList.size(); i++) {
                    if (i > 0) {
                        logno = WebUtil
                                .getIntSql("SELECT IFNULL(max(logno), 0)+1 logno FROM sale_log");
                    }

                    if (!WebUtil.getStringExecute(makeQuery(mSaleList.get(i), logno, 2))
                            .startsWith("[ok]")) {
                        return false;
                    }
                }

                return true;
            } else {
                // Pairs lines by index, so mSaleListOld must be a same-order snapshot of
                // mSaleList, taken in TaskUpdateSaleAll.onPreExecute.
                if (mProcessStatus == SALE_LOG_UPDATE_ALL) { // 전표 수정
                    for (int i = 0; i < mSaleList.size(); i++) {
                        if (i > 0) {
                            logno = WebUtil
                                    .getIntSql("SELECT IFNULL(max(logno), 0)+1 logno FROM sale_log");
                        }

                        if (!WebUtil.getStringExecute(makeQuery(mSaleListOld.get(i), logno, 0))
                                .startsWith("[ok]")) {
                            return false;
                        }

                        if (!WebUtil.getStringExecute(makeQuery(mSaleList.get(i), logno, 1))
                                .startsWith("[ok]")) {
                            return false;
                        }
                    }
                } else {
                    // Single-line edit: mSaleOld comes from the edit handler, and mSale holds the
                    // values after the server update.
                    if (!WebUtil.getStringExecute(makeQuery(mSaleOld, logno, 0))
                            .startsWith("[ok]")) {
                        return false;
                    }

                    if (!WebUtil.getStringExecute(makeQuery(mSale, logno, 1))
                            .startsWith("[ok]")) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * part is 0 for the before row, 1 for the after row and 2 for a deleted row, as passed by
         * doInBackground.
         */
        private String makeQuery(SaleTable sale, int logno, int part) {
            String query = "INSERT INTO sale_log (logno, part, saleno "
                    + ", ocode, scode, ccode, pcode, qnt, price, amount, tax, dc, total"
                    + ", dealdate, logtime, regucode) VALUES ("
                    + logno
                    + ", "
                    + part
                    + ", "
                    + "'"
                    + sale.getCode()
                    + "', "
                    + sale.getOcode()
                    + ", "
                    + sale.getScode()
                    + ", '"
                    + sale.getCcode()
                    + "', '"
                    + sale.getPcode()
                    + "', "
                    + sale.getQnt()
                    + ", "
                    + sale.getPrice()
                    + ", "
                    + sale.getAmount()
                    + ", "
                    + sale.getTax()
                    + ", "
                    + sale.getDc()
                    + ", "
                    + sale.getTotal()
                    + ", '"
                    + sale.getDealDate()
                    + "', DATE_FORMAT(now(), '%y%m%d%k%i%s'), '"
                    + sale.getRegUcode() + "' )";

            return query;
        }

        /**
         * The local list changes even when logging failed, since the server delete had already
         * succeeded; a failed log only adds a message after the refresh.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            ViewUtil.CloseProgressDialog(mProgressDialog);

            if (mProcessStatus == SALE_LOG_DELETE) { // 행 삭제
                mSaleList.remove(mSelectedIndex);
                Toast.makeText(SaleAct.this, "삭제가 완료되었습니다.", Toast.LENGTH_SHORT).show();
            } else if (mProcessStatus == SALE_LOG_DELETE_ALL) { // 전표 삭제
                mSaleList.clear();
                Toast.makeText(SaleAct.this, "삭제가 완료되었습니다.", Toast.LENGTH_SHORT).show();
            } else if (mProcessStatus == SALE_LOG_UPDATE_ALL) { // 전표 수정
                Toast.makeText(SaleAct.this, "변경 완료되었습니다.", Toast.LENGTH_SHORT).show();
            }

            if (mSaleList.size() == 0) {
                mIsLoadedSlip = false;
            }

            refreshSaleList();

            if (!result) {
                ViewUtil.MessageBox(SaleAct.this, "로그 처리에 실패하였습니다.");
            }
        }
    }

    /**
     * Inserts mSale on the server and adds it to the list with the code the server returns. The
     * parameter slots follow the server's order; slot 5 here is the deal list number, where the
     * update tasks send the line code.
     */
    private class TaskInsertSale extends AsyncTask<Integer, Void, String> {
        @Override
        protected void onPreExecute() {
            mProgressDialog = ViewUtil.GetProgressDialogSetting(SaleAct.this,
                    "매출 등록중입니다.");
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // VAT uses mProduct's tax mode, which is the product just chosen.
            calVat(mSale, mCustomer, mProduct);

            String[] saleParams = new String[22];
            saleParams[0] = String.valueOf(mBizMode);
            saleParams[1] = mSale.getDealDate();
            saleParams[2] = mSale.getCcode();
            saleParams[3] = String.valueOf(mSale.getScode());
            saleParams[4] = String.valueOf(mSale.getOcode());
            saleParams[5] = mSale.getDealListNo();
            saleParams[6] = mSale.getPcode();
            saleParams[7] = mSale.getPname();
            saleParams[8] = mSale.getPnorm();
            saleParams[9] = String.valueOf(mSale.getQnt());
            saleParams[10] = String.valueOf(mSale.getPrice());
            saleParams[11] = String.valueOf(mSale.getAmount());
            saleParams[12] = String.valueOf(mSale.getTax());
            saleParams[13] = String.valueOf(mSale.getDc());
            saleParams[14] = String.valueOf(mSale.getTotal());
            saleParams[15] = mSale.getRegUcode();
            saleParams[16] = String.valueOf(0);
            saleParams[17] = String.valueOf(0);
            saleParams[18] = mSale.getBigo();
            // Slot 19 flags a special price.
            if (params[0] != null && params[0] == USE_SPECIAL_PRICE) { // 특가단가 적용
                saleParams[19] = "1";
            } else {
                saleParams[19] = "0";
            }
            int setType;
            if (AppInfo.getCommonSettings().isUseProdSet()) {
                setType = AppInfo.getCommonSettings().getProdSetType();
            } else {
                setType = -1;
            }
            String autoMake = AppInfo.getCommonSettings().isUseSaleAutoMake() ? "1" : "0";
            String options = "pset_type=" + setType + ";use_automake=" + autoMake;
            saleParams[20] = options;
            saleParams[21] = "12";

            return WebUtil.getStringUrl("https://pos-server.example/android1/sql_sale_ins.php", saleParams);
        }

        @Override
        protected void onPostExecute(String result) {
            ViewUtil.CloseProgressDialog(mProgressDialog);

            // A reply starting "[ok]" carries ";code=" and, for a first line, ";deno=". If either
            // is missing, nothing is added.
            if (!result.startsWith("[ok]")) {
                ViewUtil.MessageBox(SaleAct.this, "매출 처리에 실패하였습니다.\n" + result);
            } else {
                String code = StringUtil.getKeyValue(result, ";code=", SaleAct.this);
                if (code == null)
                    return;
                mSale.setCode(code);

                if (mSale.getDealListNo().equals("(new)")) {
                    String deno = StringUtil.getKeyValue(result, ";deno=", SaleAct.this);
                    if (deno == null)
                        return;
                    mSale.setDealListNo(deno);
                }

                // The line joins the list only now, once it has a server code, which the later
                // edits and deletes send.
                mSaleList.add(mSale);
                refreshSaleList();
            }
        }
    }

    /**
     * Sends an edited mSale to the edit endpoint. Amounts are recomputed with a product looked up
     * by the line's barcode, because mProduct may belong to another line.
     */
    private class TaskUpdateSale extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            mProgressDialog = ViewUtil.GetProgressDialogSetting(SaleAct.this,
                    "매출 업데이트 중입니다.");
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            calVat(mSale, mCustomer, getSaleProduct(mSale));

            String[] saleParams = new String[22];
            saleParams[0] = String.valueOf(mBizMode);
            saleParams[1] = mSale.getDealDate();
            saleParams[2] = mSale.getCcode();
            saleParams[3] = String.valueOf(mSale.getScode());
            saleParams[4] = String.valueOf(mSale.getOcode());
            saleParams[5] = mSale.getCode();
            saleParams[6] = mSale.getPcode();
            saleParams[7] = mSale.getPname();
            saleParams[8] = mSale.getPnorm();
            saleParams[9] = String.valueOf(mSale.getQnt());
            saleParams[10] = String.valueOf(mSale.getPrice());
            saleParams[11] = String.valueOf(mSale.getAmount());
            saleParams[12] = String.valueOf(mSale.getTax());
            saleParams[13] = String.valueOf(mSale.getDc());
            saleParams[14] = String.valueOf(mSale.getTotal());
            saleParams[15] = mSale.getRegUcode();
            saleParams[16] = String.valueOf(0);
            saleParams[17] = String.valueOf(0);
            saleParams[18] = mSale.getBigo();
            if (params[0] != null && params[0] == USE_SPECIAL_PRICE) { // 특가단가 적용
                saleParams[19] = "1";
            } else {
                saleParams[19] = "0";
            }
            int setType;
            if (AppInfo.getCommonSettings().isUseProdSet()) {
                setType = AppInfo.getCommonSettings().getProdSetType();
            } else {
                setType = -1;
            }
            String autoMake = AppInfo.getCommonSettings().isUseSaleAutoMake() ? "1" : "0";
            String options = "pset_type=" + setType + ";use_automake=" + autoMake;
            saleParams[20] = options;
            saleParams[21] = "12";

            return WebUtil.getStringUrl("https://pos-server.example/android1/sql_sale_edit2.php", saleParams)
                    .startsWith("[ok]");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                ViewUtil.CloseProgressDialog(mProgressDialog);
                ViewUtil.MessageBox(SaleAct.this, "매출 수정에 실패하였습니다.");
            } else {
                // With logging on, the progress dialog stays open and TaskInsertSaleLog refreshes
                // the list; otherwise it closes here.
                if (mIsLoadedSlip && AppInfo.getCommonSettings().isUseSlipLog()) {
                    new TaskInsertSaleLog().execute(SALE_LOG_UPDATE);
                } else {
                    ViewUtil.CloseProgressDialog(mProgressDialog);
                    refreshSaleList();
                }
            }
        }
    }

    /**
     * Applies mProcessUpdateAll to each line and sends each one. For an empty slip the customer,
     * storehouse and date modes skip the loop and only record the change, and a new customer still
     * gets its receivable.
     */
    private class TaskUpdateSaleAll extends
            AsyncTask<Double, Void, Boolean> {
        private double mPercent;

        @Override
        protected void onPreExecute() {
            // The before copies are cloned here, before doInBackground changes the lines.
            if (mIsLoadedSlip && AppInfo.getCommonSettings().isUseSlipLog()) {
                mSaleListOld.clear();
                for (SaleTable item : mSaleList) {
                    mSaleListOld.add((SaleTable) item.clone());
                }
            }

            mProgressDialog = ViewUtil.GetProgressDialogSetting(SaleAct.this,
                    "전체 변경중입니다.\n잠시만 기다려주십시오.");
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Double... params) {
            if (mProcessUpdateAll == UPDATE_ALL_CUSTOMER && mSaleList.size() == 0) { // 거래처
                mAmountReceivableNew = mCustomerNew.getAmountReceivable(mBizMode, mToday);

                return true;
            } else if (mProcessUpdateAll == UPDATE_ALL_STOREHOUSE && mSaleList.size() == 0) { // 창고
                return true;
            } else if (mProcessUpdateAll == UPDATE_ALL_DEALDATE && mSaleList.size() == 0) { // 일자
                return true;
            }

            if (mProcessUpdateAll == UPDATE_ALL_PRECENT_DISCOUNT) { // 전체
                // % 할인율
                mPercent = params[0];
            }

            // Lines are changed in place, and mSale ends up pointing at the last line. Only the
            // discount mode recomputes VAT; the other modes resend the stored amounts.
            for (int i = 0; i < mSaleList.size(); i++) {
                mSale = mSaleList.get(i);

                switch (mProcessUpdateAll) {
                    case UPDATE_ALL_CUSTOMER: // 거래처
                        mSale.setCcode(mCustomerNew.getCode());
                        break;
                    case UPDATE_ALL_STOREHOUSE: // 창고
                        mSale.setScode(mStorehouseNew.getCode());
                        break;
                    case UPDATE_ALL_DEALDATE: // 일자
                        mSale.setDealDate(mDealDateNew);
                        break;
                    case UPDATE_ALL_PRECENT_DISCOUNT: // 전체 % 할인율
                        // Same formula as discountPercent: 20 percent off 5,000 gives 4,000.
                        mSale.setPrice(mSale.getPrice()
                                - mSale.getPrice() * mPercent / 100);
                        calVat(mSale, mCustomer, getSaleProduct(mSale));
                        break;
                }

                String[] saleParams = new String[22];
                saleParams[0] = String.valueOf(mBizMode);
                saleParams[1] = mSale.getDealDate();
                saleParams[2] = mSale.getCcode();
                saleParams[3] = String.valueOf(mSale.getScode());
                saleParams[4] = String.valueOf(mSale.getOcode());
                saleParams[5] = mSale.getCode();
                saleParams[6] = mSale.getPcode();
                saleParams[7] = mSale.getPname();
                saleParams[8] = mSale.getPnorm();
                saleParams[9] = String.valueOf(mSale.getQnt());
                saleParams[10] = String.valueOf(mSale.getPrice());
                saleParams[11] = String.valueOf(mSale.getAmount());
                saleParams[12] = String.valueOf(mSale.getTax());
                saleParams[13] = String.valueOf(mSale.getDc());
                saleParams[14] = String.valueOf(mSale.getTotal());
                saleParams[15] = mSale.getRegUcode();
                saleParams[16] = String.valueOf(0);
                saleParams[17] = String.valueOf(0);
                saleParams[18] = mSale.getBigo();
                // The special-price flag is always "0" here.
                saleParams[19] = "0";
                int setType;
                if (AppInfo.getCommonSettings().isUseProdSet()) {
                    setType = AppInfo.getCommonSettings().getProdSetType();
                } else {
                    setType = -1;
                }
                String autoMake = AppInfo.getCommonSettings().isUseSaleAutoMake() ? "1" : "0";
                String options = "pset_type=" + String.valueOf(setType) + ";use_automake=" + autoMake;
                saleParams[20] = options;
                saleParams[21] = "12";

                if (!WebUtil.getStringUrl("https://pos-server.example/android1/sql_sale_edit2.php",
                        saleParams).startsWith("[ok]")) {
                    // A failure stops the loop; earlier lines were already sent and already
                    // changed in mSaleList.
                    return false;
                }
            }

            if (mProcessUpdateAll == UPDATE_ALL_CUSTOMER) { // 거래처
                // The receivable of the new customer, fetched after its lines were sent.
                mAmountReceivableNew = mCustomerNew.getAmountReceivable(mBizMode, mToday);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                ViewUtil.CloseProgressDialog(mProgressDialog);
                Toast.makeText(SaleAct.this, "처리에 실패하였습니다.",
                        Toast.LENGTH_SHORT).show();
            } else {
                switch (mProcessUpdateAll) {
                    case UPDATE_ALL_CUSTOMER:
                        mCustomer = mCustomerNew;
                        mTxtCustomerName.setText(mCustomer.getCompname());
                        mTxtCustomerTel.setText(mCustomer.getTelno());
                        // The receivable shown is the new customer's balance less this slip:
                        // 50,000 less a 12,000 slip shows 38,000.
                        mAmountReceivable = mAmountReceivableNew - mTotalSum;
                        displayAmountReceivable();
                        break;
                    case UPDATE_ALL_STOREHOUSE:
                        mStorehouse = mStorehouseNew;
                        mTxtStorehouseName.setText(mStorehouse.getName());
                        break;
                    case UPDATE_ALL_DEALDATE:
                        mDealDate = mDealDateNew;
                        mTxtDealDate.setText(mDealDate);
                        break;
                }

                if (mIsLoadedSlip && AppInfo.getCommonSettings().isUseSlipLog()) {
                    new TaskInsertSaleLog().execute(SALE_LOG_UPDATE_ALL);
                } else {
                    ViewUtil.CloseProgressDialog(mProgressDialog);
                    refreshSaleList();
                    Toast.makeText(SaleAct.this, "변경 완료되었습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Looks up the scanned barcode with the slip's context. A hit continues as if the product had
     * been picked in search.
     */
    private class TaskBarcodeScanner extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            mProgressDialog = ViewUtil.GetProgressDialogSetting(SaleAct.this, "매출 등록중입니다.");
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String barcode = params[0];

            // mProduct is replaced before the lookup, so setProductSearchItem sees the scanned
            // product.
            mProduct = new ProductTable();
            if (!mProduct.setProductInfo(SaleAct.this, barcode, mCustomer.getCode(), mAppInfo.getLogin2Info().getOfficeCode(),
                    mStorehouse.getCode(), mBizMode, mDealDate)) { // 검색된 상품 없음
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ViewUtil.CloseProgressDialog(mProgressDialog);

            if (result) {
                setProductSearchItem();
            } else { // 바코드 스캔된 상품이 등록되어 있지 않음
                Toast.makeText(SaleAct.this, "바코드 스캔된 상품이 등록되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Parks the slip: it makes a hold number, copies each line into salehold, then deletes the
     * lines from the sale table; on success a new slip replaces it.
     */
    private class TaskInsertSaleHold extends AsyncTask<Integer, Void, Boolean> {
        private String mErrMsg = "";

        @Override
        protected void onPreExecute() {
            mProgressDialog = ViewUtil.GetProgressDialogSetting(SaleAct.this,
                    "계산 보류중입니다.");
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            String query;
            String holdno = "";

            // A candidate hold number is the server's hour and minute, a two-digit counter and
            // "00": at 14:05 with counter 1 it is "14050100". Each candidate is checked against
            // today's holds.
            for (int i = 1; i < 99; ++i) { // 보류코드 생성
                query = "SELECT CONCAT(DATE_FORMAT(NOW(), '%H%i'), '" + String.format("%02d", i)
                        + "', '00') ";

                holdno = WebUtil.getStringSql(query);
                if (holdno == null || TextUtils.isEmpty(holdno)) {
                    mErrMsg = "보류코드를 구하지 못하였습니다.";
                    return false;
                }

                query = "SELECT a.holdno ";
                query += " FROM salehold a ";
                query += " WHERE a.holdno = '" + holdno + "'";
                query += " AND a.dealdate = DATE_FORMAT(NOW(), '%Y-%m-%d')";
                String result = WebUtil.getStringSql(query);
                if (result == null && TextUtils.isEmpty(result)) {
                    break;
                }
            }

            for (int i = 0; i < mSaleList.size(); i++) {
                query = "INSERT INTO salehold "
                        + "(holdno, seq, scode, charge, "
                        + "dealdate, dealtime, "
                        + "ccode, pcode, qnt, price, amount, tax, dc) VALUES (";
                query += "'" + holdno + "', ";
                // seq numbers the lines from 1 in list order.
                query += (i + 1) + ", ";
                query += mSaleList.get(i).getScode() + ", '";
                query += mAppInfo.getLogin2Info().getEmployeeCode() + "', ";
                query += " DATE_FORMAT(NOW(), '%Y-%m-%d'), ";
                query += " DATE_FORMAT(NOW(), '%H%i%s'), '";
                query += mSaleList.get(i).getCcode() + "', '";
                query += mSaleList.get(i).getPcode() + "', ";
                query += mSaleList.get(i).getQnt() + ", ";
                query += mSaleList.get(i).getPrice() + ", ";
                query += mSaleList.get(i).getAmount() + ", ";
                query += mSaleList.get(i).getTax() + ", ";
                query += mSaleList.get(i).getDc() + "); ";

                if (!WebUtil.getStringExecute(query).startsWith("[ok]")) {
                    mErrMsg = "보류 정보를 생성하지 못하였습니다.";
                    return false;
                }
            }

            // Deletion starts only after every hold row was written. This call sends only the mode
            // and the code, with no options string.
            for (int i = 0; i < mSaleList.size(); i++) {
                String code = mSaleList.get(i).getCode();
                String[] saleParams = new String[2];
                saleParams[0] = String.valueOf(mBizMode);
                saleParams[1] = code;
                if (!WebUtil.getStringUrl("https://pos-server.example/android1/sql_sale_del.php",
                        saleParams).startsWith("[ok]")) {
                    mErrMsg = "기존 매출을 삭제하지 못하였습니다.";
                    return false;
                }
            }

            return true;
        }

        /**
         * On success the held lines leave the screen through a new slip; on failure the lines stay
         * and the reason is shown.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            ViewUtil.CloseProgressDialog(mProgressDialog);

            if (!result) {
                ViewUtil.MessageBox(SaleAct.this, "결제 보류에 실패하였습니다.\n\n" + mErrMsg);
            } else {
                new TaskNewSlip().execute(NEW_SLIP_CALL);
            }
        }
    }

    /**
     * Prints the receipt text for the current slip through mKis2000, repeating it by the copy
     * counts, then closes the device.
     */
    private class TaskPrintReceipt extends AsyncTask<Integer, Void, Boolean> {
        private final int RECEIPT_TYPE_CUSTOMER = 0;
        private final int RECEIPT_TYPE_FRANCHISE = 1;
        private final int RECEIPT_TYPE_VAN = 2;
        private final int RECEIPT_TYPE_CASH_RECEIPT = 3;
        private final int RECEIPT_TYPE_NOMAL = 4;

        private boolean mIsCashReceipt;
        private boolean mIsCardSlip;
        private int mCustomerReceiptNum;
        private int mFranchiseReceiptNum;
        private int mVanReceiptNum;
        private int mCashReceiptNum;
        private int mReceiptNum;
        private int mPrintType;

        /**
         * Both flags start false, and onPreExecute sets them from the VAN data.
         */
        public TaskPrintReceipt() {
            mIsCashReceipt = false;
            mIsCardSlip = false;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = ViewUtil.GetProgressDialogSetting(SaleAct.this,
                    "영수중 인쇄중입니다.\n잠시만 기다려 주십시오."
                    , "인쇄중");
            mProgressDialog.show();

            // A card approval takes precedence over a cash receipt when both exist; with neither,
            // a plain receipt is printed.
            if (mCashVanData != null) {
                mIsCashReceipt = true;
            }
            if (mCardVanData != null) {
                mIsCardSlip = true;
            }

            // 출력 장수
            mCustomerReceiptNum = 0;
            mFranchiseReceiptNum = 0;
            mVanReceiptNum = 0;
            mCashReceiptNum = 0;
            mReceiptNum = 0;
        }

        /**
         * Any type other than the two print kinds returns false without printing.
         */
        @Override
        protected Boolean doInBackground(Integer... params) {
            Boolean isSuccess = false;

            mPrintType = params[0];
            if (mPrintType == PRINT_RECEIVE || mPrintType == PRINT_REISSUE) {
                getReceiptNumberOfSheets();
                printReceipt();

                isSuccess = true;
            } else {
                isSuccess = false;
            }

            return isSuccess;
        }

        /**
         * Card: counts 1, 2 and 3 add customer, then franchise, then VAN copies, and any other
         * count, including 0, uses the three preferences (defaults 1, 1, 0). Cash and plain
         * receipts use their preference when the count is 0, and the count itself otherwise.
         */
        private void getReceiptNumberOfSheets() {
            if (mIsCardSlip) {
                switch (mPrintNumber) { // 카드 영수증 출력 장수
                    case 1:
                        mCustomerReceiptNum = 1;
                        break;
                    case 2:
                        mCustomerReceiptNum = 1;
                        mFranchiseReceiptNum = 1;
                        break;
                    case 3:
                        mCustomerReceiptNum = 1;
                        mFranchiseReceiptNum = 1;
                        mVanReceiptNum = 1;
                        break;
                    default:
                        String customerNum = mSharedPrefs.getString("receipt_cutomer_print_number", "1");
                        if (!TextUtils.isEmpty(customerNum))
                            mCustomerReceiptNum = Integer.valueOf(customerNum);
                        String franchiseNum = mSharedPrefs.getString("receipt_franchise_print_number", "1");
                        if (!TextUtils.isEmpty(franchiseNum))
                            mFranchiseReceiptNum = Integer.valueOf(franchiseNum);
                        String vanNum = mSharedPrefs.getString("receipt_van_print_number", "0");
                        if (!TextUtils.isEmpty(vanNum))
                            mVanReceiptNum = Integer.valueOf(vanNum);
                        break;
                }
            } else if (mIsCashReceipt) {
                if (mPrintNumber == 0) { // 환경설정 출력 장수
                    String cashReceiptNum = mSharedPrefs.getString("cash_receipt_print_number", "1");
                    if (!TextUtils.isEmpty(cashReceiptNum))
                        mCashReceiptNum = Integer.valueOf(cashReceiptNum);
                } else { // 인자값 출력 장수
                    mCashReceiptNum = mPrintNumber;
                }
            } else {
                if (mPrintNumber == 0) { // 환경설정 출력 장수
                    String receiptNum = mSharedPrefs.getString("receipt_print_number", "1");
                    if (!TextUtils.isEmpty(receiptNum))
                        mReceiptNum = Integer.valueOf(receiptNum);
                } else { // 인자값 출력 장수
                    mReceiptNum = mPrintNumber;
                }
            }
        }

        /**
         * Each copy type loops on its count; a device other than DEVICE_KIND_KIS2000 prints
         * nothing.
         */
        private void printReceipt() {
            if (mIsCardSlip) {
                for (int i = 0; i < mCustomerReceiptNum; i++) {
                    switch (mPrintDeviceSeleted) {
                        case DEVICE_KIND_KIS2000:
                            printKisMsg(RECEIPT_TYPE_CUSTOMER);
                            break;
                    }
                }
                for (int i = 0; i < mFranchiseReceiptNum; i++) {
                    switch (mPrintDeviceSeleted) {
                        case DEVICE_KIND_KIS2000:
                            printKisMsg(RECEIPT_TYPE_FRANCHISE);
                            break;
                    }
                }
                for (int i = 0; i < mVanReceiptNum; i++) {
                    switch (mPrintDeviceSeleted) {
                        case DEVICE_KIND_KIS2000:
                            printKisMsg(RECEIPT_TYPE_VAN);
                            break;
                    }
                }
            } else if (mIsCashReceipt) {
                for (int i = 0; i < mCashReceiptNum; i++) {
                    switch (mPrintDeviceSeleted) {
                        case DEVICE_KIND_KIS2000:
                            printKisMsg(RECEIPT_TYPE_CASH_RECEIPT);
                            break;
                    }
                }
            } else {
                for (int i = 0; i < mReceiptNum; i++) {
                    switch (mPrintDeviceSeleted) {
                        case DEVICE_KIND_KIS2000:
                            printKisMsg(RECEIPT_TYPE_NOMAL);
                            break;
                    }
                }
            }
        }

        /**
         * Builds one 32-column receipt and prints it, then blocks for the configured delay
         * (default 5 seconds) before the next copy.
         */
        private void printKisMsg(int type) {
            int delaySecond = Integer.valueOf(mSharedPrefs.getString("receipt_print_delay", "5"));
            String msg = Kis2000String.get(true, false, true, true, Kis2000String.ALIGNMENT_CENTER,
                    "영  수  증\n\n");
            msg += Kis2000String.get("상    호: "
                    + mAppInfo.getLogin2Info().getOfficeName() + "\n");
            msg += "주    소: " + mAppInfo.getLogin2Info().getOfficeAddr() + "\n";
            msg += "등록번호: " + mAppInfo.getLogin2Info().getOfficeSn() + "\n";
            msg += "대 표 자: " + mAppInfo.getLogin2Info().getOfficeCeo() + "\n";
            msg += "담 당 자: " + mAppInfo.getLogin2Info().getEmployeeName() + "\n";
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy.MM.dd HH:mm:ss", Locale.KOREA);
            String dateTime = format.format(new Date());
            msg += "발행일시: " + dateTime + "\n";

            if (mSaleList.size() > 0) {
                String dealListNo = mSaleList.get(0).getDealListNo();
                // A 12-character slip number is split up for printing: "123456789012" prints as
                // "12-34-56 7890 12".
                if (dealListNo.length() == 12)
                    dealListNo = dealListNo.substring(0, 2)
                            + "-" + dealListNo.substring(2, 4)
                            + "-" + dealListNo.substring(4, 6)
                            + " " + dealListNo.substring(6, 10)
                            + " " + dealListNo.substring(10, 12);
                msg += "거래번호: " + dealListNo + "\n";
                // The barcode column takes the configured width (default 13), and name/spec takes
                // the rest of 32, so 19 columns by default.
                int barcodeLimit = Integer.valueOf(mSharedPrefs.getString("receipt_barcode_limit", "13"));
                int pnamePnormLimit = 32 - barcodeLimit;
                msg += "--------------------------------\n";
                msg += StringUtil.cutKorRight("상품명 / 규격", pnamePnormLimit)
                        + StringUtil.cutKorLeft("바코드", barcodeLimit);
                msg += StringUtil.cutKorRight("단가", 13)
                        + StringUtil.cutKorLeft("수량", 6)
                        + StringUtil.cutKorLeft("금액", 13);
                msg += "--------------------------------\n";
                for (int i = 0; i < mSaleList.size(); i++) {
                    msg += StringUtil.cutKorRight(mSaleList.get(i).getPname()
                            + "/" + mSaleList.get(i).getPnorm(), pnamePnormLimit)
                            + StringUtil.cutKorLeft(mSaleList.get(i).getBarcode(), barcodeLimit);
                    msg += StringUtil.cutKorRight(
                            StringUtil.convertToPrice(mSaleList.get(i)
                                    .getPrice()), 13)
                            + StringUtil.cutKorLeft(
                            StringUtil.convertToQnt(mSaleList.get(i)
                                    .getQnt()), 6)
                            + StringUtil.cutKorLeft(StringUtil
                            .convertToQnt(mSaleList.get(i).getTotal()), 13);
                }
                msg += "--------------------------------\n";
                // The subtotal is amount plus tax.
                msg += "소    계 "
                        + StringUtil.cutKorLeft(StringUtil
                        .convertToComma(mAmountSum + mTaxSum), 23);

                if (mSharedPrefs.getBoolean("is_show_tax_info", false)) {
                    msg += "공급가액 "
                            + StringUtil.cutKorLeft(StringUtil
                            .convertToComma(mAmountSum), 23) + "\n";
                    msg += "부 가 세 "
                            + StringUtil.cutKorLeft(StringUtil
                            .convertToComma(mTaxSum), 23) + "\n";
                }
            }
            msg += "--------------------------------\n";
            msg += "할    인 "
                    + StringUtil.cutKorLeft(StringUtil
                    .convertToComma(mReceive.getDC()), 23) + "\n";
            // The charged sum adds the receivable under the same preference startReceiveAct uses.
            double sum = mTotalSum;
            if (mSharedPrefs.getBoolean("is_add_payment_amount_receivable", false)) {
                sum = mTotalSum + mAmountReceivable;
            }
            msg += "청구금액 " + StringUtil.cutKorLeft(StringUtil
                    .convertToComma(sum), 23) + "\n";
            msg += "받은금액 " + StringUtil.cutKorLeft(StringUtil
                    .convertToComma(mReceive.getReceiveCash()
                            + mReceive.getReceiveCard()), 23) + "\n";
            msg += "거스름돈 " + StringUtil.cutKorLeft(
                    StringUtil.convertToComma(mReceiveChange), 23)
                    + "\n";
            msg += "--------------------------------\n";
            msg += "현    금 " + StringUtil.cutKorLeft(StringUtil
                    .convertToComma(mReceive.getReceiveCash()), 23) + "\n\n";
            msg += "신용카드 "
                    + StringUtil.cutKorLeft(
                    StringUtil.convertToComma(mReceive.getReceiveCard()),
                    23) + "\n";

            if (mIsCashReceipt) {
                msg += "--------------------------------\n";
                if (mReceive.getReceiveCash() > 0) {
                    msg += "<현금 영수증>\n";
                } else {
                    msg += "<현금 영수증 취소>\n";
                }
                msg += "--------------------------------\n";
                msg += "유    형: " + mCashVanData.getTradeType() + "\n";

                // The cash receipt number is masked at positions 8-11 when it has at least 12
                // characters, otherwise in its last four: "12345678901" becomes "1234567****".
                StringBuilder builder = new StringBuilder(mCashVanData.getCardNumber());
                String cardNumber = mCashVanData.getCardNumber();
                if (cardNumber.length() >= 12) {
                    cardNumber = builder.replace(8, 12, "****").toString();
                } else {
                    cardNumber = builder.replace(cardNumber.length() - 4, cardNumber.length(), "****").toString();
                }
                msg += "번    호: " + cardNumber + "\n";
                msg += "승인번호: " + mCashVanData.getAuthNumber() + "\n";
                msg += "상담센터: 국번없이126\n";
                msg += "인 터 넷: http://현금영수증.kr\n";
            }

            if (mIsCardSlip) {
                msg += "--------------------------------\n";
                if (mReceive.getReceiveCard() > 0) { // 결제 신규
                    msg += "<카드 결제>\n";
                } else { // 결제 취소
                    msg += "<카드 결제 취소>\n";
                }
                msg += "--------------------------------\n";
                msg += "유    형: " + mCardVanData.getTradeType() + "\n";

                // A 16-digit card number is masked at positions 8-11; other lengths are masked at
                // positions 4-9 with six stars.
                StringBuilder builder = new StringBuilder(mCardVanData.getCardNumber());
                String cardNumber = mCardVanData.getCardNumber();
                if (cardNumber.length() == 16) {
                    cardNumber = builder.replace(8, 12, "****").toString();
                } else {
                    cardNumber = builder.replace(4, 10, "******").toString();
                }
                msg += "카드번호: " + cardNumber + "\n";

                // The default installment value prints as a lump-sum label; other values are
                // parsed as a number, so "03" prints "3 개월".
                String installment = mCardVanData.getInstallment();
                if (installment.equals(CardSignAct.INSTALLMENT_DEFAULT))
                    installment = "일시불";
                else
                    installment = Integer.valueOf(installment) + " 개월";
                msg += "할부개월: " + installment + "\n";
                msg += "승인번호: " + mCardVanData.getAuthNumber() + "\n";
                msg += "승인일시: " + mCardVanData.getAuthDate() + "\n";
                msg += (!TextUtils.isEmpty(mCardVanData.getCardCompName())
                        ? "매 입 사: "
                        + mCardVanData.getCardCompName().trim() + "\n" : "");
                msg += (!TextUtils.isEmpty(mCardVanData.getFranchiseNum())
                        ? "가맹점번호: "
                        + mCardVanData.getFranchiseNum().trim() + "\n" : "");
            }

            msg += "--------------------------------\n";
            if (mIsCardSlip) {
                msg += "전자서명함\n";
            } else {
                msg += "서    명: \n";
            }

            String infoMsg = mSharedPrefs.getString(
                    "receipt_info_message", "");
            if (!TextUtils.isEmpty(infoMsg)) {
                msg += "--------------------------------\n";
                msg += infoMsg + "\n";
            }

            // The copy labels (customer, franchise, card company) are printed only for card slips
            // that use the preference counts and have receipt_print_type on; otherwise the receipt
            // ends with blank lines.
            if (mPrintNumber == 0
                    && mIsCardSlip
                    && mSharedPrefs
                    .getBoolean("receipt_print_type",
                            false)) {
                switch (type) {
                    case RECEIPT_TYPE_CUSTOMER:
                        msg += "--------------------------------\n";
                        msg += Kis2000String.get(false, false, false, false, Kis2000String.ALIGNMENT_RIGHT,
                                "(고객용)\n\n\n\n\n");
                        break;
                    case RECEIPT_TYPE_FRANCHISE:
                        msg += "--------------------------------\n";
                        msg += Kis2000String.get(false, false, false, false, Kis2000String.ALIGNMENT_RIGHT,
                                "(가맹점용)\n\n\n\n\n");
                        break;
                    case RECEIPT_TYPE_VAN:
                        msg += "--------------------------------\n";
                        msg += Kis2000String.get(false, false, false, false, Kis2000String.ALIGNMENT_RIGHT,
                                "(카드사용)\n\n\n\n\n");
                        break;
                }
            } else {
                msg += "\n\n\n\n\n";
            }

            try {
                mKis2000.printText(SaleAct.this, msg);
                // The sleep runs after each copy, so a card slip with three copies waits three
                // times the delay.
                Thread.sleep(delaySecond * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * The device is closed whatever the result. PRINT_RECEIVE then opens a new slip, and a
         * reissue keeps the slip on screen.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            ViewUtil.CloseProgressDialog(mProgressDialog);

            if (!result) {
                Toast.makeText(SaleAct.this, "영수증 출력 호출 오류입니다.",
                        Toast.LENGTH_SHORT).show();
            }

            switch (mPrintDeviceSeleted) {
                case DEVICE_KIND_KIS2000:
                    if (mKis2000.isOpen())
                        mKis2000.close();
                    break;
            }

            if (mPrintType == PRINT_RECEIVE)
                new TaskNewSlip().execute(NEW_SLIP_CALL);
        }
    }
}
