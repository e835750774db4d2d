package com.sybenex.android.mop;

public class NcPush {
    private static final String TAG = NcPush.class.getSimpleName();

    public static void registerDevice(NcCallback callback) {
        PushManager.get().registerDevice(callback);
    }

    public static void unregisterDevice(NcCallback callback) {
        PushManager.get().unregisterDevice(callback);
    }

    public static String getDeviceToken() {
        return PushManager.get().getDeviceToken();
    }


    /**
     * 내부적으로만 사용 (private)
     */
    private static void sendPushMessage(String accountId, String payload) {
        PushManager.get().sendPushMessage(accountId, payload);
    }
}
