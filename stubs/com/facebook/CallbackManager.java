// Stand-in for the Facebook SDK's CallbackManager, not the real library: an empty marker, as no activity results are routed.
package com.facebook;

/**
 * Token passed when registering callbacks.
 */
public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
