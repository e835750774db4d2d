package com.sybenex.android.volley;

/**
 * Indicates that the server responded with an error response.
 */
@SuppressWarnings("serial")
public class ServerError extends VolleyError {
	/**
	 * Passes the server's error response up to VolleyError for later inspection.
	 */
	public ServerError(NetworkResponse response) {
		super(response);
	}

	public ServerError() {
		super();
	}
}
