/*
 * Base for account-provider bridges. Subclasses supply logout, and clearCookies gives them one
 * call that covers a domain's cookie variants.
 */
package com.sybenex.android.mop.external;

import com.sybenex.android.mop.Utils;

/**
 * Base bridge class descending class with related external account service provider.
 */
public abstract class BaseProviderBridge {
    protected abstract void logout();

    protected void clearCookies(String domain){
        Utils.clearCookiesForDomain(domain);
        Utils.clearCookiesForDomain("." + domain);
        Utils.clearCookiesForDomain("https://" + domain);
        Utils.clearCookiesForDomain("https://." + domain);
    }

    public interface Callback {
        void onCompleted(boolean isLoggedIn);
    }
}
