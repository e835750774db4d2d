package com.sybenex.android.mop;

/**
 * Key names, error codes and operation domains used to report SDK errors.
 */
public class NcError {
    public final static String KEY_ERROR = "error";
    public final static String KEY_DOMAIN = "domain";
    public final static String KEY_MESSAGE = "message";

    /**
     * Codes are grouped by range: 100000s for general, network and payment retry; 200000s for
     * in-app billing; 300000s for UI; 400000 for NP; 500000s for session and response; 600000s for
     * push. Gaps are unused. Renumbering changes what getErrorCode reports.
     */
    public static enum Error {
        /**
         * none, unknown
         */
        UNKNOWN(100000),

        /**
         * not initialized
         */
        NOT_INITIALIZED(100001),

        /**
         * App Id or app signature is null or empty
         */
        EMPTY_APP_ID_OR_APP_SIGNATURE(100002),

        /**
         * parameter is null or empty
         */
        EMPTY_PARAMETER(100003),

        /**
         * Google Account is not found
         */
        NOT_FOUND_GOOGLE_ACCOUNT(100004),

        /**
         * app is terminated abnormally.
         */
        ABNORMAL_TERMINATED(100005),

        /**
         * 서버 장애 오류
         */
        UNAVAILABLE_SERVER(100010),

        /**
         * 네트워크 미 연결 오류
         */
        NETWORK_NO_CONNECTION(100011),

        /**
         * 네트워크 지연 오류
         */
        NETWORK_TIMEOUT(100012),

        /**
         * 응답형식 오류 - 확인되지 않는 JSON 값 수신했을 때
         */
        INVALID_JSON_DATA(100013),

        /**
         * invalid item type
         */
        INVALID_ITEM_TYPE(100014),

        /**
         * invalid item info
         */
        INVALID_ITEM_INFO(100015),

        /**
         * invalid parameter
         */
        INVALID_PARAMETER(100016),

        /**
         * fail to verify reponse info
         */
        VERIFY_FAIL_RESPONSE_INFO(100020),

        /**
         * All retrying for pay complete failed
         */
        FAIL_ALL_RETRY_PAY_COMPLETE(100030),

        /**
         * Some retrying for pay complete failed
         */
        FAIL_PARTIAL_RETRY_PAY_COMPLETE(100031),

        /**
         * Not exist any incompleted payments to retry
         */
        NOT_EXIST_INCOMPLETED_PAYMENTS(100032),

        /**
         * facebook : fail to get access token
         */
        FACEBOOK_GET_ACCESS_TOKEN_FAIL(100100),

        /**
         * IAB initialization error
         */
        IAB_SETUP(200000),

        /**
         * inventory query error
         */
        IAB_QUERY_INVENTORY_FAIL(200001),

        /**
         * fail to purchasing item
         */
        IAB_PURCHASE_FAIL(200002),

        /**
         * already purchased user
         */
        IAB_ITEM_ALREADY_OWNED(200004),

        /**
         * invalid google play product id
         */
        IAB_INVALID_GOODS_KEY(200005),

        /**
         * invalid purchase state
         */
        IAB_INVALID_PURCHASE_STATE(200006),

        /**
         * failed to consume
         */
        IAB_CONSUMING_ITEM(200007),

        // 300000~400000 : UI Error
        USER_CANCELED(300001),

        /**
         * NP Internal Server Error
         */
        NP_INTERNAL_SERVER_ERROR(400000),

        /**
         * Session and response-data errors in the 500000 range.
         */
        INVALID_SESSION(500000),
        INVALID_RESPONSE_DATA(500001),

        // 600000 ~ : GCM error
        EMPTY_SENDER_ID(600000),
        /**
         * The trailing ",;" is legal. New constants go before the semicolon.
         */
        EMPTY_DEVICE_TOKEN(600001),;

        final int nativeInt;

        Error(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        public int getErrorCode() {
            return nativeInt;
        }
    }

    /**
     * Raw NP result codes kept as plain ints, outside the Error enum.
     */
    public static interface NP {

        /**
         * SESSION_INVALID - 3101
         */
        public static final int SESSION_INVALID = 3101;

        /**
         * SESSION_NOT_FOUND - 3102
         */
        public static final int SESSION_NOT_FOUND = 3102;

        /**
         * EXTERNAL_ASSOCIATION_NOT_FOUND - 3330
         */
        public static final int EXTERNAL_ASSOCIATION_NOT_FOUND = 3330;

        /**
         * SESSION_PERSISTENT - 3325
         */
        public static final int SESSION_PERSISTENT = 3325;
    }

    /**
     * Codes do not follow declaration order; for example, PUSH_REGISTER (100) is declared after
     * SHOW_CAMPAIGNS (110). Use getDomainCode, not ordinal().
     */
    public static enum Domain {
        /**
         * 1 : INITIALIZE
         */
        INITIALIZE(1),

        /**
         * 10 : INIT_ACTIVITY
         */
        INIT_ACTIVITY(10),

        /**
         * 11 : INIT_PURCHASE_PROVIDER
         */
        INIT_PURCHASE_PROVIDER(11),

        /**
         * 12 : QUERY_INVENTORY
         */
        QUERY_INVENTORY(12),

        /**
         * 13 : PURCHASE
         */
        PURCHASE(13),

        /**
         * 14 : CONSUME_ITEM
         */
        CONSUME_ITEM(14),

        /**
         * 20 : GET_EXTERNAL_APP_INFO
         */
        GET_EXTERNAL_APP_INFO(20),

        /**
         * 21 : pay try
         */
        PAY_TRY(21),

        /**
         * 22 : pay complete
         */
        PAY_COMPLETE(22),

        /**
         * 23 : pay fail
         */
        PAY_FAIL(23),

        /**
         * 24 : retry pay complete
         */
        RETRY_PAY_COMPLETE(24),

        /**
         * 30 : OAUTH_TOKEN
         */
        OAUTH_TOKEN(30),

        /**
         * 31 : GUEST LOGIN
         */
        GUEST_LOGIN(31),

        /**
         * 32 : AUTHN_TOKEN
         */
        AUTHN_TOKEN(32),

        /**
         * 33 : GAME_LOGIN
         */
        GAME_LOGIN(33),

        /**
         * 34 : verify session
         */
        VERIFY_SESSION(34),

        /**
         * 35 : del session
         */
        SESSION_DELETE(35),

        /**
         * 40 : GET_FRIENDS
         */
        GET_FRIENDS(40),

        /**
         * 41 : GET_FACEBOOK_FRIENDS
         */
        GET_FACEBOOK_FRIENDS(41),

        /**
         * 42 : FACEBOOK_GAME_REQUEST
         */
        FACEBOOK_GAME_REQUEST(42),

        /**
         * 51 : MAP_INSTALL
         */
        MAP_INSTALL(51),

        /**
         * 52 : MAP_LOGIN
         */
        MAP_LOGIN(52),

        /**
         * 110 : SHOW_CAMPAIGNS
         */
        SHOW_CAMPAIGNS(110),

        /**
         * GCM register
         */
        PUSH_REGISTER(100),

        /**
         * GCM unregister
         */
        PUSH_UNREGISTER(101),;

        final int nativeInt;

        Domain(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        /**
         * Returns the fixed code, independent of the constant's position.
         */
        public int getDomainCode() {
            return nativeInt;
        }
    }
}
