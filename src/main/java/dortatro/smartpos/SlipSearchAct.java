/*
 * Searches sale and payment slips on a remote database over a date range, filtered by deal number
 * and customer text, and lets the user fully return a slip, change its payment, issue a cash
 * receipt for it, or copy its sale to today. Background tasks build SQL text, send it through
 * WebUtil and refill mSlipList, which the list adapter shows. mSelectedIndex is set when the
 * context menu opens, and mProcessStatus is set by the chosen action; the later asynchronous steps
 * and onActivityResult read both to decide what runs next. A return or payment change can chain a
 * card check, a card withdrawal screen, a cash receipt check, a cash receipt withdrawal screen,
 * the database writes and a KIS-2000 printout. The outcome goes back to the calling screen through
 * exitAct, as mReceive under "slip_selected_item".
 */
package dortatro.smartpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import dortatro.adapter.SlipListAdapter;
import dortatro.device.card.kis2000.Kis2000Manager;
import dortatro.device.card.kis2000.Kis2000String;
import dortatro.info.AppInfo;
import dortatro.table.ReceiveTable;
import dortatro.table.VanDataTable;
import dortatro.util.StringUtil;
import dortatro.util.ViewUtil;
import dortatro.util.WebUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlipSearchAct extends Activity {
	/**
	 * Tell modifySlipDate which listener to attach: setFromDate or setToDate.
	 */
	private final int DATE_FROM_CLICK = 0;
	private final int DATE_TO_CLICK = 1;

	// Sort 메뉴 상수 정의
	private final int OPTION_MENU_GROUP_ID = 1;
	/**
	 * Ids for the sort submenu. The four item ids are the cases of setListSort. SORT_GROUP_ID
	 * equals OPTION_MENU_GROUP_ID, and that equality is what lets onOptionsItemSelected recognise
	 * these items.
	 */
	private final int SORT_ITEM_ID = 1;
	private final int SORT_GROUP_ID = 1;
	private final int SORT_DEALDATE_ASC_INDEX = 1;
	private final int SORT_DEALDATE_DESC_INDEX = 2;
	private final int SORT_DEALLISTNO_ASC_INDEX = 3;
	private final int SORT_DEALLISTNO_DESC_INDEX = 4;

	// context menu index
	private final int MENU_MODIFY_RECEIVE = 0;
	/**
	 * Context menu item ids, dispatched in onContextItemSelected. A payment-only slip gets only
	 * the cash receipt and cancel items, under the same ids.
	 */
	private final int MENU_ISSUE_CASH_RECEIPT = 1;
	private final int MENU_ALL_RETURNS = 2;
	private final int MENU_SALE_COPY = 3;

	// Process
	private final int PROCESS_CASH_RECEIPT_ISSUE = 0;
	/**
	 * Values of mProcessStatus. The action the user picked is stored so that task callbacks and
	 * onActivityResult can tell which flow they belong to.
	 */
	private final int PROCESS_MODIFY = 1;
	private final int PROCESS_WITHDRAWAL = 2;

	// request code
	private static final int REQUEST_CASH_RECEIPT_ISSUE = 0;
	/**
	 * Request codes for the child screens, matched case by case in onActivityResult.
	 */
	private static final int REQUEST_CASH_RECEIPT_WITHDRAWAL = 1;
	private static final int REQUEST_CARD_WITHDRAWAL = 2;
	
	/**
	 * The only printer kind that printReceipt ever stores in mPrintDeviceSeleted.
	 */
	private final int DEVICE_KIND_KIS2000 = 0;

	// 변수
	private AppInfo mAppInfo;
	private SharedPreferences mSharedPrefs;
	private String mCustomerName;
	private String mPosDealListNo;
	/**
	 * Taken from the intent. It is the start value of both search dates and the dealdate of every
	 * inserted row. modifySlipDate cuts it by character position, so it must use the yyyy-MM-dd
	 * layout.
	 */
	private String mToday;
	private String mFromDate, mToDate;
	private boolean mIsSortSave;
	/**
	 * ORDER BY clause appended to the sale query. It is written back to preferences in onDestroy
	 * only when saving is switched on.
	 */
	private String mSortString;
	private String mLimitString;
	private ProgressDialog mProgressDialog;
	/**
	 * Backing list shared with mSlipListAdapter. TaskSelectSlip refills it in place so the adapter
	 * keeps the same list object.
	 */
	private List<ReceiveTable> mSlipList;
	/**
	 * Position of the long-pressed row. Every action and task reads the slip through
	 * mSlipList.get(mSelectedIndex), so the list must not be reloaded in the middle of a flow.
	 */
	private int mSelectedIndex;
	/**
	 * Results from the cash receipt and card screens. Their auth numbers replace bigo in the
	 * reversal rows, and they feed the printed receipt.
	 */
	private VanDataTable mCashVanData, mCardVanData; // van사 모듈 연동 데이터
	/**
	 * Code, subMemo and bigo of the type-1 receive row, filled by TaskCheckCashReceiptIssue. The
	 * withdrawal screen and the receipt update both depend on them.
	 */
	private String mCashAuthNumber, mCashIssueType, mCashReceiptCode;
	private int mPrintDeviceSeleted;
	private Kis2000Manager mKis2000;
	private int mProcessStatus;
	/**
	 * Set when a cash receipt or card step succeeded in this flow. They decide whether
	 * printReceipt runs and which sections it prints, and they are cleared after printing.
	 */
	private boolean mIsCashReceipt, mIsCardSlip;
	/**
	 * Value handed back by exitAct. TaskSelectSlip also uses it as a scratch row while building
	 * the list, so exitAct must only follow a step that just assigned it.
	 */
	private ReceiveTable mReceive; // Activity 종료 전달 데이터

	/**
	 * Kept so a second tap closes the open picker before a new one opens.
	 */
	private DatePickerDialog mDateDialog = null;

	// layout 변수
	private EditText mEtxtCustomer;
	private EditText mEtxtDealListNo;
	private TextView mTxtFromDate, mTxtToDate;
	private SwipeRefreshLayout mLayoutSwipe;
	private ListView mLvSlip;
	
	// Listview Adapter
	private SlipListAdapter mSlipListAdapter;

	/**
	 * initVariable runs before initLayout because the layout reads mCustomerName, the dates and
	 * the adapter built there. The first search runs only when the network reports connected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_slip_search);

		initVariable();
		initLayout();

		if (AppInfo.getNetwork().isConnected(SlipSearchAct.this)) {
			new TaskSelectSlip().execute();
		}
	}

	@Override
	protected void onDestroy() {
		// Only the chosen ordering is saved, and only when the preference
		// "is_save_slip_search_order_by" is on. commit writes synchronously before the screen goes
		// away.
		if (mIsSortSave) {
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putString("slip_search_order_by_string", mSortString);
			editor.commit();
		}
		super.onDestroy();
	}

	/**
	 * Continues the flows after the cash receipt and card screens return.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A receipt issued from the menu is first recorded on the receive row by
		// TaskUpdateCashReceiptIssue, which then prints.
		case REQUEST_CASH_RECEIPT_ISSUE: {
			if (resultCode == Activity.RESULT_OK && data != null) {
				mCashVanData = (VanDataTable) data.getParcelableExtra("cash_van_data");
				mIsCashReceipt = true;
				new TaskUpdateCashReceiptIssue().execute();
			} else {
				Toast.makeText(SlipSearchAct.this, "현금 영수증 발행이 취소되었습니다.", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case REQUEST_CASH_RECEIPT_WITHDRAWAL: {
			// The cash receipt was withdrawn. The return or payment change now runs with
			// mCashVanData set, so its auth number goes into the reversal row and onto the
			// receipt.
			if (resultCode == Activity.RESULT_OK && data != null) {
				mCashVanData = (VanDataTable) data.getParcelableExtra("cash_van_data");
				mIsCashReceipt = true;
				if (mProcessStatus == PROCESS_WITHDRAWAL) {
					new TaskAllReturns().execute();
				} else if (mProcessStatus == PROCESS_MODIFY) {
					new TaskModifyReceive().execute();
				}
			} else {
				// Withdrawal stopped. "Yes" reopens the withdrawal screen using the stored receipt
				// data. "No" runs the return or change anyway, with mCashVanData still null and
				// mIsCashReceipt false, so the original bigo is copied and no cash section is
				// printed.
				AlertDialog.Builder builder = new AlertDialog.Builder(SlipSearchAct.this);
				builder.setCancelable(false);
				builder.setTitle("알림");
				builder.setMessage("현금영수증 발행 취소가 중지되었습니다.\n다시 시도하시려면 [예]\n일반 현금 취소하시려면[아니오]를 선택해주십시오.");
				builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startCashReceiptWithdrawalAct();
					}
				});
				builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mProcessStatus == PROCESS_WITHDRAWAL) {
							new TaskAllReturns().execute();
						} else if (mProcessStatus == PROCESS_MODIFY) {
							new TaskModifyReceive().execute();
						}
					}
				});
				builder.show();
			}
			break;
		}
		case REQUEST_CARD_WITHDRAWAL: {
			// Card cancelled. With no cash part there is no cash receipt to check, so the flow
			// goes straight to the write task for the current process. Otherwise the cash receipt
			// check decides next.
			if (resultCode == Activity.RESULT_OK && data != null) {
				mCardVanData = (VanDataTable) data.getParcelableExtra("card_van_data");
				mIsCardSlip = true;
				if (mSlipList.get(mSelectedIndex).getReceiveCash() == 0 && mProcessStatus == PROCESS_MODIFY) {
					new TaskModifyReceive().execute();
				} else if (mSlipList.get(mSelectedIndex).getReceiveCash() == 0) {
					new TaskAllReturns().execute();
				} else {
					new TaskCheckCashReceiptIssue().execute();
				}
			} else {
				ViewUtil.MessageBox(SlipSearchAct.this, "카드 결제 취소가 중지되어 반품을 할 수 없습니다.");
			}
			break;
		}
		}
	}

	/**
	 * Reads the calling intent and the preferences into fields, before any view exists.
	 */
	private void initVariable() {
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mAppInfo = (AppInfo) getApplication();

		mCustomerName = getIntent().getStringExtra("customer_name");
		mPosDealListNo = getIntent().getStringExtra("deallist_no");
		mToday = getIntent().getStringExtra("today");
		mFromDate = mToday;
		mToDate = mToday;
		mSlipList = new ArrayList<ReceiveTable>();
		mSlipListAdapter = new SlipListAdapter(SlipSearchAct.this, R.layout.list_item_slip, mSlipList);
		
		// 데이터 필터링 옵션 설정
		mIsSortSave = mSharedPrefs.getBoolean("is_save_slip_search_order_by", false);
		// The saved ordering is used only when saving is on. The default lists the newest deal
		// date first.
		if (mIsSortSave) {
			mSortString = mSharedPrefs.getString("slip_search_order_by_string", " ORDER BY a.dealdate DESC ");
		} else {
			mSortString = " ORDER BY a.dealdate DESC ";
		}
		// A limit of " 50 " becomes " LIMIT 50" after trim. A non-numeric value such as "abc"
		// falls back to 20.
		int limit;
		try {
			limit = Integer.parseInt(mSharedPrefs.getString("slip_search_limit", "20").trim());
		} catch (NumberFormatException e) {
			limit = 20;
		}
		mLimitString = " LIMIT " + limit;
		
		mIsCashReceipt = false;
		mIsCardSlip = false;
	}

	private void initLayout() {
		// The customer filter starts with the name passed in. When it is not empty, focus moves to
		// the deal number field, whose keyboard action starts a search.
		mEtxtCustomer = (EditText) findViewById(R.id.etxt_customer);
		mEtxtCustomer.setText(mCustomerName);
		mEtxtDealListNo = (EditText) findViewById(R.id.etxt_deallist_no);
		mEtxtDealListNo.setOnEditorActionListener(onEditorActionSoftkeyBoard);
		if (!TextUtils.isEmpty(mEtxtCustomer.getText().toString())) {
			mEtxtDealListNo.requestFocus();
		}
		mTxtFromDate = (TextView) findViewById(R.id.txt_from_date);
		mTxtFromDate.setText(mFromDate);
		mTxtToDate = (TextView) findViewById(R.id.txt_to_date);
		mTxtToDate.setText(mToDate);

		mLayoutSwipe = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mLayoutSwipe.setColorScheme(R.color.orange, R.color.orange_over, R.color.blue, R.color.blue_over);
		// Pull-to-refresh reruns the search through refreshListener.
		mLayoutSwipe.setOnRefreshListener(refreshListener);

		mLvSlip = (ListView) findViewById(R.id.lv_slip);
		mLvSlip.setAdapter(mSlipListAdapter);
		mLvSlip.setOnItemClickListener(lvSlipListItemClick);
		// Long-press on a row opens the context menu built in onCreateContextMenu.
		registerForContextMenu(mLvSlip);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		mSelectedIndex = info.position;
		mCashVanData = mCardVanData = null; // 이전 전표의 van 데이터와 영수증 출력 구분 초기화
		mIsCashReceipt = mIsCardSlip = false;

		if (v == mLvSlip) {
			// The header uses a 1-based position, so row 0 with deal number X is titled "1. X".
			String header = (mSelectedIndex + 1) + ". " + mSlipList.get(mSelectedIndex).getDealListNo();
			 menu.setHeaderTitle(header);
			
			// 항목별 별도 설정 처리 (거래번호가 없는 입금 전용 전표는 메뉴를 줄여서 보여줌)
			if (mSlipList.get(mSelectedIndex).getDealListNo().equals("")) {
				// Payment-only slips, which have an empty deal number, get just two actions
				// because they have no sale lines to change or copy.
				menu.add(Menu.NONE, MENU_ISSUE_CASH_RECEIPT, Menu.NONE, "현금 영수증 발행");
				menu.add(Menu.NONE, MENU_ALL_RETURNS, Menu.NONE, "결제 취소");
			} else {
				menu.add(Menu.NONE, MENU_MODIFY_RECEIVE, Menu.NONE, "결제 변경");
				menu.add(Menu.NONE, MENU_ISSUE_CASH_RECEIPT, Menu.NONE, "현금 영수증 발행");
				menu.add(Menu.NONE, MENU_ALL_RETURNS, Menu.NONE, "전체 반품");
				menu.add(Menu.NONE, MENU_SALE_COPY, Menu.NONE, "판매 복사");
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_MODIFY_RECEIVE:
			modifyReceive();
			break;
		case MENU_ISSUE_CASH_RECEIPT:
			cashReceiptClick();
			break;
		case MENU_ALL_RETURNS:
			allReturns();
			break;
		case MENU_SALE_COPY:
			saleCopy();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Guards run before any dialog: a slip already returned is refused, and so is one with no cash
	 * and no card payment. getIsReturn comes from ret_pair_code during list loading.
	 */
	private void modifyReceive() {
		mProcessStatus = PROCESS_MODIFY;
		if (mSlipList.get(mSelectedIndex).getIsReturn() > 0) {
			ViewUtil.MessageBox(SlipSearchAct.this, "이미 반품이 완료된 결제입니다.");
		} else if (mSlipList.get(mSelectedIndex).getReceiveCash() == 0 && mSlipList.get(mSelectedIndex).getReceiveCard() == 0) {
			ViewUtil.MessageBox(SlipSearchAct.this, "해당 거래는 입금내역이 없습니다.\n\n해당 거래를 선택후 Pos화면에서 입금 처리하십시오.");
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(SlipSearchAct.this);
			builder.setTitle("알림");
			builder.setMessage("선택된 거래에 대하여 결제 변경 작업을 하시겠습니까?\n[주의] 결제 변경 후 이전 상태로 되돌릴 수 없습니다.");
			builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A card payment is cancelled first. onActivityResult then checks for a cash
					// receipt if cash was also paid, so card always comes before cash.
					if (mSlipList.get(mSelectedIndex).getReceiveCard() == 0) {
						new TaskCheckCashReceiptIssue().execute();
					} else {
						new TaskCheckCardPayment().execute();
					}
				}
			});
			builder.setNegativeButton("아니오", null);
			builder.show();
		}
	}
	
	private void cashReceiptClick() {
		// Only a slip with positive cash that is not yet returned reaches the check task. The
		// check task refuses a receipt that was already issued.
		mProcessStatus = PROCESS_CASH_RECEIPT_ISSUE;
		if (mSlipList.get(mSelectedIndex).getReceiveCash() <= 0) {
			ViewUtil.MessageBox(SlipSearchAct.this, "현금 영수증을 발행할 현금 입금이 없습니다.");
		} else {
			if (mSlipList.get(mSelectedIndex).getIsReturn() > 0) {
				Toast.makeText(SlipSearchAct.this, "이미 반품된 건입니다.", Toast.LENGTH_SHORT).show();
			} else {
				new TaskCheckCashReceiptIssue().execute();
			}
		}
	}
	
	private void allReturns() {
		// Same guards and the same card-then-cash order as modifyReceive. The only difference is
		// that mProcessStatus makes the chain end in TaskAllReturns.
		mProcessStatus = PROCESS_WITHDRAWAL;
		if (mSlipList.get(mSelectedIndex).getReceiveCard() == 0 && mSlipList.get(mSelectedIndex).getReceiveCash() == 0) {
			ViewUtil.MessageBox(SlipSearchAct.this, "해당 거래는 입금내역이 없습니다.\n\n해당 거래를 선택후 Pos화면에서 입금, 수정, 삭제 처리하십시오.");
		} else {
			if (mSlipList.get(mSelectedIndex).getIsReturn() > 0) {
				Toast.makeText(SlipSearchAct.this, "이미 반품된 건입니다.", Toast.LENGTH_SHORT).show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(SlipSearchAct.this);
				builder.setTitle("알림");
				builder.setMessage("선택된 거래에 대하여 전체 반품을 하시겠습니까?\n[주의] 반품 후 이전 상태로 되돌릴 수 없습니다.");
				builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mSlipList.get(mSelectedIndex).getReceiveCard() == 0) {
							new TaskCheckCashReceiptIssue().execute();
						} else {
							new TaskCheckCardPayment().execute();
						}
					}
				});
				builder.setNegativeButton("아니오", null);
				builder.show();
			}
		}
	}
	
	private void saleCopy() {
		// Copying needs sale lines, and those are found by deal number, so payment-only slips are
		// refused.
		if (TextUtils.isEmpty(mSlipList.get(mSelectedIndex).getDealListNo())) {
			Toast.makeText(SlipSearchAct.this, "선택된 항목의 거래번호가 없어서 판매 복사를 실행하지 못합니다.", Toast.LENGTH_SHORT).show();
		} else {
			new TaskSaleCopy().execute();
		}
	}

	public void onImageButtonClicked(View v) {
		// The search button reruns the query with the current filters and dates, when connected.
		switch (v.getId()) {
		case R.id.imgbtn_search: {
			if (AppInfo.getNetwork().isConnected(SlipSearchAct.this)) {
				new TaskSelectSlip().execute();
			}
			break;
		}
		}
	}

	public void onTextViewClicked(View v) {
		// Tapping either date label opens a picker for that label.
		switch (v.getId()) {
		case R.id.txt_from_date: {
			modifySlipDate(v, DATE_FROM_CLICK);
			break;
		}
		case R.id.txt_to_date: {
			modifySlipDate(v, DATE_TO_CLICK);
			break;
		}
		}
	}

	private void modifySlipDate(View v, int status) {
		// The label text is read as yyyy-MM-dd: characters 0-3 give the year, 5-6 the month and
		// 8-9 the day. One is taken from the month because DatePickerDialog counts months from 0.
		int year = Integer.parseInt(((TextView) v).getText().toString().substring(0, 4));
		int month = Integer.parseInt(((TextView) v).getText().toString().substring(5, 7)) - 1;
		int day = Integer.parseInt(((TextView) v).getText().toString().substring(8, 10));
		if (mDateDialog != null) mDateDialog.dismiss();
		mDateDialog = new DatePickerDialog(SlipSearchAct.this, status == DATE_FROM_CLICK ? setFromDate : setToDate,
				year, month, day);
		mDateDialog.setTitle("일자 변경");
		mDateDialog.show();
	}
	
	// ActionBar 메뉴가 처음 생성될 때 호출 (최초 1번만 호출됨)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The submenu itself uses group Menu.NONE, so tapping it does not reach setListSort. Its
		// four items use SORT_GROUP_ID.
		SubMenu sortSubMenu = menu.addSubMenu(Menu.NONE, SORT_ITEM_ID, 0, "정렬");
		sortSubMenu.add(SORT_GROUP_ID, SORT_DEALDATE_ASC_INDEX, 0, "거래일자 (오름차순)");
		sortSubMenu.add(SORT_GROUP_ID, SORT_DEALDATE_DESC_INDEX, 0, "거래일자 (내림차순)");
		sortSubMenu.add(SORT_GROUP_ID, SORT_DEALLISTNO_ASC_INDEX, 0, "거래번호 (오름차순)");
		sortSubMenu.add(SORT_GROUP_ID, SORT_DEALLISTNO_DESC_INDEX, 0, "거래번호 (내림차순)");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only items in the sort group change the order. Every item still goes to the superclass.
		if (item.getGroupId() == OPTION_MENU_GROUP_ID) {
			setListSort(item.getItemId());
		}
		return super.onOptionsItemSelected(item);
	}

	private void setListSort(int itemId) {
		// Any other id sets " ", which leaves the query unordered. The list reloads at once, but
		// the choice is saved only in onDestroy.
		switch (itemId) {
		case SORT_DEALDATE_ASC_INDEX:
			mSortString = " ORDER BY a.dealdate ASC ";
			break;
		case SORT_DEALDATE_DESC_INDEX:
			mSortString = " ORDER BY a.dealdate DESC ";
			break;
		case SORT_DEALLISTNO_ASC_INDEX:
			mSortString = " ORDER BY a.deallistno ASC ";
			break;
		case SORT_DEALLISTNO_DESC_INDEX:
			mSortString = " ORDER BY a.deallistno DESC ";
			break;
		default:
			mSortString = " ";
			break;
		}
		if (AppInfo.getNetwork().isConnected(SlipSearchAct.this)) {
			new TaskSelectSlip().execute();
		}
	}
	
	private void exitAct() {
		// Returns mReceive to the caller with RESULT_OK and closes this screen.
		Intent data = new Intent();
		data.putExtra("slip_selected_item", mReceive);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	private void startCashReceiptWithdrawalAct() {
		// Relies on mCashIssueType and mCashAuthNumber from TaskCheckCashReceiptIssue; the retry
		// button in onActivityResult reuses them. cash_issue_type is true only for "소득공제". Supply
		// is cash minus VAT, so 11000 with VAT 1000 gives 10000.
		Intent intent = new Intent(SlipSearchAct.this, CashReceiptAct.class);
		intent.putExtra("call_type", CashReceiptAct.CALL_TYPE_WITHDRAWL);
		intent.putExtra("cash_issue_type", mCashIssueType.equals("소득공제") ? true : false);
		intent.putExtra("cash_amount", mSlipList.get(mSelectedIndex).getReceiveCash());
		intent.putExtra("cash_vat", mSlipList.get(mSelectedIndex).getReceiveCashVAT());
		intent.putExtra("cash_supply", mSlipList.get(mSelectedIndex).getReceiveCash()
				- mSlipList.get(mSelectedIndex).getReceiveCashVAT());
		intent.putExtra("auth_number", mCashAuthNumber);
		intent.putExtra("auth_date", mSlipList.get(mSelectedIndex).getDealDate());
		intent.putExtra("auth_time", mSlipList.get(mSelectedIndex).getDealTime());
		startActivityForResult(intent, REQUEST_CASH_RECEIPT_WITHDRAWAL);
	}

	// SQL 문자열 리터럴에 넣을 값의 역슬래시와 따옴표 처리
	private static String escapeSql(String value) {
		if (value == null) return null;
		// Doubles each backslash and each single quote so the value stays inside a quoted SQL
		// literal, for example a'b\c becomes a''b\\c. Null is returned as null.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Records an issued receipt on the slip's type-1 receive row: the trade type goes to subMemo
	 * and the auth number to bigo, matched by deal number and mCashReceiptCode.
	 */
	private class TaskUpdateCashReceiptIssue extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = ViewUtil.GetProgressDialogSetting(SlipSearchAct.this, "현금 영수증 발행중입니다.");
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String result = "";
			String sql = "UPDATE receive ";
			sql += " SET ";
			sql += " subMemo = '" + escapeSql(mCashVanData.getTradeType()) + "', ";
			sql += " bigo = '" + escapeSql(mCashVanData.getAuthNumber()) + "' ";
			sql += " WHERE deallistno = '" + escapeSql(mSlipList.get(mSelectedIndex).getDealListNo()) + "' ";
			sql += " AND code = '" + escapeSql(mCashReceiptCode) + "'";
			sql += " AND type = 1";
			result = WebUtil.getStringExecute(sql);
			// The server reports success with a "[ok]" prefix. Any other reply counts as failure.
			if (result.startsWith("[ok]")) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ViewUtil.CloseProgressDialog(mProgressDialog);
			// On failure the list is reloaded. On success printReceipt prints, and it also reloads
			// the list when no printer is used.
			if (!result) {
				Toast.makeText(SlipSearchAct.this, "현금 영수증 업데이트에 실패하였습니다.", Toast.LENGTH_SHORT).show();
				if (AppInfo.getNetwork().isConnected(SlipSearchAct.this)) {
					new TaskSelectSlip().execute();
				}
			} else {
				printReceipt();
			}
		}
	}
	
	/**
	 * Reads the slip's cash receipt row and decides the next step from mProcessStatus. For an
	 * issue, true means a receipt may be issued. For a return or change, true means a receipt
	 * exists and must be withdrawn first.
	 */
	private class TaskCheckCashReceiptIssue extends AsyncTask<Void, Void, Boolean> {
		private String mErrMsg;
		@Override
		protected void onPreExecute() {
			mProgressDialog = ViewUtil.GetProgressDialogSetting(SlipSearchAct.this, "현금영수증 발행 정보를 확인중입니다.");
			mProgressDialog.show();
			mErrMsg = "";
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			String sql = "";
			// Deal slips are matched by deal number, among active rows only. Payment-only slips
			// are matched by their own receive code.
			if (!mSlipList.get(mSelectedIndex).getDealListNo().equals("")) {
				sql  = "SELECT a.code, a.subMemo, a.bigo ";
				sql += " FROM receive a ";
				sql += " WHERE a.deallistno = '" + escapeSql(mSlipList.get(mSelectedIndex).getDealListNo()) + "' ";
				sql += " AND a.type = 1";
				sql += " AND a.cancel_flag = 0";
			} else {
				sql  = "SELECT a.code, a.subMemo, a.bigo ";
				sql += " FROM receive a ";
				sql += " WHERE a.code = '" + escapeSql(mSlipList.get(mSelectedIndex).getCode()) + "' ";
				sql += " AND a.type = 1";
			}
			JSONObject jObject = WebUtil.getJSONObjectSql(sql);
			try {
				// If code, subMemo or bigo is missing or null, the step fails with a message shown
				// only in the issue flow.
				if (jObject.isNull("code") || jObject.isNull("subMemo") || jObject.isNull("bigo")) {
					mErrMsg = "서버에서 입금 데이터를 가져올 수 없습니다.";
					return false;
				} else {
					mCashReceiptCode = jObject.has("code") ? jObject.getString("code") : "";
					mCashIssueType = jObject.has("subMemo") ? jObject.getString("subMemo") : "";
					mCashAuthNumber = jObject.has("bigo") ? jObject.getString("bigo") : "";
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mErrMsg = "서버에서 입금 내역을 가져올 수 없습니다.";
				return false;
			}
			
			if (mProcessStatus == PROCESS_CASH_RECEIPT_ISSUE) {
				// Issuing needs a receive code, and it is refused when an auth number is already
				// present with a subMemo of "소득공제" or "지출증빙".
				if (TextUtils.isEmpty(mCashReceiptCode)) {
					mErrMsg = "입금 코드를 가져올 수 없습니다.";
					return false;
				} else {
					if (!TextUtils.isEmpty(mCashAuthNumber)
							&& (mCashIssueType.equals("소득공제") || mCashIssueType.equals("지출증빙"))) {
						mErrMsg = "이미 현금 영수증이 발행되었습니다.";
						return false;
					} else {
						return true;
					}
				}
			} else if (mProcessStatus == PROCESS_MODIFY || mProcessStatus == PROCESS_WITHDRAWAL) {
				// For a return or change, false without a code or without an issued receipt is not
				// an error. onPostExecute then runs the write task directly.
				if (TextUtils.isEmpty(mCashReceiptCode)) {
					return false;
				} else {
					if (!TextUtils.isEmpty(mCashAuthNumber)
							&& (mCashIssueType.equals("소득공제") || mCashIssueType.equals("지출증빙"))) {
						return true;
					} else {
						mErrMsg = "알 수 없는 오류가 발생하였습니다.";
						return false;
					}
				}
			} else {
				mErrMsg = "알 수 없는 오류가 발생하였습니다.";
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ViewUtil.CloseProgressDialog(mProgressDialog);
			if (mProcessStatus == PROCESS_CASH_RECEIPT_ISSUE && result) {
				startCashReceiptAct();
			} else if (mProcessStatus == PROCESS_CASH_RECEIPT_ISSUE && !result) {
				Toast.makeText(SlipSearchAct.this, mErrMsg, Toast.LENGTH_SHORT).show();
			} else if ((mProcessStatus == PROCESS_MODIFY || mProcessStatus == PROCESS_WITHDRAWAL) && result) {
				startCashReceiptWithdrawalAct();
			} else if (mProcessStatus == PROCESS_WITHDRAWAL && !result) {
				new TaskAllReturns().execute();
			} else if (mProcessStatus == PROCESS_MODIFY && !result) {
				new TaskModifyReceive().execute();
			}
		}
	}
	
	private void startCashReceiptAct() {
		// Passes cash, VAT, supply (cash minus VAT) and the deal number to the issue screen. The
		// result comes back under REQUEST_CASH_RECEIPT_ISSUE.
		Intent intent = new Intent(SlipSearchAct.this, CashReceiptAct.class);
		intent.putExtra("call_type", CashReceiptAct.CALL_TYPE_ISSUE);
		intent.putExtra("cash_amount", mSlipList.get(mSelectedIndex).getReceiveCash());
		intent.putExtra("cash_vat", mSlipList.get(mSelectedIndex).getReceiveCashVAT());
		intent.putExtra("cash_supply", mSlipList.get(mSelectedIndex).getReceiveCash()
				- mSlipList.get(mSelectedIndex).getReceiveCashVAT());
		intent.putExtra("deallist_no", mSlipList.get(mSelectedIndex).getDealListNo());
		startActivityForResult(intent, REQUEST_CASH_RECEIPT_ISSUE);
	}
	
	/**
	 * Full return. It inserts a sign-flipped copy of every sale line under one new deal number,
	 * then a sign-flipped copy of every receive row, and links each original receive row with its
	 * copy.
	 */
	private class TaskAllReturns extends AsyncTask<Integer, Void, Boolean> {
		private String mDealListNo;

		@Override
		protected void onPreExecute() {
			mProgressDialog = ViewUtil.GetProgressDialogSetting(SlipSearchAct.this, "전체 반품 진행중입니다.");
			mProgressDialog.show();
			// The first sale line is sent with deno "(new)". The deal number from that reply is
			// used for the remaining lines and the receive rows.
			mDealListNo = "(new)";
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Only deal slips have sale lines. A payment-only slip goes straight to the receive
			// rows.
			if (!mSlipList.get(mSelectedIndex).getDealListNo().equals("")) {
				if (!insertSale()) return false;
			}

			if (!insertReceive()) {
				return false;
			} else {
				setReceiveData();
				return true;
			}
		}

		/**
		 * Reads all sale lines of the slip and inserts each one for today with quantities and
		 * amounts negated. It stops at the first failure, and lines already inserted are left as
		 * they are.
		 */
		private boolean insertSale() {
			String sql = "";
			String[] params = new String[22];
			String result = "";

			JSONArray jArray = null;
			JSONObject jObject = null;

			// sale 데이터 가져오기
			sql  = "SELECT * ";
			sql += " FROM sale ";
			sql += " WHERE deallistno = '" + escapeSql(mSlipList.get(mSelectedIndex).getDealListNo()) + "' ";
			jArray = WebUtil.getJSONArraySql(sql);
			if (jArray == null) return false;

			// Settings are passed as a string. For example, product sets off and auto-make on give
			// "pset_type=-1;use_automake=1".
			int pset_type = AppInfo.getCommonSettings().isUseProdSet() ? AppInfo.getCommonSettings().getProdSetType() : -1;
			String usa = AppInfo.getCommonSettings().isUseSaleAutoMake() ? "1" : "0";
			String options = "pset_type=" + String.valueOf(pset_type) + ";use_automake=" + usa;
			try {
				for (int i = 0; i < jArray.length(); i++) {
					jObject = jArray.getJSONObject(i);
					// Every listed field must be present in each line, or the whole step fails.
					if (!jObject.has("ccode") || !jObject.has("scode") || !jObject.has("pcode") || !jObject.has("pname")
							|| !jObject.has("pnorm") || !jObject.has("qnt") || !jObject.has("price") || !jObject.has("amount")
							|| !jObject.has("tax") || !jObject.has("dc") || !jObject.has("total") || !jObject.has("boxqnt")
							|| !jObject.has("piceqnt")
							|| !jObject.has("prnbigo")) {
						return false;
					}
					// 반품을 위해서 sale 테이블에 부호를 바꾼 데이터 추가
					params[0] = String.valueOf(1);
					params[1] = mToday;
					params[2] = jObject.getString("ccode");
					params[3] = jObject.getInt("scode") + "";
					params[4] = mAppInfo.getLogin2Info().getOfficeCode() + "";
					params[5] = mDealListNo; // deno (new)
					params[6] = jObject.getString("pcode");
					params[7] = jObject.getString("pname");
					params[8] = jObject.getString("pnorm");
					double qnt = jObject.getDouble("qnt");
					// The zero test keeps a zero from becoming -0.0, which String.valueOf prints
					// as "-0.0". Zero stays "0.0", and 3.0 becomes "-3.0".
					params[9] = String.valueOf(qnt == 0 ? 0 : -qnt); // 마이너스 양수 처리
					double price = jObject.getDouble("price");
					params[10] = String.valueOf(price == 0 ? 0 : -price); // 마이너스 양수 처리
					double amount = jObject.getDouble("amount");
					params[11] = String.valueOf(amount == 0 ? 0 : -amount); // 마이너스 양수 처리
					double tax = jObject.getDouble("tax");
					params[12] = String.valueOf(tax == 0 ? 0 : -tax); // 마이너스 양수 처리
					double dc = jObject.getDouble("dc");
					params[13] = String.valueOf(dc == 0 ? 0 : -dc); // 마이너스 양수 처리
					double total = jObject.getDouble("total");
					params[14] = String.valueOf(total == 0 ? 0 : -total); // 마이너스 양수 처리
					params[15] = mAppInfo.getLogin2Info().getEmployeeCode();
					double boxqnt = jObject.getDouble("boxqnt");
					params[16] = String.valueOf(boxqnt == 0 ? 0 : -boxqnt); // 마이너스 양수 처리
					double piceqnt = jObject.getDouble("piceqnt");
					params[17] = String.valueOf(piceqnt == 0 ? 0 : -piceqnt); // 마이너스 양수 처리
					params[18] = jObject.getString("prnbigo");
					params[19] = "0"; // use_special_price
					params[20] = options; // sale option
					params[21] = "12";
					result = WebUtil.getStringUrl("https://pos-server.example/android1/sql_sale_ins.php", params);
					if (result.startsWith("[ok]")) {
						// Only the first reply carries the new deal number, read after ";deno=".
						// If it is missing, the return fails.
						if (i == 0) {
							mDealListNo = StringUtil.getKeyValue(result, ";deno=", SlipSearchAct.this);
							if (mDealListNo == null) {
								return false;
							}
						}
					} else {
						return false;
					}
				}
			} catch (JSONException e) {
				return false;
			}
			return true;
		}

		/**
		 * Copies each receive row of the slip with amounts, discount and points negated. It then
		 * writes ret_pair_code on both rows, so each points at the other.
		 */
		private boolean insertReceive() {
			String sql = "";
			String[] params = new String[14];
			String result = "";
			String retPairCode = "";
			JSONArray jArray = null;
			JSONObject jObject = null;

			// receive 데이터 가져오기
			if (!mSlipList.get(mSelectedIndex).getDealListNo().equals("")) {
				sql = "SELECT * FROM receive WHERE deallistno = '" + escapeSql(mSlipList.get(mSelectedIndex).getDealListNo()) + "' ";
			} else {
				sql = "SELECT * FROM receive WHERE code = '" + escapeSql(mSlipList.get(mSelectedIndex).getCode()) + "' ";
				// Payment-only slips keep an empty deal number on the reversal rows.
				mDealListNo = "";
			}
			jArray = WebUtil.getJSONArraySql(sql);
			if (jArray == null) return false;

			try {
				for (int i = 0; i < jArray.length(); i++) {
					jObject = jArray.getJSONObject(i);
					if (!jObject.has("ccode") || !jObject.has("type") || !jObject.has("subcode") || !jObject.has("subMemo")
							|| !jObject.has("amount") || !jObject.has("dc") || !jObject.has("savepoint")
							|| !jObject.has("usepoint") || !jObject.has("bigo") || !jObject.has("code")) {
						return false;
					}
					params[0] = String.valueOf(1);
					params[1] = mToday;
					params[2] = jObject.getString("ccode");
					params[3] = mAppInfo.getLogin2Info().getOfficeCode() + "";
					params[4] = mDealListNo; // deallistno (new)
					params[5] = jObject.getString("type");
					params[6] = jObject.getString("subcode");
					params[7] = jObject.getString("subMemo");
					double amount = jObject.getDouble("amount");
					params[8] = String.valueOf(amount == 0 ? 0 : -amount); // 마이너스 양수 처리
					double dc = jObject.getDouble("dc");
					params[9] = String.valueOf(dc == 0 ? 0 : -dc); // 마이너스 양수 처리
					double savepoint = jObject.getDouble("savepoint");
					params[10] = String.valueOf(savepoint == 0 ? 0 : -savepoint); // 마이너스 양수 처리
					double usepoint = jObject.getDouble("usepoint");
					params[11] = String.valueOf(usepoint == 0 ? 0 : -usepoint); // 마이너스 양수 처리
					params[12] = mAppInfo.getLogin2Info().getEmployeeCode();
					// bigo is copied first. A type-1 (cash) row then takes the cash withdrawal
					// auth number, and a type-5 (card) row the card cancellation auth number, but
					// only when that step ran in this flow.
					params[13] = jObject.getString("bigo");
					// 현금 영수증 / 카드 취소 승인번호 반영
					if (jObject.getString("type").equals("1") && mCashVanData != null) {
						params[13] = mCashVanData.getAuthNumber();
					} else if (jObject.getString("type").equals("5") && mCardVanData != null) {
						params[13] = mCardVanData.getAuthNumber();
					}
					result = WebUtil.getStringUrl("https://pos-server.example/android1/sql_recv_ins.php", params);
					if (!result.startsWith("[ok]")) return false;

					// The code of the new row is read from the reply after ";code=". It is needed
					// to link the pair.
					retPairCode = StringUtil.getKeyValue(result, ";code=", SlipSearchAct.this);
					if (retPairCode == null) {
						return false;
					}

					// 기존 입금항목 반품 처리
					sql  = "UPDATE receive ";
					// The original row now points to its reversal, and the next update points the
					// reversal back. On reload the list reads ret_pair_code as the return mark
					// that the menu actions check.
					sql += " SET ret_pair_code = '" + escapeSql(retPairCode) +"' ";
					sql += " WHERE code = '" + escapeSql(jObject.getString("code")) + "'";
					result = WebUtil.getStringExecute(sql);
					if (!result.startsWith("[ok]")) return false;
					
					// 복사된 입금항목 반품처리
					sql = "UPDATE receive ";
					sql += " SET ret_pair_code = '" + escapeSql(jObject.getString("code")) + "' ";
					sql += " WHERE code = '" + escapeSql(retPairCode) + "'";
					result = WebUtil.getStringExecute(sql);
					if (!result.startsWith("[ok]")) return false;
				}
			} catch (JSONException e) {
				return false;
			}
			return true;
		}

		private void setReceiveData() {
			// mReceive ends up as the selected list entry itself, so the changes below also alter
			// that row. Each amount flips sign: a total of 15000 becomes -15000, and zeros stay 0.
			// The slip is then marked returned, with today's date and the new deal number.
			mReceive = new ReceiveTable();
			mReceive = mSlipList.get(mSelectedIndex);
			mReceive.setDealDate(mToday);
			mReceive.setDealTime("");
			mReceive.setDealListNo(mDealListNo);
			mReceive.setTotalAmount(mReceive.getTotalAmount() == 0 ? 0 : -mReceive.getTotalAmount());
			mReceive.setDC(mReceive.getDC() == 0 ? 0 : -mReceive.getDC());
			mReceive.setReceiveCash(mReceive.getReceiveCash() == 0 ? 0 : -mReceive.getReceiveCash());
			mReceive.setReceiveCashVAT(mReceive.getReceiveCashVAT() == 0 ? 0 : -mReceive.getReceiveCashVAT());
			mReceive.setReceiveCard(mReceive.getReceiveCard() == 0 ? 0 : -mReceive.getReceiveCard());
			mReceive.setReceiveCardVAT(mReceive.getReceiveCardVAT() == 0 ? 0 : -mReceive.getReceiveCardVAT());
			mReceive.setReturn(1);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Success prints when a card or cash step ran. Otherwise a deal slip goes back to the
			// caller, while a payment-only slip just reloads the list.
			ViewUtil.CloseProgressDialog(mProgressDialog);
			if (!result) {
				ViewUtil.MessageBox(SlipSearchAct.this, "전체 반품 처리에 실패하였습니다.\n" + result);
				return;
			}
			
			if (mIsCardSlip || mIsCashReceipt) {
				printReceipt();
			} else {
				if (!mSlipList.get(mSelectedIndex).getDealListNo().equals("")) {
					exitAct();
				} else {
					new TaskSelectSlip().execute();
				}
			}
		}
	}
	
	// 카드 결제 정보 가져오기
	private class TaskCheckCardPayment extends AsyncTask<Void, Void, Boolean> {
		private String mCardAuthNumber;
		private String mCardInstallment;

		@Override
		protected void onPreExecute() {
			mProgressDialog = ViewUtil.GetProgressDialogSetting(SlipSearchAct.this, "카드결제 정보를 확인 중입니다.");
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String sql = "";
			// Only rows with subcode, subMemo and bigo all non-empty qualify. Deal slips also need
			// cancel_flag 0.
			if (!mSlipList.get(mSelectedIndex).getDealListNo().equals("")) {
				sql  = "SELECT a.bigo ";
				sql += " FROM receive a ";
				sql += " WHERE a.deallistno = '" + escapeSql(mSlipList.get(mSelectedIndex).getDealListNo()) + "' ";
				sql += " AND a.subcode <> '' AND a.subMemo <> '' AND a.bigo <> '' ";
				sql += " AND a.type = 5";
				sql += " AND a.cancel_flag = 0";
			} else {
				sql  = "SELECT a.bigo ";
				sql += " FROM receive a ";
				sql += " WHERE a.code = '" + escapeSql(mSlipList.get(mSelectedIndex).getCode()) + "' ";
				sql += " AND a.subcode <> '' AND a.subMemo <> '' AND a.bigo <> '' ";
				sql += " AND a.type = 5";
			}
			mCardAuthNumber = WebUtil.getStringSql(sql);
			if (mCardAuthNumber == null && TextUtils.isEmpty(mCardAuthNumber)) {
				return false;
			} else {
				// The installment comes from the vanindata row whose fcode is the deal number and
				// whose cashcard is '0'. A single digit is left-padded, so "3" becomes "03".
				// Payment-only slips send an empty installment.
				if (!mSlipList.get(mSelectedIndex).getDealListNo().equals("")) {
					sql  = "SELECT a.allot ";
					sql += "FROM vanindata a ";
					sql += " WHERE a.fcode = '" + escapeSql(mSlipList.get(mSelectedIndex).getDealListNo()) + "'";
					sql += " AND a.cashcard = '0'";
					mCardInstallment = WebUtil.getStringSql(sql);
					if (mCardInstallment == null && TextUtils.isEmpty(mCardInstallment)) {
						return false;
					} else {
						if (mCardInstallment.length() == 1) {
							mCardInstallment = "0" + mCardInstallment;
						}
					}
				} else {
					mCardInstallment = "";
				}
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ViewUtil.CloseProgressDialog(mProgressDialog);
			// When no card data is found the flow continues with the cash receipt check instead of
			// stopping.
			if (!result) {
				new TaskCheckCashReceiptIssue().execute();
			} else {
				startCardWithdrawalAct();
			}
		}

		private void startCardWithdrawalAct() {
			// The cash_* keys carry the card amount, the card VAT and their difference. The auth
			// date and time are the slip's deal date and time.
			Intent intent = new Intent(SlipSearchAct.this, CardWithdrawalAct.class);
			intent.putExtra("cash_amount", mSlipList.get(mSelectedIndex).getReceiveCard());
			intent.putExtra("cash_vat", mSlipList.get(mSelectedIndex).getReceiveCardVAT());
			intent.putExtra("cash_supply", mSlipList.get(mSelectedIndex).getReceiveCard()
					- mSlipList.get(mSelectedIndex).getReceiveCardVAT());
			intent.putExtra("auth_number", mCardAuthNumber);
			intent.putExtra("auth_date", mSlipList.get(mSelectedIndex).getDealDate());
			intent.putExtra("auth_time", mSlipList.get(mSelectedIndex).getDealTime());
			intent.putExtra("installment", mCardInstallment);
			startActivityForResult(intent, REQUEST_CARD_WITHDRAWAL);
		}
	}

	// 판매 복사
	private class TaskSaleCopy extends AsyncTask<Void, Void, Boolean> {
		private String mDealListNo;
		private String mErrMsg;
		private boolean mIsUseSpecialPrice;

		@Override
		protected void onPreExecute() {
			mProgressDialog = ViewUtil.GetProgressDialogSetting(SlipSearchAct.this, "판매 복사중입니다.");
			mProgressDialog.show();
			mIsUseSpecialPrice = AppInfo.getCommonSettings().isUseSpecialPrice();
			// Sent on the first line; the reply's ";deno=" value is then used for every later
			// line.
			mDealListNo = "(new)";
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String sql = "";
			String result = "";
			JSONArray jArray = null;
			JSONObject jObject = null;

			// 복사할 sale 데이터 가져오기
			sql  = "SELECT a.* ";
			sql += " FROM sale a ";
			sql += " WHERE a.deallistno = '" + escapeSql(mSlipList.get(mSelectedIndex).getDealListNo()) + "' ";
			jArray = WebUtil.getJSONArraySql(sql);
			if (jArray == null) return false;

			int pset_type = AppInfo.getCommonSettings().isUseProdSet() ? AppInfo.getCommonSettings().getProdSetType() : -1;
			String usa = AppInfo.getCommonSettings().isUseSaleAutoMake() ? "1" : "0";
			String options = "pset_type=" + String.valueOf(pset_type) + ";use_automake=" + usa;
			try {
				for (int i = 0; i < jArray.length(); i++) {
					jObject = jArray.getJSONObject(i);
					// All listed fields are required. A missing one stops the copy, and lines
					// already inserted are left as they are.
					if (!jObject.has("ccode") || !jObject.has("scode") || !jObject.has("ocode") || !jObject.has("pcode")
							|| !jObject.has("pname") || !jObject.has("pnorm") || !jObject.has("qnt") || !jObject.has("price")
							|| !jObject.has("amount") || !jObject.has("tax") || !jObject.has("dc") || !jObject.has("total")
							|| !jObject.has("charge") || !jObject.has("prnbigo")) {
						mErrMsg = "판매 복사에 대한 기존의 필수정보를 가져오지 못하였습니다.";
						return false;
					}
					// 오늘 일자로 sale 테이블에 데이터 추가
					String[] saleParams = new String[22];
					saleParams[0] = String.valueOf(1);
					saleParams[1] = mToday;
					saleParams[2] = jObject.getString("ccode");
					saleParams[3] = jObject.getString("scode");
					saleParams[4] = jObject.getString("ocode");
					saleParams[5] = mDealListNo; // deno (new)
					saleParams[6] = jObject.getString("pcode");
					saleParams[7] = jObject.getString("pname");
					saleParams[8] = jObject.getString("pnorm");
					saleParams[9] = jObject.getString("qnt");
					saleParams[10] = jObject.getString("price");
					saleParams[11] = jObject.getString("amount");
					saleParams[12] = jObject.getString("tax");
					saleParams[13] = jObject.getString("dc");
					saleParams[14] = jObject.getString("total");
					saleParams[15] = jObject.getString("charge");
					saleParams[16] = String.valueOf(0);
					saleParams[17] = String.valueOf(0);
					saleParams[18] = jObject.getString("prnbigo");
					// Unlike the return, amounts keep their sign, ocode comes from the line,
					// fields 16 and 17 are "0", and use_special_price follows the current setting.
					saleParams[19] = mIsUseSpecialPrice ? "1" : "0"; // use_special_price
					saleParams[20] = options; // sale option
					saleParams[21] = "12";
					result = WebUtil.getStringUrl("https://pos-server.example/android1/sql_sale_ins.php", saleParams);
					if (!result.startsWith("[ok]")) {
						mErrMsg = "판매 복사에 대한 신규 생성하지 못하였습니다.";
						return false;
					}
					if (i == 0) {
						mDealListNo = StringUtil.getKeyValue(result, ";deno=", SlipSearchAct.this);
						if (mDealListNo == null) {
							mErrMsg = "판매 복사에 대한 신규 거래번호를 부여하지 못하였습니다.";
							return false;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mErrMsg = "통신오류!\n" + e.getMessage();
				return false;
			}
			setReceiveData();
			return true;
		}

		private void setReceiveData() {
			// The selected entry is reused as the new slip: it gets the new number and today's
			// date, payments are zeroed and the return mark is cleared.
			mReceive = mSlipList.get(mSelectedIndex);
			mReceive.setDealListNo(mDealListNo);
			mReceive.setDealDate(mToday);
			mReceive.setReceiveCash(0);
			mReceive.setReceiveCashVAT(0);
			mReceive.setReceiveCard(0);
			mReceive.setReceiveCardVAT(0);
			mReceive.setReturn(0);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ViewUtil.CloseProgressDialog(mProgressDialog);
			if (!result) {
				// mErrMsg is appended right after the fixed text, with no separator.
				ViewUtil.MessageBox(SlipSearchAct.this, "판매 복사 처리에 실패하였습니다." + mErrMsg);
			} else {
				exitAct();
			}
		}
	}

	// Async Task
	private class TaskModifyReceive extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = ViewUtil.GetProgressDialogSetting(SlipSearchAct.this, "결제 변경중입니다.");
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String sql = "";
			String[] paramsForReceive = new String[14];
			String result = "";
			String retPairCode = "";
			JSONArray jArray = null;
			JSONObject jObject = null;

			// Only active rows are reversed, so rows cancelled by an earlier change are not
			// reversed again.
			sql = "SELECT * ";
			sql += " FROM receive ";
			sql += " WHERE deallistno = '" + escapeSql(mSlipList.get(mSelectedIndex).getDealListNo()) + "'";
			sql += " AND cancel_flag = 0";

			jArray = WebUtil.getJSONArraySql(sql);
			if (jArray == null) {
				return false;
			} else {
				try {
					for (int i = 0; i < jArray.length(); i++) {
						jObject = jArray.getJSONObject(i);
						if (!jObject.has("ccode") || !jObject.has("type") || !jObject.has("subcode") || !jObject.has("subMemo")
								|| !jObject.has("amount") || !jObject.has("dc") || !jObject.has("savepoint")
								|| !jObject.has("usepoint") || !jObject.has("bigo") || !jObject.has("code")) {
							return false;
						}
						paramsForReceive[0] = String.valueOf(1);
						paramsForReceive[1] = mToday;
						paramsForReceive[2] = jObject.getString("ccode");
						paramsForReceive[3] = mAppInfo.getLogin2Info().getOfficeCode() + "";
						// The same deal number is kept, unlike TaskAllReturns, so the sale stays
						// and only its payments are voided.
						paramsForReceive[4] = mSlipList.get(mSelectedIndex).getDealListNo(); // deallistno
						paramsForReceive[5] = jObject.getString("type");
						paramsForReceive[6] = jObject.getString("subcode");
						paramsForReceive[7] = jObject.getString("subMemo");
						double amount = jObject.getDouble("amount");
						paramsForReceive[8] = String.valueOf(amount == 0 ? 0 : -amount); // 마이너스 양수 처리
						double dc = jObject.getDouble("dc");
						paramsForReceive[9] = String.valueOf(dc == 0 ? 0 : -dc); // 마이너스 양수 처리
						double savepoint = jObject.getDouble("savepoint");
						paramsForReceive[10] = String.valueOf(savepoint == 0 ? 0 : -savepoint); // 마이너스 양수 처리
						double usepoint = jObject.getDouble("usepoint");
						paramsForReceive[11] = String.valueOf(usepoint == 0 ? 0 : -usepoint); // 마이너스 양수 처리
						paramsForReceive[12] = mAppInfo.getLogin2Info().getEmployeeCode();
						// bigo is replaced by the withdrawal or cancellation auth number for cash
						// (type 1) or card (type 5) rows, when that step ran.
						paramsForReceive[13] = jObject.getString("bigo");
						// 현금 영수증 / 카드 취소 승인번호 반영
						if (jObject.getString("type").equals("1") && mCashVanData != null) {
							paramsForReceive[13] = mCashVanData.getAuthNumber();
						} else if (jObject.getString("type").equals("5") && mCardVanData != null) {
							paramsForReceive[13] = mCardVanData.getAuthNumber();
						}
						result = WebUtil.getStringUrl("https://pos-server.example/android1/sql_recv_ins.php", paramsForReceive);
						if (!result.startsWith("[ok]")) {
							return false;
						}

						// 기존 입금항목은 cancel_flag 1, 취소 입금항목은 cancel_flag 2로 표시
						retPairCode = StringUtil.getKeyValue(result, ";code=", SlipSearchAct.this);
						// The reply's ";code=" value identifies the new copy that gets flag 2.
						sql  = "UPDATE receive ";
						sql += " SET cancel_flag = '1' ";
						sql += " WHERE code = '" + escapeSql(jObject.getString("code")) + "'";
						result = WebUtil.getStringExecute(sql);
						if (!result.startsWith("[ok]")) {
							return false;
						}
						
						sql  = "UPDATE receive ";
						sql += " SET cancel_flag = '2' ";
						sql += " WHERE code = '" + escapeSql(retPairCode) + "'";
						result = WebUtil.getStringExecute(sql);
						if (!result.startsWith("[ok]")) {
							return false;
						}
					}
				} catch (JSONException e) {
					return false;
				}
			}
			// The caller receives the same deal with every payment amount zeroed, ready to be paid
			// again.
			mReceive = mSlipList.get(mSelectedIndex);
			mReceive.setReceiveCash(0);
			mReceive.setReceiveCashVAT(0);
			mReceive.setReceiveCard(0);
			mReceive.setReceiveCardVAT(0);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// After a successful change, printReceipt shows the final notice when a van step ran.
			// Otherwise the notice is shown here, and confirming it returns to the caller.
			ViewUtil.CloseProgressDialog(mProgressDialog);
			if (!result) {
				Toast.makeText(SlipSearchAct.this, "결제 변경에 실패하였습니다.", Toast.LENGTH_SHORT).show();
			} else {
				// 카드 영수증 또는 현금 영수증을 출력한 경우
				if (mIsCardSlip || mIsCashReceipt) {
					printReceipt();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(SlipSearchAct.this);
					builder.setCancelable(false);
					builder.setTitle("알림");
					builder.setMessage("선택된 거래의 결제 변경 작업을 위한 취소가 완료되었습니다.\n해당 거래를 선택후 Pos화면에서 입금 처리하십시오.");
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exitAct();
						}
					});
					builder.show();
				}
			}
		}
	}
	
	// 영수증 출력
	private void printReceipt() {
		// Printing runs only when the printer preference is on and the KIS-2000 kind
		// (printer_val_1) is chosen and opens. printer_val_0 means no printer was chosen.
		if (mSharedPrefs.getBoolean("is_use_printer_device", false)) {
			String deviceName = mSharedPrefs.getString("printer_kind", getResources().getString(R.string.printer_val_0));
			if (deviceName.equals(getResources().getString(R.string.printer_val_0))) {
				Toast.makeText(SlipSearchAct.this, "영수증 프린터가 선택되지 않았습니다.", Toast.LENGTH_SHORT).show();
			} else if (deviceName.equals(getResources().getString(R.string.printer_val_1))) {
				mPrintDeviceSeleted = DEVICE_KIND_KIS2000;
				mKis2000 = new Kis2000Manager();
				if (mKis2000.open(SlipSearchAct.this)) {
					new TaskPrintReceipt().execute();
					// TaskPrintReceipt's onPostExecute finishes the flow itself, so the fallback
					// below must not run as well.
					return;
				} 
			}
		}
		// 영수증 출력이 되지 않았을 경우 실행
		if (mProcessStatus == PROCESS_CASH_RECEIPT_ISSUE && AppInfo.getNetwork().isConnected(SlipSearchAct.this)) {
			// Without a printout the flow ends here. After an issue the list reloads, when
			// connected.
			new TaskSelectSlip().execute();
		} else if (mProcessStatus == PROCESS_WITHDRAWAL) {
			// A return of a deal slip goes back to the caller; a payment-only slip just reloads.
			if (!mSlipList.get(mSelectedIndex).getDealListNo().equals("")) {
				exitAct();
			} else {
				new TaskSelectSlip().execute();
			}
		} else if (mProcessStatus == PROCESS_MODIFY) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SlipSearchAct.this);
			builder.setCancelable(false);
			builder.setTitle("알림");
			builder.setMessage("선택된 거래의 결제 변경 작업을 위한 취소가 완료되었습니다.\n해당 거래를 선택후 Pos화면에서 입금, 수정, 삭제 처리하십시오.");
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exitAct();
				}
			});
			builder.show();
		}
	}
	
	/**
	 * Prints on the KIS-2000 from a background thread. It then closes the device, clears the
	 * receipt flags and ends the flow as printReceipt's fallback does.
	 */
	private class TaskPrintReceipt extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Copy kinds. They choose the footer label when per-copy labels are enabled.
		 */
		private final int RECEIPT_CUSTOMER_PRINT = 0; // 고객
		private final int RECEIPT_FRANCHISE_PRINT = 1; // 가맹점
		private final int RECEIPT_VAN_PRINT = 2; // 카드사
		/**
		 * Copies per kind, read from preferences in getReceiptNumberOfSheets.
		 */
		private int mCustomerReceiptNum;
		private int mFranchiseReceiptNum;
		private int mVanReceiptNum;
		private int mCashReceiptNum;

		@Override
		protected void onPreExecute() {
			mProgressDialog = ViewUtil.GetProgressDialogSetting(SlipSearchAct.this,
					"영수중 인쇄중입니다.\n잠시만 기다려 주십시오.", "인쇄중");
			mProgressDialog.show();
			mCustomerReceiptNum = 0;
			mFranchiseReceiptNum = 0;
			mVanReceiptNum = 0;
			mCashReceiptNum = 0;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// With no van data from either screen there is nothing to print, so the task returns
			// false. onPostExecute still closes the device and ends the flow.
			if (mCashVanData == null && mCardVanData == null) {
				return false;
			} else {
				getReceiptNumberOfSheets();
				printReceipt();
				return true;
			}
		}
		
		/**
		 * Card slips use three counts, with defaults 1, 1 and 0: one customer copy, one franchise
		 * copy and no card company copy. Otherwise one count applies to cash receipts. An empty
		 * value leaves 0 copies.
		 */
		private void getReceiptNumberOfSheets() {
			if (mIsCardSlip) {
				String customerPrintNum = mSharedPrefs.getString("receipt_cutomer_print_number", "1");
				if (!TextUtils.isEmpty(customerPrintNum)) mCustomerReceiptNum = Integer.valueOf(customerPrintNum);
				String franchisePrintNum = mSharedPrefs.getString("receipt_franchise_print_number", "1");
				if (!TextUtils.isEmpty(franchisePrintNum)) mFranchiseReceiptNum = Integer.valueOf(franchisePrintNum);
				String vanPrintNum = mSharedPrefs.getString("receipt_van_print_number", "0");
				if (!TextUtils.isEmpty(vanPrintNum)) mVanReceiptNum = Integer.valueOf(vanPrintNum);
			} else {
				String printNum = mSharedPrefs.getString("cash_receipt_print_number", "1");
				if (!TextUtils.isEmpty(printNum)) mCashReceiptNum = Integer.valueOf(printNum);
			}
		}
		
		private void printReceipt() {
			// For a card slip every copy also includes the cash section when mIsCashReceipt is
			// set. Copies print in order: customer, franchise, card company.
			if (mIsCardSlip) {
				switch (mPrintDeviceSeleted) {
				case DEVICE_KIND_KIS2000:
					for (int i = 0; i < mCustomerReceiptNum; i++) {
						PrintKis2000(RECEIPT_CUSTOMER_PRINT);
					}
					for (int i = 0; i < mFranchiseReceiptNum; i++) {
						PrintKis2000(RECEIPT_FRANCHISE_PRINT);
					}
					for (int i = 0; i < mVanReceiptNum; i++) {
						PrintKis2000(RECEIPT_VAN_PRINT);
					}
					break;
				}
			} else {
				// Cash receipts print each copy as a customer copy.
				for (int i = 0; i < mCashReceiptNum; i++) {
					switch (mPrintDeviceSeleted) {
					case DEVICE_KIND_KIS2000:
						PrintKis2000(RECEIPT_CUSTOMER_PRINT);
					}
				}
			}
		}
		
		// KIS-2000 영수증 출력
		private void PrintKis2000(int type) {
			// Builds one receipt as text and sends it to the device, then waits
			// receipt_print_delay seconds. The default "5" waits 5000 ms, so default card counts
			// take about ten seconds in total.
			String dateTime;
			int delaySecond = Integer.valueOf(mSharedPrefs.getString("receipt_print_delay", "5"));

			String printData = "";
			// The cash receipt title is used only for the issue flow. Returns and changes print
			// the plain receipt title.
			if (mProcessStatus == PROCESS_CASH_RECEIPT_ISSUE) {
				printData += Kis2000String.get(true, false, true, true, Kis2000String.ALIGNMENT_CENTER, "현금 영수증\n\n");
			} else {
				printData += Kis2000String.get(true, false, true, true, Kis2000String.ALIGNMENT_CENTER, "영  수  증\n\n");
			}
			printData += Kis2000String.get("상    호: " + mAppInfo.getLogin2Info().getOfficeName() + "\n");
			printData += "주    소: ";
			printData += mAppInfo.getLogin2Info().getOfficeAddr() + "\n";
			printData += "등록번호: ";
			printData += mAppInfo.getLogin2Info().getOfficeSn() + "\n";
			printData += "대 표 자: ";
			printData += mAppInfo.getLogin2Info().getOfficeCeo() + "\n";
			printData += "담 당 자: ";
			printData += mAppInfo.getLogin2Info().getEmployeeName() + "\n";
			// The issue time is the time of printing, not the deal time.
			dateTime = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.KOREA).format(new Date());
			printData += "발행일시: " + dateTime + "\n";
			String dealListNo = mSlipList.get(mSelectedIndex).getDealListNo();
			// A 12-character number is split 2-2-2-4-2; for example 123456789012 prints as
			// 12-34-56 7890 12. Other lengths print unchanged.
			if (dealListNo.length() == 12) {
				dealListNo = dealListNo.substring(0, 2) + "-" + dealListNo.substring(2, 4) + "-"
						+ dealListNo.substring(4, 6) + " " + dealListNo.substring(6, 10) + " "
						+ dealListNo.substring(10, 12); 
			}
			printData += "거래번호: " + dealListNo + "\n";
			
			// 현금 영수증 데이터
			if (mIsCashReceipt) {
				// For an issue the amount is shown as approved. For a return or change it is shown
				// as cancelled under its own heading.
				printData += "--------------------------------\n";
				if (mProcessStatus == PROCESS_CASH_RECEIPT_ISSUE) {
					printData += "승인금액: " + mCashVanData.getCardTotal() + "\n";
				} else {
					printData += "<현금 영수증>\n";
					printData += "--------------------------------\n";
					printData += "취소금액: " + mCashVanData.getCardTotal() + "\n";
				}
				printData += "유    형: " + mCashVanData.getTradeType() + "\n";
				StringBuilder changeCardNum = new StringBuilder(mCashVanData.getCardNumber());
				String cardNumber = mCashVanData.getCardNumber();
				// With 12 or more characters, positions 8 to 11 are masked, so a 16-character
				// number keeps its first 8 and last 4. Shorter numbers mask their last 4.
				if (cardNumber.length() >= 12) {
					cardNumber = changeCardNum.replace(8, 12, "****").toString();
				} else {
					cardNumber = changeCardNum.replace(cardNumber.length() - 4, cardNumber.length(), "****").toString();
				}
				printData += "번    호: " + cardNumber + "\n";
				printData += "승인번호: " + mCashVanData.getAuthNumber() + "\n";
				printData += "상담센터: 국번없이126\n";
				printData += "인 터 넷: http://현금영수증.kr\n";
				printData += "--------------------------------\n";
				printData += "서    명: " + "\n";
			}
			
			// 카드 결제 데이터
			if (mIsCardSlip) {
				printData += "--------------------------------\n";
				printData += "<카드 결제>\n";
				printData += "--------------------------------\n";
				printData += "유    형: " + mCardVanData.getTradeType() + "\n";
				StringBuilder changeCardNum = new StringBuilder(mCardVanData.getCardNumber());
				String cardNumber = mCardVanData.getCardNumber();
				// A 16-character card number masks positions 8 to 11. Any other length masks
				// positions 4 to 9 with six stars.
				if (cardNumber.length() == 16) {
					cardNumber = changeCardNum.replace(8, 12, "****").toString();
				} else {
					cardNumber = changeCardNum.replace(4, 10, "******").toString();
				}
				printData += "카드번호: " + cardNumber + "\n";
				// The default installment code prints as a lump-sum label. Other values pass
				// through Integer.valueOf, so "03" prints as "3 개월".
				String installment = mCardVanData.getInstallment();
				if (installment.equals(CardSignAct.INSTALLMENT_DEFAULT)) installment = "일시불";
				else installment = Integer.valueOf(installment) + " 개월";
				printData += "할부개월: " + installment + "\n";
				printData += "승인번호: " + mCardVanData.getAuthNumber() + "\n";
				printData += "승인일시: " + mCardVanData.getAuthDate() + "\n";
				// The acquirer line and the franchise number line appear only when the value is
				// not empty.
				printData += !TextUtils.isEmpty(mCardVanData.getCardCompName()) ? "매 입 사: " + mCardVanData.getCardCompName()
										.trim() + "\n" : "";
				printData += !TextUtils.isEmpty(mCardVanData.getFranchiseNum()) ? "가맹점번호: " + mCardVanData.getFranchiseNum()
										.trim() + "\n" : "";
			}
			
			// 하단 안내 메시지
			String bottomMsg = mSharedPrefs.getString("receipt_info_message", "");
			// An optional footer message from preferences.
			if (!TextUtils.isEmpty(bottomMsg)) {
				printData += "--------------------------------\n";
				printData += bottomMsg + "\n";
			}
			
			// 용지 구분 출력
			if (mIsCardSlip && mSharedPrefs.getBoolean("receipt_print_type", false)) {
				// When receipt_print_type is on, card copies get a label naming their recipient.
				// The trailing blank lines feed paper in both branches.
				printData += "--------------------------------\n";
				switch (type) {
				case RECEIPT_CUSTOMER_PRINT:
					printData += Kis2000String.get(false, false, false, false, Kis2000String.ALIGNMENT_RIGHT, "(고객용)\n\n\n\n\n");
					break;
				case RECEIPT_FRANCHISE_PRINT:
					printData += Kis2000String.get(false, false, false, false, Kis2000String.ALIGNMENT_RIGHT, "(가맹점용)\n\n\n\n\n");
					break;
				case RECEIPT_VAN_PRINT:
					printData += Kis2000String.get(false, false, false, false, Kis2000String.ALIGNMENT_RIGHT, "(카드사용)\n\n\n\n\n");
					break;
				}
			} else {
				printData += "\n\n\n\n\n";
			}
			
			try {
				mKis2000.printText(SlipSearchAct.this, printData);
				// The pause lets the device finish before the next copy. It runs on the background
				// thread, so the UI stays responsive.
				Thread.sleep(delaySecond * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ViewUtil.CloseProgressDialog(mProgressDialog);
			if (!result) {
				Toast.makeText(SlipSearchAct.this, "영수증 출력중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
			}
			
			// The device opened in printReceipt is closed here whatever the result.
			switch (mPrintDeviceSeleted) {
			case DEVICE_KIND_KIS2000:
				if (mKis2000.isOpen()) mKis2000.close();
				break;
			}
			// Cleared so later flows on this screen start without receipt sections.
			mIsCardSlip = false;
			mIsCashReceipt = false;
			
			// 종료 이벤트 처리
			if (mProcessStatus == PROCESS_CASH_RECEIPT_ISSUE) {
				// End of flow, as in printReceipt's fallback: reload after an issue, return or
				// reload after a full return, notice then return after a change.
				new TaskSelectSlip().execute();
			} else if (mProcessStatus == PROCESS_WITHDRAWAL) {
				if (!mSlipList.get(mSelectedIndex).getDealListNo().equals("")) {
					exitAct();
				} else {
					new TaskSelectSlip().execute();
				}
			} else if (mProcessStatus == PROCESS_MODIFY) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SlipSearchAct.this);
				builder.setCancelable(false);
				builder.setTitle("알림");
				builder.setMessage("선택된 거래의 결제 변경 작업을 위한 취소가 완료되었습니다.\n해당 거래를 선택후 Pos화면에서 입금 처리하십시오.");
				builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitAct();
					}
				});
				builder.show();
			}
		}
	}

	/**
	 * Reloads the list. It reads sale groups first, then adds receive rows to them or as
	 * payment-only entries, and swaps the result into the shared list on the UI thread.
	 */
	private class TaskSelectSlip extends AsyncTask<Void, Void, Boolean> {
		// filled in the background, handed to the list's adapter on the UI thread
		private List<ReceiveTable> mSlipList = new ArrayList<ReceiveTable>();

		@Override
		protected void onPreExecute() {
			// The swipe spinner shows for the whole load and is stopped in onPostExecute.
			mLayoutSwipe.setRefreshing(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			mSlipList.clear();
			getSelectSale();
			getSelectReceive();
			// False when no rows were built. onPostExecute then shows the no-results message.
			return !mSlipList.isEmpty();
		}

		/**
		 * Each grouped sale row becomes one slip with date, latest time, deal number, customer,
		 * line count and summed total.
		 */
		private void getSelectSale() {
			String sql = getSelectSaleQuery();
			JSONArray jArray = WebUtil.getJSONArraySql(sql);
			if (jArray == null) {
				return;
			} else {
				try {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jobject = jArray.getJSONObject(i);
						if (jobject == null) {
							return;
						} else {
							// mReceive is reused as a scratch row here, which overwrites the value
							// exitAct would return.
							mReceive = new ReceiveTable();
							if (jobject.has("dealdate")) mReceive.setDealDate(jobject.getString("dealdate"));
							if (jobject.has("dealtime")) mReceive.setDealTime(jobject.getString("dealtime"));
							if (jobject.has("deallistno")) mReceive.setDealListNo(jobject.getString("deallistno"));
							if (jobject.has("ccode")) mReceive.setCustomerCode(jobject.getString("ccode"));
							if (jobject.has("customer_name"))
								mReceive.setCustomerName(jobject.getString("customer_name"));
							// markings is COUNT(*), the number of sale lines in the deal.
							if (jobject.has("markings")) mReceive.setMarkings(jobject.getInt("markings"));
							if (jobject.has("total_amount"))
								mReceive.setTotalAmount(jobject.getDouble("total_amount"));
							if (jobject.has("scode")) mReceive.setStorehousecode(jobject.getInt("scode"));
							
							// 리스트에 데이터 추가
							mSlipList.add(mReceive);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A Toast must be shown on the UI thread, so the error message is posted
					// there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SlipSearchAct.this, "통신오류!\n" + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
		
		/**
		 * Groups sale lines per date, deal number and customer for the logged-in office between
		 * the two dates. Filter text is matched anywhere, for example "12" becomes LIKE '%12%'.
		 */
		private String getSelectSaleQuery() {
			String sql = "";
			sql  = "SELECT a.dealdate, MAX(a.dealtime) dealtime, a.deallistno, a.ccode, a.scode, ";
			sql += "b.compname customer_name, SUM(a.total) AS total_amount, COUNT(*) AS markings ";
			sql += " FROM sale a ";
			sql += " INNER JOIN customer b ON a.ccode = b.code ";
			sql += " WHERE ";
			sql += " a.ocode = " + mAppInfo.getLogin2Info().getOfficeCode();
			sql += " AND a.dealdate BETWEEN '" + escapeSql(mFromDate) + "' and '" + escapeSql(mToDate) + "' ";
			String dealListNo = escapeSql(mEtxtDealListNo.getText().toString());
			if (!TextUtils.isEmpty(dealListNo)) {
				sql += " AND a.deallistno LIKE '%" + dealListNo + "%' ";
			} else {
				// Without a deal number filter, empty deal numbers are excluded, so payment-only
				// slips come only from the receive query.
				sql += " AND a.deallistno <> '' ";
			}
			String customer = escapeSql(mEtxtCustomer.getText().toString());
			if (!TextUtils.isEmpty(customer)) {
				sql += " AND ( b.compname LIKE '%" + customer + "%' ";
				sql += " OR b.compalias LIKE '%" + customer + "%' ) ";
			}
			sql += " GROUP BY a.dealdate, a.deallistno, b.compname, a.ccode ";
			// Sorting and the row limit apply to sale groups only. The receive query has neither.
			sql += mSortString;
			sql += mLimitString;
			
			return sql;
		}

		// 입금내역 데이터 가져오기
		private void getSelectReceive() {
			// Adds cash and card payments to the matching slips and appends payment-only slips.
			String sql = getSelectReceiveQuery();
			JSONArray jArray = WebUtil.getJSONArraySql(sql);
			if (jArray == null) {
				return;
			} else {
				try {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject receiveObject = jArray.getJSONObject(i);

						if (receiveObject == null && !receiveObject.has("deallistno")) {
							return;
						} else {
							// 판매 데이터가 있는 전표에 입금 내역 합산
							if (!receiveObject.getString("deallistno").equals("")) {
								// Amounts add up per deal: two cash rows of 5000 and 3000 give
								// 8000 cash. Rows whose deal is not in the sale result, for
								// example one cut off by the limit, are dropped.
								for (int j = 0; j < mSlipList.size(); j++) {
									if (mSlipList.get(j).getDealListNo().equals(receiveObject.getString("deallistno"))) {
										int type = receiveObject.getInt("type");
										if (type == 1) {
											if (receiveObject.has("amount"))
												mSlipList.get(j).setReceiveCash(mSlipList.get(j).getReceiveCash() + receiveObject.getDouble("amount"));
										} else if (type == 5) {
											if (receiveObject.has("amount"))
												mSlipList.get(j).setReceiveCard(mSlipList.get(j).getReceiveCard() + receiveObject.getDouble("amount"));
										} else {
											// Types other than 1 (cash) and 5 (card) skip the
											// discount and return mark too.
											continue;
										}
										if (receiveObject.has("dc"))
											mSlipList.get(j).setDC(mSlipList.get(j).getDC() + receiveObject.getDouble("dc"));
										// Each matching row overwrites the return mark, so the
										// last row read decides it.
										if (receiveObject.has("ret_pair_code"))
											mSlipList.get(j).setReturn(receiveObject.getInt("ret_pair_code"));
									}
								}
							} else {
								// 판매 데이터 없는 입금 전용 전표
								if (receiveObject.has("code") && receiveObject.has("dealdate")
										&& receiveObject.has("dealtime") && receiveObject.has("deallistno")
										&& receiveObject.has("ccode") && receiveObject.has("customer_name")
										&& receiveObject.has("amount") && receiveObject.has("type")
										&& receiveObject.has("dc") && receiveObject.has("ret_pair_code")) {
									// A payment-only slip needs every listed field. Its receive
									// code is kept because the later tasks find it by code.
									mReceive = new ReceiveTable();
									mReceive.setCode(receiveObject.getString("code"));
									mReceive.setDealDate(receiveObject.getString("dealdate"));
									mReceive.setDealTime(receiveObject.getString("dealtime"));
									mReceive.setDealListNo(receiveObject.getString("deallistno"));
									mReceive.setCustomerCode(receiveObject.getString("ccode"));
									mReceive.setCustomerName(receiveObject.getString("customer_name"));
									// For a payment-only slip the total is the paid amount itself.
									mReceive.setTotalAmount(receiveObject.getDouble("amount"));
									if (receiveObject.getInt("type") == 1) {
										mReceive.setReceiveCash(receiveObject.getDouble("amount"));
									} else if (receiveObject.getInt("type") == 5) {
										mReceive.setReceiveCard(receiveObject.getDouble("amount"));
									}
									mReceive.setDC(receiveObject.getDouble("dc"));
									mReceive.setReturn(receiveObject.getInt("ret_pair_code"));

									mSlipList.add(mReceive);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SlipSearchAct.this, "통신오류!\n" + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
		
		/**
		 * Reads active receive rows of the office between the dates, filtered like the sale query,
		 * with the customer name joined.
		 */
		private String getSelectReceiveQuery() {
			String sql = "";
			sql  = "SELECT a.code, a.dealdate, a.dealtime, a.deallistno, a.ccode, a.`type`, a.ret_pair_code, a.amount, a.dc, ";
			sql += "b.compname customer_name ";
			sql += " FROM receive a ";
			String customer = escapeSql(mEtxtCustomer.getText().toString());
			sql += " INNER JOIN customer b ON a.ccode = b.code ";
			sql += " WHERE ";
			sql += " a.ocode = " + mAppInfo.getLogin2Info().getOfficeCode();
			// Rows flagged 1 or 2 by a payment change are left out, so a changed deal shows no
			// payments.
			sql += " AND a.cancel_flag = 0 ";
			sql += " AND a.dealdate BETWEEN '" + escapeSql(mFromDate) + "' and '" + escapeSql(mToDate) + "' ";
			String dealListNo = escapeSql(mEtxtDealListNo.getText().toString());
			if (!TextUtils.isEmpty(dealListNo)) {
				sql += " AND a.deallistno LIKE '%" + dealListNo + "%' ";
			}
			if (!TextUtils.isEmpty(customer)) {
				sql += " AND ( b.compname LIKE '%" + customer + "%' ";
				sql += " OR b.compalias LIKE '%" + customer + "%' ) ";
			}
			sql += " GROUP BY a.deallistno, a.code ";
			
			return sql;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				mSlipList.clear();
				Toast.makeText(SlipSearchAct.this, "검색 결과가 없습니다.", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(SlipSearchAct.this, "새로 고침", Toast.LENGTH_SHORT).show();
			}
			SlipSearchAct.this.mSlipList.clear();
			SlipSearchAct.this.mSlipList.addAll(mSlipList);
			mSlipListAdapter.notifyDataSetChanged();
			mLvSlip.setSelection(mLvSlip.getAdapter().getCount() - 1);
			
			mLayoutSwipe.setRefreshing(false);
		}
	}
	
	/*****************
	 * Listener
	 ****************/
	
	private TextView.OnEditorActionListener onEditorActionSoftkeyBoard = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (v.getId()) {
			case R.id.etxt_deallist_no:
				if (AppInfo.getNetwork().isConnected(SlipSearchAct.this)) {
					new TaskSelectSlip().execute();
				}
				break;
			}
			return false;
		}
	};

	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// When offline no task would stop the spinner, so it is stopped here.
			if (AppInfo.getNetwork().isConnected(SlipSearchAct.this)) {
				new TaskSelectSlip().execute();
			} else {
				mLayoutSwipe.setRefreshing(false);
			}
		}
	};

	private AdapterView.OnItemClickListener lvSlipListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int selectedIndex, long arg3) {
			if (!mSlipList.get(selectedIndex).getDealListNo().equals("")) {
				mReceive = mSlipList.get(selectedIndex);
				exitAct();
			} else { // 거래번호가 없는 입금 전용 전표가 선택되었을 경우
				Toast.makeText(SlipSearchAct.this, "선택된 전표에는 판매 내역이 없는 입금 전용 전표입니다.",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private DatePickerDialog.OnDateSetListener setFromDate = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Months from the picker start at 0, so monthOfYear is incremented before formatting
			// as yyyy-MM-dd. The new date takes effect at the next search.
			mFromDate = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
			mTxtFromDate.setText(mFromDate);
		}
	};

	private DatePickerDialog.OnDateSetListener setToDate = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Same formatting for the end date. Both dates are inclusive bounds of the BETWEEN
			// clauses.
			mToDate = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
			mTxtToDate.setText(mToDate);
		}
	};
}
