/*
 * Tests the sale screen, the slip editor shown after sign-in. It covers which customer a new slip
 * takes, changing customer, storehouse and date, adding lines through product search or a
 * Bluetooth barcode scanner, editing, discounting and deleting lines, and logging edits of a
 * recalled slip. Each test sets the POS customer by writing pos_ccode before Flow.signIn and adds
 * lines with addProduct. Dialogs are driven with answer and lineButton. Checks cover both the
 * screen and the sale table, the table through sql. Helpers idle the main looper after each tap so
 * dialogs and posted updates appear. Waits for background work go through Flow.until.
 */
package dortatro.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import dortatro.info.AppInfo;
import dortatro.table.SaleTable;

@RunWith(RobolectricTestRunner.class)
public class SaleActTest {
	/**
	 * Computed once when the class loads, with the default locale and time zone, in the same
	 * yyyy-MM-dd form as the date label.
	 */
	static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@Test
	public void newSlipTakesThePosCustomerAndAsksBeforeDroppingLines() {
		SaleAct sale = signIn("400001");
		assertEquals("사과상회4", Flow.text(sale, R.id.txt_customer_name));
		assertEquals("12,000", Flow.text(sale, R.id.txt_amount_receivable));
		assertEquals("본점창고", Flow.text(sale, R.id.txt_storehouse_name));
		assertEquals(TODAY, Flow.text(sale, R.id.txt_date));
		sale.onOptionsItemSelected(new RoboMenuItem(R.id.product_search));
		// The product search is started with the slip's customer code as "customer_code".
		assertEquals("400001", shadowOf(sale).getNextStartedActivity().getStringExtra("customer_code"));

		addProduct(sale, "사과주스4", null);
		// Drawer row 0 asks before dropping a slip that has lines, and answering yes empties the
		// list.
		drawer(sale, 0);
		answer("중지하고 새 매출을 입력하시겠습니까?", AlertDialog.BUTTON_POSITIVE);
		Flow.until(() -> lines(sale) == 0 && "14,000".equals(Flow.text(sale, R.id.txt_amount_receivable)));

		// A full down and up pair of back key events opens the exit dialog, and declining it keeps
		// the activity.
		sale.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		sale.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		answer("프로그램을 종료 하시겠습니까?", AlertDialog.BUTTON_NEGATIVE);
		assertFalse(sale.isFinishing()); // the back key leaves through its dialog only
	}

	@Test
	public void posCustomerWithAQuoteInItsCodeIsLoaded() {
		// A customer code containing a single quote still loads its customer.
		SaleAct sale = signIn("O'18001");
		assertEquals("따옴표상회18", Flow.text(sale, R.id.txt_customer_name));
	}

	@Test
	public void customerAndStorehouseAreChosenAndTheLinesResent() {
		SaleAct sale = signIn("400003");
		SaleTable line = addProduct(sale, "사과주스4", null);

		sale.onOptionsItemSelected(new RoboMenuItem(R.id.customer_search));
		CustomerManageAct customers = Flow.next(sale, CustomerManageAct.class);
		assertEquals("거래처 검색", customers.getTitle().toString());
		((CheckBox) customers.findViewById(R.id.chk_compalias)).setChecked(false);
		((CheckBox) customers.findViewById(R.id.chk_compname)).setChecked(true);
		search(customers, R.id.lv_customer, "감상회4");
		shadowOf((ListView) customers.findViewById(R.id.lv_customer)).performItemClick(0);
		Flow.back(sale, customers);
		// Confirming the change rewrites the customer code of the line already stored, not only
		// the label.
		answer("거래처를 변경하시겠습니까?", AlertDialog.BUTTON_POSITIVE);
		Flow.until(() -> "감상회4".equals(Flow.text(sale, R.id.txt_customer_name)));
		assertEquals("400004", sql("SELECT ccode FROM sale WHERE code = ?", line.getCode()));

		sale.onOptionsItemSelected(new RoboMenuItem(R.id.storehouse_search));
		StorehouseManageAct storehouses = Flow.next(sale, StorehouseManageAct.class);
		search(storehouses, R.id.lv_storehouse, "이층창고4");
		shadowOf((ListView) storehouses.findViewById(R.id.lv_storehouse)).performItemClick(0);
		Flow.back(sale, storehouses);
		answer("창고를 변경하시겠습니까?", AlertDialog.BUTTON_POSITIVE);
		Flow.until(() -> "이층창고4".equals(Flow.text(sale, R.id.txt_storehouse_name)));
		assertEquals("4", sql("SELECT scode FROM sale WHERE code = ?", line.getCode()));
	}

	@Test
	public void slipDateIsChangedWithTheDatePicker() {
		SaleAct sale = signIn("400003");
		SaleTable line = addProduct(sale, "사과주스4", null);
		// DatePicker months are zero-based, so month 0 is January.
		pickDate(sale, 2026, 0, 15);
		answer("거래일자를 변경하시겠습니까?", AlertDialog.BUTTON_POSITIVE);
		Flow.until(() -> "2026-01-15".equals(Flow.text(sale, R.id.txt_date)));
		// The new date is written to the stored line as well as to the label.
		assertEquals("2026-01-15", sql("SELECT dealdate FROM sale WHERE code = ?", line.getCode()));
	}

	@Test
	public void productSearchAddsALineOffersTheSpecialPriceAndCountsRepeats() {
		SaleAct sale = signIn("400003");
		// The special price offer is answered yes, so the line takes 2,500 instead of the list
		// price.
		SaleTable line = addProduct(sale, "포도주스4", "특별단가[2,500]");
		assertEquals(2500, line.getPrice(), 0);
		assertEquals(12, line.getDealListNo().length());
		assertEquals("2500", sql("SELECT price FROM sale WHERE code = ?", line.getCode()));

		// Adding the same product again raises the existing line's quantity to 2 instead of adding
		// a line.
		addProduct(sale, "포도주스4", null);
		Flow.until(() -> "2".equals(sql("SELECT qnt FROM sale WHERE code = ?", line.getCode())));
		assertEquals(1, lines(sale));
	}

	@Test
	public void bluetoothScannerAddsTheProductWithTheScannedBarcode() throws Exception {
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Scanner settings and the BLUETOOTH_CONNECT permission are set before sign-in, while the
		// adapter is enabled.
		prefs.edit().putBoolean("is_use_barcode_scanner", true).putString("barcode_scanner_kind", "SCANNER").commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:04");
		shadowOf(scanner).setName("SCANNER-4");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("00:11:22:33:44:05"); // paired, its name not known
		// LinkedHashSet keeps this order, so the nameless device comes first among the bonded
		// devices.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(unnamed, scanner)));

		SaleAct sale = signIn("400003");
		// This is the standard Serial Port Profile UUID.
		BluetoothSocket socket = scanner.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		shadowOf(socket).getInputStreamFeeder().write("8804000000011\r\n".getBytes());
		Flow.until(() -> lines(sale) == 1);
		assertEquals("P4001", line(sale, 0).getPcode());

		// Writes an unknown code, then a known one. Each time it sleeps until the stream has no
		// bytes left unread.
		for (String code : new String[] {"0000000000404\r\n", "8804000000011\r\n"}) { // the second read before the first is handled
			shadowOf(socket).getInputStreamFeeder().write(code.getBytes());
			while (socket.getInputStream().available() > 0) Thread.sleep(10);
		}
		// The unknown code gives only a toast, and the known one raises the existing line to
		// quantity 2.
		Flow.until(() -> ShadowToast.showedToast("바코드 스캔된 상품이 등록되어 있지 않습니다."));
		Flow.until(() -> "2".equals(sql("SELECT qnt FROM sale WHERE code = ?", line(sale, 0).getCode())));
	}

	@Test
	public void lineIsEditedDeletedAndTheSlipCleared() {
		SaleAct sale = signIn("400003");
		SaleTable line = addProduct(sale, "사과주스4", null);
		addProduct(sale, "귤주스4", null);

		// Quantity 0 is refused with a toast, and the stored line keeps its quantity.
		lineButton(sale, 0, "0", R.id.btn_modify_qnt);
		assertEquals("수량 오류입니다.", ShadowToast.getTextOfLatestToast());
		lineButton(sale, 0, "3", R.id.btn_modify_qnt);
		Flow.until(() -> line.getQnt() == 3 && "3".equals(sql("SELECT qnt FROM sale WHERE code = ?", line.getCode())));
		// Worked example: 3 × 2,000 = 6,000, and 6,000 / 11 ≈ 545.45, stored as 545. The tax
		// follows this line's own tax mode.
		assertEquals("545", sql("SELECT tax FROM sale WHERE code = ?", line.getCode())); // taxed, though tax-free 귤주스4 came last
		// Price chain: typed 1,800, then 10% off gives 1,800 − 180 = 1,620, then 20 won off gives
		// 1,600. Each step declines the special price offer.
		lineButton(sale, 0, "1800", R.id.btn_modify_price);
		answer("특별단가로 관리하겠습니까?", AlertDialog.BUTTON_NEGATIVE);
		Flow.until(() -> "1800".equals(sql("SELECT price FROM sale WHERE code = ?", line.getCode())));
		lineButton(sale, 0, "10", R.id.btn_dc_percent);
		answer("특별단가로 관리하겠습니까?", AlertDialog.BUTTON_NEGATIVE);
		Flow.until(() -> "1620".equals(sql("SELECT price FROM sale WHERE code = ?", line.getCode())));
		lineButton(sale, 0, "20", R.id.btn_dc_won);
		answer("특별단가로 관리하겠습니까?", AlertDialog.BUTTON_NEGATIVE);
		Flow.until(() -> "1600".equals(sql("SELECT price FROM sale WHERE code = ?", line.getCode())));
		// 1,600 × 3 = 4,800.
		assertEquals(4800, line.getTotal(), 0);

		// Delete needs no number, so the empty string is typed.
		lineButton(sale, 1, "", R.id.btn_del);
		answer("선택된 내역을 삭제하시겠습니까?", AlertDialog.BUTTON_POSITIVE);
		Flow.until(() -> lines(sale) == 1);
		sale.findViewById(R.id.btn_delete_all).performClick();
		answer("거래내역 전체를 삭제하시겠습니까?", AlertDialog.BUTTON_POSITIVE);
		Flow.until(() -> lines(sale) == 0);
		// Clearing the slip removes every stored row with its deal list number.
		assertEquals("0", sql("SELECT COUNT(*) FROM sale WHERE deallistno = ?", line.getDealListNo()));
	}

	@Test
	public void wholeSlipPercentDiscountLowersEveryPrice() {
		SaleAct sale = signIn("400003");
		SaleTable first = addProduct(sale, "사과주스4", null);
		SaleTable second = addProduct(sale, "귤주스4", null);
		// Drawer row 2 opens the whole-slip percent discount prompt.
		drawer(sale, 2);
		AlertDialog dialog = Flow.dialogSaying("전체% 할인율을 입력하세요.");
		((EditText) dialog.findViewById(R.id.etxt_number)).setText("10");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Prices of 2,000 and 1,200 each lose 10%, giving 1,800 + 1,080 = 2,880.
		Flow.until(() -> "2,880".equals(Flow.text(sale, R.id.txt_total_amount)));
		assertEquals("1080", sql("SELECT price FROM sale WHERE code = ?", second.getCode()));
		assertEquals("1800", sql("SELECT price FROM sale WHERE code = ?", first.getCode()));
		// 1,800 / 11 ≈ 163.6, stored as 164.
		assertEquals("164", sql("SELECT tax FROM sale WHERE code = ?", first.getCode()));
	}

	@Test
	public void userCustomerAndStorehouseDetailsOpenFromTheSaleScreen() {
		SaleAct sale = signIn("400003");
		sale.findViewById(R.id.imgbtn_user).performClick();
		Flow.next(sale, UserInfoAct.class);
		sale.findViewById(R.id.txt_customer_name).performClick();
		// The customer detail screen stays open because the sale screen passes a code.
		assertFalse(Flow.next(sale, CustomerDetailAct.class).isFinishing());
		sale.findViewById(R.id.txt_storehouse_name).performClick();
		Flow.next(sale, StorehouseDetailAct.class);
	}

	@Test
	public void customerDetailWithoutACodeClosesWithItsMessage() {
		Gate.behindLicence();
		// Built directly with no extras, so no customer code arrives.
		Activity act = org.robolectric.Robolectric.buildActivity(CustomerDetailAct.class).setup().get();
		assertTrue(act.isFinishing());
		assertEquals("거래처코드가 넘어오지 않았습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noCustomerAndAStoppedCustomerAreRefused() {
		SaleAct sale = signIn("NONE4");
		// NONE4 matches no customer, so the name label is empty and product search is refused
		// until a customer is chosen.
		assertEquals("", Flow.text(sale, R.id.txt_customer_name));
		sale.onOptionsItemSelected(new RoboMenuItem(R.id.product_search));
		assertEquals("거래처를 먼저 선택해주십시오.", ShadowToast.getTextOfLatestToast());

		sale.onOptionsItemSelected(new RoboMenuItem(R.id.customer_search));
		CustomerManageAct customers = Flow.next(sale, CustomerManageAct.class);
		search(customers, R.id.lv_customer, "중지상회4");
		shadowOf((ListView) customers.findViewById(R.id.lv_customer)).performItemClick(0);
		// Picking a stopped customer shows a toast and leaves the search screen open.
		assertEquals("거래 중지 업체입니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(customers.isFinishing());
	}

	@Test
	public void productListFormAddsTheChosenRow() {
		// With the tile form off, addProduct takes its ProductListAdapter branch.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("is_show_product_manage_tile_form", false).commit();
		SaleAct sale = signIn("400003");
		assertEquals("P4004", addProduct(sale, "귤주스4", null).getPcode());
	}

	@Test
	public void editsOfAnOpenedSlipAreLogged() {
		SaleAct sale = signIn("400003");
		addProduct(sale, "감주스4", null);
		HashMap<String, String> options = new HashMap<>();
		options.put("전표수정로그기록", "1");
		options.put("특별단가사용", "0");
		// The options are saved before the slip is held and recalled.
		AppInfo.getCommonSettings().save(options, 1);
		SaleTable opened = SaleholdActTest.holdAndRecall(sale, "P4005");

		lineButton(sale, 0, "2", R.id.btn_modify_qnt);
		// One edit writes two log rows: part 0 holds the quantity before the edit, 1, and part 1
		// the quantity after it, 2.
		Flow.until(() -> "2".equals(sql("SELECT COUNT(*) FROM sale_log WHERE saleno = ?", opened.getCode())));
		assertEquals("1", sql("SELECT qnt FROM sale_log WHERE part = 0 AND saleno = ?", opened.getCode()));
		assertEquals("2", sql("SELECT qnt FROM sale_log WHERE part = 1 AND saleno = ?", opened.getCode()));
	}

	// helpers

	static SaleAct signIn(String posCcode) {
		// commit writes synchronously, so the code is set before sign-in reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pos_ccode", posCcode).commit();
		return Flow.signIn();
	}

	/** Adds a product through the product search (tile or list form), answering a special price offer with yes. */
	static SaleTable addProduct(SaleAct sale, String name, String specialPrice) {
		// The line count before the search lets the wait below detect a new line.
		int before = lines(sale);
		sale.onOptionsItemSelected(new RoboMenuItem(R.id.product_search));
		ProductManageAct products = Flow.next(sale, ProductManageAct.class);
		Spinner classes = (Spinner) products.findViewById(R.id.spin_pclass);
		// Selects the class whose label starts with "[0004]". If several labels matched, the last
		// would stay selected.
		for (int i = 0; i < classes.getCount(); i++) {
			if (classes.getItemAtPosition(i).toString().startsWith("[0004]")) {
				classes.setSelection(i);
			}
		}
		ListView list = search(products, R.id.lv_product, name);
		// In list form the row itself is clicked. In tile form the first tile of row 0 is clicked.
		if (list.getAdapter() instanceof dortatro.adapter.ProductListAdapter) {
			shadowOf(list).performItemClick(0);
		} else {
			list.getAdapter().getView(0, null, list).findViewById(R.id.item_1).performClick();
		}
		Flow.back(sale, products);
		if (specialPrice != null) {
			answer(specialPrice, AlertDialog.BUTTON_POSITIVE);
		}
		// Done when a line is added, or when a repeat of the product on the last line raises that
		// line's quantity above 1.
		Flow.until(() -> lines(sale) > before || (before > 0 && line(sale, before - 1).getQnt() > 1));
		// Returns the last row. After a repeat, that is the raised line only if the product was
		// last.
		return line(sale, lines(sale) - 1);
	}

	static void pickDate(SaleAct sale, int year, int month, int day) {
		sale.findViewById(R.id.txt_date).performClick();
		// The date label's click leaves a DatePickerDialog as the latest dialog.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static ListView search(Activity act, int listId, String keyword) {
		ListView list = (ListView) act.findViewById(listId);
		// Waits for the first load to fill the list before typing the keyword.
		Flow.until(() -> list.getAdapter().getCount() > 0);
		Flow.type(act, R.id.etxt_search, keyword);
		act.findViewById(R.id.imgbtn_search).performClick();
		// The keyword must narrow the list to exactly one row.
		Flow.until(() -> list.getAdapter().getCount() == 1);
		// Builds row 0's view. The result is discarded.
		list.getAdapter().getView(0, null, list);
		return list;
	}

	static void answer(String text, int button) {
		Flow.dialogSaying(text).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void drawer(SaleAct sale, int row) {
		// performItemClick on the drawer list stands in for a tap on that drawer row.
		shadowOf((ListView) sale.findViewById(R.id.drawer_list)).performItemClick(row);
		ShadowLooper.idleMainLooper();
	}

	/** Taps a line, types the number into its dialog and presses one of its buttons. */
	static void lineButton(SaleAct sale, int row, String number, int button) {
		// Tapping a sale row opens its edit dialog, whose number field and buttons are then
		// driven.
		shadowOf((ListView) sale.findViewById(R.id.lv_sale)).performItemClick(row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.etxt_number)).setText(number);
		dialog.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static int lines(SaleAct sale) {
		// Counts rows through the adapter, not the visible child views.
		return ((ListView) sale.findViewById(R.id.lv_sale)).getAdapter().getCount();
	}

	/** The line in the row, its row view drawn on the way. */
	static SaleTable line(SaleAct sale, int row) {
		ListView list = (ListView) sale.findViewById(R.id.lv_sale);
		// Builds the row view before reading the item, as the doc comment says.
		list.getAdapter().getView(row, null, list);
		return (SaleTable) list.getAdapter().getItem(row);
	}

	/** Waits until the tasks started so far have run their background part; their results still wait for the UI thread. */
	static void tasksRun() {
		// SERIAL_EXECUTOR runs tasks in submission order, so this empty task completes only after
		// every task queued before it.
		java.util.concurrent.CompletableFuture.runAsync(() -> { }, android.os.AsyncTask.SERIAL_EXECUTOR).join();
	}

	/** The first value of a query's first row. */
	static String sql(String query, Object... values) {
		// Every caller passes a one-column query, so the row map holds a single entry and the
		// first value is that column.
		return Flow.row(query, values).values().iterator().next();
	}
}
