package com.sybenex.android.mop;

/**
 * Receives the result of an SDK call.
 */
public interface NcCallback {
    void onCompleted(NcResult result);
}
