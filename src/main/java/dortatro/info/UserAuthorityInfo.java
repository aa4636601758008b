/*
 * Loads one user's per-menu permission flags from the server and exposes them as boolean getters.
 * loading builds a query through makeSelectQuery and fetches rows with WebUtil.getJSONArraySql. It
 * turns each row into a menu name mapped to 1 when a privilege row matched, or 0 when none did,
 * and hands that map to setOptions, which resolves each flag through getOptions. The constructor's
 * defaults still matter after loading, because most fallbacks in setOptions are computed from the
 * current field values. Callers should check the boolean from loading before relying on the flags.
 */
package dortatro.info;

import java.util.HashMap;

import dortatro.util.WebUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 해당 사용자의 어플리케이션에 대한 접근 옵션 정보를 관리한다.
public class UserAuthorityInfo
{
	// 변수 선언
	private boolean buyPriceHide;
	private boolean allowProdInput;
	private boolean allowCustInput;
	private boolean custFindAll;
	private boolean allowSaleInput;
	private boolean allowSaleEdit;
	private boolean allowBuyInput;
	private boolean allowSaleView;
	private boolean allowBuyView;
	private boolean allowSOrdInput;
	private boolean allowBOrdInput;
	private boolean allowSOrdView;
	private boolean allowBOrdView;
	private boolean allowSBalnView;
	private boolean allowBBalnView;
	private boolean allowStockView;
	private boolean allowStockMove;
	private boolean allowStockMovePlan;
	private boolean allowStockTake;
	private boolean allowSalePriceEdit;
	private boolean allowDepositReg;
	private boolean allowWithdrawReg;
	private boolean allowOrdSSearch;
	
	// 변수 초기화
	UserAuthorityInfo()
	{
		// buyPriceHide and allowOrdSSearch start false and the rest start true. Because setOptions
		// negates most of these when a menu name is absent, changing a default here also changes
		// the value a missing name produces after loading.
		this.buyPriceHide       = false;
		this.allowProdInput     = true;
		this.allowCustInput	    = true;
		this.custFindAll        = true;
		this.allowSaleInput     = true;
		this.allowSaleEdit      = true;
		this.allowBuyInput      = true;
		this.allowSaleView      = true;
		this.allowBuyView       = true;
		this.allowSOrdInput     = true;
		this.allowBOrdInput     = true;
		this.allowSOrdView      = true;
		this.allowBOrdView      = true;
		this.allowSBalnView     = true;
		this.allowBBalnView     = true;
		this.allowStockView     = true;
		this.allowStockMove     = true;
		this.allowStockMovePlan = true;
		this.allowStockTake     = true;
		this.allowSalePriceEdit = true;
		this.allowDepositReg    = true;
		this.allowWithdrawReg   = true;
		this.allowOrdSSearch    = false;
	}
	
	// 해당 사용자의 권한 설정을 읽어들인다.
	// Method name  : loading()
	// parameter    : login2Code
	// return value : boolean
	public boolean loading(String login2Code)
	{
		HashMap<String,Integer> options = new HashMap<String,Integer>();
		String selectQuery = this.makeSelectQuery(login2Code);
		// A null array returns false without touching any flag, so the object keeps whatever
		// values it had.
		JSONArray jArray = WebUtil.getJSONArraySql(selectQuery);
		int arrayLength;
		if (jArray != null)
		{
			try
			{
				JSONObject jObject;
				arrayLength = jArray.length();
				
				for (int i = 0; i < arrayLength; i++)
				{
					jObject = jArray.getJSONObject(i);
					// menuid is null when the LEFT JOIN found no priv_menu row for this user,
					// which gives 0; any match gives 1. If the same menuname comes back on several
					// rows, the last row read decides the value.
					options.put(jObject.getString("menuname"), (jObject.isNull("menuid") ? 0 : 1));
				}
			}
			catch (JSONException e)
			{
				// A malformed row cancels the whole load, including rows read before it, because
				// setOptions runs only after the loop completes.
				e.printStackTrace();
				return false;
			}
			
			// An empty array also reaches here, so every flag takes its fallback and true is still
			// returned.
			this.setOptions(options);
			return true;
		}
		return false;
	}
	
	// 권한 조회 쿼리를 작성한다.
	// Method name  : makeSelectQuery()
	// parameter    : login2Code
	// return value : String
	private String makeSelectQuery(String login2Code)
	{
		// 작은따옴표를 이스케이프하여 쿼리 문자열이 깨지지 않도록 한다.
		String escapedCode = String.valueOf(login2Code).replace("'", "''");
		// The LEFT JOIN keeps each listed app_menu row even when the user has no matching
		// privilege, which is what lets loading tell granted (non-null menuid) from not granted.
		// String.valueOf turns a null code into the text null.
		return
				"SELECT a.menuname, b.menuid "
						+ " FROM app_menu a "
						+ " LEFT JOIN priv_menu b ON (a.menuid = b.menuid AND b.ucode='"+escapedCode+"') "
						+ "WHERE a.menuname IN ("
						+ "   'BUYPRICEHIDE', 'PROD_SAVE', 'CUST_SAVE' "
						+ "  , 'FRMSLIP_SALE_S', 'FRMSLIP_SALE_B', 'FRMSLIP_SALE_S_ED', 'FRMRPT_SALE_DATE_S', 'FRMRPT_SALE_DATE_B' "
						+ "  , 'FRMSLIP_ORD_S', 'FRMSLIP_ORD_B', 'FRMRPT_ORD_DATE_S', 'FRMRPT_ORD_DATE_B' "
						+ "  , 'FRMRPT_BALN_S', 'FRMRPT_BALN_B', 'FRMRPT_INVNFAST', 'FRMSLIP_INVNMOVE', 'FRMSLIP_INVNMOVE_PLAN', 'FRMRPT_INVNCHK' "
						+ "  , 'CUSTCHARGE2', 'PDA_TRADE_PRICE_EDIT', 'FRMSLIP_RECV_S', 'FRMSLIP_RECV_B', 'FRMSLIP_ORD_S_SEARCH'"
						+ ")";
	}
	
	// 각각에 대응하는 권한 설정 변수를 설정한다.
	// Method name  : setOptions()
	// parameter    : HashMap<String, Integer> options
	// return value : void
	private void setOptions(HashMap<String, Integer> options)
	{
		// A key absent from the map takes the supplied fallback, which here is the negation of the
		// field's current value. With the constructor defaults, a missing BUYPRICEHIDE yields true
		// and a missing PROD_SAVE yields false. Because the fallback reads the field, a second
		// successful loading call starts from the values the first one left.
		buyPriceHide       = this.getOptions(options, "BUYPRICEHIDE", !buyPriceHide);
		allowProdInput     = this.getOptions(options, "PROD_SAVE", !allowProdInput);
		allowCustInput     = this.getOptions(options, "CUST_SAVE", !allowCustInput);
		// CUSTCHARGE2 here, and FRMSLIP_ORD_S_SEARCH below, keep their current value when absent
		// instead of flipping it.
		custFindAll        = this.getOptions(options, "CUSTCHARGE2", custFindAll);
		allowSaleInput     = this.getOptions(options, "FRMSLIP_SALE_S", !allowSaleInput);
		allowSaleEdit      = this.getOptions(options, "FRMSLIP_SALE_S_ED", !allowSaleEdit);
		allowBuyInput      = this.getOptions(options, "FRMSLIP_SALE_B", !allowBuyInput);
		allowSaleView      = this.getOptions(options, "FRMRPT_SALE_DATE_S", !allowSaleView);
		allowBuyView       = this.getOptions(options, "FRMRPT_SALE_DATE_B", !allowBuyView);
		allowSOrdInput     = this.getOptions(options, "FRMSLIP_ORD_S", !allowSOrdInput);
		allowBOrdInput     = this.getOptions(options, "FRMSLIP_ORD_B", !allowBOrdInput);
		allowSOrdView      = this.getOptions(options, "FRMRPT_ORD_DATE_S", !allowSOrdView);
		allowBOrdView      = this.getOptions(options, "FRMRPT_ORD_DATE_B", !allowBOrdView);
		allowSBalnView     = this.getOptions(options, "FRMRPT_BALN_S", !allowSBalnView);
		allowBBalnView     = this.getOptions(options, "FRMRPT_BALN_B", !allowBBalnView);
		allowStockView     = this.getOptions(options, "FRMRPT_INVNFAST", !allowStockView);
		allowStockMove     = this.getOptions(options, "FRMSLIP_INVNMOVE", !allowStockMove);
		allowStockMovePlan = this.getOptions(options, "FRMSLIP_INVNMOVE_PLAN", !allowStockMovePlan);
		allowStockTake     = this.getOptions(options, "FRMRPT_INVNCHK", !allowStockTake);
		allowSalePriceEdit = this.getOptions(options, "PDA_TRADE_PRICE_EDIT", !allowSalePriceEdit);
		allowDepositReg    = this.getOptions(options, "FRMSLIP_RECV_S", !allowDepositReg);
		allowWithdrawReg   = this.getOptions(options, "FRMSLIP_RECV_B", !allowWithdrawReg);
		allowOrdSSearch    = this.getOptions(options, "FRMSLIP_ORD_S_SEARCH", allowOrdSSearch); 
	}
	
	// "하나"의 권한을 해당 key 로 찾아 반환한다.
	// Method name  : getOptions()
	// parameter    : HashMap<String, Integer> options, String key, boolean defaultValue
	// return value : boolean
	private boolean getOptions(HashMap<String,Integer> options, String key, boolean defaultValue)
	{
		// loading stores only 0 or 1, and the comparison unboxes the stored Integer. So 1 gives
		// true and 0 gives false, and the fallback applies only when the key is missing.
		if (options.containsKey(key))
		{
			if(options.get(key) == 1)
				return true;
			else
				return false;
		}
		else
			return defaultValue;
	}

	// 변수 값을 반환한다. (접근 메소드)
	public boolean isBuyPriceHide()
	{
		return buyPriceHide;
	}

	public boolean isAllowProdInput()
	{
		return allowProdInput;
	}
	
	public boolean isAllowCustInput()
	{
		return allowCustInput;
	}
	
	public boolean isCustFindAll()
	{
		return custFindAll;
	}
	
	public boolean isAllowSaleInput() 
	{
		return allowSaleInput;
	}

	public boolean isAllowSaleEdit() 
	{
		return allowSaleEdit;
	}

	public boolean isAllowBuyInput()
	{
		return allowBuyInput;
	}

	public boolean isAllowSaleView() 
	{
		return allowSaleView;
	}

	public boolean isAllowBuyView()
	{
		return allowBuyView;
	}
	
	public boolean isAllowSOrdInput() 
	{
		return allowSOrdInput;
	}

	public boolean isAllowBOrdInput() 
	{
		return allowBOrdInput;
	}

	public boolean isAllowSOrdView() 
	{
		return allowSOrdView;
	}

	public boolean isAllowBOrdView() 
	{
		return allowBOrdView;
	}

	public boolean isAllowSBalnView() 
	{
		return allowSBalnView;
	}

	public boolean isAllowBBalnView() 
	{
		return allowBBalnView;
	}

	public boolean isAllowStockView() 
	{
		return allowStockView;
	}

	public boolean isAllowStockMove() 
	{
		return allowStockMove;
	}

	public boolean isAllowStockMovePlan() 
	{
		return allowStockMovePlan;
	}

	public boolean isAllowStockTake() 
	{
		return allowStockTake;
	}

	public boolean isAllowSalePriceEdit() 
	{
		return allowSalePriceEdit;
	}

	public boolean isAllowDepositReg()
	{
		return allowDepositReg;
	}

	public boolean isAllowWithdrawReg() 
	{
		return allowWithdrawReg;
	}

	public boolean isAllowOrdSSearch() 
	{
		return allowOrdSSearch;
	}
}
