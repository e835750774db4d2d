// Stand-in for Google Play services' InstanceID, not the real library: local tokens from the sender id and an instance id kept in SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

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
        synchronized (InstanceID.class) {
            SharedPreferences prefs = prefs();
            String id = prefs.getString(KEY_INSTANCE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_INSTANCE_ID, id).commit();
            }
            return authorizedEntity + ":" + id;
        }
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        synchronized (InstanceID.class) {
            prefs().edit().remove(KEY_INSTANCE_ID).commit();
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
