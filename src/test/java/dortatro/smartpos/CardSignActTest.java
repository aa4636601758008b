/*
 * Robolectric tests of card payment. A paired KIS2000 reader feeds a track, ReceiveAct shows the
 * masked card number, CardSignAct takes a signature and requests approval, and the outcome is
 * checked in the pos database and the stub_log table. cardRead and then signed are the shared
 * steps, run in that order; signed(Activity, int, String) serves any screen whose button opens
 * CardSignAct. The sign pad test opens CardSignAct alone and checks drawing after a clear and the
 * pad's measured size.
 */
package dortatro.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import dortatro.util.card.SignViewUtil;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleep.class)
public class CardSignActTest {
	@Test
	public void cardReadFromTheReaderIsSignedApprovedAndStoredAsACardReceipt() throws Exception {
		SaleAct sale = ReceiveActTest.slipWithALine();
		String deno = ReceiveActTest.deallistNo(sale);
		// The track uses track 2 layout: ';' and '?' frame it, and the card number comes before
		// '='.
		ReceiveAct recv = cardRead(sale, ";4111111111111111=29121010000?");
		CardSignAct sign = signed(recv);
		// Results go back innermost first, the signature to ReceiveAct and then ReceiveAct to
		// SaleAct, before newSlip runs and the rows are queried.
		Flow.back(recv, sign);
		Flow.back(sale, recv);
		PrintTest.newSlip(sale);

		// Joins the slip's receive row to its van output by approval number (bigo) and slip
		// number, then to the van input that agreeweek points at, so one row holds receipt, card
		// company and card number.
		java.util.Map<String, String> row = Flow.row("SELECT r.`type`, r.subMemo, c.name, r.amount, o.memcom, i.cardno, r.bigo FROM receive r"
				+ " JOIN crcard c ON c.code = r.subcode JOIN vanoutdata o ON o.agreeno = r.bigo AND o.fcode = r.deallistno"
				+ " JOIN vanindata i ON i.code = o.agreeweek WHERE r.deallistno = ?", deno);
		// Expected row: type 5, VISA as memo, card name and issuer, amount 1500 and the full card
		// number read from the track.
		assertEquals("5 VISA VISA 1500 VISA 4111111111111111", row.get("type") + " " + row.get("subMemo") + " " + row.get("name")
				+ " " + row.get("amount") + " " + row.get("memcom") + " " + row.get("cardno"));
		String log = SaleActTest.sql("SELECT body FROM stub.stub_log WHERE path = '/manage/vanLogProcess.php' AND body LIKE ?", "%appv_no=" + row.get("bigo") + "%");
		// The approval log posted to vanLogProcess.php, found by its approval number, must carry
		// terminal DPT0000005 and appv_type=1.
		assertTrue(log, log.contains("dpt_no=DPT0000005") && log.contains("appv_type=1"));
	}

	@Test
	public void refusedCardShowsTheRefusalAndStoresNoReceipt() throws Exception {
		SaleAct sale = ReceiveActTest.slipWithALine();
		String deno = ReceiveActTest.deallistNo(sale);
		// Differs from the approved track only in the card number's last digit; the refusal
		// message names a card number error.
		ReceiveAct recv = cardRead(sale, ";4111111111111112=29121010000?");
		CardSignAct sign = signed(recv);
		AlertDialog refusal = Flow.dialogSaying("승인 거절 내역");
		assertTrue(Shadows.shadowOf(refusal).getMessage().toString().contains("카드번호 오류"));
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Hands the signature screen's result back by hand, as Flow.back would; ReceiveAct then
		// reports that the card payment was not completed.
		Shadows.shadowOf(recv).receiveResult(sign.getIntent(), Shadows.shadowOf(sign).getResultCode(), null);
		Flow.dialogSaying("카드 결제가 완료되지 않았습니다.");
		// Flow.row returns an empty map when the query finds nothing, so no receive row exists for
		// this slip.
		assertTrue(Flow.row("SELECT code FROM receive WHERE deallistno = ?", deno).isEmpty());
	}

	@Test
	public void readerTurnedOffAfterASwipeLeavesNoReaderThreadRunning() throws Exception {
		SaleAct sale = ReceiveActTest.slipWithALine();
		// Threads alive before the test, so that only threads started later are checked at the
		// end.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		Kis2000 reader = Kis2000.paired();
		Thread swipe = new Thread(() -> { // the reader's side of the link, gone after the swipe as the reader turns off
			try {
				reader.feed(";4111111111111111=29121010000?");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		swipe.start();
		// Joined before ReceiveAct opens, so the reader's end of the link has already closed by
		// the time the app reads from it.
		swipe.join();
		PreferenceManager.getDefaultSharedPreferences(sale).edit().putBoolean("is_use_card_device", true).putString("card_device_kind", "KIS2000").commit();
		ReceiveAct recv = ReceiveActTest.pay(sale, R.id.btn_card_payment);
		Flow.until(() -> Flow.text(recv, R.id.txt_card_number).startsWith("4111-1111-****-"));
		// Passes once no thread started during the test has a frame naming Connected_Thread,
		// meaning the reading thread ended after the link closed.
		Flow.until(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t))
				.noneMatch(t -> java.util.Arrays.toString(t.getStackTrace()).contains("Connected_Thread")));
	}

	@Test
	public void signPadDrawsAfterAClearMidStrokeAndKeepsItsSizeInAnUnboundedParent() {
		// Sets the app state and terminal preferences directly, so CardSignAct can be built alone
		// with an installment extra.
		Gate.behindLicence();
		CashReceiptActTest.registeredTerminal();
		CardSignAct sign = Robolectric.buildActivity(CardSignAct.class, new Intent().putExtra("installment", "00")).setup().get();
		SignViewUtil pad = (SignViewUtil) sign.findViewById(R.id.sign_view);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		sign.findViewById(R.id.btn_clear).performClick(); // the finger still down
		// These moves come after the clear while the finger is still down, and they must still
		// draw.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 30, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 80, 40, 0));
		// The signature bitmap must still match the pad's width after the clear.
		assertEquals(pad.getWidth(), pad.getSign().getWidth());
		pad.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED); // as a scrolling parent measures it
		// With no bound from the parent the pad picks its own size, which must be 128x64.
		assertEquals("128x64", pad.getMeasuredWidth() + "x" + pad.getMeasuredHeight());
	}

	/** Card payment opened from SaleAct with the reader paired and a track swiped on it. */
	static ReceiveAct cardRead(SaleAct sale, String track) throws Exception {
		Kis2000 reader = Kis2000.paired();
		// The preferences select the KIS2000 reader before ReceiveAct opens, so the reader is in
		// use when it starts.
		PreferenceManager.getDefaultSharedPreferences(sale).edit().putBoolean("is_use_card_device", true).putString("card_device_kind", "KIS2000").commit();
		ReceiveAct recv = ReceiveActTest.pay(sale, R.id.btn_card_payment);
		reader.feed(track);
		// The masked number shows the first eight digits in groups of four and stars in the third
		// group.
		Flow.until(() -> Flow.text(recv, R.id.txt_card_number).startsWith("4111-1111-****-"));
		return recv;
	}

	/** ReceiveAct's payment, a signature drawn on CardSignAct and the amount confirmed. */
	static CardSignAct signed(ReceiveAct recv) {
		// The question asks whether to pay the amount entered above.
		return signed(recv, R.id.btn_payment, "입력하신 위 금액을 결제하시겠습니까?");
	}

	/** The screen's button, a signature drawn on the CardSignAct it opens and its question answered yes. */
	static CardSignAct signed(Activity screen, int button, String question) {
		ReceiveActTest.click(screen, button);
		CardSignAct sign = Flow.next(screen, CardSignAct.class);
		View pad = sign.findViewById(R.id.sign_view);
		// A down and a move make one stroke, so the signature is not empty when payment is
		// pressed.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 30, 0));
		ReceiveActTest.click(sign, R.id.btn_payment);
		Flow.dialogSaying(question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return sign;
	}
}
