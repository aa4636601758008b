package dortatro.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardSignActTest.RealSleep.class)
public class CardSignActTest {
	@Test
	public void cardReadFromTheReaderIsSignedApprovedAndStoredAsACardReceipt() throws Exception {
		SaleAct sale = ReceiveActTest.slipWithALine();
		String deno = ReceiveActTest.deallistNo(sale);
		ReceiveAct recv = cardRead(sale, ";4111111111111111=29121010000?");
		CardSignAct sign = signed(recv);
		Flow.back(recv, sign);
		Flow.back(sale, recv);
		PrintTest.newSlip(sale);

		java.util.Map<String, String> row = Flow.row("SELECT r.`type`, r.subMemo, c.name, r.amount, o.memcom, i.cardno, r.bigo FROM receive r"
				+ " JOIN crcard c ON c.code = r.subcode JOIN vanoutdata o ON o.agreeno = r.bigo AND o.fcode = r.deallistno"
				+ " JOIN vanindata i ON i.code = o.agreeweek WHERE r.deallistno = ?", deno);
		assertEquals("5 VISA VISA 1500 VISA 4111111111111111", row.get("type") + " " + row.get("subMemo") + " " + row.get("name")
				+ " " + row.get("amount") + " " + row.get("memcom") + " " + row.get("cardno"));
		String log = SaleActTest.sql("SELECT body FROM stub.stub_log WHERE path = '/manage/vanLogProcess.php' AND body LIKE ?", "%appv_no=" + row.get("bigo") + "%");
		assertTrue(log, log.contains("dpt_no=DPT0000005") && log.contains("appv_type=1"));
	}

	@Test
	public void refusedCardShowsTheRefusalAndStoresNoReceipt() throws Exception {
		SaleAct sale = ReceiveActTest.slipWithALine();
		String deno = ReceiveActTest.deallistNo(sale);
		ReceiveAct recv = cardRead(sale, ";4111111111111112=29121010000?");
		CardSignAct sign = signed(recv);
		AlertDialog refusal = Flow.dialogSaying("승인 거절 내역");
		assertTrue(Shadows.shadowOf(refusal).getMessage().toString().contains("카드번호 오류"));
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(recv).receiveResult(sign.getIntent(), Shadows.shadowOf(sign).getResultCode(), null);
		Flow.dialogSaying("카드 결제가 완료되지 않았습니다.");
		assertTrue(Flow.row("SELECT code FROM receive WHERE deallistno = ?", deno).isEmpty());
	}

	/** Card payment opened from SaleAct with the reader paired and a track swiped on it. */
	static ReceiveAct cardRead(SaleAct sale, String track) throws Exception {
		Kis2000 reader = Kis2000.paired();
		PreferenceManager.getDefaultSharedPreferences(sale).edit().putBoolean("is_use_card_device", true).putString("card_device_kind", "KIS2000").commit();
		ReceiveAct recv = ReceiveActTest.pay(sale, R.id.btn_card_payment);
		reader.feed(track);
		Flow.until(() -> Flow.text(recv, R.id.txt_card_number).startsWith("4111-1111-****-"));
		return recv;
	}

	/** ReceiveAct's payment, a signature drawn on CardSignAct and the amount confirmed. */
	static CardSignAct signed(ReceiveAct recv) {
		return signed(recv, R.id.btn_payment, "입력하신 위 금액을 결제하시겠습니까?");
	}

	/** The screen's button, a signature drawn on the CardSignAct it opens and its question answered yes. */
	static CardSignAct signed(Activity screen, int button, String question) {
		ReceiveActTest.click(screen, button);
		CardSignAct sign = Flow.next(screen, CardSignAct.class);
		View pad = sign.findViewById(R.id.sign_view);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 30, 0));
		ReceiveActTest.click(sign, R.id.btn_payment);
		Flow.dialogSaying(question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return sign;
	}

	/** SystemClock.sleep waits for real, as BlueToothLib's connect and status polls expect of a device. */
	@Implements(SystemClock.class)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Stand-in for the KIS2000 card reader and printer on Robolectric's Bluetooth shadows, paired: its socket is fed
	 * what it reads, answers status queries and keeps what it prints.
	 */
	static class Kis2000 {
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
}
