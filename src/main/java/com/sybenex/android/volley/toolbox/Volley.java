/*
 * Returns a new RequestQueue on every call, each with its own four daemon worker threads.
 */
package com.sybenex.android.volley.toolbox;

import android.content.Context;

import com.sybenex.android.volley.RequestQueue;

/**
 * Factory for request queues.
 */
public final class Volley {
    private Volley() {
    }

    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue();
    }
}
