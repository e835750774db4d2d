/*
 * Drives sign-in and session handling against the /np/v1 endpoints: it shows the login chooser or
 * web pages, obtains a session for a guest or platform token, and verifies, refreshes through the
 * base class, or ends that session. Each request is built with a stored session or an app-level
 * access token and runs asynchronously. Results reach callers through an NcCallback, a raw
 * BaseHttpRequest.Listener, or both. A successful session exchange goes through loginInternal,
 * which stores the game account id, session and secret in NcPreference and then calls onLoggedIn
 * to close the login chooser. Session-bound calls route errors through checkSessionError, which
 * may refresh and retry or log out locally.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.Validate;
import com.sybenex.android.mop.utils.NcResultBuilder;

class AuthManager extends BaseManager {
    private static final String TAG = AuthManager.class.getSimpleName();

    private static AuthManager mInstance;
    /**
     * The login chooser currently shown, or null; it is cleared on dismissal so the next
     * showLoginView builds a fresh one for the given activity.
     */
    private LoginSelectDialog mLoginSelectDialog;

    private AuthManager() {
    }

    /**
     * Lazily creates the instance on first use; the second null check inside the class lock keeps
     * two threads that both passed the first check from each building one.
     */
    public static AuthManager get() {
        if (mInstance == null) {
            synchronized (AuthManager.class) {
                if (mInstance == null) {
                    mInstance = new AuthManager();
                }
            }
        }
        return mInstance;
    }

    String getGameAccountId() {
        return NcPreference.getGameAccountId();
    }

    /**
     * Registers the callback under the Login id before showing the dialog, so a later login
     * completion can look it up through CallbackHelper, for example getClientSession with
     * "login_token".
     */
    void showLoginView(Activity activity, boolean cancelable, NcCallback callback) {
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);

        // An existing dialog is reused even if it was built for a different activity; only
        // cancelable and the dismiss listener are reapplied.
        if (mLoginSelectDialog == null) {
            mLoginSelectDialog = LoginSelectDialog.build(activity);
        }
        mLoginSelectDialog.setCancelable(cancelable);
        // Clearing the field on any dismissal, user cancel included, keeps a closed dialog from
        // being shown again by the next call.
        mLoginSelectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mLoginSelectDialog != null) {
                    mLoginSelectDialog = null;
                }
            }
        });
        mLoginSelectDialog.show();
    }

    /**
     * Dismisses and forgets the chooser; a no-op when none is showing, so it can run on every
     * login.
     */
    private void dismissLoginSelect() {
        if (mLoginSelectDialog != null) {
            mLoginSelectDialog.dismiss();
            mLoginSelectDialog = null;
        }
    }

    /**
     * Same as startLoginWeb but first stores the callback under the Login id, so the web flow's
     * later session exchange through getClientSession with "login_token" can report to it.
     */
    void startLoginWebFromClient(Activity activity, int redirectAction, final NcCallback callback) {
        Validate.notNull(activity, "activity");

        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);

        startLoginWeb(activity, redirectAction);
    }

    /**
     * Opens the web view screen with redirectAction as its action; it registers no callback
     * itself, so pair it with a prior registration when a result is expected.
     */
    void startLoginWeb(Activity activity, int redirectAction) {
        Validate.notNull(activity, "activity");

        Bundle args = new Bundle();
        args.putInt(NcWebViewFragment.EXTRA_ACTION, redirectAction);

        Utils.startNcActivity(activity, NcWebViewFragment.class, args);
    }

    void showAccountInfoWeb(Activity activity) {
        Validate.notNull(activity, "activity");

        Bundle args = new Bundle();
        args.putInt(NcWebViewFragment.EXTRA_ACTION, NcWebViewFragment.ACTION_ACCOUNT_INFO);

        Utils.startNcActivity(activity, NcWebViewFragment.class, args);
    }

    void showAccountConnectWeb(Activity activity, int actionCode) {
        Validate.notNull(activity, "activity");

        Bundle args = new Bundle();
        args.putInt(NcWebViewFragment.EXTRA_ACTION, NcWebViewFragment.ACTION_ACCOUNT_CONNECT);
        // The action code travels under a plain "action_code" key alongside the action.
        args.putInt("action_code", actionCode);

        Utils.startNcActivity(activity, NcWebViewFragment.class, args);
    }

    void showFacebookConnectWeb(Activity activity, int actionCode) {
        Validate.notNull(activity, "activity");

        Bundle args = new Bundle();
        args.putInt(NcWebViewFragment.EXTRA_ACTION, NcWebViewFragment.ACTION_FACEBOOK_CONNECT);
        args.putInt("action_code", actionCode);

        Utils.startNcActivity(activity, NcWebViewFragment.class, args);
    }

    public void showFacebookTokenWeb(Activity activity) {
        Validate.notNull(activity, "activity");

        Bundle args = new Bundle();
        args.putInt(NcWebViewFragment.EXTRA_ACTION, NcWebViewFragment.ACTION_FACEBOOK_TOKEN_LOGIN);

        Utils.startNcActivity(activity, NcWebViewFragment.class, args);
    }

    /**
     * Reuses a stored guest token when one exists; otherwise fetches a new one and exchanges it.
     * Failures at either step reach the callback as GUEST_LOGIN errors.
     */
    void guestLogin(final NcCallback callback) {
        String token = NcPreference.getGuestToken();
        if (!TextUtils.isEmpty(token)) {
            // The cached-token path passes no listener, so the token is not stored again; if the
            // server answers EXTERNAL_ASSOCIATION_NOT_FOUND, sessionToken removes it and the next
            // call fetches a fresh one.
            sessionToken(token, NcAuthProvider.Guest, null, callback);
        } else {
            getGuestToken(new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    final String token = response.getData().optString("authn_token");
                    // A successful response without authn_token still ends as a GUEST_LOGIN error
                    // built from that response, and no session request is sent.
                    if (TextUtils.isEmpty(token)) {
                        // API 응답에 authn_token 가 존재하지 않아서 발생하는 Exception 처리
                        if (callback != null) {
                            NcResult result = NcResultBuilder.buildError(NcError.Domain.GUEST_LOGIN, response);
                            callback.onCompleted(result);
                        }
                        return;
                    }

                    // The new token is persisted only from this inner listener, which sessionToken
                    // runs after a successful exchange, so a token that fails to yield a session
                    // is not cached.
                    AuthManager.this.sessionToken(token, NcAuthProvider.Guest, new BaseHttpRequest.Listener() {
                        @Override
                        public void onResponse(HttpResponse response) {
                            NcPreference.putGuestToken(token);
                        }

                        @Override
                        public void onError(HttpResponse response) {
                        }
                    }, callback);
                }

                @Override
                public void onError(HttpResponse response) {
                    if (callback != null) {
                        NcResult result = NcResultBuilder.buildError(NcError.Domain.GUEST_LOGIN, response);
                        callback.onCompleted(result);
                    }
                }
            });
        }
    }

    // Guest Token 요청
    private void getGuestToken(BaseHttpRequest.Listener listener) {
        // Requests a guest token with just the app id, authenticated by an app-type access token
        // carrying no session value.
        NcJSONObject requestJson = new NcJSONObject();
        requestJson.put("app_id", NcMopSdk.getAppId());

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        NcHttpRequest request = new NcHttpRequest(
                1,
                "/np/v1/sessions/guest_token",
                requestJson,
                accessToken,
                listener);
        request.execute();
    }

    /**
     * Chooses where the result goes by pCode: "login_token" reports to the callback stored under
     * the Login id, "associate" reports only to the listener. Any other pCode, null included,
     * sends no request and calls nothing.
     */
    void getClientSession(final String token, final BaseHttpRequest.Listener listener, final String pCode) {
        //checking who called this method by pCode
        if ("login_token".equals(pCode)) {
            NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
            sessionToken(token, NcAuthProvider.Np, listener, callback);
        } else if ("associate".equals(pCode)) {
            sessionToken(token, NcAuthProvider.Np, listener, null);
        }
    }

    /**
     * Exchanges a platform token for a session, reporting only to the given callback.
     */
    void getClientSession(final String token, final NcCallback callback) {
        sessionToken(token, NcAuthProvider.Np, null, callback);
    }

    /**
     * Exchanges an authn token for a session and game account. The same token goes in the body and
     * as the session access token. On success the listener runs before the callback, both after
     * the session is stored.
     */
    private void sessionToken(final String token, final NcAuthProvider authProvider, final BaseHttpRequest.Listener listener, final NcCallback callback) {
        // An empty or null token sends nothing; the callback gets INVALID_PARAMETER under
        // GUEST_LOGIN for Guest and GAME_LOGIN for every other provider, and the listener is not
        // called.
        if (TextUtils.isEmpty(token)) {
            if (callback != null) {
                NcResult result = NcResultBuilder.buildError(authProvider == NcAuthProvider.Guest ? NcError.Domain.GUEST_LOGIN : NcError.Domain.GAME_LOGIN, NcError.Error.INVALID_PARAMETER);
                callback.onCompleted(result);
            }
            return;
        }

        NcJSONObject requestJson = new NcJSONObject();
        // Only Guest, Facebook and Google add auth_provider_code; Np and any other provider send
        // the token alone.
        switch (authProvider) {
            case Guest:
            case Facebook:
            case Google:
                requestJson.put("auth_provider_code", authProvider.getCode());
                break;
        }
        requestJson.put("authn_token", token);
        requestJson.put("persistent", 1);

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, token);
        NcHttpRequest request = new NcHttpRequest(
                1,
                "/np/v1/sessions/sessions;token",
                requestJson,
                accessToken,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        // Stores the account id, session and secret and closes the login chooser
                        // before anyone is notified, so listeners and callbacks already see the
                        // new session in NcPreference.
                        loginInternal(response.getData());

                        // The callback's payload carries only game_account_id, copied from the
                        // response; the session itself stays internal.
                        NcJSONObject result = new NcJSONObject();
                        result.put("game_account_id", response.getData().optString("game_account_id"));

                        // pass listener and callback
                        if (listener != null) {
                            listener.onResponse(response);
                        }

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(result));
                        }
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        // Errors here skip checkSessionError, so a failed exchange never triggers
                        // a refresh or a local logout.
                        int errorCode = response.getError().optInt("error");
                        switch (errorCode) {
                            // the stored guest token is no longer valid
                            case NcError.NP.EXTERNAL_ASSOCIATION_NOT_FOUND:
                                // Removed for every provider, not only Guest, so an Np or Facebook
                                // exchange failing with this code also drops the stored guest
                                // token.
                                NcPreference.removeGuestToken();
                                break;
                        }

                        // pass listener and callback
                        if (listener != null) {
                            listener.onError(response);
                        }

                        if (callback != null) {
                            NcResult result = NcResultBuilder.buildError(authProvider == NcAuthProvider.Guest ? NcError.Domain.GUEST_LOGIN : NcError.Domain.GAME_LOGIN, response);
                            callback.onCompleted(result);
                        }
                    }
                });
        request.execute();
    }

    /**
     * Checks the stored session with the server. Success yields an empty success result; errors
     * pass through checkSessionError, so a refreshable error re-runs this request after a refresh
     * instead of reporting, and session errors log out before the VERIFY_SESSION error arrives.
     */
    void verifySession(final NcCallback callback) {
        String session = NcPreference.getSession();
        // With no stored session the local state is cleared anyway and the callback gets
        // INVALID_SESSION under VERIFY_SESSION, without a request.
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.VERIFY_SESSION, callback);
            return;
        }

        NcHttpRequest.UrlFormatWithSession url = new NcHttpRequest.UrlFormatWithSession("/np/v1/sessions/%s");

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        NcHttpRequest request = new NcHttpRequest(
                0,
                url,
                null,
                accessToken,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess());
                        }
                    }

                    @Override
                    public void onError(HttpResponse errorResponse) {
                        checkSessionError(errorResponse, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                if (callback != null) {
                                    NcResult result = NcResultBuilder.buildError(NcError.Domain.VERIFY_SESSION, response);
                                    callback.onCompleted(result);
                                }
                            }
                        });
                    }
                }
        );
        request.execute();
    }

    void logout(BaseHttpRequest.Listener readyListener) {
        logout(null, readyListener);
    }

    void logout(final NcCallback callback) {
        logout(callback, null);
    }

    /**
     * Ends the session on the server and clears local state whatever the outcome; the callback is
     * told success even when the server call fails, while readyListener gets the real response or
     * error.
     */
    void logout(final NcCallback callback, final BaseHttpRequest.Listener readyListener) {
        String session = NcPreference.getSession();
        // Without a stored session nothing is sent and readyListener is never called; only the
        // callback hears about it.
        if (TextUtils.isEmpty(session)) {
            logoutInternal();
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }
            return;
        }

        NcHttpRequest.UrlFormatWithSession url = new NcHttpRequest.UrlFormatWithSession("/np/v1/sessions/%s");

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        NcHttpRequest request = new NcHttpRequest(
                3,
                url,
                null,
                accessToken,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        // Local state is cleared before either is notified, and the callback runs
                        // before readyListener.
                        logoutInternal();
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess());
                        }

                        if (readyListener != null) {
                            readyListener.onResponse(response);
                        }
                    }

                    @Override
                    public void onError(HttpResponse errorResponse) {
                        logoutInternal();
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess());
                        }

                        if (readyListener != null) {
                            readyListener.onError(errorResponse);
                        }
                    }
                }
        );
        request.execute();
    }

    void authnToken(String appId, BaseHttpRequest.Listener readyListener) {
        authnToken(appId, null, readyListener);
    }

    void authnToken(String appId, NcCallback callback) {
        authnToken(appId, callback, null);
    }

    /**
     * Asks for an authn token for appId using the stored session, which is not checked for
     * emptiness here. On success readyListener runs before the callback, the reverse of logout;
     * the callback's payload holds only authn_token.
     */
    void authnToken(String appId, final NcCallback callback, final BaseHttpRequest.Listener readyListener) {
        String session = NcPreference.getSession();

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        NcJSONObject requestJson = new NcJSONObject();
        requestJson.put("app_id", appId);

        NcHttpRequest request = new NcHttpRequest(
                1,
                "/np/v1/sessions/authn_token",
                requestJson,
                accessToken,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (readyListener != null) {
                            readyListener.onResponse(response);
                        }

                        if (callback != null) {
                            String authnToken = response.getData().optString("authn_token");

                            NcJSONObject payload = new NcJSONObject();
                            payload.put("authn_token", authnToken);

                            callback.onCompleted(NcResultBuilder.buildSuccess(payload));
                        }
                    }

                    @Override
                    public void onError(HttpResponse errorResponse) {
                        // A refreshable session error is not reported at first: the request
                        // re-runs after a refresh, and listener and callback see the retry's
                        // outcome or the refresh's error; other errors reach both, after a local
                        // logout for session errors.
                        checkSessionError(errorResponse, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                if (readyListener != null) {
                                    readyListener.onError(response);
                                }

                                if (callback != null) {
                                    NcResult result = NcResultBuilder.buildError(NcError.Domain.AUTHN_TOKEN, response);
                                    callback.onCompleted(result);
                                }
                            }
                        });
                    }
                }
        );
        request.execute();
    }

    /**
     * Requests an app-level OAuth token with grant_type 2 and the app id, without any session;
     * both outcomes are forwarded unchanged and nothing is stored here.
     */
    void oauthToken(final BaseHttpRequest.Listener readyListener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        NcJSONObject requestJson = new NcJSONObject();
        requestJson.put("grant_type", 2);
        requestJson.put("app_id", NcMopSdk.getAppId());
        NcHttpRequest request = new NcHttpRequest(
                1,
                "/np/v1/oauth2/token",
                requestJson,
                accessToken,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (readyListener != null) {
                            readyListener.onResponse(response);
                        }
                    }

                    @Override
                    public void onError(HttpResponse errorResponse) {
                        if (readyListener != null) {
                            readyListener.onError(errorResponse);
                        }
                    }
                }
        );
        request.execute();
    }

    /**
     * Fetches the current account with the Guest provider code; deciding whether that means a
     * guest login is left to readyListener's reading of the response.
     */
    void isGuestLogin(BaseHttpRequest.Listener readyListener) {
        getMyAccount(NcAuthProvider.Guest, readyListener);
    }

    /**
     * Looks up the signed-in user with the stored session. Errors go through checkSessionError
     * first, so a refreshable error re-runs this lookup and readyListener only hears the later
     * outcome.
     */
    void getMyAccount(NcAuthProvider authProvider, final BaseHttpRequest.Listener readyListener) {
        String session = NcPreference.getSession();

        // external_account and external_account_apps are sent empty; only the provider code and
        // app id are filled in.
        String formattedUrl = String.format("/np/v1/users/me?external_account=&external_account_apps=&auth_provider_code=%s&app_id=%s",
                authProvider.getCode(),
                NcMopSdk.getAppId());

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        NcHttpRequest request = new NcHttpRequest(
                0,
                formattedUrl,
                null,
                accessToken,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (readyListener != null) {
                            readyListener.onResponse(response);
                        }
                    }

                    @Override
                    public void onError(final HttpResponse errorResponse) {
                        checkSessionError(errorResponse, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                if (readyListener != null) {
                                    // Forwards the original error rather than the callback's
                                    // argument; checkSessionError passes that same response, so
                                    // both are equal.
                                    readyListener.onError(errorResponse);
                                }
                            }
                        });
                    }
                }
        );
        request.execute();
    }

    /**
     * Requests the access token the server holds for authProvider under the stored session, with
     * the same session error handling as getMyAccount.
     */
    void getAccessTokenByProvider(NcAuthProvider authProvider, final BaseHttpRequest.Listener readyListener) {
        String session = NcPreference.getSession();

        NcHttpRequest.UrlFormatWithSession url = new NcHttpRequest.UrlFormatWithSession("/np/v1/sessions/%s/access_token");
        NcJSONObject requestJson = new NcJSONObject();
        requestJson.put("auth_provider_code", authProvider.getCode());

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        NcHttpRequest request = new NcHttpRequest(
                1,
                url,
                requestJson,
                accessToken,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (readyListener != null) {
                            readyListener.onResponse(response);
                        }
                    }

                    @Override
                    public void onError(final HttpResponse errorResponse) {
                        checkSessionError(errorResponse, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                if (readyListener != null) {
                                    readyListener.onError(errorResponse);
                                }
                            }
                        });
                    }
                }
        );
        request.execute();
    }

    /**
     * Hands off to the Facebook bridge; no callback is registered and nothing is returned here.
     */
    void facebookLogin(Activity activity) {
        FacebookBridge.get().login(activity);
    }

    /**
     * Called by loginInternal after the session is stored, so every successful session exchange
     * closes and forgets the login chooser.
     */
    @Override
    protected void onLoggedIn() {
        dismissLoginSelect();
    }
}
