package com.sybenex.android.volley;

/**
 * Indicates that there was a network error when performing a Volley request.
 */
@SuppressWarnings("serial")
public class NoConnectionError extends NetworkError {
	public NoConnectionError() {
		super();
	}

	/**
	 * Keeps the underlying failure as the cause of this error.
	 */
	public NoConnectionError(Throwable reason) {
		super(reason);
	}
}
