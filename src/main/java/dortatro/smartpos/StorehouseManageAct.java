/*
 * Shows storehouse records fetched from a remote SQL endpoint as a pull-to-refresh list, filtered
 * by a keyword over the columns whose checkboxes are ticked and ordered by a sort chosen from the
 * options menu. Startup, swipe, the keyboard action, the search button and a sort choice each
 * start a TaskStorehouseSearch. That task builds a SELECT from the current keyword, checkboxes,
 * mSortString and mLimitString, fetches a JSONArray in the background, then refills
 * mStorehouseList on the UI thread and notifies the adapter that shares that list. With
 * CALL_TYPE_SEARCH, tapping a row returns that record to the caller.
 */
package dortatro.smartpos;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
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

import dortatro.adapter.StorehouseListAdapter;
import dortatro.info.AppInfo;
import dortatro.table.StorehouseTable;
import dortatro.util.StringUtil;
import dortatro.util.WebUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorehouseManageAct extends Activity {
	private final int OPTION_MENU_GROUP_ID = 1;

	private final int SORT_ITEM_ID = 1;
	private final int SORT_GROUP_ID = 1;
	/**
	 * Item ids of the four sort entries; setListSort maps each one to an ORDER BY clause.
	 */
	private final int SORT_SCODE_ASC_INDEX = 1;
	private final int SORT_SCODE_DESC_INDEX = 2;
	private final int SORT_NAME_ASC_INDEX = 3;
	private final int SORT_NAME_DESC_INDEX = 4;

	/**
	 * Values of the "call_type" intent extra; a missing extra means manage mode.
	 */
	public static final int CALL_TYPE_MANAGE = 0;
	public static final int CALL_TYPE_SEARCH = 1;

	private SharedPreferences mSharedPrefs;

	private EditText mEtxtSearch;
	private CheckBox mChkCode, mChkName, mChkTel, mChkAddr1, mChkAddr2, mChkBigo;

	private SwipeRefreshLayout mLayoutSwipe;

	private ListView mLvStorehouse;
	private List<StorehouseTable> mStorehouseList;
	private StorehouseListAdapter mStorehouseListAdapter;

	/**
	 * Chooses the title and whether tapping a row returns it to the caller.
	 */
	private int mCallType;

	/**
	 * Appended as is after the WHERE clause, so it must start with a space and hold a whole ORDER
	 * BY clause.
	 */
	private String mSortString;
	/**
	 * Built once from a string preference, so the default gives " LIMIT 20".
	 */
	private String mLimitString;
	/**
	 * Read once at creation; it decides both whether the sort is loaded here and whether it is
	 * saved in onDestroy.
	 */
	private boolean mIsSortSave;

	private SwipeRefreshLayout.OnRefreshListener onRefreshSwipe = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// When offline no task starts, so the spinner the swipe turned on is switched off
			// here.
			if (AppInfo.getNetwork().isConnected(StorehouseManageAct.this))
				new TaskStorehouseSearch().execute();
			else
				mLayoutSwipe.setRefreshing(false);
		}
	};

	private TextView.OnEditorActionListener onEditorActionSoftkeyBoard = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (v.getId()) {
			case R.id.etxt_search:
				if (AppInfo.getNetwork().isConnected(StorehouseManageAct.this))
					new TaskStorehouseSearch().execute();
				break;
			default:
				break;
			}
			// Returning false leaves the editor's default handling of the action in place.
			return false;
		}
	};

	private AdapterView.OnItemClickListener lvStorehouseListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int selectedIndex, long arg3) {
			// In manage mode a tap does nothing.
			if (mCallType == CALL_TYPE_SEARCH) {
				Intent intent = new Intent();
				StorehouseTable storehouse = mStorehouseList.get(selectedIndex);
				// This putExtra overload needs StorehouseTable to be Serializable or Parcelable.
				intent.putExtra("storehouse_selected_item", storehouse);

				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_storehouse_manage);

		// initVariable must run first, because initLayout reads mSharedPrefs and mCallType.
		initVariable();
		initLayout();

		// When offline at startup the list stays empty until a refresh or search.
		if (AppInfo.getNetwork().isConnected(this)) {
			new TaskStorehouseSearch().execute();
		}
	}

	@Override
	protected void onDestroy() {
		if (mIsSortSave) {
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putString("storehouse_manage_order_by_string", mSortString);
			// commit writes the preference synchronously before the activity is torn down.
			editor.commit();
		}

		super.onDestroy();
	}

	private void initVariable() {
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		mCallType = getIntent().getIntExtra("call_type", CALL_TYPE_MANAGE);

		mStorehouseList = new ArrayList<StorehouseTable>();
		mStorehouseListAdapter = new StorehouseListAdapter(this, R.layout.list_item_storehouse, mStorehouseList);

		mIsSortSave = mSharedPrefs.getBoolean("is_save_storehouse_manage_order_by", false);
		if (mIsSortSave)
			mSortString = mSharedPrefs.getString("storehouse_manage_order_by_string", " ORDER BY code ASC ");
		else
			mSortString = " ORDER BY code ASC ";

		// The stored value is concatenated without parsing.
		mLimitString = " LIMIT " + mSharedPrefs.getString("storehouse_manage_limit", "20");
	}

	private void initLayout() {
		setTitle();

		mEtxtSearch = (EditText) findViewById(R.id.etxt_search);
		mEtxtSearch.setOnEditorActionListener(onEditorActionSoftkeyBoard);

		mChkCode = (CheckBox) findViewById(R.id.chk_code);
		mChkName = (CheckBox) findViewById(R.id.chk_name);
		mChkTel = (CheckBox) findViewById(R.id.chk_tel);
		mChkAddr1 = (CheckBox) findViewById(R.id.chk_addr1);
		mChkAddr2 = (CheckBox) findViewById(R.id.chk_addr2);
		mChkBigo = (CheckBox) findViewById(R.id.chk_bigo);

		// A non-numeric preference makes Integer.valueOf throw; values 0 to 5 tick one checkbox,
		// and any other value leaves all of them unticked, so a keyword then adds no column
		// filter.
		int condition = Integer.valueOf(mSharedPrefs.getString("storehouse_manage_condition", "1"));
		switch (condition) {
		case 0:
			mChkCode.setChecked(true);
			break;
		case 1:
			mChkName.setChecked(true);
			break;
		case 2:
			mChkTel.setChecked(true);
			break;
		case 3:
			mChkAddr1.setChecked(true);
			break;
		case 4:
			mChkAddr2.setChecked(true);
			break;
		case 5:
			mChkBigo.setChecked(true);
			break;
		default:
			break;
		}

		mLayoutSwipe = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mLayoutSwipe.setColorScheme(R.color.orange, R.color.orange_over, R.color.blue, R.color.blue_over);
		mLayoutSwipe.setOnRefreshListener(onRefreshSwipe);

		mLvStorehouse = (ListView) findViewById(R.id.lv_storehouse);
		mLvStorehouse.setAdapter(mStorehouseListAdapter);
		mLvStorehouse.setOnItemClickListener(lvStorehouseListItemClick);
	}

	/**
	 * Unlike Activity.setTitle(CharSequence), this overload takes no argument; an unknown call
	 * type shows a toast and closes the screen.
	 */
	private void setTitle() {
		if (mCallType == CALL_TYPE_MANAGE)
			setTitle("창고 관리");
		else if (mCallType == CALL_TYPE_SEARCH)
			setTitle("창고 검색");
		else {
			Toast.makeText(this, "창고 관리&검색 호출 오류입니다.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	public void onImageButtonClicked(View v) {
		switch (v.getId()) {
		// Other views are ignored.
		case R.id.imgbtn_search:
			if (AppInfo.getNetwork().isConnected(StorehouseManageAct.this))
				new TaskStorehouseSearch().execute();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu subMenu = menu.addSubMenu(Menu.NONE, SORT_ITEM_ID, 0, "정렬");

		subMenu.add(SORT_GROUP_ID, SORT_SCODE_ASC_INDEX, 0, "코드 (오름차순)");
		subMenu.add(SORT_GROUP_ID, SORT_SCODE_DESC_INDEX, 0, "코드 (내림차순)");
		subMenu.add(SORT_GROUP_ID, SORT_NAME_ASC_INDEX, 0, "창고명 (오름차순)");
		subMenu.add(SORT_GROUP_ID, SORT_NAME_DESC_INDEX, 0, "창고명 (내림차순)");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The "sort" submenu entry itself has no group, so only the four sort items reach
		// setListSort.
		if (item.getGroupId() == SORT_GROUP_ID)
			setListSort(item.getItemId());

		return super.onOptionsItemSelected(item);
	}

	private void setListSort(int itemId) {
		switch (itemId) {
		case SORT_SCODE_ASC_INDEX:
			mSortString = " ORDER BY code ASC ";
			break;
		case SORT_SCODE_DESC_INDEX:
			mSortString = " ORDER BY code DESC ";
			break;
		case SORT_NAME_ASC_INDEX:
			mSortString = " ORDER BY name ASC ";
			break;
		case SORT_NAME_DESC_INDEX:
			mSortString = " ORDER BY name DESC ";
			break;
		default:
			// Any other id clears the sort and returns without searching.
			mSortString = " ";
			return;
		}

		if (AppInfo.getNetwork().isConnected(this))
			new TaskStorehouseSearch().execute();
	}

	private class TaskStorehouseSearch extends AsyncTask<Void, Void, JSONArray> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so the spinner shows for every
			// search path.
			mLayoutSwipe.setRefreshing(true);
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			// The query is built from the keyword, checkboxes, sort and limit as they are when the
			// task runs.
			return WebUtil.getJSONArraySql(getSelectQuery());
		}

		@Override
		protected void onPostExecute(JSONArray jArray) {
			// Cleared first, so each search replaces the rows; a null result leaves the list empty
			// and shows a toast.
			mStorehouseList.clear();

			if (jArray == null)
				Toast.makeText(StorehouseManageAct.this, "검색 결과가 한건도 없습니다.", Toast.LENGTH_LONG).show();
			else {
				// If a JSONException is thrown, rows parsed before it stay in the list.
				try {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jobject = jArray.getJSONObject(i);
						StorehouseTable storehouse = new StorehouseTable();

						// Each field is set only when its key is present, so a missing key leaves
						// StorehouseTable's default for that field.
						if (jobject.has("code"))
							storehouse.setCode(jobject.getInt("code"));
						if (jobject.has("name"))
							storehouse.setName(jobject.getString("name"));
						if (jobject.has("telno"))
							storehouse.setTelno(jobject.getString("telno"));
						if (jobject.has("fax"))
							storehouse.setFax(jobject.getString("fax"));
						if (jobject.has("hpno"))
							storehouse.setHpno(jobject.getString("hpno"));
						if (jobject.has("zipcode"))
							storehouse.setZipcode(jobject.getString("zipcode"));
						if (jobject.has("addr1"))
							storehouse.setAddr1(jobject.getString("addr1"));
						if (jobject.has("addr2"))
							storehouse.setAddr2(jobject.getString("addr2"));
						if (jobject.has("bigo"))
							storehouse.setBigo(jobject.getString("bigo"));

						mStorehouseList.add(storehouse);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(StorehouseManageAct.this, "통신오류!\n" + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}

			// Runs after success, null or error alike, so the view always matches the list and the
			// spinner stops.
			mStorehouseListAdapter.notifyDataSetChanged();
			mLayoutSwipe.setRefreshing(false);
		}

		/**
		 * Example: keyword "abc" with name and tel ticked and defaults gives SELECT * FROM
		 * storehouse WHERE hidden = 0 AND ( name LIKE '%abc%' OR telno LIKE '%abc%' OR hpno LIKE
		 * '%abc%' ) ORDER BY code ASC LIMIT 20.
		 */
		private String getSelectQuery() {
			String query = "";
			query += "SELECT * ";
			query += " FROM storehouse ";

			query += " WHERE ";
			// Rows with a nonzero hidden are left out with or without a keyword.
			query += " hidden = 0 ";

			String keyword = mEtxtSearch.getText().toString();

			if (!TextUtils.isEmpty(keyword)) {
				// The keyword passes through StringUtil.addSlashe before it is put inside the
				// quoted LIKE patterns.
				keyword = StringUtil.addSlashe(keyword);

				String where = "";

				// Code is checked first, so when ticked it always opens the parenthesis.
				if (mChkCode.isChecked()) {
					where += " AND ( ";
					where += " code LIKE '%" + keyword + "%' ";
				}

				if (mChkName.isChecked()) {
					where += (TextUtils.isEmpty(where)) ? " AND ( " : " OR ";
					where += " name LIKE '%" + keyword + "%' ";
				}

				// The tel checkbox matches the keyword against both telno and hpno.
				if (mChkTel.isChecked()) {
					where += (TextUtils.isEmpty(where)) ? " AND ( " : " OR ";
					where += " telno LIKE '%" + keyword + "%' ";

					where += (TextUtils.isEmpty(where)) ? " AND ( " : " OR ";
					where += " hpno LIKE '%" + keyword + "%' ";
				}

				if (mChkAddr1.isChecked()) {
					where += (TextUtils.isEmpty(where)) ? " AND ( " : " OR ";
					where += " addr1 LIKE '%" + keyword + "%' ";
				}

				if (mChkAddr2.isChecked()) {
					where += (TextUtils.isEmpty(where)) ? " AND ( " : " OR ";
					where += " addr2 LIKE '%" + keyword + "%' ";
				}

				if (mChkBigo.isChecked()) {
					where += (TextUtils.isEmpty(where)) ? " AND ( " : " OR ";
					where += " bigo LIKE '%" + keyword + "%' ";
				}

				// No condition checked: no opening parenthesis, so no closing one either
				if (!TextUtils.isEmpty(where))
					query += where + " ) ";
			}

			// Sort comes before limit, as the SQL grammar requires.
			query += mSortString;
			query += mLimitString;

			return query;
		}
	}

}
