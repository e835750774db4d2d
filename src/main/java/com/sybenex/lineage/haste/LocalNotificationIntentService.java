/*
 * Posts the notification for a local-push alarm. It runs on the IntentService worker thread and
 * reads the message and request code that process_MakeLocalPush put into the alarm intent. It then
 * builds a tappable notification titled with the app name and releases the wake lock taken by
 * LocalNotificationBroadcastReceiver.
 */
package com.sybenex.lineage.haste;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class LocalNotificationIntentService extends IntentService {
	NotificationCompat.Builder builder;
	public static final int NOTIFICATION_ID = 2;
	private NotificationManager mNotificationManager;

	public LocalNotificationIntentService() {
		super("LocalNotificationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (!extras.isEmpty()) {
			int nRequestCode = extras.getInt("requestCode"); 
			
			// The notification ID is the request code plus 10, so code 0 posts as 10 and code 3 as
			// 13. A later alarm with the same code replaces the earlier notification instead of
			// adding another.
			sendNotification(extras.getString("message"), (nRequestCode + 10));
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		LocalNotificationBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg, int nNotificationId) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Tapping the notification opens MainActivity, and setAutoCancel below removes the
		// notification once it is tapped.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

		// The app_name string resource is looked up by name at runtime and used as the
		// notification title.
		int id = getResources().getIdentifier("app_name", "string", getPackageName());
		String strAppName = getApplicationContext().getString(id);
						
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(strAppName)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg)
				.setTicker(msg);
		
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(nNotificationId, mBuilder.build());
	}
}
