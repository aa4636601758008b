/*
 * Robolectric tests of the employee login that follows the company login. A successful ADMIN
 * sign-in fills SaleAct's names and date, passwords are not kept without auto-login, and the
 * server's refusals show as dialogs. signInAs logs in as company shop, types the employee's id and
 * password and presses login without waiting.
 */
package dortatro.smartpos;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Login2ActTest {
	@Test
	public void employeeSignsInLoadsBaseDataAndOpensANewSlip() {
		SaleAct sale = Flow.signIn();
		assertEquals("관리자", Flow.text(sale, R.id.txt_menu_user));
		assertEquals("도르타로상회", Flow.text(sale, R.id.txt_menu_office));
		assertEquals("일반고객", Flow.text(sale, R.id.txt_customer_name));
		assertEquals("본점창고", Flow.text(sale, R.id.txt_storehouse_name));
		assertEquals(SaleActTest.TODAY, Flow.text(sale, R.id.txt_date));
	}

	@Test
	public void passwordsAreKeptOnlyForAutoLogin() {
		Login2Act act = signInAs("CLERK", "1234");
		Flow.until(() -> act.isFinishing());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The default '?' makes a missing key fail; an empty string is what is stored when
		// auto-login is off.
		assertEquals("", prefs.getString("login_1_pw", "?"));
		assertEquals("", prefs.getString("login_2_pw", "?"));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		signInAs("CLERK", "0000");
		Flow.dialogSaying("비밀번호가 일치하지 않습니다");
	}

	@Test
	public void employeeInsideTheAccessWindowIsRefused() {
		// NIGHT is refused because the current time is in its restricted access window.
		signInAs("NIGHT", "1234");
		Flow.dialogSaying("현재 시간에는 접속이 제한되었습니다.");
	}

	private static Login2Act signInAs(String id, String password) {
		Login2Act act = Flow.companyLogin("shop", "shop1234");
		Flow.type(act, R.id.txt_login_id, id);
		Flow.type(act, R.id.txt_login_pw, password);
		act.findViewById(R.id.btn_login).performClick();
		return act;
	}
}
