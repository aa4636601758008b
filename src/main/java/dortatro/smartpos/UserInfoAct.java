/*
 * Displays the act_user_info layout; it holds no state and no logic.
 */
package dortatro.smartpos;

import android.app.Activity;
import android.os.Bundle;

public class UserInfoAct extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_user_info);
	}

}
