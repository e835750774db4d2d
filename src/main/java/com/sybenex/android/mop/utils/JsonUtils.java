/*
 * Converts between Java maps, JSON objects and lists of objects, one level deep.
 */
package com.sybenex.android.mop.utils;

import com.sybenex.android.mop.api.NcJSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private JsonUtils() {
    }

    public static JSONObject mapToJson(Map<String, ?> map) {
        // The result is an NcJSONObject returned as a JSONObject, with each map entry put under
        // its own key.
        NcJSONObject json = new NcJSONObject();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /**
     * The copy is shallow: a nested object or array stays a JSONObject or JSONArray value in the
     * map. An empty object gives an empty map.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }

    /**
     * Keeps the array's order. The first element that is not an object makes getJSONObject throw
     * JSONException, so no partial list is returned.
     */
    public static List<JSONObject> toJsonObjectList(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }
}
