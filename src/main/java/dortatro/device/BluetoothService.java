/*
 * Manages one outgoing RFCOMM connection to a remote device chosen by address and reports its
 * progress to a Handler. connect() starts a ConnectThread that blocks on the socket connect; on
 * success it hands the socket to a ConnectedThread, which reads in a loop and posts each chunk as
 * MESSAGE_READ. State changes go out as MESSAGE_STATE_CHANGE with the new state in arg1, and
 * optional texts go out as MESSAGE_TOAST. The service lock guards mState and the thread fields,
 * and each worker checks it is still current before changing state, so a cancelled attempt cannot
 * override a newer connect() or stop().
 */
package dortatro.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class BluetoothService {
    private static final String TAG = "BluetoothService";
    /**
     * The standard Serial Port Profile UUID, so the remote device must offer a serial port
     * service.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_TOAST = 4;
    public static final String TOAST = "toast";

    public static final int STATE_NONE = 0; // 아무것도 하지 않는 상태
    /**
     * start() only sets this state; no server socket is opened here.
     */
    public static final int STATE_LISTEN = 1; // 들어오는 연결 기다리기
    public static final int STATE_CONNECTING = 2; // 나가는 연결 시작
    public static final int STATE_CONNECTED = 3; // 원격장치에 연결

    /**
     * Set only after a successful connection, so it is null before the first one and keeps the
     * last device after stop().
     */
    private String mDeviceName;
    private String mDeviceAddress;

    private int mState;
    private Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * When true, start, stop, failure and loss each also post a MESSAGE_TOAST text.
     */
    private boolean mIsShowMsg;

    public BluetoothService(Handler handler) {
        mHandler = handler;
        mIsShowMsg = false;
        mState = STATE_NONE;
    }

    public BluetoothService(Handler handler, boolean isShowMsg) {
        mHandler = handler;
        mIsShowMsg = isShowMsg;
        mState = STATE_NONE;
    }

    /**
     * Closes the sockets of both workers, which makes their blocking connect or read throw, and
     * drops the references; it does not change mState.
     */
    private void resetState() {
        if(mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if(mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void setState(int state) {
        mState = state;
        if(mHandler != null) {
            // arg1 carries the new state and arg2 is always -1.
            mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
        }
    }

    public synchronized int getState() {
        return mState;
    }

    public synchronized void start() {
        resetState();
        setState(STATE_LISTEN);

        if(mIsShowMsg) {
            handlerToast("블루투스 장치 연결시작");
        }
    }

    public synchronized void stop() {
        resetState();
        setState(STATE_NONE);

        if(mIsShowMsg) {
            handlerToast("블루투스 장치 연결종료");
        }
    }

    private synchronized void handlerToast(String msg) {
        if (mHandler != null) {
            Message handlerMsg = mHandler.obtainMessage(MESSAGE_TOAST);
            Bundle bundle = new Bundle();
            // Receivers read the text back from the Bundle under the TOAST key.
            bundle.putString(TOAST, msg);
            handlerMsg.setData(bundle);
            mHandler.sendMessage(handlerMsg);
        }
    }

    /**
     * Only reports; closing the socket and clearing the thread is left to the caller.
     */
    private void connectionFailed() {
        setState(STATE_NONE);

        if(mIsShowMsg) {
            handlerToast("블루투스 장치 연결실패");
        }
    }

    private void connectionLost() {
        setState(STATE_NONE);

        if(mIsShowMsg) {
            handlerToast("블루투스 장치 연결소실");
        }
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * device must be a Bluetooth MAC address string; an invalid one makes getRemoteDevice throw
     * after resetState has already cancelled the old threads.
     */
    public synchronized void connect(String device) {
        resetState();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice btDevice = adapter.getRemoteDevice(device);

        mConnectThread = new ConnectThread(btDevice);
        mConnectThread.start();
        // Because connect() holds the service lock and run() takes the same lock before calling
        // connected(), CONNECTING is always sent before CONNECTED.
        setState(STATE_CONNECTING);
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mSocket;
        private final BluetoothDevice mDevice;

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            mDevice = device;

            try {
                // On failure mSocket stays null and run() reports a failed connection.
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
                Log.e(TAG, "ConnectThread socket not create()", e);
            }
            mSocket = tmp;
        }

        public void run() {
            Log.i(TAG, "ConnectThread run()");
            setName("ConnectThread");
            try {
                // Blocks until connected or failed. cancel() closing the socket from another
                // thread makes it throw. A socket that could not be created fails the same way.
                if(mSocket == null) throw new IOException("socket not created");
                mSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "ConnectThread socket not connected()", e);
                synchronized (BluetoothService.this) {
                    if(mConnectThread != this) return; // stop() 또는 새 connect()가 취소한 시도: 새 상태를 건드리지 않음
                }
                connectionFailed();
                try {
                    if(mSocket != null) mSocket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "ConnectThread socket not close()", e2);
                }
                // Clears mConnectThread, which is still this thread, so the next connect() starts
                // from no threads.
                resetState();
                return;
            }

            // remote device 통신관련 reset
            synchronized (BluetoothService.this) {
                if(mConnectThread != this) return; // stop() 또는 새 connect()가 이미 소켓을 닫음
                // Cleared first so connected() does not cancel this thread and close the socket it
                // is about to hand to the reader.
                mConnectThread = null;
                connected(mSocket, mDevice);
            }
        }

        public void cancel() {
            try {
                if(mSocket != null) mSocket.close();
                Log.i(TAG, "ConnectThread cancel()");
            } catch (IOException e) {
                Log.e(TAG, "ConnectThread cancel() falied", e);
            }
        }

        /**
         * run() calls this holding the service lock. It replaces any existing threads with a reader
         * on the new socket.
         */
        public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
            if(mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }

            if(mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            // The reader now owns the socket; cancelling it closes the connection.
            mConnectedThread = new ConnectedThread(socket);
            mConnectedThread.start();
            mDeviceName = device.getName();
            mDeviceAddress = device.getAddress();
            setState(STATE_CONNECTED);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private final InputStream mInStream;

        public ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            InputStream tmpIn = null;

            try {
                tmpIn = mSocket.getInputStream();
                Log.i(TAG, "ConnectedThread socket created");
            } catch (IOException e) {
                Log.e(TAG, "ConnectedThread socket not created", e);
            }

            mInStream = tmpIn;
        }

        public void run() {
            Log.i(TAG, "ConnectedThread run()");
            setName("ConnectedThread");

            // Every MESSAGE_READ carries its own copy of this array, so the next read cannot overwrite
            // it before the handler decodes it. Only the first arg1 bytes are new.
            byte[] buffer = new byte[1024];
            int bytes;

            while(true) {
                try {
                    // Blocks until data arrives. Any IOException, including the one caused by
                    // cancel() closing the socket, ends the loop. The connection is reported lost
                    // only if this reader is still the current one, not stopped or replaced.
                    bytes = mInStream.read(buffer);
                    if(mHandler != null) {
                        mHandler.obtainMessage(MESSAGE_READ, bytes, -1, buffer.clone()).sendToTarget();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "ConnectedThread run() falied", e);
                    synchronized (BluetoothService.this) {
                        if(mConnectedThread == this) connectionLost();
                    }
                    break;
                }
            }
        }

        public void cancel() {
            try {
                // Closing the socket unblocks the pending read in run(), which then exits its
                // loop.
                mSocket.close();
                mInStream.close();
                Log.i(TAG, "ConnectedThread cancel()");
            } catch (IOException e) {
                Log.e(TAG, "ConnectedThread cancel() falied", e);
            }
        }
    }

}
