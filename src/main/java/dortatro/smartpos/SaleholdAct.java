/*
 * Lists held sale entries from a server database for a chosen date range, and lets the user turn
 * one into a sale or delete it. Three AsyncTasks do the network work. TaskSelectSalehold builds a
 * grouped SELECT from the date range, sort clause and row limit, then swaps the rows into the list
 * behind the adapter. TaskInsertSale reads every line of the tapped hold, posts each as a sale
 * line, deletes the hold and returns the new slip to the caller as a ReceiveTable.
 * TaskDeleteSalehold removes the long-pressed hold and reloads. The tasks share mSelectedIndex,
 * mSaleholdList and mProgressDialog with the activity, so the click or context menu must set the
 * index before a task that reads it starts.
 */
package dortatro.smartpos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import dortatro.adapter.SaleholdListAdapter;
import dortatro.info.AppInfo;
import dortatro.table.ReceiveTable;
import dortatro.table.SaleholdTable;
import dortatro.util.StringUtil;
import dortatro.util.ViewUtil;
import dortatro.util.WebUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleholdAct extends Activity {

    /**
     * Chooses which listener modifySlipDate attaches to the picker: the from-date or the to-date
     * listener.
     */
    private final int DATE_FROM_CLICK = 0;
    private final int DATE_TO_CLICK = 1;

    private final int OPTION_MENU_GROUP_ID = 1;
    private final int SORT_ITEM_ID = 1;
    private final int SORT_GROUP_ID = 1;
    /**
     * These indices are both the sort submenu item ids and the cases matched in setListSort, so
     * the two places must stay in step.
     */
    private final int SORT_HOLD_DATETIME_ASC_INDEX = 1;
    private final int SORT_HOLD_DATETIME_DESC_INDEX = 2;
    private final int SORT_HOLDNO_ASC_INDEX = 3;
    private final int SORT_HOLDNO_DESC_INDEX = 4;
    private final int SORT_COMPNAME_ASC_INDEX = 5;
    private final int SORT_COMPNAME_DESC_INDEX = 6;

    private final int MENU_DELETE_SALEHOLD = 0;

    private AppInfo mAppInfo; // 전역변수

    /**
     * Backing list owned by the adapter; it is only cleared and refilled on the UI thread in
     * TaskSelectSalehold.onPostExecute.
     */
    private List<SaleholdTable> mSaleholdList;
    private SaleholdListAdapter mSaleholdListAdapter;
    private ProgressDialog mProgressDialog;

    /**
     * Row position shared with the tasks. A tap sets it before TaskInsertSale starts, and a long
     * press sets it before TaskDeleteSalehold starts.
     */
    private int mSelectedIndex;
    /**
     * Taken from the launching intent; it is the initial search range and the deal date of any
     * sale created here.
     */
    private String mToday;

    private String mFromDate;
    private String mToDate;

    /**
     * SQL fragments appended verbatim to the list query, so each keeps leading and trailing
     * spaces.
     */
    private String mSortString;
    private String mLimitString;

    /**
     * When true, the current sort clause is written back to preferences in onDestroy and read
     * again in initVariable.
     */
    private boolean mIsSortSave;

    // Layout
    private SwipeRefreshLayout mLayoutSwipe;
    private ListView mLvSlip;
    private TextView mTxtFromDate;
    private TextView mTxtToDate;

    /**
     * Built only after a successful conversion and handed back to the caller in the result intent.
     */
    private ReceiveTable mReceive;

    private SharedPreferences mSharedPrefs;
    /**
     * Kept so an open picker can be dismissed before another is shown, leaving at most one on
     * screen.
     */
    private DatePickerDialog mDateDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_salehold);

        // 초기화
        initVariable();

        // 레이아웃
        initLayout();

        // Without a connection the list stays empty until the user searches or pulls to refresh.
        if (AppInfo.getNetwork().isConnected(this)) {
            new TaskSelectSalehold().execute();
        }
    }

    @Override
    protected void onDestroy() {
        // Uses a synchronous commit so the clause is stored before the activity is gone.
        if (mIsSortSave) {
            // 정렬방식 저장여부
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putString("salehold_order_by_string", mSortString);
            editor.commit();
        }

        super.onDestroy();
    }

    private void initVariable() {
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mAppInfo = (AppInfo) getApplication(); // 전역변수 설정

        mToday = getIntent().getStringExtra("today");
        mFromDate = mToday;
        mToDate = mToday;

        mSaleholdList = new ArrayList<SaleholdTable>();
        mSaleholdListAdapter = new SaleholdListAdapter(this, R.layout.list_item_salehold, mSaleholdList);

        // A saved clause is used only while this option is on; otherwise the list falls back to
        // newest deal date first.
        mIsSortSave = mSharedPrefs.getBoolean("is_save_salehold_order_by", false);

        if (mIsSortSave) {
            mSortString = mSharedPrefs.getString("salehold_order_by_string", " ORDER BY a.dealdate DESC ");
        } else {
            mSortString = " ORDER BY a.dealdate DESC ";
        }
        // Row cap taken from preferences; with no stored value the clause becomes " LIMIT 20".
        mLimitString = " LIMIT " + mSharedPrefs.getString("salehold_search_limit", "20");
    }

    private void initLayout() {
        // 날짜
        mTxtFromDate = (TextView) findViewById(R.id.txt_from_date);
        mTxtFromDate.setText(mFromDate);
        mTxtToDate = (TextView) findViewById(R.id.txt_to_date);
        mTxtToDate.setText(mToDate);

        // 데이터를 새로고침해주는 레이아웃
        mLayoutSwipe = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mLayoutSwipe.setColorScheme(R.color.orange, R.color.orange_over, R.color.blue,
                R.color.blue_over);
        // Pulling down reloads the list through refreshListener.
        mLayoutSwipe.setOnRefreshListener(refreshListener);

        // 전표자료
        mLvSlip = (ListView) findViewById(R.id.lv_slip);
        mLvSlip.setAdapter(mSaleholdListAdapter);
        mLvSlip.setOnItemClickListener(lvSaleholdListItemClick);

        // A long press opens the menu built in onCreateContextMenu with the single delete entry.
        registerForContextMenu(mLvSlip);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Records the long-pressed row so TaskDeleteSalehold's query targets that hold.
        mSelectedIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        menu.add(0, MENU_DELETE_SALEHOLD, 0, "보류 삭제");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DELETE_SALEHOLD:
                new TaskDeleteSalehold().execute();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    public void onImageButtonClicked(View v) {
        switch (v.getId()) {
            case R.id.imgbtn_search:
                if (AppInfo.getNetwork().isConnected(this)) {
                    new TaskSelectSalehold().execute();
                }
                break;
        }
    }

    public void onTextViewClicked(View v) {
        switch (v.getId()) {
            case R.id.txt_from_date:
                modifySlipDate(v, DATE_FROM_CLICK);
                break;
            case R.id.txt_to_date:
                modifySlipDate(v, DATE_TO_CLICK);
                break;
        }
    }

    private void modifySlipDate(View v, int status) {
        // The text must be in yyyy-MM-dd form: characters 0-4 are the year, 5-7 the month and 8-10
        // the day. The month is reduced by one because the picker counts months from zero, so "03"
        // becomes 2.
        int year = Integer.parseInt(((TextView) v).getText().toString().substring(0, 4));
        int month = Integer.parseInt(((TextView) v).getText().toString().substring(5, 7)) - 1;
        int day = Integer.parseInt(((TextView) v).getText().toString().substring(8, 10));

        if (mDateDialog != null) {
            mDateDialog.dismiss();
        }

        // 날짜를 선택하는 Popup Window를 생성
        mDateDialog = new DatePickerDialog(this,
                (status == DATE_FROM_CLICK ? setFromDate : setToDate), year, month, day);
        mDateDialog.setTitle("일자 변경");
        mDateDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SubMenu sortMenu = menu.addSubMenu(Menu.NONE, SORT_ITEM_ID, 0, "정렬");

        sortMenu.add(SORT_GROUP_ID, SORT_HOLD_DATETIME_ASC_INDEX, 0, "거래일자 (오름차순)");
        sortMenu.add(SORT_GROUP_ID, SORT_HOLD_DATETIME_DESC_INDEX, 0, "거래일자 (내림차순)");
        sortMenu.add(SORT_GROUP_ID, SORT_HOLDNO_ASC_INDEX, 0, "보류번호 (오름차순)");
        sortMenu.add(SORT_GROUP_ID, SORT_HOLDNO_DESC_INDEX, 0, "보류번호 (내림차순)");
        sortMenu.add(SORT_GROUP_ID, SORT_COMPNAME_ASC_INDEX, 0, "거래처명 (오름차순)");
        sortMenu.add(SORT_GROUP_ID, SORT_COMPNAME_DESC_INDEX, 0, "거래처명 (내림차순)");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The sort items were added with SORT_GROUP_ID, which equals OPTION_MENU_GROUP_ID, so only
        // they reach setListSort.
        if (item.getGroupId() == OPTION_MENU_GROUP_ID) {
            setListSort(item.getItemId());
        }

        return super.onOptionsItemSelected(item);
    }

    private void setListSort(int itemId) {
        switch (itemId) {
            case SORT_HOLD_DATETIME_ASC_INDEX:
                mSortString = " ORDER BY a.dealdate ASC ";
                break;
            case SORT_HOLD_DATETIME_DESC_INDEX:
                mSortString = " ORDER BY a.dealdate DESC ";
                break;
            case SORT_HOLDNO_ASC_INDEX:
                mSortString = " ORDER BY a.holdno ASC ";
                break;
            case SORT_HOLDNO_DESC_INDEX:
                mSortString = " ORDER BY a.holdno DESC ";
                break;
            case SORT_COMPNAME_ASC_INDEX:
                mSortString = " ORDER BY b.compname ASC ";
                break;
            case SORT_COMPNAME_DESC_INDEX:
                mSortString = " ORDER BY b.compname DESC ";
                break;
            default:
                // An unknown id blanks the ORDER BY and returns before reloading.
                mSortString = " ";
                return;
        }

        // Each valid sort choice reloads immediately, so the new order shows without pressing
        // search.
        if (AppInfo.getNetwork().isConnected(this)) {
            new TaskSelectSalehold().execute();
        }
    }

    private DatePickerDialog.OnDateSetListener setFromDate = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The picker's zero-based month is shifted back, so monthOfYear 0 is written as "01".
            // The new range takes effect on the next search, not here.
            mFromDate = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
            mTxtFromDate.setText(mFromDate);
        }
    };

    private DatePickerDialog.OnDateSetListener setToDate = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mToDate = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
            mTxtToDate.setText(mToDate);
        }
    };

    // 새로고침
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (AppInfo.getNetwork().isConnected(SaleholdAct.this)) {
                new TaskSelectSalehold().execute();
            } else {
                // Nothing will run to end the spinner, so it is stopped here; otherwise
                // TaskSelectSalehold stops it in onPostExecute.
                mLayoutSwipe.setRefreshing(false);
            }
        }
    };

    // 계산보류 목록 리스트의 아이템 클릭
    private AdapterView.OnItemClickListener lvSaleholdListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            // 현재 선택된 항목
            mSelectedIndex = index;
            // Tapping a row starts the conversion at once, with no confirmation step.
            new TaskInsertSale().execute();
        }
    };

    // 계산보류 항목을 선택했을 때 매출로 변경
    private class TaskInsertSale extends AsyncTask<Void, Void, Boolean> {
        /**
         * May be set even when the task succeeds, as when the hold delete fails; onPostExecute
         * then shows it as a toast.
         */
        private String mErrMsg;
        private boolean mIsUseSpecialPrice;

        // Query 파라미터
        private String mDealListNo;
        private String mCcode;
        private String mScode;
        private String mOcode;

        @Override
        protected void onPreExecute() {
            // Read on the UI thread before the background work and sent with every line as the
            // ArupYN flag.
            mIsUseSpecialPrice = AppInfo.getCommonSettings().isUseSpecialPrice();

            mProgressDialog = ViewUtil.GetProgressDialogSetting(SaleholdAct.this, "계산 보류 내역을 매출로 변경중입니다.");
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Loads every line of the selected hold, matched on hold number, deal date and
                // customer code.
                JSONArray jArray = WebUtil.getJSONArraySql(getSelectSaleholdQuery());
                if (jArray == null) {
                    mErrMsg = "보류 정보를 불러오는데 실패하였습니다.";
                    return false;
                }

                JSONObject jObject;
                for (int i = 0; i < jArray.length(); i++) {
                    jObject = jArray.getJSONObject(i);
                    // Customer, store and office come from the first row only, so every line of
                    // the hold is posted to the same customer and store.
                    if (i == 0) {
                        // 매출 등록에 필요한 파라미터 생성
                        mDealListNo = "(new)";
                        mCcode = jObject.getString("ccode");
                        mScode = jObject.getString("scode");
                        mOcode = String.valueOf(mAppInfo.getLogin2Info().getOfficeCode());
                    }

                    int setType;
                    // Sent in the etc field as pset_type; -1 marks that product sets are not used.
                    if (AppInfo.getCommonSettings().isUseProdSet()) {
                        setType = AppInfo.getCommonSettings().getProdSetType();
                    } else {
                        setType = -1;
                    }

                    String insertResult = WebUtil.getStringUrl("https://pos.example/android1/sql_sale_ins.php", new String[]{
                            String.valueOf(1), // SL_COMPANYCODE
                            mToday, // deal_date
                            mCcode, // ar_customercode
                            mScode, // storecode
                            mOcode, // ofcccode
                            mDealListNo, // deno
                            jObject.getString("pcode"), // prodcode
                            jObject.getString("pname"), // prodname
                            jObject.getString("pnorm"), // standard
                            jObject.getString("qnt"), // curnt
                            jObject.getString("price"), // unitprice
                            jObject.getString("amount"), // deunitprice
                            jObject.getString("tax"), // vat
                            jObject.getString("dc"), // discount
                            jObject.getString("total"), // total
                            mAppInfo.getLogin2Info().getEmployeeCode(), // slmnno
                            String.valueOf(0), // cheks
                            String.valueOf(0), // ap_isueno
                            "", // remarks
                            (mIsUseSpecialPrice ? "1" : "0"), // ArupYN
                            "pset_type=" + String.valueOf(setType) + ";use_automake=" + (AppInfo.getCommonSettings().isUseSaleAutoMake() ? "1" : "0"), // etc
                            "12" // 구분값
                    });

                    // The first line without an "[ok]" reply stops the loop. Lines already posted
                    // stay, and the hold is not deleted.
                    if (!insertResult.startsWith("[ok]")) {
                        mErrMsg = "매출 등록에 실패하였습니다.";
                        return false;
                    }

                    // The first insert creates the slip. Its ";deno=" value becomes mDealListNo,
                    // so the remaining lines join that slip instead of each opening a new one.
                    if (i == 0) {
                        String key = StringUtil.getKeyValue(insertResult, ";deno=", SaleholdAct.this);
                        if (key == null) {
                            mErrMsg = "신규 거래번호를 부여하지 못하였습니다.";
                            return false;
                        } else {
                            mDealListNo = key;
                        }
                    }
                }

                // The hold is removed only after all lines are posted. A failed delete still
                // counts as success, so the new slip is returned while the hold stays in the list.
                String deleteResult = WebUtil.getStringExecute(getDeleteSaleholdQuery());

                if (!deleteResult.startsWith("[ok]")) {
                    mErrMsg = "매출 등록에 성공하였지만 보류 내역 삭제에 실패하였습니다.";
                }

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                mErrMsg = "보류 정보를 불러오는데 실패하였습니다.";
                return false;
            }
        }

        private String getSelectSaleholdQuery() {
            String query = "SELECT ";
            // total is computed per line as amount + tax - dc; for example 1000 + 100 - 50 gives
            // 1050, which is sent as the line total.
            query += " a.*, a.amount + a.tax - a.dc AS total, ";
            query += " b.compname, c.name pname, c.norm pnorm ";
            query += " FROM salehold a ";
            query += " INNER JOIN customer b ON b.code = a.ccode ";
            query += " INNER JOIN product_m c ON c.code = a.pcode ";
            query += " WHERE a.holdno = '" + mSaleholdList.get(mSelectedIndex).getHoldno() + "'";
            query += " AND a.dealdate = '" + mSaleholdList.get(mSelectedIndex).getDealdate() + "'";
            query += " AND a.ccode = '" + mSaleholdList.get(mSelectedIndex).getCcode() + "'";

            return query;
        }

        /**
         * Also called from TaskDeleteSalehold, so it reads mSelectedIndex at call time rather than
         * storing its own key.
         */
        private String getDeleteSaleholdQuery() {
            String query = "DELETE FROM salehold ";
            query += " WHERE holdno = '" + mSaleholdList.get(mSelectedIndex).getHoldno() + "'";
            query += " AND dealdate = '" + mSaleholdList.get(mSelectedIndex).getDealdate() + "'";
            query += " AND ccode = '" + mSaleholdList.get(mSelectedIndex).getCcode() + "'";

            return query;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ViewUtil.CloseProgressDialog(mProgressDialog);

            if (!result) {
                ViewUtil.MessageBox(SaleholdAct.this,
                        "계산 보류 내역의 매출 변경에 실패하였습니다." + mErrMsg);
            } else {
                if (!TextUtils.isEmpty(mErrMsg)) {
                    Toast.makeText(SaleholdAct.this, mErrMsg, Toast.LENGTH_SHORT).show();
                }

                mReceive = new ReceiveTable();
                mReceive.setCustomerCode(mCcode);
                // mScode came from the server as a string and is converted back to the integer
                // store code here.
                mReceive.setStorehousecode(Integer.valueOf(mScode));
                mReceive.setDealListNo(mDealListNo);
                mReceive.setDealDate(mToday);

                exitAct();
            }
        }

        private void exitAct() {
            Intent data = new Intent();
            data.putExtra("salehold_selected_item", mReceive);

            // The caller receives the new slip, with customer, store, slip number and date, under
            // "salehold_selected_item".
            setResult(RESULT_OK, data);
            SaleholdAct.this.finish();
        }
    }

    // 컨텍스트 메뉴에서 보류삭제를 선택했을 때
    private class TaskDeleteSalehold extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            mProgressDialog = ViewUtil.GetProgressDialogSetting(SaleholdAct.this, "계산 보류 내역을 삭제중입니다.");
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Builds a throwaway TaskInsertSale only to reuse its delete query for the
            // long-pressed row; that task is never executed.
            return WebUtil.getStringExecute(new TaskInsertSale().getDeleteSaleholdQuery()).startsWith("[ok]");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ViewUtil.CloseProgressDialog(mProgressDialog);

            if (!result) {
                Toast.makeText(SaleholdAct.this, "계산 보류 내역 삭제에 실패하였습니다. ", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // Reloads after a successful delete so the removed hold disappears from the list.
                new TaskSelectSalehold().execute();
            }
        }
    }

    // DB에서 보류자료를 읽는 작업
    private class TaskSelectSalehold extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled off the UI thread so the adapter's list is not changed while it may be drawn.
         */
        private final List<SaleholdTable> mLoadedList = new ArrayList<SaleholdTable>(); // UI 스레드에서 mSaleholdList로 교체

        @Override
        protected void onPreExecute() {
            mLayoutSwipe.setRefreshing(true);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // A null result means the query failed, and onPostExecute then clears the list.
            JSONArray jArray = WebUtil.getJSONArraySql(getSelectSaleholdQuery());
            if (jArray == null) {
                return false;
            }

            JSONObject jobject;
            try {
                for (int i = 0; i < jArray.length(); i++) {
                    jobject = jArray.getJSONObject(i);
                    if (jobject == null) {
                        return false;
                    }

                    SaleholdTable salehold = new SaleholdTable();
                    // Each field is copied only when present, so absent keys leave the
                    // SaleholdTable defaults.
                    if (jobject.has("holdno"))
                        salehold.setHoldno(jobject.getString("holdno"));
                    if (jobject.has("scode"))
                        salehold.setScode(jobject.getInt("scode"));
                    if (jobject.has("charge"))
                        salehold.setCharge(jobject.getString("charge"));
                    if (jobject.has("dealdate"))
                        salehold.setDealdate(jobject.getString("dealdate"));
                    if (jobject.has("dealtime"))
                        salehold.setDealtime(jobject.getString("dealtime"));
                    if (jobject.has("ccode"))
                        salehold.setCcode(jobject.getString("ccode"));
                    if (jobject.has("compname"))
                        salehold.setCompname(jobject.getString("compname"));
                    if (jobject.has("pcode"))
                        salehold.setPcode(jobject.getString("pcode"));
                    if (jobject.has("pname"))
                        salehold.setPname(jobject.getString("pname"));
                    if (jobject.has("qnt"))
                        salehold.setQnt(jobject.getDouble("qnt"));
                    if (jobject.has("amount"))
                        salehold.setAmount(jobject.getDouble("amount"));
                    if (jobject.has("tax"))
                        salehold.setTax(jobject.getDouble("tax"));
                    if (jobject.has("dc"))
                        salehold.setDc(jobject.getDouble("dc"));
                    if (jobject.has("pnorm"))
                        salehold.setPnorm(jobject.getString("pnorm"));
                    if (jobject.has("markings"))
                        salehold.setMarkings(jobject.getInt("markings"));
                    if (jobject.has("total"))
                        salehold.setTotal(jobject.getDouble("total"));

                    mLoadedList.add(salehold);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        private String getSelectSaleholdQuery() {
            String query = "SELECT a.holdno, a.seq, a.scode, a.charge, a.dealdate, a.dealtime, a.ccode, a.pcode, ";
            // Rows are summed per hold and date: qnt, amount, tax, dc and total are totals, and
            // markings is the number of lines in the hold.
            query += " SUM(a.qnt) qnt, SUM(a.amount) amount, SUM(a.tax) tax, SUM(a.dc) dc, SUM(amount + tax - dc) total, COUNT(*) markings, ";
            query += " b.compname, c.name pname, c.norm pnorm ";
            query += " FROM salehold a ";
            query += " INNER JOIN customer b ON b.code = a.ccode ";
            query += " INNER JOIN product_m c ON c.code = a.pcode ";
            query += " WHERE ";
            // Both ends are inclusive and compared as yyyy-MM-dd strings from the pickers or the
            // intent.
            query += " a.dealdate BETWEEN '" + mFromDate + "' and '" + mToDate + "' ";

            // Grouping by hold number and deal date gives one list row per hold; the non-grouped
            // columns come from one of its lines.
            query += " GROUP BY a.holdno, a.dealdate ";
            query += mSortString;
            query += mLimitString;

            return query;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ViewUtil.CloseProgressDialog(mProgressDialog);

            // Any failure, whether a null reply or bad JSON, empties the list. A successful empty
            // result also empties it but shows the refresh toast.
            if (!result) {
                mSaleholdList.clear();
                Toast.makeText(SaleholdAct.this, "검색 결과가 없습니다.", Toast.LENGTH_SHORT).show();
            } else {
                mSaleholdList.clear();
                mSaleholdList.addAll(mLoadedList);
                Toast.makeText(SaleholdAct.this, "새로 고침", Toast.LENGTH_SHORT).show();
            }

            mSaleholdListAdapter.notifyDataSetChanged();
            // Scrolls to the last row. With an empty list the position is -1.
            mLvSlip.setSelection(mLvSlip.getAdapter().getCount() - 1);

            mLayoutSwipe.setRefreshing(false);
        }
    }
}
