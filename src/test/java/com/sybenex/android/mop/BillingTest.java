/*
 * Runs the Unity billing bridge end to end under Robolectric. It uses a fake Play Store billing
 * service, bound through shadow package and application state, plus the harness's test server.
 * Each test sets up a Google account, a store and a login as needed, then triggers a bridge call.
 * It follows the flow through the NcActivity billing screen, the store purchase screen that screen
 * opens, and any guest alert, feeding results back with onActivityResult. The helpers wait by
 * polling with UnityEngine.idle. Assertions cover the answer JSON, the server's payment and
 * completion records, NcPreference and the purchases the store still holds.
 */
package com.sybenex.android.mop;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.PlayStoreBillingService;
import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcBillingUnity;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.sybenex.lineage.haste.UnityEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends MopHarness {
    /**
     * The tests check that a started payment records this account name as pg_account_key.
     */
    private static final String GOOGLE_ACCOUNT = "player@example.com";
    /**
     * playStore registers the store service under this intent action, and binding with it in the
     * store's package returns the given store.
     */
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * The store after a paid purchase screen: it holds the purchase, and answer is the screen's result.
     */
    private static class PaidStore extends PlayStoreBillingService {
        /**
         * Null until a buy intent succeeds; it then holds the result the purchase screen answers
         * with.
         */
        Intent answer;

        PaidStore(Context context) {
            super(context);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // On response code 0, the purchase is added to the parent's purchases of that type
            // before the screen answers. getPurchases then reports it held until it is consumed.
            Bundle bundle = super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
            if (bundle.getInt("RESPONSE_CODE") == 0) {
                String purchase = buildPurchaseJson(packageName, sku, developerPayload);
                mPurchases.get(type).put(purchase, "signature");
                answer = new Intent().putExtra("RESPONSE_CODE", 0)
                        .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "signature");
            }
            return bundle;
        }
    }

    private void googleAccount() {
        // Without an account of type com.google, billing answers NOT_FOUND_GOOGLE_ACCOUNT in the
        // INIT_ACTIVITY domain, as deviceWithoutGoogleAccountOrStoreCannotBill shows.
        shadowOf(AccountManager.get(activity)).addAccount(new Account(GOOGLE_ACCOUNT, "com.google"));
    }

    // The device's Play Store: a billing service that resolves and binds to the given store.
    private <T extends PlayStoreBillingService> T playStore(T store) {
        // The products are gem100 (inapp, 1990000 micros, that is 1.99 USD) and vip_month (subs,
        // 4.99 USD). The tests compare answers against these values.
        store.addProduct("gem100", "inapp", "100 Gems", 1990000, "USD");
        store.addProduct("vip_month", "subs", "VIP", 4990000, "USD");
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(BIND));
        // Without this binding the helper cannot reach a store, and setup fails with IAB_SETUP.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"), service, store);
        return store;
    }

    private void webLogin() throws Exception {
        // Logs in with a token the server issues for a web login, then reads the onTokenLogin
        // answer before any billing call.
        new NcAuthUnity(activity).tokenLogin(OBJECT, server.webLogin("name"));
        unity("onTokenLogin");
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Polls for up to 15 s of wall-clock time, running UnityEngine.idle between checks. The
        // assertion uses the last value computed rather than a fresh call; a condition already
        // true on the first check idles zero times.
        long end = System.currentTimeMillis() + 15000;
        boolean met;
        while (!(met = condition.call()) && System.currentTimeMillis() < end) {
            UnityEngine.idle();
        }
        assertTrue(met);
    }

    // The billing screen that BillingManager asked for, started as the system would.
    private NcActivity billingScreen() throws Exception {
        // A one-element array, because the anonymous Callable can only capture effectively final
        // locals; it carries the started intent out of the poll.
        final Intent[] started = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (started[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        assertEquals(NcActivity.class.getName(), started[0].getComponent().getClassName());
        // Builds the screen from the same intent and runs it through setup, as the system would.
        return Robolectric.buildActivity(NcActivity.class, started[0]).setup().get();
    }

    // The store's purchase screen opened by the billing screen; answers its request code.
    private static int purchaseScreen(final NcActivity screen) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(screen).getLastIntentSenderRequest() != null;
            }
        });
        // This request code must be passed back to onActivityResult for the screen to treat it as
        // the purchase result.
        return shadowOf(screen).getLastIntentSenderRequest().requestCode;
    }

    private static Dialog guestAlert(final Dialog before) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                // Passing the previous alert as before makes a second purchase wait for a newly
                // shown dialog instead of returning the old one.
                return latest instanceof NcAlertDialog && latest != before && latest.isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> held(PlayStoreBillingService store) {
        // Asks for in-app purchases with API version 3, an empty package name and no continuation
        // token, and returns the purchase data list.
        return store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    private static void awaitConsumed(final PlayStoreBillingService store) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Consumption removes the purchase from the store, so an empty list means the flow
                // consumed it.
                return held(store).isEmpty();
            }
        });
    }

    private static void assertError(NcError.Domain domain, NcError.Error error, JSONObject message) throws Exception {
        assertEquals(domain.getDomainCode(), message.getJSONObject("error").getInt("domain"));
        assertEquals(error.getErrorCode(), message.getJSONObject("error").getInt("error"));
    }

    @Test
    public void itemsInfoListsTheStoresProducts() throws Exception {
        googleAccount();
        playStore(new PlayStoreBillingService(activity));
        webLogin();

        // "unknown" is not a store product, so only two items come back, in the order requested.
        new NcBillingUnity(activity).getItemsInfo(OBJECT, "gem100\nvip_month\nunknown");
        NcActivity screen = billingScreen();
        JSONArray items = unity("onGetItemsInfo").getJSONObject("data").getJSONArray("item_list");
        assertEquals(2, items.length());
        assertEquals("gem100", items.getJSONObject(0).getString("pg_goods_key"));
        assertEquals(1990000, items.getJSONObject(0).getJSONObject("details").getLong("price_amount_micros"));
        assertEquals("vip_month", items.getJSONObject(1).getString("pg_goods_key"));
        // The billing screen finishes once it has answered.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unpaidPurchaseIsCancelledAndReportedAsPayFail() throws Exception {
        googleAccount();
        playStore(new PlayStoreBillingService(activity));
        webLogin();

        new NcBillingUnity(activity).purchaseItem(OBJECT, "order-1", "gem100", 1);
        NcActivity screen = billingScreen();
        int requestCode = purchaseScreen(screen);
        // The payment is recorded as tried, under the device's Google account, before the purchase
        // screen opens.
        final JSONObject payment = server.payments().get(0);
        assertEquals("tried", payment.getString("status"));
        assertEquals(GOOGLE_ACCOUNT, payment.getString("pg_account_key"));

        screen.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertError(NcError.Domain.PURCHASE, NcError.Error.USER_CANCELED, unity("onPurchaseItem"));
        // The server marks the payment failed asynchronously, so the status is polled.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "failed".equals(server.payments().get(0).optString("status"));
            }
        });
        // A cancelled purchase sends no completion and clears the purchase-started flag.
        assertTrue(server.completions().isEmpty());
        assertFalse(NcPreference.isStartPurchase());
    }

    @Test
    public void guestPaysAfterTheGuestAlertAndThePurchaseIsCompletedAndConsumed() throws Exception {
        googleAccount();
        PaidStore store = playStore(new PaidStore(activity));
        new NcAuthUnity(activity).guestLogin(OBJECT);
        unity("onGuestLogin");
        NcBillingUnity billing = new NcBillingUnity(activity);

        billing.purchaseItem(OBJECT, "order-1", "gem100", 1);
        Dialog alert = guestAlert(null);
        // Closing the guest alert cancels with USER_CANCELED before any billing screen is started.
        alert.findViewById(ResourceUtils.getIdResId(activity, "btn_close")).performClick();
        assertError(NcError.Domain.PURCHASE, NcError.Error.USER_CANCELED, unity("onPurchaseItem"));

        billing.purchaseItem(OBJECT, "order-1", "gem100", 1);
        // In this flow btn_cancel on the second alert goes on to the billing screen.
        guestAlert(alert).findViewById(ResourceUtils.getIdResId(activity, "btn_cancel")).performClick();
        NcActivity screen = billingScreen();
        int requestCode = purchaseScreen(screen);
        String paymentId = server.payments().get(0).getString("payment_id");

        screen.onActivityResult(requestCode, Activity.RESULT_OK, store.answer);
        JSONObject data = unity("onPurchaseItem").getJSONObject("data");
        assertEquals("gem100", data.getString("pg_goods_key"));
        assertEquals(paymentId, data.getString("payment_id"));
        // payment_amount comes from the store's price in micros, 1990000, and currency_code from
        // its currency.
        assertEquals(1990000, data.getLong("payment_amount"));
        assertEquals("USD", data.getString("currency_code"));
        // Command "1" is the first completion of a fresh purchase; the resumed completion below
        // uses "2".
        assertEquals("1", server.completions().get(0).getString("command"));
        assertEquals("completed", server.payments().get(0).getString("status"));
        assertTrue(NcPreference.getIncompletedPaymentIdList().isEmpty());
        awaitConsumed(store);
    }

    @Test
    public void payCompleteThatFailedIsResumedWithCommandTwo() throws Exception {
        googleAccount();
        PaidStore store = playStore(new PaidStore(activity));
        webLogin();
        NcBillingUnity billing = new NcBillingUnity(activity);
        billing.purchaseItem(OBJECT, "order-1", "gem100", 1);
        NcActivity screen = billingScreen();
        int requestCode = purchaseScreen(screen);
        String paymentId = server.payments().get(0).getString("payment_id");
        // Dropping the session makes the completion after the paid result fail, while the store
        // still holds the purchase.
        server.dropSession(NcPreference.getSession());

        screen.onActivityResult(requestCode, Activity.RESULT_OK, store.answer);
        JSONObject failed = unity("onPurchaseItem");
        assertEquals(NcError.NP.SESSION_INVALID, errorCode(failed));
        // Even the failure answer carries the payment id, and the purchase stays unconsumed, so it
        // can be resumed.
        assertEquals(paymentId, failed.getJSONObject("data").getString("payment_id"));
        assertEquals(1, held(store).size());

        webLogin();
        billing.purchaseIncompletedItem(OBJECT);
        billingScreen();
        JSONObject data = unity("onPurchaseIncompletedItem").getJSONObject("data");
        assertEquals(paymentId, data.getString("payment_id"));
        assertEquals("gem100", data.getString("pg_goods_key"));
        assertEquals("2", server.completions().get(0).getString("command"));
        assertTrue(NcPreference.getIncompletedPaymentIdList().isEmpty());
        awaitConsumed(store);
    }

    @Test
    public void resumeWithoutAStoredPaymentOrItsPurchaseFindsNothing() throws Exception {
        googleAccount();
        playStore(new PlayStoreBillingService(activity));
        webLogin();
        NcBillingUnity billing = new NcBillingUnity(activity);

        // With no stored payment id, the call answers in the INITIALIZE domain without starting a
        // billing screen.
        billing.purchaseIncompletedItem(OBJECT);
        assertError(NcError.Domain.INITIALIZE, NcError.Error.NOT_EXIST_INCOMPLETED_PAYMENTS, unity("onPurchaseIncompletedItem"));

        // A stored id with no matching held purchase does start the screen. It answers in
        // RETRY_PAY_COMPLETE and removes the id.
        NcPreference.putIncompletedPaymentId("7");
        billing.purchaseIncompletedItem(OBJECT);
        billingScreen();
        assertError(NcError.Domain.RETRY_PAY_COMPLETE, NcError.Error.NOT_EXIST_INCOMPLETED_PAYMENTS, unity("onPurchaseIncompletedItem"));
        assertTrue(NcPreference.getIncompletedPaymentIdList().isEmpty());
    }

    @Test
    public void withoutSessionEveryCallIsAnInvalidSession() throws Exception {
        NcBillingUnity billing = new NcBillingUnity(activity);
        billing.getItemsInfo(OBJECT, "gem100");
        assertError(NcError.Domain.INITIALIZE, NcError.Error.INVALID_SESSION, unity("onGetItemsInfo"));
        billing.purchaseItem(OBJECT, "order-1", "gem100", 1);
        assertError(NcError.Domain.INITIALIZE, NcError.Error.INVALID_SESSION, unity("onPurchaseItem"));
        billing.purchaseIncompletedItem(OBJECT);
        assertError(NcError.Domain.INITIALIZE, NcError.Error.INVALID_SESSION, unity("onPurchaseIncompletedItem"));
        // Without a session no call starts an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deviceWithoutGoogleAccountOrStoreCannotBill() throws Exception {
        webLogin();
        NcBillingUnity billing = new NcBillingUnity(activity);

        billing.getItemsInfo(OBJECT, "gem100");
        billingScreen();
        assertError(NcError.Domain.INIT_ACTIVITY, NcError.Error.NOT_FOUND_GOOGLE_ACCOUNT, unity("onGetItemsInfo"));

        googleAccount();
        billing.getItemsInfo(OBJECT, "gem100");
        billingScreen();
        // A Google account without a bound store fails at INIT_PURCHASE_PROVIDER instead.
        assertError(NcError.Domain.INIT_PURCHASE_PROVIDER, NcError.Error.IAB_SETUP, unity("onGetItemsInfo"));
    }

    @Test
    public void goodsMissingFromTheStoreOrOfAnotherTypeAreNotTried() throws Exception {
        googleAccount();
        playStore(new PlayStoreBillingService(activity));
        webLogin();
        NcBillingUnity billing = new NcBillingUnity(activity);

        billing.purchaseItem(OBJECT, "order-1", "unknown", 1);
        billingScreen();
        assertError(NcError.Domain.QUERY_INVENTORY, NcError.Error.INVALID_ITEM_INFO, unity("onPurchaseItem"));

        // gem100 is an inapp product. Type 1 is accepted for it elsewhere, but 3 is rejected as
        // INVALID_ITEM_TYPE before any payment is created.
        billing.purchaseItem(OBJECT, "order-1", "gem100", 3);
        billingScreen();
        assertError(NcError.Domain.QUERY_INVENTORY, NcError.Error.INVALID_ITEM_TYPE, unity("onPurchaseItem"));
        assertTrue(server.payments().isEmpty());
    }

    @Test
    public void callWhileAFlowRunsGetsNoAnswer() throws Exception {
        googleAccount();
        playStore(new PlayStoreBillingService(activity));
        webLogin();
        NcBillingUnity billing = new NcBillingUnity(activity);

        billing.getItemsInfo(OBJECT, "gem100");
        // Made while the first flow runs, so it starts no second screen and gets no answer.
        billing.getItemsInfo(OBJECT, "vip_month");
        billingScreen();
        assertNull(shadowOf(activity).getNextStartedActivity());
        JSONArray items = unity("onGetItemsInfo").getJSONObject("data").getJSONArray("item_list");
        assertEquals("gem100", items.getJSONObject(0).getString("pg_goods_key"));
        // Idles long enough for a late second answer to be logged before the Unity log lines are
        // counted.
        for (int i = 0; i < 100; i++) {
            UnityEngine.idle();
        }
        int answers = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Counts Unity log lines for OBJECT.onGetItemsInfo; exactly one shows that the
            // overlapping call was never answered.
            answers += item.msg.startsWith(OBJECT + ".onGetItemsInfo") ? 1 : 0;
        }
        assertEquals(1, answers);
    }
}
