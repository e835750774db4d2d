/*
 * Manages push-notification device registration for the SDK through a lazily created singleton.
 * Registration and unregistration each store the caller's NcCallback in CallbackHelper under a
 * fixed id, then start NcMopGcmRegistrationIntentService. The request methods later send the
 * device token to the server and complete that stored callback through executeCallback. The token
 * kept in NcPreference is the shared state: a repeat registration with the same token skips the
 * network, and unregistration sends the token and then removes it. sendPushMessage posts a
 * user-defined payload to an account and only logs the outcome.
 */
package com.sybenex.android.mop;

import android.content.Intent;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

public class PushManager extends BaseManager {
    private static final String TAG = PushManager.class.getSimpleName();

    /**
     * Created on the first call to get(). The second null check, inside the lock, stops two
     * threads that both saw null from each creating one.
     */
    private static PushManager instance;

    private PushManager() {
    }

    public static PushManager get() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }

        return instance;
    }

    /**
     * Registration runs in two stages: this starts the intent service with ACTION_REGISTER_DEVICE, and the
     * stored callback fires later through executeCallback, as in requestRegisterDeviceToken.
     */
    void registerDevice(NcCallback callback) {
        // An empty sender id ends registration at once with EMPTY_SENDER_ID. In that case the
        // callback is never stored, so it is invoked directly, and a null callback gets no result.
        String senderId = ResourceUtils.getGcmSenderId(NcMopSdk.getApplicationContext());
        if (TextUtils.isEmpty(senderId)) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.PUSH_REGISTER, NcError.Error.EMPTY_SENDER_ID));
            }
        } else {
            // This must be stored before the service starts. The completion path finds the
            // callback only by the GcmDeviceRegistered id.
            CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.GcmDeviceRegistered, callback);

            Intent intent = new Intent(NcMopSdk.getApplicationContext(), NcMopGcmRegistrationIntentService.class);
            intent.putExtra(NcMopGcmRegistrationIntentService.BUNDLE_ACTION, NcMopGcmRegistrationIntentService.ACTION_REGISTER_DEVICE);
            NcMopSdk.getApplicationContext().startService(intent);
        }
    }

    void requestRegisterDeviceToken(final String deviceToken) {
        // An empty token reports EMPTY_DEVICE_TOKEN to the callback waiting on
        // GcmDeviceRegistered, and nothing is sent.
        if (TextUtils.isEmpty(deviceToken)) {
            executeCallback(CallbackHelper.CallbackId.GcmDeviceRegistered, NcResultBuilder.buildError(NcError.Domain.PUSH_REGISTER, NcError.Error.EMPTY_DEVICE_TOKEN));
            return;
        }

        String oldDeviceToken = NcPreference.getGcmDeviceToken();
        // The token is compared with the one saved after the last successful registration. A
        // different token, or none saved yet, goes to the server. An identical token completes
        // with success at once, without a request.
        if (!TextUtils.equals(oldDeviceToken, deviceToken)) {
            NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());

            NcJSONObject params = new NcJSONObject();
            params.put("app_id", NcMopSdk.getAppId());
            params.put("device_token", deviceToken);
            params.put("push_provider_code", "GCM");
            params.put("game_account_id", NcAuth.getGameAccountId());

            // Method code 1, this path, the params and the session token go to NcHttpRequest. The
            // listener below is the only place the outcome becomes a callback result.
            NcHttpRequest req = new NcHttpRequest(1, "/np/v1/users/user/devices", params, accessToken, new BaseHttpRequest.Listener() {

                @Override
                public void onResponse(HttpResponse response) {
                    LogUtils.w(TAG, "registerDevice : " + response.getData());
                    // The token is saved only on success. After a failed call the old value stays,
                    // so the next attempt with this token sends the request again instead of
                    // short-circuiting.
                    NcPreference.putGcmDeviceToken(deviceToken);

                    executeCallback(CallbackHelper.CallbackId.GcmDeviceRegistered, NcResultBuilder.buildSuccess());
                }

                @Override
                public void onError(final HttpResponse response) {
                    // The caller's error is built from response2, the response that
                    // checkSessionError hands back, not from the original response.
                    checkSessionError(response, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse response2) {
                            executeCallback(CallbackHelper.CallbackId.GcmDeviceRegistered, NcResultBuilder.buildError(NcError.Domain.PUSH_REGISTER, response2));
                        }
                    });
                }
            });
            req.execute();
        } else {
            executeCallback(CallbackHelper.CallbackId.GcmDeviceRegistered, NcResultBuilder.buildSuccess());
        }
    }

    void unregisterDevice(NcCallback callback) {
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.GcmDeviceUnregistered, callback);

        Intent intent = new Intent(NcMopSdk.getApplicationContext(), NcMopGcmRegistrationIntentService.class);
        intent.putExtra(NcMopGcmRegistrationIntentService.BUNDLE_ACTION, NcMopGcmRegistrationIntentService.ACTION_UNREGISTER_DEVICE);
        NcMopSdk.getApplicationContext().startService(intent);
    }

    void requestUnregisterDeviceToken() {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());

        NcJSONObject params = new NcJSONObject();
        params.put("app_id", NcMopSdk.getAppId());
        // The token is read into params here. It is removed only once the server answers success.
        params.put("device_token", NcPreference.getGcmDeviceToken());
        params.put("push_provider_code", "GCM");
        params.put("game_account_id", NcAuth.getGameAccountId());

        // Uses the same session token and fields as registration, but with method code 3 and the
        // singular device path. The result goes to the callback that unregisterDevice stored under
        // GcmDeviceUnregistered.
        NcHttpRequest req = new NcHttpRequest(3, "/np/v1/users/user/device", params, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                LogUtils.w(TAG, "unregisterDevice : " + response.getData());
                // Once this clears the saved token, a later requestRegisterDeviceToken, even with
                // the same token, finds a mismatch and registers it on the server again.
                NcPreference.removeGcmDeviceToken();

                executeCallback(CallbackHelper.CallbackId.GcmDeviceUnregistered, NcResultBuilder.buildSuccess());
            }

            @Override
            public void onError(final HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response2) {
                        executeCallback(CallbackHelper.CallbackId.GcmDeviceUnregistered, NcResultBuilder.buildError(NcError.Domain.PUSH_UNREGISTER, response2));
                    }
                });
            }
        });
        req.execute();
    }

    String getDeviceToken() {
        return NcPreference.getGcmDeviceToken();
    }

    void sendPushMessage(String gameAccountId, String payloadPlainText) {
        String session = NcPreference.getSession();
        // Without a session, no request is built and nothing is reported. This method has no
        // callback.
        if (TextUtils.isEmpty(session)) {
            return;
        }

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());

        NcJSONObject params = new NcJSONObject();
        // Unlike the register and unregister requests, this one upper-cases the app id.
        params.put("app_id", NcMopSdk.getAppId().toUpperCase());
        params.put("push_provider_code", "GCM");
        // An empty gameAccountId falls back to the signed-in account. For example, null sends to
        // NcAuth.getGameAccountId(), while "123" sends to account 123.
        if (TextUtils.isEmpty(gameAccountId)) {
            params.put("game_account_id", NcAuth.getGameAccountId());
        } else {
            params.put("game_account_id", gameAccountId);
        }

        params.put("message_type", "userDefined");
        params.put("payload", payloadPlainText);

        // The outcome is only logged: success at info level, and errors at error level after
        // checkSessionError.
        NcHttpRequest req = new NcHttpRequest(1, "/np/v1/users/user/device/message", params, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                LogUtils.i(TAG, "sendPushMessage : " + response.getData());
            }

            @Override
            public void onError(final HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response2) {
                        LogUtils.e(TAG, "sendPushMessage : " + response2.getData());
                    }
                });
            }
        });
        req.execute();
    }

    /**
     * Runs the callback stored under callbackId, then calls unregisterCallback for that id. The
     * slot is therefore released after every result, success or error.
     */
    private void executeCallback(CallbackHelper.CallbackId callbackId, NcResult result) {
        CallbackHelper.get().executeCallback(callbackId, result);
        CallbackHelper.get().unregisterCallback(callbackId);
    }
}
