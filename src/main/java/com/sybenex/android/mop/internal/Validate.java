/*
 * Static precondition checks that throw instead of returning: NullPointerException for a null
 * argument, IllegalArgumentException for a null or empty string, and
 * NcMopSdkNotInitializedException while NcMopSdk is not initialized.
 */
package com.sybenex.android.mop.internal;

import android.text.TextUtils;

import com.sybenex.android.mop.NcMopSdk;
import com.sybenex.android.mop.NcMopSdkNotInitializedException;

public final class Validate {
    private Validate() {
    }

    public static void notNull(Object arg, String name) {
        if (arg == null) {
            throw new NullPointerException("Argument '" + name + "' cannot be null");
        }
    }

    public static void notNullOrEmpty(String arg, String name) {
        // TextUtils.isEmpty treats " " as non-empty, so only null and "" are rejected.
        if (TextUtils.isEmpty(arg)) {
            throw new IllegalArgumentException("Argument '" + name + "' cannot be null or empty");
        }
    }

    public static void sdkInitialized() {
        if (!NcMopSdk.isInitialized()) {
            throw new NcMopSdkNotInitializedException();
        }
    }
}
