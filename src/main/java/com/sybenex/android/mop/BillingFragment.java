/*
 * Runs one in-app billing operation, chosen by the Action in the fragment's arguments, and reports
 * the outcome through the Billing callback before finishing the host activity. initialize reads
 * the arguments and the device account, builds the SKU list and starts IabHelper setup. A
 * successful setup queries inventory, and the inventory listener then does one of three things: it
 * returns item details, it retries payments recorded as incomplete in NcPreference, or it runs
 * pay-try, the purchase flow and pay-complete against the server. Result branches call
 * finishActivity, which disposes the helper, clears the BillingStatus running flag and unregisters
 * the callback. The NcPreference start-purchase flag is set when the purchase flow launches and
 * cleared when a result or error arrives.
 */
package com.sybenex.android.mop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sybenex.android.mop.CallbackHelper.CallbackId;
import com.sybenex.android.mop.NcError.Domain;
import com.sybenex.android.mop.NcError.Error;
import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.api.data.PayTryRequest;
import com.sybenex.android.mop.api.data.response.PayCompleteResponse;
import com.sybenex.android.mop.api.data.response.PayFailResponse;
import com.sybenex.android.mop.api.data.response.PayTryResponse;
import com.sybenex.android.mop.billing.BillingConstants;
import com.sybenex.android.mop.billing.BillingConstants.Action;
import com.sybenex.android.mop.billing.BillingStatus;
import com.sybenex.android.mop.billing.util.IabHelper;
import com.sybenex.android.mop.billing.util.IabResult;
import com.sybenex.android.mop.billing.util.Inventory;
import com.sybenex.android.mop.billing.util.Purchase;
import com.sybenex.android.mop.billing.util.SkuDetails;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcDeviceUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headless billing screen: the host activity exists only to run one operation, and every result is
 * delivered through CallbackHelper rather than through a returned activity result.
 */
public class BillingFragment extends BaseNcFragment {
    private static final String TAG = BillingFragment.class.getSimpleName();

    /**
     * Argument key whose value is a HashMap of API parameters; initialize reads "pg_goods_key"
     * from it for item info, or passes it to PayTryRequest for billing.
     */
    public static final String EXTRA_API_REQUEST_PARAMETER = "extra_api_request_parameter";
    /**
     * Argument key holding the Action that selects which branch initialize and the inventory
     * listener take.
     */
    public static final String EXTRA_ACTION = "extra_action";
    /**
     * Request code passed to launchPurchaseFlow, so that mHelper.handleActivityResult can
     * recognise the purchase result in onActivityResult.
     */
    static final int RC_REQUEST = 10001;

    private Toast mToast;
    /**
     * Created in initIabHelper, then disposed and set to null by finishActivity or onDestroy,
     * whichever runs first; the purchase and consume paths check it for null.
     */
    private IabHelper mHelper;

    /**
     * Set only for START_BILLING; the inventory listener later fills in title, price in micros and
     * currency before pay-try is sent.
     */
    private PayTryRequest mPayTryRequestData;
    /**
     * Server reply to pay-try; its payment id becomes the purchase's developer payload and is sent
     * again by pay-complete and pay-fail.
     */
    private PayTryResponse mPayTryResponseData;

    /**
     * Set just before the purchase flow launches; it blocks a second launch and makes
     * onConsumeFinished ignore the consume started after pay-complete.
     */
    private boolean isPurchaseComplete = false;

    private Action mCurrentAction;
    /**
     * SKUs to query: the caller's list for GET_IN_APP_ITEM_INFO, or the single goods key for
     * START_BILLING; it stays null for other actions.
     */
    private ArrayList<String> mSkuList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the debug screen when the device is in debug mode.
        NcDeviceUtils.showDebugScreenIfDebugMode(getActivity());

        // A set flag here means a purchase flow was launched and no result cleared the flag, so
        // this instance clears it and closes instead of starting another operation.
        if (NcPreference.isStartPurchase()) {
            NcPreference.putIsStartPurchase(false);
            finishActivity();
        } else {
            initialize();
        }
    }

    @Override
    protected int getLayoutResId() {
        return -1;
    }

    @Override
    public void onDestroy() {
        // Disposes the helper if finishActivity has not already done so, so the billing service
        // connection does not outlive the fragment.
        super.onDestroy();
        if (mHelper != null) {
            LogUtils.logErrorIfEnabled(TAG, "onDestroy! : helper is destroy.");
            mHelper.dispose();
            mHelper = null;
        }
    }

    private void finishActivity() {

        if (mHelper != null) {
            LogUtils.logErrorIfEnabled(TAG, "finishActivity! : helper is destroy.");
            mHelper.dispose();
            mHelper = null;
        }

        // The running flag and the callback registration are dropped only after callers have
        // already executed the callback, which is why those callers invoke finishActivity last.
        BillingStatus.getInstance().setRunning(false);

        CallbackHelper.get().unregisterCallback(CallbackId.Billing);
        getActivity().finish();
    }

    /**
     * Every result, success or error, goes to the single Billing callback slot.
     */
    protected void executeCallback(NcResult data) {
        CallbackHelper.get().executeCallback(CallbackId.Billing, data);
    }

    private void initialize() {
        mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);

        Bundle bundle = getArguments();
        // Arguments are required; without them the fragment throws before touching the account or
        // the helper.
        if (bundle == null) {
            throw new NullPointerException("getIntent() is null.");
        }

        mCurrentAction = (Action) bundle.getSerializable(EXTRA_ACTION);
        HashMap<String,Object> apiRequestParams = (HashMap<String,Object>) bundle.getSerializable(EXTRA_API_REQUEST_PARAMETER);

        String googleAccount = Utils.getGoogleAccount(getActivity());
        // With no device account nothing can be purchased, so this reports INIT_ACTIVITY and
        // finishes before any helper is created.
        if (TextUtils.isEmpty(googleAccount)) {
            sendErrorEventAndFinishActivity(NcJSONObject.buildError(Domain.INIT_ACTIVITY, Error.NOT_FOUND_GOOGLE_ACCOUNT));
            return;
        }

        if (mCurrentAction == Action.GET_IN_APP_ITEM_INFO) {
            try {
                // A parameter of the wrong type, or a missing parameter map, throws here and is
                // reported as INVALID_PARAMETER.
                mSkuList = (ArrayList<String>)apiRequestParams.get("pg_goods_key");
            } catch (Exception e) {
                Log.e(TAG, "Exception : ", e);
                sendErrorEventAndFinishActivity(NcJSONObject.buildError(Domain.INIT_ACTIVITY, Error.INVALID_PARAMETER));
                return;
            }
        } else if (mCurrentAction == Action.START_BILLING) {
            try {
                // Malformed parameters fail in the factory and are reported the same way as a bad
                // SKU list.
                mPayTryRequestData = PayTryRequest.makePayTryRequestFromHashMap(apiRequestParams);
            } catch (Exception e) {
                Log.e(TAG, "Exception : ", e);
                sendErrorEventAndFinishActivity(NcJSONObject.buildError(Domain.INIT_ACTIVITY, Error.INVALID_PARAMETER));
                return;
            }
            // The account becomes pg_account_key in the pay-try request.
            mPayTryRequestData.setPgAccountKey(googleAccount);

            // The purchase path queries just the one goods key, so the inventory lookup by that
            // key can succeed.
            mSkuList = new ArrayList<String>();
            mSkuList.add(mPayTryRequestData.getPgGoodsKey());
        }

        // REQUEST_INCOMPLETED_PAYMENT reaches this point with mSkuList still null, so only owned
        // purchases matter to it.
        initIabHelper();
    }

    private void initIabHelper() {
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(getActivity());
        mHelper.enableDebugLogging(NcMopSdk.LOG);

        Log.d(TAG, "Starting setup.");
        // Setup is asynchronous; a failure is reported as IAB_SETUP with the helper's result text,
        // and no inventory query runs.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    sendErrorEventAndFinishActivity(
                            NcJSONObject.buildError(Domain.INIT_PURCHASE_PROVIDER, Error.IAB_SETUP, result.toString()));
                    return;
                }
                Log.d(TAG, "Setup successful. Querying inventory.");
                // Passing true requests SKU details along with purchases; the listener needs them
                // for price, title and item type.
                mHelper.queryInventoryAsync(true, mSkuList, mGotInventoryListener);
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper consumes results carrying RC_REQUEST and forwards them to
        // mPurchaseFinishedListener; any other request code goes to the superclass. The
        // start-purchase flag is cleared in both cases.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
        NcPreference.putIsStartPurchase(false);

    }


    /**
     * Dispatches on mCurrentAction once inventory is known; any action other than the two named
     * ones is treated as a purchase and requires mPayTryRequestData.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            LogUtils.logErrorIfEnabled(TAG, "Query inventory finished.");

            if (result.isFailure()) {
                sendErrorEventAndFinishActivity(NcJSONObject.buildError(
                        Domain.QUERY_INVENTORY, Error.IAB_QUERY_INVENTORY_FAIL, result.toString()));
                return;
            }

            LogUtils.logErrorIfEnabled(TAG, "Query inventory was successful.");
            // The purchases are logged only, except on the retry path, where they are matched
            // against stored payment ids.
            List<Purchase> purchaseList = inventory.getAllPurchases();

            for (Purchase p : purchaseList) {
                LogUtils.logErrorIfEnabled(TAG, "purchaseList - p : " + p.getOriginalJson() + "\n");
            }

            if (mCurrentAction == Action.REQUEST_INCOMPLETED_PAYMENT) {
                requestIncompletedPayComplete(purchaseList);
            } else if (mCurrentAction == Action.GET_IN_APP_ITEM_INFO) {
                // Details are returned for every SKU the caller requested, as the inventory
                // reports them.
                List<SkuDetails> skuDetailsList = inventory.getSkuDetailsList(mSkuList);
                sendReceivedInAppItemEventAndFinishActivity(skuDetailsList);
            } else {
                SkuDetails skuDetails = inventory.getSkuDetails(mPayTryRequestData.getPgGoodsKey());
                // A goods key the store does not know about is rejected before any server call.
                if (skuDetails == null || TextUtils.isEmpty(skuDetails.getSku())) {
                    sendErrorEventAndFinishActivity(NcJSONObject.buildError(Domain.QUERY_INVENTORY,
                            Error.INVALID_ITEM_INFO));
                    return;
                }

                // The store's item type must equal the requested type, because the same type is
                // passed to launchPurchaseFlow.
                if (!TextUtils.equals(skuDetails.getType(), mPayTryRequestData.getItemType())) {
                    sendErrorEventAndFinishActivity(NcJSONObject.buildError(Domain.QUERY_INVENTORY,
                            Error.INVALID_ITEM_TYPE));
                    return;
                }

                // Store values override the caller's, so pay-try and the later success event carry
                // the store price and currency.
                mPayTryRequestData.setPgGoodsName(skuDetails.getTitle());
                mPayTryRequestData.setPaymentAmount(skuDetails.getPriceAmountMicros());
                mPayTryRequestData.setCurrencyCode(skuDetails.getPriceCurrencyCode());

                // An existing purchase of the same goods key, or null if none is owned.
                Purchase purchase = inventory.getPurchase(mPayTryRequestData.getPgGoodsKey());

                // An owned item that qualifies is consumed first, and pay-try then follows from
                // mConsumeFinishedListener; otherwise pay-try starts at once.
                if (isConsumableItem(purchase)) {
                    LogUtils.logErrorIfEnabled(TAG, "We have gas. Consuming it.");
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } else {
                    requestPayTry(mPayTryRequestData);
                }
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogUtils.logErrorIfEnabled(TAG, "Consumption finished. Purchase: " + purchase
                            + ", result: " + result + " / isPurchaseComplete = " + isPurchaseComplete);

            // Once the purchase flow has launched, a consume completion comes from
            // requestPayComplete, which has already reported success, so nothing more is done.
            if (isPurchaseComplete) {
                return;
            }

            if (result.isFailure()) {
                NcJSONObject error = NcJSONObject.buildError(Domain.CONSUME_ITEM,
                        Error.IAB_CONSUMING_ITEM, result.getMessage());
                sendErrorEventAndFinishActivity(error);

                return;
            }

            // Pay-try runs 500 ms after a successful pre-purchase consume, posted on a Handler
            // bound to the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPayTry(mPayTryRequestData);

                }
            }, 500);
        }
    };

    /**
     * Used by the retry path; completion is only logged and does not change what is reported.
     */
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            LogUtils.logErrorIfEnabled(TAG, "Multiple Consumption finished. Purchase: " + purchases + ", result: " + results);
        }
    };

    private void startPurchase() {
        // Only the first call launches the flow; later calls do nothing because the flag stays
        // true for the fragment's lifetime.
        if (!isPurchaseComplete) {
            isPurchaseComplete = true;
            // The pay-try payment id is sent as developer payload, which lets the retry path match
            // a store purchase back to a stored payment id.
            mHelper.launchPurchaseFlow(getActivity(), mPayTryRequestData.getPgGoodsKey(), mPayTryRequestData.getItemType(),
                    RC_REQUEST, mPurchaseFinishedListener, mPayTryResponseData.getPaymentId());
            NcPreference.putIsStartPurchase(true);
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null || result == null) {
                sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(Domain.PURCHASE, Error.UNKNOWN));
                return;
            }

            // A SKU mismatch is checked first, so it is reported even when the result itself is a
            // success.
            if (purchase != null &&
                    (!TextUtils.equals(purchase.getSku(), mPayTryRequestData.getPgGoodsKey()))) {
                sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(Domain.PURCHASE, Error.IAB_INVALID_GOODS_KEY, result.toString()));
            } else if (result.isSuccess() && purchase != null && purchase.getPurchaseState() == 0) {
                NcPreference.putIncompletedPaymentId(purchase.getDeveloperPayload());
                requestPayComplete(purchase);
            } else if (result.getResponse() == -1005) {
                sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(Domain.PURCHASE, Error.USER_CANCELED, result.toString()));
            } else if (result.getResponse() == 7) {
                sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(Domain.PURCHASE, Error.IAB_ITEM_ALREADY_OWNED, result.toString()));
            } else if ((purchase != null) && (purchase.getPurchaseState() != 0)) {
                sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(Domain.PURCHASE, Error.IAB_INVALID_PURCHASE_STATE, result.toString()));
            } else {
                sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(Domain.PURCHASE, Error.IAB_PURCHASE_FAIL));
            }

        }

    };

    /**
     * Null purchase gives false; goods type 1 gives true in any state; other types give true only
     * when the purchase state is not 0, e.g. type 2 in state 0 gives false, so pay-try is called
     * directly.
     */
    private boolean isConsumableItem(Purchase purchase) {
        boolean isPurchase = false;
        if (purchase != null) {
            if (mPayTryRequestData.getPgGoodsType() == 1) { // consumable
                isPurchase = true;
            } else {
                if (purchase.getPurchaseState() != 0) {
                    isPurchase = true;
                }
            }
        }

        return isPurchase;
    }

    private void showToastIfDebugMode(final String text) {
    }

    private void sendBillingSuccessEventAndFinishActivity(PayCompleteResponse payCompleteResponse) {
        sendBillingSuccessEventWithErrorAndFinishActivity(payCompleteResponse, null);
    }

    /**
     * The main fields come from the server response; amount and currency are added only when
     * mPayTryRequestData exists, which is not the case on the retry path. A non-null error is
     * attached alongside the data rather than replacing it.
     */
    private void sendBillingSuccessEventWithErrorAndFinishActivity(PayCompleteResponse payCompleteResponse, NcJSONObject error) {
        Log.w(TAG, "sendBillingSuccessEventAndFinishActivity : " + error);
        NcJSONObject obj = new NcJSONObject();
        obj.put("pg_goods_key", payCompleteResponse.getPgGoodsKey());
        obj.put("pg_goods_name", payCompleteResponse.getPgGoodsName());
        obj.put("pg_goods_type", payCompleteResponse.getPgGoodsType());
        obj.put("payment_request_data", payCompleteResponse.getPaymentRequestData());
        obj.put("payment_id", payCompleteResponse.getPaymentId());
        if (mPayTryRequestData != null) {
            obj.put("payment_amount", mPayTryRequestData.getPaymentAmount());
            obj.put("currency_code", mPayTryRequestData.getCurrencyCode());
        }
        if (error == null) {
            executeCallback(NcResultBuilder.buildSuccess(obj));
        } else {
            executeCallback(new NcResult(obj, error));
        }
        finishActivity();
    }

    private void sendReceivedInAppItemEventAndFinishActivity(List<SkuDetails> skuDetailList) {
        Log.w(TAG, "sendReceivedInAppItemEventAndFinishActivity ");

        ArrayList<JSONObject> itemList = new ArrayList<JSONObject>();
        // A null or empty detail list still yields a success whose item_list is an empty array.
        if (skuDetailList != null && skuDetailList.size() > 0) {
            for (SkuDetails skuDetail : skuDetailList) {
                NcJSONObject item = new NcJSONObject();
                item.put("pg_goods_key", skuDetail.getSku());
                try {
                    // One unparsable detail aborts the whole list with INVALID_JSON_DATA, and no
                    // success is sent.
                    item.put("details", new JSONObject(skuDetail.getOriginalJson()));
                } catch (JSONException e) {
                    Log.e(TAG , "JSONException : ", e);
                    sendErrorEventAndFinishActivity(NcJSONObject.buildError(Domain.QUERY_INVENTORY, Error.INVALID_JSON_DATA));
                    return;
                }
                itemList.add(item);
            }
        }
        NcJSONObject ncJSONObject = new NcJSONObject();
        ncJSONObject.put("item_list", (itemList.size() == 0) ? new JSONArray() : new JSONArray(itemList));
        executeCallback(NcResultBuilder.buildSuccess(ncJSONObject));
        finishActivity();
    }

    /**
     * The caller is told first and the activity finished, then the server is sent a pay-fail for
     * the pay-try's payment id.
     */
    private void sendErrorEventWhenPurchaseFail(NcJSONObject error) {
        sendErrorEventAndFinishActivity(error);
        requestPayFail();

    }

    /**
     * A null error finishes without invoking the callback at all.
     */
    private void sendErrorEventAndFinishActivity(NcJSONObject error) {
        if (error != null) {
            executeCallback(NcResultBuilder.buildError(error));
        }
        NcPreference.putIsStartPurchase(false);
        finishActivity();
    }

    private void requestPayTry(PayTryRequest payTryRequest) {

        // A null request is reported as an unknown PAY_TRY error without contacting the server.
        if (payTryRequest == null) {
            sendErrorEventAndFinishActivity(NcJSONObject.buildError(Domain.PAY_TRY, Error.UNKNOWN));
            return;
        }

        showToastIfDebugMode(TAG + " : requestPayTry");

        NcJSONObject ncJSONObject = new NcJSONObject();
        ncJSONObject.put("app_id", NcMopSdk.getAppId());
        ncJSONObject.put("pg_id", BillingConstants.PAYMENT_PROVIDER_GOOGLE);
        ncJSONObject.put("payment_request_data", payTryRequest.getPaymentRequestData());
        ncJSONObject.put("game_account_id", NcPreference.getGameAccountId());
        ncJSONObject.put("pg_account_key", payTryRequest.getPgAccountKey());
        ncJSONObject.put("pg_goods_key", payTryRequest.getPgGoodsKey());
        ncJSONObject.put("pg_goods_name", payTryRequest.getPgGoodsName());
        ncJSONObject.put("currency_code", payTryRequest.getCurrencyCode());
        ncJSONObject.put("payment_amount", payTryRequest.getPaymentAmount());
        ncJSONObject.put("pg_goods_type", payTryRequest.getPgGoodsType());

        // A successful reply is kept in mPayTryResponseData before startPurchase, which reads its
        // payment id; a negative reply or an HTTP error ends the run with a PAY_TRY error.
        BillingManager.get().requestPayTry(ncJSONObject, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();
                PayTryResponse payTryResponse = new PayTryResponse(data);
                LogUtils.logErrorIfEnabled(TAG, "ResponsePayTry = " + data.toString()
                        + " / " + payTryResponse.toString());

                if (!payTryResponse.isSuccess()) {
                    sendErrorEventAndFinishActivity(NcJSONObject.buildError(Domain.PAY_TRY, Error.UNKNOWN));
                    return;
                } else {
                    mPayTryResponseData = payTryResponse;
                    startPurchase();
                }
            }

            @Override
            public void onError(HttpResponse response) {
                sendErrorEventAndFinishActivity(NcJSONObject.buildNpError(Domain.PAY_TRY, response));
            }
        });

    }

    private void requestPayComplete(final Purchase purchase) {
        showToastIfDebugMode(TAG + " : requestPayComplete");

        NcJSONObject ncJSONObject = new NcJSONObject();
        // The command is "1" for a direct completion; the retry path sends "2".
        ncJSONObject.put("command", "1");

        ncJSONObject.put("app_id", NcMopSdk.getAppId());
        ncJSONObject.put("pg_id", BillingConstants.PAYMENT_PROVIDER_GOOGLE);
        ncJSONObject.put("game_account_id", NcPreference.getGameAccountId());

        // The store order id, signature and original purchase JSON go with the pay-try payment id
        // so the server can tie the purchase to that payment.
        NcJSONObject paymentDataMap = new NcJSONObject();
        paymentDataMap.put("payment_id", mPayTryResponseData.getPaymentId());
        paymentDataMap.put("pg_payment_key", purchase.getOrderId());
        paymentDataMap.put("data_signature", purchase.getSignature());
        paymentDataMap.put("purchase_data", purchase.getOriginalJson());

        ncJSONObject.put("payment_data", paymentDataMap);

        BillingManager.get().requestPayComplete(ncJSONObject, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();
                PayCompleteResponse payCompleteResponse = new PayCompleteResponse(data);
                LogUtils.logErrorIfEnabled(TAG, "PayComplete Response = " + data.toString()
                        + " / " + payCompleteResponse.toString());

                LogUtils.logErrorIfEnabled(TAG, "Purchase is " + mPayTryRequestData.getPgGoodsKey()
                        + ". Starting consumption.");

                // On success the item is consumed if eligible, and that consume's listener returns
                // early because isPurchaseComplete is true. Success is reported and the activity
                // finished, and only then is the stored incomplete id removed.
                if (payCompleteResponse.isSuccess()) {
                    if (isConsumableItem(purchase)
                            && mHelper != null) {
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                    sendBillingSuccessEventAndFinishActivity(payCompleteResponse);
                    NcPreference.removeIncompletedPaymentId(payCompleteResponse.getPaymentId());
                } else {
                    sendErrorEventAndFinishActivity(NcJSONObject.buildError(Domain.PAY_COMPLETE, Error.UNKNOWN));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // An HTTP error still reports the purchase, built from local request, response and
                // purchase data with the error attached; the incomplete id stays stored for a
                // later retry. If that object cannot be built, a plain PAY_COMPLETE error is sent
                // instead.
                try {
                    PayCompleteResponse payCompleteResponse =
                        new PayCompleteResponse(mPayTryRequestData, mPayTryResponseData, purchase);
                    NcJSONObject error = NcJSONObject.buildNpError(Domain.PAY_COMPLETE, response);

                    sendBillingSuccessEventWithErrorAndFinishActivity(payCompleteResponse, error);
                } catch (Exception e) {
                    LogUtils.e(TAG, "Exception : ", e);
                    sendErrorEventAndFinishActivity(NcJSONObject.buildNpError(Domain.PAY_COMPLETE, response));
                }

            }
        });
    }

    private void requestIncompletedPayComplete(final List<Purchase> purchaseList) {
        showToastIfDebugMode(TAG + " : requestIncompletedPayComplete");

        // Only stored ids that match a purchase in inventory produce a payload; an empty result
        // ends with NOT_EXIST_INCOMPLETED_PAYMENTS.
        ArrayList<JSONObject> payments = getIncompletedPurchaseListFromPreference(purchaseList);
        if (payments == null || payments.size() == 0) {
            sendErrorEventAndFinishActivity(NcJSONObject.buildError(Domain.RETRY_PAY_COMPLETE,
                    Error.NOT_EXIST_INCOMPLETED_PAYMENTS));
            return;
        }

        // Shared across all responses; each successful consumable retry appends to it and passes
        // the accumulated list to consumeAsync.
        final List<Purchase> consumableItemList = new ArrayList<Purchase>();
        // One retry request is sent per matched payment, and each response independently invokes
        // the callback and calls finishActivity.
        for (JSONObject payment : payments) {
            NcJSONObject ncJSONObject = new NcJSONObject();
            ncJSONObject.put("command", "2");

            ncJSONObject.put("app_id", NcMopSdk.getAppId());
            ncJSONObject.put("pg_id", BillingConstants.PAYMENT_PROVIDER_GOOGLE);
            ncJSONObject.put("game_account_id", NcPreference.getGameAccountId());
            ncJSONObject.put("payment_data", payment);

            BillingManager.get().requestRetryPayComplete(ncJSONObject, new BaseHttpRequest.Listener() {

                @Override
                public void onResponse(HttpResponse data) {
                    NcJSONObject jResponse = data.getData();
                    PayCompleteResponse payCompleteResponse = new PayCompleteResponse(jResponse);

                    LogUtils.logErrorIfEnabled(TAG, "RetryPayCompleteResponse Response = " +
                            jResponse.toString() + " / " + payCompleteResponse.toString());

                    if (payCompleteResponse.isSuccess()) {
                        Purchase purchase = getConsumablePurchaseAndRemovePreferenceFromRetryResponse(purchaseList, payCompleteResponse);
                        if (purchase != null && mHelper != null) {
                            consumableItemList.add(purchase);
                            mHelper.consumeAsync(consumableItemList, mConsumeMultiFinishedListener);
                        }
                        sendBillingSuccessEventAndFinishActivity(payCompleteResponse);
                    } else {
                        sendErrorEventAndFinishActivity(NcJSONObject.buildError(Domain.RETRY_PAY_COMPLETE, Error.UNKNOWN));
                    }
                }

                @Override
                public void onError(HttpResponse data) {
                    sendErrorEventAndFinishActivity(NcJSONObject.buildNpError(Domain.RETRY_PAY_COMPLETE, data));
                }
            });
        }
    }

    /**
     * For each stored payment id it builds a payload from the matching purchase; ids with no match
     * are removed from preferences. Example: stored [A, B] with only A matching gives one payload,
     * and B is removed.
     */
    private ArrayList<JSONObject> getIncompletedPurchaseListFromPreference(List<Purchase> purchaseList) {
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();

        ArrayList<String> incompletedPaymentIdList = NcPreference.getIncompletedPaymentIdList();

        for (String paymentId : incompletedPaymentIdList) {
            Purchase purchase = getPurchaseFromPurchaseListByPaymentId(purchaseList, paymentId);
            if (purchase != null) {
                NcJSONObject ncJSONObject = new NcJSONObject();
                ncJSONObject.put("data_signature", purchase.getSignature());
                ncJSONObject.put("purchase_data", purchase.getOriginalJson());

                result.add(ncJSONObject);

            } else {
                NcPreference.removeIncompletedPaymentId(paymentId);
            }
        }

        return result;
    }

    private Purchase getPurchaseFromPurchaseListByPaymentId(List<Purchase> purchaseList, String paymentId) {
        for (Purchase purchase : purchaseList) {
            String purchasePaymentId = purchase.getDeveloperPayload();
            long purchaseTime = purchase.getPurchaseTime();

            // A purchase matches only if its payload equals the id and its purchase time is less
            // than 1296000000 ms before now, so older purchases never match.
            if (((System.currentTimeMillis() - purchaseTime) < 1296000000)
                    && TextUtils.equals(paymentId, purchasePaymentId)) {
                return purchase;
            }
        }

        return null;
    }

    /**
     * On a successful response the stored id is removed; a purchase is returned only for goods
     * type 1 whose payload equals the response's payment id, otherwise null.
     */
    private Purchase getConsumablePurchaseAndRemovePreferenceFromRetryResponse(List<Purchase> purchaseList, PayCompleteResponse response) {
        if (response.isSuccess()) {
            NcPreference.removeIncompletedPaymentId(response.getPaymentId());

            // consumable
            if (response.getPgGoodsType() == 1) {
                for (Purchase purchase : purchaseList) {
                    if (TextUtils.equals(purchase.getDeveloperPayload(), response.getPaymentId())) {
                        return purchase;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Notifies the server that the purchase failed; the reply, success or error, is only logged
     * and does not reach the callback.
     */
    private void requestPayFail() {
        showToastIfDebugMode(TAG + " : requestPayFail");

        NcJSONObject ncJSONObject = new NcJSONObject();

        ncJSONObject.put("app_id", NcMopSdk.getAppId());
        ncJSONObject.put("pg_id", BillingConstants.PAYMENT_PROVIDER_GOOGLE);
        ncJSONObject.put("game_account_id", NcPreference.getGameAccountId());

        String paymentId = mPayTryResponseData.getPaymentId();

        BillingManager.get().requestPayFail(paymentId, ncJSONObject, new BaseHttpRequest.Listener() {

            @Override
            public void onResponse(HttpResponse data) {
                NcJSONObject jResponse = data.getData();
                PayFailResponse payFailResponse = new PayFailResponse(jResponse);

                LogUtils.logErrorIfEnabled(TAG, "requestPayFail result = " +
                                jResponse.toString() + "/" + payFailResponse.toString());
            }

            @Override
            public void onError(HttpResponse error) {
                LogUtils.logErrorIfEnabled(TAG, "requestPayFail is fail : " + error.getError().toString());
            }
        });
    }
}
