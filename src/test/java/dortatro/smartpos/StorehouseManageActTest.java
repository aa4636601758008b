/*
 * Drives StorehouseManageAct from the sale screen, signed in through Flow. open waits for the
 * first load to finish. search types a keyword and taps search. codes waits for the refresh
 * spinner to stop, then reads the listed storehouse codes as one space-separated string.
 */
package dortatro.smartpos;

import static org.junit.Assert.assertEquals;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import dortatro.table.StorehouseTable;

@RunWith(RobolectricTestRunner.class)
public class StorehouseManageActTest {
	@Test
	public void searchesSortsAndKeepsToTheLimit() {
		// The limit of 1 keeps a single row on screen. So the search shows only 71, and sorting by
		// name ascending brings up 72 instead.
		CustomerManageActTest.prefs().edit().putString("storehouse_manage_limit", "1").commit();
		StorehouseManageAct act = open();
		assertEquals("71", search(act, "칠번"));
		RoboMenuItem byNameAsc = new RoboMenuItem(3);
		byNameAsc.setGroupId(1);
		act.onOptionsItemSelected(byNameAsc);
		assertEquals("72", codes(act));
		assertEquals("칠번별관7", ((TextView) ((ListView) act.findViewById(R.id.lv_storehouse)).getChildAt(0)
				.findViewById(R.id.txt_name)).getText().toString());
	}

	@Test
	public void aTelephoneSearchAlsoLooksAtTheMobileNumber() {
		StorehouseManageAct act = open();
		((CheckBox) act.findViewById(R.id.chk_name)).setChecked(false);
		((CheckBox) act.findViewById(R.id.chk_tel)).setChecked(true);
		assertEquals("72", search(act, "010-700-0072"));
	}

	static StorehouseManageAct open() {
		SaleAct sale = Flow.signIn();
		sale.findViewById(R.id.imgbtn_storehouse_manage).performClick();
		StorehouseManageAct act = Flow.next(sale, StorehouseManageAct.class);
		// Waiting here means a later search starts only after the first load has ended.
		codes(act);
		return act;
	}

	static String search(StorehouseManageAct act, String keyword) {
		Flow.type(act, R.id.etxt_search, keyword);
		act.findViewById(R.id.imgbtn_search).performClick();
		return codes(act);
	}

	static String codes(final StorehouseManageAct act) {
		// Without this wait, the list could be read before the load fills it.
		Flow.until(() -> !((SwipeRefreshLayout) act.findViewById(R.id.swipe_container)).isRefreshing());
		ListView lv = (ListView) act.findViewById(R.id.lv_storehouse);
		StringBuilder codes = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++)
			codes.append(((StorehouseTable) lv.getItemAtPosition(i)).getCode()).append(' ');
		return codes.toString().trim();
	}
}
