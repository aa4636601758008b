/*
 * Robolectric tests of the settings screen's preference listeners, reached from the sale screen's
 * settings button. Each test calls a preference's change listener directly through change and
 * checks the returned boolean, which tells whether the value is accepted, together with the
 * summaries, dialogs, started activities or stored preferences that follow. bluetooth sets the
 * shadowed default adapter's enabled state and its one bonded device's name. For the
 * Bluetooth-backed preferences it must run before change.
 */
package dortatro.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class SettingsActTest {
	@Test
	public void aPairedPrinterIsTakenAndSummariesShowTheValues() {
		bluetooth(true, "KIS2000");
		PreferenceFragment settings = open();
		Preference printer = settings.findPreference("printer_kind");
		// Accepted because the bonded device's name matches the chosen printer.
		assertTrue(change(printer, "KIS2000"));
		assertEquals("KIS2000", printer.getSummary());
		// These summaries come from values this test never changes.
		assertEquals("20건 표시", settings.findPreference("customer_manage_limit").getSummary());
		assertEquals("1장 출력", settings.findPreference("receipt_cutomer_print_number").getSummary());
		assertEquals("용지 구분 출력", settings.findPreference("receipt_print_type").getTitle());
	}

	@Test
	public void aDeviceIsRefusedWithBluetoothOffOrNoneOfItsNamePaired() {
		bluetooth(false, "KIS2000");
		PreferenceFragment settings = open();
		// With the adapter off, turning the scanner on is refused and a request to enable
		// Bluetooth is started instead.
		assertFalse(change(settings.findPreference("is_use_barcode_scanner"), true));
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				Shadows.shadowOf(settings.getActivity()).getNextStartedActivity().getAction());
		bluetooth(true, "KIS2000");
		// Bluetooth is on, but the only bonded device has another name, so the choice is refused
		// with a dialog.
		assertFalse(change(settings.findPreference("barcode_scanner_kind"), "SCANNER"));
		Flow.dialogSaying("선택하신 바코드 스캐너가 블루투스 목록에 없습니다.");
		// A bonded device with no name is refused too.
		bluetooth(true, null);
		assertFalse(change(settings.findPreference("barcode_scanner_kind"), "SCANNER"));
	}

	@Test
	public void anEmptyPrintCountIsRefusedAndTheBarcodeLengthCappedAt32() {
		PreferenceFragment settings = open();
		Preference count = settings.findPreference("receipt_print_number");
		// An empty count is refused and the summary keeps its value.
		assertFalse(change(count, ""));
		assertEquals("0장 출력", count.getSummary());
		Preference length = settings.findPreference("receipt_barcode_limit");
		EditText digits = ((EditTextPreference) length).getEditText();
		// Eleven digits, far over the cap.
		digits.setText("99999999999");
		assertFalse(change(length, digits.getText().toString()));
		assertEquals("32", CustomerManageActTest.prefs().getString("receipt_barcode_limit", null));
		assertEquals("32자리", length.getSummary());
	}

	static boolean change(Preference p, Object value) {
		// The listener is called directly, so nothing is saved unless the listener writes it
		// itself.
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	static void bluetooth(boolean on, String pairedName) {
		// A fixed address; the name may be null, which gives a paired device with no name.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
		Shadows.shadowOf(device).setName(pairedName);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setEnabled(on);
		// Replaces the bonded set with just this device, so each call undoes the previous one.
		Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(device));
	}

	static PreferenceFragment open() {
		SaleAct sale = Flow.signIn();
		sale.findViewById(R.id.imgbtn_settings).performClick();
		SettingsAct act = Flow.next(sale, SettingsAct.class);
		// SettingsAct shows its PreferenceFragment in the window's content container.
		return (PreferenceFragment) act.getFragmentManager().findFragmentById(android.R.id.content);
	}
}
