/*
 * Robolectric tests of the card terminal registration screen, reached from settings after a
 * previously registered terminal is reset. The reset helper stores an old terminal id and licensee
 * number in the default preferences, opens settings, fires the reset preference and confirms its
 * dialog. It then returns the settings fragment, so a test can inspect it or continue to
 * CardDeviceRegistAct through Flow.next. Preference state is shared with other tests through
 * CustomerManageActTest.prefs and SettingsActTest.open.
 */
package dortatro.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardDeviceRegistActTest {
	@Test
	public void aWrongAuthNumberIsRefusedAndNothingStored() {
		CardDeviceRegistAct act = Flow.next(reset().getActivity(), CardDeviceRegistAct.class);
		Flow.type(act, R.id.etxt_device_id, "dor7000");
		Flow.type(act, R.id.etxt_licensee_num, "7778889990");
		Flow.type(act, R.id.etxt_auth_num, "123456");
		act.findViewById(R.id.btn_auth).performClick();
		// The toast says the authentication number is wrong and asks for it again, and the screen
		// stays open.
		assertEquals("인증 번호 오류입니다.\n다시 입력해주십시오.", ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());
		// The id reads empty, neither OLD7 nor the typed value, and the licensee number is still
		// the one reset stored: the refused attempt saved nothing.
		assertEquals("", CustomerManageActTest.prefs().getString("card_device_id", null));
		assertEquals("1112223330", CustomerManageActTest.prefs().getString("card_device_licensee_number", null));
	}

	@Test
	public void exitReturnsToSettingsWithTheCardOptionsOff() {
		PreferenceFragment settings = reset();
		// The intent is only peeked, not consumed, so Flow.next below can still take it; keeping
		// it lets receiveResult route the result back as the answer to that request.
		Intent started = Shadows.shadowOf(settings.getActivity()).peekNextStartedActivityForResult().intent;
		CardDeviceRegistAct act = Flow.next(settings.getActivity(), CardDeviceRegistAct.class);
		act.findViewById(R.id.btn_exit).performClick();
		Flow.dialogSaying("현재 화면을 종료하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog's click posted to the main looper before the activity's state
		// is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(act.isFinishing());
		// Settings only updates its card options once it receives the registration screen's result
		// code; after an exit they are unchecked and disabled and the id summary is empty.
		Shadows.shadowOf(settings.getActivity()).receiveResult(started, Shadows.shadowOf(act).getResultCode(), null);
		CheckBoxPreference use = (CheckBoxPreference) settings.findPreference("is_use_card_device");
		assertFalse(use.isChecked() || use.isEnabled() || settings.findPreference("card_device_kind").isEnabled());
		assertEquals("", settings.findPreference("disp_card_device_id").getSummary());
	}

	@Test
	public void theCallButtonDialsTheRegistrationLineAndCanSkipItsQuestion() {
		CardDeviceRegistAct act = Robolectric.buildActivity(CardDeviceRegistAct.class).setup().get();
		act.findViewById(R.id.btn_call).performClick();
		AlertDialog ask = Flow.dialogSaying("선택된 전화번호로 연결하시겠습니까?");
		((CheckBox) Shadows.shadowOf(ask).getView().findViewById(R.id.chk_skip)).setChecked(true);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("tel:00000000", Shadows.shadowOf(act).getNextStartedActivity().getDataString());
		// Clearing the recorded dialogs lets the final null check prove that the second press
		// showed no dialog.
		ShadowAlertDialog.reset();
		act.findViewById(R.id.btn_call).performClick();
		// ACTION_DIAL opens the dialer with the number filled in, rather than placing the call.
		assertEquals(Intent.ACTION_DIAL, Shadows.shadowOf(act).getNextStartedActivity().getAction());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Settings' "reset card terminal", opened over a terminal a registration left, confirmed. */
	static PreferenceFragment reset() {
		// commit writes synchronously, so settings reads these values when it opens and shows OLD7
		// as the summary.
		CustomerManageActTest.prefs().edit().putString("card_device_id", "OLD7")
				.putString("card_device_licensee_number", "1112223330").commit();
		PreferenceFragment settings = SettingsActTest.open();
		assertEquals("OLD7", settings.findPreference("disp_card_device_id").getSummary());
		Preference reset = settings.findPreference("card_device_settings_reset");
		// Calls the preference's listener directly, as a click on it would.
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		Flow.dialogSaying("단말기 번호를 등록합니다").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return settings;
	}
}
