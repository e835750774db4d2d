/*
 * Checks the friend lists that NcFriendUnity reports over the Unity bridge, where each call is
 * answered by one message to GameManager that unity() reads. Friends of the game account need a
 * session from guestLogin. Facebook friends also need a Facebook access token, which is either
 * already current or obtained by exchanging the server's code for the current FacebookUser.
 * linkFacebook sets up the server and the FacebookUser so that this exchange succeeds or fails
 * depending on the code passed in. Invitable friends are paged with a cursor over the
 * FacebookUser's invitable entries.
 */
package com.sybenex.android.mop;

import com.facebook.AccessToken;
import com.facebook.FacebookUser;
import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcFriendUnity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FriendTest extends MopHarness {
    private NcFriendUnity friends;

    /**
     * Clears the Facebook token and user before every test, so no earlier test's state lets a
     * lookup skip the code exchange.
     */
    @Before
    public void noFacebookUser() {
        AccessToken.setCurrentAccessToken(null);
        FacebookUser.setCurrent(null);
        friends = new NcFriendUnity(activity);
    }

    /**
     * Logs in as a guest and returns the new game_account_id, which the server's friend data is
     * keyed on.
     */
    private String guestLogin() throws Exception {
        new NcAuthUnity(activity).guestLogin(OBJECT);
        return unity("onGuestLogin").getJSONObject("data").getString("game_account_id");
    }

    private static JSONObject friend(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name);
    }

    /**
     * The server links the account to FB1 with code CODE and token FBTOKEN and gives it one game
     * friend F9, known on Facebook as FB9; the device's FacebookUser lists FB9 and carries
     * facebookCode, so CODE lets the exchange match and any other code does not.
     */
    private void linkFacebook(String facebookCode) throws Exception {
        String account = guestLogin();
        server.linkFacebook(account, "FB1", "CODE", "FBTOKEN");
        server.addFacebookFriend(account, new JSONObject().put("game_account_id", "F9")
                .put("external_friend_user_alias", "Ann").put("external_friend_image_uri", "http://img/ann")
                .put("external_friend_user_id", "FB9"));
        FacebookUser.setCurrent(new FacebookUser("FB1", "Me", facebookCode, "FBTOKEN",
                new JSONArray().put(friend("FB9", "Ann")), new JSONArray()));
    }

    /**
     * Expects exactly F9 with its alias, and expects the Facebook user id to be left out of what
     * reaches Unity.
     */
    private void assertFacebookFriends() throws Exception {
        JSONObject data = unity("onGetFacebookFriends").getJSONObject("data");
        assertEquals(1, data.getInt("total_count"));
        JSONObject friend = data.getJSONArray("game_friends").getJSONObject(0);
        assertEquals("F9", friend.getString("game_account_id"));
        assertEquals("Ann", friend.getString("external_friend_user_alias"));
        assertFalse(friend.has("external_friend_user_id"));
    }

    @Test
    public void playncFriendsNeedASessionAndCarryTheServersFriends() throws Exception {
        // Before any login, the call fails at once with INVALID_SESSION in the GET_FRIENDS domain.
        friends.getFriends(OBJECT, 1, 2);
        JSONObject error = unity("onGetFriends").getJSONObject("error");
        assertEquals(NcError.Domain.GET_FRIENDS.getDomainCode(), error.getInt("domain"));
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), error.getInt("error"));

        String account = guestLogin();
        for (int i = 1; i <= 3; i++) {
            server.addFriend(account, new JSONObject().put("game_account_id", "F" + i)
                    .put("privacy_relation_ship", i).put("nickname", "n" + i));
        }
        // Page 1 with size 2 over three friends: total_count stays 3 and two entries come back.
        // The second entry is F2 with its relationship value, and its nickname is not passed on.
        friends.getFriends(OBJECT, 1, 2);
        JSONObject data = unity("onGetFriends").getJSONObject("data");
        assertEquals(3, data.getInt("total_count"));
        JSONArray list = data.getJSONArray("game_friends");
        assertEquals(2, list.length());
        assertEquals("F2", list.getJSONObject(1).getString("game_account_id"));
        assertEquals(2, list.getJSONObject(1).getInt("privacy_relation_ship"));
        assertFalse(list.getJSONObject(1).has("nickname"));
    }

    @Test
    public void facebookFriendsComeWithATokenExchangedForTheServersCode() throws Exception {
        // With no current token, CODE is exchanged, and the resulting token becomes the current
        // AccessToken for FB1.
        linkFacebook("CODE");
        friends.getFacebookFriends(OBJECT, 1, 20);
        assertFacebookFriends();
        assertEquals("FBTOKEN", AccessToken.getCurrentAccessToken().getToken());
        assertEquals("FB1", AccessToken.getCurrentAccessToken().getUserId());
    }

    @Test
    public void failedFacebookExchangeIsReportedAndACurrentTokenNeedsNoExchange() throws Exception {
        // OTHER does not match the server's code, so the exchange fails with
        // FACEBOOK_GET_ACCESS_TOKEN_FAIL in the GET_FACEBOOK_FRIENDS domain.
        linkFacebook("OTHER");
        friends.getFacebookFriends(OBJECT, 1, 20);
        JSONObject error = unity("onGetFacebookFriends").getJSONObject("error");
        assertEquals(NcError.Domain.GET_FACEBOOK_FRIENDS.getDomainCode(), error.getInt("domain"));
        assertEquals(NcError.Error.FACEBOOK_GET_ACCESS_TOKEN_FAIL.getErrorCode(), error.getInt("error"));

        // a Facebook login on the device has left its token current
        AccessToken.setCurrentAccessToken(new AccessToken("FBTOKEN", null, "FB1", null, null, null, null, null));
        // The FacebookUser still carries OTHER, so this succeeds only because the current token
        // lets the lookup go ahead without an exchange.
        friends.getFacebookFriends(OBJECT, 1, 20);
        assertFacebookFriends();
    }

    @Test
    public void facebookUserWithoutGameFriendsGetsAnEmptyList() throws Exception {
        // The account is linked but has no game friends, and no FacebookUser is set; the answer is
        // total_count 0 with an empty array, not an error.
        server.linkFacebook(guestLogin(), "FB1", "CODE", "FBTOKEN");
        // a Facebook login on the device has left its token current
        AccessToken.setCurrentAccessToken(new AccessToken("FBTOKEN", null, "FB1", null, null, null, null, null));
        friends.getFacebookFriends(OBJECT, 1, 20);
        JSONObject data = unity("onGetFacebookFriends").getJSONObject("data");
        assertEquals(0, data.getInt("total_count"));
        assertEquals(0, data.getJSONArray("game_friends").length());
    }

    @Test
    public void invitationAnswersItsCallerWhileAFriendLookupRuns() throws Exception {
        linkFacebook("CODE");
        // The invitation flow starts while the friend lookup is still pending, and each caller
        // must still get its own answer.
        Answer invited = new Answer();
        friends.getFacebookFriends(OBJECT, 1, 20);
        NcFriend.showFacebookFriendsForInvitation(activity, null, invited);
        assertFacebookFriends();
        assertFalse(invited.await().hasError());
    }

    @Test
    public void invitableFacebookFriendsComeInPages() throws Exception {
        JSONArray invitable = new JSONArray().put(friend("I1", "A")).put(friend("I2", "B")).put(friend("I3", "C"));
        FacebookUser.setCurrent(new FacebookUser("FB1", "Me", "CODE", "FBTOKEN", new JSONArray(), invitable));
        // a Facebook login on the device has left its token current
        AccessToken.setCurrentAccessToken(new AccessToken("FBTOKEN", null, "FB1", null, null, null, null, null));

        // Page size 2 with an empty cursor starts at the first entry; that page's after cursor
        // leads to the last entry, I3, and that final page carries no paging object.
        friends.getInvitableFacebookFriends(OBJECT, 2, "");
        JSONObject first = unity("onGetInvitableFacebookFriends").getJSONObject("data");
        assertEquals(2, first.getJSONArray("data").length());
        String next = first.getJSONObject("paging").getJSONObject("cursors").getString("after");

        friends.getInvitableFacebookFriends(OBJECT, 2, next);
        JSONObject second = unity("onGetInvitableFacebookFriends").getJSONObject("data");
        assertEquals(1, second.getJSONArray("data").length());
        assertEquals("I3", second.getJSONArray("data").getJSONObject(0).getString("id"));
        assertFalse(second.has("paging"));
    }
}
