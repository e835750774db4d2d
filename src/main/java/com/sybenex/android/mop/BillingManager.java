/*
 * Starts in-app billing flows and sends the payment server requests used during them. The three
 * entry points (item info, purchase, incomplete-payment recovery) each need a stored session and
 * then go through checkErrorAndStartIabActivity. That method checks the SDK and billing state,
 * marks BillingStatus as running, stores the caller's callback under
 * CallbackHelper.CallbackId.Billing and opens BillingFragment with the action and its parameters.
 * A purchase first asks AuthManager about the account and may show a dialog that leads to account
 * connection before it continues. The four request methods wrap NcHttpRequest, attach the token
 * from makeNcAccessToken and pass error responses through checkSessionError before the listener
 * sees them.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.billing.BillingConstants;
import com.sybenex.android.mop.billing.BillingStatus;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * 결제 관리자
 */
class BillingManager extends BaseManager {
    private static final String TAG = BillingManager.class.getSimpleName();

    /**
     * Path of the payment-try request.
     */
    private static final String URL_PAY_TRY = "/np/v1/payments/mobile/payment";
    /**
     * Path shared by requestPayComplete and requestRetryPayComplete.
     */
    private static final String URL_PAY_COMPLETE = "/np/v1/payments/mobile/payment/complete";
    /**
     * The %s is replaced by the payment id in requestPayFail.
     */
    private static final String URL_PAY_FAIL = "/np/v1/payments/mobile/payment/%s/fail";

    /**
     * Created lazily by get() and kept for the life of the process.
     */
    private static BillingManager mInstance;

    private BillingManager() {
    }

    /**
     * The null check is repeated inside the lock so that two threads racing past the first check
     * still create only one instance.
     */
    static BillingManager get() {
        if (mInstance == null) {
            synchronized (BillingManager.class) {
                if (mInstance == null) {
                    mInstance = new BillingManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 인앱아이템 정보 조회 API 호출
     *
     * @param goodsKeyList PG 상품 아이디 리스트
     * @param callback     인앱아이템 정보 조회에 대한 결과를 전달받는 콜백
     */
    void getItemsInfo(Context context, ArrayList<String> goodsKeyList, NcCallback callback) {
        Validate.notNull(context, "context");

        // Without a session no billing flow starts; the caller gets the INITIALIZE-domain result
        // from logoutInternalWithCallback instead, and no activity is opened.
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.INITIALIZE, callback);
            return;
        }

        HashMap<String, Object> data = new HashMap<String, Object>();
        // The whole list goes in under one key, so even a null list counts as one entry and passes
        // the empty-parameter check later.
        data.put("pg_goods_key", goodsKeyList);

        checkErrorAndStartIabActivity(context, BillingConstants.Action.GET_IN_APP_ITEM_INFO, data, callback);
    }

    /**
     * 아이템 구매 API 호출
     *
     * @param paymentRequestData 결제 요청시 넘기는 결제 요청 메시지
     * @param goodsKey           PG 상품 아이디
     * @param goodsType          PG 상품 유형
     * @param callback           구매 요청에 대한 결과를 전달받는 콜백
     */
    void purchaseItem(final Context context, final String paymentRequestData, final String goodsKey, final int goodsType, final NcCallback callback) {
        Validate.notNull(context, "context");

        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.INITIALIZE, callback);
            return;
        }

        // The purchase goes ahead unless the lookup succeeds and reports external accounts. Both a
        // response flagged with an error and a failed request fall through to a plain purchase, so
        // the guest lookup never blocks buying.
        AuthManager.get().isGuestLogin(new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (response.hasError()) {
                    requestPurchaseItem(context, paymentRequestData, goodsKey, goodsType, callback);
                } else {
                    // A missing array is treated like an empty one. Any non-empty
                    // external_accounts array counts as a guest account here and routes to the
                    // dialog.
                    JSONArray externalAccounts = response.getData().optJSONArray("external_accounts");
                    boolean isGuest = externalAccounts != null && externalAccounts.length() > 0;
                    LogUtils.n(TAG, "isGuestLogin : " + externalAccounts + " / " + isGuest);
                    if (isGuest) {
                        showGuestAccountAlertDialog(context, paymentRequestData, goodsKey, goodsType, callback);
                    } else {
                        requestPurchaseItem(context, paymentRequestData, goodsKey, goodsType, callback);
                    }
                }
            }

            @Override
            public void onError(HttpResponse response) {
                requestPurchaseItem(context, paymentRequestData, goodsKey, goodsType, callback);
            }
        });
    }

    /**
     * The dialog offers three exits. Confirm starts account connection and decides the purchase
     * later. The negative button buys at once. Cancelling the dialog reports USER_CANCELED.
     * context must be an Activity, because the confirm path casts it.
     */
    private void showGuestAccountAlertDialog(final Context context, final String paymentRequestData, final String goodsKey, final int goodsType, final NcCallback callback) {
        NcAlertDialog d = new NcAlertDialog(context);
        d.setTitle(context.getString(ResourceUtils.getStringResId(context, "ncmop_guest_game_service_info_title")));
        // Html.fromHtml renders markup from the string resource, so the message text may contain
        // formatting tags.
        d.setMessage(Html.fromHtml(context.getString(ResourceUtils.getStringResId(context, "ncmop_guest_game_service_info_content"))));
        d.setPositiveButton(context.getString(ResourceUtils.getStringResId(context, "ncmop_guest_game_service_info_confirm")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Registered before the account-connect web view opens, so the result of that
                // screen has a receiver. data[0] must be a Boolean: true continues the purchase
                // with the saved arguments, false reports USER_CANCELED.
                InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GUEST_ALERT_IN_BILLING, new InternalCallback() {
                    @Override
                    public Object callback(Object... data) {
                        boolean isStartPurchase = (Boolean) data[0];
                        if (isStartPurchase) {
                            requestPurchaseItem(context, paymentRequestData, goodsKey, goodsType, callback);
                        } else {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.PURCHASE, NcError.Error.USER_CANCELED));
                            }
                        }
                        return null;
                    }
                });
                AuthManager.get().showAccountConnectWeb((Activity) context, NcWebViewFragment.ACTION_CODE_PURCHASE);
            }
        });
        d.setNegativeButton(context.getString(ResourceUtils.getStringResId(context, "ncmop_guest_game_service_info_cancel")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPurchaseItem(context, paymentRequestData, goodsKey, goodsType, callback);
            }
        });
        // Fires when the dialog is dismissed without a button, for example by the back key. That
        // counts as a user cancel, not as declining the account link.
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.PURCHASE, NcError.Error.USER_CANCELED));
                }
            }
        });
        d.show();
    }

    /**
     * The map always holds three entries, so the empty-parameter check in
     * checkErrorAndStartIabActivity never rejects a purchase.
     */
    private void requestPurchaseItem(Context context, String paymentRequestData, String goodsKey, int goodsType, NcCallback callback) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("payment_request_data", paymentRequestData);
        data.put("pg_goods_key", goodsKey);
        data.put("pg_goods_type", goodsType);

        checkErrorAndStartIabActivity(context, BillingConstants.Action.START_BILLING, data, callback);
    }

    /**
     * 미완료 결제 복구 API 호출
     *
     * @param callback 미완료 결제 복구 결과를 전달받을 콜백
     */
    void purchaseIncompletedItem(Context context, NcCallback callback) {
        Validate.notNull(context, "context");

        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.INITIALIZE, callback);
            return;
        }

        // Passing null is allowed here: the REQUEST_INCOMPLETED_PAYMENT branch checks the stored
        // payment id list and never looks at data.
        checkErrorAndStartIabActivity(context, BillingConstants.Action.REQUEST_INCOMPLETED_PAYMENT, null, callback);
    }

    /**
     * Checks run in a fixed order, and the first failure ends the call. Running flow, SDK
     * initialised, app id and signature present, then an action-specific check. Only when all pass
     * is the running flag set and the activity started.
     */
    private void checkErrorAndStartIabActivity(Context context, BillingConstants.Action action, HashMap<String, Object> data, NcCallback callback) {
        // While a flow is running a new request is only logged, and its callback is never invoked.
        // The caller gets no result for that request.
        if (BillingStatus.getInstance().isRunning()) {
            LogUtils.w(TAG, "Warning : BillingManager is running.");
            return;
        }

        if (!NcMopSdk.getInitialized()) {
            sendInitializeError(NcError.Error.NOT_INITIALIZED, callback);
            return;
        }

        if (TextUtils.isEmpty(NcMopSdk.getAppId()) || TextUtils.isEmpty(NcMopSdk.getAppSignature())) {
            sendInitializeError(NcError.Error.EMPTY_APP_ID_OR_APP_SIGNATURE, callback);
            return;
        }

        // Recovery needs at least one stored incomplete payment id. Every other action needs a
        // non-empty parameter map.
        if (action == BillingConstants.Action.REQUEST_INCOMPLETED_PAYMENT) {
            ArrayList<String> incompletedPaymentIdList = NcPreference.getIncompletedPaymentIdList();
            if (incompletedPaymentIdList == null || incompletedPaymentIdList.size() == 0) {
                sendInitializeError(NcError.Error.NOT_EXIST_INCOMPLETED_PAYMENTS, callback);
                return;
            }
        } else {
            if (data == null || data.size() == 0) {
                sendInitializeError(NcError.Error.EMPTY_PARAMETER, callback);
                return;
            }

            // A purchase-start flag still set at this point is reported as an abnormal
            // termination. The flag is cleared right away, so the next attempt passes this check.
            if (NcPreference.isStartPurchase()) {
                sendInitializeError(NcError.Error.ABNORMAL_TERMINATED, callback);
                NcPreference.putIsStartPurchase(false);
                return;
            }
        }

        // The running flag is set before the callback is registered and the activity is launched,
        // so any request arriving meanwhile is rejected by the first check.
        BillingStatus.getInstance().setRunning(true);
        // Billing is a non-permanent id, so the callback is removed on its first retrieval and
        // runs at most once per flow.
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Billing, callback);

        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_action", action);
        bundle.putSerializable("extra_api_request_parameter", data);
        // The cast requires context to be an Activity, or it throws ClassCastException.
        Utils.startNcActivity((Activity) context, BillingFragment.class, bundle);
    }

    /**
     * Returns null when no session is stored, so the requests below are then built with a null
     * token.
     */
    NcAccessToken makeNcAccessToken() {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            return null;
        } else {
            return new NcAccessToken(NcAccessToken.Type.SESSION, session);
        }
    }

    /**
     * Unlike the completion requests, no retry count is set here.
     */
    void requestPayTry(NcJSONObject params, final BaseHttpRequest.Listener listener) {
        NcHttpRequest requestTask = new NcHttpRequest(1, URL_PAY_TRY, params, makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(final HttpResponse response) {
                // Errors pass through checkSessionError first, and the listener receives the
                // response that checkSessionError hands back. A null listener is tolerated on both
                // paths.
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        if (listener != null) {
                            listener.onError(errorResponse);
                        }
                    }
                });
            }
        });
        requestTask.execute();
    }

    void requestPayComplete(NcJSONObject params, final BaseHttpRequest.Listener listener) {
        NcHttpRequest requestTask = new NcHttpRequest(1, URL_PAY_COMPLETE, params, makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(final HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        if (listener != null) {
                            listener.onError(errorResponse);
                        }
                    }
                });
            }
        });
        // Completion requests are retried up to BaseHttpRequest.MAX_RETRY_COUNT times before the
        // error path runs.
        requestTask.setRetry(BaseHttpRequest.MAX_RETRY_COUNT);
        requestTask.execute();
    }

    /**
     * Builds the same request as requestPayComplete: same path, same retry count, same
     * session-error handling.
     */
    void requestRetryPayComplete(NcJSONObject params, final BaseHttpRequest.Listener listener) {
        NcHttpRequest requestTask = new NcHttpRequest(1, URL_PAY_COMPLETE, params, makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(final HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        if (listener != null) {
                            listener.onError(errorResponse);
                        }
                    }
                });
            }
        });
        requestTask.setRetry(BaseHttpRequest.MAX_RETRY_COUNT);
        requestTask.execute();
    }

    void requestPayFail(String paymentId, NcJSONObject params, final BaseHttpRequest.Listener listener) {
        // Example: paymentId "p1" gives "/np/v1/payments/mobile/payment/p1/fail". A null id is
        // formatted as the text "null".
        String payFailUrl = String.format(URL_PAY_FAIL, paymentId);
        NcHttpRequest requestTask = new NcHttpRequest(1, payFailUrl, params, makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(final HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        if (listener != null) {
                            listener.onError(errorResponse);
                        }
                    }
                });
            }
        });
        requestTask.execute();
    }
}
