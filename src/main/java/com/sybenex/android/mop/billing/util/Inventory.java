package com.sybenex.android.mop.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and product details gathered by one inventory query, keyed by sku.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    /** Details of the given skus that this inventory holds, in the order given; null gives an empty list. */
    public List<SkuDetails> getSkuDetailsList(List<String> skus) {
        List<SkuDetails> result = new ArrayList<SkuDetails>();
        if (skus == null) {
            return result;
        }
        for (String sku : skus) {
            SkuDetails details = mSkuMap.get(sku);
            if (details != null) {
                result.add(details);
            }
        }
        return result;
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
