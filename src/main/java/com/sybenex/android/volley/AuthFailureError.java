package com.sybenex.android.volley;

/**
 * Thrown while building a request's headers or body when authentication data is unavailable.
 */
@SuppressWarnings("serial")
public class AuthFailureError extends VolleyError {
}
