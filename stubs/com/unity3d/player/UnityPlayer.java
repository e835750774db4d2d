// Stand-in for the Unity engine's UnityPlayer, not the real library: UnitySendMessage only logs the message.
package com.unity3d.player;

import android.util.Log;

/**
 * Logs each message the Java side sends to a Unity game object under the tag "Unity".
 */
public class UnityPlayer {
    private static final String TAG = "Unity";

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + ": " + message);
    }
}
