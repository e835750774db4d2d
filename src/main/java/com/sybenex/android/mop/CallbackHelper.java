/*
 * Keeps at most one NcCallback per CallbackId, keyed by the enum ordinal, so later code can
 * deliver a result to the caller who started an operation. A callback is consumed on first
 * retrieval unless its id is marked permanent; only WebLogout is. executeCallback delivers a
 * success result when it is given no data.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.HashMap;
import java.util.Map;

public final class CallbackHelper {
    private static final String TAG = CallbackHelper.class.getSimpleName();

    public enum CallbackId {
        Login,
        Billing,
        WebLogout(true),
        GcmDeviceRegistered,
        GcmDeviceUnregistered;

        CallbackId() {
            this(false);
        }

        private CallbackId(boolean isPermanent) {
            this.isPermanent = isPermanent;
        }

        /**
         * Permanent callbacks stay registered after retrieval. All others are removed by
         * getCallback.
         */
        private boolean isPermanent = false;
    }

    private static CallbackHelper mInstance;

    private Map<Integer, NcCallback> mCallbacks = new HashMap<Integer, NcCallback>();

    private CallbackHelper() {

    }

    public static CallbackHelper get() {
        if (mInstance == null) {
            synchronized (CallbackHelper.class) {
                if (mInstance == null) {
                    mInstance = new CallbackHelper();
                }
            }
        }
        return mInstance;
    }

    /**
     * A null callback is ignored and leaves any earlier callback for that id in place. A second
     * non-null registration replaces the first.
     */
    public void registerCallback(CallbackId callbackId, NcCallback callback) {
        if (callback != null) {
            mCallbacks.put(callbackId.ordinal(), callback);
        }
    }

    public void unregisterCallback(CallbackId callbackId) {
        mCallbacks.remove(callbackId.ordinal());
    }

    public void executeCallback(CallbackId callbackId, NcResult data) {
        NcCallback callback = getCallback(callbackId);
        if (callback != null) {
            // A null result is turned into a success result, so callers can signal plain success
            // by passing null.
            callback.onCompleted(data == null ? NcResultBuilder.buildSuccess() : data);
        }
    }

    public NcCallback getCallback(CallbackId callbackId) {
        if (mCallbacks != null) {
            if (!callbackId.isPermanent) {
                // Removing here makes a non-permanent callback fire once; a second executeCallback
                // for the same id finds nothing.
                return mCallbacks.remove(callbackId.ordinal());
            } else {
                return mCallbacks.get(callbackId.ordinal());
            }
        } else {
            return null;
        }
    }
}
