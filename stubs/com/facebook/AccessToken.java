// Stand-in for the Facebook SDK's AccessToken, not the real library: holds a token and user id; the current token lives in memory only.
package com.facebook;

import java.util.Collection;
import java.util.Date;

/**
 * An access token and the user it belongs to, plus the process-wide current token.
 */
public class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final String userId;

    /**
     * Only accessToken and userId are kept; the other arguments are accepted and ignored.
     */
    public AccessToken(String accessToken, String applicationId, String userId,
                       Collection<String> permissions, Collection<String> declinedPermissions,
                       Object accessTokenSource, Date expirationTime, Date lastRefreshTime) {
        this.token = accessToken;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
