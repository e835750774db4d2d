// Stand-in for Google Play services' GooglePlayServicesUtil, not the real library: Play services always count as available.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Availability check that always answers {@link ConnectionResult#SUCCESS}.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
