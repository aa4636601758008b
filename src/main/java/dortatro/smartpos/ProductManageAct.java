/*
 * Shows a product list for managing or picking products. It builds a SQL SELECT from the search
 * box, the field checkboxes, the product-class spinner and the saved sort and limit settings, then
 * runs it through WebUtil inside an AsyncTask. The rows are shown either as a plain list or as a
 * tile grid of three products per row. mProductList is the shared state: each search task clears
 * and refills it, and both adapters and every tile cell index point into it. A search starts from
 * creation, the search button, the keyboard action, swipe refresh, the sort menu or a bluetooth
 * barcode broadcast, each only when the network is connected. In search mode a tap returns the
 * chosen product to the caller; in manage mode it opens the detail screen.
 */
package dortatro.smartpos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import dortatro.adapter.ProductListAdapter;
import dortatro.device.BluetoothConnect;
import dortatro.device.BluetoothService;
import dortatro.device.barcode.BarcodeScanner;
import dortatro.info.AppInfo;
import dortatro.table.ProductTable;
import dortatro.util.StringUtil;
import dortatro.util.ViewUtil;
import dortatro.util.WebUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//재고 조회 표시 여부는 환경설정에서 처리
public class ProductManageAct extends Activity {
	/**
	 * Values of the call_type launch extra; setTitle closes the activity for any other value.
	 */
	public static final int CALL_TYPE_MANAGE = 0;
	public static final int CALL_TYPE_SEARCH = 1;
	
	/**
	 * Menu identifiers: SORT_ITEM_ID is the sort submenu itself, SORT_GROUP_ID groups its four
	 * entries, and the four index constants are the item ids that setListSort switches on.
	 */
	private final int OPTION_MENU_GROUP_ID = 1;
	private final int SORT_ITEM_ID = 1;
	private final int SORT_GROUP_ID = 1;
	private final int SORT_PCODE_ASC_INDEX = 1;
	private final int SORT_PCODE_DESC_INDEX = 2;
	private final int SORT_PNAME_ASC_INDEX = 3; 
	private final int SORT_PNAME_DESC_INDEX = 4;  
	
	private AppInfo mAppInfo;
	private EditText mEtxtSearch;
	private CheckBox mChkName, mChkCode, mChkBarcode, mChkNorm, mChkBigo, mChkCode2;
	private ListView mLvProduct;
	private ProductListAdapter mProductListAdapter;
	
	private SwipeRefreshLayout mLayoutSwipe;
	/**
	 * Tile-mode adapter over mProductArrayList; only one of this and mProductListAdapter is
	 * created, chosen by the tile-form preference.
	 */
	ProductArrayAdapter mProductArrayAdapter;
    ArrayList<ProductArrayItem> mProductArrayList;  //Tile image
    
    /**
     * Launch extras; the storehouse, customer, biz mode and deal date feed the SQL joins and the
     * special-price date check.
     */
    private int mCallType;
	private int mStorehouseCode;
	private String mCustomerCode, mDealDate;
	private int mBizMode;
	private boolean mIsShowProductXCustomer;  //거래처별 상품 필터 여부
	/**
	 * Parsed search results; in tile mode every ProductArrayItem stores indexes into this list
	 * rather than copies of the rows.
	 */
	private List<ProductTable> mProductList;
	
	private SharedPreferences mSharedPrefs;	
	private Spinner mSpinPclass;//상품부류	
	/**
	 * Raw ORDER BY clause appended to the query; it is persisted in onDestroy when sort saving is
	 * enabled.
	 */
	private String mSortString;  //상품 조회 정열
	/**
	 * Holds a full clause such as " LIMIT 20", appended after the sort clause.
	 */
	private String mLimitString;  //상품 검색 목표 갯수
	private boolean mIsShowStock, mIsUseSpecialprice; 
	
	private ImageButton mImgBtnScanner;
	private BarcodeScanner mBarcodeScanner;
	/**
	 * True only between a successful scanner connect plus receiver registration and the matching
	 * stop, so unregisterReceiver is never called without a prior register.
	 */
	private boolean mIsBarcodeScanner;
	private boolean mIsSortSave;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_product_manage);
		
		// initVariable must run first because initLayout attaches the adapters it creates.
		initVariable();
		initLayout();
		
		//초기 자동 검색 
		if (AppInfo.getNetwork().isConnected(this))
			new TaskProductSearch().execute();
	} 

	@Override
	protected void onResume() {
		// Paired with the stop in onPause so the scanner connection and broadcast receiver exist
		// only while the screen is in the foreground.
		startBarcodeScanner();

		super.onResume();
	}

	@Override
	protected void onPause() {
		stopBarcodeScanner();
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Saves the last chosen ORDER BY text so the next launch starts with it; nothing is saved
		// when the preference is off.
		if (mIsSortSave) {
			SharedPreferences.Editor edit = mSharedPrefs.edit();
	        edit.putString("product_manage_order_by_string", mSortString);
 	       	edit.commit();
		}

		super.onDestroy();
	}

	private void initVariable() {
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mAppInfo = (AppInfo)getApplication();
		
		Intent inent = getIntent();		
		// Defaults: manage mode, the base storehouse and the default biz mode; the customer code
		// and deal date stay null when absent.
		mCallType = inent.getIntExtra("call_type", CALL_TYPE_MANAGE);
		mStorehouseCode = inent.getIntExtra("storehouse_code", AppInfo.BASE_STOREHOUSE_CODE);
		mCustomerCode = inent.getStringExtra("customer_code");
		mBizMode = inent.getIntExtra("biz_mode", AppInfo.DEFAULT_BIZ_MODE);
		
		mDealDate = inent.getStringExtra("dealdate");
		
		mIsShowStock = mSharedPrefs.getBoolean("is_show_product_stock", false);
		mIsShowProductXCustomer = mSharedPrefs.getBoolean("is_show_product_x_customer", false);
		mIsUseSpecialprice = AppInfo.getCommonSettings().isUseSpecialPrice();
		
		mProductList = new ArrayList<ProductTable>();

		// The same tile-form key is read again in initLayout and onPostExecute, and only the
		// adapter for the chosen form exists, so every later read relies on getting the same
		// answer.
		if (mSharedPrefs.getBoolean("is_show_product_manage_tile_form", true)) {
			mProductArrayList = new ArrayList<ProductArrayItem>();
			mProductArrayAdapter = new ProductArrayAdapter(this, R.layout.list_item_product_array, mProductArrayList);
		} else {
			mProductListAdapter = new ProductListAdapter(this, R.layout.list_item_product, mProductList);
		}

		//set order by
		mIsSortSave = mSharedPrefs.getBoolean("is_save_product_manage_order_by", false);
		if (mIsSortSave) {
			 // Both branches fall back to ascending product code.
			 mSortString = mSharedPrefs.getString("product_manage_order_by_string", " ORDER BY a.code ASC ");
		} else {
			mSortString = " ORDER BY a.code ASC ";
		}
		
		// The preference value is used as text, so the default gives " LIMIT 20".
		mLimitString = " LIMIT " + mSharedPrefs.getString("product_manage_limit", "20");
	}
	
	private void initLayout() {
		setTitle();
		
		//단축키 
		mEtxtSearch = (EditText) findViewById(R.id.etxt_search);
		mEtxtSearch.setOnEditorActionListener(onEditorActionSoftkeyBoard);
		
		//기본 검색조건
		mChkName = (CheckBox) findViewById(R.id.chk_name);
		mChkCode = (CheckBox) findViewById(R.id.chk_code);
		mChkBarcode = (CheckBox) findViewById(R.id.chk_barcode);
		mChkNorm = (CheckBox) findViewById(R.id.chk_norm);
		mChkBigo = (CheckBox) findViewById(R.id.chk_bigo);
		mChkCode2 = (CheckBox) findViewById(R.id.chk_code2);
		
		// The preference holds an index 0 to 5 that checks one default field, e.g. "2" checks
		// barcode; other numbers leave all boxes unchecked, and non-numeric text throws
		// NumberFormatException.
		int condition = Integer.valueOf(mSharedPrefs.getString("product_manage_condition", "0"));
		switch (condition) {
		case 0:
			mChkName.setChecked(true);
			break;
		case 1:
			mChkCode.setChecked(true);
			break;
		case 2:
			mChkBarcode.setChecked(true);
			break;
		case 3:
			mChkNorm.setChecked(true);
			break;
		case 4:
			mChkBigo.setChecked(true);
			break;
		case 5:
			mChkCode2.setChecked(true);
			break;
		}
		
		//상품부류 
		mSpinPclass = (Spinner)this.findViewById(R.id.spin_pclass);
		// Position 0 of this spinner is treated as "no class filter" in getSelectQuery.
		ViewUtil.setSpinnerItem(this, mSpinPclass, mAppInfo.getBaseList().getPclassList());
				
		mLayoutSwipe = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mLayoutSwipe.setColorScheme(R.color.orange, R.color.orange_over, R.color.blue, R.color.blue_over);
		mLayoutSwipe.setOnRefreshListener(refreshListener);
		
		mLvProduct = (ListView) findViewById(R.id.lv_product);

		// In tile mode clicks are handled per cell inside ProductArrayAdapter, so the ListView
		// gets no item click listener.
		if (mSharedPrefs.getBoolean("is_show_product_manage_tile_form", true)) {
        	mLvProduct.setAdapter(mProductArrayAdapter);
        } else {
        	mLvProduct.setAdapter(mProductListAdapter);
        	mLvProduct.setOnItemClickListener(lvProductListItemClick);
        }

        // Tile mode hides the column header row; list mode relabels the code column when code2
        // display is on.
        if (mSharedPrefs.getBoolean("is_show_product_manage_tile_form", true)) {
        	LinearLayout layoutHeader = (LinearLayout) findViewById(R.id.layout_header);
			layoutHeader.setVisibility(View.GONE);
        } else {
        	boolean isCode2 = mSharedPrefs.getBoolean("is_show_product_code2", false);
        	if (isCode2) {
				TextView txtCode = (TextView) findViewById(R.id.txt_code);
				txtCode.setText("관리코드");
			}
        }

        // The stock header is shown only when the query also selects stock.
        if (mIsShowStock) {
			TextView mTxtStock = (TextView) findViewById(R.id.txt_stock);
			mTxtStock.setVisibility(View.VISIBLE);
		}
        
		mImgBtnScanner = (ImageButton)findViewById(R.id.imgbtn_barcode_scanner);
	}
	
	private void setTitle() {
		if (mCallType == CALL_TYPE_MANAGE)
			setTitle("상품 관리");
		else if (mCallType == CALL_TYPE_SEARCH)
			setTitle("상품 검색");
		else {
			Toast.makeText(this, "상품 관리/검색 호출 오류입니다.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	//클릭시 다음화면으로
	private void startNextAct(int listIndex) {
		// Search mode hands the whole ProductTable back under product_selected_item with RESULT_OK
		// and closes; manage mode passes only the product code to ProductDetailAct.
		if (mCallType == CALL_TYPE_SEARCH) {
			Intent intent = new Intent();			
			ProductTable product = mProductList.get(listIndex);
			intent.putExtra("product_selected_item", product);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			Intent intent = new Intent(this, ProductDetailAct.class);
			intent.putExtra("pcode", mProductList.get(listIndex).getCode());
			startActivity(intent);
		}
	}
	
	/**
	 * Click handler for the image buttons. The scanner button stops and then starts the scanner,
	 * so a press gives a fresh connection attempt instead of a second registration.
	 */
	public void onImageButtonClicked(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_search:
			if (AppInfo.getNetwork().isConnected(this))
				new TaskProductSearch().execute();
			break;
		case R.id.imgbtn_barcode_scanner:  //블루투스 형태의 경우 실행 필요
			stopBarcodeScanner();
			startBarcodeScanner();
			break;
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds a "sort" submenu with four entries (code and name, each ascending and descending)
		// whose ids are the SORT_*_INDEX constants.
		SubMenu subMenu = menu.addSubMenu(Menu.NONE, SORT_ITEM_ID, 0, "정렬");
		subMenu.add(SORT_GROUP_ID, SORT_PCODE_ASC_INDEX, 0, "상품코드 (오름차순)");
		subMenu.add(SORT_GROUP_ID, SORT_PCODE_DESC_INDEX, 0, "상품코드 (내림차순)");
		subMenu.add(SORT_GROUP_ID, SORT_PNAME_ASC_INDEX, 0, "상품명 (오름차순)");
		subMenu.add(SORT_GROUP_ID, SORT_PNAME_DESC_INDEX, 0, "상품명 (내림차순)");
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the sort group is handled here; the item is still passed to super.
		if (item.getGroupId() == SORT_GROUP_ID) {
			setListSort(item.getItemId());
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Maps a sort item id to its ORDER BY text and searches again; an unknown id sets a blank sort
	 * and returns without searching.
	 */
	private void setListSort(int itemId) {
		switch (itemId) {
		case SORT_PCODE_ASC_INDEX:
			mSortString = " ORDER BY a.code ASC ";
			break;
		case SORT_PCODE_DESC_INDEX:
			mSortString = " ORDER BY a.code DESC ";
			break;
		case SORT_PNAME_ASC_INDEX:
			mSortString = " ORDER BY a.name ASC ";
			break;
		case SORT_PNAME_DESC_INDEX:
			mSortString = " ORDER BY a.name DESC ";
			break;
		default:
			mSortString = " ";
			return;
		}
		
		if (AppInfo.getNetwork().isConnected(this))
			new TaskProductSearch().execute();
	}
	
    //상품 커스텀 리스트뷰의 행 클릭 시 이벤트 처리
	private AdapterView.OnItemClickListener lvProductListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int selectedIndex, long id) {
			startNextAct(selectedIndex);
		}
	};
	
	/**
	 * When offline no task is started, so the refresh indicator is cleared here; otherwise the
	 * task's onPostExecute clears it.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			if (AppInfo.getNetwork().isConnected(ProductManageAct.this))
				new TaskProductSearch().execute();
			else
				mLayoutSwipe.setRefreshing(false);
		}
	};

	/**
	 * Runs a search for any editor action on the search box; returning false lets the default
	 * action handling continue.
	 */
	private TextView.OnEditorActionListener onEditorActionSoftkeyBoard = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (v.getId()) {
			case R.id.etxt_search:
				if (AppInfo.getNetwork().isConnected(ProductManageAct.this))
					new TaskProductSearch().execute();
				break;
			}
			
			return false;
		}
	};

	/**
	 * The scanner feature needs the use preference on and a scanner kind other than the resource's
	 * "none" value. It shows the scanner button, then, if bluetooth is usable, connects to the
	 * first paired device whose name starts with the kind string. It also registers for
	 * "pos.barcodescanner" broadcasts. If no device matches, mIsBarcodeScanner stays false.
	 */
	private void startBarcodeScanner() {
		boolean isUseBarcodeScanner = mSharedPrefs.getBoolean("is_use_barcode_scanner", false);
		String none = getResources().getString(R.string.barcode_scanner_val_0);
		String barcodeScanner = mSharedPrefs.getString("barcode_scanner_kind", none);
		
		if (isUseBarcodeScanner && !barcodeScanner.equals(none)) {
			mImgBtnScanner.setVisibility(View.VISIBLE);
	
			//검색 가능하고 찾으려는 바코드 인경우 실행 
			if (!BluetoothConnect.isServiceable(this))
				return;
	        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
	        for(BluetoothDevice device : pairedDevices)
	        {
	        	// The break after the first match keeps this to one scanner instance and one
	        	// receiver registration.
	        	if (device.getName() != null && device.getName().startsWith(barcodeScanner)) {
	        		mBarcodeScanner = new BarcodeScanner(this);
	        		mBarcodeScanner.start();
	        		mBarcodeScanner.connect(device.getAddress());
	        		
	        		IntentFilter filter = new IntentFilter();
	            	filter.addAction("pos.barcodescanner");
	            	registerReceiver(barcodeScannerReceive, filter);
	            	
	            	mIsBarcodeScanner = true;
	            	break;
	        	}
	        }
		} else {
			mImgBtnScanner.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Repeats the same preference checks as startBarcodeScanner and tears down only what that
	 * method set up, as tracked by mIsBarcodeScanner.
	 */
	private void stopBarcodeScanner() {
		boolean isUseBarcodeScanner = mSharedPrefs.getBoolean("is_use_barcode_scanner", false);
		String none = getResources().getString(R.string.barcode_scanner_val_0);
		String barcodeScanner = mSharedPrefs.getString("barcode_scanner_kind", none);
		
		if (isUseBarcodeScanner && !barcodeScanner.equals(none)) {
			if (mIsBarcodeScanner) {
				mBarcodeScanner.stop();
				
				unregisterReceiver(barcodeScannerReceive);
				mIsBarcodeScanner = false;
			}
		}
	}
	
	/**
	 * Scanner messages arrive as broadcasts; only MESSAGE_READ is handled and its msgdata text is
	 * the scanned barcode.
	 */
	BroadcastReceiver barcodeScannerReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int msgwhat = intent.getIntExtra("msgwhat", 0);
			switch (msgwhat) {
			case BluetoothService.MESSAGE_READ: {  //스캔된 바코드 문자열 수신
					String readMessage = intent.getStringExtra("msgdata");
		            if (!TextUtils.isEmpty(readMessage)) {
		            	// Puts the barcode into the search box and checks the barcode box. Other
		            	// checked fields stay on, so they are OR-combined with the barcode match.
		            	mEtxtSearch.setText(readMessage);
		            	mChkBarcode.setChecked(true);
		            	
		            	if (AppInfo.getNetwork().isConnected(ProductManageAct.this))
		            		new TaskProductSearch().execute();
		            }
				}
				break;
			default:
				break;
			}
		}
	};
	
	//이하 tile Array Adapter 
	public class ProductArrayItem {
		private int mListIndex1;
	    private String mPname1;
	    private String mPnorm1;
	    private double mPrice1;
	    
	    private int mListIndex2;
	    private String mPname2;
	    private String mPnorm2;
	    private double mPrice2;
	    
	    private int mListIndex3;
	    private String mPname3;
	    private String mPnorm3;
	    private double mPrice3;
	    
	    public ProductArrayItem(int listIndex1, String prod1, String pnorm1, double price1,
	    		int listIndex2, String prod2, String pnorm2, double price2, 
	    		int listIndex3, String prod3, String pnorm3, double price3) {
	    	mListIndex1 = listIndex1;
	    	mPname1 = prod1;
	    	mPnorm1 = pnorm1;
	    	mPrice1 = price1;
	    	
	    	mListIndex2 = listIndex2;
	    	mPname2 = prod2;
	    	mPnorm2 = pnorm2;
	    	mPrice2 = price2;
	    	
	    	mListIndex3 = listIndex3;
	    	mPname3 = prod3;
	    	mPnorm3 = pnorm3;
	    	mPrice3 = price3;
	    }
	    
	    public int getListIndex1() {
	    	return mListIndex1;
	    }
	    
	    public String getPname1() {
	    	return mPname1;
	    }
	    
	    public String getPnorm1() {
	    	return mPnorm1;
	    }
	    
	    public double getPirce1() {
	    	return mPrice1;
	    }
	    
	    public int getListIndex2() {
	    	return mListIndex2;
	    }
	    
	    public String getPname2() {
	    	return mPname2;
	    }
	    
	    public String getPnorm2() {
	    	return mPnorm2;
	    }
	    
	    public double getPirce2() {
	    	return mPrice2;
	    }
	    
	    public int getListIndex3() {
	    	return mListIndex3;
	    }
	    
	    public String getPname3() {
	    	return mPname3;
	    }
	    
	    public String getPnorm3() {
	    	return mPnorm3;
	    }
	    
	    public double getPirce3() {
	    	return mPrice3;
	    }
	}

	/**
	 * Fills the three cells of each tile row and wires each cell's click to startNextAct through
	 * the index stored in its tag.
	 */
	private class ProductArrayAdapter extends ArrayAdapter<ProductArrayItem> {
        private ArrayList<ProductArrayItem> items; 
      
        public ProductArrayAdapter(Context context, int textViewResourceId, ArrayList<ProductArrayItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }
          
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses the recycled row view when given; every field is reset below, so stale values
            // from another row do not remain.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_product_array, null);
            }
            
            ProductArrayItem item = items.get(position);
            if (item != null) {
            	LinearLayout item1 = (LinearLayout) v.findViewById(R.id.item_1);
            	// The tag carries the mProductList index (or -1), which itemClick reads back.
            	item1.setTag(item.getListIndex1());
            	item1.setOnClickListener(itemClick);
            	
            	TextView txtPname1 = (TextView) v.findViewById(R.id.txt_pname_1);
            	TextView txtPnorm1 = (TextView) v.findViewById(R.id.txt_pnorm_1);
            	TextView txtPrice1 = (TextView) v.findViewById(R.id.txt_price_1);
            	
            	txtPname1.setText(item.getPname1());
            	txtPnorm1.setText(item.getPnorm1());
            	// A price of 0 shows as blank, so an empty cell and a zero-priced product look the
            	// same; other prices get a won sign plus the formatted amount.
            	txtPrice1.setText(item.getPirce1() == 0 ? "" : "￦" + StringUtil.convertToPrice(item.getPirce1()));
            	
            	LinearLayout item2 = (LinearLayout) v.findViewById(R.id.item_2);
            	item2.setTag(item.getListIndex2());
            	item2.setOnClickListener(itemClick);
            	
            	TextView txtPname2 = (TextView) v.findViewById(R.id.txt_pname_2);
            	TextView txtPnorm2 = (TextView) v.findViewById(R.id.txt_pnorm_2);
            	TextView txtPrice2 = (TextView) v.findViewById(R.id.txt_price_2);
            	
            	txtPname2.setText(item.getPname2());
            	txtPnorm2.setText(item.getPnorm2());
            	txtPrice2.setText(item.getPirce2() == 0 ? "" : "￦" + StringUtil.convertToPrice(item.getPirce2()));
            	
            	LinearLayout item3 = (LinearLayout) v.findViewById(R.id.item_3);
            	item3.setTag(item.getListIndex3());
            	item3.setOnClickListener(itemClick);
            	
            	TextView txtPname3 = (TextView) v.findViewById(R.id.txt_pname_3);
            	TextView txtPnorm3 = (TextView) v.findViewById(R.id.txt_pnorm_3);
            	TextView txtPrice3 = (TextView) v.findViewById(R.id.txt_price_3);
            	 
            	txtPname3.setText(item.getPname3());
            	txtPnorm3.setText(item.getPnorm3());
            	txtPrice3.setText(item.getPirce3() == 0 ? "" : "￦" + StringUtil.convertToPrice(item.getPirce3()));
            }
            return v;
        }
        
        private View.OnClickListener itemClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Parses the index back from the tag; -1 marks an empty cell and shows a toast
				// instead of navigating.
				int index = Integer.valueOf(v.getTag().toString());
				
				if (index == -1) {
					Toast.makeText(getApplicationContext(), "선택하신 상품의 정보가 비어있습니다.", Toast.LENGTH_SHORT).show();
				} else {
					startNextAct(index);
				}
			}
		};
    }
	
	/**
	 * onPreExecute shows the refresh indicator, doInBackground fetches the rows as a JSONArray,
	 * and onPostExecute rebuilds mProductList and the tile rows, then hides the indicator.
	 */
	private class TaskProductSearch extends
			AsyncTask<Void, Void, JSONArray> {

		@Override
		protected void onPreExecute() {
			mLayoutSwipe.setRefreshing(true);
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			return WebUtil.getJSONArraySql(getSelectQuery());
		}

		@Override
		protected void onPostExecute(JSONArray jArray) {
			//Clean
			mProductList.clear();
			
			// A null array is reported as "no results".
			if (jArray == null) {
				Toast.makeText(ProductManageAct.this, "검색 결과가 한건도 없습니다.", Toast.LENGTH_LONG).show();
			} else {
				try {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jobject = jArray.getJSONObject(i);
						ProductTable product = new ProductTable(); 
						
						// Optional columns are copied only when present, so absent fields keep
						// ProductTable's defaults.
						if (jobject.has("code"))
							product.setCode(jobject.getString("code"));
						if (jobject.has("code2"))
							product.setCode2(jobject.getString("code2"));
						if (jobject.has("bcode"))
							product.setBarcode(jobject.getString("bcode"));
						if (jobject.has("name"))
							product.setName(jobject.getString("name"));
						if (jobject.has("norm"))
							product.setNorm(jobject.getString("norm"));
						if (jobject.has("taxmode"))
							product.setTaxmode(jobject.getInt("taxmode"));
						if (jobject.has("unit"))
							product.setUnit(jobject.getString("unit"));
						if (jobject.has("bigo"))
							product.setBigo(jobject.getString("bigo"));
						if (jobject.has("saleprice"))
							product.setSaleprice(jobject.getDouble("saleprice"));
						if (jobject.has("buyprice"))
							product.setBuyprice(jobject.getDouble("buyprice"));
						// Stock is read without a has check. A missing stock field throws
						// JSONException, which ends the loop with the rows parsed so far.
						if (mIsShowStock) 
							product.setPackqnt(jobject.getInt("stock")); 
						
						//특별단가: 유형 2는 종료일이 거래일 이후인 경우만 적용
						if (mIsUseSpecialprice) {
							// -1 and an empty end date mark "no special price" for each product
							// before the lookup.
							product.setSpecialPrice(-1);  
							product.setSpecialPriceEdate("");
							// Type 2 applies the price only when the end date is empty or is not
							// earlier than mDealDate. The comparison is on strings, so it orders
							// correctly only when both use the same fixed-width format such as
							// yyyy-MM-dd; an end date earlier than the deal date leaves -1. Other
							// types apply any non-null s_price.
							if (AppInfo.getCommonSettings().getSpecialPriceType() == 2) {
								if (!jobject.isNull("s_price_edate")) {
									product.setSpecialPriceEdate(jobject.getString("s_price_edate"));
									if (TextUtils.isEmpty(product.getSpecialPriceEdate()) ||
											product.getSpecialPriceEdate().compareTo(mDealDate) >= 0) {
										product.setSpecialPrice(jobject.getDouble("s_price"));
									}
								}
							} else {
								if (!jobject.isNull("s_price")) {
									product.setSpecialPrice(jobject.getDouble("s_price"));
								}
							}
						}
						
						mProductList.add(product);
					}
				} catch (JSONException e) {
					// A JSON error stops parsing; products added before it stay in the list and
					// are still displayed below.
					e.printStackTrace();
					
					Toast.makeText(ProductManageAct.this, "통신오류!\n" + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			
			// Groups products in threes by starting a row at every index divisible by 3. With 7
			// products this gives rows (0,1,2), (3,4,5) and (6,-1,-1), the missing cells filled
			// with -1, blank text and price 0.
			if (mSharedPrefs.getBoolean("is_show_product_manage_tile_form", true)) {
				mProductArrayList.clear();
				//상품 3개씩 한 행으로 묶음(상품명/규격/단가)
				for (int i=0; i<mProductList.size(); i++) {
					if (i % 3 == 0) {
						int index1 = i;
						String pname1 = mProductList.get(i).getName();
						String norm1 = mProductList.get(i).getNorm();
						double price1 = mProductList.get(i).getSaleprice();
						
						int index2 = i + 1 < mProductList.size() ? i + 1 : -1;
						String pname2 = index2 != -1 ? mProductList.get(i + 1).getName() : "";
						String norm2 = index2 != -1 ? mProductList.get(i + 1).getNorm() : "";
						double price2 = index2 != -1 ? mProductList.get(i + 1).getSaleprice() : 0;
			
						int index3 = i + 2 < mProductList.size() ? i + 2 : -1;
						String pname3 = index3 != -1 ? mProductList.get(i + 2).getName() : "";
						String norm3 = index3 != -1 ? mProductList.get(i + 2).getNorm() : "";
						double price3 = index3 != -1 ? mProductList.get(i + 2).getSaleprice() : 0;
						
						ProductArrayItem item = new ProductArrayItem(index1, pname1, norm1, price1,
								index2, pname2, norm2, price2, index3, pname3, norm3, price3);
						
						mProductArrayList.add(item);
					}
				}
				mProductArrayAdapter.notifyDataSetChanged();
			} else {
				mProductListAdapter.notifyDataSetChanged();
			}
			
			// Always reached, so the indicator is cleared on empty, full and partially failed
			// results.
			mLayoutSwipe.setRefreshing(false);
		}
		
		/**
		 * Assembles the SELECT by appending columns, joins, WHERE filters, sort and limit in SQL
		 * order; each optional column is paired with the join that provides its alias.
		 */
		private String getSelectQuery() {
			String selectQuery = "SELECT a.code, a.code2, a.bcode, a.name, a.norm, a.taxmode, a.unit, a.bigo, b.saleprice, b.buyprice ";
			// With no customer_code extra this stays null, and the joins below embed the text null
			// in the quoted comparison.
			String customerCode = mCustomerCode == null ? null : StringUtil.addSlashe(mCustomerCode);
			
			if (mIsShowStock) 
				selectQuery += ", c.qnt stock ";
			if (mIsUseSpecialprice) 
				selectQuery += ", e.amount s_price, e.edate s_price_edate, DATE_FORMAT(CURDATE(),'%Y-%m-%d') today ";		

			selectQuery += " FROM product_m a " +
					" INNER JOIN product_d b ON a.code = b.pcode ";
			
			// Because this is an inner join, products with no stock row for this office and
			// storehouse are left out entirely.
			if (mIsShowStock) 
				selectQuery += " INNER JOIN invn_real c ON " +
							" ( a.code = c.pcode " +
							" AND c.ocode = " + mAppInfo.getLogin2Info().getOfficeCode() +
							" AND c.scode = " + mStorehouseCode + " ) ";
			// Inner join that limits results to products matched to this customer for the current
			// biz mode.
			if (mIsShowProductXCustomer)		
				selectQuery += " INNER JOIN custprodmatch d ON " +
						" ( a.code = d.pcode " +
						" AND d.ccode = '" + customerCode + "' " +
						" AND d.btype =  " + mBizMode + " ) ";
			
			// Left join so products without a special price are kept, with s_price null.
			if (mIsUseSpecialprice)
				selectQuery += " LEFT JOIN special_price e ON " +   
						" ( a.code = e.pcode " +
						" AND e.ccode = '" + customerCode + "' " +
						" AND e.part = " + mBizMode + " ) ";
			
			// Base filter: visible products with a price row for the logged-in office.
			selectQuery += " WHERE a.hidden = 0" +
					" AND b.ocode = " + mAppInfo.getLogin2Info().getOfficeCode();
			
			//세트상품 설정(유형 1)이 아니면 bmanage 2 이상 제외
			if (!AppInfo.getCommonSettings().isUseProdSet() || AppInfo.getCommonSettings().getProdSetType() != 1)
				selectQuery += " AND a.bmanage < 2 ";
			
			String keyword = mEtxtSearch.getText().toString();
			// Every checked field adds one term inside a single AND ( ... ) group, with OR between
			// terms. With name and code checked this yields " AND ( a.name LIKE '%k%' OR a.code
			// LIKE '%k%' ) ". With no box checked the keyword adds no filter.
			if (!TextUtils.isEmpty(keyword)) {
				keyword = StringUtil.addSlashe(keyword);
				
				String whereString = "";
				if (mChkName.isChecked()) {
					whereString += " AND ( ";
					whereString += " a.name LIKE '%" + keyword + "%' ";
				}
				
				if (mChkCode.isChecked()) {
					whereString += TextUtils.isEmpty(whereString) ? " AND ( " : " OR ";
					whereString += " a.code LIKE '%" + keyword + "%' ";
				}
				
				if (mChkBarcode.isChecked()) {
					whereString += TextUtils.isEmpty(whereString) ? " AND ( " : " OR ";

					// The preference selects substring LIKE or exact equality across all six
					// barcode columns.
					if (mSharedPrefs.getBoolean("is_like_product_barcode", false)) {
						whereString += "  ( a.bcode  LIKE '%" + keyword +"%' " +
								" OR a.bcode2 LIKE '%" + keyword +"%' " +
								" OR a.bcode3 LIKE '%" + keyword +"%' " +
								" OR a.bcode4 LIKE '%" + keyword +"%' " +
								" OR a.bcode5 LIKE '%" + keyword +"%' " +
								" OR a.bcode6 LIKE '%" + keyword +"%' )";
					} else {
						whereString += "  ( a.bcode  = '" + keyword +"' " +
								" OR a.bcode2 = '" + keyword +"' " +
								" OR a.bcode3 = '" + keyword +"' " +
								" OR a.bcode4 = '" + keyword +"' " +
								" OR a.bcode5 = '" + keyword +"' " +
								" OR a.bcode6 = '" + keyword +"' )";
					}
				}
				
				if (mChkNorm.isChecked()) {
					whereString += TextUtils.isEmpty(whereString) ? " AND ( " : " OR ";
					whereString += " a.norm LIKE '%" + keyword + "%' ";
				}
				
				if (mChkBigo.isChecked()) {
					whereString += TextUtils.isEmpty(whereString) ? " AND ( " : " OR ";
					whereString += " a.bigo LIKE '%" + keyword + "%' ";
				}
				
				if (mChkCode2.isChecked()) {
					whereString += TextUtils.isEmpty(whereString) ? " AND ( " : " OR ";
					whereString += " a.code2 LIKE '%" + keyword + "%' ";
				}
				
				// The closing parenthesis is added only when an opening " AND ( " was written.
				if (!TextUtils.isEmpty(whereString))
					selectQuery += whereString + " ) ";
			}
			
			//상품부류
			int nPos = mSpinPclass.getSelectedItemPosition();
			// The class key is the text between [ and ] in the spinner label; when getKeyValue
			// returns null, the comparison embeds the text null.
			if (nPos > 0) {
				String pclass= StringUtil.getKeyValue(mSpinPclass.getSelectedItem().toString(), "[", "]");
				if (pclass != null)
					pclass = StringUtil.addSlashe(pclass);
				selectQuery += " AND a.classcode = '" + pclass + "' ";
			}
			
			if (mAppInfo.getLogin1Info().isUseMake() || mAppInfo.getLogin1Info().isUseMakePro()) {
				// The key acts as a bit set: 1 selects ptype 0, 2 selects ptype 1 and 4 selects
				// ptype 2. For example, 5 = 1+4 allows ptype 0 or 2. Keys outside 1 to 6 add no
				// ptype filter.
				int key = mAppInfo.getBaseList().getProductTypeValue(mBizMode);
				//거래 유형별 조회 가능한 상품 구분(ptype) 필터
				switch (key) {
				case 1:
					selectQuery += " AND a.ptype = 0 ";
					break;
				case 2:
					selectQuery += " AND a.ptype = 1 ";
					break;
				case 3:
					selectQuery += " AND (a.ptype=1 OR a.ptype=0) ";
					break; 
				case 4:
					selectQuery += " AND a.ptype = 2 ";
					break;
				case 5:
					selectQuery += " AND (a.ptype = 2 OR a.ptype = 0) ";
					break;
				case 6:
					selectQuery += " AND (a.ptype = 2 OR a.ptype = 1) ";
					break;
				}
			}
		    
		    // Sort goes before limit because SQL requires ORDER BY to come before LIMIT.
		    selectQuery += mSortString;		    
		    selectQuery += mLimitString;
			
			return selectQuery;
		}
	}
}
