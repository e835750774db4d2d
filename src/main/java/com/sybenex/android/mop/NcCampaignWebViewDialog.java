package com.sybenex.android.mop;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import org.json.JSONException;

public class NcCampaignWebViewDialog extends BaseNcDialog {
    private static final String TAG = NcCampaignWebViewDialog.class.getSimpleName();
    /**
     * MOP scheme [ncmop]
     */
    private static final String SCHEME_NC_MOP = "ncmop";

    private View mRootView;
    private WebView mWebView;
    private NcJSONObject mWebViewCampaignInfo;
    private CheckBox mCheckBox;

    /**
     * The time for calculating the interval of display.
     */
    private long mDisplayStartTime;

    /**
     * Shared by every web view this dialog builds. setContentView() installs it before the first
     * URL is loaded.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            LogUtils.d(TAG, "shouldOverrideUrlLoading : " + url);
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (SCHEME_NC_MOP.equalsIgnoreCase(scheme)) {
                String host = uri.getHost();
                // Returning true for this host stops the web view from trying to load the
                // custom-scheme URL itself, whatever the action code is.
                if ("campaign_action".equals(host)) { // ncmop://campaign_action?action_code=0&return_url=about:blank
                    String actionCode = uri.getQueryParameter("action_code");
                    String returnUrl = uri.getQueryParameter("return_url");
                    if (TextUtils.equals(actionCode, "1") && !TextUtils.isEmpty(returnUrl)) {
                        mWebView.loadUrl(returnUrl);
                    }
                    return true;
                }
            }
            // Links with any other scheme or host get the default WebViewClient handling.
            return super.shouldOverrideUrlLoading(webview, url);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // The spinner comes from the base dialog and may be absent, so it is null-checked here
            // and in onPageFinished.
            if (mProgressSpinner != null) {
                mProgressSpinner.show();
            }
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (mProgressSpinner != null) {
                mProgressSpinner.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    };

    public NcCampaignWebViewDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    public NcCampaignWebViewDialog(Context context, int theme) {
        super(context, theme);
    }

    public NcCampaignWebViewDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void setupUi() {
    }

    @Override
    public void show() {
        // do nothing. this method is not using now.
    }

    /**
     * A null campaign dismisses instead of showing. If no campaign was stored earlier, dismiss()
     * skips its reporting block because mWebViewCampaignInfo is still null.
     */
    public void show(NcJSONObject campaignInfo) throws Exception {
        if (campaignInfo == null) {
            dismiss();
        } else {
            mWebViewCampaignInfo = campaignInfo;

            // The views are built and the URL load starts before the start time is taken, so the
            // measured duration covers only the time after this point.
            setContentView();
            mDisplayStartTime = System.currentTimeMillis();
            super.show();
        }
    }

    private void setContentView() throws Exception {
        LogUtils.w(TAG, "mCampaignInfo = " + mWebViewCampaignInfo.toString());

        // optInt yields 0 when "template" is missing. 11 and 21 use the layout with the bar on
        // top, and all other values, including 0, use the layout with the bar at the bottom.
        int template = mWebViewCampaignInfo.optInt("template");
        if (template == 11 || template == 21) {
            mRootView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_campaign_webview_dialog_up_bar"), null); // upper side
        } else {
            mRootView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_campaign_webview_dialog_down_bar"), null); // bottom side
        }

        NcJSONObject values = NcJSONObject.toNcJsonObject(mWebViewCampaignInfo.optJSONObject("values"));
        RelativeLayout titleBar;
        String title;
        // 20 and 21 get a plain title bar with "bTitle". Every other template gets the bar with a
        // check box and "uTitle". For example, template 11 gives a top bar with a check box.
        if (template == 20 || template == 21) {
            titleBar = (RelativeLayout) LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_campaign_title_bar"), null);
            title = values.optString("bTitle");
        } else {
            titleBar = (RelativeLayout) LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_campaign_n_date_bar"), null);
            title = values.optString("uTitle");
            // mCheckBox is assigned only in this branch. dismiss() reads it for templates 10 and
            // 11, which always take this branch.
            mCheckBox = (CheckBox) titleBar.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_campaign_check_n_date"));
        }

        /**
         * @see {@link com.sybenex.android.mop.NcCampaignWebViewDialog#dismiss}
         */
        titleBar.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_campaign_close")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView tv = (TextView) titleBar.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_campaign_title"));
        tv.setText(title);

        // The title bar is added to a container in the root layout, so the root layout must define
        // that container id.
        LinearLayout barContainer = (LinearLayout) mRootView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_campaign_bar_container"));
        barContainer.addView(titleBar);

        mWebView = (WebView) mRootView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_campaign_webview"));
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setVerticalScrollbarOverlay(true);
        // Clearing the cache and history before loading means each show fetches the campaign page
        // fresh and cannot go back to an earlier page. resumeTimers undoes any earlier
        // pauseTimers, which applies to all WebViews in the process.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.resumeTimers();
        mWebView.getSettings().setUserAgentString(Utils.getCustomUserAgentForWebView(mWebView));
        LogUtils.d(TAG, "Web User-Agent : " + mWebView.getSettings().getUserAgentString());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);
        // If "url" is missing, optString gives an empty string.
        mWebView.loadUrl(values.optString("url"));

        // The private setContentView() has no parameters, so super is called explicitly to attach
        // the inflated root view.
        super.setContentView(mRootView);
    }

    /**
     * @see {@link com.sybenex.android.mop.NcCampaignWebViewDialog#setContentView}
     */
    @Override
    public void dismiss() {
        // The dialog is closed first, and the reporting below is done afterwards. Both catch
        // blocks only log, so a reporting failure never stops dismissal.
        super.dismiss();

        if (mWebViewCampaignInfo != null) {
            try {
                int template = mWebViewCampaignInfo.optInt("template");
                NcJSONObject values = NcJSONObject.toNcJsonObject(mWebViewCampaignInfo.optJSONObject("values"));

                if (template == 10 || template == 11) {
                    // The check box is used only for templates 10 and 11. The campaign "id", the
                    // "uDate" value and the current time are passed on when it is checked.
                    if (mCheckBox != null && mCheckBox.isChecked()) { // until-specific-date
                        NcPreference.putExceptCampaignData(mWebViewCampaignInfo.optString("id"), values.optInt("uDate"), System.currentTimeMillis());
                    }
                }

                // For example, if mDisplayStartTime is 1000 and dismiss runs at 6500, the logged
                // duration is 5500 ms.
                long displayedDuration = System.currentTimeMillis() - mDisplayStartTime;
                CampaignManager.get().sendDisplayedIntervalLog(mWebViewCampaignInfo.optString("id"), displayedDuration);
            } catch (JSONException e) {
                LogUtils.e(TAG, "JSONException : ", e);
            } catch (Exception e) {
                LogUtils.e(TAG, "Exception : ", e);
            }
        }
    }
}
