package dortatro.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Login1ActTest {
	@Test
	public void emptyCompanyIdIsRefusedBeforeAnyCall() {
		Gate.behindLicence();
		Login1Act act = Robolectric.buildActivity(Login1Act.class).setup().get();
		((EditText) act.findViewById(R.id.txt_login_id)).setText("");
		act.findViewById(R.id.btn_login).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals("회사 ID가 입력되지 않았습니다.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
