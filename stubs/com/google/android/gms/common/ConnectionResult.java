// Stand-in for Google Play services' ConnectionResult, not the real library: only the SUCCESS code.
package com.google.android.gms.common;

/**
 * Result codes of the Play services availability check.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
