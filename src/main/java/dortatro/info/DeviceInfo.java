/*
 * Collects identifiers for the device and the running app. setUUID reads the telephony device ID,
 * the SIM serial and the Android ID, replaces any null with an empty string, and combines their
 * hash codes into one UUID. The application version comes separately from the package manager.
 */
package dortatro.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceInfo
{
    private UUID   mUUID;
    private String  mAndroidId;
    private String  mSimSerial;
    private String  mDeviceID;
    private String  mApplicationVersion;
    
	public DeviceInfo()
	{

	}

	public String getAndroidId() {
	    return mAndroidId;
	}
	
	public void setAndroidId(String androidId) {
		mAndroidId = androidId;
	}

	public String getSimSerial() {
	    return mSimSerial;
	}
	
	public void setSimSerial(String simSerial) {
		mSimSerial = simSerial;
	}
	
	public String getDeviceID() {
	    return mDeviceID;
	}
	
	public void setDeviceID(String deviceID) {
		mDeviceID = deviceID;
	}

	public String getUUID() {
	    return mUUID.toString();
	}
	
	/**
	 * Must run before getUUID, which calls toString on mUUID and throws while it is still null.
	 * The telephony calls need the phone-state permission at runtime.
	 */
	public void setUUID(Context context)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		setDeviceID(tm.getDeviceId());

		setSimSerial(tm.getSimSerialNumber());
		setAndroidId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		
		// Empty strings stand in for values the platform does not report, so the hashCode calls
		// below cannot fail on null.
		if(mDeviceID == null) {
			mDeviceID = "";
		}
		if(mSimSerial == null) {
			mSimSerial = "";
		}
		if(mAndroidId == null) {
			mAndroidId = "";
		}
		// The Android ID hash forms the high 64 bits. For the low 64 bits, the device ID hash is
		// shifted into the upper half and ORed with the SIM serial hash.
		mUUID = new UUID(mAndroidId.hashCode(), ((long) mDeviceID.hashCode() << 32) | mSimSerial.hashCode());
	}

	public String getApplicationVersion()
	{
		return mApplicationVersion;
	}
	
	/**
	 * If the package cannot be found, the exception is ignored and the version keeps its previous
	 * value, null at first.
	 */
	public void setApplicationVersion(Context context) 
	{
		try { 
			  PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); 
			  mApplicationVersion = packageInfo.versionName;
	    } 
		catch (PackageManager.NameNotFoundException e) {} 
	}
}
