/*
 * A single shared instance wraps the Facebook SDK for login state, token exchange, Graph queries
 * and game-request invitations. Each SDK-using method first probes for the SDK class with
 * sdkValidated and silently does nothing if it is absent, so callbacks are not invoked in that
 * case. The method then initializes the SDK with the application context before it touches
 * AccessToken. Graph requests run asynchronously and report back through Callback or NcCallback.
 * getAccessTokenByCode installs the exchanged token as the current one, and getAccessToken,
 * getUserId, debugToken, profile and getInvitableFacebookFriends all read that current token. An
 * error in debugToken, getFriends or profile calls logout, which clears the cookies and the
 * current token.
 */
package com.sybenex.android.mop.external;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMopSdk;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import org.json.JSONObject;

/**
 * Bridge for Facebook Account System.
 *
 */
public class FacebookBridge extends BaseProviderBridge {

    private static final String TAG = FacebookBridge.class.getName();

    private static final String FACEBOOK_PACKAGE = "com.facebook";
    private static final String FACEBOOK_DOMAIN = "facebook.com";
    CallbackManager mCallbackManager;
    static class LoginButtonProperties {
    }

    private static FacebookBridge instance;
    private FacebookBridge(){ }

    /**
     * Creates the instance lazily and takes the class lock only while instance is still null. The
     * second check inside the lock stops two racing threads from each creating one.
     */
    public static FacebookBridge get() {
        if (instance == null) {
            synchronized (FacebookBridge.class) {
                if (instance == null) {
                    instance = new FacebookBridge();
                }
            }
        }
        return instance;
    }
    public void login(final Activity activity) {
    }

    /**
     * Cookies are cleared even when the SDK is missing. The current token is cleared only when the
     * SDK is present.
     */
    public void logout() {
        clearCookies(FACEBOOK_DOMAIN);
        if (sdkValidated()) {
            FacebookSdk.sdkInitialize(NcMopSdk.getApplicationContext());
            AccessToken.setCurrentAccessToken(null);
        }
    }

    /**
     * Returns null when the SDK is absent or no current token exists.
     */
    public String getAccessToken()
    {
        String ret = null;
        if (sdkValidated()) {
            FacebookSdk.sdkInitialize(NcMopSdk.getApplicationContext());
            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            if (accessToken != null) {
                ret = accessToken.getToken();
            }
        }
        return ret;
    }

    /**
     * Returns null under the same conditions as getAccessToken.
     */
    public String getUserId()
    {
        String ret = null;
        if (sdkValidated()) {
            FacebookSdk.sdkInitialize(NcMopSdk.getApplicationContext());
            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            if (accessToken != null) {
                ret = accessToken.getUserId();
            }
        }
        return ret;
    }

    /**
     * Exchanges an OAuth code for a token through the "oauth/access_token" Graph path, sending no
     * token of its own. On error the callback gets false and the error text. On success the token,
     * the app id and the caller's userId become the current AccessToken before the callback gets
     * true and the token string.
     */
    public void getAccessTokenByCode(String code, final String userId, String redirectUri,
                                     final InternalCallback internalCallback)
    {
        if (sdkValidated()) {
            FacebookSdk.sdkInitialize(NcMopSdk.getApplicationContext());

            GraphRequest request =
                    GraphRequest.newGraphPathRequest(
                            null,
                            "oauth/access_token",
                            new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {

                                    if (response.getError() != null) {
                                        if (internalCallback != null) {
                                            internalCallback.callback(false, response.getError()
                                                    .toString());
                                        }
                                    }
                                    else
                                    {
                                        response.getJSONObject().optInt("expires_in");
                                        response.getJSONObject().optString("machine_id");
                                        String accessToken = response.getJSONObject().optString(
                                                "access_token");


                                        // Installing the token as current lets getAccessToken,
                                        // getUserId and the other Graph calls here use it.
                                        AccessToken.setCurrentAccessToken(
                                                new AccessToken(
                                                        accessToken,
                                                        FacebookSdk.getApplicationId(),
                                                        userId,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null));

                                        if (internalCallback != null) {
                                            internalCallback.callback(true, accessToken);
                                        }
                                    }

                                }
                            });

            // The request's own parameter bundle is extended and set back, so the code, the
            // client_id (the app id) and the redirect_uri all travel with it.
            Bundle parameters = request.getParameters();
            parameters.putString("code", code);
            parameters.putString("client_id", FacebookSdk.getApplicationId());
            parameters.putString("redirect_uri", redirectUri);

            request.setParameters(parameters);
            request.executeAsync();
        }

    }

    /**
     * Asks the "debug_token" endpoint about the current token, which must exist because its token
     * string is read for input_token. The callback receives true only when the response carries no
     * error.
     */
    public void debugToken(final Callback callback){
        if (sdkValidated()) {
            FacebookSdk.sdkInitialize(NcMopSdk.getApplicationContext());
            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            GraphRequest request = new GraphRequest(accessToken,
                    "debug_token",
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            // Logout runs before the callback, so the callback already sees the
                            // cleared session on failure.
                            if (response.getError() != null) {
                                logout();
                            }

                            if (callback != null) {
                                boolean isLoggedIn = response.getError() == null;
                                callback.onCompleted(isLoggedIn);
                            }
                        }
                    });

            Bundle parameters = request.getParameters();
            parameters.putString("input_token", accessToken.getToken());

            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    public void getFriends(final Callback callback) {
        if (sdkValidated()) {
            FacebookSdk.sdkInitialize(NcMopSdk.getApplicationContext());

            AccessToken at = new AccessToken("YOUR_FACEBOOK_ACCESS_TOKEN",
                    FacebookSdk.getApplicationId(),
                    "13245",
                    null,
                    null,
                    null,
                    null,
                    null);
            AccessToken.setCurrentAccessToken(at);



            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            // The response is logged. As in debugToken, an error logs out and the callback
            // receives whether the call succeeded.
            GraphRequest request = new GraphRequest(accessToken,
                    "me/friends",
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            LogUtils.d(TAG, response.toString());
                            if (response.getError() != null) {
                                logout();
                            }

                            if (callback != null) {
                                boolean isLoggedIn = response.getError() == null;
                                callback.onCompleted(isLoggedIn);
                            }
                        }
                    });

            request.getParameters();
            request.executeAsync();
        }
    }

    /**
     * A plain "me" query used as a login check: success means the current token still works, and
     * an error logs out and reports false.
     */
    public void profile(final Callback callback) {
        if (sdkValidated()) {
            FacebookSdk.sdkInitialize(NcMopSdk.getApplicationContext());
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            GraphRequest request = new GraphRequest(accessToken,
                    "me",
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() != null) {
                                logout();
                            }

                            if (callback != null) {
                                boolean isLoggedIn = response.getError() == null;
                                callback.onCompleted(isLoggedIn);
                            }
                        }
                    });
            request.executeAsync();
        }
    }

    /**
     * An empty userId leaves the recipient unset, so the dialog lets the user pick friends. The
     * dialog's outcome goes to callback, when there is one.
     */
    public void showFacebookFriendsForInvitation(String userId, Activity activity, final NcCallback callback) {
        if (sdkValidated()) {
            FacebookSdk.sdkInitialize(NcMopSdk.getApplicationContext());

            // The dialog reports through this manager. Each outcome is turned into an
            // NcResultBuilder result for the caller's callback.
            CallbackManager callbackManager = CallbackManager.Factory.create();
            GameRequestDialog requestDialog = new GameRequestDialog(activity);
            requestDialog.registerCallback(callbackManager,
                    new FacebookCallback<GameRequestDialog.Result>() {
                        // The request id is only logged. The callback gets a plain success without
                        // it.
                        public void onSuccess(GameRequestDialog.Result result) {
                            String id = result.getRequestId();
                            Log.d(TAG, "GameRequestDialog.Result[id=" + id + "]");
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildSuccess());
                            }
                        }

                        // Cancelling the dialog maps to USER_CANCELED in the FACEBOOK_GAME_REQUEST
                        // domain.
                        public void onCancel() {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.FACEBOOK_GAME_REQUEST, NcError.Error.USER_CANCELED));
                            }
                        }

                        // Any SDK error maps to UNKNOWN and keeps the exception message.
                        public void onError(FacebookException error) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.FACEBOOK_GAME_REQUEST, NcError.Error.UNKNOWN, error.getMessage()));
                            }
                        }
                    });

            // The text is looked up by resource name at run time through ResourceUtils and the
            // application context.
            GameRequestContent.Builder gamerequest = new GameRequestContent.Builder()
                    .setTitle(
                            NcMopSdk.getApplicationContext().getString(ResourceUtils.getStringResId(
                                    NcMopSdk.getApplicationContext(), "ncmop_invite_title")))
                    .setMessage(
                            NcMopSdk.getApplicationContext().getString(ResourceUtils.getStringResId(
                                    NcMopSdk.getApplicationContext(), "ncmop_invite_title")));

            if (!TextUtils.isEmpty(userId)) {
                gamerequest.setTo(userId);
            }

            requestDialog.show(gamerequest.build());
        }
    }

    /**
     * Fetches one page of invitable friends. A pageSize of 0 or less omits "limit", leaving the
     * page size to the server. An empty or null nextPagingKey omits "after", so the first page is
     * returned. Without a current token no request is sent and the callback never fires.
     */
    public void getInvitableFacebookFriends(int pageSize, String nextPagingKey, final NcCallback callback) {
        if (sdkValidated()) {
            FacebookSdk.sdkInitialize(NcMopSdk.getApplicationContext());
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                GraphRequest request = GraphRequest.newGraphPathRequest(
                        accessToken,
                        "me/invitable_friends",
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                // Each completion is passed on as a success wrapping
                                // response.getJSONObject(); getError is not consulted here.
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getJSONObject()));
                                }
                            }
                        });

                Bundle parameters = request.getParameters();
                if (pageSize > 0) {
                    parameters.putInt("limit", pageSize);
                }
                if (!TextUtils.isEmpty(nextPagingKey)) {
                    parameters.putString("after", nextPagingKey);
                }

                request.setParameters(parameters);
                request.executeAsync();
            }
        }
    }

    /**
     * Probes for the SDK class by reflection, so a build without the SDK makes these methods
     * no-ops instead of failing when they first touch an SDK class. Each failed probe logs the
     * exception.
     */
    private boolean sdkValidated() {
        boolean result = true;
        try {
            Class.forName("com.facebook.FacebookSdk");
        } catch (ClassNotFoundException e) {
            LogUtils.e(TAG, "ClassNotFoundException : ", e);
            result = false;
        }
        return result;
    }
}
