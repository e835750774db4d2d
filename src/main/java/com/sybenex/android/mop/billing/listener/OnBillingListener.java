/*
 * Callbacks that deliver each kind of billing result as a string.
 */
package com.sybenex.android.mop.billing.listener;

public interface OnBillingListener {
    void onReceivedInAppItemInfo(String result);
    void onBillingSuccess(String result);
    void onResultIncompletedPayment(String result);
}
