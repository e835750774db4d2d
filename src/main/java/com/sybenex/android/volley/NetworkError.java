package com.sybenex.android.volley;

/**
 * The request failed with an I/O error before a response was read.
 */
@SuppressWarnings("serial")
public class NetworkError extends VolleyError {
    public NetworkError() {
        super();
    }

    public NetworkError(Throwable cause) {
        super(cause);
    }
}
