/*
 * Shows the customer detail layout for the customer code in the "ccode" extra, and closes at once
 * with a message when that code is missing or empty.
 */
package dortatro.smartpos;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

public class CustomerDetailAct extends Activity
{
	private String mCcode;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_customer_detail);
		
		initVariable();
	}
	
	private void initVariable()
	{
		mCcode = getIntent().getStringExtra("ccode");
		if(TextUtils.isEmpty(mCcode))
		{
			Toast.makeText(this, "거래처코드가 넘어오지 않았습니다.", Toast.LENGTH_LONG).show();
			// finish() only schedules the close, so onCreate returns normally after this.
			finish();
		}
	}
}
