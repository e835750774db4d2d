/*
 * Serves friend queries: PlayNC friends of the current game account, friends from an external
 * provider, and Facebook invitations and invitable friends. The provider flows run as a chain of
 * Operator objects; each casts params[0] to a FriendRequestInfo, adds what it learned and calls
 * its nextOperator. checkAssociateAccount checks for a linked Facebook account and, when none is
 * found, runs associateAccount. checkAccessToken then makes sure a Facebook access token is
 * present before the final step. Failures at any step end the chain by passing an error built with
 * the request's error domain to the caller's callback.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.Operator;
import com.sybenex.android.mop.internal.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FriendManager extends BaseManager {

    private static final String TAG = FriendManager.class.getSimpleName();

    private static FriendManager mInstance;

    private FriendManager() {
    }

    public static FriendManager get() {
        if (mInstance == null) {
            synchronized (FriendManager.class) {
                if (mInstance == null) {
                    mInstance = new FriendManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Mutable state carried along one chain run: checkAssociateAccount sets userId, getAccessToken
     * sets code, and checkAccessToken or getFacebookAccessToken sets accessToken, which the last
     * step reads. As a non-static inner class each instance also holds a reference to its
     * FriendManager.
     */
    class FriendRequestInfo {
        public Activity activity;
        public NcAuthProvider authProvider;
        public NcError.Domain errorDomain;
        public String redirectUri;
        public NcCallback callback;
        public String userId;
        public String code;
        public String accessToken;
    }

    /**
     * 플레이NC 친구 조회 API
     */
    void getPlayncFriends(final int pageIndex, final int pageSize,
                          final NcCallback callback) {
        // Without a session no request is sent; the call ends through logoutInternalWithCallback
        // with the GET_FRIENDS domain.
        String sessionId = NcPreference.getSession();
        if (TextUtils.isEmpty(sessionId)) {
            logoutInternalWithCallback(NcError.Domain.GET_FRIENDS, callback);
        } else {
            String gameAccountId = NcPreference.getGameAccountId();
            // For account "G1", app "A1", page 0 and size 20 this gives
            // "/np/v1/friends/G1/friends?app_id=A1&page_index=0&page_size=20".
            String url = String.format("/np/v1/friends/%s/friends?app_id=%s&page_index=%d&page_size=%d",
                    gameAccountId, NcMopSdk.getAppId(), pageIndex, pageSize);

            NcAccessToken ncAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
            NcJSONObject requestParams = new NcJSONObject();
            NcHttpRequest request = new NcHttpRequest(0, url, requestParams, ncAccessToken, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse httpResponse) {
                    if (callback != null) {
                        NcJSONObject httpResponseData = httpResponse.getData();
                        NcJSONObject ncResponseData = new NcJSONObject();
                        JSONArray ncGameFriends = new JSONArray();

                        try {
                            // The server data is reshaped rather than passed through: total_count
                            // is copied, and each friend keeps only game_account_id and
                            // privacy_relation_ship, and only when the count is above zero.
                            int totalCountNumber = httpResponseData.optInt("total_count");
                            ncResponseData.put("total_count", totalCountNumber);
                            if (totalCountNumber > 0) {
                                JSONArray friends = httpResponseData.optJSONArray("game_friends");
                                for (int i = 0; i < friends.length(); i++) {
                                    JSONObject gameFriend = friends.optJSONObject(i);
                                    JSONObject ncGameFriend = new JSONObject();
                                    ncGameFriend.put("game_account_id", gameFriend.opt("game_account_id"));
                                    ncGameFriend.put("privacy_relation_ship", gameFriend.opt("privacy_relation_ship"));
                                    ncGameFriends.put(ncGameFriend);
                                }
                            }
                            // game_friends is put even when the count is 0, as an empty array, so
                            // a caller sees the key whenever no JSONException came first.
                            ncResponseData.put("game_friends", ncGameFriends);
                        } catch (JSONException e) {
                            // A JSONException is only logged; success is still reported with
                            // whatever was built before it.
                            LogUtils.e(TAG, "JSONException : ", e);
                        }
                        callback.onCompleted(NcResultBuilder.buildSuccess(ncResponseData));
                    }
                }

                @Override
                public void onError(HttpResponse httpResponse) {
                    // Whatever checkSessionError hands back, the caller receives an error with the
                    // GET_FRIENDS domain.
                    checkSessionError(httpResponse, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse httpResponse) {
                            if (callback != null) {
                                NcError.Domain domain = NcError.Domain.GET_FRIENDS;
                                callback.onCompleted(NcResultBuilder.buildError(domain, httpResponse));
                            }
                        }
                    });
                }
            });
            request.execute();
        }
    }

    /**
     * Only Facebook is handled: with a session and any other provider the method returns without
     * calling the callback.
     */
    void getFriendsByProvider(final Activity activity, final NcAuthProvider authProvider,
                              final String redirectUri, final int pageIndex, final int pageSize, final NcCallback callback) {

        final String sessionId = NcPreference.getSession();
        if (TextUtils.isEmpty(sessionId)) {
            logoutInternalWithCallback(NcError.Domain.GET_FRIENDS, callback);
        } else if (authProvider == NcAuthProvider.Facebook) {
            // Last link of the chain; it depends on accessToken having been set by
            // checkAccessToken or getFacebookAccessToken before it runs.
            final Operator getFriendsByProvider = new Operator() {
                @Override
                public void perform(Object... params) {
                    LogUtils.d(TAG, "Operator(getFriendsByProvider)");
                    final FriendRequestInfo friendRequestInfo = (FriendRequestInfo) params[0];

                    String gameAccountId = NcPreference.getGameAccountId();
                    String url = String.format("/np/v1/friends/%s/%s/friends?app_id=%s&page_index=%d&page_size=%d",
                            gameAccountId, authProvider.getCode(), NcMopSdk.getAppId(), pageIndex, pageSize);

                    NcAccessToken ncAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
                    NcJSONObject requestParams = new NcJSONObject();
                    // The provider token is added as a query parameter, so the URL ends in
                    // "...&page_size=20&access_token=<token>".
                    url = String.format("%s&access_token=%s", url, friendRequestInfo.accessToken);

                    NcHttpRequest request = new NcHttpRequest(0, url, requestParams, ncAccessToken, new BaseHttpRequest.Listener() {
                        @Override
                        public void onResponse(HttpResponse httpResponse) {
                            NcJSONObject httpResponseData = httpResponse.getData();
                            NcJSONObject newResponseData = new NcJSONObject();
                            JSONArray newFriends = new JSONArray();
                            JSONArray friends = httpResponseData.optJSONArray("game_friends");
                            try {
                                newResponseData.put("total_count", httpResponseData.optInt("total_count"));
                                // A missing game_friends array leaves the loop at zero iterations,
                                // so the result then has an empty list, and missing friend fields
                                // become empty strings through optString.
                                for (int i = 0; friends != null && i < friends.length(); i++) {
                                    JSONObject friend = friends.optJSONObject(i);
                                    JSONObject newFriend = new JSONObject();
                                    newFriend.put("game_account_id", friend.optString("game_account_id"));
                                    newFriend.put("external_friend_image_uri", friend.optString("external_friend_image_uri"));
                                    newFriend.put("external_friend_user_alias", friend.optString("external_friend_user_alias"));
                                    newFriends.put(newFriend);
                                }
                                newResponseData.put("game_friends", newFriends);
                            } catch (JSONException e) {
                                LogUtils.e(TAG, "JSONException : ", e);
                            }

                            callback.onCompleted(NcResultBuilder.buildSuccess(newResponseData));

                        }

                        @Override
                        public void onError(HttpResponse httpResponse) {

                            checkSessionError(httpResponse, new CheckSessionCallback() {
                                @Override
                                public void onCompleted(HttpResponse httpResponse) {
                                    if (callback != null) {
                                        // The domain comes from friendRequestInfo, which in this
                                        // branch is GET_FACEBOOK_FRIENDS.
                                        callback.onCompleted(NcResultBuilder.buildError(friendRequestInfo.errorDomain, httpResponse));
                                    }
                                }
                            });
                        }
                    });
                    request.execute();
                }
            };

            // Inside this branch the provider is always Facebook, so the domain resolves to
            // GET_FACEBOOK_FRIENDS.
            NcError.Domain errorDomain = authProvider == NcAuthProvider.Facebook ? NcError.Domain.GET_FACEBOOK_FRIENDS : NcError.Domain.GET_FRIENDS;
            FriendRequestInfo friendRequestInfo = new FriendRequestInfo();
            friendRequestInfo.errorDomain = errorDomain;
            friendRequestInfo.activity = activity;
            friendRequestInfo.authProvider = authProvider;
            friendRequestInfo.redirectUri = redirectUri;
            friendRequestInfo.callback = callback;

            // Builds the chain checkAssociateAccount -> checkAccessToken -> getFriendsByProvider.
            // The operators are fields of a FriendManager, so each call wires those of a new one.
            FriendManager chain = new FriendManager();
            chain.checkAssociateAccount.setNext(chain.checkAccessToken).setNext(getFriendsByProvider);
            // The result reaches callback later from whichever operator completes the chain or
            // fails along the way.
            chain.checkAssociateAccount.perform(friendRequestInfo);
        }
    }

    void showFacebookFriendsForInvitation(final Activity activity, final String redirectUri,
                                          final NcCallback callback) {
        // Unlike the friend queries there is no session check here; the activity must be non-null
        // because the connect web view may be opened from it.
        Validate.notNull(activity, "activity");

        final Operator showFacebookFriendsForInvitation = new Operator() {
            @Override
            public void perform(Object... params) {
                LogUtils.d(TAG, "Operator(showFacebookFriendsForInvitation)");
                // The chain only ensures a linked account and a token exist; this step then calls
                // the bridge with the activity and callback it closed over.
                FacebookBridge.get().showFacebookFriendsForInvitation(null, activity, callback);
            }
        };

        // Chain failures before the bridge call are reported under FACEBOOK_GAME_REQUEST.
        NcError.Domain errorDomain = NcError.Domain.FACEBOOK_GAME_REQUEST;
        FriendRequestInfo friendRequestInfo = new FriendRequestInfo();
        friendRequestInfo.errorDomain = errorDomain;
        friendRequestInfo.activity = activity;
        friendRequestInfo.authProvider = NcAuthProvider.Facebook;
        friendRequestInfo.redirectUri = redirectUri;
        friendRequestInfo.callback = callback;

        FriendManager chain = new FriendManager();
        chain.checkAssociateAccount.setNext(chain.checkAccessToken).setNext(showFacebookFriendsForInvitation);
        chain.checkAssociateAccount.perform(friendRequestInfo);
    }

    void getInvitableFacebookFriends(int pageSize, String nextPagingKey, final NcCallback callback) {
        // Goes straight to the bridge, with no chain and no session check.
        FacebookBridge.get().getInvitableFacebookFriends(pageSize, nextPagingKey, callback);
    }

    /**
     * A link counts as present only when the first external account's first app has a non-empty
     * external_user_app_key. For example
     * {"external_accounts":[{"external_account_apps":[{"external_user_app_key":"K"}]}]} sets
     * userId to "K" and continues, while a missing or empty array or an empty key starts linking
     * instead.
     */
    private final Operator checkAssociateAccount = new Operator() {
        @Override
        public void perform(Object... params) {
            LogUtils.d(TAG, "Operator(checkAssociateAccount)");
            final FriendRequestInfo friendRequestInfo = (FriendRequestInfo) params[0];
            AuthManager.get().getMyAccount(friendRequestInfo.authProvider, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse httpResponse) {
                    JSONArray externalAccounts = httpResponse.getData().optJSONArray("external_accounts");
                    if (externalAccounts == null || externalAccounts.length() == 0) {
                        // associateAccount gets this operator's next step, so after a successful
                        // link the re-check continues to the same place the chain was going.
                        associateAccount.setNext(nextOperator);
                        associateAccount.perform(friendRequestInfo);
                    } else {
                        JSONArray externalAccountApps = externalAccounts.optJSONObject(0).optJSONArray("external_account_apps");

                        if (externalAccountApps == null || externalAccountApps.length() == 0) {
                            associateAccount.setNext(nextOperator);
                            associateAccount.perform(friendRequestInfo);
                        } else {
                            String externalUserAppKey = externalAccountApps.optJSONObject(0).optString("external_user_app_key");
                            if (TextUtils.isEmpty(externalUserAppKey)) {
                                associateAccount.setNext(nextOperator);
                                associateAccount.perform(friendRequestInfo);
                            } else {
                                friendRequestInfo.userId = externalUserAppKey;
                                nextOperator.perform(friendRequestInfo);
                            }
                        }
                    }
                }

                @Override
                public void onError(HttpResponse httpResponse) {
                    // A failed account lookup ends the chain at once with the request's error
                    // domain.
                    if (friendRequestInfo.callback != null) {
                        friendRequestInfo.callback.onCompleted(NcResultBuilder.buildError(friendRequestInfo.errorDomain, httpResponse));
                    }
                }
            });
        }
    };

    /**
     * Opens the Facebook connect web view. The result arrives later through the FACEBOOK_FRIENDS
     * callback.
     */
    private final Operator associateAccount = new Operator() {
        @Override
        public void perform(Object... params) {
            LogUtils.d(TAG, "Operator(associateAccount)");
            final FriendRequestInfo friendRequestInfo = (FriendRequestInfo) params[0];

            // 페이스북 계정이 연계되지 않았으므로
            // 페이스북 연계 모듈을 실행한다.
            AuthManager.get().showFacebookConnectWeb(friendRequestInfo.activity, NcWebViewFragment.ACTION_CODE_FACEBOOK_FRIENDS);
            // The callback is registered right after the web view is opened. params[0] is the
            // success flag: true runs checkAssociateAccount again with the same next step, and
            // false ends with USER_CANCELED.
            InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_FRIENDS, new InternalCallback() {
                @Override
                public Object callback(Object... params) {
                    boolean isSuccess = (Boolean) params[0];
                    if (isSuccess) {
                        checkAssociateAccount.setNext(nextOperator);
                        checkAssociateAccount.perform(friendRequestInfo);
                    } else {
                        if (friendRequestInfo.callback != null) {
                            friendRequestInfo.callback.onCompleted(NcResultBuilder.buildError(friendRequestInfo.errorDomain,
                                    NcError.Error.USER_CANCELED));
                        }
                    }
                    return null;
                }
            });
        }
    };

    private final Operator getFacebookAccessToken = new Operator() {
        @Override
        public void perform(Object... params) {
            LogUtils.d(TAG, "Operator(getFacebookAccessToken)");
            final FriendRequestInfo friendRequestInfo = (FriendRequestInfo) params[0];
            // Exchanges the code for a Facebook token using the linked userId and redirectUri. In
            // the callback params[1] holds the token on success and the error message on failure,
            // which is reported as FACEBOOK_GET_ACCESS_TOKEN_FAIL.
            FacebookBridge.get().getAccessTokenByCode(friendRequestInfo.code, friendRequestInfo.userId, friendRequestInfo.redirectUri, new InternalCallback() {
                @Override
                public Object callback(Object... params) {
                    boolean isSuccess = (Boolean) params[0];
                    if (!isSuccess) {
                        if (friendRequestInfo.callback != null) {
                            String message = (String) params[1];
                            friendRequestInfo.callback.onCompleted(NcResultBuilder.buildError(friendRequestInfo.errorDomain,
                                    NcError.Error.FACEBOOK_GET_ACCESS_TOKEN_FAIL, message));
                        }
                    } else {
                        friendRequestInfo.accessToken = (String) params[1];
                        nextOperator.perform(friendRequestInfo);
                    }
                    return null;
                }
            });
        }
    };

    private final Operator getAccessToken = new Operator() {
        @Override
        public void perform(Object... params) {
            LogUtils.d(TAG, "Operator(getAccessToken)");
            final FriendRequestInfo friendRequestInfo = (FriendRequestInfo) params[0];

            // Asks the server for the Facebook credential; its "token" value is stored as code,
            // and the exchange in getFacebookAccessToken then runs with this operator's next step.
            AuthManager.get().getAccessTokenByProvider(NcAuthProvider.Facebook, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse httpResponse) {

                    httpResponse.getData().optString("type");
                    String token = httpResponse.getData().optString("token");

                    friendRequestInfo.code = token;
                    getFacebookAccessToken.setNext(nextOperator);
                    getFacebookAccessToken.perform(friendRequestInfo);
                }

                @Override
                public void onError(HttpResponse httpResponse) {
                    if (friendRequestInfo.callback != null) {
                        friendRequestInfo.callback.onCompleted(NcResultBuilder.buildError(friendRequestInfo.errorDomain, httpResponse));
                    }
                }
            });
        }
    };

    private final Operator checkAccessToken = new Operator() {
        @Override
        public void perform(Object... params) {
            LogUtils.d(TAG, "Operator(checkAccessToken)");
            FriendRequestInfo friendRequestInfo = (FriendRequestInfo) params[0];
            // A cached token from the bridge skips both requests. With an empty cache the path is
            // getAccessToken, which turns the server token into code, then getFacebookAccessToken,
            // which turns code into accessToken, then the final step.
            String facebookAccessToken = FacebookBridge.get().getAccessToken();
            if (TextUtils.isEmpty(facebookAccessToken)) {
                getAccessToken.setNext(nextOperator);
                getAccessToken.perform(friendRequestInfo);
            } else {
                friendRequestInfo.accessToken = facebookAccessToken;
                nextOperator.perform(friendRequestInfo);
            }
        }
    };
}
