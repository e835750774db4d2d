/*
 * Keeps the answer map as given; isSuccess only asks whether a map was passed at all, and toString
 * prints the map right after the class name.
 */
package com.sybenex.android.mop.api.data.response;

import com.sybenex.android.mop.api.NcJSONObject;

/**
 * The pay-fail answer, which is only logged.
 */
public class PayFailResponse extends BaseResponse {
    private NcJSONObject mResultMap;

    public PayFailResponse(NcJSONObject resultMap) {
        mResultMap = resultMap;
    }

    @Override
    public boolean isSuccess() {
        return mResultMap != null;
    }

    @Override
    public String toString() {
        return "PayFailResponse" + mResultMap;
    }
}
