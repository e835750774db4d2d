/*
 * Drives the SDK's login, account and invite screens under Robolectric, using the activity,
 * server, OBJECT and unity(...) helpers inherited from MopHarness, and checks what reaches Unity,
 * the stored session and the server. Each test starts from a Unity-facing call on NcAuthUnity,
 * NcFriendUnity, NcAuth or NcFriend, then picks up the resulting dialog through ShadowDialog or
 * the NcActivity started from the launching activity. Page navigation is simulated by passing a
 * URL straight to the web view client's shouldOverrideUrlLoading. Results arrive asynchronously,
 * so the helpers poll up to TRIES rounds, calling UnityEngine.idle between checks, before
 * asserting or returning what they saw. The static Facebook user and access token are cleared
 * after each test.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookUser;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcFriendUnity;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.sybenex.lineage.haste.UnityEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends MopHarness {
    /**
     * Upper bound on polling rounds in every wait helper, so a screen that never appears makes the
     * test fail instead of hang.
     */
    private static final int TRIES = 3000;

    /**
     * FacebookUser and AccessToken are set through static setters, so without this reset a token
     * set by one test would still be current in the next.
     */
    @After
    public void forgetFacebookUser() {
        FacebookUser.setCurrent(null);
        AccessToken.setCurrentAccessToken(null);
    }

    private int id(String name) {
        return ResourceUtils.getIdResId(activity, name);
    }

    /**
     * Throws ClassCastException if the named view is not a TextView, and NullPointerException if
     * the dialog has no such view.
     */
    private String text(Dialog dialog, String name) {
        return ((TextView) dialog.findViewById(id(name))).getText().toString();
    }

    private void click(Dialog dialog, String name) {
        dialog.findViewById(id(name)).performClick();
    }

    /**
     * Needs the Unity answer as well as the call: the account id is read from the data object of
     * the onGuestLogin message that the harness captured.
     */
    private String guestLogin() throws Exception {
        new NcAuthUnity(activity).guestLogin(OBJECT);
        return unity("onGuestLogin").getJSONObject("data").getString("game_account_id");
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call consumes exactly one
     * started screen. If nothing starts within TRIES rounds the intent stays null and the next
     * line throws NullPointerException rather than failing an assertion. The screen is rebuilt
     * from that same intent and taken through setup, so it sees the extras the SDK put in.
     */
    private NcActivity startScreen(Activity from) {
        Intent intent = null;
        for (int i = 0; i < TRIES && (intent = shadowOf(from).getNextStartedActivity()) == null; i++) {
            UnityEngine.idle();
        }
        assertEquals(NcActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NcActivity.class, intent).setup().get();
    }

    private WebView webView(Activity screen) {
        return (WebView) screen.findViewById(id("webview"));
    }

    /**
     * Returns the first URL the web view loads, or null if none arrives within TRIES rounds;
     * callers that only need the page to have loaded ignore the result.
     */
    private String loadedUrl(Activity screen) {
        for (int i = 0; i < TRIES && shadowOf(webView(screen)).getLastLoadedUrl() == null; i++) {
            UnityEngine.idle();
        }
        return shadowOf(webView(screen)).getLastLoadedUrl();
    }

    /**
     * Unlike loadedUrl this waits for one exact URL, which matters when the web view has already
     * loaded an earlier page such as the sign-on URL.
     */
    private void awaitUrl(Activity screen, String url) {
        for (int i = 0; i < TRIES && !url.equals(shadowOf(webView(screen)).getLastLoadedUrl()); i++) {
            UnityEngine.idle();
        }
        assertEquals(url, shadowOf(webView(screen)).getLastLoadedUrl());
    }

    private boolean finished(Activity screen) {
        for (int i = 0; i < TRIES && !screen.isFinishing(); i++) {
            UnityEngine.idle();
        }
        return screen.isFinishing();
    }

    /**
     * Calls the client directly, as if the page had navigated to the URL; the boolean result is
     * ignored, and getLastLoadedUrl changes only if the client itself loads something.
     */
    private void follow(Activity screen, String url) {
        WebView web = webView(screen);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /**
     * A guest login first gives the SDK a session, so the account page opens and loads the single
     * sign-on URL instead of finishing straight away.
     */
    private NcActivity accountPage() throws Exception {
        guestLogin();
        new NcAuthUnity(activity).showAccountInfoWeb();
        NcActivity screen = startScreen(activity);
        assertTrue(loadedUrl(screen).startsWith(server.getUrl() + "/login/sso?"));
        return screen;
    }

    /**
     * Counts DEBUG lines from FacebookBridge that report a game request result with a non-empty
     * id. ShadowLog keeps every line written during the test, so the count is rebuilt from zero on
     * each round and includes results from earlier in the same test: after one invite,
     * awaitInvites(2) returns 2 only once a second result is logged. It may return fewer than
     * asked when TRIES runs out, or more.
     */
    private int awaitInvites(int count) {
        int invites = 0;
        for (int i = 0; i < TRIES && invites < count; i++) {
            UnityEngine.idle();
            invites = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FacebookBridge.class.getName())) {
                if (item.type == Log.DEBUG && item.msg.matches("GameRequestDialog\\.Result\\[id=.+]")) {
                    invites++;
                }
            }
        }
        return invites;
    }

    /**
     * The guest button never logs in on its first tap: it raises an alert whose confirm button
     * returns to the login choices and whose cancel button, labelled "Continue as guest", performs
     * the guest login.
     */
    @Test
    public void loginViewGuestButtonAlertsAndLogsInFromContinue() throws Exception {
        new NcAuthUnity(activity).showLoginView(OBJECT);
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginSelectDialog && login.isShowing());
        for (String button : new String[]{"guest_login", "facebook_login", "google_login", "plaync_login", "btn_close"}) {
            assertTrue(button, login.findViewById(id(button)) instanceof ImageButton);
        }

        click(login, "guest_login");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof NcAlertDialog);
        assertEquals("Playing as a guest", text(alert, "dialog_title"));
        // Confirm closes only the alert; the login dialog stays open for another choice.
        click(alert, "btn_confirm");
        assertFalse(alert.isShowing());
        assertTrue(login.isShowing());

        click(login, "guest_login");
        alert = ShadowDialog.getLatestDialog();
        assertEquals("Continue as guest", text(alert, "btn_cancel"));
        // The account comes back to Unity under onShowLoginView because the flow began from
        // showLoginView, and it must match the account the server holds for the session now stored
        // in NcPreference.
        click(alert, "btn_cancel");
        String account = unity("onShowLoginView").getJSONObject("data").getString("game_account_id");
        assertEquals(account, server.gameAccountIdOf(NcPreference.getSession()));
        assertFalse(login.isShowing());
    }

    @Test
    public void loginViewWebButtonsOpenTheirLoginPagesAndCloseCloses() {
        new NcAuthUnity(activity).showLoginView(OBJECT);
        Dialog login = ShadowDialog.getLatestDialog();
        String[][] pages = {{"facebook_login", "/login/facebook/signin"}, {"google_login", "/login/google/signin"},
                {"plaync_login", "/login/signin"}};
        for (String[] page : pages) {
            click(login, page[0]);
            assertEquals(server.getUrl() + page[1] + "?app_id=APP&token_app_id=APP&return_url=ncmop%3A%2F%2Flogin_token",
                    loadedUrl(startScreen(activity)));
        }

        click(login, "btn_close");
        assertFalse(login.isShowing());
        // Closing the dialog leaves no Login callback registered with CallbackHelper.
        assertNull(CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login));
    }

    /**
     * The same web token opens a session whichever call started the screen; only the Unity message
     * name follows the caller, onShowLoginView here and onPlayncLogin after playncLogin.
     */
    @Test
    public void webLoginTokenOpensASessionAndAnswersUnity() throws Exception {
        NcAuthUnity auth = new NcAuthUnity(activity);
        auth.showLoginView(OBJECT);
        Dialog login = ShadowDialog.getLatestDialog();
        click(login, "plaync_login");
        NcActivity screen = startScreen(activity);
        follow(screen, "ncmop://login_token?authn_token=" + server.webLogin("alice"));
        String alice = unity("onShowLoginView").getJSONObject("data").getString("game_account_id");
        assertEquals(alice, server.gameAccountIdOf(NcPreference.getSession()));
        assertTrue(screen.isFinishing());
        assertFalse(login.isShowing());

        // Starting from a guest session shows that a web login replaces it: the stored session
        // afterwards belongs to alice's account.
        auth.guestLogin(OBJECT);
        unity("onGuestLogin");
        auth.playncLogin(OBJECT);
        screen = startScreen(activity);
        follow(screen, "ncmop://login_token?authn_token=" + server.webLogin("alice"));
        assertEquals(alice, unity("onPlayncLogin").getJSONObject("data").getString("game_account_id"));
        assertEquals(alice, server.gameAccountIdOf(NcPreference.getSession()));
        assertTrue(screen.isFinishing());
    }

    /**
     * Covers the three ways a web login screen ends without a session: an empty token, a token the
     * server refuses, and the close button.
     */
    @Test
    public void webLoginScreenFinishesOnAMissingOrRefusedTokenAndOnClose() throws Exception {
        NcAuthUnity auth = new NcAuthUnity(activity);
        auth.playncLogin(OBJECT);
        NcActivity screen = startScreen(activity);
        // No Unity message is read for the empty token; the test only requires the screen to
        // finish.
        follow(screen, "ncmop://login_token?authn_token=");
        assertTrue(screen.isFinishing());

        auth.playncLogin(OBJECT);
        screen = startScreen(activity);
        // The token "refused" was never issued by server.webLogin, and the SDK reports it to Unity
        // as a GAME_LOGIN error with code EXTERNAL_ASSOCIATION_NOT_FOUND and keeps no session.
        follow(screen, "ncmop://login_token?authn_token=refused");
        JSONObject error = unity("onPlayncLogin").getJSONObject("error");
        assertEquals(NcError.Domain.GAME_LOGIN.getDomainCode(), error.getInt("domain"));
        assertEquals(NcError.NP.EXTERNAL_ASSOCIATION_NOT_FOUND, error.getInt("error"));
        assertTrue(screen.isFinishing());
        assertNull(NcPreference.getSession());

        auth.playncLogin(OBJECT);
        screen = startScreen(activity);
        screen.findViewById(id("close")).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * The callback is registered once, outside the loop, yet both rounds must produce an
     * onWebLogout message, so the registration has to survive its first use.
     */
    @Test
    public void webLogoutLogsOutAndTellsUnityEachTime() throws Exception {
        new NcAuthUnity(activity).registerWebLogoutCallback(OBJECT);
        // Each round opens a fresh account page, which first logs in as a new guest through
        // accountPage.
        for (int i = 0; i < 2; i++) {
            NcActivity screen = accountPage();
            String session = NcPreference.getSession();
            follow(screen, "ncmop://logout");
            assertFalse(unity("onWebLogout").has("error"));
            assertNull(NcPreference.getSession());
            assertNull(server.gameAccountIdOf(session));
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * Without a session the account page finishes instead of loading. With one, its sign-on URL
     * carries app_id and a return_url, and the authn_token it also carries is good for tokenLogin
     * into the same guest account.
     */
    @Test
    public void accountPagesLoadTheSingleSignOnUrlOrFinishWithoutASession() throws Exception {
        NcAuthUnity auth = new NcAuthUnity(activity);
        auth.showAccountInfoWeb();
        assertTrue(finished(startScreen(activity)));

        String account = guestLogin();
        auth.showAccountInfoWeb();
        Uri sso = Uri.parse(loadedUrl(startScreen(activity)));
        assertEquals(server.getUrl() + "/login/sso", sso.buildUpon().clearQuery().build().toString());
        assertEquals("APP", sso.getQueryParameter("app_id"));
        assertEquals(server.getUrl() + "/connect/index?app_id=APP", sso.getQueryParameter("return_url"));
        // Clearing the query and comparing the base URL separately keeps the check independent of
        // the order of the query parameters.
        auth.tokenLogin(OBJECT, sso.getQueryParameter("authn_token"));
        assertEquals(account, unity("onTokenLogin").getJSONObject("data").getString("game_account_id"));

        // showAccountConnectWeb and showFacebookTokenWeb load the same sign-on page; only
        // return_url differs, /connect/init and /login/facebook/token respectively.
        NcAuth.showAccountConnectWeb(activity);
        sso = Uri.parse(loadedUrl(startScreen(activity)));
        assertEquals(server.getUrl() + "/connect/init?app_id=APP", sso.getQueryParameter("return_url"));
        NcAuth.showFacebookTokenWeb(activity);
        sso = Uri.parse(loadedUrl(startScreen(activity)));
        assertTrue(sso.getQueryParameter("return_url").startsWith(server.getUrl() + "/login/facebook/token?app_id=APP&return_url="));
    }

    /**
     * Links with the ncmop scheme are handled by the screen itself: alert shows an NcAlertDialog
     * with an OK button, open_window starts another screen, and close finishes the current one.
     */
    @Test
    public void accountPageLinksAlertOpenWindowsAndClose() throws Exception {
        NcActivity screen = accountPage();
        follow(screen, "ncmop://alert?title=Notice&content=Saved");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof NcAlertDialog && alert.isShowing());
        assertEquals("Notice", text(alert, "dialog_title"));
        assertEquals("Saved", text(alert, "dialog_message"));
        assertEquals("OK", text(alert, "btn_confirm"));

        String page = server.getUrl() + "/notice";
        follow(screen, "ncmop://open_window?url=" + Uri.encode(page));
        assertEquals(page, loadedUrl(startScreen(screen)));
        // An open_window target with the ncmop scheme starts no screen and leaves the current one
        // open.
        follow(screen, "ncmop://open_window?url=" + Uri.encode("ncmop://close"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        follow(screen, "ncmop://close");
        assertTrue(screen.isFinishing());
    }

    /**
     * The access token is built with only a token string and a user id; every other argument is
     * null.
     */
    @Test
    public void associateAndDissociateLinks() throws Exception {
        AccessToken facebook = new AccessToken("fb-token", null, "fb-user", null, null, null, null, null);
        NcActivity screen = accountPage();
        String guest = NcAuth.getGameAccountId();
        String back = server.getUrl() + "/connect/index";
        // Associating with bob's web token switches the app to another game account, stores a
        // session the server maps to that account, clears the guest token and loads return_url in
        // place.
        follow(screen, "ncmop://associate?authn_token=" + server.webLogin("bob") + "&return_url=" + Uri.encode(back));
        awaitUrl(screen, back);
        assertNotEquals(guest, NcAuth.getGameAccountId());
        assertEquals(NcAuth.getGameAccountId(), server.gameAccountIdOf(NcPreference.getSession()));
        assertNull(NcPreference.getGuestToken());

        AccessToken.setCurrentAccessToken(facebook);
        // A dissociate link and an associate link carrying error both clear the current Facebook
        // access token and load their return_url in place; neither finishes the screen.
        follow(screen, "ncmop://dissociate?auth_provider_code=facebook&return_url=" + Uri.encode(back + "?d"));
        assertNull(AccessToken.getCurrentAccessToken());
        awaitUrl(screen, back + "?d");
        AccessToken.setCurrentAccessToken(facebook);
        follow(screen, "ncmop://associate?error=denied&auth_provider_code=facebook&return_url=" + Uri.encode(back + "?e"));
        assertNull(AccessToken.getCurrentAccessToken());
        awaitUrl(screen, back + "?e");
        assertFalse(screen.isFinishing());

        new NcAuthUnity(activity).registerWebLogoutCallback(OBJECT);
        // A spent token with no return_url ends the session instead: the registered web logout
        // callback answers Unity without an error and the screen finishes.
        follow(screen, "ncmop://associate?authn_token=spent");
        assertFalse(unity("onWebLogout").has("error"));
        assertNull(NcPreference.getSession());
        assertTrue(screen.isFinishing());
    }

    /**
     * The ext_browser and wv_close parameters steer the link and are removed from the URL that
     * gets used: page + "&ext_browser=no&wv_close=no" loads server + "/event?id=7" in the web
     * view, while "yes" for both opens that same URL through an ACTION_VIEW intent and finishes
     * the screen.
     */
    @Test
    public void httpLinksLoadInPlaceOrInTheBrowserAndCloseOnRequest() throws Exception {
        NcActivity screen = accountPage();
        String page = server.getUrl() + "/event?id=7";
        follow(screen, page + "&ext_browser=no&wv_close=no");
        assertEquals(page, shadowOf(webView(screen)).getLastLoadedUrl());
        assertFalse(screen.isFinishing());

        follow(screen, page + "&ext_browser=yes&wv_close=yes");
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page, browser.getDataString());
        assertTrue(screen.isFinishing());
    }

    /**
     * The first call has no signed-in account and a null callback, yet a request result is still
     * logged. The second runs with an account the server has linked to Facebook and with no access
     * token; the invite must install an access token made from the current FacebookUser.
     */
    @Test
    public void facebookInviteDialogAnswersWithARequestId() throws Exception {
        new NcFriendUnity(activity).showInvitableFacebookFriends(null);
        assertEquals(1, awaitInvites(1));

        String account = guestLogin();
        server.linkFacebook(account, "fb-alice", "fb-code", "fb-token");
        FacebookUser.setCurrent(new FacebookUser("fb-alice", "Alice", "fb-code", "fb-token", new JSONArray(), new JSONArray()));
        AccessToken.setCurrentAccessToken(null);
        // awaitInvites(2) counts the result logged by the first call as well.
        NcFriend.showFacebookFriendsForInvitation(activity, "http://redirect", null);
        assertEquals(2, awaitInvites(2));
        assertEquals("fb-token", AccessToken.getCurrentAccessToken().getToken());
        assertEquals("fb-alice", AccessToken.getCurrentAccessToken().getUserId());
    }

    /**
     * When the account is not linked to Facebook the invite first opens the connect page, whose
     * sign-on return_url carries action_code=2. Closing that page cancels the invite, while an
     * associate link with action_code=2 and a valid token sends it.
     */
    @Test
    public void inviteForAnUnlinkedAccountGoesThroughTheConnectPageOrIsCanceled() throws Exception {
        String account = guestLogin();
        FacebookUser.setCurrent(new FacebookUser("fb-alice", "Alice", "fb-code", "fb-token", new JSONArray(), new JSONArray()));
        AccessToken.setCurrentAccessToken(null);
        // The anonymous callback can only write to a final local, so a one-element array carries
        // the result out of it.
        final NcResult[] result = new NcResult[1];
        NcCallback callback = new NcCallback() {
            @Override
            public void onCompleted(NcResult r) {
                result[0] = r;
            }
        };
        NcFriend.showFacebookFriendsForInvitation(activity, "http://redirect", callback);
        NcActivity screen = startScreen(activity);
        assertEquals(server.getUrl() + "/connect/facebook?app_id=APP&action_code=2",
                Uri.parse(loadedUrl(screen)).getQueryParameter("return_url"));
        screen.findViewById(id("close")).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(NcError.Domain.FACEBOOK_GAME_REQUEST.getDomainCode(), result[0].getError().optInt("domain"));
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), result[0].getError().optInt("error"));

        // Cleared so that the checks at the end read the result of the second invite; if no
        // callback arrives, result[0].hasError() throws.
        result[0] = null;
        NcFriend.showFacebookFriendsForInvitation(activity, "http://redirect", callback);
        screen = startScreen(activity);
        // Called only to wait for the connect page to load; the URL it returns is not checked
        // here.
        loadedUrl(screen);
        // the connect page links the account at the server and hands back a token for it
        server.linkFacebook(account, "fb-alice", "fb-code", "fb-token");
        new NcAuthUnity(activity).getAuthnToken(OBJECT, "APP");
        String token = unity("onAuthnToken").getJSONObject("data").getString("authn_token");
        follow(screen, "ncmop://associate?action_code=2&authn_token=" + token);
        // The first invite was canceled and logged nothing, so one result means the second invite
        // went through.
        assertEquals(1, awaitInvites(1));
        assertTrue(screen.isFinishing());
        assertEquals(account, NcAuth.getGameAccountId());
        assertFalse(result[0].hasError());
    }

    /**
     * Domain 10 and error 3101 are used here only as an error result to display. The title joins
     * the given caption and " : Error", and the message is the result rebuilt by NcResultBuilder
     * and written out with toJsonString.
     */
    @Test
    public void unityAlertShowsTheResultTitledByOutcome() {
        String error = "{\"error\":{\"domain\":10,\"error\":3101}}";
        UnityUtils.showAlertDialog(activity, "Auth", error);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Auth : Error", shadowOf(dialog).getTitle().toString());
        assertEquals(NcResultBuilder.build(error).toJsonString(), shadowOf(dialog).getMessage().toString());

        // With no caption and a data result the title is just "Result".
        UnityUtils.showAlertDialog(activity, "{\"data\":{\"game_account_id\":\"A\"}}");
        assertEquals("Result", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
