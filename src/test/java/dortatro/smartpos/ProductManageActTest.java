/*
 * Tests the product management screen: opening it from the sale screen, searching, the list and
 * tile forms, class filtering, sorting, stock display and the Bluetooth barcode scanner. Tests
 * that need settings commit them to preferences before calling open, so they are in place when the
 * screen starts. The helpers form one chain. open signs in, taps the sale screen's product button
 * and waits for the first load. search types a keyword, presses search and waits again. names
 * flattens whatever rows the adapter holds into one space-separated string for comparison.
 */
package dortatro.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductManageActTest {
	@Test
	public void aTileClickOpensTheDetailScreenWithItsCode() {
		ProductManageAct act = open();
		search(act, "칠번사과");
		((ListView) act.findViewById(R.id.lv_product)).getChildAt(0).findViewById(R.id.item_1).performClick();
		ProductDetailAct detail = Flow.next(act, ProductDetailAct.class);
		assertEquals("P7001", detail.getIntent().getStringExtra("pcode"));
		// With a code passed in, the detail screen stays open, unlike the next test.
		assertTrue(!detail.isFinishing());
	}

	@Test
	public void theDetailScreenWithoutACodeClosesWithItsMessage() {
		// Built directly with no intent extras, so no "pcode" reaches the screen.
		ProductDetailAct detail = Robolectric.buildActivity(ProductDetailAct.class).setup().get();
		assertTrue(detail.isFinishing());
		assertEquals("상품코드가 넘어오지 않았습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aKeywordWithNoFieldCheckedListsAllProducts() {
		ProductManageAct act = open();
		((CheckBox) act.findViewById(R.id.chk_name)).setChecked(false);
		assertTrue(search(act, "칠번").contains("생수"));
	}

	@Test
	public void listFormShowsStockFiltersByClassAndSorts() {
		// Turning the tile form off selects the list form, and the stock flag makes the stock
		// column visible.
		CustomerManageActTest.prefs().edit().putBoolean("is_show_product_manage_tile_form", false)
				.putBoolean("is_show_product_stock", true).commit();
		ProductManageAct act = open();
		Spinner classes = (Spinner) act.findViewById(R.id.spin_pclass);
		// Selects the class whose label starts with "[0707]". If several labels matched, the last
		// one would stay selected.
		for (int i = 0; i < classes.getCount(); i++)
			if (classes.getItemAtPosition(i).toString().startsWith("[0707]"))
				classes.setSelection(i);
		// Item id 3 in group 1 is the sort this test treats as ascending by name, and waitFor lets
		// the reload finish.
		RoboMenuItem byNameAsc = new RoboMenuItem(3);
		byNameAsc.setGroupId(1);
		act.onOptionsItemSelected(byNameAsc);
		waitFor(act);
		ListView lv = (ListView) act.findViewById(R.id.lv_product);
		assertEquals(View.VISIBLE, act.findViewById(R.id.txt_stock).getVisibility());
		// Only the two products of class [0707] remain, in name order.
		assertEquals("칠번배7 칠번사과7", names(act));
		// The first row's stock column reads 72.
		assertEquals("72", ((TextView) lv.getChildAt(0).findViewById(R.id.txt_stock)).getText().toString());
	}

	@Test
	public void theBarcodeScannerSearchesByTheScannedCode() throws Exception {
		// Scanner use is switched on before the screen opens, and the adapter reports one bonded
		// device named SCANNER-7.
		CustomerManageActTest.prefs().edit().putBoolean("is_use_barcode_scanner", true)
				.putString("barcode_scanner_kind", "SCANNER").commit();
		BluetoothDevice scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
		Shadows.shadowOf(scanner).setName("SCANNER-7");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setEnabled(true);
		Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(scanner));
		ProductManageAct act = open();
		// The barcode ends in CR LF and is fed into the socket's input stream as if the scanner
		// had sent it.
		Shadows.shadowOf(scanner.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder()
				.write("8807000070028\r\n".getBytes());
		// Waits first for the scanned code to reach the search box, then for the refresh that
		// follows.
		Flow.until(() -> ((TextView) act.findViewById(R.id.etxt_search)).length() > 0);
		waitFor(act);
		// A scan switches the search to the barcode field and leaves the single product with that
		// barcode.
		assertTrue(((CheckBox) act.findViewById(R.id.chk_barcode)).isChecked());
		assertEquals("칠번배7", names(act));
	}

	static ProductManageAct open() {
		SaleAct sale = Flow.signIn();
		sale.findViewById(R.id.imgbtn_product_manage).performClick();
		ProductManageAct act = Flow.next(sale, ProductManageAct.class);
		waitFor(act);
		return act;
	}

	/**
	 * isRefreshing is true while a load is in progress, so polling until it turns false waits out
	 * each search or reload.
	 */
	static void waitFor(final ProductManageAct act) {
		Flow.until(() -> !((SwipeRefreshLayout) act.findViewById(R.id.swipe_container)).isRefreshing());
	}

	static String search(ProductManageAct act, String keyword) {
		Flow.type(act, R.id.etxt_search, keyword);
		act.findViewById(R.id.imgbtn_search).performClick();
		waitFor(act);
		return names(act);
	}

	/**
	 * Tile-form rows are ProductArrayItem objects holding up to three product names, and list-form
	 * rows are ProductTable objects. The helper reads both kinds, so one assertion works in either
	 * form.
	 */
	static String names(ProductManageAct act) {
		ListView lv = (ListView) act.findViewById(R.id.lv_product);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++) {
			Object item = lv.getItemAtPosition(i);
			if (item instanceof ProductManageAct.ProductArrayItem) {
				ProductManageAct.ProductArrayItem row = (ProductManageAct.ProductArrayItem) item;
				names.append(row.getPname1()).append(' ').append(row.getPname2()).append(' ').append(row.getPname3()).append(' ');
			} else
				names.append(((dortatro.table.ProductTable) item).getName()).append(' ');
		}
		// Runs of spaces, such as those left by empty tile slots, collapse to one, and trim
		// removes the trailing space.
		return names.toString().replaceAll(" +", " ").trim();
	}
}
