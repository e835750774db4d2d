/*
 * Holds the shared billing constants: a retry window, the provider id, the numeric item types, the
 * JSON field names used by the payment request and response classes, and the action codes with
 * their int values.
 */
package com.sybenex.android.mop.billing;

public class BillingConstants {

    /**
     * The product is computed in int arithmetic before being widened to long: 1000*60*60*24*15 =
     * 1,296,000,000 ms, which is below Integer.MAX_VALUE (2,147,483,647). A window of 25 days
     * (2,160,000,000) would overflow before the widening.
     */
    public static final long RETRY_PAY_COMPLETE_EXPIRE_DATE = 1000 * 60 * 60 * 24 * 15; // 15days

    public static final int PAYMENT_PROVIDER_GOOGLE = 1;

    /**
     * PayTryRequest.getItemType maps 3 and 4 to "subs" and every other value to "inapp".
     */
    public class ItemType {
        public static final int CONSUMABLE = 1;
        public static final int NON_CONSUMABLE = 2;
        public static final int SUBSCRIPTION_MONTHLY = 3;
        public static final int SUBSCRIPTION_YEARLY = 4;
    }

    /**
     * These strings match the field names that PayTryRequest and PayCompleteResponse read and
     * write.
     */
    public class Keys {
        public static final String APP_ID = "app_id";
        public static final String PG_ID = "pg_id";
        public static final String ITEM_LIST = "item_list";
        public static final String COMMAND = "command";
        public static final String DETAILS = "details";
        public static final String PAYMENT_DATA = "payment_data";
        public static final String DATA_SIGNATURE = "data_signature";
        public static final String PURCHASE_DATA = "purchase_data";

        public static final String PAYMENT_ID = "payment_id";
        public static final String PAYMENT_REQUEST_DATA = "payment_request_data";
        public static final String GAME_ACCOUNT_ID = "game_account_id";
        public static final String PG_GOODS_KEY = "pg_goods_key";
        public static final String PG_GOODS_NAME = "pg_goods_name";
        public static final String PG_GOODS_TYPE = "pg_goods_type";
        public static final String PG_ACCOUNT_KEY = "pg_account_key";
        public static final String PG_PAYMENT_KEY = "pg_payment_key";
        public static final String CURRENCY_CODE = "currency_code";
        public static final String PAYMENT_AMOUNT = "payment_amount";
    }

    /**
     * Each action carries an explicit int code of 1–3 that getAction returns, so the code does not
     * depend on declaration order.
     */
    public enum Action {
        GET_IN_APP_ITEM_INFO(1),
        START_BILLING(2),
        REQUEST_INCOMPLETED_PAYMENT(3);

        final int nativeInt;

        Action(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        public int getAction() {
            return nativeInt;
        }
    }
}
