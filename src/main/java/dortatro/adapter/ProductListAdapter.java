/*
 * Feeds a ListView with product rows: getView reuses or inflates the row layout, looks up its text
 * views into shared fields, then writes the code, optional stock, name, norm, barcode and sale
 * price from the ProductTable at that position. Display choices come from the default shared
 * preferences, read again on every bind, so changed settings show on the next redraw. Stock and
 * price pass through StringUtil formatters before display.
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
import dortatro.table.ProductTable;
import dortatro.util.StringUtil;

public class ProductListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private int mResource;
	private List<ProductTable> mList;
	
	private SharedPreferences mSharedPrefs;
	
	private TextView mTxtCode;
	private TextView mTxtStock;
	private TextView mTxtName;
	private TextView mTxtBarcode;
	private TextView mTxtNorm;
	private TextView mTxtPrice;

    public ProductListAdapter(Context context, int resource, List<ProductTable> list) {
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
        return position;
    }
	
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        
        if (view == null) {
            // Only new rows are inflated; recycled ones keep their layout and are just rebound.
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(mResource, null);
        }

        if (mList != null) {
            // Must run before setListViewItem, because the text view fields are shared across rows
            // and have to point at this row's views before anything is written.
            initListViewItem(view);

            ProductTable product = mList.get(position);
            setListViewItem(product);
        }

        return view;
    }
    
    private void initListViewItem(View view) {
    	mTxtCode = (TextView)view.findViewById(R.id.txt_code);
    	mTxtStock = (TextView)view.findViewById(R.id.txt_stock);
    	mTxtName = (TextView)view.findViewById(R.id.txt_name);
    	mTxtBarcode = (TextView)view.findViewById(R.id.txt_barcode);
    	mTxtNorm = (TextView)view.findViewById(R.id.txt_norm);
    	mTxtPrice = (TextView)view.findViewById(R.id.txt_sale_price);
    }
    
    private void setListViewItem(ProductTable product) {
    	//상품 코드
    	boolean isCode2 = mSharedPrefs.getBoolean("is_show_product_code2", false);
    	// With is_show_product_code2 unset or false the row shows getCode, otherwise getCode2.
    	String code = isCode2 ? product.getCode2() : product.getCode();
    	mTxtCode.setText(code);
    	
    	//재고
    	boolean isStock = mSharedPrefs.getBoolean("is_show_product_stock", false);
    	// Visibility is set on every bind, so a recycled row hides the stock when the preference is off.
    	if(isStock) {
    		mTxtStock.setVisibility(View.VISIBLE);
    		// The stock column shows the pack quantity, formatted by StringUtil.convertToQnt.
    		mTxtStock.setText(StringUtil.convertToQnt(product.getPackqnt()));
    	} else {
    		mTxtStock.setVisibility(View.GONE);
    	}
    	
    	//상품 이름
    	mTxtName.setText(product.getName());
        
    	//한줄 보기로 설정
		boolean isPnameSingleline = mSharedPrefs.getBoolean("is_product_manage_pname_singleline", true);
		// Each single-line flag defaults to true and is applied again on every bind, so a recycled
		// row takes the current setting rather than the one from its previous product.
		mTxtName.setSingleLine(isPnameSingleline);
    	
    	//상품 규격
        mTxtNorm.setText(product.getNorm());
	    
	    //한줄 보기로 설정
		boolean isPnormSingleline = mSharedPrefs.getBoolean("is_product_manage_pnorm_singleline", true);
		mTxtNorm.setSingleLine(isPnormSingleline);
		
		//바코드
		mTxtBarcode.setText(product.getBarcode());
	    
	    //한줄 보기로 설정
		boolean isBarcodeSingleline = mSharedPrefs.getBoolean("is_product_manage_barcode_singleline", true);
		mTxtBarcode.setSingleLine(isBarcodeSingleline);
		
		//금액
		mTxtPrice.setText(StringUtil.convertToPrice(product.getSaleprice()));
    }
}
