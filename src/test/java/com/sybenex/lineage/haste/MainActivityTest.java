/*
 * Tests the game's main activity under Robolectric: launch and foreground tracking, GCM
 * registration and its upstream test send, opening another app or its store page, and local push
 * alarms that turn into notifications. Setup and settings go in through MainActivity's static
 * fields, and results are read from UnityEngine.await messages, ShadowLog, the shadow package
 * manager and the shadow alarm and notification managers. Robolectric only records alarms, so
 * fire() delivers a chosen alarm by hand and runs the service it starts.
 */
package com.sybenex.lineage.haste;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Stands as the GCM sender id; registration ids must begin with it followed by a colon, and
     * upstream sends go to it at gcm.googleapis.com.
     */
    private static final String SENDER = "123456789012";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The Unity object name and sender id are static, so they are set before setup runs the
     * activity's lifecycle.
     */
    private MainActivity startGame() {
        MainActivity.UnityGcmGameObjectName = "GcmObject";
        MainActivity.StringSendID = SENDER;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Broadcasts a copy of the saved intent of every scheduled alarm whose request code matches,
     * then runs onHandleIntent of LocalNotificationIntentService directly on the first service
     * started, since an IntentService is not run on its own here. Only one started service is
     * taken per call. The notification is looked up under code + 10, so fire(3) reads id 13; null
     * means nothing was posted.
     */
    private Notification fire(int code) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == code) {
                // the alarm goes off: a copy, as the device parcels it (the receiver re-targets its intent)
                app.sendBroadcast(new Intent(shadowOf(alarm.operation).getSavedIntent()));
            }
        }
        UnityEngine.idle();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildIntentService(LocalNotificationIntentService.class, service).create().get().onHandleIntent(service);
        }
        return shadowOf(notifications()).getNotification(code + 10);
    }

    @Test
    public void launcherStartsMainActivityInTheForeground() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.sybenex.lineage.haste");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertTrue(MainActivity.CanUseGCM);
        assertTrue(MainActivity.bForeground);
        assertEquals(controller.get(), MainActivity.unityActivity);
        controller.pause().stop();
        assertFalse(MainActivity.bForeground);
    }

    @Test
    public void gcmRegistrationIsKeptUntilTheAppVersionChanges() {
        MainActivity game = startGame();
        game.GcmRegisterID();
        String id = UnityEngine.await("GcmObject.OnRegistered");
        assertTrue(id.startsWith(SENDER + ":"));
        // OnRegistered goes out just before the id is stored
        for (int i = 0; i < 200 && !app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).contains("appVersion"); i++) {
            UnityEngine.idle();
        }

        game.GcmRegisterID();
        assertEquals(id, UnityEngine.await("GcmObject.OnAlreadyRegistered"));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        game.GcmRegisterID();
        assertEquals(id, UnityEngine.await("GcmObject.OnRegistered"));
    }

    @Test
    public void gcmTestSendSendsOneUpstreamMessage() {
        MainActivity game = startGame();
        game.GcmRegisterID();
        game.GcmTestSend();
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("GCM");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).msg.startsWith("send to=" + SENDER + "@gcm.googleapis.com msgId=1 "));
    }

    @Test
    public void linkOtherAppOpensTheInstalledAppElseItsStorePage() {
        MainActivity game = startGame();
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Start");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, launcher);

        MainActivity.linkAppPackageName = "com.example.other";
        game.LinkOtherApp();
        UnityEngine.idle();
        assertEquals(other, shadowOf(game).getNextStartedActivity().getComponent());

        MainActivity.linkAppPackageName = "com.example.missing";
        game.LinkOtherApp();
        UnityEngine.idle();
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.missing"), store.getData());
    }

    @Test
    public void localPushPostsAnAppNotificationWhenItsAlarmFires() {
        MainActivity game = startGame();
        long now = System.currentTimeMillis();
        game.MakeLocalPush(3, "Dungeon open", 60000);
        UnityEngine.idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= now + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        Notification notification = fire(3);
        // The notification title is the app's app_name string and its text is the message given to
        // MakeLocalPush.
        assertEquals(app.getString(app.getResources().getIdentifier("app_name", "string", app.getPackageName())),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dungeon open", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void settingsAndForegroundDecideWhichAlarmsNotify() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity game = controller.get();
        MainActivity.LocalSetting_NotySystem = false;
        MainActivity.LocalSetting_NotyMana = true;
        game.SaveLocalSettings();
        game.MakeLocalPush(0, "Mana full", 1000);
        game.MakeLocalPush(1, "Event", 1000);
        UnityEngine.idle();
        assertNull(fire(0));
        assertNull(fire(1));

        controller.pause().stop();
        assertTrue(fire(0) != null);

        MainActivity.LocalSetting_NotySystem = true;
        MainActivity.LocalSetting_NotyMana = false;
        game.SaveLocalSettings();
        UnityEngine.idle();
        // Clears the notification posted under id 10 in the previous step, so the final fire(0)
        // can only return one posted after the settings changed.
        notifications().cancelAll();
        assertTrue(fire(1) != null);
        assertNull(fire(0));
    }

    @Test
    public void clearLocalPushCancelsThatAlarm() {
        MainActivity game = startGame();
        game.MakeLocalPush(4, "Four", 1000);
        game.MakeLocalPush(5, "Five", 1000);
        game.ClearLocalPush(4);
        UnityEngine.idle();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(5, shadowOf(scheduled.get(0).operation).getRequestCode());
    }
}
