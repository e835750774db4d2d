// Stand-in for Google Play services' GoogleCloudMessaging, not the real library: local registration ids, upstream messages are only logged.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.KeptId;

import java.io.IOException;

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
        return TextUtils.join(",", senderIds) + ":" + KeptId.get(context, PREFS_NAME, KEY_INSTALL_ID);
    }

    public void send(String to, String msgId, Bundle data) throws IOException {
        Log.i(TAG, "send to=" + to + " msgId=" + msgId + " data=" + data);
    }
}
