package com.sybenex.android.mop;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

public class NcMopIntentService extends IntentService {
    private static final String TAG = NcMopIntentService.class.getSimpleName();

    public static final String ACTION_GCM_RECEIVE = "com.sybenex.android.mop.ACTION_GCM_RECEIVE";
    /*
    * gcm data bundle 키
    */
    public static final String BUNDLE_EXTRA_DATA = "bundle_extra_data";

    public NcMopIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.d(TAG, "onHandleIntent : " + intent.getAction() + " / " + intent.toString());

        if (TextUtils.equals(intent.getAction(), ACTION_GCM_RECEIVE)) {
            handleGcmMessage(intent);
        }
    }


    private void handleGcmMessage(Intent intent) {
        try {
            Bundle data = intent.getBundleExtra(BUNDLE_EXTRA_DATA);
            String pushId = data.getString("push_id");
            CampaignManager.get().sendPushLog(pushId);
        } catch(Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
        }

        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launchIntent);
    }
}
