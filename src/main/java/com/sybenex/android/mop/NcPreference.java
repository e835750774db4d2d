package com.sybenex.android.mop;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.JsonUtils;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NcPreference {
    private static final String TAG = NcPreference.class.getSimpleName();

    private static final String PREFERENCE_NAME = "ncmop.preferences";

    private static final String KEY_SESSION = "ncmop.session";
    private static final String KEY_SESSION_SECRET = "ncmop.session_secret";
    private static final String KEY_GAME_ACCOUNT_ID = "ncmop.game_account_id";
    private static final String KEY_DEVICE_ID = "ncmop.device_id";
    private static final String KEY_LOG_SEQ = "ncmop.log_seq";
    private static final String KEY_GUEST_TOKEN = "ncmop.guest_token";
    private static final String KEY_GCM_DEVICE_TOKEN = "ncmop.gcm_device_token";
    private static final String KEY_EXCEPT_CAMPAIGN_DATA = "ncmop.except_campaign_data";

    private static final String KEY_IS_START_PURCHASE = "ncmop.billing.is_start_purchase";
    private static final String KEY_INCOMPLETED_PAYMENT_ID = "ncmop.billing.incompleted_payment_id";

    static void putSession(String session) {
        putString(KEY_SESSION, session);
    }

    static String getSession() {
        return getString(KEY_SESSION, null);
    }

    static void removeSession() {
        remove(KEY_SESSION);
    }

    static void putSessionSecret(String sessionSecret) {
        putString(KEY_SESSION_SECRET, sessionSecret);
    }

    static String getSessionSecret() {
        return getString(KEY_SESSION_SECRET, null);
    }

    static void removeSessionSecret() {
        remove(KEY_SESSION_SECRET);
    }

    static void putGameAccountId(String gameAccountId) {
        putString(KEY_GAME_ACCOUNT_ID, gameAccountId);
    }

    static String getGameAccountId() {
        return getString(KEY_GAME_ACCOUNT_ID, null);
    }

    static void removeGameAccountId() {
        remove(KEY_GAME_ACCOUNT_ID);
    }

    static void putDeviceId(String deviceId) {
        putString(KEY_DEVICE_ID, deviceId);
    }

    static String getDeviceId() {
        return getString(KEY_DEVICE_ID, null);
    }

    static void putLogSeq(long seq) {
        putLong(KEY_LOG_SEQ, seq);
    }

    static long getLogSeq() {
        return getLong(KEY_LOG_SEQ, 1L);
    }

    static void putGuestToken(String token) {
        putString(KEY_GUEST_TOKEN, token);
    }

    static String getGuestToken() {
        return getString(KEY_GUEST_TOKEN, null);
    }

    static void removeGuestToken() {
        remove(KEY_GUEST_TOKEN);
    }

    static void putGcmDeviceToken(String deviceToken) {
        putString(KEY_GCM_DEVICE_TOKEN, deviceToken);
    }

    static String getGcmDeviceToken() {
        return getString(KEY_GCM_DEVICE_TOKEN, null);
    }

    static void removeGcmDeviceToken() {
        remove(KEY_GCM_DEVICE_TOKEN);
    }

    /**
     * Campaign 예외 데이터 저장 (campaignId -> "값;시간")
     */
    static void putExceptCampaignData(String campaignId, int exceptDays, long todayTime) {
        if(TextUtils.isEmpty(campaignId) == false) {
            Map<String, Object> exceptMap = getExceptCampaignData();
            exceptMap.put(campaignId, exceptDays + ";" + todayTime);
            putAllExceptCampaignData(exceptMap);
        }
    }

    static void putAllExceptCampaignData(Map<String, Object> data) {
        putString(KEY_EXCEPT_CAMPAIGN_DATA, JsonUtils.mapToJson(data).toString());
    }

    static Map<String, Object> getExceptCampaignData() {
        Map<String, Object> map = new HashMap<>();
        try {
            String except = getString(KEY_EXCEPT_CAMPAIGN_DATA, "");
            if(TextUtils.isEmpty(except) == false) {
                map = JsonUtils.jsonToMap(new JSONObject(except));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    static boolean putIsStartPurchase(boolean isStartPurchase) {
        return putBoolean(KEY_IS_START_PURCHASE, isStartPurchase);
    }

    static boolean isStartPurchase() {
        return getBoolean(KEY_IS_START_PURCHASE, false);
    }

    static boolean putIncompletedPaymentId(String paymentId) {
        return addStringToArrayList(KEY_INCOMPLETED_PAYMENT_ID, paymentId);
    }

    static ArrayList<String> getIncompletedPaymentIdList() {
        return getStringArrayList(KEY_INCOMPLETED_PAYMENT_ID);
    }

    static boolean removeIncompletedPaymentId(String paymentId) {
        return removeStringFromArrayList(KEY_INCOMPLETED_PAYMENT_ID, paymentId);
    }

    private static SharedPreferences get() {
        return NcMopSdk.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private static boolean putString(String key, String value) {
        SharedPreferences.Editor editor = get().edit();
        editor.putString(key, value);
        return editor.commit();
    }

    private static String getString(String key, String defValue) {
        return get().getString(key, defValue);
    }

    private static boolean remove(String key) {
        SharedPreferences.Editor editor = get().edit();
        editor.remove(key);
        return editor.commit();
    }

    private static boolean putBoolean(String key, boolean value) {
        SharedPreferences pref = get();
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    private static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences pref = get();
        return pref.getBoolean(key, defValue);
    }
    private static boolean putLong(String key, long value) {
        SharedPreferences pref = get();
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    private static long getLong(String key, long defValue) {
        SharedPreferences pref = get();
        return pref.getLong(key, defValue);
    }

    private static boolean putStringArrayList(String key, ArrayList<String> values) {
        JSONArray jsonArray = new JSONArray(values);
        String value = jsonArray.toString();
        return putString(key, value);
    }

    private static ArrayList<String> getStringArrayList(String key) {
        ArrayList<String> values = new ArrayList<>();

        try {
            JSONArray array;

            String json = getString(key, "");
            if(TextUtils.isEmpty(json)) {
                array = new JSONArray();

            } else {
                array = new JSONArray(json);
            }

            for (int i = 0, size = array.length(); i < size; i++) {
                values.add(array.optString(i));
            }

        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }

        return values;
    }

    private static boolean addStringToArrayList(String key, String value) {
        ArrayList<String> values = getStringArrayList(key);

        if(values != null && values.contains(value) != true) {
            values.add(value);
        }

        return putStringArrayList(key, values);
    }

    private static boolean removeStringFromArrayList(String key, String value) {
        ArrayList<String> values = getStringArrayList(key);

        if(values != null && values.contains(value) == true) {
            values.remove(value);
        }

        return putStringArrayList(key, values);
    }
}
