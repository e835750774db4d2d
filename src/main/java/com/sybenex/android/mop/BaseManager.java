package com.sybenex.android.mop;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.external.GoogleBridge;
import com.sybenex.android.mop.utils.NcResultBuilder;

abstract class BaseManager {
    private static final String TAG = BaseManager.class.getSimpleName();

    protected void refreshSession(final NcHttpRequest callingRequest) {
        String session = NcPreference.getSession();
        String sessionSecret = NcPreference.getSessionSecret();

        // If the stored session differs from the one the failed request used, another request has
        // already refreshed it. This request is then re-run with the stored session, and no second
        // refresh is sent.
        if (callingRequest != null) {
            // only one refresh_session api request
            // calling request's session and cached session is not equal.
            // means cached session is successfully updated by other request.
            // use cached session instead of requesting new one.
            if (!session.equals(callingRequest.getSession())) {
                callingRequest.setRefreshed();
                callingRequest.execute();
                return;
            }
        }

        String url = "/np/v1/sessions/" + session;

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        NcJSONObject requestJson = new NcJSONObject();
        requestJson.put("session_secret", sessionSecret);
        NcHttpRequest request = new NcHttpRequest(
                1,
                url,
                requestJson,
                accessToken,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        NcJSONObject responseData = response.getData();
                        String session = responseData.optString("session");
                        String sessionSecret = responseData.optString("session_secret");

                        updateSession(session, sessionSecret);

                        if (callingRequest != null) {
                            callingRequest.setRefreshed(session);
                            callingRequest.execute();
                        }
                    }

                    // If the refresh fails, the calling request is not retried. Its listener gets
                    // the refresh's error as its own, marked refreshed, so checkSessionError
                    // reports it.
                    @Override
                    public void onError(HttpResponse response) {
                        if (callingRequest != null) {
                            callingRequest.setRefreshed();
                            callingRequest.onResponse(null, response.getError());
                        }
                    }
                }
        );
        request.execute();
    }

    /**
     * A 3325 on a request not yet refreshed triggers refreshSession and re-runs that request,
     * without calling the callback, or hands it the refresh's error. A second 3325 after a refresh,
     * or a 3101 or 3102, logs out locally before calling the callback. Any other code only reaches
     * the callback and keeps the session.
     */
    protected void checkSessionError(HttpResponse errorResponse, CheckSessionCallback checkSessionCallback) {
        int errorCode = errorResponse.getError().optInt("error");
        switch (errorCode) {
            // Session 인증 오류 가능성 있음.
            case NcError.NP.SESSION_PERSISTENT:
                if (!errorResponse.getRequest().isRefreshed()) {
                    // This cast requires every request reaching here to be an NcHttpRequest.
                    NcHttpRequest request = (NcHttpRequest) errorResponse.getRequest();
                    refreshSession(request);
                } else {
                    // 세션 갱신 실패
                    logoutInternal();

                    if (checkSessionCallback != null) {
                        checkSessionCallback.onCompleted(errorResponse);
                    }
                }
                break;
            // 실제 인증 오류
            case NcError.NP.SESSION_INVALID:
            case NcError.NP.SESSION_NOT_FOUND:
                logoutInternal();

                if (checkSessionCallback != null) {
                    checkSessionCallback.onCompleted(errorResponse);
                }
                break;
            default:
                if (checkSessionCallback != null) {
                    checkSessionCallback.onCompleted(errorResponse);
                }
                break;
        }
    }

    /**
     * Clears the session, secret, game account id, cookies and the Facebook and Google sign-ins,
     * and only then calls onLoggedOut.
     */
    protected void logoutInternal() {
        NcPreference.removeSession();
        NcPreference.removeSessionSecret();
        NcPreference.removeGameAccountId();
        Utils.removeAllCookies();
        FacebookBridge.get().logout();
        GoogleBridge.get().logout();
        onLoggedOut();
    }

    /**
     * Reports success to whatever callback is registered under WebLogout.
     */
    protected void logoutInternalWithCallback() {
        logoutInternal();
        NcResult result = NcResultBuilder.buildSuccess();
        CallbackHelper.get().executeCallback(CallbackHelper.CallbackId.WebLogout, result);
    }

    /**
     * Logout has completed, yet the callback still gets an INVALID_SESSION error under the given
     * domain.
     */
    protected void logoutInternalWithCallback(NcError.Domain subDomain, NcCallback callback) {
        logoutInternal();
        if (callback != null) {
            NcResult result = NcResultBuilder.buildError(subDomain, NcError.Error.INVALID_SESSION);
            callback.onCompleted(result);
        }
    }

    protected void sendInitializeError(NcError.Error error, final NcCallback callback) {
        if (callback != null) {
            NcResult result = NcResultBuilder.buildError(NcError.Domain.INITIALIZE, error);
            callback.onCompleted(result);
        }
    }

    /**
     * State is stored before onLoggedIn so subclasses already see the new session.
     */
    protected void loginInternal(NcJSONObject inputJson) {
        String gameAccountId = inputJson.optString("game_account_id");
        String session = inputJson.optString("session");
        String sessionSecret = inputJson.optString("session_secret");

        NcPreference.putGameAccountId(gameAccountId);
        updateSession(session, sessionSecret);

        onLoggedIn();
    }

    private void updateSession(String session, String sessionSecret) {
        NcPreference.putSession(session);
        NcPreference.putSessionSecret(sessionSecret);
    }

    protected void onLoggedOut() {
    }

    protected void onLoggedIn() {
    }

    public interface CheckSessionCallback {
        void onCompleted(HttpResponse response);
    }
}
