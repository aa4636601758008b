/*
 * Robolectric tests of the customer list opened from SaleAct's customer button: setting a default
 * customer by long press, which fields a search covers, and a sort order kept between openings.
 * open signs in, starts the list from SaleAct's intent and waits for the first load. search types
 * a keyword, presses search and returns the codes. codes waits until the swipe refresh stops and
 * joins the item codes with spaces. prefs gives the app's default preferences, which other test
 * classes use too.
 */
package dortatro.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import dortatro.table.CustomerTable;

@RunWith(RobolectricTestRunner.class)
public class CustomerManageActTest {
	@Test
	public void longPressMakesTheCustomerTheDefaultOfNewSlips() {
		CustomerManageAct act = open().get();
		search(act, "칠성");
		// Item 0 of the first match's context menu asks whether to set it as the default customer.
		longPressFirst(act);
		Flow.dialogSaying("기본 거래처로 지정하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A fresh sign-in opens a new slip, which takes the default customer's name and receivable
		// amount.
		SaleAct sale = Flow.signIn();
		assertEquals("칠성상사7", Flow.text(sale, R.id.txt_customer_name));
		assertEquals("7,700", Flow.text(sale, R.id.txt_amount_receivable));
	}

	@Test
	public void aSecondLongPressClearsTheDefault() {
		// With C7001 already the default, the same long press offers to clear it instead.
		prefs().edit().putString("pos_ccode", "C7001").commit();
		CustomerManageAct act = open().get();
		search(act, "칠성");
		longPressFirst(act);
		Flow.dialogSaying("지정을 취소하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		// Clearing stores an empty string rather than removing the key, since the null default is
		// not what comes back.
		assertEquals("", prefs().getString("pos_ccode", null));
	}

	@Test
	public void searchesTheFieldFromTheSettingsTheGroupOrAllWhenNoneIsChecked() {
		// Condition 4 in settings makes the search use the CEO name, as the first search by 나칠성
		// shows.
		prefs().edit().putString("customer_manage_condition", "4").commit();
		CustomerManageAct act = open().get();
		assertEquals("C7001", search(act, "나칠성"));
		((CheckBox) act.findViewById(R.id.chk_ceo)).setChecked(false);
		// With no box checked every field is searched, so 칠 also matches 000001.
		assertTrue(search(act, "칠").contains("000001"));
		((CheckBox) act.findViewById(R.id.chk_group)).setChecked(true);
		// With only the group box checked, a group name finds C7001.
		assertEquals("C7001", search(act, "칠번그룹"));
		((CheckBox) act.findViewById(R.id.chk_compname)).setChecked(true);
		assertEquals("C7002", search(act, "칠보상회"));
	}

	@Test
	public void sortIsKeptWhenTheSettingSaysSoWithinTheLimit() {
		// Keep-sort is on and the limit is 1, so only one row is listed and the sort decides which
		// code it is.
		prefs().edit().putBoolean("is_save_customer_manage_order_by_save", true)
				.putString("customer_manage_limit", "1").commit();
		ActivityController<CustomerManageAct> first = open();
		assertEquals("C7001", search(first.get(), "칠"));
		// Item 3 of group 1 changes the sort, after which the single listed row is C7002.
		RoboMenuItem byNameAsc = new RoboMenuItem(3);
		byNameAsc.setGroupId(1);
		first.get().onOptionsItemSelected(byNameAsc);
		assertEquals("C7002", codes(first.get()));
		// The first screen is destroyed before reopening; the new screen still lists C7002, so the
		// sort was saved.
		first.destroy();
		assertEquals("C7002", search(open().get(), "칠"));
	}

	static void longPressFirst(CustomerManageAct act) {
		ListView lv = (ListView) act.findViewById(R.id.lv_customer);
		// Opens the context menu for the first row, then selects item 0 directly, as picking the
		// menu's first entry would.
		lv.showContextMenuForChild(lv.getChildAt(0));
		act.onContextItemSelected(new RoboMenuItem(0));
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static ActivityController<CustomerManageAct> open() {
		SaleAct sale = Flow.signIn();
		sale.findViewById(R.id.imgbtn_customer_manage).performClick();
		ActivityController<CustomerManageAct> c = Robolectric.buildActivity(CustomerManageAct.class,
				Shadows.shadowOf(sale).getNextStartedActivity()).setup();
		final ListView lv = (ListView) c.get().findViewById(R.id.lv_customer);
		// The list loads off the main thread; until idles the main looper while it waits.
		Flow.until(() -> lv.getCount() > 0);
		return c;
	}

	static String search(CustomerManageAct act, String keyword) {
		Flow.type(act, R.id.etxt_search, keyword);
		act.findViewById(R.id.imgbtn_search).performClick();
		return codes(act);
	}

	static String codes(final CustomerManageAct act) {
		ListView lv = (ListView) act.findViewById(R.id.lv_customer);
		// Refreshing means a load is still running, and reading then would return the previous
		// rows.
		Flow.until(() -> !((SwipeRefreshLayout) act.findViewById(R.id.swipe_container)).isRefreshing());
		StringBuilder codes = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++)
			codes.append(((CustomerTable) lv.getItemAtPosition(i)).getCode()).append(' ');
		// trim drops the trailing space; an empty list gives "".
		return codes.toString().trim();
	}
}
