package dortatro.smartpos;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app's screens against the back-end stand-in; its tasks run on real threads. */
public class Flow {
	public static void until(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out");
				}
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The activity the given one started next, created and resumed. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		ShadowLooper.idleMainLooper();
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The called activity, once it has finished, hands its result back to its caller. */
	public static void back(Activity caller, final Activity called) {
		until(() -> called.isFinishing());
		Shadows.shadowOf(caller).receiveResult(called.getIntent(), Shadows.shadowOf(called).getResultCode(),
				Shadows.shadowOf(called).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	public static AlertDialog dialogSaying(final String text) {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The first row of a query on the stand-in's database `pos`, values bound to its '?'s, as strings. */
	public static java.util.Map<String, String> row(String sql, Object... values) {
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/pos?user=root");
				java.sql.PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				st.setObject(i + 1, values[i]);
			}
			java.sql.ResultSet rs = st.executeQuery();
			java.util.Map<String, String> row = new java.util.LinkedHashMap<>();
			for (int i = 1; i <= rs.getMetaData().getColumnCount() && (i > 1 || rs.next()); i++) {
				row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
			}
			return row;
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static String text(Activity act, int id) {
		return ((android.widget.TextView) act.findViewById(id)).getText().toString();
	}

	public static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	/** Company login, from the screen LoadAct opens behind its licence check. */
	public static Login2Act companyLogin(String id, String password) {
		Gate.behindLicence();
		final Login1Act login1 = Robolectric.buildActivity(Login1Act.class).setup().get();
		type(login1, R.id.txt_login_id, id);
		type(login1, R.id.txt_login_pw, password);
		login1.findViewById(R.id.btn_login).performClick();
		until(() -> login1.isFinishing());
		return next(login1, Login2Act.class);
	}

	/** Both logins as ADMIN: the sale screen with its new slip loaded. */
	public static SaleAct signIn() {
		final Login2Act login2 = companyLogin("shop", "shop1234");
		type(login2, R.id.txt_login_id, "ADMIN");
		login2.findViewById(R.id.btn_login).performClick();
		until(() -> login2.isFinishing());
		final SaleAct sale = next(login2, SaleAct.class);
		until(() -> ((android.widget.TextView) sale.findViewById(R.id.txt_date)).length() > 0);
		return sale;
	}
}
