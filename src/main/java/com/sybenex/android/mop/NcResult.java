package com.sybenex.android.mop;

import com.sybenex.android.mop.api.NcJSONObject;

public class NcResult {
    private static final String TAG = NcResult.class.getSimpleName();

    private NcJSONObject mData;
    private NcJSONObject mError;

    private NcResult() {

    }

    public NcResult(NcJSONObject data, NcJSONObject error) {
        mData = data;
        mError = error;
    }

    public NcJSONObject getData() {
        return mData;
    }

    public void setData(NcJSONObject data) {
        this.mData = data;
    }

    public NcJSONObject getError() {
        return mError;
    }

    public void setError(NcJSONObject error) {
        this.mError = error;
    }

    public boolean hasError() {
        return mError == null ? false : true;
    }

    public String toJsonString() {
        NcJSONObject obj = new NcJSONObject();

        if(mData != null) {
            obj.put("data", mData);
        }

        if(mError != null) {
            obj.put("error", mError);
        }

        return obj.toString();
    }
}
