package com.sybenex.android.mop;

import android.content.Context;

import com.sybenex.android.mop.internal.Validate;

import java.util.Map;

public class NcMopSdk {
    private static final String TAG = NcMopSdk.class.getSimpleName();

    static final String PLAYNC_APP_ID = "PLAYNC_APP_ID_PLACEHOLDER";
    static final int PAGE_SIZE = 50;

    public static boolean LOG = false;

    private static Context mContext;
    private static String mAppId;
    private static String mAppSignature;
    private static String mAppVersion;

    private static boolean mInitialized = false;

    /**
     * initialize SDK
     * 다른 API 사용 전에 명시적으로 호출 해 주어야 한다.
     *
     * @param context      context (Application context 가 저장됨)
     * @param appId        application id
     * @param appSignature application signature (private key 헤더/푸터와 줄바꿈은 제거됨)
     * @param appVersion   application version
     */
    public static synchronized void initialize(Context context, String appId, String appSignature, String appVersion) {
        if (!mInitialized) {
            Validate.notNull(context, "context");
            Validate.notNullOrEmpty(appId, "appId");
            Validate.notNullOrEmpty(appSignature, "appSignature");
            Validate.notNullOrEmpty(appVersion, "appVersion");
            mContext = context.getApplicationContext();
            mAppId = appId;
            mAppSignature = appSignature.replaceAll("(-+BEGIN PRIVATE KEY-+\\r?\\n|-+END PRIVATE KEY-+\\r?\\n?|\\r?\\n)", "");
            mAppVersion = appVersion;
            mInitialized = true;
        }
    }

    public static synchronized boolean getInitialized() {
        return mInitialized;
    }

    public static Context getApplicationContext() {
        Validate.sdkInitialized();
        return mContext;
    }

    public static void setEnableLog(boolean isShow) {
        LOG = isShow;
    }

    public static void setAddress(Map<String, String> address) {
        Validate.sdkInitialized();
        NcEnvironment.get().setAddress(address);
    }

    public static String getSdkVersion() {
        Validate.sdkInitialized();
        return "1.0.8.1";
    }

    public static void setAppVersion(String appVersion) {
        Validate.sdkInitialized();
        mAppVersion = appVersion;
    }

    public static String getAppVersion() {
        Validate.sdkInitialized();
        return mAppVersion;
    }

    public static String getAppId() {
        Validate.sdkInitialized();
        return mAppId;
    }

    public static String getAppSignature() {
        Validate.sdkInitialized();
        return mAppSignature;
    }

    public static synchronized boolean isInitialized() {
        return mInitialized;
    }
}
