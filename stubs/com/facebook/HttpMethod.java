// Stand-in for the Facebook SDK's HttpMethod, not the real library: the three request methods.
package com.facebook;

/**
 * HTTP method of a {@link GraphRequest}.
 */
public enum HttpMethod {
    GET, POST, DELETE
}
