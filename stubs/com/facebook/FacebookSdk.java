// Stand-in for the Facebook SDK's FacebookSdk, not the real library: keeps the context and reads the app id from the manifest.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Keeps the context given to {@link #sdkInitialize} and reads the application id from the
 * manifest meta-data "com.facebook.sdk.ApplicationId".
 */
public class FacebookSdk {
    private static final String APPLICATION_ID_KEY = "com.facebook.sdk.ApplicationId";

    private static volatile Context context;

    public static void sdkInitialize(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * Answers the meta-data value as text (a numeric value comes back as its number's text), or
     * null when it is absent.
     */
    public static String getApplicationId() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(APPLICATION_ID_KEY);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
