/*
 * Pairs a request with what came back; hasError looks only at the error, so a response holding
 * both data and an error counts as failed.
 */
package com.sybenex.android.mop.api;

/**
 * The answer to one BaseHttpRequest: its data, or its error.
 */
public class HttpResponse {
    private BaseHttpRequest mRequest;
    private NcJSONObject mData;
    private NcJSONObject mError;

    public HttpResponse(BaseHttpRequest request, NcJSONObject data, NcJSONObject error) {
        mRequest = request;
        mData = data;
        mError = error;
    }

    public BaseHttpRequest getRequest() {
        return mRequest;
    }

    public NcJSONObject getData() {
        return mData;
    }

    public NcJSONObject getError() {
        return mError;
    }

    public boolean hasError() {
        return mError != null;
    }
}
