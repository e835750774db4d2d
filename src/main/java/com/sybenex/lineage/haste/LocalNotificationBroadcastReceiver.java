/*
 * When a scheduled local-push alarm fires, decides whether to show a notification. It reads the
 * on/off switches that MainActivity saved in its private preferences file. If the notification is
 * allowed, it forwards the same intent to LocalNotificationIntentService under a wake lock, which
 * that service releases when it finishes.
 */
package com.sybenex.lineage.haste;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;

public class LocalNotificationBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean bMakeNoti = false;
		
		SharedPreferences prefs = context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		boolean bNotySystem = prefs.getBoolean("localsetting_NotySystem", true);
		boolean bNotyMana = prefs.getBoolean("localsetting_NotyMana", true);
		
		int nRequestCode = intent.getExtras().getInt("requestCode");
		
		// Request code 0 is the energy timer. It is posted only if the mana switch is on and the
		// game is not in the foreground. Any other code depends only on the system switch.
		if(nRequestCode == 0){
			// 에너지 관련
			if(bNotyMana){
				if(MainActivity.unityActivity == null || MainActivity.bForeground == false)
					bMakeNoti = true;
			}
		}
		else{
			if(bNotySystem)
				bMakeNoti = true;
		}
		
		// When nothing is posted, no wakeful service is started, so no wake lock is taken.
		if(bMakeNoti){
			ComponentName comp = new ComponentName(context.getPackageName(), LocalNotificationIntentService.class.getName());
			startWakefulService(context, intent.setComponent(comp));
		}
		
		setResultCode(Activity.RESULT_OK);
	}

}
