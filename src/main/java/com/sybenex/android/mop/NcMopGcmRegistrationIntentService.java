package com.sybenex.android.mop;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.io.IOException;

public final class NcMopGcmRegistrationIntentService extends IntentService {
    private static final String TAG = NcMopGcmRegistrationIntentService.class.getSimpleName();

    public static final int ACTION_REGISTER_DEVICE = 0;
    public static final int ACTION_UNREGISTER_DEVICE = 1;

    public static final String BUNDLE_ACTION = "action";

    public NcMopGcmRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int action = intent.getIntExtra(BUNDLE_ACTION, -1);

        if(action == ACTION_REGISTER_DEVICE) {
            registerDevice();

        } else if(action == ACTION_UNREGISTER_DEVICE) {
            unregisterDevice();
        }
    }

    private void registerDevice() {
        InstanceID instanceID = InstanceID.getInstance(this);
        String deviceToken = null;

        try {
            synchronized (TAG) {
                // GCM SenderId
                String senderId = ResourceUtils.getGcmSenderId(this);

                deviceToken = instanceID.getToken(senderId, "GCM", null);
            }
        } catch(IOException e) {
            LogUtils.e(TAG, "IOException : ", e);
        }

        LogUtils.w(TAG, "InstanceId : " + deviceToken);

        PushManager.get().requestRegisterDeviceToken(deviceToken);
    }

    private void unregisterDevice() {
        InstanceID instanceID = InstanceID.getInstance(this);

        try {
            synchronized (TAG) {
                String senderId = ResourceUtils.getGcmSenderId(this);
                instanceID.deleteToken(senderId, "GCM");
            }
        } catch(IOException e) {
            LogUtils.e(TAG, "IOException : ", e);
        }

        PushManager.get().requestUnregisterDeviceToken();
    }
}
