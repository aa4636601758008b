/*
 * Runs at launch to check this device against a licence server and then route to the next screen.
 * After a 2-second delay it checks the network and then either registers the device (on a first
 * run or a changed UUID) or asks the server for its licence state. The two AsyncTasks chain into
 * each other. Registration always saves the first-run and UUID preferences and then starts
 * certification or shows an error dialog. Certification reads a ret= code to open login, a demo
 * dialog or registration. Each outcome ends by finishing this activity, either from a dialog
 * button or after starting the next screen.
 */
package dortatro.smartpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.util.ArrayList;

import dortatro.info.AppInfo;
import dortatro.util.StringUtil;
import dortatro.util.ViewUtil;
import dortatro.util.WebUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoadAct extends Activity 	
{
	private SharedPreferences mSharedPrefs;
	private AppInfo mAppInfo;
	
	/**
	 * mDemoUserExpires holds the edate= value shown in the demo dialog; it is set to an empty
	 * string when the server omits it.
	 */
	private String mDeviceUuid, mDemoUserExpires;
	/**
	 * Read once at start; it stays true for this whole run, even after registration stores
	 * is_first_run as false.
	 */
	private boolean mIsFirstRun;
	
	private Handler mHandler;
	private Runnable mRunnable;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private final int DIALOG_NETWORK_ERROR = 1;
	private final int DIALOG_CERTIFICATION_ERROR = 2;
	private final int DIALOG_CERTIFICATION_FAILED = 3;
	private final int DIALOG_DEMO_ING_USER = 4;
	private final int DIALOG_DEMO_END_USER = 5;
	
	/**
	 * Passed to TaskDeviceRegist to choose what follows the registration call.
	 */
	private final int TASK_DEVICE_REGIST = 0;
	private final int TASK_CERTIFICATION_ERROR = 1;
	private final int TASK_CERTIFICATION_FAILED = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_load);
		
		initVariable();
		taskExcute();
	}
	
	private void initVariable()
	{
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// A fresh install counts as a first run and has no stored UUID, and either condition
		// forces registration.
		mIsFirstRun = mSharedPrefs.getBoolean("is_first_run", true);
		mDeviceUuid = mSharedPrefs.getString("device_uuid", "");
		
		mAppInfo = (AppInfo)getApplication();
		mAppInfo.initCommonInfoClass();
		mAppInfo.getDevice().setApplicationVersion(this);
		mAppInfo.getDevice().setUUID(this);
		
		// Every launch starts as a demo user; only server state 2 clears this.
		mAppInfo.setDemoUser(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// 앱이 시작되고 서버와의 상호작용이 완료될때까지 백버튼 무시
			result = true;
			break;
		default : result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through its buttons.
		builder.setCancelable(false);
		builder.setTitle("알림");
		// The default button closes the loader; the two demo cases below replace it with a yes
		// button that opens the registration page.
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		
		// showDialog builds each id once per activity instance, so the text, including the expiry
		// date, is fixed when the dialog is first shown.
		switch(id)
		{
		case DIALOG_NETWORK_ERROR :
			builder.setMessage("네트워크 상태가 원활하지 않습니다.\n설정 후 다시 시작해주십시오.");
			break;
		case DIALOG_CERTIFICATION_ERROR :
			builder.setMessage("정품인증 확인중 오류가 발생하였습니다.");
			break;
		case DIALOG_CERTIFICATION_FAILED :
			builder.setMessage("정품인증을 실패하였습니다.");
			break;
		
		case DIALOG_DEMO_ING_USER :
			builder.setMessage("현재 데모버전을 사용중입니다.\n사용기한 : " + mDemoUserExpires + "\n\n계속 사용을 원하시면 등록해 주시기 바랍니다.\n장치ID : " + mAppInfo.getDevice().getUUID() + "\n등록문의 : 1500-0000\n지금 등록하시겠습니까?\n예(등록), 아니오(테스트사용)");
			
			builder.setPositiveButton("예", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					startGenuineCertificationAct();
				}
			});
			
			builder.setNegativeButton("아니오", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					startLoginAct();
				}
			});
			break;
		case DIALOG_DEMO_END_USER :
			builder.setMessage("정품 사용자가 아닙니다.\n\n계속 사용을 원하시면 등록해 주시기 바랍니다.\n장치ID : " + mAppInfo.getDevice().getUUID() + "\n등록문의 : 1500-0000\n지금 등록하시겠습니까?");
			
			builder.setPositiveButton("예", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					startGenuineCertificationAct();
				}
			});
			
			builder.setNegativeButton("아니오", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});
			break;
		default: builder = null;
		}
		
		return builder.create();
	}
	
	/**********************************************
	 			  App Control Methods
	 **********************************************/
	private void taskExcute()
	{
		mRunnable = new Runnable()
		{
			public void run()
			{
				boolean b = AppInfo.getNetwork().getConnection(LoadAct.this);
				if (b)
				{
					AppInfo.getNetwork().setConnection(true);
					
					// Registers when the app has never run or when the stored UUID differs from
					// the one setUUID just produced; otherwise goes straight to certification.
					if(mIsFirstRun || !mDeviceUuid.equals(mAppInfo.getDevice().getUUID()))
						new TaskDeviceRegist().execute(TASK_DEVICE_REGIST);
					else new TaskGenuineCertification().execute();
				}
				else showDialog(DIALOG_NETWORK_ERROR);
			}
		};
		
		mHandler = new Handler();
		// The runnable runs on the main thread after 2000 ms, while the loading layout stays on
		// screen.
		mHandler.postDelayed(mRunnable, 2000);
	}
	
	private class TaskGenuineCertification extends AsyncTask<Integer, Void, String>
	{
		private ProgressDialog mProgressDialog;
		
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = ViewUtil.GetProgressDialogSetting(LoadAct.this, "사용자 인증을 확인합니다.\n잠시만 기다려 주십시오.");
			mProgressDialog.show();
		}
		
		@Override
		protected String doInBackground(Integer... params)
		{
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			
			postParameters.add(new BasicNameValuePair("parm_user_mac", mAppInfo.getDevice().getUUID()));
			postParameters.add(new BasicNameValuePair("parm_app_code", "089"));
			
			return WebUtil.getResposeToString("http://app-server.example/html/ProgramRegist/loginProcess.php", postParameters);
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			ViewUtil.CloseProgressDialog(mProgressDialog);
			
			// A null response, or one without a ret= value, is handled as a certification error.
			String state = result == null ? null : StringUtil.getKeyValue(result, "ret=");
			
			if(result == null || state == null) new TaskDeviceRegist().execute(TASK_CERTIFICATION_ERROR);
			else
			{
			    // ret=0 opens the demo-ended dialog, 1 opens the demo dialog (or login on a first
			    // run), and 2 opens login as a genuine user; any other value re-registers the
			    // device and then reports failure.
			    if(state.equals("0")) showDialog(DIALOG_DEMO_END_USER);
			
			    else if(state.equals("1"))
			    {
			    	// On a first run the user goes to login without the demo prompt, because
			    	// mIsFirstRun keeps its launch value.
			    	if(mIsFirstRun) startLoginAct();
			    	else
			    	{
			    		mDemoUserExpires = StringUtil.getKeyValue(result, "edate=");
			    		if(mDemoUserExpires == null) mDemoUserExpires = "";
			    		
			    		showDialog(DIALOG_DEMO_ING_USER);
			    	}
			    }
			
			    else if(state.equals("2"))
			    {
			    	// 정품 사용자 확인
			    	mAppInfo.setDemoUser(false);
			    	startLoginAct();	
			    }
			
			    else new TaskDeviceRegist().execute(TASK_CERTIFICATION_FAILED);
			}
		}
	}

	private class TaskDeviceRegist extends AsyncTask<Integer, Void, String>
	{
		private ProgressDialog mProgressDialog;
		private int mTaskRunState;
		
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = ViewUtil.GetProgressDialogSetting(LoadAct.this, "기기의 정보를 확인합니다.\n잠시만 기다려 주십시오.");
			mProgressDialog.show();
		}
		
		@Override
		protected String doInBackground(Integer... params)
		{
			// Kept so that onPostExecute knows which outcome to report.
			mTaskRunState = params[0];
			
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			
			postParameters.add(new BasicNameValuePair("parm_user_mac", mAppInfo.getDevice().getUUID()));
			postParameters.add(new BasicNameValuePair("parm_app_code", "089"));
			postParameters.add(new BasicNameValuePair("parm_app_ver", mAppInfo.getDevice().getApplicationVersion()));
			// bigo packs three device identifiers, each in square brackets, into one field, for
			// example "[a][b][c]".
			String bigo = "[" + mAppInfo.getDevice().getDeviceID() + "][" + mAppInfo.getDevice().getSimSerial() + "][" + mAppInfo.getDevice().getAndroidId() + "]";
			postParameters.add(new BasicNameValuePair("parm_bigo", bigo));
			
			// The response is ignored, so onPostExecute proceeds the same way whether or not the
			// call succeeded.
			WebUtil.getResposeToString("http://app-server.example/html/ProgramState/install.php", postParameters);
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			ViewUtil.CloseProgressDialog(mProgressDialog);
			
			// Saving the current UUID lets the next launch skip registration unless the UUID
			// changes.
			SharedPreferences.Editor edit = mSharedPrefs.edit();
			edit.putBoolean("is_first_run", false);
			edit.putString("device_uuid", mAppInfo.getDevice().getUUID());
			edit.commit();
			
			// TASK_DEVICE_REGIST chains to certification; the two error states are reported only
			// after the device has been re-registered.
			switch(mTaskRunState)
			{
			case TASK_DEVICE_REGIST:
				new TaskGenuineCertification().execute();
				break;
			case TASK_CERTIFICATION_ERROR :
				showDialog(DIALOG_CERTIFICATION_ERROR);
				break;
			case TASK_CERTIFICATION_FAILED:
				showDialog(DIALOG_CERTIFICATION_FAILED);
				break;
			}
		}
	}
	
	/**********************************************
	                 Activity Control Methods
	***********************************************/
	private void startGenuineCertificationAct()
	{
		Intent intent = new Intent(LoadAct.this, GenuineCertificationAct.class);
		startActivity(intent);
		finish();
	}

	private void startLoginAct()
	{
		Intent intent;
        // IntroAct writes this flag when its skip box is ticked.
        boolean isSkipIntroAct = mSharedPrefs.getBoolean("is_skip_intro_act", false);
		
		if(isSkipIntroAct) intent = new Intent(LoadAct.this, Login1Act.class);
		else intent = new Intent(LoadAct.this, IntroAct.class);
		
		startActivity(intent);
		// Finishing keeps back on the next screen from returning to this loader.
		finish();
	}
}
