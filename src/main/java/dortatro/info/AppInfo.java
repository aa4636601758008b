/*
 * Application subclass holding app-wide constants for server endpoints, business modes, payment
 * process and trade-type labels, and receipt text, plus the session objects for device, two login
 * stages, user authority, common settings and base lists. initCommonInfoClass creates those
 * objects and must run before any getter or getPostParms is used, because until then they return
 * null. The network connection and common settings are static and reachable through static getters
 * without an instance, while the rest belong to the instance. getPostParms combines device,
 * second-login and database values into the parameters sent with server requests.
 */
package dortatro.info;

import android.app.Application;

import java.util.ArrayList;

import dortatro.network.NetworkConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AppInfo extends Application {
	public static final String APP_CODE = "089";
	
    public static final int DEFAULT_THEME_PROGRESS_DIALOG = 3;
    
    /**
     * Static, so getNetwork works from any class without the Application instance; each call to
     * initCommonInfoClass replaces it.
     */
    private static NetworkConnection mNetworkConnect;
    private static CommonSettingsInfo mCommonSettings;
    private DeviceInfo mDevice;
    private Login1Info mLogin1;
    private Login2Info mLogin2;
    private BaseListInfo mList;
    private UserAuthorityInfo mUserAuthority;

    /**
     * Database name and host stay null until setDbName and setDbHost are called, and getPostParms
     * sends whatever they hold.
     */
    private String mDbName;
    private String mDbHost;
    
    public static final int DELAY_SECOND_LOAD = 2000;
    public static final int DELAY_SECOND_REFRESH = 2000;
    public static final int DELAY_SECOND_BACK = 2000;
    
    public static final String DEMO_LOGIN_1_ID = "DEMO_LOGIN_ID";
    public static final String DEMO_LOGIN_1_PW = "DEMO_LOGIN_PW";
    /**
     * False unless setDemoUser(true) is called.
     */
    private boolean mIsDemoUser;
    
    public static final String URL_LOGIN_REAL = "https://login.example/android_login/comm/";
    
    /**
     * Only the first login URL is built from URL_LOGIN_REAL; the second login and the SQL
     * endpoints below use a different root.
     */
    public static final String URL_LOGIN_1 = URL_LOGIN_REAL + "login_corp.php";
    public static final String URL_LOGIN_2 = "https://api.example/android1/login_user.php";
    
    // Public
    private static final String URL_ROOT = "https://api.example/android1/";
    
    public static final String URL_SQL_ROWS = URL_ROOT + "sql_rows.php";
    public static final String URL_SQL_EXECUTE = URL_ROOT + "sql_exec.php";
    
    public static final String URL_SALE_INSERT = URL_ROOT + "sql_sale_ins.php";
    public static final String URL_SALE_DELETE = URL_ROOT + "sql_sale_del.php";
    public static final String URL_SALE_UPDATE = URL_ROOT + "sql_sale_edit2.php";
    public static final String URL_RECEIVE_INSERT = URL_ROOT + "sql_recv_ins.php";
    public static final String URL_RECEIVE_DELETE = URL_ROOT + "sql_recv_del.php";
    
    public static final String DB_INPUT_TYPE = "12";
    public static final String PUBLIC_USER_ID = "ADMIN";
    public static final String PUBLIC_USER_CODE = "00";
    public static final String PAYMENT_INSTALLMENT_DEFAULT = "00";
    
    /**
     * The default business mode equals BIZ_MODE_SALE.
     */
    public static final int DEFAULT_BIZ_MODE = 1;
    public static final int BIZ_MODE_BUY = 0;
    public static final int BIZ_MODE_SALE = 1;
    public static final int BIZ_MODE_BOTH = 2;
    
    public static final int RECEIVE_TYPE_CASH = 1;
    public static final int RECEIVE_TYPE_CARD = 5;
    
    public static final int DEFAULT_PRODUCT_TAX_MODE = 1;
    public static final int DEFAULT_CUSTOMER_TAX_MODE = 1;
    
    public static final int BASE_OFFICE_CODE = 1;
    public static final int BASE_STOREHOUSE_CODE = 1;
    
    public static final String MJ_SALE_TEAM = "(02)000-0000";
    public static final String MJ_CALL_CENTER = "0000-0000";
    
    /**
     * Process codes run from 0 to 3 and pair with the TRADE_TYPE labels below, except the
     * all-types label.
     */
    public static final int PROCESS_PAYMENT = 0;
    public static final int PROCESS_WITHDRAWAL = 1;
    public static final int PROCESS_CASH_RECEIPT_ISSUE = 2;
    public static final int PROCESS_CASH_RECEIPT_CANCEL = 3;
    
    public static final String TRADE_TYPE_ALL_TYPE = "거래 전체";
    public static final String TRADE_TYPE_PAYMENT = "카드 결제";
    public static final String TRADE_TYPE_WITHDRAWAL = "카드 취소";
    public static final String TRADE_TYPE_CASH_RECEIPT_ISSUE = "현금영수증 발행";
    public static final String TRADE_TYPE_CASH_RECEIPT_CANCEL = "현금영수증 취소";
    
    public static final int CASH_RECEIPT_USER_NUMBER_MIN = 13;
    public static final String CASH_RECEIPT_TYPE_INDIVIDUAL = "소득공제";
    public static final String CASH_RECEIPT_TYPE_LICENSEE = "지출증빙";
    
    public static final String RECEIPT_INFO_MSG_DEFAULT = "정성을 다하겠습니다.\n결제취소시 반드시 영수증을 지참해 주시기 바랍니다.";
	
	/**
	 * Each call builds new objects for all seven holders, the two static ones included, so
	 * anything stored in the earlier objects is dropped, while the database name, host and demo
	 * flag are kept.
	 */
	public void initCommonInfoClass() {
        mNetworkConnect = new NetworkConnection();
        mDevice = new DeviceInfo();
        mLogin1 = new Login1Info();
        mLogin2 = new Login2Info();
        
        mUserAuthority = new UserAuthorityInfo();
        mCommonSettings = new CommonSettingsInfo();
        mList = new BaseListInfo();
	}

    public static NetworkConnection getNetwork() {
    	return mNetworkConnect;
    }
    
    public DeviceInfo getDevice() {
    	return mDevice;
    }
    
    public Login1Info getLogin1Info() {
    	return mLogin1;
    }
    
    public Login2Info getLogin2Info() {
    	return mLogin2;
    }
    
    public UserAuthorityInfo getUserAuthority() {
    	return mUserAuthority;
    }
    
    public static CommonSettingsInfo getCommonSettings() {
    	return mCommonSettings;
    }
    
    public BaseListInfo getBaseList() {
    	return mList;
    }
    
    public String getDbName() {
    	return mDbName;
    }
    
    public void setDbName(String dbName) {
    	mDbName = dbName;
    }
    
    public String getDbHost() {
    	return mDbHost;
    }
    
    public void setDbHost(String dbHost) {
    	mDbHost = dbHost;
    }

	/**
	 * Returns a new list on each call with dvid, uid, passwd, db_name and db_ip in that order. It
	 * reads mDevice and mLogin2, so it throws NullPointerException if initCommonInfoClass has not
	 * run.
	 */
	public ArrayList<NameValuePair> getPostParms() {
    	ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
    	postParameters.add(new BasicNameValuePair("dvid", mDevice.getUUID()));
    	postParameters.add(new BasicNameValuePair("uid", mLogin2.getID()));
    	postParameters.add(new BasicNameValuePair("passwd", mLogin2.getPW()));
    	postParameters.add(new BasicNameValuePair("db_name", getDbName()));
    	postParameters.add(new BasicNameValuePair("db_ip", getDbHost()));
    	
		return postParameters;
	}

	public boolean isDemoUser() {
		return mIsDemoUser;
	}

	public void setDemoUser(boolean isDemoUser) {
		this.mIsDemoUser = isDemoUser;
	}
}
