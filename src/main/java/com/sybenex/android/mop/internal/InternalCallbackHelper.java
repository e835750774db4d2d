/*
 * Keeps one process-wide registry of callbacks keyed by the ordinal of a CallbackId, so one part
 * of the code can register a handler and another can fire it later with any arguments. get()
 * builds the single instance lazily with double-checked locking, and the map is wrapped as a
 * synchronized map. Fetching a non-permanent id removes its entry, so such a callback runs at most
 * once per registration, while a permanent id stays until unregistered.
 */
package com.sybenex.android.mop.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InternalCallbackHelper {

    /**
     * Volatile so that the unlocked first check in get() sees either null or a fully built
     * instance.
     */
    private static volatile InternalCallbackHelper mInstance;
    private static final String TAG = InternalCallbackHelper.class.getSimpleName();

    private Map<Integer, InternalCallback> mCallbacks = null;

    public static enum CallbackId {
        GUEST_ALERT_IN_BILLING,
        FACEBOOK_FRIENDS,
        NOTIFY_CAMPAIGN_HANDLER_FROM_NATIVE(true)
        ;
        CallbackId () {
            this(false);
        }
        CallbackId (boolean _isPermanent) {
            isPermanent = _isPermanent;
        }
        private boolean isPermanent = false;
    }

    public static InternalCallbackHelper get() {
        if (mInstance == null) {
            synchronized (InternalCallbackHelper.class) {
                if (mInstance == null) {
                    mInstance = new InternalCallbackHelper();
                }
            }
        }

        return mInstance;
    }

    private InternalCallbackHelper() {
        mCallbacks = Collections.synchronizedMap(new HashMap<Integer, InternalCallback>());
    }

    public void registerCallback(CallbackId callbackId, InternalCallback callback) {
        if (callback != null) {
            // Keyed by ordinal, so registering the same id again replaces the earlier callback; a
            // null callback is ignored and leaves any earlier one in place.
            mCallbacks.put(callbackId.ordinal(), callback);
        }
    }

    public void unregisterCallback(CallbackId callbackId) {
        mCallbacks.remove(callbackId.ordinal());
    }

    public void executeCallback(CallbackId callbackId, Object... data) {
        InternalCallback callback = getCallback(callbackId);
        // Nothing runs if no callback is registered; for a non-permanent id getCallback has
        // already removed it, so a second call is a no-op.
        if (callback != null) {
            callback.callback(data);
        }
    }

    public InternalCallback getCallback(CallbackId callbackId) {
        if (mCallbacks != null) {
            // Non-permanent callbacks are consumed on retrieval
            if (!callbackId.isPermanent) {
                return mCallbacks.remove(callbackId.ordinal());
            } else {
                return mCallbacks.get(callbackId.ordinal());
            }
        }

        return null;
    }
}
