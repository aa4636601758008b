/*
 * Checks whether Bluetooth can be used right now and returns true only when the adapter exists and
 * is already enabled. With no adapter it shows a toast; with the adapter off it shows a yes/no
 * dialog whose yes button launches the system enable request.
 */
package dortatro.device;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

/**
 * 블루투스 연결유틸
 *
 */


public class BluetoothConnect {

    /**
     * Kept static so the dialog's click listener can start the enable activity after isServiceable
     * has returned.
     */
    private static Context mContext = null;

    public static boolean isServiceable(Context context) {
        boolean isConnected = false;

        mContext = context;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(context, "블루투스를 지원하지 않습니다.", Toast.LENGTH_LONG).show();
        } else {
            if (! bluetoothAdapter.isEnabled()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("알림");
                alert.setMessage("블루투스 연결이 끊겨 블루투스 장치 사용이 불가능합니다.\n연결 요청하시겠습니까?");
                alert.setPositiveButton("예", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        mContext.startActivity(intent);
                    }

                });
                alert.setNegativeButton("아니오", null);
                alert.show();
            } else {
                isConnected = true;
            }
        }

        // The dialog does not block, so a disabled adapter yields false even if the user later
        // accepts the request.
        return isConnected;
    }

}
