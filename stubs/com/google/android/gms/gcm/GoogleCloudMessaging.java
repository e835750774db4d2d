// Stand-in for Google Play services' GoogleCloudMessaging, not the real library: local registration ids, upstream messages are only logged.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Answers registration ids made from the sender ids and an id kept per install; with no GCM
 * server, {@link #send} logs the message under the tag "GCM".
 */
public class GoogleCloudMessaging {
    private static final String TAG = "GCM";
    private static final String PREFS_NAME = "stub_gcm";
    private static final String KEY_INSTALL_ID = "install_id";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Answers "senderId[,senderId...]:installId".
     */
    public String register(String... senderIds) throws IOException {
        return TextUtils.join(",", senderIds) + ":" + installId(context);
    }

    public void send(String to, String msgId, Bundle data) throws IOException {
        Log.i(TAG, "send to=" + to + " msgId=" + msgId + " data=" + data);
    }

    // Synchronized so two first calls on different threads keep the same id.
    private static synchronized String installId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_INSTALL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_ID, id).commit();
        }
        return id;
    }
}
