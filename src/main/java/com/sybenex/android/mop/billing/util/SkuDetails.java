/*
 * Parses one product listing JSON into sku, type, price and title, keeping the raw text for
 * getOriginalJson and toString.
 */
package com.sybenex.android.mop.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product listing as reported by the store's getSkuDetails.
 */
public class SkuDetails {
    private final String mSku;
    private final String mType;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;
    private final String mTitle;
    private final String mOriginalJson;

    /**
     * Missing keys give "" or 0, except type, which falls back to the itemType argument. For
     * example, JSON without "type" that was queried as "subs" reports "subs".
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mType = o.optString("type", itemType);
        // The price is in millionths of the currency unit: 1990000 with USD is 1.99 USD.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mOriginalJson;
    }
}
