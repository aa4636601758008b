/*
 * Robolectric tests of holding the sale screen's slip and recalling it from the held-sales screen,
 * checked through the views and through SQL on the salehold and sale tables. The static helpers
 * are the steps other tests reuse: hold empties the open slip from the drawer, open then reaches
 * SaleholdAct from the same drawer row, row waits for the list to stop refreshing before it
 * searches, and recall picks a row, hands the held screen's result back to SaleAct and waits for
 * the one recalled line. Order matters, because open relies on the slip having no lines, so hold
 * comes first.
 */
package dortatro.smartpos;

import static dortatro.smartpos.SaleActTest.lines;
import static dortatro.smartpos.SaleActTest.sql;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import dortatro.table.SaleTable;
import dortatro.table.SaleholdTable;

@RunWith(RobolectricTestRunner.class)
public class SaleholdActTest {
	@Test
	public void heldSaleEmptiesTheSlipAndComesBackAsASlipOfItsDate() {
		SaleAct sale = SaleActTest.signIn("400003");
		SaleActTest.addProduct(sale, "배주스4", null);
		hold(sale);
		assertEquals("1", sql("SELECT COUNT(*) FROM salehold WHERE pcode = 'P4003'"));
		SaleActTest.pickDate(sale, 2026, 0, 20);
		// The date is set through a picker dialog, so the test waits until the label shows it.
		Flow.until(() -> "2026-01-20".equals(Flow.text(sale, R.id.txt_date)));
		SaleActTest.addProduct(sale, "사과주스4", null);
		hold(sale); // a slip of another day, held in the same minute, gets a number of its own
		assertEquals("2", sql("SELECT COUNT(DISTINCT holdno) FROM salehold WHERE pcode IN ('P4001', 'P4003')"));
		SaleActTest.pickDate(sale, 2026, 0, 20);
		Flow.until(() -> "2026-01-20".equals(Flow.text(sale, R.id.txt_date)));

		// The first hold, made before any date was picked, is the one recalled.
		SaleTable line = recall(sale, open(sale), "P4003");
		assertEquals("배주스4", line.getPname());
		assertEquals(SaleActTest.TODAY, Flow.text(sale, R.id.txt_date));
		// A recall removes the hold's rows from salehold.
		assertEquals("0", sql("SELECT COUNT(*) FROM salehold WHERE pcode = 'P4003'"));
		SaleTable added = SaleActTest.addProduct(sale, "사과주스4", null);
		// A product added after the recall joins the recalled slip's number rather than starting a
		// new one.
		assertEquals(line.getDealListNo(), added.getDealListNo());
		assertEquals(SaleActTest.TODAY, sql("SELECT dealdate FROM sale WHERE code = ?", added.getCode()));
	}

	@Test
	public void deleteHoldFromTheContextMenuRemovesIt() {
		SaleholdAct holds = heldAndOpened();
		ListView list = (ListView) holds.findViewById(R.id.lv_slip);
		int row = row(holds, "P4004");
		ContextMenuBuilder menu = new ContextMenuBuilder(holds);
		// The menu info carries the row as both position and id.
		holds.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, row, row));
		assertEquals("보류 삭제", menu.getItem(0).getTitle());
		holds.onContextItemSelected(menu.getItem(0));
		// The delete runs asynchronously, so the database and then the reloaded list are each
		// polled.
		Flow.until(() -> "0".equals(sql("SELECT COUNT(*) FROM salehold WHERE pcode = 'P4004'")));
		Flow.until(() -> row(holds, "P4004") < 0);
	}

	@Test
	public void aSearchChangesTheRowsShownOnTheUiThreadOnly() {
		SaleholdAct holds = heldAndOpened();
		ListView list = (ListView) holds.findViewById(R.id.lv_slip);
		// Called only to wait for the first load before the row count is taken.
		row(holds, "P4004");
		int shown = list.getAdapter().getCount();
		holds.findViewById(R.id.txt_to_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// An end date long before the hold made today, so the search can find nothing.
		picker.updateDate(2000, 0, 1);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Runs the picker's callback so the new end date is in place before the search.
		ShadowLooper.idleMainLooper();
		holds.findViewById(R.id.imgbtn_search).performClick();
		SaleActTest.tasksRun();
		assertEquals(shown, list.getAdapter().getCount()); // no rows found, but none taken in yet
		Flow.until(() -> list.getAdapter().getCount() == 0);
	}

	/** A sale of 귤주스4 held from the sale screen and the held sales opened. */
	static SaleholdAct heldAndOpened() {
		SaleAct sale = SaleActTest.signIn("400003");
		SaleActTest.addProduct(sale, "귤주스4", null);
		hold(sale);
		return open(sale);
	}

	/** Holds the sale's slip from the drawer, opens the held sales and recalls the one with the product. */
	static SaleTable holdAndRecall(SaleAct sale, String pcode) {
		hold(sale);
		return recall(sale, open(sale), pcode);
	}

	static SaleTable recall(SaleAct sale, SaleholdAct holds, String pcode) {
		// Waits for the list to load before the sort item is applied.
		row(holds, pcode);
		// A group-1 item with id 5; the list may be reordered after it, so the row is looked up
		// again on the next line.
		holds.onOptionsItemSelected(sortItem(5));
		shadowOf((ListView) holds.findViewById(R.id.lv_slip)).performItemClick(row(holds, pcode));
		Flow.until(() -> holds.isFinishing());
		// Robolectric does not deliver results on its own; this hands SaleAct the held screen's
		// request intent, result code and result data.
		shadowOf(sale).receiveResult(holds.getIntent(), shadowOf(holds).getResultCode(), shadowOf(holds).getResultIntent());
		SaleActTest.tasksRun();
		assertEquals(0, lines(sale)); // the slip's lines shown change on the UI thread only
		// Waits for the progress dialog to close and the slip to show its single recalled line.
		Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing() && lines(sale) == 1);
		return SaleActTest.line(sale, 0);
	}

	static void hold(SaleAct sale) {
		SaleActTest.drawer(sale, 3);
		SaleActTest.answer("현재 진행중인 거래를 보류하시겠습니까?", AlertDialog.BUTTON_POSITIVE);
		// The hold is confirmed, then the test waits until the slip is emptied.
		Flow.until(() -> lines(sale) == 0);
	}

	/** The held sales, opened from the drawer row when the slip has no lines. */
	static SaleholdAct open(SaleAct sale) {
		SaleActTest.drawer(sale, 3);
		return Flow.next(sale, SaleholdAct.class);
	}

	/** The row of the hold with the product once the list is loaded; -1 when it is not there. */
	static int row(SaleholdAct holds, String pcode) {
		ListView list = (ListView) holds.findViewById(R.id.lv_slip);
		// The swipe layout's refresh state marks the load as finished.
		Flow.until(() -> !((SwipeRefreshLayout) holds.findViewById(R.id.swipe_container)).isRefreshing());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view is built before its item is read.
			list.getAdapter().getView(i, null, list);
			if (pcode.equals(((SaleholdTable) list.getAdapter().getItem(i)).getPcode())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A fake option item of group 1 with the given id, as recall passes to onOptionsItemSelected.
	 */
	static RoboMenuItem sortItem(int id) {
		RoboMenuItem item = new RoboMenuItem(id);
		item.setGroupId(1);
		return item;
	}
}
