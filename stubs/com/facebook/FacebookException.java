// Stand-in for the Facebook SDK's FacebookException, not the real library: a plain RuntimeException.
package com.facebook;

/**
 * Error reported to a {@link FacebookCallback}.
 */
public class FacebookException extends RuntimeException {
}
