/*
 * A request that tracks the session it was created under. It reads the session from preferences at
 * construction, and setRefreshed swaps in a new session. That call also updates a session-type
 * access token and rebuilds the URL from a stored format, then calls the base class's refresh.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;

import org.json.JSONObject;

class NcHttpRequest extends BaseHttpRequest {

    private String mSession;
    private UrlFormatWithSession mUrlFormatWithSession;

    NcHttpRequest(int method, String url, JSONObject jsonObject, NcAccessToken accessToken, Listener listener) {
        // By default the request uses both the JWT flag and the flag for parameters in the header.
        this(method, url, jsonObject, accessToken, listener, FLAG_JWT | FLAG_PARAM_IN_HEADER);
    }

    NcHttpRequest(int method, UrlFormatWithSession urlFormatWithSession, JSONObject jsonObject, NcAccessToken accessToken, Listener listener) {
        // The URL is built by putting the token's current value into the format, so accessToken
        // and urlFormatWithSession must both be non-null here.
        this(method, String.format(urlFormatWithSession.urlFormat, accessToken.getValue()), jsonObject, accessToken, listener, FLAG_JWT | FLAG_PARAM_IN_HEADER);

        mUrlFormatWithSession = urlFormatWithSession;
    }

    NcHttpRequest(int method, String url, JSONObject jsonObject, NcAccessToken accessToken, Listener listener, int authenticateTypeMask) {
        super(method, url, jsonObject, accessToken, listener, authenticateTypeMask);
        mSession = NcPreference.getSession();
    }

    String getSession() {
        return mSession;
    }

    /**
     * The session field, the token and the URL are all updated before the base class is notified.
     */
    void setRefreshed(String newSession) {
        mSession = newSession;
        if (mAccessToken != null && mAccessToken.getType() == NcAccessToken.Type.SESSION) {
            mAccessToken.setValue(newSession);
        }

        // Only requests built with a URL format have their URL rebuilt. Others keep their original
        // URL.
        if (mUrlFormatWithSession != null && !TextUtils.isEmpty(mUrlFormatWithSession.urlFormat)) {
            mUrl = String.format(mUrlFormatWithSession.urlFormat, newSession);
        }

        super.setRefreshed();
    }

    static class UrlFormatWithSession {
        String urlFormat;

        UrlFormatWithSession(String urlFormat) {
            this.urlFormat = urlFormat;
        }
    }
}
