/*
 * Robolectric tests of the company login screen: an empty id, an account login with auto-login, a
 * wrong password, the demo id and a near expiry. Each test starts from Gate.behindLicence. loginAs
 * fills in the id and password and presses login without waiting, leaving the outcome to each
 * test. Success shows as Login1Act finishing with Login2Act started next.
 */
package dortatro.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import dortatro.info.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class Login1ActTest {
	@Test
	public void emptyCompanyIdIsRefusedBeforeAnyCall() {
		Gate.behindLicence();
		Login1Act act = Robolectric.buildActivity(Login1Act.class).setup().get();
		Flow.type(act, R.id.txt_login_id, "");
		act.findViewById(R.id.btn_login).performClick();
		ShadowLooper.idleMainLooper();

		// The toast says no company ID was entered, and no dialog exists, so no request was
		// started.
		assertEquals("회사 ID가 입력되지 않았습니다.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void accountSignsInAndAutoLoginIsUsedOnTheNextStart() {
		Gate.behindLicence();
		final Login1Act first = Robolectric.buildActivity(Login1Act.class).setup().get();
		Flow.type(first, R.id.txt_login_id, "shop");
		Flow.type(first, R.id.txt_login_pw, "shop1234");
		((CheckBox) first.findViewById(R.id.chk_auto)).setChecked(true);
		first.findViewById(R.id.btn_login).performClick();
		Flow.until(() -> first.isFinishing());
		Flow.next(first, Login2Act.class);
		AppInfo app = (AppInfo) RuntimeEnvironment.getApplication();
		// The login stores the server's database name and host on AppInfo.
		assertEquals("pos", app.getDbName());
		assertEquals("127.0.0.1", app.getDbHost());

		// The name is cleared so that the second start can only get it back by auto-login, with no
		// typing or click.
		app.setDbName("");
		final Login1Act again = Robolectric.buildActivity(Login1Act.class).setup().get();
		Flow.until(() -> again.isFinishing());
		Flow.next(again, Login2Act.class);
		assertEquals("pos", app.getDbName());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		Login1Act act = loginAs("shop", "wrong");
		Flow.dialogSaying("일치하지 않습니다");
		assertTrue(!act.isFinishing());
	}

	@Test
	public void demoIdAsksFirstThenSignsIn() {
		Gate.behindLicence();
		final Login1Act act = Robolectric.buildActivity(Login1Act.class).setup().get();
		// No password is typed: mj is the demo id, and the screen asks about it before signing in.
		Flow.type(act, R.id.txt_login_id, "mj");
		act.findViewById(R.id.btn_login).performClick();
		AlertDialog ask = Flow.dialogSaying("mj(데모 ID)로 접속하여 테스트 가능합니다");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.until(() -> act.isFinishing());
		Flow.next(act, Login2Act.class);
	}

	@Test
	public void expiryWithinThreeDaysWarnsBeforeGoingOn() {
		final Login1Act act = loginAs("soon", "soon1234");
		// Warns that the usage period is nearly over and waits for yes before going on.
		AlertDialog warning = Flow.dialogSaying("제품 사용기한이 얼마남지 않았습니다.");
		assertTrue(!act.isFinishing());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.until(() -> act.isFinishing());
		Flow.next(act, Login2Act.class);
	}

	private static Login1Act loginAs(String id, String password) {
		Gate.behindLicence();
		Login1Act act = Robolectric.buildActivity(Login1Act.class).setup().get();
		Flow.type(act, R.id.txt_login_id, id);
		Flow.type(act, R.id.txt_login_pw, password);
		act.findViewById(R.id.btn_login).performClick();
		return act;
	}
}
