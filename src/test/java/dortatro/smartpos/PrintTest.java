package dortatro.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dortatro.table.ReceiveTable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleep.class)
public class PrintTest {
	@Test
	public void cashPaymentWithACashReceiptIsPrintedOnTheKis2000() throws Exception {
		Kis2000 printer = Kis2000.paired().printing();
		SaleAct sale = ReceiveActTest.slipWithALine();
		String deno = ReceiveActTest.deallistNo(sale);
		ReceiveAct recv = ReceiveActTest.pay(sale, R.id.btn_cash_payment);
		ReceiveActTest.click(recv, R.id.btn_auto_cal_3);
		CashReceiptAct cash = CashReceiptActTest.cashReceipt(recv, "01012345678");
		ReceiveActTest.click(cash, R.id.btn_issue);
		Flow.back(recv, cash);
		Flow.back(sale, recv);
		newSlip(sale);

		String approval = SaleActTest.sql("SELECT bigo FROM receive WHERE deallistno = ?", deno);
		String text = printer.text().replaceAll(" {2,}(?=[\\d,]+\n)", " ");
		assertTrue(text, text.startsWith("\u001bE\u0001\u001b!\u0030\u001ba1영  수  증\n\n\u001ba0\u001bE\u0000"));
		for (String line : new String[] {"상    호: 도르타로상회\n", "거래번호: " + deno.substring(0, 2) + "-" + deno.substring(2, 4) + "-",
				"컵라면/110g", "받은금액 1,500\n", "거스름돈 3,500\n",
				"<현금 영수증>\n", "유    형: 소득공제\n", "번    호: 0101234****\n", "승인번호: " + approval + "\n"}) {
			assertTrue(line + " in " + text, text.contains(line));
		}
	}

	@Test
	public void receiptOptionsSetTheTypeTheFooterAndTheNumberOfCopies() throws Exception {
		Kis2000 printer = Kis2000.paired().printing();
		SaleAct sale = ReceiveActTest.slipWithALine();
		ReceiveAct recv = ReceiveActTest.pay(sale, R.id.btn_cash_payment);
		ReceiveActTest.click(recv, R.id.btn_receipt_type);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		ReceiveActTest.click(recv, R.id.btn_info_msg);
		AlertDialog footer = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) footer.findViewById(R.id.etxt_text)).setText("다음에 또 오세요 5 \\(^o^)/");
		footer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ReceiveActTest.click(recv, R.id.rbtn_print_number_2);
		ReceiveActTest.click(recv, R.id.btn_payment);
		Flow.dialogSaying("현금 영수증을 발행하시겠습니까?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Flow.back(sale, recv);
		newSlip(sale);

		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(sale).getInt("receipt_type", 0));
		String[] copies = printer.text().split("영  수  증", -1);
		assertEquals(3, copies.length);
		assertTrue(copies[1], copies[1].contains("--\n다음에 또 오세요 5 \\(^o^)/\n") && copies[2].contains("--\n다음에 또 오세요 5 \\(^o^)/\n"));
	}

	@Test
	public void cardSlipLoadedFromSlipSearchIsReprintedFromTheDrawer() throws Exception {
		SaleAct sale = ReceiveActTest.slipWithALine();
		String deno = ReceiveActTest.deallistNo(sale);
		ReceiveAct recv = CardSignActTest.cardRead(sale, ";4111111111111111=29121010000?");
		CardSignAct sign = CardSignActTest.signed(recv);
		Flow.back(recv, sign);
		Flow.back(sale, recv);
		newSlip(sale);

		String text = reprint(sale, deno, 0, 1500);
		for (String line : new String[] {"<카드 결제>\n", "카드번호: 41111111****1111\n", "할부개월: 일시불\n",
				"승인번호: " + SaleActTest.sql("SELECT bigo FROM receive WHERE deallistno = ?", deno) + "\n"}) {
			assertTrue(line + " in " + text, text.contains(line));
		}
	}

	@Test
	public void withoutAPrinterOrPaperThePaidSlipGivesWayToANewOneAndANewSlipIsNotReprinted() throws Exception {
		SaleAct sale = ReceiveActTest.slipWithALine();
		payOneCopy(sale);
		assertEquals("프린터 출력에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
		newSlip(sale);
		((ListView) sale.findViewById(R.id.drawer_list)).performItemClick(null, 4, 4);
		assertEquals("신규 전표는 영수증 재발행이 실행되지 않습니다.", ShadowToast.getTextOfLatestToast());

		Kis2000.paired().printing().status = 126;
		payOneCopy(ReceiveActTest.withALine(sale));
		newSlip(sale);
		assertTrue(ShadowToast.showedToast("블루투스 프린터의 용지가 없습니다."));
	}

	static void payOneCopy(SaleAct sale) {
		ReceiveAct recv = ReceiveActTest.pay(sale, R.id.btn_cash_payment);
		ReceiveActTest.click(recv, R.id.rbtn_print_number_1);
		ReceiveActTest.click(recv, R.id.btn_payment);
		Flow.dialogSaying("현금 영수증을 발행하시겠습니까?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Flow.back(sale, recv);
	}

	@Test
	public void reprintOfACashSlipWithoutACashReceiptShowsNoEarlierApprovalOrChange() throws Exception {
		Kis2000.paired().printing();
		SaleAct sale = ReceiveActTest.slipWithALine();
		ReceiveAct recv = ReceiveActTest.pay(sale, R.id.btn_cash_payment);
		CashReceiptAct cash = CashReceiptActTest.cashReceipt(recv, "01012345678");
		ReceiveActTest.click(cash, R.id.btn_issue);
		Flow.back(recv, cash);
		Flow.back(sale, recv);
		newSlip(sale);
		String deno = ReceiveActTest.deallistNo(ReceiveActTest.withALine(sale));
		recv = ReceiveActTest.pay(sale, R.id.btn_cash_payment);
		ReceiveActTest.click(recv, R.id.btn_auto_cal_3);
		ReceiveActTest.click(recv, R.id.rbtn_print_number_1);
		ReceiveActTest.click(recv, R.id.btn_payment);
		Flow.dialogSaying("현금 영수증을 발행하시겠습니까?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Flow.back(sale, recv);
		newSlip(sale);

		String text = reprint(sale, deno, 1500, 0);
		assertTrue(text, text.contains("현    금") && !text.contains("현금 영수증") && text.matches("(?s).*거스름돈 +0\n.*"));
	}

	/** The paid slip loaded as SlipSearchAct returns it, then reprinted from the drawer on the paired printer. */
	static String reprint(SaleAct sale, String deno, double cash, double card) throws Exception {
		ListView drawer = (ListView) sale.findViewById(R.id.drawer_list);
		drawer.performItemClick(null, 1, 1);
		Intent search = Shadows.shadowOf(sale).getNextStartedActivityForResult().intent;
		ReceiveTable slip = new ReceiveTable();
		slip.setDealListNo(deno);
		slip.setDealDate(SaleActTest.sql("SELECT dealdate FROM sale WHERE deallistno = ?", deno));
		slip.setCustomerCode("000001");
		slip.setStorehousecode(1);
		slip.setReceiveCash(cash);
		slip.setReceiveCard(card);
		Shadows.shadowOf(sale).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("slip_selected_item", slip));
		Flow.until(() -> ((ListView) sale.findViewById(R.id.lv_sale)).getCount() == 1);

		Kis2000 printer = Kis2000.paired().printing();
		drawer.performItemClick(null, 4, 4);
		Flow.until(() -> printer.closed);
		return printer.text();
	}

	static void newSlip(SaleAct sale) {
		Flow.until(() -> "신규 등록을 생성하였습니다.".equals(ShadowToast.getTextOfLatestToast())
				&& ((ListView) sale.findViewById(R.id.lv_sale)).getCount() == 0);
	}
}
