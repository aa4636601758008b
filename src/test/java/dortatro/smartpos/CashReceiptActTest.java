/*
 * Robolectric tests of the cash receipt screen opened from a cash payment. ReceiveAct's payment
 * button asks whether to issue a cash receipt, yes opens CashReceiptAct with a number typed in,
 * and issue requests approval, which is checked in the pos database or as a refusal dialog.
 * cashReceipt stores the terminal preferences through registeredTerminal first, a helper
 * CardSignActTest also uses.
 */
package dortatro.smartpos;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CashReceiptActTest {
	@Test
	public void cashPaymentWithABusinessNumberReceiptIsApprovedAndStored() throws Exception {
		SaleAct sale = ReceiveActTest.slipWithALine();
		String deno = ReceiveActTest.deallistNo(sale);
		ReceiveAct recv = ReceiveActTest.pay(sale, R.id.btn_cash_payment);
		CashReceiptAct cash = cashReceipt(recv, "1234567890");
		// rbtn_licensee picks the business-number kind, stored as the expense-proof memo 지출증빙.
		ReceiveActTest.click(cash, R.id.rbtn_licensee);
		ReceiveActTest.click(cash, R.id.btn_issue);
		Flow.back(recv, cash);
		Flow.back(sale, recv);
		PrintTest.newSlip(sale);

		// r.bigo <> '' keeps only the slip's receive rows that have an approval number.
		java.util.Map<String, String> row = Flow.row("SELECT r.`type`, r.subMemo, r.amount, i.cashcard, i.cardno, o.response FROM receive r"
				+ " JOIN vanoutdata o ON o.agreeno = r.bigo AND o.fcode = r.deallistno JOIN vanindata i ON i.code = o.agreeweek"
				+ " WHERE r.deallistno = ? AND r.bigo <> ''", deno);
		// Expected row: type 1, the expense-proof memo, amount 1500, cashcard 2 with the typed
		// business number as cardno, and response O.
		assertEquals("1 지출증빙 1500 2 1234567890 O", row.get("type") + " " + row.get("subMemo") + " " + row.get("amount")
				+ " " + row.get("cashcard") + " " + row.get("cardno") + " " + row.get("response"));
	}

	@Test
	public void refusedNumberShowsTheRefusalAndOffersARetry() {
		ReceiveAct recv = ReceiveActTest.pay(ReceiveActTest.slipWithALine(), R.id.btn_cash_payment);
		// A three-digit number is refused, and the message names an identification number error.
		CashReceiptAct cash = cashReceipt(recv, "123");
		ReceiveActTest.click(cash, R.id.btn_issue);
		AlertDialog refusal = Flow.dialogSaying("현금영수증 거절 내역");
		assertEquals(true, Shadows.shadowOf(refusal).getMessage().toString().contains("식별번호 오류"));
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The cash screen's result goes back to ReceiveAct by hand, and ReceiveAct then says
		// issuing was cancelled.
		Shadows.shadowOf(recv).receiveResult(cash.getIntent(), Shadows.shadowOf(cash).getResultCode(), null);
		Flow.dialogSaying("현금영수증 발행이 취소되었습니다.");
	}

	/** The preferences a terminal registration leaves. */
	static void registeredTerminal() {
		// commit writes at once, before the next screen reads the terminal id.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("card_device_id", "DPT0000005").putString("card_device_licensee_number", "1234567890").commit();
	}

	/** From ReceiveAct's payment, yes to a cash receipt, the number typed. */
	static CashReceiptAct cashReceipt(ReceiveAct recv, String number) {
		registeredTerminal();
		ReceiveActTest.click(recv, R.id.btn_payment);
		Flow.dialogSaying("현금 영수증을 발행하시겠습니까?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CashReceiptAct cash = Flow.next(recv, CashReceiptAct.class);
		Flow.type(cash, R.id.etxt_user_number, number);
		return cash;
	}
}
