// Stand-in for the Facebook SDK's FacebookRequestError, not the real library: just the error text.
package com.facebook;

/**
 * Error carried by a failed {@link GraphResponse}; toString gives the error text.
 */
public class FacebookRequestError {
    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
