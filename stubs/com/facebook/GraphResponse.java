// Stand-in for the Facebook SDK's GraphResponse, not the real library: a JSON body or an error.
package com.facebook;

import org.json.JSONObject;

/**
 * Answer to a {@link GraphRequest}: a JSON object on success, an error (and no JSON) on failure.
 */
public class GraphResponse {
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return "GraphResponse{json=" + jsonObject + ", error=" + error + "}";
    }
}
