/*
 * A fragment that shows a WebView for sign-in, account connection and arbitrary pages, and turns
 * the links those pages follow into native actions. initialize reads the requested action from the
 * arguments and sets up the WebView. It then either loads a URL from UrlBuilder directly, or first
 * fetches an authentication token and wraps the target in a single-sign-on URL. Every navigation
 * then passes through BaseWebViewClient.shouldOverrideUrlLoading. Web links are reloaded in place
 * or handed to an external browser. Links with the ncmop scheme close the screen, show an alert,
 * log out, open another window, or go to NcWebViewClient.processUrl for token login and associate
 * or dissociate results. mActionCode is read once at start and decides which internal callback the
 * close button and a successful association report to.
 */
package com.sybenex.android.mop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.external.GoogleBridge;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NcWebViewFragment extends BaseNcFragment {

    private static final String TAG = NcWebViewFragment.class.getSimpleName();

    /**
     * Argument keys: EXTRA_ACTION selects the flow in initialize, EXTRA_PARAMS carries extra query
     * values for UrlBuilder, and EXTRA_KEY_URL is the page for ACTION_SPECIFIC_URL.
     */
    static final String EXTRA_ACTION = "extra_action";
    static final String EXTRA_PARAMS = "extra_params";
    static final String EXTRA_KEY_URL = "extra_key_url";

    /**
     * Action codes are read from the separate "action_code" argument, not from EXTRA_ACTION, so
     * their values may repeat numbers used by the actions below.
     */
    static final int ACTION_CODE_PURCHASE = 1;
    static final int ACTION_CODE_FACEBOOK_FRIENDS = 2;

    static final int ACTION_PLAYNC_LOGIN = 1;
    static final int ACTION_FACEBOOK_LOGIN = 2;
    static final int ACTION_GOOGLE_LOGIN = 3;
    
    static final int ACTION_FACEBOOK_TOKEN_LOGIN = 13;

    static final int ACTION_ACCOUNT_INFO = 10;
    static final int ACTION_ACCOUNT_CONNECT = 11;
    static final int ACTION_FACEBOOK_CONNECT = 12;
    static final int ACTION_SPECIFIC_URL = 50;
    @Deprecated
    static final int ACTION_TEST_LOGIN = 99;

    static final String SCHEME_NC_MOP = "ncmop";
    static final String SCHEME_LOGIN_TOKEN = SCHEME_NC_MOP + "://" + "login_token";
    static final String LOGIN_TOKEN = "login_token";
    
    /**
     * Hosts of ncmop links handled by processUrl, compared without regard to case.
     */
    static final String ASSOCIATE = "associate";
    static final String DISSOCIATE = "dissociate";

    private WebView mWebView;
    private FrameLayout mRootLayout;
    private int mAction;
    /**
     * -1 means no action code, so the close button and a successful association report to no
     * internal callback.
     */
    private int mActionCode = -1;

    @Override
    public int getLayoutResId() {
        return ResourceUtils.getLayoutResId(getActivity(), "ncmop_fragment_webview");
    }

    @Override
    public void onCreateView() {
        mProgressSpinner.setDimBehind(false);
        mWebView = (WebView) mRootView.findViewById(ResourceUtils.getIdResId(getActivity(), "webview"));

        View buttonClose = mRootView.findViewById(ResourceUtils.getIdResId(getActivity(), "close"));
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the purchase and Facebook-friends flows, closing reports false to the
                // waiting internal callback before finishing, so the caller learns the flow was
                // abandoned; any other code just closes.
                if (mActionCode == ACTION_CODE_PURCHASE) {
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GUEST_ALERT_IN_BILLING, false);
                    finish();
                }
                else if (mActionCode == ACTION_CODE_FACEBOOK_FRIENDS) {
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_FRIENDS, false);
                    finish();
                }
                else {
                    finish();
                }
            }
        });

        initialize();
    }

    private void initialize() {
        Bundle bundle = getArguments();
        // Without arguments the fragment closes at once and nothing is loaded.
        if (bundle == null) {
            finish();
        }
        else {
            mAction = bundle.getInt(EXTRA_ACTION);
            // Read under a literal key with a default of -1, so a missing code behaves like no
            // code.
            mActionCode = bundle.getInt("action_code", -1);
            Bundle params = bundle.getBundle(EXTRA_PARAMS);

            // Must run before any load, so both clients are installed before the first navigation.
            setupWebView();

            // Any other value, including 0 when EXTRA_ACTION is absent, loads nothing and leaves
            // only the close button working.
            switch(mAction) {
                case ACTION_PLAYNC_LOGIN :
                case ACTION_FACEBOOK_LOGIN :
                case ACTION_GOOGLE_LOGIN :
                    // The one-argument build passes no params and -1, so no extra query values and
                    // no action_code are added.
                    String url = UrlBuilder.build(mAction);
                    loadUrl(url);
                    break;
                case ACTION_SPECIFIC_URL :
                    url = bundle.getString(EXTRA_KEY_URL);
                    loadUrl(url);
                    break;
                case ACTION_ACCOUNT_INFO :
                case ACTION_ACCOUNT_CONNECT :
                case ACTION_FACEBOOK_CONNECT :
                case ACTION_FACEBOOK_TOKEN_LOGIN :
                    // These pages go through loadUrlWithSso, so the web side receives an
                    // authentication token together with the target as return_url.
                    url = UrlBuilder.build(mAction, params, mActionCode);
                    loadUrlWithSso(url);
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The null check makes a second destroy harmless, and nulling the field makes later
        // asynchronous loadUrl calls do nothing.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.clearView();
            mWebView = null;
        }

        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        mWebView.setWebChromeClient(new NcWebChromeClient());
        mWebView.setWebViewClient(new NcWebViewClient());
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setVerticalScrollbarOverlay(true);
        // Cache and history are cleared, so each opening starts from a fresh state. resumeTimers
        // is called because WebView timers are shared by all WebViews in the process and may have
        // been paused elsewhere.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.resumeTimers();
        mWebView.getSettings().setUserAgentString(Utils.getCustomUserAgentForWebView(mWebView));
        LogUtils.d(TAG, "Web User-Agent : " + mWebView.getSettings().getUserAgentString());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Passwords and form data typed into the sign-in pages are not stored by the WebView.
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);
    }

    private void loadUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        if (TextUtils.isEmpty(scheme)) {
            url = "http://" + url;
        }

        // mWebView is null after onDestroy, so loads requested by late network callbacks are
        // dropped.
        if (mWebView != null) {
            // query is left out of the log since it may carry tokens
            LogUtils.d(TAG, "loadUrl : " + Uri.parse(url).buildUpon().clearQuery().build());
            mWebView.loadUrl(url);
        }
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return TextUtils.isEmpty(scheme) || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Shows the spinner, requests a token, then loads "<login web
     * url>/login/sso?app_id=..&authn_token=..&return_url=..". The token and the return URL are
     * percent-encoded so their own ? and & do not split the outer query. On error the fragment
     * closes without loading anything.
     */
    private void loadUrlWithSso(final String returnUrl) {
        showProgress();
        AuthManager.get().authnToken("YOUR_ACCOUNT_WEB_APP_ID", new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                dismissProgress();

                String authnToken = response.getData().optString("authn_token");
                String url = "";
                try {
                    url = String.format("%s/login/sso?app_id=%s&authn_token=%s&return_url=%s",
                            NcEnvironment.get().getLoginWebUrl(), NcMopSdk.getAppId(), URLEncoder.encode(authnToken, "UTF-8"), URLEncoder.encode(returnUrl, "UTF-8"));

                    loadUrl(url);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(HttpResponse response) {
                dismissProgress();
                finish();
            }
        });
    }

    /**
     * Progress is not tracked here; the spinner is driven by onPageStarted and onPageFinished
     * instead.
     */
    private class NcWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    }

    private abstract class BaseWebViewClient extends WebViewClient {

        /**
         * Returns true in every branch, so the WebView never follows a link on its own. Only the
         * explicit load, external browser or native action chosen here happens, and links with any
         * other scheme, such as mailto, are dropped.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // query is left out of the log since it may carry tokens
            LogUtils.d(TAG, "shouldOverrideUrlLoading : " + Uri.parse(url).buildUpon().clearQuery().build());

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                String extBrowser = uri.getQueryParameter("ext_browser");
                String wvClose = uri.getQueryParameter("wv_close");

                // The flags are removed before the URL is opened, so the target page never
                // receives them.
                String newUrl = extractObsoleteParamFromUri(url);

                if ("yes".equalsIgnoreCase(extBrowser)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                    startActivity(intent);
                }
                else {
                    loadUrl(newUrl);
                }

                if ("yes".equalsIgnoreCase(wvClose)) {
                    finish();
                }

            }
            else if (SCHEME_NC_MOP.equalsIgnoreCase(scheme)) {

                String host = uri.getHost();

                // Host names in this branch must match exactly, in lower case, unlike the
                // case-insensitive checks in processUrl.
                if ("close".equals(host)) {
                    finish();
                }
                else if ("alert".equals(host)) {
                    // The page supplies the dialog text through its title and content query
                    // parameters.
                    String title = uri.getQueryParameter("title");
                    String content = uri.getQueryParameter("content");
                    NcAlertDialog d = new NcAlertDialog(getActivity());
                    d.setTitle(title);
                    d.setMessage(content);
                    d.setPositiveButton(getString(ResourceUtils.getStringResId(getActivity(), "ncmop_common_confirm")), null);
                    d.show();
                }
                else if ("logout".equals(host)) {
                    // The callback is fetched before the request. Both outcomes report success to
                    // it and close the screen, so a web logout always ends with success once the
                    // server answers.
                    final NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.WebLogout);
                    showProgress();
                    AuthManager.get().logout(new BaseHttpRequest.Listener() {
                        @Override
                        public void onResponse(HttpResponse response) {
                            dismissProgress();
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildSuccess());
                            }
                            finish();
                        }

                        @Override
                        public void onError(HttpResponse response) {
                            dismissProgress();
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildSuccess());
                            }
                            finish();
                        }
                    });
                }
                else if ("open_window".equals(host)) {
                    String openUrl = uri.getQueryParameter("url");
                    // Only web or scheme-less URLs are opened, in a new activity that hosts
                    // another instance of this fragment with ACTION_SPECIFIC_URL; anything else is
                    // ignored.
                    if (isWebUrl(openUrl)) {
                        Bundle bundle = new Bundle();
                        bundle.putInt(NcWebViewFragment.EXTRA_ACTION, NcWebViewFragment.ACTION_SPECIFIC_URL);
                        bundle.putString(NcWebViewFragment.EXTRA_KEY_URL, openUrl);
                        Utils.startNcActivity(getActivity(), NcWebViewFragment.class, bundle);
                    }
                }
                else {
                    // Every other ncmop host is passed to the subclass.
                    processUrl(uri);
                }

            }
            else if (isWebUrl(uri.toString())) {
                loadUrl(uri.toString());
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each page start shows the spinner and each page finish hides it.
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissProgress();
        }

        protected abstract void processUrl(Uri uri);

        public String extractObsoleteParamFromUri(String uriString) {
            String newUriString = uriString;
            try {
                // 해당 조건 빼기
                newUriString = newUriString.replaceAll("(&?ext_browser=yes|&?ext_browser=no|&?wv_close=yes|&?wv_close=no)", "");

                // URL 재조합
                newUriString = newUriString.replaceAll("(\\?&)", "\\?");

                newUriString = newUriString.trim();

                // Removes the trailing ? that is left when the flags were the only query values.
                if (newUriString.charAt(newUriString.length() - 1) == '?') {
                    newUriString = newUriString.substring(0, newUriString.length() - 1);
                }

                Uri newUri = Uri.parse(newUriString);
                uriString = newUri.toString();
            }
            catch (Exception e) {
                LogUtils.e(TAG, "extractObsoleteParamFromUri : ", e);
            }
            return uriString;
        }

    }

    private class NcWebViewClient extends BaseWebViewClient {

        @Override
        public void processUrl(Uri uri) {

            String host = uri.getHost();

            if (LOGIN_TOKEN.equalsIgnoreCase(host)) {
                String authnToken = uri.getQueryParameter("authn_token");
                if (TextUtils.isEmpty(authnToken)) {
                    finish();
                    LogUtils.d(TAG, "Channel Transfer - Fail : authnToken is empty");
                }
                else {
                    showProgress();
                    AuthManager.get().getClientSession(authnToken, new BaseHttpRequest.Listener() {
                        @Override
                        public void onResponse(HttpResponse response) {
                            dismissProgress();
                            LogUtils.d(TAG, "Channel Transfer - Success : " + response.getData().toString());
                            finish();
                        }
                        @Override
                        public void onError(HttpResponse response) {
                            dismissProgress();
                            LogUtils.d(TAG, "Channel Transfer - Fail : " + response.getError().toString());
                            finish();
                        }
                    }, LOGIN_TOKEN);
                }
            }
            else if (ASSOCIATE.equalsIgnoreCase(host)) {
                final String authnToken = uri.getQueryParameter("authn_token");
                String returnUrl = uri.getQueryParameter("return_url");
                String error = uri.getQueryParameter("error");
                String authProviderCode = uri.getQueryParameter("auth_provider_code");
                final String actionCode = uri.getQueryParameter("action_code");
                LogUtils.n(TAG, "action_code : " + actionCode);

                if (TextUtils.isEmpty(error)) {
                    // The guest token is removed whenever no error is reported, even if the
                    // authentication token then turns out to be missing.
                    NcPreference.removeGuestToken();
                    if (TextUtils.isEmpty(authnToken)) {
                        LogUtils.d(TAG, "ASSOCIATE Transfer - Fail : authnToken is empty");
                        // Without a token the association cannot finish, so the user is logged out
                        // internally with its callback and the screen closes.
                        AuthManager.get().logoutInternalWithCallback();
                        finish();
                    }
                    else {
                        showProgress();
                        AuthManager.get().getClientSession(authnToken, new BaseHttpRequest.Listener() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                dismissProgress();
                                LogUtils.d(TAG, "ASSOCIATE Channel Transfer - Success : " + response.getData().toString());

                                // action_code arrives as text, so it is compared with "2" or "1",
                                // the form UrlBuilder appends. finish does not stop this method,
                                // so a valid return_url below is still loaded.
                                if (String.valueOf(ACTION_CODE_FACEBOOK_FRIENDS).equals(actionCode)) {
                                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_FRIENDS, true);
                                    finish();
                                }
                                else if (String.valueOf(ACTION_CODE_PURCHASE).equals(actionCode)) {
                                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GUEST_ALERT_IN_BILLING, true);
                                    finish();
                                }

                                if (!TextUtils.isEmpty(returnUrl) && isWebUrl(returnUrl)) {
                                    loadUrl(returnUrl);
                                }
                            }
                            @Override
                            public void onError(HttpResponse response) {
                                dismissProgress();
                                LogUtils.d(TAG, "ASSOCIATE Channel Transfer - Fail : " + response.getError().toString());
                                // A failed session exchange also logs the user out internally
                                // before closing.
                                AuthManager.get().logoutInternalWithCallback();
                                finish();
                            }
                        }, ASSOCIATE);
                    }
                }
                else {
                    // On an error, the matching provider bridge is signed out; a missing or
                    // unknown provider code signs out of neither. A valid return_url is then
                    // loaded.
                    if (NcAuthProvider.Facebook.getCode().equalsIgnoreCase(authProviderCode)) {
                        FacebookBridge.get().logout();
                    }
                    else if (NcAuthProvider.Google.getCode().equalsIgnoreCase(authProviderCode)) {
                        GoogleBridge.get().logout();
                    }

                    if (!TextUtils.isEmpty(returnUrl) && isWebUrl(returnUrl)) {
                        loadUrl(returnUrl);
                    }
                }

            }
            else if (DISSOCIATE.equalsIgnoreCase(host)) {
                // Dissociation signs out the matching provider bridge the same way and loads a
                // valid return_url if one is given.
                String authProviderCode = uri.getQueryParameter("auth_provider_code");
                String returnUrl = uri.getQueryParameter("return_url");

                if (NcAuthProvider.Facebook.getCode().equalsIgnoreCase(authProviderCode)) {
                    FacebookBridge.get().logout();
                }
                else if (NcAuthProvider.Google.getCode().equalsIgnoreCase(authProviderCode)) {
                    GoogleBridge.get().logout();
                }

                if (!TextUtils.isEmpty(returnUrl) && isWebUrl(returnUrl)) {
                    loadUrl(returnUrl);
                }
            }
        }
    }

    /**
     * Builds the start URLs for the actions in initialize from the configured login and account
     * web addresses and the app id.
     */
    static class UrlBuilder {
        static String build(int action) {
            return build(action, null, -1);
        }

        /**
         * The action picks the base URL, extra params are then added, and action_code is added
         * only when actionCode is above zero. For example, ACTION_ACCOUNT_CONNECT with code 1
         * gives "<account web url>/connect/init?app_id=<id>" plus the params plus action_code=1;
         * -1 and 0 add no code.
         */
        static String build(int action, Bundle params, int actionCode) {
            String url = null;

            switch(action) {
                case ACTION_PLAYNC_LOGIN :
                    url = buildLoginUrl("/login/signin");
                    break;
                case ACTION_FACEBOOK_LOGIN :
                    url = buildLoginUrl("/login/facebook/signin");
                    break;
                case ACTION_GOOGLE_LOGIN :
                    url = buildLoginUrl("/login/google/signin");
                    break;
                case ACTION_ACCOUNT_INFO :
                    url = buildAccountUrl("/connect/index");
                    break;
                case ACTION_ACCOUNT_CONNECT :
                    url = buildAccountUrl("/connect/init");
                    break;
                case ACTION_FACEBOOK_CONNECT :
                    url = buildAccountUrl("/connect/facebook");
                    break;
                case ACTION_FACEBOOK_TOKEN_LOGIN :
                    url = buildFacebookTokenLoginUrl("/login/facebook/token");
                    break;
            }

            url = Utils.addParameterToUrl(url, params);

            if (actionCode > 0) {
                Bundle actionCodeParam = new Bundle();
                actionCodeParam.putString("action_code", String.valueOf(actionCode));
                url = Utils.addParameterToUrl(url, actionCodeParam);
            }

            return url;
        }

        private static String buildLoginUrl(String path) {
            StringBuffer sb = new StringBuffer();
            sb.append(NcEnvironment.get().getLoginWebUrl());
            sb.append(path);

            try {
                sb.append("?");
                sb.append("app_id=").append(NcMopSdk.getAppId()).append("&");
                sb.append("token_app_id=").append(NcMopSdk.getAppId()).append("&");
                sb.append("return_url=").append(URLEncoder.encode(SCHEME_LOGIN_TOKEN, "UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
            }

            return sb.toString();
        }

        private static String buildFacebookTokenLoginUrl(String path) {
            StringBuffer sb = new StringBuffer();
            sb.append(NcEnvironment.get().getLoginWebUrl());
            sb.append(path);

            try {
                sb.append("?app_id=").append(NcMopSdk.getAppId());
                // The inner associate URL is encoded twice, so one decoding of return_url still
                // gives an encoded URL; for example, & becomes %26 and then %2526.
                sb.append("&return_url=").append(URLEncoder.encode(URLEncoder.encode(NcEnvironment.get().getAccountWebUrl()
                        + "/connect/associate"
                        + "?app_id=" + NcMopSdk.getAppId()
                        + "&auth_provider_code=facebook&action_code=friend",
                        "UTF-8" ), "UTF-8" ));
            }
            catch (UnsupportedEncodingException e) {
                LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
            }

            return sb.toString();
        }

        /**
         * Account URLs carry only app_id, so the params and action_code added in build follow it.
         */
        private static String buildAccountUrl(String path) {
            StringBuffer sb = new StringBuffer();
            sb.append(NcEnvironment.get().getAccountWebUrl());
            sb.append(path);
            sb.append("?");
            sb.append("app_id=").append(NcMopSdk.getAppId());

            return sb.toString();
        }
    }

}
