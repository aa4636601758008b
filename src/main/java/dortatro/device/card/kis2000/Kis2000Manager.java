/*
 * Wraps the BlueToothLib device: open() creates it once and initializes its port, and the other
 * methods pass calls straight through for card data and printing, reporting each result code
 * through Kis2000Message. mDevice is created only in open(), so that must be called before reading
 * or printing.
 */
package dortatro.device.card.kis2000;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.bluetoothlib.BlueToothLib;

public class Kis2000Manager {
	public static final String KSNET_SERVER_IP = "210.181.28.137";
	public static final int KSNET_SERVER_PORT_AUTH = 9531;
	public static final int KSNET_SERVER_PORT = 9562;
	
	private BlueToothLib mDevice;
	private boolean mIsOpen;
	
	public boolean open(Context context) {
		if(mDevice == null) {
			mDevice = new BlueToothLib();
		}
		
		int openMsg = mDevice.InitPort();
		// The result code is reported to the user whether or not the open succeeded.
		Kis2000Message.printOpenMessage(context, openMsg);
		
		// 0: opened, 115: already open
		if(openMsg != 0 && openMsg != 115) {
			mIsOpen = false;
		} else {
			mIsOpen = true;
		}
		
		return mIsOpen;
	}
	
	public boolean isOpen() {
		return mIsOpen;
	}
	
	public String getCardReadingData() {
		return mDevice.GetCRData();
	}
	
	public void resetCardReadingData() {
		mDevice.ResetCRData();
	}
	
	public void printText(Context context, String printMessage) {
		// Printing runs on the calling thread; only the result message is moved to the main
		// thread.
		int textPrintMsg = mDevice.DoPrinting(printMessage);
		// callers print from a background task: the message is shown on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Kis2000Message.printTextMessage(context, textPrintMsg);
			}
		});
	}
	
	public void printBarcode(Context context, String barcodePrintMessage) {
		int barcodePrintMsg = 0;
		barcodePrintMsg = mDevice.PrintBarCode(barcodePrintMessage, Kis2000Command.BARCODE_SYMBOLOGY_DEFAULT, Kis2000Command.BARCODE_HEIGHT_DEFAULT,
				Kis2000Command.BARCODE_WIDTH_DEFAULT, Kis2000Command.BARCODE_ALIGNMENT_LEFT, Kis2000Command.BARCODE_TEXTPOSITION_BOTTOM);
		// Unlike printText, the result is reported on the calling thread.
		Kis2000Message.printBarcodeMessage(context, barcodePrintMsg);
	}
	
	public void close() {
		if(mDevice != null) {
			mDevice.ClosePort();
		}
		// mDevice is kept, so a later open() reinitializes the same object.
		mIsOpen = false;
	}
	
}
