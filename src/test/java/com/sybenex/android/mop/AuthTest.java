/*
 * Drives the Unity-facing auth bridge under Robolectric against the harness's test server. Each
 * test checks the answer that unity(...) returns for a callback and the state left in NcPreference
 * and on the server. The cases cover setup, guest login and logout, stale guest tokens, single-use
 * authn tokens, session verification with refresh or invalidation, and an unreachable server.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcMopSdkUnity;
import com.sybenex.lineage.haste.UnityEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthTest extends MopHarness {

    /**
     * Returns game_account_id from the onGuestLogin answer. An error answer has no data object, so
     * getJSONObject throws and fails the calling test.
     */
    private String guestLogin(NcAuthUnity auth) throws Exception {
        auth.guestLogin(OBJECT);
        return unity("onGuestLogin").getJSONObject("data").getString("game_account_id");
    }

    @Test
    public void setupAnswersThroughTheBridge() {
        NcMopSdkUnity sdk = new NcMopSdkUnity(activity);
        assertTrue(sdk.getInitialized());
        assertEquals("APP", sdk.getAppId());
        sdk.setAppVersion("2.0");
        assertEquals("2.0", sdk.getAppVersion());
        // Setup uses the harness server's URL as the API base.
        assertEquals(server.getUrl(), NcEnvironment.get().getApiUrl());
    }

    @Test
    public void guestLoginOpensASessionAndReusesItsToken() throws Exception {
        NcAuthUnity auth = new NcAuthUnity(activity);
        String account = guestLogin(auth);
        assertEquals(account, auth.getGameAccountId());
        assertEquals(account, server.gameAccountIdOf(NcPreference.getSession()));

        // After logout the local account id is "", yet the next guest login returns the same
        // account, so the guest identity survives logout.
        auth.logout(OBJECT);
        assertFalse(unity("onLogout").has("error"));
        assertEquals("", auth.getGameAccountId());
        assertEquals(account, guestLogin(auth));
    }

    @Test
    public void staleGuestTokenIsDroppedAndTheNextLoginGetsANewOne() throws Exception {
        // The server does not know this guest token. Login answers EXTERNAL_ASSOCIATION_NOT_FOUND
        // in the GUEST_LOGIN domain and drops the token, so the following login succeeds.
        NcPreference.putGuestToken("stale");
        NcAuthUnity auth = new NcAuthUnity(activity);
        auth.guestLogin(OBJECT);
        JSONObject message = unity("onGuestLogin");
        assertEquals(NcError.NP.EXTERNAL_ASSOCIATION_NOT_FOUND, errorCode(message));
        assertEquals(NcError.Domain.GUEST_LOGIN.getDomainCode(), message.getJSONObject("error").getInt("domain"));
        assertNull(NcPreference.getGuestToken());
        guestLogin(auth);
    }

    @Test
    public void authnTokenLogsAnotherAppIntoTheSameAccount() throws Exception {
        NcAuthUnity auth = new NcAuthUnity(activity);
        String account = guestLogin(auth);
        // The token is issued for another app id, "OTHER", and logging in with it reaches the same
        // account.
        auth.getAuthnToken(OBJECT, "OTHER");
        String token = unity("onAuthnToken").getJSONObject("data").getString("authn_token");

        auth.tokenLogin(OBJECT, token);
        assertEquals(account, unity("onTokenLogin").getJSONObject("data").getString("game_account_id"));
        // A second login with the same token is refused in the GAME_LOGIN domain, so a token works
        // only once.
        auth.tokenLogin(OBJECT, token);
        assertEquals(NcError.Domain.GAME_LOGIN.getDomainCode(), unity("onTokenLogin").getJSONObject("error").getInt("domain"));
    }

    @Test
    public void verifySessionWithoutSessionIsInvalid() throws Exception {
        new NcAuthUnity(activity).verifySession(OBJECT);
        JSONObject error = unity("onVerifySession").getJSONObject("error");
        assertEquals(NcError.Domain.VERIFY_SESSION.getDomainCode(), error.getInt("domain"));
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), error.getInt("error"));
    }

    @Test
    public void expiredSessionIsRefreshedAndVerified() throws Exception {
        NcAuthUnity auth = new NcAuthUnity(activity);
        String account = guestLogin(auth);
        String session = NcPreference.getSession();
        // With the session expired on the server, verifySession refreshes it: no error, a
        // different stored session, and the same account behind it.
        server.expireSession(session);

        auth.verifySession(OBJECT);
        assertFalse(unity("onVerifySession").has("error"));
        assertNotEquals(session, NcPreference.getSession());
        assertEquals(account, server.gameAccountIdOf(NcPreference.getSession()));

        // a refresh that the server refuses logs out and answers its error
        server.expireSession(NcPreference.getSession());
        // The wrong secret is what makes the server refuse the refresh.
        NcPreference.putSessionSecret("stale");
        auth.verifySession(OBJECT);
        assertEquals(NcError.NP.SESSION_INVALID, errorCode(unity("onVerifySession")));
        assertNull(NcPreference.getSession());
    }

    @Test
    public void unknownSessionLogsOutLocally() throws Exception {
        NcAuthUnity auth = new NcAuthUnity(activity);
        guestLogin(auth);
        // Unlike an expired session, a dropped session is not refreshed. The answer is
        // SESSION_INVALID, and both the stored session and the account id are cleared.
        server.dropSession(NcPreference.getSession());

        auth.verifySession(OBJECT);
        assertEquals(NcError.NP.SESSION_INVALID, errorCode(unity("onVerifySession")));
        assertNull(NcPreference.getSession());
        assertEquals("", auth.getGameAccountId());
    }

    @Test
    public void noServerIsNoConnection() throws Exception {
        NcAuthUnity auth = new NcAuthUnity(activity);
        // With the server stopped, guest login answers NETWORK_NO_CONNECTION rather than a server
        // error.
        server.stop();
        auth.guestLogin(OBJECT);
        assertEquals(NcError.Error.NETWORK_NO_CONNECTION.getErrorCode(), errorCode(unity("onGuestLogin")));
    }
}
