package com.sybenex.android.volley;

/**
 * Callback interfaces for the result of a request.
 */
public class Response {
    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
