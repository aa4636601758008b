package dortatro.smartpos;

import static dortatro.smartpos.SaleActTest.lines;
import static dortatro.smartpos.SaleActTest.sql;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import dortatro.table.SaleTable;
import dortatro.table.SaleholdTable;

@RunWith(RobolectricTestRunner.class)
public class SaleholdActTest {
	@Test
	public void heldSaleEmptiesTheSlipAndComesBackAsASlip() {
		SaleAct sale = SaleActTest.signIn("400003");
		SaleActTest.addProduct(sale, "배주스4", null);
		SaleTable line = holdAndRecall(sale, "P4003");
		assertEquals("배주스4", line.getPname());
		assertEquals(SaleActTest.TODAY, SaleActTest.text(sale, R.id.txt_date));
		assertEquals("0", sql("SELECT COUNT(*) FROM salehold WHERE pcode = 'P4003'"));
		assertEquals(line.getDealListNo(), sql("SELECT deallistno FROM sale WHERE code = " + line.getCode()));
	}

	@Test
	public void deleteHoldFromTheContextMenuRemovesIt() {
		SaleAct sale = SaleActTest.signIn("400003");
		SaleActTest.addProduct(sale, "귤주스4", null);
		SaleholdAct holds = hold(sale);
		ListView list = (ListView) holds.findViewById(R.id.lv_slip);
		int row = row(holds, "P4004");
		ContextMenuBuilder menu = new ContextMenuBuilder(holds);
		holds.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, row, row));
		assertEquals("보류 삭제", menu.getItem(0).getTitle());
		holds.onContextItemSelected(menu.getItem(0));
		Flow.until(() -> "0".equals(sql("SELECT COUNT(*) FROM salehold WHERE pcode = 'P4004'")));
		assertEquals(-1, row(holds, "P4004"));
	}

	/** Holds the sale's slip from the drawer, opens the held sales and recalls the one with the product. */
	static SaleTable holdAndRecall(SaleAct sale, String pcode) {
		SaleholdAct holds = hold(sale);
		holds.onOptionsItemSelected(sortItem(5));
		shadowOf((ListView) holds.findViewById(R.id.lv_slip)).performItemClick(row(holds, pcode));
		Flow.until(() -> holds.isFinishing());
		SaleActTest.back(sale, holds);
		Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing() && lines(sale) == 1);
		return SaleActTest.line(sale, 0);
	}

	static SaleholdAct hold(SaleAct sale) {
		SaleActTest.drawer(sale, 3);
		SaleActTest.answer("현재 진행중인 거래를 보류하시겠습니까?", AlertDialog.BUTTON_POSITIVE);
		Flow.until(() -> lines(sale) == 0);
		SaleActTest.drawer(sale, 3);
		return Flow.next(sale, SaleholdAct.class);
	}

	/** The row of the hold with the product once the list is loaded; -1 when it is not there. */
	static int row(SaleholdAct holds, String pcode) {
		ListView list = (ListView) holds.findViewById(R.id.lv_slip);
		Flow.until(() -> !((SwipeRefreshLayout) holds.findViewById(R.id.swipe_container)).isRefreshing());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (pcode.equals(((SaleholdTable) list.getAdapter().getItem(i)).getPcode())) {
				return i;
			}
		}
		return -1;
	}

	static RoboMenuItem sortItem(int id) {
		RoboMenuItem item = new RoboMenuItem(id);
		item.setGroupId(1);
		return item;
	}
}
