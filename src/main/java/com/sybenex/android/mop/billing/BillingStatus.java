/*
 * Lazily made process-wide singleton; getInstance is synchronized so threads share one instance,
 * while the running flag is a plain field that starts false and changes only through setRunning.
 */
package com.sybenex.android.mop.billing;

/**
 * Process-wide flag telling whether a billing flow is running.
 */
public class BillingStatus {
    private static BillingStatus mInstance;

    private boolean mRunning = false;

    private BillingStatus() {
    }

    public static synchronized BillingStatus getInstance() {
        if (mInstance == null) {
            mInstance = new BillingStatus();
        }
        return mInstance;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void setRunning(boolean running) {
        mRunning = running;
    }
}
