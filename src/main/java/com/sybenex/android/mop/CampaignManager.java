/*
 * Starts campaigns, fetches the campaign list for a placement from the server and sends campaign
 * and push logs, all through one lazily created instance. getCampaignList picks the token: a
 * stored session is used directly, otherwise an app access token is fetched first through
 * AuthManager.oauthToken, and either way requestGetCampaignListFromServer builds and sends the
 * request. Server errors pass through checkSessionError, and the response it hands back decides
 * whether the listener sees onResponse or onError. The log methods build an event name by
 * prefixing an id and pass it to MapManager.sendCustomLog.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

class CampaignManager extends BaseManager {
    private static final String TAG = CampaignManager.class.getSimpleName();

    public static final int NOTIFY_ACTION_SEND_CLICK_LOG = 10;
    public static final int NOTIFY_ACTION_FINISH_NATIVE_VIEW = 11;

    private static CampaignManager mInstance;

    private CampaignManager() {
    }

    /**
     * Creates the instance on the first call; the second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    static CampaignManager get() {
        if (mInstance == null) {
            synchronized (CampaignManager.class) {
                if (mInstance == null) {
                    mInstance = new CampaignManager();
                }
            }
        }
        return mInstance;
    }

    void showCampaign(Activity activity, String placement, NcCampaign.NcCampaignCallback callback) {
        // The campaign flow itself lives in CampaignHandler; this only builds a handler for the
        // activity, placement and callback and starts it.
        CampaignHandler.makeHandler(activity, placement, callback).startCampaign();
    }

    /**
     * Notifies whoever registered NOTIFY_CAMPAIGN_HANDLER_FROM_NATIVE. NOTIFY_ACTION_SEND_CLICK_LOG
     * asks it to send the click log, and finishNativeView sends NOTIFY_ACTION_FINISH_NATIVE_VIEW on
     * the same id.
     */
    void sendClickLog() {
        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.NOTIFY_CAMPAIGN_HANDLER_FROM_NATIVE,
                NOTIFY_ACTION_SEND_CLICK_LOG);
    }

    void finishNativeView() {
        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.NOTIFY_CAMPAIGN_HANDLER_FROM_NATIVE,
                NOTIFY_ACTION_FINISH_NATIVE_VIEW);
    }

    void getCampaignList(String placement) {
        // With a null listener the request still runs, but every result is dropped because each
        // delivery checks the listener for null.
        getCampaignList(placement, null, null);
    }

    void getCampaignList(String placement, BaseHttpRequest.Listener listener) {
        getCampaignList(placement, null, listener);
    }

    void getCampaignList(final String placement, final String exclude, final BaseHttpRequest.Listener listener) {
        String sessionId = NcPreference.getSession();
        // An empty session means no logged-in user, so an app-level token is obtained first and
        // the request goes out with it; a failed token request goes to the listener's onError and
        // no campaign request is sent.
        if (TextUtils.isEmpty(sessionId)) {
            AuthManager.get().oauthToken(new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse httpResponse) {
                    final String accessToken = httpResponse.getData().optString("access_token");
                    NcAccessToken ncAccessToken = new NcAccessToken(NcAccessToken.Type.APP, accessToken);
                    requestGetCampaignListFromServer(ncAccessToken, placement, exclude, listener);
                }

                @Override
                public void onError(HttpResponse httpResponse) {
                    if (listener != null) {
                        listener.onError(httpResponse);
                    }
                }
            });
        } else {
            NcAccessToken ncAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
            requestGetCampaignListFromServer(ncAccessToken, placement, exclude, listener);
        }
    }

    private void requestGetCampaignListFromServer(NcAccessToken ncAccessToken, final String placement, final String exclude, final BaseHttpRequest.Listener listener) {

        // Values are inserted as given by String.format; for example app "A1", placement "lobby"
        // and device "D1" give "/map/v1/campaigns/A1?place=lobby&did=D1", and exclude "c3" adds
        // "&except=c3".
        String url = String.format("/map/v1/campaigns/%s?place=%s&did=%s", NcMopSdk.getAppId(), placement, Utils.getDeviceGuid());
        if (!TextUtils.isEmpty(exclude)) {
            url += "&except=" + exclude;
        }

        // The auth scheme follows the token type: an APP token is sent as a bearer token, a
        // SESSION token as a JWT.
        int requestFlags = ncAccessToken.getType() == NcAccessToken.Type.APP ? BaseHttpRequest.FLAG_BEARER : BaseHttpRequest.FLAG_JWT;
        NcHttpRequest request = new NcHttpRequest(0, url, null,
                ncAccessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                LogUtils.d(TAG, "getCampaignList : " + httpResponse.getData().toString());

                if (listener != null) {
                    listener.onResponse(httpResponse);
                }
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                // The error is not passed on directly; whatever response checkSessionError hands
                // to onCompleted decides the outcome, so a response without an error still reaches
                // the listener as a success.
                checkSessionError(httpResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse httpResponse2) {
                        if (!httpResponse2.hasError()) {
                            LogUtils.d(TAG, "getCampaignList checkSessionError : " + httpResponse2);
                            if (listener != null) {
                                listener.onResponse(httpResponse2);
                            }
                        } else {
                            LogUtils.d(TAG, "getCampaignList - Error : " + httpResponse2.getError().toString());
                            if (listener != null) {
                                listener.onError(httpResponse2);
                            }
                        }
                    }
                });
            }
        }, requestFlags);
        request.execute();
    }

    void sendDisplayedIntervalLog(String campaignId, long displayedInterval) {
        // For campaign "42" and an interval of 3000 this sends event "view_42" in category "__c"
        // with the measure {duration: 3000}.
        String event = "view_" + campaignId;
        Map<String, Long> measure = new HashMap<String, Long>();
        measure.put("duration", displayedInterval);
        MapManager.get().sendCustomLog(event, "__c", null, null, measure, null, null);
    }

    void sendEventLog(String campaignId) {
        // Same category "__c" as the view log, but with event "click_<campaignId>" and no
        // measures.
        String event = "click_" + campaignId;
        MapManager.get().sendCustomLog(event, "__c", null, null, null, null, null);
    }

    void sendPushLog(String pushId) {
        String sessionId = NcPreference.getSession();
        // Without a session the push-open log is dropped silently; with one it goes out as
        // "open_<pushId>" in category "__p".
        if (!TextUtils.isEmpty(sessionId)) {
            String event = "open_" + pushId;
            MapManager.get().sendCustomLog(event, "__p", null, null, null, null, null);
        }
    }

}
