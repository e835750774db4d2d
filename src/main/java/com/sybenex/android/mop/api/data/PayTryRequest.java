/*
 * Holds the parameters of one payment attempt. makePayTryRequestFromHashMap fills only the request
 * data, goods key and goods type from a map, so the account key, goods name, currency code and
 * amount stay at null or 0 until their setters are called. getItemType turns the numeric goods
 * type into the "subs" or "inapp" item category using the constants in BillingConstants.ItemType.
 */
package com.sybenex.android.mop.api.data;

import com.sybenex.android.mop.billing.BillingConstants;

import java.util.HashMap;

public class PayTryRequest {
    private String payment_request_data;
    private String pg_account_key;
    private String pg_goods_key;
    private String pg_goods_name;
    private int pg_goods_type;
    private String currency_code;
    private long payment_amount;

    /**
     * Each value is cast straight from the map. If pg_goods_type is missing, the null Integer
     * fails when it is unboxed for setPgGoodsType(int) and throws NullPointerException. A value of
     * the wrong type throws ClassCastException, which the throws clause passes on to the caller.
     */
    public static PayTryRequest makePayTryRequestFromHashMap(HashMap<String, Object> hashMap) throws Exception {
        PayTryRequest payTryRequest = new PayTryRequest();
        payTryRequest.setPaymentRequestData((String) hashMap.get("payment_request_data"));
        payTryRequest.setPgGoodsKey((String) hashMap.get("pg_goods_key"));
        payTryRequest.setPgGoodsType((Integer) hashMap.get("pg_goods_type"));
        return payTryRequest;
    }

    public String getPaymentRequestData() {
        return payment_request_data;
    }

    public void setPaymentRequestData(String paymentRequestData) {
        this.payment_request_data = paymentRequestData;
    }

    public String getPgAccountKey() {
        return pg_account_key;
    }

    public void setPgAccountKey(String pgAccountKey) {
        this.pg_account_key = pgAccountKey;
    }

    public String getPgGoodsKey() {
        return pg_goods_key;
    }

    public void setPgGoodsKey(String pgGoodsKey) {
        this.pg_goods_key = pgGoodsKey;
    }

    public String getPgGoodsName() {
        return pg_goods_name;
    }

    public void setPgGoodsName(String pgGoodsName) {
        this.pg_goods_name = pgGoodsName;
    }

    public int getPgGoodsType() {
        return pg_goods_type;
    }

    public void setPgGoodsType(int pgGoodsType) {
        this.pg_goods_type = pgGoodsType;
    }

    public long getPaymentAmount() {
        return payment_amount;
    }

    public void setPaymentAmount(long payment_amount) {
        this.payment_amount = payment_amount;
    }

    public String getCurrencyCode() {
        return currency_code;
    }

    public void setCurrencyCode(String currency_code) {
        this.currency_code = currency_code;
    }

    /**
     * Only types 3 and 4 (monthly and yearly subscription) give "subs". Every other value gives
     * "inapp", including 1, 2 and the default 0 of a request whose type was never set.
     */
    public String getItemType() {
        return (pg_goods_type == BillingConstants.ItemType.SUBSCRIPTION_MONTHLY
                || pg_goods_type == BillingConstants.ItemType.SUBSCRIPTION_YEARLY) ? "subs" : "inapp";
    }
}
