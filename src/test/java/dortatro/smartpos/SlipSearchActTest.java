/*
 * Robolectric tests of the slip search screen: finding paid slips, reopening them in the sale
 * screen, changing a payment, issuing a cash receipt later, full returns and copies. Results are
 * checked through row views, dialogs, printouts and SQL on the receive, vanindata and vanoutdata
 * tables. Every test starts signed in with a registered terminal and the cash-receipt question
 * skipped. paidCashSlip makes slips through the sale and receive screens, find reaches them
 * through the drawer's second row and the number field's search action, and menu drives the
 * context-menu callbacks directly. Most steps finish asynchronously, so each one waits with
 * Flow.until on the list's refresh state, the progress dialog or the database.
 */
package dortatro.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleep.class)
public class SlipSearchActTest {
	// SlipSearchAct's context menu items
	static final int MODIFY = 0, CASH_RECEIPT = 1, RETURN = 2, COPY = 3;
	/**
	 * Card track fed to the reader by swipe and read by CardSignActTest.cardRead for each card
	 * payment here.
	 */
	static final String TRACK = ";4111111111111111=2512?";

	/**
	 * The signed-in sale screen; the helpers use it to start the other screens and to receive
	 * their results.
	 */
	SaleAct sale;

	@Before
	public void signIn() {
		sale = Flow.signIn();
		// what a card-terminal registration leaves; no cash-receipt question on a cash payment
		CashReceiptActTest.registeredTerminal();
		PreferenceManager.getDefaultSharedPreferences(sale).edit().putBoolean("is_skip_cash_receipt", true).commit();
	}

	@Test
	public void searchesBySlipNumberAndShowsTheSlipsRow() {
		// A one-slip list limit, which the unfiltered search below relies on.
		PreferenceManager.getDefaultSharedPreferences(sale).edit().putString("slip_search_limit", "1").commit();
		paidCashSlip(); // an older receipt of the period
		String deno = paidCashSlip();
		SlipSearchAct search = find(deno);
		search.onOptionsItemSelected(sortItem(4));
		// After the sort, the test waits for the reload and the single matching row.
		Flow.until(() -> !refreshing(search) && rows(search) == 1);
		View row = row(search, 0);
		// The row shows the number split as 2-2-2-4-rest; for example "abcdefghijkl" becomes
		// "ab-cd-ef ghij kl".
		String number = deno.substring(0, 2) + "-" + deno.substring(2, 4) + "-" + deno.substring(4, 6) + " "
				+ deno.substring(6, 10) + " " + deno.substring(10);
		assertEquals(number, text(row, R.id.txt_deallist_no));
		assertEquals("일반고객", text(row, R.id.txt_customer_name));
		assertEquals("1", text(row, R.id.txt_markings));
		assertEquals("1,500", text(row, R.id.txt_total_amount));
		assertEquals("1,500", text(row, R.id.txt_cash));
		// A cash-only slip leaves the card column blank.
		assertEquals("", text(row, R.id.txt_card));

		// the list's limit of one slip leaves the newest slip's payment in
		((EditText) search.findViewById(R.id.etxt_deallist_no)).setText("");
		search.findViewById(R.id.imgbtn_search).performClick();
		// With the number cleared, the whole period is searched, and the newest slip must come
		// first.
		Flow.until(() -> !refreshing(search) && rows(search) > 0 && number.equals(text(row(search, 0), R.id.txt_deallist_no)));
		assertEquals("1,500", text(row(search, 0), R.id.txt_cash));

		// a period that starts tomorrow leaves it out
		search.findViewById(R.id.txt_from_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Tomorrow by the device calendar, so the period starts after every slip made today.
		java.util.Calendar tomorrow = java.util.Calendar.getInstance();
		tomorrow.add(java.util.Calendar.DATE, 1);
		picker.updateDate(tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH),
				tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Waits for the picker's callback to change the label before searching.
		Flow.until(() -> !Flow.text(search, R.id.txt_from_date).equals(SaleActTest.TODAY));
		search.findViewById(R.id.imgbtn_search).performClick();
		Flow.until(() -> !refreshing(search) && rows(search) == 0);
		assertEquals("검색 결과가 없습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openingAPaidSlipShowsItInTheSaleScreenAndRefusesEdits() {
		String deno = paidCashSlip();
		SlipSearchAct search = find(deno);
		ListView list = search.findViewById(R.id.lv_slip);
		// Clicking the row opens the slip, and Flow.back returns the search screen's result to the
		// sale screen.
		list.performItemClick(row(search, 0), 0, 0);
		Flow.back(sale, search);
		loaded();
		assertEquals(deno, line(0).getDealListNo());
		assertEquals("컵라면", line(0).getPname());
		assertEquals("일반고객", Flow.text(sale, R.id.txt_customer_name));
		assertEquals(SaleActTest.TODAY, Flow.text(sale, R.id.txt_date));
		// Tapping the date of a paid slip is refused with a toast.
		sale.findViewById(R.id.txt_date).performClick();
		assertEquals("이미 입금 완료된 거래입니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changingACashPaymentReversesItsReceiptsAndTheSlipIsPaidAgain() {
		String deno = paidCashSlip();
		SlipSearchAct search = find(deno);
		menu(search, 0, MODIFY);
		Flow.dialogSaying("결제 변경 작업을 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The change first reverses the cash payment, then reports that the cancel is done.
		Flow.dialogSaying("취소가 완료되었습니다").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(search::isFinishing);
		Flow.back(sale, search);
		loaded();
		assertEquals(deno, line(0).getDealListNo());
		// The reopened slip is paid in cash again.
		paid(ReceiveActTest.pay(sale, R.id.btn_cash_payment));
		// The original receipt is flagged 1, its reversal of -1500 is flagged 2, and the new
		// payment stays 0.
		assertEquals("1500 1 | -1500 2 | 1500 0", flags(deno));

		// a cash receipt issued later lands on the live receipt
		SlipSearchAct again = find(deno);
		// The same slip, found again, gets a cash receipt from its context menu.
		menu(again, 0, CASH_RECEIPT);
		cashReceipt(again);
		// Receipt 2, the third stored and the 1500 0 row above, is the one that must take the
		// approval.
		Flow.until(() -> settled(again) && !receipt(deno, 2).get("bigo").isEmpty());
	}

	@Test
	public void changingACardPaymentCancelsTheCardAndTheSlipGoesBackToBePaid() throws Exception {
		String deno = withALine();
		// A card payment through the receive and sign screens, then back to a new slip.
		ReceiveAct receive = CardSignActTest.cardRead(sale, TRACK);
		CardSignAct paying = CardSignActTest.signed(receive);
		Flow.until(paying::isFinishing);
		Flow.back(receive, paying);
		Flow.back(sale, receive);
		PrintTest.newSlip(sale);
		// The card approval is kept in the first receipt's bigo.
		String approval = receipt(deno, 0).get("bigo");

		Kis2000 reader = Kis2000.paired(); // the next screen's socket, made anew
		SlipSearchAct search = find(deno);
		menu(search, 0, MODIFY);
		Flow.dialogSaying("결제 변경 작업을 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the search screen has started the card withdrawal screen.
		Flow.until(() -> Shadows.shadowOf(search).peekNextStartedActivity() != null);
		CardWithdrawalAct withdrawal = Flow.next(search, CardWithdrawalAct.class);
		// The withdrawal screen shows the approval being cancelled.
		assertEquals(approval, Flow.text(withdrawal, R.id.txt_auth_number));
		swipe(reader, withdrawal);
		CardSignAct cancelling = CardSignActTest.signed(withdrawal, R.id.btn_cancel, "취소하시겠습니까");
		Flow.until(cancelling::isFinishing);
		Flow.back(withdrawal, cancelling);
		Flow.until(withdrawal::isFinishing);
		// The printer is paired after the cancel's swipe, so its text holds only the cancel
		// receipt.
		Kis2000 printer = Kis2000.paired().printing();
		Flow.back(search, withdrawal);
		Flow.dialogSaying("취소가 완료되었습니다").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(search::isFinishing);
		Flow.back(sale, search);
		loaded();
		assertEquals(deno, line(0).getDealListNo());
		// Only the original and its reversal; no new payment, since the slip went back to be paid.
		assertEquals("1500 1 | -1500 2", flags(deno));
		String cancel = receipt(deno, 1).get("bigo");
		// The cancel's approval must be the one answered to the vanindata request that names the
		// original approval.
		assertEquals(SaleActTest.sql("SELECT b.agreeno FROM vanindata a INNER JOIN vanoutdata b ON b.agreeweek = a.code"
				+ " WHERE a.cashcard = '1' AND a.agreeno = ?", approval), cancel);
		String printout = printer.text();
		assertTrue(printout, printout.contains("<카드 결제>") && printout.contains("유    형: 카드 취소")
				&& printout.contains("승인번호: " + cancel));

		// paid by card again, without the printer, and changed again: the live approval is the one to cancel
		PreferenceManager.getDefaultSharedPreferences(sale).edit().putBoolean("is_use_printer_device", false).commit();
		receive = CardSignActTest.cardRead(sale, TRACK);
		paying = CardSignActTest.signed(receive);
		// A second card payment of the same amount raises a similar-transaction warning, which is
		// accepted.
		Flow.dialogSaying("유사한 거래내역이 있습니다").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(paying::isFinishing);
		Flow.back(receive, paying);
		Flow.back(sale, receive);
		PrintTest.newSlip(sale);
		reader = Kis2000.paired();
		SlipSearchAct again = find(deno);
		menu(again, 0, MODIFY);
		Flow.dialogSaying("결제 변경 작업을 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(() -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
		withdrawal = Flow.next(again, CardWithdrawalAct.class);
		// The third receipt, after the first approval and its cancel, holds the live approval, so
		// that one is cancelled.
		assertEquals(receipt(deno, 2).get("bigo"), Flow.text(withdrawal, R.id.txt_auth_number));

		// cancelled, paid in cash and returned: the returned slip's card receipts, each approval and its cancel, sum to none
		swipe(reader, withdrawal);
		cancelling = CardSignActTest.signed(withdrawal, R.id.btn_cancel, "취소하시겠습니까");
		Flow.back(withdrawal, cancelling);
		Flow.back(again, withdrawal);
		Flow.dialogSaying("취소가 완료되었습니다").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.back(sale, again);
		loaded();
		paid(ReceiveActTest.pay(sale, R.id.btn_cash_payment));
		SlipSearchAct returning = find(deno);
		menu(returning, 0, RETURN);
		Flow.dialogSaying("전체 반품을 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.back(sale, returning);
		loaded();
		// Opens the returned slip's row: its card receipts net to zero, and only the cash of -1500
		// shows.
		View row = row(find(line(0).getDealListNo()), 0);
		assertEquals("", text(row, R.id.txt_card));
		assertEquals("-1,500", text(row, R.id.txt_cash));
	}

	@Test
	public void aCashReceiptIssuedLaterTakesItsApprovalNumber() throws Exception {
		// A second slip that never gets a cash receipt, used for the return below.
		String other = paidCashSlip();
		String deno = paidCashSlip();
		// The printer is paired before the receipt is issued so it captures the printout.
		Kis2000 printer = Kis2000.paired().printing();
		SlipSearchAct search = find(deno);
		menu(search, 0, CASH_RECEIPT);
		cashReceipt(search);
		// Waits until the approval is written to the slip's receipt.
		Flow.until(() -> settled(search) && !receipt(deno, 0).get("bigo").isEmpty());
		Map<String, String> row = receipt(deno, 0);
		assertEquals("소득공제", row.get("subMemo"));
		// The stored approval must match the answer to the newest request for this phone number.
		assertEquals(row.get("bigo"), SaleActTest.sql("SELECT agreeno FROM vanoutdata"
				+ " WHERE agreeweek = (SELECT MAX(code) FROM vanindata WHERE cardno = ?)", "01012345678"));
		String printout = printer.text();
		assertTrue(printout, printout.contains("현금 영수증") && printout.contains("승인번호: " + row.get("bigo"))
				&& printout.contains("거래번호: " + deno.substring(0, 2) + "-"));

		// then a return of another slip, without a receipt, on the same screen: its negated receipt takes no approval
		EditText number = search.findViewById(R.id.etxt_deallist_no);
		number.setText(other);
		// The same screen is narrowed to the other slip by its number.
		number.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Flow.until(() -> !refreshing(search) && rows(search) == 1);
		menu(search, 0, RETURN);
		Flow.dialogSaying("전체 반품을 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(search::isFinishing);
		// The negated receipt of a slip with no cash receipt carries an empty bigo.
		assertEquals("", Flow.row("SELECT bigo FROM receive WHERE code = ?", receipt(other, 0).get("ret_pair_code")).get("bigo"));
	}

	@Test
	public void aFullReturnStoresNegatedLinesAndReceiptsLinkedBothWays() throws Exception {
		String deno = paidCashSlip();
		SlipSearchAct search = find(deno);
		// refused by the server, the return leaves the screen open and hands no slip back
		exec("CREATE TRIGGER refuse_sale BEFORE INSERT ON sale FOR EACH ROW SIGNAL SQLSTATE '45000'");
		try {
			menu(search, 0, RETURN);
			Flow.dialogSaying("전체 반품을 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Flow.dialogSaying("전체 반품 처리에 실패하였습니다");
		} finally {
			// Dropped in finally so a failed step cannot leave inserts blocked.
			exec("DROP TRIGGER refuse_sale");
		}
		// After the failure the screen stays open, and the same return then succeeds.
		assertTrue(!search.isFinishing());
		menu(search, 0, RETURN);
		Flow.dialogSaying("전체 반품을 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(search::isFinishing);
		Flow.back(sale, search);
		loaded();
		String returned = line(0).getDealListNo();
		// The returned slip's line negates the original: quantity -1 and total -1500.
		assertEquals(-1, line(0).getQnt(), 0);
		assertEquals(-1500, line(0).getTotal(), 0);
		Map<String, String> original = receipt(deno, 0), negated = receipt(returned, 0);
		assertEquals(-1500, Double.parseDouble(negated.get("amount")), 0);
		// Each receipt's ret_pair_code holds the other's code.
		assertEquals(original.get("code"), negated.get("ret_pair_code"));
		assertEquals(negated.get("code"), original.get("ret_pair_code"));
	}

	@Test
	public void aFullReturnCancelsTheSlipsCashReceiptFirst() throws Exception {
		String deno = paidCashSlip();
		SlipSearchAct search = find(deno);
		menu(search, 0, CASH_RECEIPT);
		cashReceipt(search);
		Flow.until(() -> settled(search) && !receipt(deno, 0).get("bigo").isEmpty());
		Kis2000 printer = Kis2000.paired().printing();
		menu(search, 0, RETURN);
		Flow.dialogSaying("전체 반품을 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The return first opens the cash receipt screen to cancel the slip's cash receipt.
		cashReceipt(search);
		Flow.until(search::isFinishing);
		Map<String, String> original = receipt(deno, 0);
		String cancel = SaleActTest.sql("SELECT b.agreeno FROM vanindata a INNER JOIN vanoutdata b ON b.agreeweek = a.code"
				+ " WHERE a.cashcard = '3' AND a.agreeno = ?", original.get("bigo"));
		// The negated receipt is found through its pair link to the original.
		Map<String, String> negated = Flow.row("SELECT amount, bigo FROM receive WHERE ret_pair_code = ?", original.get("code"));
		assertEquals(-1500, Double.parseDouble(negated.get("amount")), 0);
		// It stores the cash receipt cancel's approval.
		assertEquals(cancel, negated.get("bigo"));
		String printout = printer.text();
		assertTrue(printout, printout.contains("<현금 영수증>") && printout.contains("취소금액: 1,500")
				&& printout.contains("승인번호: " + cancel));
	}

	@Test
	public void aPaymentWithoutASlipIsCancelledInPlace() {
		// A high list limit so the payment appears, with receivable deposits enabled.
		PreferenceManager.getDefaultSharedPreferences(sale).edit().putString("slip_search_limit", "10000")
				.putBoolean("is_add_payment_amount_receivable", true).commit();
		withALine();
		ListView drawer = sale.findViewById(R.id.drawer_list);
		// The first drawer row asks to stop the slip with a line and start a new sale.
		drawer.performItemClick(null, 0, 0);
		Flow.dialogSaying("중지하고 새 매출을 입력하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(() -> SaleActTest.lines(sale) == 0);
		sale.findViewById(R.id.btn_cash_payment).performClick();
		// A cash payment on an empty slip is taken as a deposit toward receivables.
		Flow.dialogSaying("미수금 입금 처리를 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.until(() -> Shadows.shadowOf(sale).peekNextStartedActivity() != null);
		paid(Flow.next(sale, ReceiveAct.class));
		// The newest receipt not tied to any slip is the deposit just made.
		String code = SaleActTest.sql("SELECT MAX(code) FROM receive WHERE deallistno = ''");
		drawer.performItemClick(null, 1, 1);
		SlipSearchAct search = Flow.next(sale, SlipSearchAct.class);
		Flow.until(() -> !refreshing(search));
		int position = 0;
		// Walks the list until it reaches the row of that receipt.
		while (!code.equals(((dortatro.table.ReceiveTable) ((ListView) search.findViewById(R.id.lv_slip)).getAdapter()
				.getItem(position)).getCode())) {
			position++;
		}
		menu(search, position, RETURN);
		Flow.dialogSaying("전체 반품을 하시겠습니까").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the deposit's ret_pair_code moves off "0" and the screen settles.
		Flow.until(() -> !SaleActTest.sql("SELECT ret_pair_code FROM receive WHERE code = ?", code).equals("0") && settled(search));
		Map<String, String> negated = Flow.row("SELECT code, amount, deallistno, ret_pair_code FROM receive"
				+ " WHERE code = (SELECT ret_pair_code FROM receive WHERE code = ?)", code);
		assertEquals(code, negated.get("ret_pair_code"));
		// The reversal is not tied to any slip either, and its amount is the exact negative.
		assertEquals("", negated.get("deallistno"));
		assertEquals(-Double.parseDouble(SaleActTest.sql("SELECT amount FROM receive WHERE code = ?", code)),
				Double.parseDouble(negated.get("amount")), 0);
		// With no slip to hand back, the screen stays open.
		assertTrue(!search.isFinishing());
	}

	@Test
	public void copyingASaleOpensItsLinesUnderANewSlipDatedToday() {
		String deno = paidCashSlip();
		SlipSearchAct search = find(deno);
		menu(search, 0, COPY);
		Flow.until(search::isFinishing);
		Flow.back(sale, search);
		loaded();
		assertEquals("컵라면", line(0).getPname());
		assertEquals(1500, line(0).getTotal(), 0);
		assertEquals(SaleActTest.TODAY, line(0).getDealDate());
		// The copied line is dated today under a slip number of its own.
		assertNotEquals(deno, line(0).getDealListNo());
	}

	/** A slip of one 컵라면 paid in cash, made through the sale and receive screens; its number. */
	String paidCashSlip() {
		String deno = withALine();
		paid(ReceiveActTest.pay(sale, R.id.btn_cash_payment));
		return deno;
	}

	/** ReceiveActTest's line on the open slip, the product search's start it leaves queued cleared; the slip number. */
	String withALine() {
		ReceiveActTest.withALine(sale);
		// Without this, the queued product search would be taken by the next Flow.next.
		Shadows.shadowOf(sale).clearNextStartedActivities();
		return ReceiveActTest.deallistNo(sale);
	}

	/** The whole amount in cash on the receive screen SaleAct opened, until SaleAct has a new slip. */
	void paid(ReceiveAct receive) {
		// The receive screen's payment button, then the result goes back to SaleAct.
		ReceiveActTest.click(receive, R.id.btn_payment);
		Flow.back(sale, receive);
		PrintTest.newSlip(sale);
	}

	/** Slip search from the drawer, narrowed to one slip number by the keyboard's search action. */
	SlipSearchAct find(String deno) {
		ListView drawer = sale.findViewById(R.id.drawer_list);
		// The drawer's second row opens the slip search.
		drawer.performItemClick(null, 1, 1);
		SlipSearchAct search = Flow.next(sale, SlipSearchAct.class);
		Flow.until(() -> !refreshing(search));
		EditText number = search.findViewById(R.id.etxt_deallist_no);
		number.setText(deno);
		number.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Waits for the narrowed reload with exactly one row.
		Flow.until(() -> !refreshing(search) && rows(search) == 1);
		return search;
	}

	/** The card swiped on the reader the screen opened, again if a poll lost it; waits until the screen shows it. */
	static void swipe(Kis2000 reader, Activity screen) throws Exception {
		// Up to five swipes, each waiting up to 3 seconds in 10 ms steps, running the main looper,
		// until the card number shows.
		for (int swipe = 0; swipe < 5 && Flow.text(screen, R.id.txt_card_number).isEmpty(); swipe++) {
			reader.feed(TRACK);
			for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
					&& Flow.text(screen, R.id.txt_card_number).isEmpty(); Thread.sleep(10)) {
				ShadowLooper.idleMainLooper();
			}
		}
		Flow.until(() -> Flow.text(screen, R.id.txt_card_number).length() > 0);
	}

	/** CashReceiptAct, opened by the search screen, approves with a phone number. */
	static void cashReceipt(SlipSearchAct search) {
		// Waits until the search screen has started the cash receipt screen.
		Flow.until(() -> Shadows.shadowOf(search).peekNextStartedActivity() != null);
		CashReceiptAct receipt = Flow.next(search, CashReceiptAct.class);
		Flow.type(receipt, R.id.etxt_user_number, "01012345678");
		receipt.findViewById(R.id.btn_issue).performClick();
		Flow.until(receipt::isFinishing);
		// Hands the cash receipt screen's result back to the search screen.
		Flow.back(search, receipt);
	}

	/** SaleAct has loaded a slip of one line: its progress dialog is closed. */
	void loaded() {
		Flow.until(() -> SaleActTest.lines(sale) == 1 && !ShadowDialog.getLatestDialog().isShowing());
	}

	dortatro.table.SaleTable line(int i) {
		return SaleActTest.line(sale, i);
	}

	/** The context menu of a slip row: built for that row, then the item chosen. */
	static void menu(SlipSearchAct search, int position, int item) {
		// A ContextMenu proxy whose every method returns null, so the screen's menu building adds
		// nothing while it still receives the row's menu info.
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
				new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> null);
		search.onCreateContextMenu(menu, search.findViewById(R.id.lv_slip),
				new AdapterView.AdapterContextMenuInfo(null, position, position));
		// The chosen item is passed by id, one of the constants above.
		search.onContextItemSelected(new RoboMenuItem(item));
	}

	static RoboMenuItem sortItem(int id) {
		// A fake option item of group 1 with the given id, passed to onOptionsItemSelected.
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
		// A fresh row view, since no view is passed in to reuse.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The slip's n-th receipt, in the order they were stored. */
	static Map<String, String> receipt(String deno, int n) {
		// The limit uses n as an offset, so n of 2 gives the third receipt by code.
		return Flow.row("SELECT code, amount, bigo, subMemo, ret_pair_code FROM receive WHERE deallistno = ? ORDER BY code LIMIT ?, 1",
				deno, n);
	}

	/** A statement run on the stand-in's database `pos`. */
	static void exec(String sql) throws Exception {
		// A JDBC connection to the pos database, closed by try-with-resources.
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/pos?user=root")) {
			c.createStatement().execute(sql);
		}
	}

	/** Each receipt of the slip as "amount cancel_flag", in the order they were stored. */
	static String flags(String deno) {
		// ROUND drops the decimals; for example "1500 1 | -1500 2 | 1500 0".
		return SaleActTest.sql("SELECT GROUP_CONCAT(ROUND(amount), ' ', cancel_flag ORDER BY code SEPARATOR ' | ')"
				+ " FROM receive WHERE deallistno = ?", deno);
	}
}
