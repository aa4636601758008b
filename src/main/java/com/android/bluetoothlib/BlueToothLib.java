/*
 * Drives a Bluetooth serial printer and collects incoming text framed by ';' and '?'. InitPort
 * calls connect, which picks the single bonded device whose name is in a fixed list, opens an
 * RFCOMM socket on a short-lived Connect_Thread, then starts Connected_Thread, which reads the
 * socket for the whole connection. Each print call (text, barcode, bitmap) builds a buffer of
 * printer command bytes, runs a challenge check (queryRandomStatus, tried twice) and a status
 * query (queryPrinterStatus), then writes the buffer. The caller's thread and the reader share
 * flags: while m_IsCheckReadStatus is true, a one-byte reply goes to stsBuffer[0] and sets
 * m_endCheckingReadStatus; otherwise data builds up in m_computeOutputBuffer for GetCRData.
 * InitPort must succeed before printing, and the int-returning public calls return 0 on success.
 */
package com.android.bluetoothlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps all connection state in instance fields that the caller's thread and both inner threads
 * read and write; only connect, writeBytes and writeChunked are synchronized.
 */
public class BlueToothLib {
/**
 * The standard Serial Port Profile service UUID, used to create the RFCOMM socket to the printer.
 */
static final UUID SPP_UUID = 
UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

BluetoothAdapter m_BtAdapter = null;
BluetoothDevice m_BtDevice = null;
/**
 * Set by Connect_Thread's constructor and set back to null when connecting fails or a cancel
 * closes it; connect reads it to tell success from failure.
 */
BluetoothSocket m_BtSocket = null;
InputStream m_InStream = null;
OutputStream m_OutStream = null;

private BlueToothLib.Connect_Thread m_ConnectThread = null;
private BlueToothLib.Connected_Thread mConnectedThread = null;

/**
 * Loop condition of the reader thread: it must be true before Connected_Thread starts, and
 * clearing it ends the loop once the current read returns.
 */
boolean m_IsConnected = false;
/**
 * The reader only ever fills index 0; both queries reset the first 30 bytes to -1 before each
 * request, so an old reply cannot match.
 */
byte[] stsBuffer = new byte[255];
/**
 * Set by the reader once buffered text ends in '?' (m_GetCardDataEnd) and is longer than 12
 * characters (m_isCompleteReadCard); GetCRData needs both.
 */
boolean m_isCompleteReadCard = false;
boolean m_GetCardDataEnd = false;
private boolean m_fTimeOut = false;

/**
 * Text received outside status mode; the reader trims it to the part from ';' through '?', and
 * GetCRData or ResetCRData empty it.
 */
String m_computeOutputBuffer = "";
private boolean isWrite = false;
/**
 * While true, the reader treats incoming bytes as a status reply and does not add them to the text
 * buffer.
 */
boolean m_IsCheckReadStatus = false;
private boolean m_bFirstTry = false;

/**
 * True from a successful connect until Connected_Thread.cancel; it gates the public print calls
 * and InitPort.
 */
boolean m_boConnect = false;
/**
 * 1 when the device model starts with a fixed two-letter prefix; bitmaps are then sent in 512-byte
 * chunks.
 */
private int m_iCurPrtType = 0;
private int m_oldByteStream = 0;

/**
 * Reused staging buffer for writeChunked; its length sets the chunk size.
 */
private byte[] WriteTemp = new byte[512];
private boolean m_bCompareReg = false;
/**
 * Set by the reader when a status byte arrives; the query methods poll it.
 */
boolean m_endCheckingReadStatus = false;

//encode type
private String language=null;
 
/**
 * Fixes the text charset and the printer type once; both stay the same for the life of the object.
 */
public BlueToothLib() {
	language = Get_Language();
}

/**
 * Returns "SJIS" when the default locale's language code is "ja" and "EUC_KR" for any other
 * language; as a side effect it sets m_iCurPrtType from the device model.
 */
private String Get_Language() {
	int GetLanguage = 0;
	Log.i("BlueToothlib"," Get_Language");
	
	//Check Printer
	if("LG".equals(Build.MODEL.substring(0, 2)))
	{
	    m_iCurPrtType = 1;
	}  
	else
	{
		m_iCurPrtType = 0;
	}
	
	//Check Country
	Locale locale = Locale.getDefault();  
	// This local shadows the language field: it first holds the locale's language code and is
	// later overwritten with the charset name that is returned.
	String language = locale.getLanguage();  	
	String Country = locale.getCountry();  

	if(language.equals("ko")) //Korea
	    GetLanguage = 1;
	else if(language.equals("ja")) //Japan
	    GetLanguage = 2;
	else //etc..
		GetLanguage = 1;  //defalut is korea
			
	// GetLanguage is only ever 1 or 2 here, so only "ja" leads to SJIS.
	if (GetLanguage != 1) {
		if (GetLanguage == 2) 
			language = "SJIS";
	    else //etc..
		    language = "EUC_KR";
    } else{
	    language = "EUC_KR";
	}
	Log.i("BlueToothlib", language);
	return language;
}
 
/**
 * Turns marked-up text into printer bytes and sends it: markers are rewritten as backslash-hex
 * escapes, the escapes are decoded into single characters, and the result is encoded with the
 * chosen charset. Returns 0, the first nonzero status or write code, or 111 when both challenge
 * attempts fail.
 */
private int printText(String data) {
	 int errChk = 0;
	 Log.i("BlueToothlib","Bluetooth Doprinting Start");
	 //An ordinary backslash becomes the code \5c, so the decoding below gives it back unchanged
	 data = data.replace("\\", "\\5c");
	 //Replace ESC-prefixed markers with printer command codes
	 data = String.format("%s", data).replaceAll("\u001b[|]2C", "\\\\1b\\\\21\\\\20");
	 // Each marker is ESC, a '|' (the class [|] matches it literally) and a code; four backslashes
	 // in the replacement yield one literal backslash, so ESC|3C becomes the text \1b\21\10. The
	 // backslash escaping above must run first, or these inserted backslashes would be escaped as
	 // well.
	 data = String.format("%s", data).replaceAll("\u001b[|]3C", "\\\\1b\\\\21\\\\10");
	 data = String.format("%s", data).replaceAll("\u001b[|]4C", "\\\\1b\\\\21\\\\30");
	 data = String.format("%s", data).replaceAll("\u001b[|]bC", "\\\\1b\\\\45\\\\01");
	 data = String.format("%s", data).replaceAll("\u001b[|]1uC", "\\\\1b\\\\2d\\\\01");
	 data = String.format("%s", data).replaceAll("\u001b[|]cA", "\\\\1b\\\\61\\\\31");
	 data = String.format("%s", data).replaceAll("\u001b[|]rA", "\\\\1b\\\\61\\\\32");
	 data = String.format("%s", data).replaceAll("\u001b[|]lA", "\\\\1b\\\\61\\\\30");
    
	 data = String.format("%s", data).replaceAll("\u001b[|]rvC", "\\\\1d\\\\42\\\\01");
	 
	 // ESC|N expands to five commands, one for each command prefix used above (1b 61, 1b 45, 1b
	 // 2d, 1b 21, 1d 42), each with parameter 0x30 or 0x00.
	 data = String.format("%s", data).replaceAll("\u001b[|]N", "\\\\1b\\\\61\\\\30\\\\1b\\\\45\\\\00\\\\1b\\\\2d\\\\00\\\\1b\\\\21\\\\00\\\\1d\\\\42\\\\00");
	 //Cutting
	 data = String.format("%s", data).replaceAll("\u001b[|]fP", "\\\\1d\\\\56\\\\01");
	 
	 StringBuffer UnicodeString = new StringBuffer();
	 int indexBackslash = 0;
	 int strlen = 0;
	 int indexRev = 0;
	 int indexEnd = 0;
	 	 
	 strlen = data.length();
	 UnicodeString.ensureCapacity(strlen);
	 indexEnd = 0;
	 // Decodes escapes from left to right: at a backslash it reads either 'u' plus four hex digits
	 // or two hex digits and appends that single char; otherwise it copies plain text up to the
	 // next backslash. Example: "A\1b\45\01B" becomes A, 0x1B, 0x45, 0x01, B.
	 while (indexEnd < data.length()) {
		 indexBackslash = data.indexOf("\\", indexEnd);
		 if (indexBackslash == indexEnd) {
			 indexRev = indexBackslash + 1;
			 if (data.charAt(indexRev) == 'u') {
				 UnicodeString.append((char) Integer.parseInt(data.substring(indexRev + 1, indexRev + 5), 16));
				 indexEnd = indexRev + 5;
			 }
			 else {
				 UnicodeString.append((char) Integer.parseInt(data.substring(indexRev, indexRev + 2), 16));
				 indexEnd = indexRev + 2;
			 }
		 }
		 else if (indexBackslash == -1) {
			 UnicodeString.append(data.substring(indexEnd));
			 indexEnd = data.length();
		 }
		 else {
			 UnicodeString.append(data.substring(indexEnd, indexBackslash));
			 indexEnd = indexBackslash;
		 }
	 }
	 data = UnicodeString.toString();	 
	 // getBytes replaces this array; if the charset is unsupported, it stays zero-filled at the
	 // char length.
	 byte printBuffer[] = new byte[data.length()];
	 
	 try {
			printBuffer = data.getBytes(language);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	 
		
		// The challenge check is tried twice. Either pass is followed by the status query and the
		// write, and m_IsCheckReadStatus is then cleared so the reader goes back to collecting
		// text.
		if(queryRandomStatus() == 0) { 
			errChk = queryPrinterStatus();
			if(errChk != 0) return errChk;
			Log.i("BlueToothlib","Bluetooth Doprinting....1");
			errChk = writeBytes(printBuffer);
			if(errChk != 0) return errChk;
			m_IsCheckReadStatus = false;
		}
		else if(queryRandomStatus() == 0) { 
			errChk = queryPrinterStatus();
			if(errChk != 0) return errChk;
			Log.i("BlueToothlib","Bluetooth Doprinting....2");
			errChk = writeBytes(printBuffer);
			if(errChk != 0) return errChk;
			m_IsCheckReadStatus = false;
		}
		else {
			Log.e("BlueToothlib","Bluetooth Doprinting Fail");
			return 111;
		}
		
    return errChk;
}

/**
 * Builds a 16- or 18-byte command header followed by the encoded data, after checking the data
 * length for the chosen symbology. Returns 200 for a bad length, 201 for an unknown symbology ID,
 * and otherwise the same codes as printText.
 */
private int printBarcodeCommand(String data, long symbologyID, long height, long width, long alignment, long hri) {
	Log.i("BlueToothlib","Bluetooth PrintBarcode Start");
	int cmdLen = data.length();
 	byte[] sendBuff = new byte[18]; 
 	byte[] sendbBuff = null;
 	byte[] totalbuff;

	sendBuff[0] = (byte) 0x1b;
 	sendBuff[1] = (byte) 0x61;
    sendBuff[2] = (byte) 0x0;
        
    
    // sendBuff[5] is 0 for hri -11, 1 for -12, and 2 for any other value.
    if(hri == -11){
		sendBuff[3] = (byte) 0x1d;
		sendBuff[4] = (byte) 0x48;
		sendBuff[5] = (byte) 0x00;
    }
	else if(hri == -12){
		sendBuff[3] = (byte) 0x1d;
	 	sendBuff[4] = (byte) 0x48;
	 	sendBuff[5] = (byte) 0x01;
    } 
    else {
		sendBuff[3] = (byte) 0x1d;
		sendBuff[4] = (byte) 0x48;
		sendBuff[5] = (byte) 0x02;
    }
	
	 /* printer barcode width */
    sendBuff[6] = (byte) 0x1d;
    sendBuff[7] = (byte) 0x77;
    // Only the low 8 bits of width and height are sent, so a value of 300 goes out as 44.
    sendBuff[8] = (byte) (width & 0xff);

    /* printer barcode height */
    sendBuff[9] = (byte) 0x1d;
    sendBuff[10] = (byte) 0x68;
    sendBuff[11] = (byte) (height & 0xff);
        
	/* printer barcode */
    sendBuff[12] = (byte) 0x1d;
    sendBuff[13] = (byte) 0x6b;

	// Maps IDs 101–110 (105 excluded) to the byte sent after 1d 6b and applies a length rule: 101
	// and 102 need 11–12 characters, 103 needs 7–8, 104 needs 12–13, 106 needs an even count, 108
	// allows at most 15 and 110 at most 20; 107 and 109 have no check.
	if (symbologyID == 101)
	{
		sendBuff[14] = (byte) 0x41;
        if (cmdLen < 11 || cmdLen > 12)
           return 200;
	}
	else if (symbologyID == 102)
	{
		sendBuff[14] = (byte) 0x42;
        if (cmdLen < 11 || cmdLen > 12)
            return 200;
	}
	else if (symbologyID == 103)
	{
		sendBuff[14] = (byte) 0x44;
        if (cmdLen < 7 || cmdLen > 8)
            return 200;
	}
	else if (symbologyID == 104)
	{
		sendBuff[14] = (byte) 0x43; //67
        if (cmdLen < 12 || cmdLen > 13)
            return 200;
	}
	else if (symbologyID == 106)
	{
		sendBuff[14] = (byte) 0x46;
        if (cmdLen % 2 != 0)
            return 200;
    }
	else if (symbologyID == 107)
	{
		sendBuff[14] = (byte) 0x47;
    }
	else if (symbologyID == 108)
	{
		sendBuff[14] = (byte) 0x45;
        if (cmdLen > 15)
            return 200;
    }
	else if (symbologyID == 109)
	{
		sendBuff[14] = (byte) 0x48;
    }
	else if (symbologyID == 110)
	{
		sendBuff[14] = (byte) 0x49;
        if (cmdLen > 20)
            return 200;
    }	
	else{
		return 201;
    }
    
	// For symbology byte 0x49 the length byte counts two extra bytes, 0x7b 0x42, placed before the
	// data, and the header grows to 18 bytes; e.g. "ABC12" gives length byte 7 and a 23-byte
	// buffer. The length comes from data.length(), which equals the encoded byte count only when
	// each character encodes to one byte.
	int sendBuffLength = 16;
	if (sendBuff[14] == 0x49) {
		sendBuff[15] = (byte) (data.length() + 2);
		sendBuff[16] = (byte) 0x7b;
		sendBuffLength = 18;
		sendBuff[17] = (byte) 0x42;
	}
	else {
		sendBuff[15] = (byte) cmdLen;
	}
	
	/* Encode barcode data */
	try {
		sendbBuff = data.getBytes(language);
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}    
	
    // If getBytes threw, sendbBuff is still null and this line throws NullPointerException.
    totalbuff = new byte[sendbBuff.length + sendBuffLength];
	
    for (int i=0;i<(sendBuffLength);i++) {
        totalbuff[i] = sendBuff[i];	
	}
        
	for (int i=0;i<(sendbBuff.length);i++) {
        totalbuff[i+sendBuffLength] = sendbBuff[i];
    }
	
    // Same two-attempt challenge, status query and write sequence as printText.
    if(queryRandomStatus() == 0) {    	
    	int retval = queryPrinterStatus();
    	if (retval != 0) return retval;
		Log.i("BlueToothlib","Bluetooth PrintBarcode....1");
    	retval = writeBytes(totalbuff);
    	if (retval != 0) return retval;
	}
	else if(queryRandomStatus() == 0) { 
		int retval = queryPrinterStatus();
    	if (retval != 0) return retval;
		Log.i("BlueToothlib","Bluetooth PrintBarcode....2"); 
		retval = writeBytes(totalbuff);
    	if (retval != 0) return retval;
	}
	else{
		Log.e("BlueToothlib","Bluetooth PrintBarcode fail");
		return 111;
	}
	return 0;
} 


/**
 * Sends data in 512-byte pieces with a 60 ms pause after each, stopping at the first failed full
 * piece; e.g. 1300 bytes go out as 512, 512 and 276. Data of 512 bytes or less is one write
 * followed by 50 ms. Returns the last write's code.
 */
private synchronized int writeChunked(byte[] data) {
	int retval = 0;
	int wt = data.length / WriteTemp.length;
	int nCnt = data.length % WriteTemp.length;
	if(data.length > WriteTemp.length) {
		for (int j=0; j<wt; j++) {
			for (int i=0; i<WriteTemp.length; i++)
				WriteTemp[i] = data[(WriteTemp.length * j)+i];
			retval = writeBytes(WriteTemp);
			if (retval != 0) return retval; 
			SystemClock.sleep(60); 
		}
		if (nCnt != 0){
			byte[] WriteTemp2 = new byte[nCnt];
			for (int i=0;i<nCnt;i++)
				WriteTemp2[i] = data[(WriteTemp.length * wt)+i];
				retval = writeBytes(WriteTemp2);  
				SystemClock.sleep(60);
		}
	}
	else{
		retval = writeBytes(data);
		SystemClock.sleep(50);
	}
	return retval;
}

/**
 * Blocks for up to delayMs milliseconds by waiting on the shared Runtime monitor; it returns early
 * if that monitor is notified, and it swallows interruption.
 */
private static void waitBriefly(int delayMs) {
	Runtime runtime = Runtime.getRuntime();
    synchronized(runtime) {
    	try {
    		runtime.wait(delayMs);
    	} catch(InterruptedException e) {}
    }
}

/**
 * Tears down any earlier threads, then requires an enabled adapter (111 if there is none, 114 if
 * it is disabled) and exactly one bonded device with a listed name (113 if there are several, 112
 * if none). It connects in Connect_Thread and polls every 50 ms, 149 times or about 7.5 s,
 * returning 0 once the thread has ended with a socket, or 111 on failure or timeout.
 */
private synchronized int connect() {	
	
	Log.i("BlueToothlib","Bluetooth connect Start");	
	//Reset Socket
	if(m_ConnectThread != null){
		Log.i("BlueToothlib", "m_ConnectThread Not Null");
		m_ConnectThread.cancel();
		m_ConnectThread = null;
	}
	
	if(mConnectedThread != null){
		Log.i("BlueToothlib", "mConnectedThread Not Null");
		// The thread is interrupted and the loop flag cleared first, then there is a 100 ms wait
		// before the streams close; closing makes a blocked read throw, which ends the reader.
		mConnectedThread.interrupt();
		m_IsConnected = false;
		SystemClock.sleep(100);	
		mConnectedThread.cancel();
		mConnectedThread = null;
	}
	
	//Get Bluetooth Adapter
	m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
    if(m_BtAdapter == null){ //can't get bluetooth adapter
    	Log.e("BlueToothlib", "m_BtAdapter Null");
    	return 111;
    }
    if(!m_BtAdapter.isEnabled()){ // m_BtAdapter is disable
    	Log.e("BlueToothlib", "Bluetooth is disable...trun on bluetooth."); 
    	return 114;
    }
    
	boolean bDv350 = false;
    int paired_device = 0;
    
    Log.i("BlueToothlib", "Paired Check Start"); 								
    
    m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
    // This first pass only counts matching devices; the second pass below connects to the first
    // match.
    Set<BluetoothDevice> pairedDevices = m_BtAdapter.getBondedDevices();
    if(pairedDevices.size() > 0){						
		for(BluetoothDevice device : pairedDevices){	
			if(device.getName() != null && (device.getName().equals("Seoro") || device.getName().equals("SEORO") || 
			   device.getName().equals("CHARGE") || device.getName().equals("SH2000") || 
			   device.getName().equals("KR3200") || device.getName().equals("PSDv3b") || 
			   device.getName().equals("Mobile") || device.getName().equals("KIS2000"))
 			)
			{
				Log.i("BlueToothlib", "Paired Check" + Integer.toString(paired_device));
				paired_device++;
				bDv350 = true;
			} 
		} 
	}
	else{
		Log.e("BlueToothlib", "no Paired Printer");
		//Can't find Paired Devices
	}
    Log.i("BlueToothlib", "Paired Check End");
    
    if(paired_device > 1) return 113;
    else if(!bDv350) return 112;	
    
    pairedDevices = m_BtAdapter.getBondedDevices();
	if(pairedDevices.size() > 0){						
		for(BluetoothDevice device : pairedDevices){	
			if(device.getName() != null && (device.getName().equals("Seoro") || device.getName().equals("SEORO") ||
			   device.getName().equals("CHARGE") || device.getName().equals("SH2000") || 
			   device.getName().equals("KR3200") || device.getName().equals("PSDv3b") || 
			   device.getName().equals("Mobile") || device.getName().equals("KIS2000"))
			)
			{  
				Log.e("BlueToothlib", "Bluetooth ConnectThread new ConnectThread(device)...");
				// The constructor already creates the socket and stores it in m_BtSocket; run then
				// connects it and sets it to null on failure.
				m_ConnectThread = new Connect_Thread(device);	
				m_ConnectThread.setDaemon(true);
				m_ConnectThread.start(); //connect start
				
				for(int i=1; i<150; i++){
				  SystemClock.sleep(50);				  	
				  // A finished thread with a socket means the connect call returned; a finished
				  // thread with a null socket means it failed.
				  if(!m_ConnectThread.isAlive() && m_BtSocket != null){//connect completed
					Log.i("BlueToothlib", "Bluetooth connect Try : " + Integer.toString(i));	
					Log.i("BlueToothlib", "Bluetooth connect success");
				 	
					mConnectedThread = new Connected_Thread(m_BtSocket);
					mConnectedThread.setDaemon(true);
					// m_IsConnected must be true before start, or the reader's loop would exit at
					// once.
					m_IsConnected = true;
					mConnectedThread.start();

					m_boConnect = true;
				   
					return 0;
				  }
				  else if(!m_ConnectThread.isAlive() && m_BtSocket == null){ //connect failed
					Log.e("BlueToothlib", "Bluetooth connect exception");
					return 111;
				  } 
				}//end for-timeout
				Log.e("BlueToothlib", "Bluetooth connect timeout");
				if(m_ConnectThread != null){
					m_ConnectThread.cancel();
					m_ConnectThread = null;
				}
				return 111;
			}//end if Get Device Name
		}//end for 
	}//end if Get Paired Devices
    
    Log.e("BlueToothlib", "Bluetooth does not exist");		
	return 111;		
}

/**
 * Delegates to the reader thread's write and returns 0 or 1; mConnectedThread must be non-null, so
 * this needs a live connection.
 */
private synchronized int writeBytes(byte[] b) {
	return mConnectedThread.write(b);
}
/**
 * Sends the 3-byte request 10 04 04 and waits up to 20 × 100 ms for the reader to store a one-byte
 * reply: 18 gives 0 and 126 gives 203. A failed write, a timeout or any other byte gives 111; any
 * other byte keeps the loop waiting until time runs out.
 */
private int queryPrinterStatus() {	 
	byte[] cmd = new byte[3];

	for (int i=0; i<30; i++)
		stsBuffer[i] = -1;
	try {
		Thread.sleep(100);
	} catch (InterruptedException e) {
		e.printStackTrace();
	} 
	
	// The flags are set before the write, so a reply that arrives during the write is still routed
	// to stsBuffer.
	m_endCheckingReadStatus = false;
	m_fTimeOut = false;
	m_IsCheckReadStatus = true;
    
	cmd[0] = (byte) 0x10;
	cmd[1] = (byte) 0x04;
	cmd[2] = (byte) 0x04;
	int sts = mConnectedThread.write(cmd);
    if (sts != 1)
	{
		for (int i=0; i<20; i++)
		{ //wait reply
			if (m_endCheckingReadStatus){
				if (stsBuffer[0] == 18){
					m_IsCheckReadStatus = false;	
					m_endCheckingReadStatus = false;
					return 0;
				}
				else if (stsBuffer[0] == 126){
					m_IsCheckReadStatus = false;	
					m_endCheckingReadStatus = false;
					return 203;
				}
			}
			SystemClock.sleep(100);
		}
	}
	else{
		return 111;
	}
	return 111; // no valid reply in time
}

// Sends a random challenge byte and checks the printer's reply against the expected answer
private int queryRandomStatus() {
	int i, j, m;
	Random random = null;

	for (i=0; i<30; i++)
		stsBuffer[i] = -1;
	try {
		Thread.sleep(100);
	} catch (InterruptedException e) {
		e.printStackTrace();
	}    

	random = new Random();
	j = 1;
	m = 0;
	// random.nextInt() % 127 ranges from -126 to 126, so the loop retries until m falls between 33
	// and 126.
	while (j != 0) {
		m = random.nextInt() % 127;
		if (m > 32 && m < 127)
			j = 0;
	}
	
	byte[] cmd = {16, 4, (byte)m};
	m_endCheckingReadStatus = false; // set before the write, so a quick reply is not missed
	m_IsCheckReadStatus = true;
				
	int sts = mConnectedThread.write(cmd);
	// On a failed write, sts is 1 and is returned as it is; otherwise up to 2 s are spent waiting
	// for a reply.
	if (sts == 0){
		m_bCompareReg = false;
		m_fTimeOut = false;
		for (i=0; i<20 && !m_endCheckingReadStatus; i++){
			SystemClock.sleep(100);
		}
		if (!m_endCheckingReadStatus) return 1;

		// Each challenge value has one table entry for the expected first reply byte, and the
		// check passes only when stsBuffer[0] fits that entry. Returns 0 on a match and 1 on a
		// mismatch or timeout.
		switch (m)
		{
		 case 32: if (stsBuffer[0] == 76) m_bCompareReg = true; break;
		 case 33: if (stsBuffer[0] == 51) m_bCompareReg = true; break;
		 case 34: if (stsBuffer[0] == 90) m_bCompareReg = true; break;
		 case 35: if (stsBuffer[0] == 109) m_bCompareReg = true; break;
		 case 36: if (stsBuffer[0] == 99) m_bCompareReg = true; break;
		 case 37: if (stsBuffer[0] == 64) m_bCompareReg = true; break;
		 case 38: if (stsBuffer[0] == 120) m_bCompareReg = true; break;
		 case 39: if (stsBuffer[0] == 86) m_bCompareReg = true; break;
		 case 40: if (stsBuffer[0] == 50) m_bCompareReg = true; break;
		 case 41: if (stsBuffer[0] == 75) m_bCompareReg = true; break;
		 case 42: if (stsBuffer[0] == 114) m_bCompareReg = true; break;
		 case 43: if (stsBuffer[0] == 60) m_bCompareReg = true; break;
		 case 44: if (stsBuffer[0] == 55) m_bCompareReg = true; break;
		 case 45: if (stsBuffer[0] == 66) m_bCompareReg = true; break;
		 case 46: if (stsBuffer[0] == 121) m_bCompareReg = true; break;
		 case 47: if (stsBuffer[0] == 57) m_bCompareReg = true; break;
		 case 48: if (stsBuffer[0] == 98) m_bCompareReg = true; break;
		 case 49: if (stsBuffer[0] == 80) m_bCompareReg = true; break;
		 case 50: if (stsBuffer[0] == 43) m_bCompareReg = true; break;
		 case 51: if (stsBuffer[0] == 85) m_bCompareReg = true; break;
		 case 52: if (stsBuffer[0] == 71) m_bCompareReg = true; break;
		 case 53: if (stsBuffer[0] == 92) m_bCompareReg = true; break;
		 case 54: if (stsBuffer[0] == 6) m_bCompareReg = true; break;
		 case 55: if (stsBuffer[0] == 122) m_bCompareReg = true; break;
		 case 56: if (stsBuffer[0] == 103) m_bCompareReg = true; break;
		 case 57: if (stsBuffer[0] == 118) m_bCompareReg = true; break;
		 case 58: if (stsBuffer[0] == 65) m_bCompareReg = true; break;
		 case 59: if (stsBuffer[0] == 82) m_bCompareReg = true; break;
		 case 60: if (stsBuffer[0] == 78) m_bCompareReg = true; break;
		 case 61: if (stsBuffer[0] == 34) m_bCompareReg = true; break;
		 case 62: if (stsBuffer[0] == 123) m_bCompareReg = true; break;
		 case 63: if (stsBuffer[0] == 100) m_bCompareReg = true; break;
		 case 64: if (stsBuffer[0] == 70) m_bCompareReg = true; break;
		 case 65: if (stsBuffer[0] == 52) m_bCompareReg = true; break;
		 case 66: if (stsBuffer[0] == 37) m_bCompareReg = true; break;
		 case 67: if (stsBuffer[0] == 102) m_bCompareReg = true; break;
		 case 68: if (stsBuffer[0] == 95) m_bCompareReg = true; break;
		 case 69: if (stsBuffer[0] == 32) m_bCompareReg = true; break;
		 case 70: if (stsBuffer[0] == 116) m_bCompareReg = true; break;
		 case 71: if (stsBuffer[0] == 7) m_bCompareReg = true; break;
		 case 72: if (stsBuffer[0] == 74) m_bCompareReg = true; break;
		 case 73: if (stsBuffer[0] == 125) m_bCompareReg = true; break;
		 case 74: if (stsBuffer[0] == 107) m_bCompareReg = true; break;
		 case 75: if (stsBuffer[0] == 124) m_bCompareReg = true; break;
		 case 76: if (stsBuffer[0] == 87) m_bCompareReg = true; break;
		 case 77: if (stsBuffer[0] == 111) m_bCompareReg = true; break;
		 case 78: if (stsBuffer[0] == 40) m_bCompareReg = true; break;
		 case 79: if (stsBuffer[0] == 108) m_bCompareReg = true; break;
		 case 80: if (stsBuffer[0] == 58) m_bCompareReg = true; break;
		 case 81: if (stsBuffer[0] == 44) m_bCompareReg = true; break;
		 case 82: if (stsBuffer[0] == 94) m_bCompareReg = true; break;
		 case 83: if (stsBuffer[0] == 97) m_bCompareReg = true; break;
		 case 84: if (stsBuffer[0] == 42) m_bCompareReg = true; break;
		 case 85: if (stsBuffer[0] == 89) m_bCompareReg = true; break;
		 case 86: if (stsBuffer[0] == 62) m_bCompareReg = true; break;
		 case 87: if (stsBuffer[0] == 49) m_bCompareReg = true; break;
		 case 88: if (stsBuffer[0] == 106) m_bCompareReg = true; break;
		 case 89: if (stsBuffer[0] == 81) m_bCompareReg = true; break;
		 case 90: if (stsBuffer[0] == 33) m_bCompareReg = true; break;
		 case 91: if (stsBuffer[0] == 54) m_bCompareReg = true; break;
		 case 92: if (stsBuffer[0] == 67) m_bCompareReg = true; break;
		 case 93: if (stsBuffer[0] == 126) m_bCompareReg = true; break;
		 case 94: if (stsBuffer[0] == 47) m_bCompareReg = true; break;
		 case 95: if (stsBuffer[0] == 113) m_bCompareReg = true; break;
		 case 96: if (stsBuffer[0] == 84) m_bCompareReg = true; break;
		 case 97: if (stsBuffer[0] == 105) m_bCompareReg = true; break;
		 case 98: if (stsBuffer[0] == 69) m_bCompareReg = true; break;
		 case 99: if (stsBuffer[0] == 36) m_bCompareReg = true; break;
		 case 100: if (stsBuffer[0] == 115) m_bCompareReg = true; break;
		 case 101: if (stsBuffer[0] == 104) m_bCompareReg = true; break;
		 case 102: m_bCompareReg = true; break;
		 case 103: if (stsBuffer[0] == 117) m_bCompareReg = true; break;
		 case 104: if (stsBuffer[0] == 38) m_bCompareReg = true; break;
		 case 105: if (stsBuffer[0] == 127) m_bCompareReg = true; break;
		 case 106: if (stsBuffer[0] == 119) m_bCompareReg = true; break;
		 case 107: if (stsBuffer[0] == 112) m_bCompareReg = true; break;
		 case 108: if (stsBuffer[0] == 39) m_bCompareReg = true; break;
		 case 109: if (stsBuffer[0] == 83) m_bCompareReg = true; break;
		 case 110: if (stsBuffer[0] == 56) m_bCompareReg = true; break;
		 case 111: if (stsBuffer[0] == 101) m_bCompareReg = true; break;
		 case 112: if (stsBuffer[0] == 35) m_bCompareReg = true; break;
		 case 113: if (stsBuffer[0] == 79) m_bCompareReg = true; break;
		 case 114: if (stsBuffer[0] == 63) m_bCompareReg = true; break;
		 case 115: if (stsBuffer[0] == 77) m_bCompareReg = true; break;
		 case 116: if (stsBuffer[0] == 53) m_bCompareReg = true; break;
		 case 117: if (stsBuffer[0] == 72) m_bCompareReg = true; break;
		 case 118: if (stsBuffer[0] == 93) m_bCompareReg = true; break;
		 case 119: if (stsBuffer[0] == 68) m_bCompareReg = true; break;
		 case 120: if (stsBuffer[0] == 110) m_bCompareReg = true; break;
		 case 121: if (stsBuffer[0] == 91) m_bCompareReg = true; break;
		 case 122: if (stsBuffer[0] == 48) m_bCompareReg = true; break;
		 case 123: if (stsBuffer[0] == 45) m_bCompareReg = true; break;
		 case 124: if (stsBuffer[0] == 61) m_bCompareReg = true; break;
		 case 125: if (stsBuffer[0] == 73) m_bCompareReg = true; break;
		 case 126: if (stsBuffer[0] == 88) m_bCompareReg = true; break;
		 case 127: if (stsBuffer[0] == 41) m_bCompareReg = true; break;
		 default: break;
		}
		if (m_bCompareReg) return 0;
		return 1;
	}
			
	return sts;
}

/**
 * Does nothing unless connected. Pauses about 1.2 s, then stops the reader (flag, 100 ms wait,
 * closing streams and socket) before the connector, whose cancel then finds the socket already
 * null.
 */
public void ClosePort() {
	Log.i("BlueToothlib", "Bluetooth ClosePort");
	if(m_boConnect)
	{
		Log.i("BlueToothlib", "Bluetooth disconnect Start ");	
	    waitBriefly(100);
		SystemClock.sleep(1000);
	    if(mConnectedThread != null){
			mConnectedThread.interrupt();
			m_IsConnected = false;
			waitBriefly(100);	
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		if(m_ConnectThread != null){
			m_ConnectThread.interrupt();
			waitBriefly(100);	
			m_ConnectThread.cancel();
			m_ConnectThread = null;
		}
	 	waitBriefly(100);
		Log.i("BlueToothlib", "Bluetooth disconnect End ");
	}
}

/**
 * Returns 101 when not connected.
 */
public int DoPrinting(String data) {
	if(m_boConnect == false) return 101;	
	return printText(data);
}

/**
 * Hands over the buffered text only when the reader has marked it complete, then clears the text
 * and both flags so each text is returned once; otherwise it returns an empty string and leaves
 * partial text in place.
 */
public String GetCRData() {
	String sReturn = "";
	if (m_isCompleteReadCard && m_GetCardDataEnd)
	{
		Log.i("BlueToothlib", "Bluetooth Msr Data Read");
		sReturn = sReturn + m_computeOutputBuffer;
		m_computeOutputBuffer = "";
		m_isCompleteReadCard = false;
		m_GetCardDataEnd = false;
	}
	return sReturn;
}

/**
 * Returns 115 if already connected, and connect's codes otherwise.
 */
public int InitPort() {
	if(m_boConnect == true) return 115;		
	return connect();
}

public int PrintBarCode(String data, long symbologyID, long height, long width, long alignment, long hri) {
	if(m_boConnect == false) return 101;
	return printBarcodeCommand(data, symbologyID, height, width, alignment, hri);
}

/**
 * Decodes the image file, converts it to a one-bit raster command framed by alignment commands,
 * and sends it, in chunks when m_iCurPrtType is 1. Returns 101 when not connected or when the
 * image has fewer than 7 pixels, and 106 when the file cannot be decoded.
 */
public int PrintBitMap(String filePath, int alignMode) {
	if(m_boConnect == false) return 101;
	Log.i("BlueToothlib", "Bluetooth PrintBitmap Start");
	
	int errChk = 0;
	byte[] printBuffer = null;
	int printBufferIndex = 0;
	long lSize = 0;
	long lWidth = 0;	
	Bitmap bmp = null;
		
	bmp = BitmapFactory.decodeFile(filePath); 			
	if(bmp == null){ 
		Log.e("BlueToothlib", "Bluetooth PrintBitmap null");	
		return 106; 
	}	
	
	lSize = bmp.getWidth() * bmp.getHeight();
	lSize = lSize / 7;	
	
	if(lSize <= 0){ 
		Log.e("BlueToothlib", "Bluetooth PrintBitmap size under");
		return 101; 
	}
	Log.i("BlueToothlib", "Bluetooth PrintBitmap size : " + lSize);
	
	// One byte per 8 pixels in each row, rounded up; e.g. a 100 × 300 image needs 13 × 300 bytes,
	// 3914 in all.
	printBuffer = new byte[14 + (bmp.getWidth() + 7) / 8 * bmp.getHeight()]; // alignment 3 + header 8 + raster + alignment 3
	
	/* printer alignment */
	if(alignMode == -1){	
		// alignMode -1 and any unrecognised value select 0x0, -2 selects 0x1, and -3 selects 0x2.
		printBuffer[0] = 0x1b;
		printBuffer[1] = (byte) 0x61;
		printBuffer[2] = (byte) 0x0;
	}else if(alignMode == -2){	
		printBuffer[0] = 0x1b;
		printBuffer[1] = (byte) 0x61;
		printBuffer[2] = (byte) 0x1;
	} 
	else if(alignMode == -3){
		printBuffer[0] = 0x1b;
		printBuffer[1] = (byte) 0x61;
		printBuffer[2] = (byte) 0x2;
	}else{
	    printBuffer[0] = 0x1b;
	    printBuffer[1] = (byte) 0x61;
	    printBuffer[2] = (byte) 0x0;
	}
	printBufferIndex = 3;			
	
	// Bytes per row, rounded up: a width of 100 gives 12 plus 1 = 13.
	lWidth = bmp.getWidth();
	lWidth = lWidth / 8;
	if((bmp.getWidth() % 8) != 0){
		lWidth++;
	}
	
	printBuffer[printBufferIndex++] = (byte) 0x1d;
	printBuffer[printBufferIndex++] = (byte) 0x76;
	printBuffer[printBufferIndex++] = (byte) 0x30;
	printBuffer[printBufferIndex++] = (byte) 0x0;
	// Width and height are sent low byte first; a height of 300 is sent as 44, 1.
	printBuffer[printBufferIndex++] = (byte) (lWidth & 0xff);
	printBuffer[printBufferIndex++] = (byte) ((lWidth / 256) & 0xff);
	printBuffer[printBufferIndex++] = (byte) (bmp.getHeight() & 0xff);
	printBuffer[printBufferIndex++] = (byte) ((bmp.getHeight() / 256) & 0xff);
	
	
	// printBuffer[0] holds 0x1b on every alignment branch, so this block always runs.
	if(printBuffer[0] > 0){
		int avgRGB = 0;
		int avgR = 0;
		int avgG = 0;
		int avgB = 0;
		int avgA = 0;
		int chkCnt = 0;
		// Each pixel becomes one bit, most significant bit first within its byte: a pixel whose
		// red, green and blue all exceed 0x7f gives 0, and any other pixel gives 1. Alpha is
		// masked off.
		for(int h=0; h<bmp.getHeight(); h++){
			chkCnt = 0;
			for(int w=0; w<bmp.getWidth(); w++){
				avgRGB = bmp.getPixel(w, h);
				avgR = (avgRGB & 0x00FF0000) >> 16;
				avgG = (avgRGB & 0x0000FF00) >> 8;
				avgB = (avgRGB & 0x000000FF);
				avgA = 1;
				if(avgR > 0x7f)
				{
					if(avgG > 0x7f)
					{
						if(avgB > 0x7f){
							avgA = 0; 
						}
					} 
				}  
			    // Bits within a byte never overlap, so adding the shifted bit to the byte acts as
			    // OR; pixel w = 10 sets bit 5, value 0x20.
			    lSize = (byte)((avgA << (byte)(7 - (byte)(w%8))) + printBuffer[printBufferIndex]);
			    printBuffer[printBufferIndex] = (byte) lSize;
			    
				// chkCnt counts bits in the current byte and moves on after 8. A partly filled
				// byte at the end of a row is stepped past below, so every row starts on a byte
				// boundary.
				if(chkCnt == 7){
					chkCnt = 0;
			    	printBufferIndex++;	
				}
				else{
					chkCnt++;
				}
			}
			if(chkCnt != 0){
				printBufferIndex++;
			}
		}
		// The closing 1b 61 00 fills the last three of the 14 extra bytes, so the buffer ends
		// exactly full.
		printBuffer[printBufferIndex++] = 0x1b;
		printBuffer[printBufferIndex++] = (byte) 0x61;
		printBuffer[printBufferIndex++] = (byte) 0x0;
	}
    /* Print Set */
    if(queryRandomStatus() == 0) { 
		int retval = queryPrinterStatus();
    	if (retval != 0) return retval;
		Log.i("BlueToothlib","Bluetooth PrintBitmap......1");
		// Printer type 1 gets the bitmap in 512-byte chunks with pauses; other types get it in one
		// write.
		if(m_iCurPrtType == 1){
			retval = writeChunked(printBuffer);
	    	if (retval != 0) return retval;
		}
		else{
			retval = writeBytes(printBuffer);
	    	if (retval != 0) return retval;
		}
	}
	else if(queryRandomStatus() == 0) { 
		int retval = queryPrinterStatus();
    	if (retval != 0) return retval;
		Log.i("BlueToothlib","Bluetooth PrintBitmap......2");
		if(m_iCurPrtType == 1){
			retval = writeChunked(printBuffer);
	    	if (retval != 0) return retval;
		}
		else{
			retval = writeBytes(printBuffer);
	    	if (retval != 0) return retval;
		}		
	}	
	else{
		Log.i("BlueToothlib","Bluetooth PrintBitmap Fail");
		return 111;
    }
    return errChk;
}  

/**
 * Clears the buffered text but not the completion flags.
 */
public void ResetCRData() {
	m_computeOutputBuffer = "";
}


/**
 * Handles socket setup: the constructor records the device and creates the RFCOMM socket for
 * SPP_UUID in the shared m_BtSocket, run performs the blocking connect, and cancel closes the
 * socket and sets it to null.
 */
private class Connect_Thread extends Thread {
	public Connect_Thread(BluetoothDevice device) {		 	
		m_BtDevice = device;
		BluetoothSocket tmp = null;		
		Log.i("BlueToothlib", "Bluetooth ConnectThread ..");						 
		try {				 
			tmp = m_BtDevice.createRfcommSocketToServiceRecord(SPP_UUID);
			Log.i("BlueToothlib", "Bluetooth Connection try");						 
		} catch(IOException e) {			 
			e.printStackTrace();	
			Log.e("BlueToothlib", "Bluetooth Connecttion fail");	
		} 
		// If creation threw, m_BtSocket is null; run's connect then throws NullPointerException,
		// which still ends the thread with a null socket, so connect returns 111.
		m_BtSocket = tmp;		
	}		 
	public void cancel() {			 
		try {
			Log.i("BlueToothlib", "ConnectThread close socket");	
			if(m_BtSocket != null){
				m_BtSocket.close();
				m_BtSocket = null;
			}
		} 
		catch (IOException e) {			 
			e.printStackTrace();		 
		} 
	}		 
	public void run() {
		m_BtAdapter.cancelDiscovery();	
		
		try {		 
			Log.i("BlueToothlib", "BlueToothlib connect  bluetooth socket");
			m_BtSocket.connect();
		} catch (IOException e){			 
			e.printStackTrace();			 
			// On failure the socket is closed and set to null, which is how connect's polling loop
			// tells failure from success.
			try{
				if(m_BtSocket != null){
					m_BtSocket.close();
					m_BtSocket = null;
				}
			} 
			catch(IOException e1){
				e1.printStackTrace();
			}		 
			Log.e("BlueToothlib", "BlueToothlib connection errors");	
			return;
		}		 
		Log.i("BlueToothlib", "BlueToothlib connection complete.");		
	}	 
}

/**
 * Runs for the lifetime of a connection: it takes the socket's streams into the shared fields, its
 * run loop reads incoming data, and write sends bytes for every print and query call.
 */
private class Connected_Thread extends Thread {
	public Connected_Thread(BluetoothSocket socket) {		 
		InputStream tmpIn = null;			 
		OutputStream tmpOut = null;			 
		Log.i("BlueToothlib", "ConnectedThread_Start");					 
		try {				 
			tmpIn = socket.getInputStream();				 
			tmpOut = socket.getOutputStream();						 
		} catch (IOException e) {				 
			e.printStackTrace();						 
		}					 
		m_InStream = tmpIn;				 
		m_OutStream = tmpOut;	
	}		
	public void cancel() {
		
		Log.i("BlueToothlib", "Bluetooth close socket");
		// Also clears m_boConnect, so after cancel the public print calls return 101 and InitPort
		// can connect again.
		m_boConnect = false;
		m_IsConnected = false;
		try {					
			if(m_InStream != null){	
				Log.i("BlueToothlib", "Bluetooth m_InStream close");
				m_InStream.close();
				m_InStream = null;
			}			 
		} catch (IOException e) {				 
			e.printStackTrace();			 
		}			 
		try {							 
			if(m_OutStream != null){					
				Log.i("BlueToothlib", "Bluetooth m_OutStream close");
				m_OutStream.close();				
				m_OutStream = null;				
			}									 
		} catch (IOException e) {									 
			e.printStackTrace();								 
		}				 
		try{					 
			if(m_BtSocket != null){					
				Log.i("BlueToothlib", "Bluetooth m_BtSocket close");
				m_BtSocket.close();					
				m_BtSocket = null;					
			}										 
		} catch (IOException e) {					
			e.printStackTrace();									 
		}			 
	}		
	public void run() {
		 //buffer store
		byte[] buffer = new byte[255]; 	
		// Reads at most 50 bytes at a time into the 255-byte buffer.
		int len = 50;		 
		int strlen = 0;				
		while (m_IsConnected) { 
			try {
				Log.i("BlueToothlib", "Bluetooth Status Check");
				strlen = m_InStream.read(buffer, 0, len);
				if(m_IsCheckReadStatus)
				{					
					// In status mode, only a read of exactly one non-zero byte counts as a reply;
					// longer reads and zero bytes are ignored.
					if(strlen == 1) 
					{
						if(buffer[0] != 0)
						{
							stsBuffer[0] = buffer[0];
							m_endCheckingReadStatus = true;
						}
					}
				}
				else if(!m_IsCheckReadStatus)
				{
					// Outside status mode, the bytes are decoded with the platform default charset
					// and appended to any earlier text.
					m_computeOutputBuffer += new String(buffer, 0, strlen);
    				int i = 0;
    				int semicolon = 0;
    				int question = 0;
    					StringBuffer sbuff = new StringBuffer();
    					Log.i("BlueToothlib", m_computeOutputBuffer);
    				// Keeps the text from the first ';' up to and including the first '?' and
    				// discards the rest; e.g. "xx;1234?zz" becomes ";1234?" with m_GetCardDataEnd
    				// set. Text with no ';' is dropped, so data counts only once a ';' has
    				// arrived.
    				while(i < m_computeOutputBuffer.length()) 
    				{
    					if (m_computeOutputBuffer.charAt(i) == ';') semicolon = 1;
    					if (m_computeOutputBuffer.charAt(i) == '?') question = 1; 						
    					if (semicolon == 1) 	sbuff.append(m_computeOutputBuffer.charAt(i));
    					if (question == 1) 
    					{
    						m_GetCardDataEnd = true;
    						// Setting i past the end stops the scan at the first '?'.
    						i = m_computeOutputBuffer.length()+1; 
    					}
    					i++;
    				}
    				m_computeOutputBuffer = sbuff.toString();						
					// The text counts as complete only above 12 characters, including the ';' and
					// '?'.
					if(m_computeOutputBuffer.length() > 12 && m_GetCardDataEnd)
					{
						m_isCompleteReadCard = true; 	
					}
				}
			} catch (IOException e) {		
				e.printStackTrace();				
				break; // the link is gone: end this reader
			}			
		}
	}	
		
	/**
	 * Writes and flushes the whole array on the caller's thread; returns 0, or 1 after an
	 * IOException.
	 */
	public int write(byte[] b) {	
		int rtValue = 0;
		try	{ 
			m_OutStream.write(b);	
			m_OutStream.flush();			
		} 
		catch (IOException e) {	
			e.printStackTrace();	
			Log.i("BlueToothlib", "Write IOException..");
			rtValue = 1;
		}
		
		return rtValue;		
	}	
}
}
