package dortatro.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * 네트워크 연결 상태를 체크한다.
 */
public class NetworkConnection
{
    /** 현재 네트워크 연결 상태를 나타낸다. 연결된 상태이면 true, 아니면 false */
    private boolean mIsConnected;

    /**
     * 현재 네트워크 연결 상태를 반환한다.
     * @param context
     * @return mIsConnected
     */
    public boolean isConnected(Context context)
    {
        if (!mIsConnected) Toast.makeText(context, "네트워크 연결이 되어있지 않습니다.", Toast.LENGTH_SHORT).show();

        return mIsConnected;
    }

    /**
     * 네트워크 연결 상태를 설정한다.
     * @param isConnection
     */
    public void setConnection(boolean isConnection)
    {
        mIsConnected = isConnection;
    }

    /**
     * 네트워크 연결 상태를 체크 결과로 반환한다.
     * @param context
     * @return 네트워크 연결 상태. 연결되어있으면 true, 아니면 false
     */
    public boolean getConnection(Context context)
    {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo != null && wifiNetworkInfo.isAvailable() && wifiNetworkInfo.isConnected())
        {
            isConnected = true;
        }
        else
        {
            NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetworkInfo != null && mobileNetworkInfo.isAvailable() && mobileNetworkInfo.isConnected())
            {
               isConnected = true;
            }
        }
        return isConnected;
    }
}
