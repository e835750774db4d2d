// Stand-in helper for the Play services stand-ins, not part of the real library: ids kept per install.
package com.google.android.gms.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class KeptId {
    private KeptId() {
    }

    /**
     * The id kept under the key in the preferences file, made on first use. Synchronized so two
     * first calls on different threads keep the same id.
     */
    public static synchronized String get(Context context, String prefsName, String key) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }

    public static synchronized void drop(Context context, String prefsName, String key) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().remove(key).commit();
    }
}
