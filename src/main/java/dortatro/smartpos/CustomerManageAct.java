/*
 * Lists customers fetched through a remote SQL query and, depending on the "call_type" extra,
 * either manages them or returns one picked customer to the caller. Every search (first launch,
 * search button, keyboard action, swipe refresh and sort change) starts a new TaskCustomerSearch,
 * but only when the network reports connected. That task builds the SELECT text from the
 * checkboxes, keyword, login info, sort and limit, runs it off the UI thread, then refills the
 * shared mCustomerList that the adapter displays. Sort order and the default customer code are
 * kept in default SharedPreferences.
 */
package dortatro.smartpos;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import dortatro.adapter.CustomerListAdapter;
import dortatro.info.AppInfo;
import dortatro.table.CustomerTable;
import dortatro.util.StringUtil;
import dortatro.util.WebUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerManageAct extends Activity{
	/**
	 * Search-field checkboxes; any combination may be checked, and getSelectQuery joins the
	 * checked fields' LIKE tests with OR inside a single AND group.
	 */
	private CheckBox mChkCompname, mChkCompalias, mChkCcode, mChkCode2, mChkCeo, 
			mChkTel, mChkGroup;
	private EditText mEtxtSearch;
	private ListView mLvCustomer;
	private SwipeRefreshLayout mLayoutSwipe;
	
	private SharedPreferences mSharedPrefs;
	private AppInfo mAppInfo;
	private List<CustomerTable> mCustomerList;
	private CustomerListAdapter mCustomerListAdapter;
	/**
	 * Both strings are appended verbatim to the end of every query, so each must start with a
	 * space, e.g. " ORDER BY a.code ASC " then " LIMIT 20".
	 */
	private String mSortString, mLimitString;
	private boolean mIsSortSave;

	public static final int CALL_TYPE_MANAGE = 0;
	public static final int CALL_TYPE_SEARCH = 1;
	
	/**
	 * mSelectedIndex is written when the context menu opens and read later by setPosCcode and its
	 * dialog listener, so it must index the list as it stood when that menu was built.
	 */
	private int mCallType, mSelectedIndex, mBizMode;
	
	/**
	 * OPTION_MENU_GROUP_ID equals SORT_GROUP_ID, which is how onOptionsItemSelected recognises the
	 * six sort entries; MENU_POS_CCODE is the only context menu item id.
	 */
	private final int OPTION_MENU_GROUP_ID = 1,
			SORT_ITEM_ID = 1,
			SORT_GROUP_ID = 1,
			SORT_CCODE_ASC_INDEX = 1,
			SORT_CCODE_DESC_INDEX = 2,
			SORT_COMPNAME_ASC_INDEX = 3,
			SORT_COMPNAME_DESC_INDEX = 4,
			SORT_CEO_ASC_INDEX = 5,
			SORT_CEO_DESC_INDEX = 6,
			MENU_POS_CCODE = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_customer_manage);
		
		initVariable();
		initLayout();
		
		//처음 시작시 검색
		if(AppInfo.getNetwork().isConnected(this)){
			new TaskCustomerSearch().execute();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The sort chosen in this session is persisted only when the save-sort preference is on;
		// otherwise it is dropped and the next launch starts from code ascending.
		if(mIsSortSave){
			// preference 저장
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putString("customer_manage_order_by_string",
					mSortString);
			editor.commit();
		}
		super.onDestroy();
	}
	
	private void initVariable(){
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mAppInfo = (AppInfo) getApplication();
		mCallType = getIntent().getIntExtra("call_type", CALL_TYPE_MANAGE);
		mBizMode = getIntent().getIntExtra("biz_mode", AppInfo.DEFAULT_BIZ_MODE);
		
		mCustomerList = new ArrayList<CustomerTable>();
		mCustomerListAdapter = new CustomerListAdapter(this, 
				R.layout.list_item_customer, mCustomerList);
		mIsSortSave = mSharedPrefs.getBoolean(
				"is_save_customer_manage_order_by_save", false);
		if(mIsSortSave){
			mSortString = mSharedPrefs.getString(
					"customer_manage_order_by_string", " ORDER BY a.code ASC ");
		}else{
			mSortString = " ORDER BY a.code ASC ";
		}
		// The limit preference is a string and is concatenated as is, so the default gives " LIMIT
		// 20".
		mLimitString = " LIMIT " + mSharedPrefs.getString(
							"customer_manage_limit", "20");
	}
	
	private void initLayout(){
		setTitle();
		
		mEtxtSearch = (EditText) findViewById(R.id.etxt_search);
		mEtxtSearch.setOnEditorActionListener(onEditorActionSoftkeyBoard);
		
		mChkCompname = (CheckBox) findViewById(R.id.chk_compname);
		mChkCompalias = (CheckBox) findViewById(R.id.chk_compalias);;
		mChkCcode = (CheckBox) findViewById(R.id.chk_ccode);;
		mChkCode2 = (CheckBox) findViewById(R.id.chk_code2);;
		mChkCeo = (CheckBox) findViewById(R.id.chk_ceo);;
		mChkTel = (CheckBox) findViewById(R.id.chk_tel);;
		mChkGroup = (CheckBox) findViewById(R.id.chk_group);;
		
		// The stored condition index checks exactly one box at startup, e.g. the default "1"
		// checks the alias box; a value outside 0 to 6 leaves every box unchecked.
		int condition = Integer.valueOf(mSharedPrefs.getString(
				"customer_manage_condition", "1"));
		switch(condition){
			case 0:
				mChkCompname.setChecked(true);
				break;
			case 1:
				mChkCompalias.setChecked(true);
				break;
			case 2:
				mChkCcode.setChecked(true);
				break;
			case 3:
				mChkCode2.setChecked(true);
				break;
			case 4:
				mChkCeo.setChecked(true);
				break;
			case 5:
				mChkTel.setChecked(true);
				break;
			case 6:
				mChkGroup.setChecked(true);
				break;
		}
		
		// 새로고침
		mLayoutSwipe = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mLayoutSwipe.setColorScheme(R.color.orange, R.color.orange_over,
				R.color.blue, R.color.blue_over);
		mLayoutSwipe.setOnRefreshListener(onRefreshSwipe);
		
		mLvCustomer = (ListView) findViewById(R.id.lv_customer);
		mLvCustomer.setAdapter(mCustomerListAdapter);
		mLvCustomer.setOnItemClickListener(lvCustomerListItemClick);
		registerForContextMenu(mLvCustomer);
		
		// Relabels the code column header when the preference to show the second customer code is
		// on.
		boolean isCode2 = mSharedPrefs.getBoolean("is_show_customer_code2", false);
		if(isCode2){
			((TextView) findViewById(R.id.txt_code)).setText("관리코드");
		}
	}
	
	private void setTitle(){
		// An unrecognised call type shows an error toast and finishes the activity without loading
		// anything.
		if(mCallType == CALL_TYPE_MANAGE){
			setTitle("거래처 관리");
		}else if(mCallType == CALL_TYPE_SEARCH){
			setTitle("거래처 검색");
		}else{
			Toast.makeText(this,
					"거래처 관리&검색 호출 오류입니다.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	public void onImageButtonClicked(View v){
		switch(v.getId()){
			case R.id.imgbtn_search:
				if(AppInfo.getNetwork().isConnected(this)){
					new TaskCustomerSearch().execute();
				}
				break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The position is recorded before the view check, so it is always from the long-pressed
		// list row.
		mSelectedIndex = info.position;
		
		if(v == mLvCustomer){
			String header = (mSelectedIndex + 1) + ". " +
					mCustomerList.get(mSelectedIndex).getCompname();
			menu.setHeaderTitle(header);
			
			String code = mCustomerList.get(mSelectedIndex).getCode();
			// The item label toggles: if the row's code equals the stored "pos_ccode", the item
			// offers to cancel the default customer; otherwise it offers to set it.
			if(mSharedPrefs.getString("pos_ccode", "").equals(code)){
				menu.add(0, MENU_POS_CCODE, 0, "기본 거래처 지정 취소");
			}else{
				menu.add(0, MENU_POS_CCODE, 0, "기본 거래처 지정");
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		
		switch(item.getItemId()){
			case MENU_POS_CCODE:
				setPosCcode();
				break;
			default:
				result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	// pos 기본 거래처 지정
	private void setPosCcode(){
		AlertDialog.Builder mAlertDialogBuilder;
		
		// prefence에 저장되어 있는 ccode와 선택한 ccode가 같을경우 삭제
		// 아닐경우 변경
		String msg,
				code = mCustomerList.get(this.mSelectedIndex).getCode();
		// The same comparison as in onCreateContextMenu picks whether the dialog asks to cancel or
		// to set the default customer.
		if(mSharedPrefs.getString("pos_ccode", "").equals(code)){
			msg = "지정된 기본 거래처 지정을 취소하시겠습니까?";
		}else{
			msg = "선택하신 거래처를 기본 거래처로 지정하시겠습니까?";
		}
		mAlertDialogBuilder = new AlertDialog.Builder(this);
		mAlertDialogBuilder.setTitle("알림");
		mAlertDialogBuilder.setMessage(msg);
		mAlertDialogBuilder.setPositiveButton("확인",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = mSharedPrefs.edit();
						// The code is read again at click time from mSelectedIndex, and the stored
						// value is compared again, so the toggle follows the preference as it is
						// when the user confirms.
						String code = mCustomerList.get(mSelectedIndex)
										.getCode();
						
						if(mSharedPrefs.getString("pos_ccode", "")
										.equals(code)){
							editor.putString("pos_ccode", "");
						}else{
							editor.putString("pos_ccode", code);
						}
						
						Toast.makeText(
								CustomerManageAct.this, 
								"적용을 위해서 어플을 재시작해주십시오.", 
								Toast.LENGTH_LONG)
							.show();
						// The new value is committed synchronously; the toast tells the user the
						// app must be restarted for it to apply.
						editor.commit();
					}
				});
		mAlertDialogBuilder.setNegativeButton("취소", null);
		mAlertDialogBuilder.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu subMenu = menu.addSubMenu(Menu.NONE, SORT_ITEM_ID, 0,
				"정렬");
		subMenu.add(SORT_GROUP_ID, SORT_CCODE_ASC_INDEX, 0,
				"코드 (오름차순)");
		subMenu.add(SORT_GROUP_ID, SORT_CCODE_DESC_INDEX, 0,
				"코드 (내림차순)");
		subMenu.add(SORT_GROUP_ID, SORT_COMPNAME_ASC_INDEX, 0,
				"상호명 (오름차순)");
		subMenu.add(SORT_GROUP_ID, SORT_COMPNAME_DESC_INDEX, 0,
				"상호명 (내림차순)");
		subMenu.add(SORT_GROUP_ID, SORT_CEO_ASC_INDEX, 0,
				"대표자 (오름차순)");
		subMenu.add(SORT_GROUP_ID, SORT_CEO_DESC_INDEX, 0,
				"대표자 (내림차순)");
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only sort entries carry this group id; other items, such as the submenu header added
		// with Menu.NONE, fall straight through to the superclass.
		if(item.getGroupId() == OPTION_MENU_GROUP_ID){
			setListSort(item.getItemId());
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Maps a sort item id to an ORDER BY clause and, when connected, reruns the search; the name
	 * sorts order by the alias column, not the company name.
	 */
	private void setListSort(int itemId){
		switch(itemId){
			case SORT_CCODE_ASC_INDEX:
				mSortString = " ORDER BY a.code ASC ";
				break;
			case SORT_CCODE_DESC_INDEX:
				mSortString = " ORDER BY a.code DESC ";
				break;
			case SORT_COMPNAME_ASC_INDEX:
				mSortString = " ORDER BY a.compalias ASC ";
				break;
			case SORT_COMPNAME_DESC_INDEX:
				mSortString = " ORDER BY a.compalias DESC ";
				break;
			case SORT_CEO_ASC_INDEX:
				mSortString = " ORDER BY a.ceoname ASC ";
				break;
			case SORT_CEO_DESC_INDEX:
				mSortString = " ORDER BY a.ceoname DESC ";
				break;
			default:
				// An unknown id clears the sort to a single space and returns without searching,
				// so the next search has no ORDER BY.
				mSortString = " ";
				return;
		}
		
		if(AppInfo.getNetwork().isConnected(this)){
			new TaskCustomerSearch().execute();
		}
	}
	
	/**
	 * lv Customer listener
	 */
	private AdapterView.OnItemClickListener lvCustomerListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int selectedIndex, long id) {
			// A stopped customer (salestop 1) only shows a toast in either mode, so it can never
			// be returned as a search result; in manage mode a normal click does nothing.
			if(mCustomerList.get(selectedIndex).getSalestop() == 1){
				Toast.makeText(CustomerManageAct.this, "거래 중지 업체입니다.", Toast.LENGTH_SHORT).show();
			}else if(mCallType == CALL_TYPE_SEARCH){
				Intent intent = new Intent();
				CustomerTable customer = mCustomerList.get(selectedIndex);
				intent.putExtra("customer_selected_item", customer);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};
	/**
	 * onEditorAction soft Keyboard (Search(검색) Listener)
	 */
	private TextView.OnEditorActionListener onEditorActionSoftkeyBoard 
				= new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (v.getId()) {
				case R.id.etxt_search:
					if(AppInfo.getNetwork().isConnected(CustomerManageAct.this)){
						new TaskCustomerSearch().execute();
					}
					break;
			}
			
			// Returning false leaves the editor's default handling of the action in place after
			// the search starts.
			return false;
		}
	};
	
	/**
	 * 새로고침 클릭시 
	 */
	private SwipeRefreshLayout.OnRefreshListener onRefreshSwipe = new SwipeRefreshLayout.OnRefreshListener(){
		@Override
		public void onRefresh() {
			if(AppInfo.getNetwork().isConnected(CustomerManageAct.this)){
				new TaskCustomerSearch().execute();
			}else{
				// Offline, the spinner started by the swipe gesture is turned off here, because no
				// task will run to turn it off.
				mLayoutSwipe.setRefreshing(false);
			}
		}
	};
	
	/**
	 * 거래처 리스트
	 */
	private class TaskCustomerSearch extends AsyncTask<Void, Void, JSONArray> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread, so the spinner also appears for searches that did not start
			// from a swipe.
			mLayoutSwipe.setRefreshing(true);
		}
		
		@Override
		protected JSONArray doInBackground(Void... params) {
			// The query is built inside doInBackground, so the checkbox and text values are read
			// on the worker thread when the task actually runs.
			return WebUtil.getJSONArraySql(getSelectQuery());
		}

		@Override
		protected void onPostExecute(JSONArray jArray) {
			// The list is cleared first, so a null result or a parse error leaves the old rows
			// gone rather than stale.
			mCustomerList.clear();

			if (jArray == null) {
				Toast.makeText(CustomerManageAct.this,
						"검색 결과가 한건도 없습니다.", Toast.LENGTH_LONG).show();
			} else {
				try {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jobject = jArray.getJSONObject(i);
						CustomerTable customer = new CustomerTable();

						// Each field is copied only if its key is present, so a missing column
						// leaves that CustomerTable property at whatever its constructor sets.
						if (jobject.has("code")) {
							customer.setCode(jobject.getString("code"));// 관리코드
						}
						if (jobject.has("code2")) {
							customer.setCode2(jobject.getString("code2"));// 관리코드2
						}
						if (jobject.has("ocode")) {
							customer.setOcode(jobject.getInt("ocode"));// 사업장코드
						}
						if (jobject.has("compname")) {
							customer.setCompname(jobject.getString("compname"));// 상호명
						}
						if (jobject.has("compalias")) {
							customer.setCompalias(jobject.getString("compalias"));// 별칭
						}
						if (jobject.has("ceoname")) {
							customer.setCeoname(jobject.getString("ceoname"));// 대표자이름
						}
						if (jobject.has("compsn")) {
							customer.setCompsn(jobject.getString("compsn"));// 사업자등록번호
						}
						if (jobject.has("telno1")) {
							customer.setTelno(jobject.getString("telno1"));// 전화번호1
						}
						if (jobject.has("fax")) {
							customer.setFax(jobject.getString("fax"));// 팩스
						}
						if (jobject.has("hpno")) {
							customer.setHpno(jobject.getString("hpno"));// 핸드폰번호
						}
						if (jobject.has("email")) {
							customer.setEmail(jobject.getString("email"));// 이메일
						}
						if (jobject.has("salestop")) {
							customer.setSalestop(jobject.getInt("salestop"));// 거래중지
						}
						if (jobject.has("part")) {
							customer.setPart(jobject.getInt("part"));// 거래처구분
						}
						if (jobject.has("zipcode")) {
							customer.setZipcode(jobject.getString("zipcode"));// 우편번호
						}
						if (jobject.has("addr1")) {
							customer.setAddr1(jobject.getString("addr1"));// 주소
						}
						if (jobject.has("addr2")) {
							customer.setAddr2(jobject.getString("addr2"));// 주소2
						}
						if (jobject.has("bigo")) {
							customer.setBigo(jobject.getString("bigo"));// 비고
						}
						if (jobject.has("note")) {
							customer.setNote(jobject.getString("note"));// 특기사항
						}
						if (jobject.has("charge_code")) {
							customer.setChargeCode(jobject.getString("charge_code"));// 담당자코드
						}
						if (jobject.has("charge_name")) {
							customer.setChargeName(jobject.getString("charge_name"));// 담당자이름
						}
						if (jobject.has("taxmode")) {
							customer.setTaxmode(jobject.getInt("taxmode"));// 과세구분
						}
						
						mCustomerList.add(customer);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(CustomerManageAct.this, "통신오류!\n" + e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}

			// The adapter holds the same mCustomerList instance, so notifying it is enough to
			// redraw; the spinner is cleared on every path, including errors.
			mCustomerListAdapter.notifyDataSetChanged();
			mLayoutSwipe.setRefreshing(false);
		}
		
		/**
		 * Builds the full SELECT: customer columns plus the handler's name from local_user, then
		 * visibility, office, authority, type and keyword filters, then sort and limit.
		 */
		private String getSelectQuery(){
			StringBuilder qry = new StringBuilder();
			qry.append("SELECT ");
			qry.append(" a.code, a.code2, a.ocode, a.compname, a.compalias, a.ceoname, a.compsn, ");
			qry.append("a.telno1, a.fax, a.hpno, a.email, a.salestop, ");
			qry.append(" a.part, a.zipcode, a.addr1, a.addr2, a.bigo, a.note, ");
			qry.append("a.charge charge_code, a.taxmode, ");
			qry.append(" b.name charge_name ");
			qry.append(" FROM customer AS a ");
			qry.append(" LEFT JOIN local_user AS b ON a.charge = b.code ");
			
			String keyword = mEtxtSearch.getText().toString();
			//그룹검색을 선택하고 검색어가 있을 경우
			if(!TextUtils.isEmpty(keyword) && mChkGroup.isChecked()){
				qry.append(" LEFT JOIN custgroup c ON a.gcode = c.code AND c.code != 1 ");
			}
			
			qry.append(" WHERE ");
			qry.append(" a.hidden = 0 ");
			// 자기 사업장 거래처 또는 공유 거래처만
			qry.append(" AND ( a.ocode = " + mAppInfo.getLogin2Info().getOfficeCode() 
					+ " OR a.custshare = 1 )");

			// 전체 거래처 조회 권한이 없으면 담당자가 자신인 거래처만
			if(!mAppInfo.getUserAuthority().isCustFindAll()){
				// Without the find-all authority, only customers whose handler is the current
				// employee are returned.
				qry.append(" AND a.charge = '" 
							   + mAppInfo.getLogin2Info().getEmployeeCode() + "'");
			}
			
			// 거래처 구분 검사
			if(mCallType == CALL_TYPE_SEARCH){
				if(mBizMode == AppInfo.BIZ_MODE_SALE){
					qry.append(" AND `part` <> 0 ");
				}else{
					qry.append(" AND `part` <> 1 ");
				}
			}
			
			// 검색 조건 검사(체크된 조건들을 에러 없이 연산자를 붙임)
			if(!TextUtils.isEmpty(keyword)){
				// The keyword passes through StringUtil.addSlashe before it is placed inside the
				// quoted LIKE patterns.
				keyword = StringUtil.addSlashe(keyword);
				String condition = "";
				if(mChkCompname.isChecked()){
					condition += " AND ( ";
					condition += " a.compname LIKE '%" + keyword + "%' ";
				}
				if(mChkCompalias.isChecked()){
					condition += (TextUtils.isEmpty(condition) ? " AND ( " : " OR ");
					condition += " a.compalias LIKE '%" + keyword + "%' ";
				}
				if(mChkCcode.isChecked()){
					condition += (TextUtils.isEmpty(condition) ? " AND ( " : " OR ");
					condition += " a.code LIKE '%" + keyword + "%' ";
				}
				if(mChkCode2.isChecked()){
					condition += (TextUtils.isEmpty(condition) ? " AND ( " : " OR ");
					condition += " a.code2 LIKE '%" + keyword + "%' ";
				}
				if(mChkCeo.isChecked()){
					condition += (TextUtils.isEmpty(condition) ? " AND ( " : " OR ");
					condition += " a.ceoname LIKE '%" + keyword + "%' ";
				}
				if(mChkTel.isChecked()){
					// The phone box adds two tests, landline and mobile; the second always gets "
					// OR " because the condition is no longer empty by then.
					condition += (TextUtils.isEmpty(condition) ? " AND ( " : " OR ");
					condition += " a.telno1 LIKE '%" + keyword + "%' ";
					
					condition += (TextUtils.isEmpty(condition) ? " AND ( " : " OR ");
					condition += " a.hpno LIKE '%" + keyword + "%' ";
				}
				if(mChkGroup.isChecked()){
					condition += (TextUtils.isEmpty(condition) ? " AND ( " : " OR ");
					condition += " c.name LIKE '%" + keyword + "%' ";
				}
				
				// 체크된 조건이 없으면 닫는 괄호를 붙이지 않음
				if(!TextUtils.isEmpty(condition)){
					qry.append(condition + " ) ");
				}
			}
			
			// The sort and limit go last, after every WHERE fragment, so ORDER BY precedes LIMIT.
			qry.append(mSortString);
			qry.append(mLimitString);
			return qry.toString();
		}
	}
}
