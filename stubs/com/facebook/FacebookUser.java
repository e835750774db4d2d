// Stand-in for the Facebook Graph API server, not part of the real Facebook SDK: the in-memory user that the stand-in GraphRequest answers from.
package com.facebook;

import org.json.JSONArray;

/**
 * The "server side" of the Facebook stand-ins. Examples and tests build a user and make it
 * current; with no current user every {@link GraphRequest} answers an error.
 */
public class FacebookUser {
    private static volatile FacebookUser current;

    public final String id;
    public final String name;
    /** OAuth code that "oauth/access_token" exchanges for {@link #accessToken}. */
    public final String code;
    public final String accessToken;
    /** Friends, each {"id", "name"}. */
    public final JSONArray friends;
    /** Invitable friends, each {"id", "name"}. */
    public final JSONArray invitableFriends;

    public FacebookUser(String id, String name, String code, String accessToken,
                        JSONArray friends, JSONArray invitableFriends) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.accessToken = accessToken;
        this.friends = friends;
        this.invitableFriends = invitableFriends;
    }

    public static FacebookUser getCurrent() {
        return current;
    }

    /** Null removes the user. */
    public static void setCurrent(FacebookUser user) {
        current = user;
    }
}
