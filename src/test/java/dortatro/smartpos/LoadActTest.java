/*
 * Robolectric tests of LoadAct's start-up: on first run it registers the device, then the licence
 * check refuses and a dialog offers registration or closing. Each test opens the screen through
 * start, which idles the main looper for two seconds so the check can reply. The @Before method
 * grants READ_PHONE_STATE ahead of every start. A missing server reply is simulated by running the
 * private task's onPostExecute by reflection.
 */
package dortatro.smartpos;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import dortatro.info.AppInfo;
import dortatro.util.WebUtil;

@RunWith(RobolectricTestRunner.class)
public class LoadActTest {
	@Before
	public void grantPhoneState() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@Test
	public void firstRunRegistersTheDeviceThenTheRefusedLicenceOffersRegistration() throws Exception {
		LoadAct act = start();
		String uuid = ((AppInfo) act.getApplication()).getDevice().getUUID();
		AlertDialog dialog = Flow.dialogSaying("정품 사용자가 아닙니다.");
		// The refusal dialog shows the device's UUID as 장치ID.
		assertTrue(Shadows.shadowOf(dialog).getMessage().toString().contains("장치ID : " + uuid));

		ArrayList<NameValuePair> stub = new ArrayList<NameValuePair>();
		stub.add(new BasicNameValuePair("db_name", "stub"));
		// Posting with db_name stub makes the SQL helper query the stub database, where the
		// install.php calls are logged.
		WebUtil.setDefPostParms(stub);
		// Newest first, so row 0 is this run's install call.
		JSONArray installs = WebUtil.getJSONArraySql("SELECT body FROM stub_log WHERE path = '/html/ProgramState/install.php' ORDER BY code DESC");
		String body = installs.getJSONObject(0).getString("body");
		// The install call must have sent the same UUID as parm_user_mac and app version 1.0.
		assertTrue(body, body.contains("parm_user_mac=" + uuid) && body.contains("parm_app_ver=1.0"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GenuineCertificationAct page = Flow.next(act, GenuineCertificationAct.class);
		// The registration page's WebView must have JavaScript enabled.
		assertTrue(((WebView) page.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
	}

	@Test
	public void noClosesTheApp() {
		LoadAct act = start();
		Flow.dialogSaying("정품 사용자가 아닙니다.").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(act.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void noReplyFromTheLicenceServerShowsTheErrorDialog() throws Exception {
		LoadAct act = start();
		// The refusal from the real check is dismissed first.
		Flow.dialogSaying("정품 사용자가 아닙니다.").dismiss();
		// The task class is private, so reflection builds it with the activity as its outer
		// instance and calls onPostExecute with null, standing for no reply.
		Class<?> task = Class.forName(LoadAct.class.getName() + "$TaskGenuineCertification");
		Constructor<?> make = task.getDeclaredConstructor(LoadAct.class);
		make.setAccessible(true);
		AsyncTask<Integer, Void, String> certification = (AsyncTask<Integer, Void, String>) make.newInstance(act);
		java.lang.reflect.Method post = task.getDeclaredMethod("onPostExecute", String.class);
		post.setAccessible(true);
		post.invoke(certification, (String) null);
		Flow.dialogSaying("정품인증 확인중 오류가 발생하였습니다.");
	}

	private static LoadAct start() {
		LoadAct act = Robolectric.buildActivity(LoadAct.class).setup().get();
		// Two seconds of looper time lets the delayed start-up work and the licence reply run.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		return act;
	}
}
