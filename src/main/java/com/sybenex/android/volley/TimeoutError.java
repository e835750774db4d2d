package com.sybenex.android.volley;

/**
 * The connection or the read timed out.
 */
@SuppressWarnings("serial")
public class TimeoutError extends VolleyError {
}
