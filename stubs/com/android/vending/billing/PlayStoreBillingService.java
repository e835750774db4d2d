// A stand-in for the Google Play Store's billing service, not the real one: it never completes a payment.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the billing API from memory: products added with addProduct, and the purchases held in
 * mPurchases. Its purchase screen (an activity for ACTION_PURCHASE) is never paid, so getBuyIntent
 * records no purchase; a subclass may add one to mPurchases to act as a paid store.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Held purchases: item type -> (purchase JSON -> signature). */
    protected final Map<String, Map<String, String>> mPurchases = new LinkedHashMap<String, Map<String, String>>();

    private final Context mContext;
    private final Map<String, JSONObject> mProducts = new LinkedHashMap<String, JSONObject>();

    public PlayStoreBillingService(Context context) {
        mContext = context;
        mPurchases.put("inapp", new LinkedHashMap<String, String>());
        mPurchases.put("subs", new LinkedHashMap<String, String>());
    }

    public void addProduct(String sku, String type, String title, long priceAmountMicros, String currencyCode) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", type);
            details.put("title", title);
            details.put("description", title);
            details.put("price", String.format(Locale.US, "%.2f %s", priceAmountMicros / 1000000.0, currencyCode));
            details.put("price_amount_micros", priceAmountMicros);
            details.put("price_currency_code", currencyCode);
            mProducts.put(sku, details);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * This stub reports billing as supported for every API version and item type, ignoring all
     * three arguments; the Play Store service answers with an error code for versions or types it
     * does not support.
     */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> detailsList = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject details = mProducts.get(sku);
            if (details != null && type.equals(details.optString("type"))) {
                detailsList.add(details.toString());
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", detailsList);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mProducts.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        for (Map<String, String> held : mPurchases.values()) {
            for (String json : held.keySet()) {
                if (sku.equals(field(json, "productId"))) {
                    return response(RESULT_ITEM_ALREADY_OWNED);
                }
            }
        }
        Intent intent = new Intent(ACTION_PURCHASE)
                .putExtra(EXTRA_SKU, sku)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * The continuation token is ignored and every held purchase of the type comes back in one
     * Bundle, which has no INAPP_PURCHASE_ITEM_LIST and no INAPP_CONTINUATION_TOKEN, unlike the
     * Play Store service. A type other than inapp or subs has no map here, so held is null and the
     * next lines throw.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Map<String, String> held = mPurchases.get(type);
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(held.keySet()));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(held.values()));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map<String, String> held : mPurchases.values()) {
            Iterator<String> it = held.keySet().iterator();
            while (it.hasNext()) {
                if (purchaseToken.equals(field(it.next(), "purchaseToken"))) {
                    it.remove();
                    return RESULT_OK;
                }
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /** Purchase JSON as the store reports it, in the purchased state, with a fresh order id and token. */
    protected String buildPurchaseJson(String packageName, String sku, String developerPayload) {
        long now = System.currentTimeMillis();
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "GPA.STANDIN-" + now);
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", now);
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", sku + "-token-" + now);
            return purchase.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String field(String json, String name) {
        try {
            return new JSONObject(json).optString(name);
        } catch (JSONException e) {
            return null;
        }
    }
}
