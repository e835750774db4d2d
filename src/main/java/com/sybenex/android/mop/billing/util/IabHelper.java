/*
 * Keeps one connection to the billing service and builds each store operation on it. startSetup
 * binds, and from the connection callback it checks support and stores the service handle in
 * mService. Every later operation reads that handle, so setup must have reported success before
 * querying, consuming or buying. A purchase leaves its request code, item type and listener in
 * fields until handleActivityResult, which the host must call from onActivityResult, matches the
 * code and reports once. dispose unbinds and drops any pending purchase listener.
 */
package com.sybenex.android.mop.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store billing service (In-app Billing API version 3): setup, inventory query,
 * consumption and the purchase flow. Store calls of the async methods run on a background thread,
 * and their listeners are called on the main thread. Signatures are not verified.
 */
public class IabHelper {
    private static final String TAG = IabHelper.class.getSimpleName();

    /**
     * Passed as the API version in every service call.
     */
    private static final int API_VERSION = 3;
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Binding is limited to this package, so only the store app's service can answer the bind
     * intent.
     */
    private static final String VENDING_PACKAGE = "com.android.vending";
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Bundle keys the service uses in its requests and answers.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Store codes; any other code the service returns is passed through as is.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own codes for local failures.
    private static final int REMOTE_EXCEPTION = -1001;
    private static final int BAD_RESPONSE = -1002;
    private static final int SEND_INTENT_FAILED = -1004;
    private static final int USER_CANCELLED = -1005;
    private static final int INVALID_CONSUMPTION = -1010;

    private final Context mContext;
    private final String mPackageName;
    /**
     * Posts async results onto the main thread, whichever thread built the helper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private boolean mDebugLog = false;
    private boolean mBound = false;
    /**
     * Set during setup; queryInventoryAsync also queries subscriptions only when it is true.
     */
    private boolean mSubscriptionsSupported = false;
    private ServiceConnection mServiceConn;
    /**
     * Null until the connection callback runs, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;

    /**
     * State of the open purchase flow, set by launchPurchaseFlow and read by handleActivityResult;
     * a non-null mPurchaseListener is what marks a flow as open.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context) {
        mContext = context;
        mPackageName = context.getPackageName();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        // Resolving first avoids a bind that cannot succeed; with no matching service the listener
        // is called at once, on the caller's thread, with code 3.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            logDebug("Billing service not found.");
            listener.onIabSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                logDebug("Billing service connected.");
                // asInterface yields null for a null binder, which is reported as unavailable.
                mService = IInAppBillingService.Stub.asInterface(binder);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service not reachable."));
                    return;
                }
                try {
                    // In-app support is required; a non-zero answer such as 3 is handed to the
                    // listener unchanged, and mService stays set.
                    int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                    if (response != RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Billing v3 not supported."));
                        return;
                    }
                    // Subscription support is optional and only recorded.
                    mSubscriptionsSupported =
                            mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_SUBS) == RESULT_OK;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(REMOTE_EXCEPTION, "Remote exception during setup."));
                    return;
                }
                logDebug("Setup done. Subscriptions supported: " + mSubscriptionsSupported);
                listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // mBound stays true, so dispose still unbinds after a disconnect.
                mService = null;
            }
        };
        // When bindService returns true the listener is called later from the connection callback;
        // when it returns false the listener is called right here with code 3.
        mBound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        if (!mBound) {
            listener.onIabSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Could not bind billing service."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // A second dispose skips unbinding because mBound is already false.
        if (mBound) {
            mContext.unbindService(mServiceConn);
        }
        mBound = false;
        mServiceConn = null;
        mService = null;
        // With the listener gone, handleActivityResult returns false for a flow started before
        // dispose.
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // The handle is captured now, so the worker keeps using it even if a disconnect clears the
        // field meanwhile.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // In-app items come first; subscriptions are queried into the same inventory
                    // only when that succeeded and setup recorded support. A failed in-app query's
                    // code becomes the result, e.g. 3 gives "Error refreshing inventory." with
                    // code 3.
                    int response = queryItems(service, inventory, ITEM_TYPE_INAPP, querySkuDetails, moreSkus);
                    if (response == RESULT_OK && mSubscriptionsSupported) {
                        response = queryItems(service, inventory, ITEM_TYPE_SUBS, querySkuDetails, moreSkus);
                    }
                    result = new IabResult(response, response == RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    // Malformed purchase or detail JSON from the store surfaces as -1002.
                    result = new IabResult(BAD_RESPONSE, "Error parsing JSON while refreshing inventory.");
                }
                logDebug("Query inventory: " + result);
                final IabResult finalResult = result;
                // On any failure the listener gets a null inventory, even if some items were
                // already added.
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // consume turns a RemoteException or a non-OK code into an IabResult for the
                // listener.
                final IabResult result = consume(service, purchase);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * All purchases are consumed in order on one worker thread; results line up with purchases by
     * index, and a failed consume does not stop the rest.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    results.add(consume(service, purchase));
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the calling thread and calls mService directly, so setup must have connected;
     * itemType is kept for parsing the result.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        logDebug("Launching purchase flow for " + sku + " (" + itemType + ").");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, itemType, developerPayload);
            // A non-OK buy-intent code ends the flow at once with a null purchase and leaves no
            // pending state.
            int response = getResponseCode(buyIntentBundle);
            if (response != RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // Stored before the screen starts so the later result can be matched by request code;
            // a new launch replaces an older pending listener.
            mRequestCode = requestCode;
            mPurchasingItemType = itemType;
            mPurchaseListener = listener;
            // The store's answer comes back to act.onActivityResult under requestCode, and the
            // activity must pass it to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(SEND_INTENT_FAILED, "Failed to send purchase intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(REMOTE_EXCEPTION, "Remote exception while starting purchase."), null);
        }
    }

    /** Returns true when the result belongs to the pending purchase flow; its listener is then called. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller hand other results to other handlers; with no open flow
        // every code is ignored.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any reporting, so each flow reports exactly once and a repeated result
        // returns false.
        mPurchaseListener = null;
        logDebug("Purchase result: " + resultCode);

        // A cancelled screen often answers without data, so cancellation is checked first.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // Null extras or a missing code read as OK through getResponseCode.
        int response = getResponseCode(data.getExtras());
        // Checks run in this order: a result code other than OK gives -1002, then the store's code
        // is checked, then the data. For example, RESULT_OK with RESPONSE_CODE 7 reports code 7
        // and no purchase.
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Unknown purchase result code."), null);
        } else if (response != RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            // Only the purchase data is required; the signature may be null and is passed on as
            // is.
            if (purchaseData == null) {
                listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Missing purchase data."), null);
                return true;
            }
            Purchase purchase;
            try {
                // The item type comes from the pending flow, not from the result.
                purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), purchase);
        }
        return true;
    }

    /** Loads owned items of one type, then their details and those of moreSkus; returns the store's code. */
    private int queryItems(IInAppBillingService service, Inventory inventory, String itemType,
                           boolean querySkuDetails, List<String> moreSkus) throws RemoteException, JSONException {
        // Collects the owned skus of every page, which later seed the details query.
        ArrayList<String> skus = new ArrayList<String>();
        String continuationToken = null;
        // Pages through owned items: each answer may carry a continuation token that is sent with
        // the next call, and a null or empty token ends the loop.
        do {
            Bundle owned = service.getPurchases(API_VERSION, mPackageName, itemType, continuationToken);
            int response = getResponseCode(owned);
            // A failing page returns its code at once, leaving earlier pages' purchases in the
            // inventory.
            if (response != RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            if (dataList == null || signatureList == null) {
                return BAD_RESPONSE;
            }
            // Entries are paired by index, so the i-th signature belongs to the i-th purchase.
            for (int i = 0; i < dataList.size(); i++) {
                Purchase purchase = new Purchase(itemType, dataList.get(i), signatureList.get(i));
                inventory.addPurchase(purchase);
                skus.add(purchase.getSku());
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));

        if (!querySkuDetails) {
            return RESULT_OK;
        }
        // Extra skus are merged without duplicates: owned [a] and moreSkus [a, b] give [a, b]. The
        // same moreSkus go into both the in-app and the subscription query.
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // Nothing owned and nothing extra means no details call at all.
        if (skus.isEmpty()) {
            return RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, skus);
        // One details request holds every collected sku of this item type.
        Bundle details = service.getSkuDetails(API_VERSION, mPackageName, itemType, query);
        int response = getResponseCode(details);
        if (response != RESULT_OK) {
            return response;
        }
        ArrayList<String> detailsList = details.getStringArrayList(DETAILS_LIST);
        if (detailsList == null) {
            return BAD_RESPONSE;
        }
        for (String json : detailsList) {
            inventory.addSkuDetails(new SkuDetails(itemType, json));
        }
        return RESULT_OK;
    }

    private IabResult consume(IInAppBillingService service, Purchase purchase) {
        // Only in-app items can be consumed; other types get -1010 without a service call.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        try {
            // The purchase token, not the sku, identifies what is consumed.
            int response = service.consumePurchase(API_VERSION, mPackageName, purchase.getToken());
            logDebug("Consume " + purchase.getSku() + ": " + response);
            if (response != RESULT_OK) {
                return new IabResult(response, "Error consuming sku " + purchase.getSku());
            }
            return new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
        }
    }

    /** A missing code means OK; the store may send it as an Integer or a Long. */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle or a non-numeric value also reads as OK; a Long 7 becomes 7 through
        // intValue.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        return code instanceof Number ? ((Number) code).intValue() : RESULT_OK;
    }

    private void logDebug(String message) {
        // Messages are written only after enableDebugLogging(true).
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
