/*
 * Feeds ReceiveTable slips to a ListView, one line each with date, time, deal number, customer,
 * markings and the total, card, cash and DC amounts. getView reuses or inflates the layout.
 * initListViewItem binds the row's TextViews into fields, and setListViewItem then formats and
 * writes the values through them, so the two must run in that order. Time and deal number get
 * separators only at their expected lengths. Amount cells stay blank for zero and turn red when
 * negative, and a preference decides whether the customer name wraps.
 */
package dortatro.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import dortatro.smartpos.R;
import dortatro.table.ReceiveTable;
import dortatro.util.StringUtil;

/**
 * Slip 리스트 Adapter
 *
 */
public class SlipListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private int mResource;
	private List<ReceiveTable> mList;
	private TextView mTxtDealDate;
	private TextView mTxtDealTime;
	private TextView mTxtDealListNo;
	private TextView mTxtCustomerName;
	private TextView mTxtMarkings;
	private TextView mTxtTotalAmount;
	private TextView mTxtCard;
	private TextView mTxtCash;
	private TextView mTxtDC;

	/**
	 * 생성자
	 * @param context Context
	 * @param layoutResource 화면 Layout 리소스 아이디
	 * @param list ReceiveTable 리스트
	 */
	public SlipListAdapter(Context context, int layoutResource, List<ReceiveTable> list) {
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
		
		// The TextView fields are shared, so each bind first points them at this row's view before
		// writing.
		if (mList != null) {
			initListViewItem(view);
			ReceiveTable slip = mList.get(position);
			setListViewItem(slip);
		}		

		return view;
	}
	
	/**
	 * ListView Item의 뷰를 초기화한다.
	 * @param view
	 */
	private void initListViewItem(View view) {
		// ListView Item 아이디 설정
		mTxtDealDate = (TextView) view.findViewById(R.id.txt_dealdate);
		mTxtDealTime = (TextView) view.findViewById(R.id.txt_dealtime);
		mTxtDealListNo = (TextView) view.findViewById(R.id.txt_deallist_no);
		mTxtCustomerName = (TextView) view.findViewById(R.id.txt_customer_name);
		mTxtMarkings = (TextView) view.findViewById(R.id.txt_markings);
		mTxtTotalAmount = (TextView) view.findViewById(R.id.txt_total_amount);
		mTxtCard = (TextView) view.findViewById(R.id.txt_card);
		mTxtCash = (TextView) view.findViewById(R.id.txt_cash);
		mTxtDC = (TextView) view.findViewById(R.id.txt_dc);
	}
	
	/**
	 * ListView Item의 데이타를 설정한다.
	 * @param slip ReceiveTable
	 */
	private void setListViewItem(ReceiveTable slip) {
		// 환경설정 로드
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		mTxtDealDate.setText(slip.getDealDate());			// 거래일자
		
		// Only a four-character time is split, so "1405" becomes "14:05"; any other length is
		// shown unchanged instead of being cut.
		if (slip.getDealTime().length() == 4) {		// 거래시간
			String dealTime = slip.getDealTime().substring(0, 2) + ":" + 
						  	  slip.getDealTime().substring(2, 4);
			mTxtDealTime.setText(dealTime);
		} else {
			mTxtDealTime.setText(slip.getDealTime());
		}	

		mTxtCustomerName.setText(slip.getCustomerName());	// 거래처명
		mTxtCustomerName.setSingleLine(sharedPrefs.getBoolean("is_slip_search_compname_singleline", true));
		
		// A twelve-character number is grouped 2-2-2-4-2: "ABCDEFGHIJKL" shows as "AB-CD-EF GHIJ
		// KL"; other lengths are shown as they are.
		if (slip.getDealListNo().length() == 12) {	// 거래번호
			String dealListNo = slip.getDealListNo().substring(0, 2) + "-" + 
								slip.getDealListNo().substring(2, 4) + "-" +
								slip.getDealListNo().substring(4, 6) + " " +
								slip.getDealListNo().substring(6, 10) + " " + 
								slip.getDealListNo().substring(10, 12);
			mTxtDealListNo.setText(dealListNo);
		} else {
			mTxtDealListNo.setText(slip.getDealListNo());
		}		
		
		// Returned slips (isReturn above zero) get their deal number in red, and all others in
		// black.
		if (slip.getIsReturn() > 0) {	// 반품 여부에 따른 글자색 설정
			mTxtDealListNo.setTextColor(mContext.getResources().getColor(R.color.red));
		} else {
			mTxtDealListNo.setTextColor(mContext.getResources().getColor(R.color.black));
		}
		
		mTxtMarkings.setText(String.valueOf(slip.getMarkings()));	// 표시수		
		
		// Every amount column follows the same rule. Zero gives an empty cell and its text colour
		// is not set, a negative value is red, and a positive one is dark gray for the total and
		// blue for card, cash and DC.
		String total = StringUtil.convertToAmount(slip.getTotalAmount());
		if (slip.getTotalAmount() == 0) {		// 합계
			total = "";
		} else if (slip.getTotalAmount() < 0) {
			mTxtTotalAmount.setTextColor(mContext.getResources().getColor(R.color.red));
		} else {
			mTxtTotalAmount.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
		}
		mTxtTotalAmount.setText(total);

		String card = StringUtil.convertToAmount(slip.getReceiveCard());
		if (slip.getReceiveCard() == 0) {		// 카드
			card = "";
		} else if (slip.getReceiveCard() < 0) {
			mTxtCard.setTextColor(mContext.getResources().getColor(R.color.red));
		} else {
			mTxtCard.setTextColor(mContext.getResources().getColor(R.color.blue));
		}
		mTxtCard.setText(card);

		String cash = StringUtil.convertToAmount(slip.getReceiveCash());
		if (slip.getReceiveCash() == 0) {		// 현금
			cash = "";
		} else if (slip.getReceiveCash() < 0) {
			mTxtCash.setTextColor(mContext.getResources().getColor(R.color.red));
		} else {
			mTxtCash.setTextColor(mContext.getResources().getColor(R.color.blue));
		}
		mTxtCash.setText(cash);

		// For example, a DC of 0 leaves the cell empty rather than showing a formatted zero.
		String dc = StringUtil.convertToAmount(slip.getDC()); 
		if (slip.getDC() == 0) {		// 할인
			dc = "";
		} else if (slip.getDC() < 0) {
			mTxtDC.setTextColor(mContext.getResources().getColor(R.color.red));
		} else {
			mTxtDC.setTextColor(mContext.getResources().getColor(R.color.blue));
		}
		mTxtDC.setText(dc);
	}
}
