/*
 * Sets up every SDK test the same way. It resets static state, starts a PlatformServer, launches
 * MainActivity through Robolectric, and initializes the SDK through NcMopSdkUnity before setting
 * its address to the server; after each test it stops the server. Subclasses read the bridge's
 * messages with unity() and wait on plain NcCallback answers with Answer, both by idling the main
 * looper.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.billing.BillingStatus;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.unity.NcMopSdkUnity;
import com.sybenex.lineage.haste.MainActivity;
import com.sybenex.lineage.haste.UnityEngine;
import com.sybenex.standin.PlatformServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the platform server stand-in and the app as the launcher would, and sets the SDK up
 * through its Unity bridge. The SDK's process-wide singletons are dropped first, as a new process
 * would have them.
 */
public abstract class MopHarness {
    protected static final String OBJECT = "GameManager";
    /**
     * Computed once and then reused by later tests, since the static reset below does not touch
     * this class.
     */
    private static String sAppSignature;

    protected PlatformServer server;
    protected MainActivity activity;

    /**
     * A callback that a test awaits on the main looper.
     */
    protected static class Answer implements NcCallback {
        private NcResult result;

        @Override
        public void onCompleted(NcResult result) {
            this.result = result;
        }

        /**
         * Idles up to 2000 times, then returns the result and clears it, so the same Answer can
         * await a later call.
         */
        NcResult await() {
            for (int i = 0; i < 2000 && result == null; i++) {
                UnityEngine.idle();
            }
            NcResult answer = result;
            result = null;
            assertNotNull(answer);
            return answer;
        }
    }

    @Before
    public void startApp() throws Exception {
        // Nulls each static field whose type is its own declaring class; other static fields keep
        // their values, apart from mInitialized, which is reset separately below.
        for (Class<?> c : new Class<?>[]{NcMopSdk.class, AuthManager.class, BillingManager.class, FriendManager.class,
                MapManager.class, CampaignManager.class, PushManager.class, CallbackHelper.class,
                InternalCallbackHelper.class, BillingStatus.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field initialized = NcMopSdk.class.getDeclaredField("mInitialized");
        initialized.setAccessible(true);
        initialized.set(null, Boolean.FALSE);
        if (sAppSignature == null) {
            sAppSignature = UnityEngine.appSignature();
        }

        // The server runs before the activity and the SDK, and the SDK's address is then derived
        // from the server's URL through UnityEngine.address.
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NcMopSdkUnity sdk = new NcMopSdkUnity(activity);
        sdk.initialize("APP", sAppSignature, "1.0");
        sdk.setAddress(UnityEngine.address(server.getUrl()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The next message to OBJECT.method, parsed.
     */
    protected static JSONObject unity(String method) throws Exception {
        // Blocks in UnityEngine.await until the next message for GameManager.method arrives, then
        // parses it as JSON.
        return new JSONObject(UnityEngine.await(OBJECT + "." + method));
    }

    protected static int errorCode(JSONObject message) {
        return message.optJSONObject("error").optInt("error");
    }
}
