/*
 * A JSONObject whose put overloads catch JSONException, so params and error objects can be filled
 * without try blocks. It also has static builders for the SDK's error objects, which have
 * "domain", "error" and "message" fields. buildNpError converts an HttpResponse error into that
 * shape; the error's "error" and "text" fields come from HttpResponseHandler or from the server.
 */
package com.sybenex.android.mop.api;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NcJSONObject extends JSONObject {
    private static final String TAG = NcJSONObject.class.getSimpleName();

    public NcJSONObject() {
    }

    public NcJSONObject(JSONObject jo) throws JSONException {
        // Copies by serializing jo and parsing the text again, which gives a separate object with
        // the same content.
        this(jo.toString());
    }

    public NcJSONObject(String source) throws JSONException {
        super(source);
    }

    public NcJSONObject(Map copyFrom) {
        super(copyFrom);
    }

    public static NcJSONObject toNcJsonObject(JSONObject jsonObject) throws JSONException {
        return new NcJSONObject(jsonObject);
    }

    @Override
    public JSONObject put(String name, boolean value) {
        // When a put is rejected, for example a null name or a non-finite double, the exception is
        // logged, nothing is stored and null is returned instead of this object.
        JSONObject ret = null;
        try {
            ret = super.put(name, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }

        return ret;
    }

    @Override
    public JSONObject put(String name, double value) {
        JSONObject ret = null;
        try {
            ret = super.put(name, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }

        return ret;
    }

    @Override
    public JSONObject put(String name, int value) {
        JSONObject ret = null;
        try {
            ret = super.put(name, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }

        return ret;
    }

    @Override
    public JSONObject put(String name, long value) {
        JSONObject ret = null;
        try {
            ret = super.put(name, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }

        return ret;
    }

    @Override
    public JSONObject put(String name, Object value) {
        JSONObject ret = null;
        try {
            ret = super.put(name, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }

        return ret;
    }

    public static NcJSONObject buildNpError(NcError.Domain domain, HttpResponse httpResponse) {
        NcJSONObject error = httpResponse.getError();
        // optInt and optString fall back to 0 and an empty string when a field is missing, as in a
        // server 500 body without them.
        int code = error.optInt("error");
        String message = error.optString("text");

        return buildError(domain.getDomainCode(), code, message);
    }

    public static NcJSONObject buildError(NcError.Domain domain, NcError.Error error) {
        // The message uses the enums' toString; domain A with error B gives "(domain : A , error :
        // B)".
        String message = "(domain : " + domain.toString() + " , error : " + error.toString()+ ")";
        return buildError(domain, error, message);
    }

    public static NcJSONObject buildError(NcError.Domain domain, NcError.Error error, String message) {
        return buildError(domain.getDomainCode(), error.getErrorCode(), message);
    }

    public static NcJSONObject buildError(int domain, int error, String message) {
        NcJSONObject ret = new NcJSONObject();
        ret.put("domain", domain);
        ret.put("error", error);
        ret.put("message", message);

        return ret;
    }


}
