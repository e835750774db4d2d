package com.sybenex.android.mop;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

/**
 * GCM 메시지를 수신하기 위한 Service 클래스.
 **/
public class NcMopGcmListenerService extends GcmListenerService {

	private static final String TAG = NcMopGcmListenerService.class.getSimpleName();
	private static final String KEY_NOTIFICATION_ID = "notification_id";
	private static final String KEY_ICON = "icon";
	private static final String KEY_LARGE_ICON = "large_icon";
	private static final String KEY_TICKER = "ticker";
	private static final String KEY_TITLE = "title";
	private static final String KEY_MESSAGE = "message";

	/**
	 * Called when message is received.
	 *
	 * @param from SenderID
	 * @param data Data bundle containing message data as key/value pairs.
	 *             For Set of keys use data.keySet().
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		LogUtils.w(TAG, "onMessageReceived - from : " + from + " / " + data);

		// A notification is posted only when the sender matches and the app is in the background.
		// Otherwise the message is only logged.
		if(validateNotification(from, data)) {
			if (Utils.isAppIsInBackground(this)) {
				sendNcMopNotification(generateNcMopNotification(data));
			}
		}
	}

	/**
	 * 받은 pushdata가 적합한지 체크한다.
	 * - SenderID
	 * @param from SenderID
	 * @param bundle push data
	 * @return SenderID가 일치하면 true
	 */
	private boolean validateNotification(String from, Bundle bundle) {
		// The sender must equal the configured GCM sender id exactly.
		if(!TextUtils.equals(from, ResourceUtils.getGcmSenderId(this))) return false; // SenderId 똑같은지 비교

		return true;
	}

	/**
	 * bundle 내용에서 NcMopNotification class 추출한다.
	 * @param bundle push data
	 * @return 추출한 NcMopNotification, bundle이 null이면 null
	 */
	private NcMopNotification generateNcMopNotification(Bundle bundle) {
		if(bundle == null) return null;

		NcMopNotification noti = new NcMopNotification();
		// A missing or non-numeric notification_id becomes 0, so such messages share id 0 and
		// replace one another.
		try {
			noti.id = Integer.parseInt(bundle.getString(KEY_NOTIFICATION_ID));
		} catch (Exception e) {
			noti.id = 0;
		}

		noti.iconResName = bundle.getString(KEY_ICON);
		noti.largeIconResName = bundle.getString(KEY_LARGE_ICON);
		noti.ticker = bundle.getString(KEY_TICKER);
		noti.title = bundle.getString(KEY_TITLE);
		noti.message = bundle.getString(KEY_MESSAGE);
		noti.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Intent intent = new Intent(this, NcMopIntentService.class);
		intent.setAction(NcMopIntentService.ACTION_GCM_RECEIVE);
		intent.putExtra(NcMopIntentService.BUNDLE_EXTRA_DATA, bundle);

		// The notification id doubles as the request code. FLAG_ONE_SHOT lets the intent fire only
		// once, and FLAG_UPDATE_CURRENT gives a pending one of the same id this push's data.
		noti.pendingIntent = PendingIntent.getService(this, noti.id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		return noti;
	}

	/**
	 * Create and show a simple notification containing the received GCM message.
	 *
	 * @param notiData notification data extracted from the push data.
	 */
	private void sendNcMopNotification(NcMopNotification notiData) {
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
		// Icons are set from a given resource name. Without one, the small icon is the app's icon.
		if(!TextUtils.isEmpty(notiData.iconResName)) notificationBuilder.setSmallIcon(ResourceUtils.getDrawableResId(this, notiData.iconResName));
		else notificationBuilder.setSmallIcon(getApplicationInfo().icon);
		if(!TextUtils.isEmpty(notiData.largeIconResName)) notificationBuilder.setLargeIcon(ResourceUtils.getBitmapFromResource(this, notiData.largeIconResName));
		notificationBuilder.setTicker(notiData.ticker);
		notificationBuilder.setContentTitle(notiData.title);
		if(!TextUtils.isEmpty(notiData.message)) {
			// The message is parsed as HTML, so markup in the push text is rendered, not shown
			// literally.
			Spanned str = Html.fromHtml(notiData.message);
			notificationBuilder.setContentText(str);
		}
		notificationBuilder.setSound(notiData.sound);
		notificationBuilder.setContentIntent(notiData.pendingIntent);
		notificationBuilder.setAutoCancel(true);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling before notify means a new message with the same id replaces the earlier one.
		notificationManager.cancel(notiData.id);
		notificationManager.notify(notiData.id, notificationBuilder.build());
	}

	/**
	 * Plain holder for fields read from the push bundle.
	 */
	private class NcMopNotification {
		public int id;
		public String iconResName;
		public String largeIconResName;
		public String ticker;
		public String title;
		public String message;
		public Uri sound;
		public PendingIntent pendingIntent;
	}
}
