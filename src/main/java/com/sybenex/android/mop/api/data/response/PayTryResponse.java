/*
 * Reads payment_id once, at construction, so resultMap must not be null; success means that id is
 * neither null nor empty, whatever else the map holds.
 */
package com.sybenex.android.mop.api.data.response;

import android.text.TextUtils;

import com.sybenex.android.mop.api.NcJSONObject;

/**
 * The pay-try answer; a success when it carries a payment id.
 */
public class PayTryResponse extends BaseResponse {
    private String payment_id;

    public PayTryResponse(NcJSONObject resultMap) {
        payment_id = resultMap.optString("payment_id");
    }

    public String getPaymentId() {
        return payment_id;
    }

    @Override
    public boolean isSuccess() {
        return !TextUtils.isEmpty(payment_id);
    }

    @Override
    public String toString() {
        return "PayTryResponse[payment_id=" + payment_id + "]";
    }
}
