package com.sybenex.lineage.haste;

import android.os.Looper;

import com.sybenex.android.mop.NcEnvironment;

import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Unity engine's part for the example and the tests: it reads the messages that
 * UnityPlayer.UnitySendMessage writes to the log, idling the main looper while an answer is on its
 * way, as the engine's loop would.
 */
public final class UnityEngine {
    private static final long WAIT_MS = 15000;
    private static ShadowLog.LogItem sLast;

    private UnityEngine() {
    }

    /**
     * The next message sent to "object.method", e.g. await("GameManager.onGuestLogin").
     */
    public static String await(String objectMethod) {
        String prefix = objectMethod + ": ";
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
            // messages after the last one read; the log starts anew with each test
            int start = 0;
            for (int i = 0; i < logs.size(); i++) {
                if (logs.get(i) == sLast) {
                    start = i + 1;
                }
            }
            for (int i = start; i < logs.size(); i++) {
                if (logs.get(i).msg.startsWith(prefix)) {
                    sLast = logs.get(i);
                    return sLast.msg.substring(prefix.length());
                }
            }
            idle();
        }
        throw new AssertionError("Unity got no " + objectMethod);
    }

    /**
     * Runs what is due on the main looper, then gives the worker threads a moment.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new RSA key, PKCS#8 in base64, as the app signature.
     */
    public static String appSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
    }

    /**
     * All three server addresses pointed at one URL.
     */
    public static Map<String, String> address(String url) {
        Map<String, String> address = new HashMap<String, String>();
        address.put(NcEnvironment.Key.API_URL, url);
        address.put(NcEnvironment.Key.LOGIN_WEB_URL, url);
        address.put(NcEnvironment.Key.ACCOUNT_WEB_URL, url);
        return address;
    }
}
