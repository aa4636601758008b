package dortatro.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import dortatro.table.ProductTable;
import dortatro.table.SaleTable;
import dortatro.util.WebUtil;

@RunWith(RobolectricTestRunner.class)
public class SlipSearchActTest {
	// SlipSearchAct's context menu items
	static final int MODIFY = 0, CASH_RECEIPT = 1, RETURN = 2, COPY = 3;

	SaleAct sale;

	@Before
	public void signIn() {
		sale = Flow.signIn();
		// what a card-terminal registration leaves; no cash-receipt question on a cash payment
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("card_device_id", "DPT0TEST06").putString("card_device_licensee_number", "1234567890")
				.putBoolean("is_skip_cash_receipt", true).commit();
	}

	@Test
	public void searchesBySlipNumberAndShowsTheSlipsRow() {
		String deno = paidCashSlip();
		SlipSearchAct search = find(deno);
		search.onOptionsItemSelected(sortItem(4));
		Flow.until(() -> !refreshing(search) && rows(search) == 1);
		View row = row(search, 0);
		assertEquals(deno.substring(0, 2) + "-" + deno.substring(2, 4) + "-" + deno.substring(4, 6) + " "
				+ deno.substring(6, 10) + " " + deno.substring(10), text(row, R.id.txt_deallist_no));
		assertEquals("일반고객", text(row, R.id.txt_customer_name));
		assertEquals("1", text(row, R.id.txt_markings));
		assertEquals("1,100", text(row, R.id.txt_total_amount));
		assertEquals("1,100", text(row, R.id.txt_cash));
		assertEquals("", text(row, R.id.txt_card));

		// a period that starts tomorrow leaves it out
		search.findViewById(R.id.txt_from_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		java.util.Calendar tomorrow = java.util.Calendar.getInstance();
		tomorrow.add(java.util.Calendar.DATE, 1);
		picker.updateDate(tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH),
				tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Flow.until(() -> !Login2ActTest.text(search, R.id.txt_from_date).equals(today()));
		search.findViewById(R.id.imgbtn_search).performClick();
		Flow.until(() -> !refreshing(search) && rows(search) == 0);
	}

	@Test
	public void openingAPaidSlipShowsItInTheSaleScreenAndRefusesEdits() {
		String deno = paidCashSlip();
		SlipSearchAct search = find(deno);
		ListView list = search.findViewById(R.id.lv_slip);
		list.performItemClick(row(search, 0), 0, 0);
		back(sale, search);
		loaded();
		assertEquals(deno, line(0).getDealListNo());
		assertEquals("생수", line(0).getPname());
		assertEquals("일반고객", Login2ActTest.text(sale, R.id.txt_customer_name));
		assertEquals(today(), Login2ActTest.text(sale, R.id.txt_date));
		sale.findViewById(R.id.txt_date).performClick();
		assertEquals("이미 입금 완료된 거래입니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changingACashPaymentReversesItsReceiptsAndTheSlipIsPaidAgain() throws Exception {
		String deno = paidCashSlip();
		SlipSearchAct search = find(deno);
		menu(search, 0, MODIFY);
		Flow.dialogSaying("결제 변경 작업을 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.dialogSaying("취소가 완료되었습니다").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(search::isFinishing);
		back(sale, search);
		loaded();
		assertEquals(deno, line(0).getDealListNo());
		payCash();
		JSONArray rows = receipts(deno);
		assertEquals(3, rows.length());
		assertEquals("1100 1 | -1100 2 | 1100 0", flags(rows));
	}

	@Test
	public void changingACardPaymentCancelsTheCardAndTheSlipGoesBackToBePaid() throws Exception {
		cardReader();
		String deno = addWater();
		sale.findViewById(R.id.btn_card_payment).performClick();
		ReceiveAct receive = Flow.next(sale, ReceiveAct.class);
		readCard(receive);
		receive.findViewById(R.id.btn_payment).performClick();
		sign(receive, "결제하시겠습니까");
		Flow.until(receive::isFinishing);
		back(sale, receive);
		Flow.until(() -> lines() == 0);
		String approval = receipts(deno).getJSONObject(0).getString("bigo");

		SlipSearchAct search = find(deno);
		menu(search, 0, MODIFY);
		Flow.dialogSaying("결제 변경 작업을 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(() -> Shadows.shadowOf(search).peekNextStartedActivity() != null);
		CardWithdrawalAct withdrawal = Flow.next(search, CardWithdrawalAct.class);
		assertEquals(approval, Login2ActTest.text(withdrawal, R.id.txt_auth_number));
		readCard(withdrawal);
		withdrawal.findViewById(R.id.btn_cancel).performClick();
		sign(withdrawal, "취소하시겠습니까");
		Flow.until(withdrawal::isFinishing);
		ByteArrayOutputStream printed = printer();
		back(search, withdrawal);
		Flow.dialogSaying("취소가 완료되었습니다").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(search::isFinishing);
		back(sale, search);
		loaded();
		assertEquals(deno, line(0).getDealListNo());
		JSONArray rows = receipts(deno);
		assertEquals("1100 1 | -1100 2", flags(rows));
		assertEquals(WebUtil.getStringSql("SELECT b.agreeno FROM vanindata a INNER JOIN vanoutdata b ON b.agreeweek = a.code"
				+ " WHERE a.cashcard = '1' AND a.agreeno = '" + approval + "'"), rows.getJSONObject(1).getString("bigo"));
		String printout = new String(printed.toByteArray(), "EUC-KR");
		assertTrue(printout, printout.contains("<카드 결제>") && printout.contains("유    형: 카드 취소")
				&& printout.contains("승인번호: " + rows.getJSONObject(1).getString("bigo")));
	}

	@Test
	public void aCashReceiptIssuedLaterTakesItsApprovalNumber() throws Exception {
		String deno = paidCashSlip();
		ByteArrayOutputStream printed = printer();
		SlipSearchAct search = find(deno);
		menu(search, 0, CASH_RECEIPT);
		cashReceipt(search);
		Flow.until(() -> settled(search) && !receipts(deno).getJSONObject(0).getString("bigo").isEmpty());
		JSONObject row = receipts(deno).getJSONObject(0);
		assertEquals("소득공제", row.getString("subMemo"));
		assertEquals(row.getString("bigo"), WebUtil.getStringSql(
				"SELECT agreeno FROM vanoutdata WHERE agreeweek = (SELECT MAX(code) FROM vanindata WHERE cardno = '01012345678')"));
		String printout = new String(printed.toByteArray(), "EUC-KR");
		assertTrue(printout, printout.contains("현금 영수증") && printout.contains("승인번호: " + row.getString("bigo"))
				&& printout.contains("거래번호: " + deno.substring(0, 2) + "-"));
	}

	@Test
	public void aFullReturnStoresNegatedLinesAndReceiptsLinkedBothWays() throws Exception {
		String deno = paidCashSlip();
		SlipSearchAct search = find(deno);
		menu(search, 0, RETURN);
		Flow.dialogSaying("전체 반품을 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(search::isFinishing);
		back(sale, search);
		loaded();
		String returned = line(0).getDealListNo();
		assertEquals(-1, line(0).getQnt(), 0);
		assertEquals(-1100, line(0).getTotal(), 0);
		JSONObject original = receipts(deno).getJSONObject(0), negated = receipts(returned).getJSONObject(0);
		assertEquals(-1100, negated.getDouble("amount"), 0);
		assertEquals(original.getString("code"), negated.getString("ret_pair_code"));
		assertEquals(negated.getString("code"), original.getString("ret_pair_code"));
	}

	@Test
	public void aFullReturnCancelsTheSlipsCashReceiptFirst() throws Exception {
		String deno = paidCashSlip();
		SlipSearchAct search = find(deno);
		menu(search, 0, CASH_RECEIPT);
		cashReceipt(search);
		Flow.until(() -> settled(search) && !receipts(deno).getJSONObject(0).getString("bigo").isEmpty());
		ByteArrayOutputStream printed = printer();
		menu(search, 0, RETURN);
		Flow.dialogSaying("전체 반품을 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		cashReceipt(search);
		Flow.until(search::isFinishing);
		String cancel = WebUtil.getStringSql("SELECT b.agreeno FROM vanindata a INNER JOIN vanoutdata b ON b.agreeweek = a.code"
				+ " WHERE a.cashcard = '3' AND a.agreeno = '" + receipts(deno).getJSONObject(0).getString("bigo") + "'");
		JSONArray rows = WebUtil.getJSONArraySql("SELECT amount, bigo FROM receive WHERE ret_pair_code = "
				+ receipts(deno).getJSONObject(0).getString("code"));
		assertEquals(-1100, rows.getJSONObject(0).getDouble("amount"), 0);
		assertEquals(cancel, rows.getJSONObject(0).getString("bigo"));
		String printout = new String(printed.toByteArray(), "EUC-KR");
		assertTrue(printout, printout.contains("<현금 영수증>") && printout.contains("취소금액: 1,100")
				&& printout.contains("승인번호: " + cancel));
	}

	@Test
	public void aPaymentWithoutASlipIsCancelledInPlace() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(sale).edit().putString("slip_search_limit", "10000")
				.putBoolean("is_add_payment_amount_receivable", true).commit();
		addWater();
		ListView drawer = sale.findViewById(R.id.drawer_list);
		drawer.performItemClick(null, 0, 0);
		Flow.dialogSaying("중지하고 새 매출을 입력하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(() -> lines() == 0);
		sale.findViewById(R.id.btn_cash_payment).performClick();
		Flow.dialogSaying("미수금 입금 처리를 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(() -> Shadows.shadowOf(sale).peekNextStartedActivity() != null);
		pay();
		String code = WebUtil.getStringSql("SELECT MAX(code) FROM receive WHERE deallistno = ''");
		drawer.performItemClick(null, 1, 1);
		SlipSearchAct search = Flow.next(sale, SlipSearchAct.class);
		Flow.until(() -> !refreshing(search));
		int position = 0;
		while (!code.equals(((dortatro.table.ReceiveTable) ((ListView) search.findViewById(R.id.lv_slip)).getAdapter()
				.getItem(position)).getCode())) {
			position++;
		}
		menu(search, position, RETURN);
		Flow.dialogSaying("전체 반품을 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(() -> !WebUtil.getStringSql("SELECT ret_pair_code FROM receive WHERE code = " + code).equals("0"));
		JSONObject negated = WebUtil.getJSONObjectSql("SELECT code, amount, deallistno, ret_pair_code FROM receive"
				+ " WHERE code = (SELECT ret_pair_code FROM receive WHERE code = " + code + ")");
		assertEquals(code, negated.getString("ret_pair_code"));
		assertEquals("", negated.getString("deallistno"));
		assertEquals(-WebUtil.getDoubleSql("SELECT amount FROM receive WHERE code = " + code), negated.getDouble("amount"), 0);
		assertTrue(!search.isFinishing());
	}

	@Test
	public void copyingASaleOpensItsLinesUnderANewSlipDatedToday() {
		String deno = paidCashSlip();
		SlipSearchAct search = find(deno);
		menu(search, 0, COPY);
		Flow.until(search::isFinishing);
		back(sale, search);
		loaded();
		assertEquals("생수", line(0).getPname());
		assertEquals(1100, line(0).getTotal(), 0);
		assertEquals(today(), line(0).getDealDate());
		assertNotEquals(deno, line(0).getDealListNo());
	}

	// --- the app's own paths to a paid slip ---

	/** A slip of one 생수 paid in cash, made through the sale and receive screens; its number. */
	String paidCashSlip() {
		String deno = addWater();
		payCash();
		return deno;
	}

	/** One 생수 line on the open slip, as ProductManageAct in search mode hands it back; the slip number. */
	String addWater() {
		sale.onOptionsItemSelected(new RoboMenuItem(R.id.product_search));
		Shadows.shadowOf(sale).getNextStartedActivity();
		ProductTable water = new ProductTable();
		water.setCode("P0001");
		water.setName("생수");
		water.setNorm("500ml");
		water.setBarcode("8801234567893");
		water.setSaleprice(1100);
		water.setSpecialPrice(-1);
		Intent picked = new Intent().putExtra("product_selected_item", water);
		Shadows.shadowOf(sale).receiveResult(new Intent(sale, ProductManageAct.class), Activity.RESULT_OK, picked);
		Flow.until(() -> lines() == 1 && !line(0).getCode().isEmpty());
		return line(0).getDealListNo();
	}

	void payCash() {
		sale.findViewById(R.id.btn_cash_payment).performClick();
		pay();
	}

	/** The whole amount in cash on the receive screen SaleAct opened. */
	void pay() {
		ReceiveAct receive = Flow.next(sale, ReceiveAct.class);
		receive.findViewById(R.id.btn_payment).performClick();
		Flow.until(receive::isFinishing);
		back(sale, receive);
		Flow.until(() -> lines() == 0);
	}

	/** Slip search from the drawer, narrowed to one slip number by the keyboard's search action. */
	SlipSearchAct find(String deno) {
		ListView drawer = sale.findViewById(R.id.drawer_list);
		drawer.performItemClick(null, 1, 1);
		SlipSearchAct search = Flow.next(sale, SlipSearchAct.class);
		Flow.until(() -> !refreshing(search));
		EditText number = search.findViewById(R.id.etxt_deallist_no);
		number.setText(deno);
		number.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Flow.until(() -> !refreshing(search) && rows(search) == 1);
		return search;
	}

	/** A paired KIS2000 reader the card screens open; its socket is fed by readCard. */
	static void cardReader() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("is_use_card_device", true).putString("card_device_kind", "KIS2000").commit();
		bluetooth();
	}

	/**
	 * The KIS2000 as the chosen receipt printer: a thread answers its status queries as the printer does
	 * (the random check's answer table from BlueToothLib, 18 for ready) and keeps what is printed.
	 */
	static ByteArrayOutputStream printer() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("is_use_printer_device", true).putString("printer_kind", "KIS2000")
				.putString("receipt_print_delay", "0").commit();
		bluetooth();
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		int[] answers = {51, 90, 109, 99, 64, 120, 86, 50, 75, 114, 60, 55, 66, 121, 57, 98, 80, 43, 85, 71, 92, 6, 122, 103,
				118, 65, 82, 78, 34, 123, 100, 70, 52, 37, 102, 95, 32, 116, 7, 74, 125, 107, 124, 87, 111, 40, 108, 58, 44, 94,
				97, 42, 89, 62, 49, 106, 81, 33, 54, 67, 126, 47, 113, 84, 105, 69, 36, 115, 104, 1, 117, 38, 127, 119, 112, 39,
				83, 56, 101, 35, 79, 63, 77, 53, 72, 93, 68, 110, 91, 48, 45, 61, 73, 88};
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		InputStream sink = Shadows.shadowOf(socket).getOutputStreamSink();
		OutputStream feeder = Shadows.shadowOf(socket).getInputStreamFeeder();
		Thread answering = new Thread(() -> {
			byte[] b = new byte[4096];
			try {
				for (int n; (n = sink.read(b)) > 0; ) {
					if (n == 3 && b[0] == 16 && b[1] == 4) {
						Thread.sleep(200);
						feeder.write(b[2] == 4 ? 18 : answers[b[2] - 33]);
						feeder.flush();
					} else {
						printed.write(b, 0, n);
					}
				}
			} catch (Exception e) {
				// the test is over
			}
		});
		answering.setDaemon(true);
		answering.start();
		return printed;
	}

	/**
	 * A paired KIS2000. BlueToothLib waits for its connect thread with SystemClock.sleep, so the fake clock's
	 * sleeps take real time here.
	 */
	static void bluetooth() throws Exception {
		Class<?> listener = Class.forName(ShadowPausedSystemClock.class.getName() + "$Listener");
		Method add = ShadowPausedSystemClock.class.getDeclaredMethod("addListener", listener);
		add.setAccessible(true);
		add.invoke(null, Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener},
				(proxy, method, args) -> {
					Thread.sleep(((Duration) args[0]).toMillis());
					return null;
				}));
		ShadowBluetoothAdapter adapter = Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(true);
		BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:06");
		Shadows.shadowOf(reader).setName("KIS2000");
		adapter.setBondedDevices(new HashSet<>(Arrays.asList(reader)));
	}

	/** A card swiped on the reader the screen opened, again if a poll lost it; waits until the screen shows it. */
	static void readCard(Activity screen) throws Exception {
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		for (int swipe = 0; swipe < 5 && Login2ActTest.text(screen, R.id.txt_card_number).isEmpty(); swipe++) {
			Shadows.shadowOf(socket).getInputStreamFeeder().write(";4111111111111111=2512?".getBytes());
			Shadows.shadowOf(socket).getInputStreamFeeder().flush();
			for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
					&& Login2ActTest.text(screen, R.id.txt_card_number).isEmpty(); Thread.sleep(10)) {
				ShadowLooper.idleMainLooper();
			}
		}
		Flow.until(() -> Login2ActTest.text(screen, R.id.txt_card_number).length() > 0);
	}

	/** Signs on the CardSignAct the screen opened and approves; the reader's socket is then made anew. */
	static void sign(Activity screen, String question) {
		CardSignAct sign = Flow.next(screen, CardSignAct.class);
		View pad = sign.findViewById(R.id.sign_view);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 30, 0));
		sign.findViewById(R.id.btn_payment).performClick();
		Flow.dialogSaying(question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(sign::isFinishing);
		back(screen, sign);
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
	}

	/** CashReceiptAct, opened by the search screen, approves with a phone number. */
	static void cashReceipt(SlipSearchAct search) {
		Flow.until(() -> Shadows.shadowOf(search).peekNextStartedActivity() != null);
		CashReceiptAct receipt = Flow.next(search, CashReceiptAct.class);
		Flow.type(receipt, R.id.etxt_user_number, "01012345678");
		receipt.findViewById(R.id.btn_issue).performClick();
		Flow.until(receipt::isFinishing);
		back(search, receipt);
	}

	/** SaleAct has loaded a slip of one line: its progress dialog is closed. */
	void loaded() {
		Flow.until(() -> lines() == 1 && !ShadowDialog.getLatestDialog().isShowing());
	}

	static void back(Activity caller, Activity called) {
		Shadows.shadowOf(caller).receiveResult(new Intent(caller, called.getClass()),
				Shadows.shadowOf(called).getResultCode(), Shadows.shadowOf(called).getResultIntent());
	}

	/** The context menu of a slip row: built for that row, then the item chosen. */
	static void menu(SlipSearchAct search, int position, int item) {
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
				new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> null);
		search.onCreateContextMenu(menu, search.findViewById(R.id.lv_slip),
				new AdapterView.AdapterContextMenuInfo(null, position, position));
		search.onContextItemSelected(new RoboMenuItem(item));
	}

	static RoboMenuItem sortItem(int id) {
		RoboMenuItem item = new RoboMenuItem(id);
		item.setGroupId(1);
		return item;
	}

	/** No progress dialog open and the list not reloading. */
	static boolean settled(SlipSearchAct search) {
		return !ShadowDialog.getLatestDialog().isShowing() && !refreshing(search);
	}

	static boolean refreshing(SlipSearchAct search) {
		return ((SwipeRefreshLayout) search.findViewById(R.id.swipe_container)).isRefreshing();
	}

	static int rows(SlipSearchAct search) {
		return ((ListView) search.findViewById(R.id.lv_slip)).getAdapter().getCount();
	}

	static View row(SlipSearchAct search, int position) {
		ListView list = search.findViewById(R.id.lv_slip);
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	int lines() {
		return ((ListView) sale.findViewById(R.id.lv_sale)).getAdapter().getCount();
	}

	SaleTable line(int i) {
		return (SaleTable) ((ListView) sale.findViewById(R.id.lv_sale)).getAdapter().getItem(i);
	}

	static JSONArray receipts(String deno) {
		return WebUtil.getJSONArraySql("SELECT code, amount, bigo, subMemo, cancel_flag, ret_pair_code FROM receive"
				+ " WHERE deallistno = '" + deno + "' ORDER BY code");
	}

	static String flags(JSONArray rows) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.length(); i++) {
			sb.append(i == 0 ? "" : " | ").append(Math.round(rows.getJSONObject(i).getDouble("amount")))
					.append(' ').append(rows.getJSONObject(i).getString("cancel_flag"));
		}
		return sb.toString();
	}

	static String today() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
	}
}
