/*
 * Feeds a list of SaleTable rows to a ListView and turns each row into a numbered line with name
 * and spec, quantity, price, barcode and total. getView reuses or inflates the row layout.
 * initListViewItem then looks up that row's TextViews into fields, and setListViewItem writes
 * through those fields, so the two must run in that order on the same view. The position of the
 * row being drawn is kept in mPosition for the running number. Negative quantity, price and total
 * are drawn in red, and two preferences decide whether the name and the barcode wrap.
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
import dortatro.table.SaleTable;
import dortatro.util.StringUtil;

/**
 * SaleTable 리스트 Adapter
 *
 */
public class SaleListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private int mResource;
	private List<SaleTable> mList;
	/**
	 * Set by getView just before setListViewItem reads it, so it only holds the row currently
	 * being bound.
	 */
	private int mPosition;
	
    // ListView Item
	
	private TextView mTxtNo;
	private TextView mTxtPnamePnorm;
	private TextView mTxtQnt;
	private TextView mTxtPrice;
	private TextView mTxtBarcode;
	private TextView mTxtTotal;

	/**
	 * 생성자
	 * @param context Context
	 * @param layoutResource 화면 Layout 리소스 아이디
	 * @param list SaleTable 리스트
	 */
	public SaleListAdapter(Context context, int layoutResource, List<SaleTable> list) {
		mContext = context;
		mResource = layoutResource;
		mList = list;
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
		// The row index doubles as the id, so ids follow positions rather than the rows
		// themselves.
		return position;
	}

	/**
	 * 리스트 하나의 구성을 반환한다.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mPosition = position;
		View view = convertView;
		if (view == null) {
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Runs only when no recycled view is given; a passed convertView is reused and fully
			// rewritten below.
			view = mInflater.inflate(mResource, null);
		}
		
		if (mList != null) {
			initListViewItem(view);
			SaleTable item = mList.get(position);
			setListViewItem(item);
		}		

		return view;
	}
	
	/**
	 * ListView Item의 뷰를 초기화한다.
	 * @param view
	 */
	private void initListViewItem(View view) {
		// ListView Item 아이디 설정
		mTxtNo = (TextView) view.findViewById(R.id.txt_no);
		mTxtPnamePnorm = (TextView) view.findViewById(R.id.txt_pname_pnorm);
		mTxtQnt = (TextView) view.findViewById(R.id.txt_qnt);
		mTxtPrice = (TextView) view.findViewById(R.id.txt_price);
		mTxtBarcode = (TextView) view.findViewById(R.id.txt_barcode);
		mTxtTotal = (TextView) view.findViewById(R.id.txt_total);
	}
	
	/**
	 * ListView Item의 데이타를 설정한다.
	 * @param item SaleTable
	 */
	private void setListViewItem(SaleTable item) {
		// 환경설정 로드
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// The running number is one-based: the row at position 0 shows "1".
		mTxtNo.setText(String.valueOf(mPosition + 1));	// 순번

		// With pname "A" and pnorm "B" the text is "A/B"; an empty or null pnorm leaves just "A".
		String pnamePnorm = item.getPname();			// 제품명/규격
		if (!TextUtils.isEmpty(item.getPnorm())) {
			pnamePnorm += "/" + item.getPnorm();
		}
		// Defaults to true, so the name stays on one line unless the setting is turned off.
		mTxtPnamePnorm.setSingleLine(sharedPrefs.getBoolean("is_pos_pnamepnorm_singleline", true));
		mTxtPnamePnorm.setText(pnamePnorm);
		
		// Zero counts as non-negative and is drawn blue.
		if (item.getQnt() < 0) {						// 수량, 음수는 빨간색으로 설정
			mTxtQnt.setTextColor(mContext.getResources().getColor(R.color.red));
		} else {
			mTxtQnt.setTextColor(mContext.getResources().getColor(R.color.blue));
		}
		mTxtQnt.setText(StringUtil.convertToQnt(item.getQnt()));
		
		if (item.getPrice() < 0) {						// 가격, 음수는 빨간색으로 설정
			mTxtPrice.setTextColor(mContext.getResources().getColor(R.color.red));
		} else {
			mTxtPrice.setTextColor(mContext.getResources().getColor(R.color.blue));
		}
		mTxtPrice.setText(StringUtil.convertToPrice(item.getPrice()));
		
		mTxtBarcode.setSingleLine(sharedPrefs.getBoolean("is_pos_barcode_singleline", true));
		mTxtBarcode.setText(item.getBarcode());			// 바코드

		// Non-negative totals use dark gray, unlike the blue of quantity and price.
		if (item.getTotal() < 0) {						// 합계, 음수는 빨간색으로 설정
			mTxtTotal.setTextColor(mContext.getResources().getColor(R.color.red));
		} else {
			mTxtTotal.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
		}
		mTxtTotal.setText(StringUtil.convertToAmount(item.getTotal()));		
	}
}
