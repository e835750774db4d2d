/*
 * When the instance ID token is refreshed, starts the registration intent service with the
 * register-device action so that the device registers again.
 */
package com.sybenex.android.mop;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.sybenex.android.mop.utils.LogUtils;

/**
 * 토큰 갱신 시 Registration intent service를 호출한다.
 */
public final class NcMopGcmInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = NcMopGcmInstanceIDListenerService.class.getSimpleName();

    public NcMopGcmInstanceIDListenerService() {
    }

    /**
     * On token refresh, restarts the registration service with ACTION_REGISTER_DEVICE.
     */
    public void onTokenRefresh() {
        LogUtils.n(TAG, "onTokenRefresh!!!!!");

        // The action is passed as an extra under BUNDLE_ACTION, not through Intent.setAction.
        Intent intent = new Intent(this, NcMopGcmRegistrationIntentService.class);
        intent.putExtra(NcMopGcmRegistrationIntentService.BUNDLE_ACTION, NcMopGcmRegistrationIntentService.ACTION_REGISTER_DEVICE);
        startService(intent);
    }
}
