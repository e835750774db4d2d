package com.sybenex.android.mop.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry holding at most one callback per CallbackId. Entries are keyed by the id's
 * ordinal, so a second registration for the same id replaces the first.
 */
public class InternalCallbackHelper {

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
        /**
         * Permanent ids keep their callback after retrieval. All other ids lose it on retrieval,
         * so each registration fires at most once.
         */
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

    /**
     * A null callback is ignored, which leaves any earlier registration for that id in place.
     */
    public void registerCallback(CallbackId handlerId, InternalCallback callback) {
        if (callback != null) {
            mCallbacks.put(handlerId.ordinal(), callback);
        }
    }

    public void unregisterCallback(CallbackId handlerId) {
        mCallbacks.remove(handlerId.ordinal());
    }

    /**
     * Does nothing when no callback is registered. For a non-permanent id, running it also removes
     * the registration.
     */
    public void executeCallback(CallbackId handlerId, Object... data) {
        InternalCallback callback = getCallback(handlerId);
        if (callback != null) {
            callback.callback(data);
        }
    }

    public InternalCallback getCallback(CallbackId handlerId) {
        if (mCallbacks != null) {
            // Non-permanent callbacks are consumed on retrieval
            if (!handlerId.isPermanent) {
                return mCallbacks.remove(handlerId.ordinal());
            } else {
                return mCallbacks.get(handlerId.ordinal());
            }
        }

        return null;
    }
}
