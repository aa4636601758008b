// Device stand-in, compiled with the tests only: the KIS2000 card reader and receipt printer.
package dortatro.smartpos;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the KIS2000 card reader and printer on Robolectric's Bluetooth shadows, paired: its socket is fed
 * what it reads, answers status queries and keeps what it prints.
 */
class Kis2000 {
	// the printer's answer to each challenge byte 33..126 of BlueToothLib's random status query (102 takes any)
	static final int[] ANSWER = {51, 90, 109, 99, 64, 120, 86, 50, 75, 114, 60, 55, 66, 121, 57, 98, 80, 43, 85, 71, 92, 6, 122, 103,
			118, 65, 82, 78, 34, 123, 100, 70, 52, 37, 102, 95, 32, 116, 7, 74, 125, 107, 124, 87, 111, 40, 108, 58, 44, 94, 97, 42,
			89, 62, 49, 106, 81, 33, 54, 67, 126, 47, 113, 84, 105, 69, 36, 115, 104, 1, 117, 38, 127, 119, 112, 39, 83, 56, 101, 35,
			79, 63, 77, 53, 72, 93, 68, 110, 91, 48, 45, 61, 73, 88};
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	BluetoothSocket socket;
	volatile boolean closed;
	volatile int status = 18;

	static Kis2000 paired() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		ShadowBluetoothDevice.reset();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		Shadows.shadowOf(device).setName("KIS2000");
		Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		CashReceiptActTest.registeredTerminal();
		Kis2000 kis = new Kis2000();
		kis.socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		return kis;
	}

	void feed(String data) throws Exception {
		Shadows.shadowOf(socket).getInputStreamFeeder().write(data.getBytes("US-ASCII"));
	}

	/** Prints from now on: status queries (0x10 0x04 n) are answered, the rest is kept. */
	Kis2000 printing() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("is_use_printer_device", true).putString("printer_kind", "KIS2000").putString("receipt_print_delay", "0").commit();
		Thread device = new Thread(() -> {
			try {
				InputStream in = Shadows.shadowOf(socket).getOutputStreamSink();
				OutputStream out = Shadows.shadowOf(socket).getInputStreamFeeder();
				int held = 0;
				for (int b = in.read(); b >= 0; b = in.read()) {
					if (held == 2) {
						Thread.sleep(50);
						out.write(b == 4 ? status : ANSWER[b - 33]);
						out.flush();
						held = 0;
					} else if (held == 0 && b == 0x10 || held == 1 && b == 0x04) {
						held++;
					} else {
						printed.write(new byte[] {0x10, 0x04}, 0, held);
						printed.write(b);
						held = 0;
					}
				}
			} catch (Exception e) {
				// the port was closed
			}
			closed = true;
		});
		device.setDaemon(true);
		device.start();
		return this;
	}

	String text() throws Exception {
		return new String(printed.toByteArray(), "EUC-KR");
	}
}
