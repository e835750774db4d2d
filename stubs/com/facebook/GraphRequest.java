// Stand-in for the Facebook SDK's GraphRequest, not the real library: no network, answers from the in-memory FacebookUser on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Graph API request answered from {@link FacebookUser#getCurrent()} for the paths
 * "oauth/access_token", "debug_token", "me", "me/friends" and "me/invitable_friends"; any other
 * path, a missing user or a wrong code or token answers an error.
 */
public class GraphRequest {
    private static final long EXPIRES_IN_SECONDS = 60L * 24 * 60 * 60;
    private static final int DEFAULT_LIMIT = 25;

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    /**
     * The httpMethod argument is ignored here, unlike in the Facebook SDK, which sends the request
     * with that method; in this stub each path gets the same answer whatever the method.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
        setParameters(parameters);
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath,
                                                   Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    /**
     * Builds the answer now and hands it to the callback on the main thread.
     */
    public void executeAsync() {
        // Unlike the SDK, which sends the request over the network on a background executor and
        // returns a GraphRequestAsyncTask, this stub builds the answer synchronously on the
        // calling thread and returns nothing. Only the callback is deferred, posted to the main
        // looper.
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse answer() {
        FacebookUser user = FacebookUser.getCurrent();
        if (user == null) {
            return error("No current Facebook user");
        }
        try {
            if ("oauth/access_token".equals(graphPath)) {
                if (!user.code.equals(parameters.getString("code"))) {
                    return error("Invalid OAuth code");
                }
                return success(new JSONObject()
                        .put("access_token", user.accessToken)
                        .put("expires_in", EXPIRES_IN_SECONDS));
            }
            if (accessToken == null || !user.accessToken.equals(accessToken.getToken())) {
                return error("Invalid OAuth access token");
            }
            if ("debug_token".equals(graphPath)) {
                if (!user.accessToken.equals(parameters.getString("input_token"))) {
                    return error("Invalid input_token");
                }
                return success(new JSONObject().put("data", new JSONObject()
                        .put("is_valid", true)
                        .put("user_id", user.id)));
            }
            if ("me".equals(graphPath)) {
                return success(new JSONObject().put("id", user.id).put("name", user.name));
            }
            if ("me/friends".equals(graphPath)) {
                return success(new JSONObject().put("data", user.friends));
            }
            if ("me/invitable_friends".equals(graphPath)) {
                return invitableFriendsPage(user.invitableFriends);
            }
            return error("Unknown path: " + graphPath);
        } catch (JSONException e) {
            return error(e.getMessage());
        }
    }

    // The "after" cursor is the start index of the next page, as text.
    private GraphResponse invitableFriendsPage(JSONArray all) throws JSONException {
        int limit = parameters.containsKey("limit") ? parameters.getInt("limit") : DEFAULT_LIMIT;
        int start = parameters.containsKey("after") ? Integer.parseInt(parameters.getString("after")) : 0;
        int end = Math.min(start + limit, all.length());
        JSONArray page = new JSONArray();
        for (int i = start; i < end; i++) {
            page.put(all.opt(i));
        }
        JSONObject result = new JSONObject().put("data", page);
        if (end < all.length()) {
            result.put("paging", new JSONObject().put("cursors",
                    new JSONObject().put("after", String.valueOf(end))));
        }
        return success(result);
    }

    private static GraphResponse success(JSONObject json) {
        return new GraphResponse(json, null);
    }

    private static GraphResponse error(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }
}
