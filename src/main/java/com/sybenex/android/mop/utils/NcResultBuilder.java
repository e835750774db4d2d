/*
 * Creates NcResult values that hold a data object, an error object, or neither. They come from
 * JSON objects, error descriptors, HTTP responses or raw JSON text. build splits text shaped like
 * {"data":{...},"error":{...}} into the two fields, while every error overload leaves data null.
 */
package com.sybenex.android.mop.utils;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

public class NcResultBuilder {
    private static final String TAG = NcResultBuilder.class.getSimpleName();

    public static NcResult buildSuccess() {
        return new NcResult(null, null);
    }

    public static NcResult buildSuccess(JSONObject data) {
        NcResult result = null;
        try {
            // Copies the object by serializing it and reparsing it into an NcJSONObject. A
            // JSONException from that parse is logged, and the method returns null instead of a
            // result.
            result = new NcResult(new NcJSONObject(data.toString()), null);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }
        return result;
    }

    public static NcResult buildSuccess(NcJSONObject data) {
        return new NcResult(data, null);
    }

    public static NcResult buildError(NcJSONObject error) {
        return new NcResult(null, error);
    }

    public static NcResult buildError(NcError.Domain domain, HttpResponse response) {
        return new NcResult(null, NcJSONObject.buildNpError(domain, response));
    }

    public static NcResult buildError(NcError.Domain domain, NcError.Error error) {
        return new NcResult(null, NcJSONObject.buildError(domain, error));
    }

    public static NcResult buildError(NcError.Domain domain, NcError.Error error, String message) {
        return new NcResult(null, NcJSONObject.buildError(domain, error, message));
    }

    public static NcResult build(String jsonString) {
        // Starts from an empty result, so text that cannot be parsed yields an NcResult with
        // neither field set, not null.
        NcResult result = new NcResult(null, null);
        try {
            NcJSONObject ncJSONObject = new NcJSONObject(jsonString);
            // optJSONObject gives null when a key is missing or its value is not an object, so
            // {"data":1} leaves data unset. When both keys hold objects, both fields are set.
            JSONObject data = ncJSONObject.optJSONObject("data");
            JSONObject error = ncJSONObject.optJSONObject("error");
            if(data!=null){
                result.setData(new NcJSONObject(data));
            }
            if(error!=null){
                result.setError(new NcJSONObject(error));
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }
        return result;
    }
}
