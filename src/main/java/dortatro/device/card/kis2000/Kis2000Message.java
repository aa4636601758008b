/*
 * Turns the integer result codes of printer operations into short Korean toast messages, one
 * static method per operation: connecting, and printing text, barcode or bitmap receipts. On
 * success each method returns without a toast. Otherwise it picks a message for the code, falling
 * back to a generic one, and shows it through Toast, so the call needs a Context that can show
 * toasts and a thread with a Looper, such as the main thread.
 */
package dortatro.device.card.kis2000;

import android.content.Context;
import android.widget.Toast;

// 프린터 라이브러리의 결과 코드를 사용자 메시지로 표시
public class Kis2000Message {
	// 프린터 연결
	static public void printOpenMessage(Context context, int result) {
		String msg = null;
		switch(result) {
		// Both 0 and 115 count as no error for connecting, so neither shows a toast.
		case 0 :
		case 115 :
			return;
		case 101 :
			msg = "블루투스 장치에 연결 할 수 없습니다.";
			break;
		case 111 :
			msg = "블루투스 장치에 이상이 있습니다.";
			break;
		case 112 :
			msg = "블루투스 장치와 페어링 된 프린터가 없습니다.";
			break;
		case 113 :
			msg = "블루투스 장치와 페어링된 프린터가 2개 이상입니다.";
			break;
		case 114 :
			msg = "휴대폰 블루투스 전원 off상태 (블루투스 전원 on 후 사용하세요)";
			break;
		// Any code not listed, for example 102, lands here, so msg is never null when the toast is
		// shown.
		default:
			msg = "블루투스 장치와의 연결에서 알 수 없는 오류가 발생하였습니다.";
			break;
		}

		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	// 카드 텍스트 영수증 출력
	static public void printTextMessage(Context context, int result) {
		String msg = null;
		switch(result) {
		case 0 :
			return;
		case 101 :
			msg = "블루투스 장치의 포트를 열지 않고 출력을 시도했습니다. (Disconnect 상태)";
			break;
		case 111 :
			msg = "블루투스 장치의 프린터 전원이 꺼져있거나 PDA와 너무 멀리 떨어져 있어서 블루투스 통신을 할 수 없습니다.";
			break;
		case 203 :
			msg = "블루투스 프린터의 용지가 없습니다.";
			break;
		default:
			msg = "블루투스 연결에서 알 수 없는 오류가 발생하였습니다.";
			break;
		}
		
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	// 카드 바코드 영수증 출력
	static public void printBarcodeMessage(Context context, int result) {
		String msg = null;
		switch(result) {
		case 0 :
			return;
		case 101 :
			msg = "블루투스 포트를 열지 않고 출력을 시도했습니다. (Disconnect 상태)";
			break;
		case 111 :
			msg = "프린터의 전원이 꺼져있거나 PDA와 너무 멀리 떨어져 있어서 블루투스 통신을 할 수 없습니다.";
			break;
		case 200 :
			msg = "바코드 자릿수가 맞지 않습니다.";
			break;
		case 203 :
			msg = "프린터의 용지가 없습니다.";
			break;
		default:
			msg = "블루투스 연결에서 알 수 없는 오류가 발생하였습니다.";
			break;
		}
		
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	// 카드 이미지 영수증 출력
	static public void printBitmapMesage(Context context, int result) {
		String msg = null;
		switch(result) {
		case 0 :
			return;
		case 101 :
			msg = "블루투스 포트를 열지 않고 출력을 시도했습니다. (Disconnect 상태)";
			break;
		case 106 :
			msg = "잘못된 비트맵 파일을 사용했습니다.";
			break;
		case 111 :
			msg = "프린터의 전원이 꺼져있거나 장치와 너무 멀리 떨어져 있어서 블루투스 통신을 할 수 없습니다.";
			break;
		case 203 :
			msg = "프린터의 용지가 없습니다.";
			break;
		default:
			msg = "블루투스 연결에서 알 수 없는 오류가 발생하였습니다.";
			break;
		}
		
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
