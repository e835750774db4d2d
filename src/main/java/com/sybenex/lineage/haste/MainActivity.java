/*
 * Hosts the Unity player and exposes methods for the game to call: GCM registration, launching
 * another app, saving notification switches, and scheduling or cancelling local-push alarms. Most
 * public methods just post a numbered message to myHandler, whose callback runs the matching
 * process_ or register method on the thread that created the activity. Registration IDs and
 * notification switches share one private preferences file named after this class, which
 * LocalNotificationBroadcastReceiver also reads. The static bForeground and unityActivity fields
 * tell that receiver whether the game is visible.
 */
package com.sybenex.lineage.haste;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends UnityPlayerActivity {
	/** Public Variable **/
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Name of the Unity GameObject that receives OnRegistered and OnAlreadyRegistered; it must be
	 * set before GcmRegisterID is called.
	 */
	public static String UnityGcmGameObjectName;
	/**
	 * Package launched by process_LinkOtherApp, or shown in the store when it is not installed.
	 */
	public static String linkAppPackageName;
	/**
	 * True from onStart, onRestart or onResume until onPause, onStop or onDestroy. The receiver
	 * holds back energy notifications while it is true.
	 */
	public static boolean bForeground = false;
	/**
	 * Sender ID passed to gcm.register, also used to form the upstream address in GcmTestSend.
	 */
	public static String StringSendID;
	public static MainActivity unityActivity;
		
	/**
	 * Staged switch values that reach the preferences file only when SaveLocalSettings runs.
	 */
	public static boolean LocalSetting_NotySystem;
	public static boolean LocalSetting_NotyMana;
	
	/** Private Variable **/
	private static final String LOGTAG = "LineageMobileHaste";
	/**
	 * Key for the versionCode stored next to the registration ID, so that an ID saved before an
	 * app update is discarded.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	public static boolean CanUseGCM = false;
	public static String StringAndroidID = "01234567";
	public static String StringRegID;
	
	GoogleCloudMessaging gcm;
	/**
	 * Set only by GcmRegisterID, and registerInBackground reads it, so registration must start
	 * through that method.
	 */
	Context context;	
	AtomicInteger msgId = new AtomicInteger();	
	SharedPreferences prefs;
	
	AlarmManager m_AM; 
	
	/**
	 * Built during construction on the main thread, so every message is handled there whichever
	 * thread sent it. The what values 0 to 4 select registration, link, save, schedule and cancel.
	 */
	Handler myHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					registerInBackground();
					break;
					
				case 1:
					process_LinkOtherApp();
					break;
					
				case 2:
					process_SaveLocalSettings();
					break;
					
				case 3:
					process_MakeLocalPush(msg.getData());
					break;
					
				case 4:
					process_ClearLocalPush(msg.getData());
					break;
					
				default:
					break;
			}
			
			return false;
		}
	});
	
	/** Override **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		unityActivity = this;
		super.onCreate(savedInstanceState);
		// Rechecked on every onResume; GcmRegisterID does nothing while this is false.
		CanUseGCM = checkPlayServices();
		m_AM = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		StringAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}	
	@Override
	protected void onStart(){
		super.onStart();
		MainActivity.bForeground = true;
	}
	@Override
	protected void onRestart(){
		super.onRestart();
		MainActivity.bForeground = true;
	}
    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.bForeground = true;
        CanUseGCM = checkPlayServices();
    }
    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.bForeground = false;
    }
    @Override
    protected void onStop() {
        super.onStop();
        MainActivity.bForeground = false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainActivity.bForeground = false;
    }
		
	/** Private functions **/
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS)
			return true;
		else
			return false;
	}

	/**
	 * Returns the stored ID, or an empty string when no ID is stored or it was saved under another
	 * versionCode. For example, stored 5 with current 6 gives an empty string, which triggers a
	 * fresh registration.
	 */
	private String getRegistrationId(Context context) {

		SharedPreferences prefs = getGCMPreferences(context);

		String registrationId = prefs.getString(PROPERTY_REG_ID, "");

		if (registrationId.isEmpty()) {
			return "";
		}
		else {
			// The Integer.MIN_VALUE default makes an ID stored without a version differ from any
			// ordinary version code, so it counts as stale.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);			
			if (registeredVersion != currentVersion) {
				return "";
			}
		}

		return registrationId;
	}
	
	/**
	 * The context argument is ignored. This activity's own preferences file, named after the
	 * class, is always used, and it is the same file the receiver reads.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * NameNotFoundException is rethrown unchecked because the app is querying its own package.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * gcm.register blocks on the network, so it runs in an AsyncTask. On IOException nothing is
	 * stored and Unity gets no callback.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					StringRegID = gcm.register(StringSendID);
					msg = "Device registered, registration ID=" + StringRegID;

					// Unity is notified first; the ID and the current versionCode are then saved
					// so the next launch can reuse them.
					sendRegistrationIdToBackend();
					storeRegistrationId(context, StringRegID);

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute();
	}
	
	private void sendRegistrationIdToBackend() {
		UnityPlayer.UnitySendMessage(UnityGcmGameObjectName, "OnRegistered",StringRegID);
	}
	
	private void storeRegistrationId(Context context, String regId) {
		SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}	
	
	/** Public functions **/
	public void GcmRegisterID() {
		// When Play Services is unavailable nothing happens, and Unity receives no callback.
		if (CanUseGCM) {	
			gcm = GoogleCloudMessaging.getInstance(this);		
			context = getApplicationContext();
												
			StringRegID = getRegistrationId(context);
			// An empty result means there is no valid cached ID, so registration is handed to the
			// handler (what 0). Otherwise the cached ID goes straight to Unity.
			if (StringRegID.isEmpty()) {
				myHandler.sendEmptyMessage(0);
			} 
			else {
				UnityPlayer.UnitySendMessage(UnityGcmGameObjectName, "OnAlreadyRegistered", StringRegID);
			}
		}
	}

	/**
	 * Needs gcm to have been set by GcmRegisterID. Each call takes the next message ID from msgId:
	 * 1, 2, 3 and so on.
	 */
	public void GcmTestSend() {
		
		Bundle data = new Bundle();
		data.putString("my_message", "Hello World");
		data.putString("my_action","com.google.android.gcm.demo.app.ECHO_NOW");
		
		String id = Integer.toString(msgId.incrementAndGet());
		try {
			gcm.send(StringSendID + "@gcm.googleapis.com", id, data);
		} catch (IOException e) {
			Log.e(LOGTAG, e.getMessage());
		}
		Log.i(LOGTAG, "GcmTestSend() Finished");
	}
		
	public void LinkOtherApp()
	{
		myHandler.sendEmptyMessage(1);
	}
		
	private void process_LinkOtherApp()
	{
		Intent LaunchIntent = unityActivity.getPackageManager().getLaunchIntentForPackage(linkAppPackageName);
		if (LaunchIntent != null) {
			LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(LaunchIntent);
		} 
		else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("market://details?id=" + linkAppPackageName));
			startActivity(intent);
		}
	}
	
	
	public void SaveLocalSettings()
	{
		myHandler.sendEmptyMessage(2);
	}
		
	/**
	 * Writes the staged LocalSetting_ values to the keys LocalNotificationBroadcastReceiver reads;
	 * commit writes them synchronously.
	 */
	private void process_SaveLocalSettings() {
		SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("localsetting_NotySystem", LocalSetting_NotySystem);
		editor.putBoolean("localsetting_NotyMana", LocalSetting_NotyMana);
		editor.commit();
	}

	
	/**
	 * lMilliSeconds is a delay from now, not an absolute time. The bundle keys must match the ones
	 * read in process_MakeLocalPush.
	 */
	public void MakeLocalPush(int nRequestCode, String strMsg, long lMilliSeconds)
	{	
		Message msg = new Message();
		msg.what = 3;
		Bundle bundleData = new Bundle();
		bundleData.putInt("nRequestCode",nRequestCode);
		bundleData.putString("strMsg", strMsg);
		bundleData.putLong("lMilliSeconds", lMilliSeconds);
		msg.setData(bundleData);
		myHandler.sendMessage(msg);
	}
	
	public void ClearLocalPush(int nRequestCode)
	{
		Message msg = new Message();
		msg.what = 4;
		Bundle bundleData = new Bundle();
		bundleData.putInt("nRequestCode",nRequestCode);
		msg.setData(bundleData);
		myHandler.sendMessage(msg);
	}
	
	void process_MakeLocalPush(Bundle bundleData)
	{
		Intent intent = new Intent(this, LocalNotificationBroadcastReceiver.class); 
		intent.putExtra("message", bundleData.getString("strMsg"));
		intent.putExtra("requestCode", bundleData.getInt("nRequestCode"));
		// The request code is also the PendingIntent request code, so each code owns one alarm.
		// Scheduling the same code again replaces the earlier alarm and, through
		// FLAG_UPDATE_CURRENT, its message.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, bundleData.getInt("nRequestCode"), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// RTC_WAKEUP wakes the device. A delay of 60000 fires one minute after this call.
		m_AM.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + bundleData.getLong("lMilliSeconds")), pendingIntent);
	}
	
	void process_ClearLocalPush(Bundle bundleData)
	{
		// No extras are needed because PendingIntent matching ignores extras. The component and
		// the request code alone find the alarm set by process_MakeLocalPush.
		Intent intent = new Intent(this, LocalNotificationBroadcastReceiver.class); 
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, bundleData.getInt("nRequestCode"), intent, PendingIntent.FLAG_NO_CREATE);	
		
		// FLAG_NO_CREATE yields null when nothing was scheduled for this request code
		if (pendingIntent != null)
			m_AM.cancel(pendingIntent);
	}
		
}
