package com.sybenex.android.mop.internal;

/**
 * Callback between the SDK's own parts; the data depends on the callback id.
 */
public interface InternalCallback {
    Object callback(Object... data);
}
