/*
 * Feeds held-sale rows (SaleholdTable) to a ListView, one line each with the hold date and time,
 * hold number, customer, a product summary, an item count and the total. getView reuses or
 * inflates the row layout. initListViewItem binds its TextViews into fields, and setListViewItem
 * then writes through them, so they must run in that order for the same view.
 */
package dortatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import dortatro.smartpos.R;
import dortatro.table.SaleholdTable;
import dortatro.util.StringUtil;

/**
 * Salehold 리스트 Adapter
 *
 */
public class SaleholdListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private int mResource;
	private List<SaleholdTable> mList;
	private TextView mTxtHoldDatetime;
	private TextView mTxtHoldNum;
	private TextView mTxtCustomerName;
	private TextView mTxtProductName;
	private TextView mTxtQnt;
	private TextView mTxtTotal;

	/**
	 * 생성자
	 * @param context Context
	 * @param layoutResource 화면 Layout 리소스 아이디
	 * @param list SaleholdTable 리스트
	 */
	public SaleholdListAdapter(Context context, int layoutResource, List<SaleholdTable> list) {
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
		// The position is returned as the id.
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
			SaleholdTable salehold = mList.get(position);
			setListViewItem(salehold);
		}		

		return view;
	}
	
	/**
	 * ListView Item의 뷰를 초기화한다.
	 * @param view
	 */
	private void initListViewItem(View view) {
		// ListView Item 아이디 설정
		mTxtHoldDatetime = (TextView) view.findViewById(R.id.txt_hold_datetime);
		mTxtHoldNum = (TextView) view.findViewById(R.id.txt_hold_num);
		mTxtCustomerName = (TextView) view.findViewById(R.id.txt_customer_name);
		mTxtProductName = (TextView) view.findViewById(R.id.txt_product_name);
		mTxtQnt = (TextView) view.findViewById(R.id.txt_qnt);
		mTxtTotal = (TextView) view.findViewById(R.id.txt_total);
	}
	
	/**
	 * ListView Item의 데이타를 설정한다.
	 * @param salehold SaleholdTable
	 */
	private void setListViewItem(SaleholdTable salehold) {
		// dealtime is read as its first four characters: "0930" becomes "09:30". Anything past the
		// fourth character is dropped, and a value shorter than four throws
		// StringIndexOutOfBoundsException.
		String time = salehold.getDealtime().substring(0, 2) + ":" + 
					  salehold.getDealtime().substring(2, 4);
		mTxtHoldDatetime.setText(salehold.getDealdate() + " " + time);	// 거래일자
		mTxtHoldNum.setText(salehold.getHoldno());						// 보류번호
		mTxtCustomerName.setText(salehold.getCompname());				// 거래처명
		
		// With markings 3 and pname "X" the text is "X 외 2건"; with 1 or less only the name is
		// shown.
		if (salehold.getMarkings() > 1) {	// 제품명(외)건
			mTxtProductName.setText(salehold.getPname() + " 외 " + 
									(salehold.getMarkings() - 1) + "건");
		} else {
			mTxtProductName.setText(salehold.getPname());
		}
		// The same markings value is shown again as the quantity column.
		mTxtQnt.setText(String.valueOf(salehold.getMarkings()));
			
		mTxtTotal.setText(StringUtil.convertToAmount(salehold.getTotal()));	// 합계
	}
}
