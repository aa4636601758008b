/*
 * Wraps a BluetoothService for a barcode scanner and turns its Handler messages into broadcasts
 * with the action "pos.barcodescanner". Read chunks are collected until one contains a CR or LF;
 * then the whole collected text, with line breaks removed and trimmed, is broadcast under
 * "msgdata". State changes are broadcast with the new state under "msgarg1", and toast texts are
 * shown directly.
 */
package dortatro.device.barcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import dortatro.device.BluetoothService;

public class BarcodeScanner {
	public static final int STATE_NONE = BluetoothService.STATE_NONE;
	public static final int STATE_LISTEN = BluetoothService.STATE_LISTEN;
	public static final int STATE_CONNECTING = BluetoothService.STATE_CONNECTING;
	public static final int STATE_CONNECTED = BluetoothService.STATE_CONNECTED;
	
	private Context mContext;
	private BluetoothService mBarcodeScanner;
	/**
	 * Always true, and start() also asks the service for its toasts, so every status text is
	 * shown.
	 */
	private final boolean mIsShowMessage = true;
	
	@SuppressLint("HandlerLeak")
	private final Handler bluetoothHandler = new Handler() {
		
		// Survives between messages so a code split over several reads is joined; for example
		// "880123" then "4567\r" broadcasts "8801234567".
		private String mReceiveString = "";
		
		public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case BluetoothService.MESSAGE_WRITE:
        		break;
        	case BluetoothService.MESSAGE_READ:
        		byte[] readBuf = (byte[]) msg.obj;
				// Only the first arg1 bytes of the copied buffer are new; they are decoded with
				// the platform default charset.
				String readString = new String(readBuf, 0, msg.arg1);				
				mReceiveString += readString;
				
				if(readString.contains("\n") || readString.contains("\r")) {
					mReceiveString = mReceiveString.replace("\n", "").trim();
					mReceiveString = mReceiveString.replace("\r", "").trim();
					
					Intent intent = new Intent();
					intent.setAction("pos.barcodescanner");
					intent.putExtra("msgwhat", msg.what);
					intent.putExtra("msgdata", mReceiveString);
					mContext.sendBroadcast(intent);
					
					mReceiveString = "";
				}
				break;
        	case BluetoothService.MESSAGE_STATE_CHANGE:
        		Intent intent = new Intent();
				intent.setAction("pos.barcodescanner");
				intent.putExtra("msgwhat", msg.what);
				intent.putExtra("msgarg1", msg.arg1);
				mContext.sendBroadcast(intent);
        		break;
        	case BluetoothService.MESSAGE_TOAST:
        		if(mIsShowMessage) {
        			Toast.makeText(mContext, msg.getData().getString(BluetoothService.TOAST), Toast.LENGTH_SHORT).show();
        		}
        		break;
        	}
        };
	};
	
	public BarcodeScanner(Context context) {
		mContext = context;
	}
	
	/**
	 * Each call stops the current service and replaces it with a new one. It must run before
	 * connect() or getState().
	 */
	public void start() {
		stop();
		mBarcodeScanner = new BluetoothService(bluetoothHandler, true);
		mBarcodeScanner.start();
	}
	
	public void connect(String deviceAddress) {
		// A second connect while still CONNECTING is not skipped and restarts the attempt.
		if(mBarcodeScanner.getState() == BluetoothService.STATE_CONNECTED) {
			return;
		}
		
		mBarcodeScanner.connect(deviceAddress);
	}
	
	public void stop() {
		if(mBarcodeScanner != null) {
			mBarcodeScanner.stop();
		}
	}
	
	public int getState() {
		return mBarcodeScanner.getState();
	}
}
