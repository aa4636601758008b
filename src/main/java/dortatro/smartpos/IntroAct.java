/*
 * Shows an introduction screen before login. Its close button opens Login1Act and, when the skip
 * box is ticked, stores is_skip_intro_act so that LoadAct opens Login1Act directly on later
 * launches. The back key uses a double-press exit: a first press warns and sets mExitFlag, and a
 * delayed message clears the flag after AppInfo.DELAY_SECOND_BACK ms.
 */
package dortatro.smartpos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import dortatro.info.AppInfo;

public class IntroAct extends Activity
{
	/**
	 * True only during the window after a first back press; while it is set, the next back press
	 * finishes the activity.
	 */
	private boolean mExitFlag; // 뒤로버튼 두번치면 종료  
	private Handler mExitHandler; // 뒤로버튼 두번치면 종료 
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_intro);
		
        startExitHandler(); // 뒤로버튼 두번치면 종료
	}
	
	// 뒤로버튼 두번치면 종료
	@SuppressLint("HandlerLeak") 
	private void startExitHandler()
	{
		mExitHandler = new Handler() 
		{ 
			@Override 
			public void handleMessage(Message msg) 
			{
				// Runs on the main thread that created the handler, the same thread as onKeyDown.
				if(msg.what==0) mExitFlag = false;
			} 
		};
	}
	
	@Override 
	public boolean onKeyDown(int keyCode,KeyEvent event) 
	{
		switch (event.getAction()) 
		{ 
			case KeyEvent.ACTION_DOWN: 
				switch(keyCode) 
				{ 
					case KeyEvent.KEYCODE_BACK: 
						if(!mExitFlag) 
						{ 
							Toast.makeText(getApplicationContext(), "'뒤로'버튼을 한번 더 누르면 프로그램이 종료됩니다.", Toast.LENGTH_SHORT).show();
							mExitFlag = true; 
							mExitHandler.sendEmptyMessageDelayed(0,AppInfo.DELAY_SECOND_BACK); 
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
	
	/**********************************************
	                  View Event Methods
	***********************************************/
	public void onButtonClicked(View v)
	{
		// Only btn_close is acted on; clicks from any other view do nothing.
		switch(v.getId())
		{
		case R.id.btn_close:
			startLogin1Act();
			
			break;
		}
	}
	
	/***********************************************
	               App Control Methods
	***********************************************/
	private void startLogin1Act()
	{
		CheckBox chkSkip = (CheckBox)findViewById(R.id.chk_skip);
		
		boolean isChkSkip = chkSkip.isChecked();
		
		// Only a true value is ever written, so leaving the box unticked keeps whatever was stored
		// earlier.
		if(isChkSkip)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("is_skip_intro_act", true);
			edit.commit();
		}
		
		Intent intent = new Intent(IntroAct.this, Login1Act.class);
		startActivity(intent);
		// Finishing removes the intro from the back stack, so back on the login screen does not
		// return here.
		finish();
	}
}
