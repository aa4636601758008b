/*
 * Feeds a ListView with customer rows: getView reuses or inflates the row layout given at
 * construction, looks up its text views into shared fields, then fills them from the CustomerTable
 * at that position. Which code and phone number are shown, and whether names wrap, come from the
 * default shared preferences, read again on every bind, so a changed setting appears on the next
 * redraw. The view fields hold only the row being bound, so initListViewItem must run before
 * setListViewItem for each row.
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
import dortatro.table.CustomerTable;

public class CustomerListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private int mResource;
	private List<CustomerTable> mList;
	
	private SharedPreferences mSharedPrefs;
	
	private TextView mTxtCode;
	private TextView mTxtTel;
	private TextView mTxtCompname;
	private TextView mTxtCompalias;
	private TextView mTxtCeoname;
	private TextView mTxtChargeName;

    public CustomerListAdapter(Context context, int resource, List<CustomerTable> list) {
    	mContext = context;
        this.mResource = resource;
        this.mList = list;
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than any customer key.
        return position;
    }
	
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
 
        if (view == null) {
            // Only reached for a brand-new row; a recycled convertView already holds the inflated
            // layout and is just rebound below.
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(mResource, null);
        }
 
        if(mList != null) {
        	 // The views are looked up again on every call so the shared fields point at this row,
        	 // even when the view was recycled from another position.
        	 initListViewItem(view);
        	 
 
             CustomerTable customer = mList.get(position);
             setListViewItem(customer);
        }
        
        return view;
    }
    
    private void initListViewItem(View view) {
    	mTxtCode = (TextView)view.findViewById(R.id.txt_code);
   		mTxtCompname = (TextView)view.findViewById(R.id.txt_compname);
   		mTxtCompalias = (TextView)view.findViewById(R.id.txt_compalias);
   		mTxtCeoname = (TextView)view.findViewById(R.id.txt_ceoname);
   		mTxtTel = (TextView)view.findViewById(R.id.txt_tel);
   		mTxtChargeName = (TextView)view.findViewById(R.id.txt_charge);
    }
    
    private void setListViewItem(CustomerTable customer) {
    	
    	//거래처코드
    	boolean isCode2 = mSharedPrefs.getBoolean("is_show_customer_code2", false);
    	String code = isCode2 ? customer.getCode2() : customer.getCode();
    	mTxtCode.setText(code);
    	
    	//전화번호
    	String telNumber = getTelNumber(customer.getTelno(), customer.getHpno());
    	mTxtTel.setText(telNumber);
    	
        //사업자 명
    	mTxtCompname.setText(customer.getCompname());
    	
	    //한줄 보기로 설정
    	boolean isCompnameSingleline = mSharedPrefs.getBoolean("is_customer_manage_compname_singleline", true);
		// Applied on every bind so a recycled row does not keep the wrapping of its previous
		// customer; with no stored preference the name stays on one line.
		mTxtCompname.setSingleLine(isCompnameSingleline);
		
	    //사업자 별칭
		mTxtCompalias.setText(customer.getCompalias());
	    
	    //한줄 보기로 설정
		boolean isAliasSingleline = mSharedPrefs.getBoolean("is_customer_manage_alias_singleline", true);
		mTxtCompalias.setSingleLine(isAliasSingleline);
	    
	    //대표자 명
	    mTxtCeoname.setText(customer.getCeoname());
	    
	    //담당자 명
	    mTxtChargeName.setText(customer.getChargeName());
    }
    
    /**
     * Returns "" when both numbers are empty; otherwise picks by display_customer_tel_type: 1 tel
     * only, 2 mobile only, 3 tel falling back to mobile, 4 mobile falling back to tel. Types 1 and
     * 2 return their number even when it is empty, so type 1 with only a mobile number shows no
     * number. Any other stored value leaves the result as "".
     */
    private String getTelNumber(String tel, String hpno) {
    	String telNumber = "";
    	if(TextUtils.isEmpty(tel) && TextUtils.isEmpty(hpno)) {
    		return telNumber;
    	}
    	
    	String telType = mSharedPrefs.getString("display_customer_tel_type", "1");
    	if(telType.equals("1")) { //전화만(Default)
    		telNumber = tel;
    	} else if(telType.equals("2")) { //휴대폰만
    		telNumber = hpno;
    	} else if(telType.equals("3")) { //전화 우선
    		telNumber = !TextUtils.isEmpty(tel) ? tel : hpno;
    	} else if(telType.equals("4")) { //휴대폰 우선
    		telNumber = !TextUtils.isEmpty(hpno) ? hpno : tel;
    	}
    	
    	return telNumber;
    }
}
