/*
 * Turns Volley's success and error callbacks for one BaseHttpRequest into a single
 * onResponse(data, error) call on that request. A body that parses as JSON becomes data, and every
 * failure becomes an error object. On an HTTP 500 that object is the server's own JSON. Otherwise
 * onError builds it with an "error" code and a "text" name, the two fields that
 * NcJSONObject.buildNpError reads back.
 */
package com.sybenex.android.mop.api;

import android.text.TextUtils;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.volley.NoConnectionError;
import com.sybenex.android.volley.Response;
import com.sybenex.android.volley.ServerError;
import com.sybenex.android.volley.TimeoutError;
import com.sybenex.android.volley.VolleyError;

import org.json.JSONException;

public class HttpResponseHandler implements Response.Listener<String>, Response.ErrorListener {
    private static final String TAG = HttpResponseHandler.class.getSimpleName();

    private BaseHttpRequest mRequest;

    public HttpResponseHandler(BaseHttpRequest request) {
        mRequest = request;
    }

    @Override
    public void onResponse(String response) {
        try {
            LogUtils.d(TAG, "MOP-API Success : " + response);
            // A success body that is not valid JSON becomes INVALID_JSON_DATA. The raw body
            // appears only in the log.
            mRequest.onResponse(new NcJSONObject(response), null);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
            onError(NcError.Error.INVALID_JSON_DATA, response);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A null error is ignored, so the listener is never called for it.
        if (null != error) {
            if (error instanceof NoConnectionError) {
                onError(NcError.Error.NETWORK_NO_CONNECTION, null);
            } else if (error instanceof TimeoutError) {
                onError(NcError.Error.NETWORK_TIMEOUT, null);
            } else if (error instanceof ServerError) {
                // Only status 500 is read as a structured error, and its body is passed through
                // unchanged. If data is null, new String throws, and the catch-all reports
                // INVALID_JSON_DATA with the exception message.
                if (error.networkResponse != null && error.networkResponse.statusCode == 500) {
                    String responseMessage = null;
                    try {
                        responseMessage = new String(error.networkResponse.data);
                        LogUtils.e(TAG, "MOP-API Error : " + responseMessage);
                        NcJSONObject json = new NcJSONObject(responseMessage);
                        mRequest.onResponse(null, json);
                    } catch (JSONException e) {
                        onError(NcError.Error.INVALID_JSON_DATA, responseMessage);
                    } catch (Exception e) {
                        onError(NcError.Error.INVALID_JSON_DATA, e.getMessage());
                    }
                } else {
                    // Any other status, or a ServerError with no networkResponse, becomes
                    // UNAVAILABLE_SERVER. The body, if present, is only logged.
                    String errorMessage = null;
                    if (error.networkResponse != null && error.networkResponse.data != null)
                        errorMessage = new String(error.networkResponse.data);

                    onError(NcError.Error.UNAVAILABLE_SERVER, errorMessage);
                }
            } else {
                onError(NcError.Error.UNKNOWN, error.getMessage());
            }
        }
    }

    private void onError(NcError.Error error, String errorMessage) {
        NcJSONObject json = new NcJSONObject();
        json.put("error", error.getErrorCode());
        json.put("text", error.toString());

        // errorMessage goes only to the log; the listener sees just the code and the enum name.
        mRequest.onResponse(null, json);

        if (TextUtils.isEmpty(errorMessage)) {
            LogUtils.e(TAG, "MOP-API Error : " + json.toString());
        } else {
            LogUtils.e(TAG, "MOP-API Error : " + json.toString() + ", Response data : " + errorMessage);
        }
    }
}
