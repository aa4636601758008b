/*
 * Shows the product detail layout for the product code passed as the "pcode" intent extra, and
 * closes with a toast when that extra is missing or empty.
 */
package dortatro.smartpos;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

public class ProductDetailAct extends Activity
{
	private String mPcode;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_product_detail);
		
		initVariable();
	}

	private void initVariable()
	{
		mPcode = getIntent().getStringExtra("pcode");
		if (TextUtils.isEmpty(mPcode))
		{
			Toast.makeText(this, "상품코드가 넘어오지 않았습니다.", Toast.LENGTH_LONG).show();
			finish();
		}		
	}

	
}
