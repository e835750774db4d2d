/*
 * A single shared bridge for Google accounts whose logout only clears cookies for google.com and
 * its variants, through the base class.
 */
package com.sybenex.android.mop.external;

/**
 * Bridge for Google Account System.
 *
 */
public class GoogleBridge extends BaseProviderBridge {
    private static final String TAG = GoogleBridge.class.getName();
    private static final String GOOGLE_DOMAIN = "google.com";
    private static GoogleBridge instance;

    private GoogleBridge(){ }

    /**
     * Uses the same lazy, double-checked creation as FacebookBridge.get.
     */
    public static GoogleBridge get() {
        if (instance == null) {
            synchronized (GoogleBridge.class) {
                if (instance == null) {
                    instance = new GoogleBridge();
                }
            }
        }
        return instance;
    }

    /**
     * Cookies are the only state cleared here; no SDK or token state is involved.
     */
    public void logout() {
        clearCookies(GOOGLE_DOMAIN);
    }
}
