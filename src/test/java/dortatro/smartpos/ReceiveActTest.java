/*
 * Tests the payment screen reached from a slip that holds one 1,500 line. It covers cash payment
 * with a quick amount and a discount, card payment by outside approval with a newly added card
 * company, and the checks that refuse bad amounts or bad card fields. Every test builds its slip
 * with slipWithALine, which returns a product in place of the product search screen. It then opens
 * payment with pay and taps with click, which idles the main looper so posted work runs before the
 * next assertion. Results are read back from the receive table by the slip's deal list number.
 * PrintTest reuses these static helpers.
 */
package dortatro.smartpos;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import dortatro.table.ProductTable;
import dortatro.table.SaleTable;

@RunWith(RobolectricTestRunner.class)
public class ReceiveActTest {
	@Test
	public void cashPaymentWithQuickAmountAndDiscountIsStoredAndOpensANewSlip() throws Exception {
		SaleAct sale = slipWithALine();
		String deno = deallistNo(sale);
		ReceiveAct recv = pay(sale, R.id.btn_cash_payment);
		assertEquals("1,500", Flow.text(recv, R.id.txt_total_amount));
		// The quick-amount button fills 5,000 in cash, so change is 5,000 − 1,500 = 3,500.
		click(recv, R.id.btn_auto_cal_3);
		assertEquals("5,000", Flow.text(recv, R.id.etxt_cash_payment));
		assertEquals("3,500", Flow.text(recv, R.id.txt_change));
		// A 500 discount cuts what is owed to 1,000, so change rises to 5,000 − 1,000 = 4,000.
		Flow.type(recv, R.id.etxt_dc, "500");
		assertEquals("4,000", Flow.text(recv, R.id.txt_change));
		click(recv, R.id.btn_payment);
		// Declining the cash receipt offer completes the payment with no receipt approval.
		Flow.dialogSaying("현금 영수증을 발행하시겠습니까?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Flow.back(sale, recv);

		java.util.Map<String, String> row = Flow.row("SELECT `type`, amount, dc, bigo FROM receive WHERE deallistno = ?", deno);
		// The stored amount is net of the discount, 1,500 − 500 = 1,000. The trailing space shows
		// bigo came back as an empty string, because no approval number was stored.
		assertEquals("1 1000 500 ", row.get("type") + " " + row.get("amount") + " " + row.get("dc") + " " + row.get("bigo"));
		Flow.until(() -> "신규 등록을 생성하였습니다.".equals(ShadowToast.getTextOfLatestToast()) && ((ListView) sale.findViewById(R.id.lv_sale)).getCount() == 0);
	}

	@Test
	public void amountsThatDoNotAddUpAreRefused() {
		ReceiveAct recv = pay(slipWithALine(), R.id.btn_cash_payment);
		// Cash 0 with no discount or card amount is the first refusal. A negative discount then
		// gets its own message.
		Flow.type(recv, R.id.etxt_cash_payment, "0");
		click(recv, R.id.btn_payment);
		Flow.dialogSaying("현금, 할인금액, 카드금액이 비었습니다.");
		Flow.type(recv, R.id.etxt_dc, "-100");
		click(recv, R.id.btn_payment);
		Flow.dialogSaying("할인금액에 오류가 있습니다.");
	}

	@Test
	public void cardByOutsideApprovalWithACardCompanyAddedIsStoredWithItsFee() throws Exception {
		SaleAct sale = slipWithALine();
		String deno = deallistNo(sale);
		ReceiveAct recv = pay(sale, R.id.btn_card_payment);
		click(recv, R.id.rbtn_card_out_approval);
		// Fee 2 and settlement days 3 are both inside the ranges the next test probes.
		AlertDialog add = addCard(recv, "하나카드5", "2", "3");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Spinner kinds = (Spinner) recv.findViewById(R.id.spin_card_kind);
		// The new company shows up as the last spinner entry, labelled with a bracketed prefix
		// followed by its name.
		Flow.until(() -> String.valueOf(kinds.getItemAtPosition(kinds.getCount() - 1)).endsWith("] 하나카드5"));
		kinds.setSelection(kinds.getCount() - 1);
		click(recv, R.id.btn_payment);
		Flow.back(sale, recv);
		PrintTest.newSlip(sale);

		java.util.Map<String, String> row = Flow.row("SELECT r.`type`, r.subMemo, r.fee, c.setday FROM receive r JOIN crcard c ON c.code = r.subcode"
				+ " WHERE r.deallistno = ?", deno);
		// Fee 30 is 2% of 1,500. Settlement days 3 are kept on the card company row, which is
		// joined through subcode.
		assertEquals("5 하나카드5 30 3", row.get("type") + " " + row.get("subMemo") + " " + row.get("fee") + " " + row.get("setday"));
	}

	@Test
	public void cardCompanyFieldsOutOfRangeAreRefused() {
		ReceiveAct recv = pay(slipWithALine(), R.id.btn_card_payment);
		click(recv, R.id.rbtn_card_out_approval);
		// Each limit plus one is refused: fee 101 against 0 to 100, and settlement days 32 against
		// 0 to 31.
		addCard(recv, "국민카드5", "101", "3").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.dialogSaying("수수료의 입력 범위는 0~100입니다.");
		addCard(recv, "국민카드5", "1", "32").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.dialogSaying("결제일수의 입력 범위는 0~31입니다.");
	}

	/**
	 * Opens the add-card dialog and fills its three fields. The caller presses its button, so one
	 * helper serves both accepted and refused input.
	 */
	static AlertDialog addCard(ReceiveAct recv, String name, String fee, String setday) {
		click(recv, R.id.btn_card_add);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.etxt_card_name)).setText(name);
		((EditText) dialog.findViewById(R.id.etxt_fee)).setText(fee);
		((EditText) dialog.findViewById(R.id.etxt_setday)).setText(setday);
		return dialog;
	}

	/** Signed in, one line of 컵라면 (1,500) on a new slip, chosen through product search as ProductManageAct returns it. */
	static SaleAct slipWithALine() {
		return withALine(Flow.signIn());
	}

	static SaleAct withALine(SaleAct sale) {
		// The menu item starts a search for result, and the test answers that request itself with
		// receiveResult.
		sale.onOptionsItemSelected(new RoboMenuItem(R.id.product_search));
		Intent search = Shadows.shadowOf(sale).getNextStartedActivityForResult().intent;
		ProductTable product = new ProductTable();
		product.setCode("P0002");
		product.setBarcode("8801234567909");
		product.setName("컵라면");
		product.setNorm("110g");
		product.setTaxmode(1);
		product.setSaleprice(1500);
		product.setSpecialPrice(-1);
		product.setSpecialPriceEdate("");
		// The product reaches the sale screen through the "product_selected_item" extra, as a real
		// search result would.
		Shadows.shadowOf(sale).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("product_selected_item", product));
		// Waits for the line to appear and for its deal list number to reach 12 characters, so
		// later helpers can read it.
		Flow.until(() -> ((ListView) sale.findViewById(R.id.lv_sale)).getCount() == 1 && deallistNo(sale).length() == 12);
		return sale;
	}

	static String deallistNo(SaleAct sale) {
		// Reads row 0 of the sale list, so the slip must already hold a line.
		return String.valueOf(((SaleTable) ((ListView) sale.findViewById(R.id.lv_sale)).getItemAtPosition(0)).getDealListNo());
	}

	static ReceiveAct pay(SaleAct sale, int button) {
		click(sale, button);
		return Flow.next(sale, ReceiveAct.class);
	}

	static void click(Activity act, int id) {
		act.findViewById(id).performClick();
		// Idling the main looper runs the work posted by the click before the caller checks the
		// screen.
		ShadowLooper.idleMainLooper();
	}

}
