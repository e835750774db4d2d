// Stand-in for the Facebook SDK's FacebookCallback, not the real library: the three outcome methods only.
package com.facebook;

/**
 * Receives the outcome of a dialog.
 */
public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
