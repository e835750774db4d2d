/*
 * Checks push registration and incoming push handling against the PlatformServer. Registration
 * calls on NcPush start NcMopGcmRegistrationIntentService, which runRegistrationService runs
 * directly on the test thread before an Answer is awaited. Incoming messages go to a fresh
 * NcMopGcmListenerService, and the posted notification is read back from the notification manager.
 * Whether a notification appears depends on the process importance set by appInForeground. Running
 * the notification's tap intent through NcMopIntentService starts the app and, with a session,
 * sends a custom log.
 */
package com.sybenex.android.mop;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;

import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.lineage.haste.MainActivity;
import com.sybenex.lineage.haste.UnityEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends MopHarness {
    /**
     * The prefix the test expects on device tokens, and the only sender whose messages are shown.
     */
    private static final String SENDER = "123456789012";

    private final Application app = RuntimeEnvironment.getApplication();

    private void login() throws Exception {
        new NcAuthUnity(activity).guestLogin(OBJECT);
        unity("onGuestLogin");
    }

    /**
     * Takes the next service intent the app started, checks that it targets the registration
     * service with the given action, and runs onHandleIntent synchronously so registration happens
     * right away.
     */
    private void runRegistrationService(int action) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(NcMopGcmRegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getIntExtra(NcMopGcmRegistrationIntentService.BUNDLE_ACTION, -1));
        Robolectric.buildIntentService(NcMopGcmRegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Replaces the process list with one entry for this app, marked either foreground or cached.
     */
    private void appInForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /**
     * Delivers the message to a newly created listener service and returns the notification posted
     * under notification_id, 7 here, or null when none was posted.
     */
    private Notification push(String from, Bundle data) {
        Robolectric.buildService(NcMopGcmListenerService.class).create().get().onMessageReceived(from, data);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Integer.parseInt(data.getString("notification_id")));
    }

    /**
     * The message carries HTML markup, which the notification is expected to show as styled text
     * reading Castle siege.
     */
    private static Bundle pushData() {
        Bundle data = new Bundle();
        data.putString("notification_id", "7");
        data.putString("push_id", "p1");
        data.putString("title", "Siege");
        data.putString("message", "<b>Castle</b> siege");
        data.putString("icon", "ic_launcher");
        return data;
    }

    /**
     * Returns the first custom log the server holds, or null after 2000 idle steps.
     */
    private JSONObject customLog() {
        for (int i = 0; i < 2000; i++) {
            for (JSONObject log : server.logs()) {
                if (log.has("custom")) {
                    return log.optJSONObject("custom");
                }
            }
            UnityEngine.idle();
        }
        return null;
    }

    @Test
    public void deviceTokenIsRegisteredUnregisteredAndRefreshed() throws Exception {
        login();
        Answer answer = new Answer();
        // Registration yields a token that starts with the sender and a colon, and afterwards the
        // server holds just that token.
        NcPush.registerDevice(answer);
        runRegistrationService(NcMopGcmRegistrationIntentService.ACTION_REGISTER_DEVICE);
        assertFalse(answer.await().hasError());
        String token = NcPush.getDeviceToken();
        assertTrue(token.startsWith(SENDER + ":"));
        assertEquals(Collections.singletonList(token), server.devices());

        // Unregistering empties the server's device list and clears the stored token.
        NcPush.unregisterDevice(answer);
        runRegistrationService(NcMopGcmRegistrationIntentService.ACTION_UNREGISTER_DEVICE);
        assertFalse(answer.await().hasError());
        assertTrue(server.devices().isEmpty());
        assertNull(NcPush.getDeviceToken());

        // A token refresh starts registration again with no callback to await, so the test waits
        // until a device token reappears; it must differ from the first and be the only one on the
        // server.
        Robolectric.buildService(NcMopGcmInstanceIDListenerService.class).create().get().onTokenRefresh();
        runRegistrationService(NcMopGcmRegistrationIntentService.ACTION_REGISTER_DEVICE);
        for (int i = 0; i < 2000 && NcPush.getDeviceToken() == null; i++) {
            UnityEngine.idle();
        }
        assertEquals(Collections.singletonList(NcPush.getDeviceToken()), server.devices());
        assertNotEquals(token, NcPush.getDeviceToken());
    }

    @Test
    public void sameTokenAnswersWithoutRequestAndNoSenderIdIsAnError() throws Exception {
        login();
        Answer answer = new Answer();
        NcPush.registerDevice(answer);
        runRegistrationService(NcMopGcmRegistrationIntentService.ACTION_REGISTER_DEVICE);
        assertFalse(answer.await().hasError());

        // With the server down, a second registration still succeeds, since the token is unchanged
        // and no request is needed.
        server.stop();
        NcPush.registerDevice(answer);
        runRegistrationService(NcMopGcmRegistrationIntentService.ACTION_REGISTER_DEVICE);
        assertFalse(answer.await().hasError());

        // An empty GcmSenderId in the manifest meta-data fails with EMPTY_SENDER_ID in the
        // PUSH_REGISTER domain and starts no service.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.sybenex.android.mop.GcmSenderId", "");
        NcPush.registerDevice(answer);
        JSONObject error = answer.await().getError();
        assertEquals(NcError.Domain.PUSH_REGISTER.getDomainCode(), error.getInt("domain"));
        assertEquals(NcError.Error.EMPTY_SENDER_ID.getErrorCode(), error.getInt("error"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void backgroundPushNotifiesAndTappingItLogsTheOpenAndStartsTheApp() throws Exception {
        login();
        appInForeground(false);
        Notification notification = push(SENDER, pushData());
        assertEquals("Siege", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        assertTrue(text instanceof Spanned);
        assertEquals("Castle siege", text.toString());
        // The small icon is expected to be the application icon, both with the named icon and with
        // no icon given.
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        Bundle noIcon = pushData();
        noIcon.remove("icon");
        assertEquals(app.getApplicationInfo().icon, push(SENDER, noIcon).getSmallIcon().getResId());

        // Running the tap intent starts MainActivity and sends a log named open_ plus the push_id,
        // in category __p.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildIntentService(NcMopIntentService.class, tap).create().get().onHandleIntent(tap);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        JSONObject open = customLog();
        assertEquals("open_p1", open.getString("nm"));
        assertEquals("__p", open.getString("category"));
    }

    @Test
    public void pushNotifiesOnlyFromTheSenderInTheBackgroundAndLogsOnlyWithASession() {
        // In the foreground no notification is posted, and in the background a message from any
        // other sender is dropped.
        appInForeground(true);
        assertNull(push(SENDER, pushData()));
        appInForeground(false);
        assertNull(push("999", pushData()));

        // With no login, the tap still opens the app, but after 50 idle steps the server has
        // received no log.
        Notification notification = push(SENDER, pushData());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildIntentService(NcMopIntentService.class, tap).create().get().onHandleIntent(tap);
        assertNotNull(shadowOf(app).getNextStartedActivity());
        for (int i = 0; i < 50; i++) {
            UnityEngine.idle();
        }
        assertTrue(server.logs().isEmpty());
    }
}
