/*
 * Records a finished payment for the payment API. It is built either from a server JSON result or
 * from the local try request, try response and store purchase. getJSONObject writes the same six
 * keys that the JSON constructor reads, so a stored result can be parsed back into an equal
 * object. isSuccess decides whether the record is complete enough to count, checking every field
 * except payment_request_data.
 */
package com.sybenex.android.mop.api.data.response;

import android.text.TextUtils;

import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.api.data.PayTryRequest;
import com.sybenex.android.mop.billing.util.Purchase;

import org.json.JSONObject;

public class PayCompleteResponse extends BaseResponse {

    private static final String TAG = PayCompleteResponse.class.getSimpleName();

    private String payment_id;
    private String payment_request_data;
    private String pg_goods_key;
    private String pg_goods_name;
    private int pg_goods_type;
    private String pg_payment_key;

    /**
     * Missing keys fall back to the opt defaults. For pg_goods_type that default is -1, the marker
     * that isSuccess treats as "no goods type".
     */
    public PayCompleteResponse(NcJSONObject resultMap) {
        payment_id = resultMap.optString("payment_id");
        payment_request_data = resultMap.optString("payment_request_data");
        pg_goods_key = resultMap.optString("pg_goods_key");
        pg_goods_name = resultMap.optString("pg_goods_name");
        pg_goods_type = resultMap.optInt("pg_goods_type", -1);
        pg_payment_key = resultMap.optString("pg_payment_key");
    }

    /**
     * pg_payment_key takes the purchase's order id. pg_goods_name comes from the request, and
     * makePayTryRequestFromHashMap never sets it, so setPgGoodsName must be called beforehand or
     * isSuccess will be false.
     */
    public PayCompleteResponse(PayTryRequest payTryRequest,
                               PayTryResponse payTryResponse,
                               Purchase purchase) {
        payment_id = payTryResponse.getPaymentId();
        payment_request_data = payTryRequest.getPaymentRequestData();
        pg_goods_key = payTryRequest.getPgGoodsKey();
        pg_goods_name = payTryRequest.getPgGoodsName();
        pg_goods_type = payTryRequest.getPgGoodsType();
        pg_payment_key = purchase.getOrderId();
    }

    public String getPaymentId() {
        return payment_id;
    }

    public String getPaymentRequestData() {
        return payment_request_data;
    }

    public String getPgGoodsKey() {
        return pg_goods_key;
    }

    public String getPgGoodsName() {
        return pg_goods_name;
    }

    public int getPgGoodsType() {
        return pg_goods_type;
    }

    public String getPgPaymentSucceededKey() {
        return pg_payment_key;
    }

    /**
     * Key names match the JSON constructor and BillingConstants.Keys, so the output can be fed
     * back into PayCompleteResponse(NcJSONObject).
     */
    public JSONObject getJSONObject() {
        NcJSONObject resultMap = new NcJSONObject();
        resultMap.put("payment_id", payment_id);
        resultMap.put("payment_request_data", payment_request_data);
        resultMap.put("pg_goods_key", pg_goods_key);
        resultMap.put("pg_goods_name", pg_goods_name);
        resultMap.put("pg_goods_type", pg_goods_type);
        resultMap.put("pg_payment_key", pg_payment_key);
        return resultMap;
    }

    /**
     * Only -1 is rejected for the goods type, so any other number passes, 0 included. The four
     * string fields must each be non-null and non-empty.
     */
    @Override
    public boolean isSuccess() {
        return !TextUtils.isEmpty(payment_id)
                && !TextUtils.isEmpty(pg_goods_key)
                && !TextUtils.isEmpty(pg_goods_name)
                && pg_goods_type != -1
                && !TextUtils.isEmpty(pg_payment_key);
    }
}
