/*
 * Shows a web page for registering this device by POSTing the device UUID, an OS code and the
 * screen size into a WebView. It also makes the back key close the screen only when pressed twice
 * within two seconds: the first press warns and sets a flag, and a delayed Handler message clears
 * it.
 */
package dortatro.smartpos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import dortatro.info.AppInfo;

import org.apache.http.util.EncodingUtils;

public class GenuineCertificationAct extends Activity
{
	/**
	 * True only during the window after a first back press; while it is set, the next back press
	 * finishes the activity.
	 */
	private boolean mIsExitFlag; // 뒤로버튼 두번치면 종료 
	private Handler mExitHandler; // 뒤로버튼 두번치면 종료 
	private WebView mWebView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_genuine_certification);
		
		initLayout();
		startExitHandler(); // 뒤로버튼 두번치면 종료
	}		
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initLayout()
	{
        final AppInfo appInfo = (AppInfo) getApplication();
		
		mWebView = (WebView) findViewById(R.id.webview);
		
		final WebSettings setting = mWebView.getSettings();
		setting.setJavaScriptEnabled(true);
		// Pages that declare no charset are decoded as EUC-KR.
		setting.setDefaultTextEncodingName("euc-kr");
		mWebView.setWebChromeClient(new WebChromeClient());

		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// parm_os_type is 600 plus the API level, so a device on API 19 sends 619; the width and
		// height are the default display's size in pixels.
		final String postData = 
			"parm_user_mac="+ appInfo.getDevice().getUUID() +
			"&parm_app_code=089" +
			"&parm_pc_name=(none)" + 
			"&parm_os_type="+String.valueOf(600+Build.VERSION.SDK_INT) +
			"&parm_screen_w="+String.valueOf(dm.widthPixels) +
		    "&parm_screen_h="+String.valueOf(dm.heightPixels);

		mWebView.postUrl("http://app-server.example/html/ProgramRegist/pda_rgst2.php", EncodingUtils.getBytes(postData, "BASE64"));
	}

	// 뒤로버튼 두번치면 종료
	@SuppressLint("HandlerLeak") 
	private void startExitHandler()
	{
		// Created on the main thread, so the flag reset runs on the same thread as onKeyDown.
		mExitHandler = new Handler() 
		{ 
			@Override 
			public void handleMessage(Message msg) 
			{
				if(msg.what==0) mIsExitFlag = false;
			} 
		};
	}
	// 뒤로버튼 두번치면 종료
	@Override 
	public boolean onKeyDown(int keyCode,KeyEvent event) 
	{
		switch (event.getAction()) 
		{ 
			case KeyEvent.ACTION_DOWN: 
				switch(keyCode) 
				{ 
					case KeyEvent.KEYCODE_BACK: 
						if(!mIsExitFlag) 
						{ 
							Toast.makeText(this, "'뒤로'버튼을 한번 더 누르면 프로그램이 종료됩니다.", Toast.LENGTH_SHORT).show();
							mIsExitFlag = true; 
							// Message 0 arrives 2000 ms later and clears the flag, which ends the
							// window for the second press.
							mExitHandler.sendEmptyMessageDelayed(0,2000); 
							// Returns before super.onKeyDown, so the default back handling is not
							// started for this first press.
							return false; 
						}
						else finish(); 
						break; 
				}
				break;
		}
		return super.onKeyDown(keyCode, event); 
	}
}
