// Stand-in for Google Play services' InstanceID, not the real library: local tokens from the sender id and an instance id kept in SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.KeptId;

import java.io.IOException;

/**
 * Answers tokens "authorizedEntity:instanceId"; {@link #deleteToken} drops the instance id so the
 * next token is new.
 */
public class InstanceID {
    private static final String PREFS_NAME = "stub_instance_id";
    private static final String KEY_INSTANCE_ID = "instance_id";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return authorizedEntity + ":" + KeptId.get(context, PREFS_NAME, KEY_INSTANCE_ID);
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        KeptId.drop(context, PREFS_NAME, KEY_INSTANCE_ID);
    }
}
