/*
 * Wraps one API call as a Volley StringRequest. The constructor stores the method, path, params,
 * access token, listener and bit flags, and execute or executeMapRequest sends the call on one of
 * two process-wide queues. At send time the flags decide where the params go and which
 * Authorization scheme is used: JWT signs through HttpHelper, while BEARER sends the raw token.
 * Volley results reach HttpResponseHandler, which calls onResponse here, and onResponse routes
 * them to the Listener. Caching is off, and retries follow mRetryCount with a fixed timeout.
 */
package com.sybenex.android.mop.api;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcMopSdk;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.volley.AuthFailureError;
import com.sybenex.android.volley.DefaultRetryPolicy;
import com.sybenex.android.volley.RequestQueue;
import com.sybenex.android.volley.VolleyError;
import com.sybenex.android.volley.toolbox.StringRequest;
import com.sybenex.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class BaseHttpRequest {
    private static final String TAG = BaseHttpRequest.class.getSimpleName();

    public static final int DEFAULT_TIMEOUT = 30000;
    public static final int MAX_RETRY_COUNT = 2;

    /**
     * The flags are OR-ed bit masks tested with hasFlagBit. The auth pair sits in the low nibble
     * and the param placement pair in the next one, so FLAG_JWT | FLAG_PARAM_IN_HEADER = 0x0011.
     */
    public static final int FLAG_JWT = 0x0001;
    public static final int FLAG_BEARER = 0x0002;
    public static final int FLAG_PARAM_IN_HEADER = 0x0010;
    public static final int FLAG_PARAM_IN_BODY = 0x0020;

    private static final String DEFAULT_ENCODING = "utf-8";
    /**
     * These are static, so all requests share them. Each is created from the application context
     * on first use.
     */
    private static RequestQueue mRequestQueue = null;
    private static RequestQueue mMapRequestQueue = null;

    private int mMethod;
    private JSONObject mParams;
    private int mRetryCount = 0;
    private int mFlags;
    private Listener mListener;
    private HttpResponseHandler mResponseHandler;
    private int mTimeout;
    /**
     * Only setRefreshed and isRefreshed touch this value; nothing in this class acts on it.
     */
    private AtomicBoolean refreshed = new AtomicBoolean(false);

    protected NcAccessToken mAccessToken;
    protected String mUrl;

    public BaseHttpRequest(int method, String url, JSONObject params, NcAccessToken accessToken, Listener listener, int flags) {
        mMethod = method;
        mUrl = url;
        mParams = params;
        mFlags = flags;
        mAccessToken = accessToken;
        mListener = listener;
        mTimeout = DEFAULT_TIMEOUT;
        // The handler holds this request so that Volley's success and error callbacks can be
        // turned back into onResponse calls.
        mResponseHandler = new HttpResponseHandler(this);
    }

    protected void onStart() {
    }

    public void setRetry(int retry) {
        mRetryCount = retry;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public void setRefreshed() {
        refreshed.set(true);
    }

    public boolean isRefreshed() {
        return refreshed.get();
    }

    public Listener getListener() {
        return mListener;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(NcMopSdk.getApplicationContext());
        }

        return mRequestQueue;
    }

    private RequestQueue getMapRequestQueue() {
        if (mMapRequestQueue == null) {
            mMapRequestQueue = Volley.newRequestQueue(NcMopSdk.getApplicationContext());
        }

        return mMapRequestQueue;
    }

    public void execute() {
        executeRequestInternal(getRequestQueue());
    }

    public void executeMapRequest() {
        executeRequestInternal(getMapRequestQueue());
    }

    private void executeRequestInternal(RequestQueue queue) {
        onStart();

        doApiRequest(queue, mMethod, mUrl, mParams, mAccessToken);
    }

    /**
     * url is a path. adjustUrl prefixes it with the environment's API base URL.
     */
    private StringRequest doApiRequest(RequestQueue requestQueue, int method, String url, final JSONObject params, final NcAccessToken accessToken) {
        final String apiUrl = adjustUrl(url);

        StringRequest apiRequest = new StringRequest(method, apiUrl, mResponseHandler, mResponseHandler) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Without FLAG_PARAM_IN_BODY there is no body. The params then reach the server
                // only as the JWT request claim, when FLAG_PARAM_IN_HEADER and FLAG_JWT are both
                // set.
                if (hasFlagBit(FLAG_PARAM_IN_BODY)) {
                    try {
                        return params.toString().getBytes(DEFAULT_ENCODING);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=" + DEFAULT_ENCODING;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String authorization = null;

                Map<String, String> headers = new HashMap<>();
                JSONObject paramInHeader = null;
                if (hasFlagBit(FLAG_PARAM_IN_HEADER))
                    paramInHeader = params;

                // JWT takes precedence when both auth flags are set. Without FLAG_PARAM_IN_HEADER
                // an empty object is signed. With neither auth flag, authorization stays null and
                // is put as a null value.
                if (hasFlagBit(FLAG_JWT)) {
                    if (null == paramInHeader)
                        paramInHeader = new JSONObject();

                    authorization = HttpHelper.buildJwtHeader(accessToken, paramInHeader);
                } else if (hasFlagBit(FLAG_BEARER)) {
                    authorization = HttpHelper.buildBearerHeader(accessToken.getValue());
                }

                headers.put("Authorization", authorization);
                headers.put("charset", DEFAULT_ENCODING);
                headers.put("User-Agent", HttpHelper.buildUserAgent());
                headers.put("Accept-Encoding", "identity");

                // the header carries the access token, so only its presence is logged
                LogUtils.d(TAG, "MOP-API Authorization : " + (authorization != null ? "<hidden>" : null));

                return headers;
            }
        };

        LogUtils.d(TAG, "MOP-API URL : " + apiUrl);
        LogUtils.d(TAG, "MOP-API Params : " + params);

        apiRequest.setShouldCache(false);
        // A backoff multiplier of 0 keeps every attempt at mTimeout. With the default retry count
        // of 0 the request is tried once; with 2 it may be sent three times.
        apiRequest.setRetryPolicy(buildRetryPolicy(mTimeout, mRetryCount, 0));
        requestQueue.add(apiRequest);

        return apiRequest;
    }

    private String adjustUrl(String url) {
        return HttpHelper.buildUrl(url);
    }

    /**
     * An error object takes precedence, so if both arguments are non-null, only onError runs. The
     * HttpResponse is returned even when there is no listener.
     */
    public HttpResponse onResponse(NcJSONObject data, NcJSONObject error) {
        HttpResponse response;
        if (null != error) {
            response = new HttpResponse(this, null, error);
            if (null != mListener) {
                mListener.onError(response);
            }
        } else {
            response = new HttpResponse(this, data, null);
            if (null != mListener) {
                mListener.onResponse(response);
            }
        }

        return response;
    }

    private boolean hasFlagBit(int flag) {
        // Every bit of flag must be set. With mFlags 0x0021, hasFlagBit(0x0020) is true and
        // hasFlagBit(0x0010) is false.
        return ((mFlags & flag) == flag);
    }

    public interface Listener {
        public void onResponse(HttpResponse response);

        public void onError(HttpResponse response);
    }

    private DefaultRetryPolicy buildRetryPolicy(int timeoutMs, int maxNumRetries, float backoffMultiplier) {
        return new DefaultRetryPolicy(timeoutMs, maxNumRetries, backoffMultiplier) {
            @Override
            public void retry(VolleyError error) throws VolleyError {
                super.retry(error);
                // super.retry has already counted this retry. It throws once the retry budget is
                // spent, which skips this log.
                LogUtils.n(TAG, "DefaultRetryPolicy Retry = " + getCurrentRetryCount());
            }
        };
    }
}
