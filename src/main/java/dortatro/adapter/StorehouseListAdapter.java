/*
 * Feeds StorehouseTable rows to a ListView, one line each with code, name, phone, addr2 and bigo.
 * Preferences are loaded once in the constructor and kept in mSharedPrefs. They set whether name,
 * address and memo wrap, and getTelNumber uses them to pick which phone number to show. As in the
 * other list adapters, getView inflates or reuses the row, binds its TextViews into fields, then
 * fills them in that order.
 */
package dortatro.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import dortatro.smartpos.R;
import dortatro.table.StorehouseTable;

/**
 * Storehouse 리스트 Adapter
 *
 */
public class StorehouseListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private int mResource;
	private List<StorehouseTable> mList;
	/**
	 * Read once in the constructor and reused by every row bind and by getTelNumber, so a changed
	 * setting shows only in a newly created adapter.
	 */
	private SharedPreferences mSharedPrefs;		// 환경설정
	private TextView mTxtCode;
	private TextView mTxtName;
	private TextView mTxtTelno;
	private TextView mTxtAddr2;
	private TextView mTxtBigo;

	/**
	 * 생성자
	 * @param context Context
	 * @param layoutResource 화면 Layout 리소스 아이디
	 * @param list StorehouseTable 리스트
	 */
	public StorehouseListAdapter(Context context, int layoutResource, List<StorehouseTable> list) {
		mContext = context;
		mResource = layoutResource;
		mList = list;
		
		// Loading here, before any getView, ensures setListViewItem never sees a null preference
		// object.
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * 리스트의 사이즈를 반환한다.
	 */
	@Override
	public int getCount() {
		return mList.size();
	}

	/**
	 * 리스트의 item를 반환한다.
	 */
	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	/**
	 * 리스트 item의 id를 반환한다.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 리스트 하나의 구성을 반환한다.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(mResource, null);
		}
		
		if (mList != null) {
			initListViewItem(view);
			StorehouseTable storehouse = mList.get(position);
			setListViewItem(storehouse);
		}		

		return view;
	}
	
	/**
	 * ListView Item의 뷰를 초기화한다.
	 * @param view
	 */
	private void initListViewItem(View view) {
		// ListView Item 아이디 설정
		mTxtCode = (TextView) view.findViewById(R.id.txt_code);
		mTxtName = (TextView) view.findViewById(R.id.txt_name);
		mTxtTelno = (TextView) view.findViewById(R.id.txt_tel);
		mTxtAddr2 = (TextView) view.findViewById(R.id.txt_addr2);
		mTxtBigo = (TextView) view.findViewById(R.id.txt_bigo);
	}
	
	/**
	 * ListView Item의 데이타를 설정한다.
	 * @param storehouse StorehouseTable
	 */
	private void setListViewItem(StorehouseTable storehouse) {
		mTxtCode.setText(String.valueOf(storehouse.getCode()));
		mTxtName.setText(storehouse.getName());
		mTxtName.setSingleLine(mSharedPrefs.getBoolean("is_storehouse_manage_sname_singleline", true));
		
		// The phone column shows a single number chosen by getTelNumber from the two the row
		// holds.
		String telNumber = getTelNumber(storehouse.getTelno(), storehouse.getHpno());	
		mTxtTelno.setText(telNumber);
		
		mTxtAddr2.setText(storehouse.getAddr2());
		mTxtAddr2.setSingleLine(mSharedPrefs.getBoolean("is_storehouse_manage_address_singleline", true));
		
		mTxtBigo.setText(storehouse.getBigo());
		mTxtBigo.setSingleLine(mSharedPrefs.getBoolean("is_storehouse_manage_memo_singleline", true));
	}
	
	/**
	 * Picks tel, hpno or an empty string according to the "display_storehouse_tel_type"
	 * preference, which defaults to "1".
	 */
	private String getTelNumber(String tel, String hpno) {
		// When both numbers are empty the result is "" whatever the setting.
		if (TextUtils.isEmpty(tel) && TextUtils.isEmpty(hpno)) {
			return "";
		}
		
		// 전화번호 형식 : 전화번호, 핸드폰, 전화번호가 있으면 전화번호, 핸드폰이 있으면 핸드폰
		String telType = mSharedPrefs.getString("display_storehouse_tel_type", "1");
		// For example, setting "3" with an empty tel and hpno "X" returns "X", while setting "1"
		// returns tel even when it is empty.
		if (telType.equals("1")) {
			return tel;
		} else if (telType.equals("2")) {
			return hpno;
		} else if (telType.equals("3")) {
			return TextUtils.isEmpty(tel) ? hpno : tel;		
		} else if (telType.equals("4")) {
			return TextUtils.isEmpty(hpno) ? tel : hpno;
		} else {
			// An unrecognised setting value shows nothing.
			return "";
		}
	}
}
