// Stand-in for Google Play services' AdvertisingIdClient, not the real library: one random advertising id per install, kept in SharedPreferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.KeptId;

import java.io.IOException;

/**
 * Answers the same advertising id for every call within one install.
 */
public class AdvertisingIdClient {
    private static final String PREFS_NAME = "stub_advertising_id";
    private static final String KEY_ID = "advertising_id";

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return new Info(KeptId.get(context, PREFS_NAME, KEY_ID));
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
