/*
 * Holds the three base URLs (login web, API, account web) in one lazily created instance that is
 * shared by the whole process. The URLs start at the live values. setAddress replaces all three
 * from a map keyed by the Key constants, and setLive restores the live values. The getters return
 * whatever values were set last.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import java.util.Map;

public class NcEnvironment {
    /**
     * The map keys that setAddress expects. All three keys must be present.
     */
    public class Key {
        /**
         * Key for the URL of login web
         */
        public static final String LOGIN_WEB_URL = "login_web_url";

        /**
         * Key for the URL of API
         */
        public static final String API_URL = "api_url";

        /**
         * Key for the URL of account web
         */
        public static final String ACCOUNT_WEB_URL = "account_web_url";
    }

    private static final String TAG = NcEnvironment.class.getSimpleName();
    private static final String LIVE_LOGIN_WEB_URL = "https://mlogin.service.example";
    private static final String LIVE_API_URL = "https://api.service.example";
    private static final String LIVE_ACCOUNT_WEB_URL = "https://go.service.example";
    /**
     * Volatile so that the double-checked locking in get() never publishes a partly constructed
     * instance to another thread.
     */
    private static volatile NcEnvironment mInstance;

    private String loginWebUrl;
    private String apiUrl;
    private String accountWebUrl;

    private NcEnvironment() {
        loginWebUrl = LIVE_LOGIN_WEB_URL;
        apiUrl = LIVE_API_URL;
        accountWebUrl = LIVE_ACCOUNT_WEB_URL;
    }

    /**
     * The second null check inside the lock ensures that two threads racing here create only one
     * instance.
     */
    public static NcEnvironment get() {
        if (mInstance == null) {
            synchronized (NcEnvironment.class) {
                if (mInstance == null) {
                    mInstance = new NcEnvironment();
                }
            }
        }
        return mInstance;
    }

    public void setLive() {
        loginWebUrl = LIVE_LOGIN_WEB_URL;
        apiUrl = LIVE_API_URL;
        accountWebUrl = LIVE_ACCOUNT_WEB_URL;
    }

    /**
     * 서버 주소 설정<br/>
     *
     * @param address addressMap
     *                address map<br/>
     *                key : {@link NcEnvironment.Key#LOGIN_WEB_URL}, {@link NcEnvironment.Key#API_URL}, {@link NcEnvironment.Key#ACCOUNT_WEB_URL}<br/>
     */
    public void setAddress(Map<String, String> address) {
        if (address == null) {
            throw new NullPointerException("Address must not be null.");
        }

        String loginWebUrl = address.get(Key.LOGIN_WEB_URL);
        String apiUrl = address.get(Key.API_URL);
        String accountWebUrl = address.get(Key.ACCOUNT_WEB_URL);

        // All inputs are validated before any field is assigned, so a rejected map leaves the
        // current URLs unchanged.
        if (TextUtils.isEmpty(loginWebUrl) || TextUtils.isEmpty(apiUrl) || TextUtils.isEmpty(accountWebUrl)) {
            throw new RuntimeException("Url must not be null.");
        }

        this.loginWebUrl = loginWebUrl.substring(0, loginWebUrl.length() - (loginWebUrl.endsWith("/") ? 1 : 0));
        this.apiUrl = apiUrl.substring(0, apiUrl.length() - (apiUrl.endsWith("/") ? 1 : 0));
        this.accountWebUrl = accountWebUrl.substring(0, accountWebUrl.length() - (accountWebUrl.endsWith("/") ? 1 : 0));
    }

    public String getLoginWebUrl() {
        return loginWebUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getAccountWebUrl() {
        return accountWebUrl;
    }
}
