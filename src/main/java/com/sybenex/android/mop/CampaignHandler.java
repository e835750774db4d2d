/*
 * Shows a sequence of campaigns for one placement. startCampaign registers a native-view listener,
 * then requests the campaign list, leaving out ids whose local exclusion period has not run out.
 * The list is sorted by its order field and shown from mCurrentPosition onward. A web-view
 * campaign advances when its dialog is dismissed. A native campaign is handed to the caller's
 * callback and advances when a FINISH_NATIVE_VIEW notification arrives, which also logs how long
 * it was shown. The sequence ends through onComplete, which unregisters the listener and reports
 * null on success or an error object.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.JsonUtils;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CampaignHandler {
    private static final String TAG = CampaignHandler.class.getSimpleName();

    /**
     * Values of a campaign's eType field. Any other value is skipped.
     */
    private static final int TYPE_WEB_VIEW = 1;
    private static final int TYPE_NATIVE = 2;

    /**
     * Milliseconds per day: 1000 * 60 * 60 * 24 = 86,400,000, small enough to compute in int
     * arithmetic.
     */
    private static final long DAY = 1000 * 60 * 60 * 24;

    private Activity mCurrentActivity;
    private String mPlacement;
    private NcCampaign.NcCampaignCallback mCampaignCallback;

    /**
     * Index into the sorted mCampaigns list. It starts at 0 and only grows, one step per shown or
     * skipped campaign.
     */
    private int mCurrentPosition = 0;
    private List<JSONObject> mCampaigns;

    /**
     * Set when a native campaign is handed to the callback and reset to 0 after its duration is
     * logged.
     */
    private long mNativeCampaignStartTime;

    /**
     * data[0] is an action code. NOTIFY_ACTION_SEND_CLICK_LOG sends an event log.
     * NOTIFY_ACTION_FINISH_NATIVE_VIEW sends the displayed duration and moves to the next campaign.
     * A logging failure does not stop the advance.
     */
    private InternalCallback mFromCampaignHandlerCallback = new InternalCallback() {
        @Override
        public Object callback(Object... data) {
            int action = (Integer) data[0];

            try {
                // The notification always applies to the campaign at mCurrentPosition, so this
                // must run before showNextCampaign moves the index.
                String campaignId = mCampaigns.get(mCurrentPosition).optString("id");
                if (action == CampaignManager.NOTIFY_ACTION_SEND_CLICK_LOG) {
                    CampaignManager.get().sendEventLog(campaignId);
                } else if (action == CampaignManager.NOTIFY_ACTION_FINISH_NATIVE_VIEW) {
                    // Example: a start time of 10,000 and a finish at 13,500 give a logged
                    // duration of 3,500 ms.
                    long displayedDuration = System.currentTimeMillis() - mNativeCampaignStartTime;
                    CampaignManager.get().sendDisplayedIntervalLog(campaignId, displayedDuration);
                    mNativeCampaignStartTime = 0;
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "Exception : ", e);
            }

            if (action == CampaignManager.NOTIFY_ACTION_FINISH_NATIVE_VIEW) {
                showNextCampaign();
            }
            return null;
        }
    };
    /**
     * Sorts ascending by "order". A missing order reads as 0, and equal orders compare as 0, so
     * the stable Collections.sort keeps their response order. Example: orders 3, 1, 2 become 1, 2,
     * 3.
     */
    private Comparator<JSONObject> mCampaignsComparator = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {
            int orderNoA = lhs.optInt("order");
            int orderNoB = rhs.optInt("order");

            int result = 0;
            if (orderNoA > orderNoB) {
                result = 1;
            } else if (orderNoA < orderNoB) {
                result = -1;
            }

            return result;
        }
    };

    CampaignHandler(Activity activity, String placement, NcCampaign.NcCampaignCallback callback) {
        mCurrentActivity = activity;
        mPlacement = placement;
        mCampaignCallback = callback;
    }

    static CampaignHandler makeHandler(Activity activity, String placement, NcCampaign.NcCampaignCallback callback) {
        return new CampaignHandler(activity, placement, callback);

    }

    void startCampaign() {
        // Registered before the list request, so native notifications reach this handler for the
        // whole sequence. onComplete removes the registration.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.NOTIFY_CAMPAIGN_HANDLER_FROM_NATIVE, mFromCampaignHandlerCallback);
        String exceptCampaignIds = getExceptCampaign();
        CampaignManager.get().getCampaignList(mPlacement, exceptCampaignIds, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                LogUtils.w(TAG, "getCampaignList - Success : " + response.getData().toString());
                try {
                    // A missing or malformed campaigns array ends the sequence with
                    // INVALID_RESPONSE_DATA. An empty list makes showCampaignInternal complete at
                    // once with no error.
                    mCampaigns = JsonUtils.toJsonObjectList(response.getData().optJSONArray("campaigns"));
                    Collections.sort(mCampaigns, mCampaignsComparator);
                    showCampaignInternal();
                } catch (Exception e) {
                    LogUtils.e(TAG, "Exception : ", e);
                    onComplete(NcJSONObject.buildError(NcError.Domain.SHOW_CAMPAIGNS, NcError.Error.INVALID_RESPONSE_DATA));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                LogUtils.e(TAG, "getCampaignList - Error : " + response.getError().toString());
                onComplete(NcJSONObject.buildNpError(NcError.Domain.SHOW_CAMPAIGNS, response));
            }
        });
    }

    /**
     * Each stored value has the form "days;timestamp". Entries whose exclusion has expired are
     * removed, and the map is written back only if something was removed. The remaining ids are
     * returned joined by commas.
     */
    private String getExceptCampaign() {
        boolean isChanged = false;

        Map<String, Object> exceptCampaignDataMap = NcPreference.getExceptCampaignData();
        Iterator<String> iterator = exceptCampaignDataMap.keySet().iterator();
        while (iterator.hasNext()) {
            try {
                String key = iterator.next();
                String exceptDateInfo = (String) exceptCampaignDataMap.get(key);
                String[] exceptDateStringArray = exceptDateInfo.split(";");
                int expireDays = Integer.parseInt(exceptDateStringArray[0]);
                long exceptedTimeStamp = Long.parseLong(exceptDateStringArray[1]);

                // The timestamp is rounded down to a whole-day boundary, then expireDays days are
                // added. Example: value "2;90000000": 90,000,000 % 86,400,000 = 3,600,000, so
                // 86,400,000 + 2 * 86,400,000 = 259,200,000. The entry stays excluded until the
                // current time passes that.
                exceptedTimeStamp = exceptedTimeStamp - (exceptedTimeStamp % DAY) + (expireDays * DAY);

                if (exceptedTimeStamp < System.currentTimeMillis()) {
                    iterator.remove();
                    isChanged = true;
                }
            } catch (Exception e) {
                // A malformed entry is logged and skipped, but stays in the map and is still
                // excluded.
                LogUtils.w(TAG, "Exception : ", e);
            }
        }

        if (isChanged) {
            NcPreference.putAllExceptCampaignData(exceptCampaignDataMap);
        }

        return TextUtils.join(",", exceptCampaignDataMap.keySet());
    }

    private void showNextCampaign() {
        mCurrentPosition += 1;
        showCampaignInternal();
    }

    private void showCampaignInternal() {
        try {
            // Running past the end of the list is the normal way to finish, and it reports success
            // with a null error.
            if (mCurrentPosition >= mCampaigns.size()) {
                onComplete(null);
            } else {
                NcJSONObject campaignInfo = NcJSONObject.toNcJsonObject(mCampaigns.get(mCurrentPosition));
                if (campaignInfo != null) {
                    int eType = campaignInfo.optInt("eType");
                    if (eType == TYPE_WEB_VIEW) {
                        NcCampaignWebViewDialog dialog = new NcCampaignWebViewDialog(mCurrentActivity);
                        // Dismissing the dialog for any reason advances to the next campaign.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                showNextCampaign();
                            }
                        });
                        dialog.show(campaignInfo);
                    } else if (eType == TYPE_NATIVE) {
                        if (mCampaignCallback != null) {
                            mCampaignCallback.showNativeCampaign(campaignInfo);
                            // The timer starts after the campaign is handed over. The advance
                            // waits for a FINISH_NATIVE_VIEW notification instead of happening
                            // here.
                            mNativeCampaignStartTime = System.currentTimeMillis();
                        }
                    } else {
                        // A campaign of another type is not shown, and the next one follows.
                        showNextCampaign();
                    }
                } else {
                    // A campaign that cannot be converted stops the sequence and reports success
                    // with a null error.
                    onComplete(null);
                }
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);

            onComplete(NcJSONObject.buildError(NcError.Domain.SHOW_CAMPAIGNS, NcError.Error.INVALID_JSON_DATA));
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);

            onComplete(NcJSONObject.buildError(NcError.Domain.SHOW_CAMPAIGNS, NcError.Error.UNKNOWN));
        }
    }

    /**
     * The listener is unregistered before the callback runs, so later native notifications no
     * longer reach this handler. A null error means the sequence finished normally.
     */
    private void onComplete(NcJSONObject error) {
        InternalCallbackHelper.get().unregisterCallback(InternalCallbackHelper.CallbackId.NOTIFY_CAMPAIGN_HANDLER_FROM_NATIVE);
        if (mCampaignCallback != null) {
            mCampaignCallback.onComplete(error);
        }
    }
}
