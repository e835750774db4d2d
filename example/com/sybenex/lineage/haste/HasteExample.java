/*
 * A Robolectric test that runs as a walkthrough. It starts PlatformServer, builds MainActivity,
 * points NcMopSdkUnity at the server's URL, then makes a guest login and a session check through
 * NcAuthUnity. It waits for each call's reply by name and prints it, so the steps run strictly one
 * after another.
 */
package com.sybenex.lineage.haste;

import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcMopSdkUnity;
import com.sybenex.standin.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Unity's scripts against the platform server stand-in and prints each message
 * that comes back to the Unity object. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HasteExample {
    /**
     * Receiver name given to each NcAuthUnity call; replies are awaited as GameManager.<method>.
     */
    private static final String GAME_OBJECT = "GameManager";

    @Test
    public void play() throws Exception {
        PlatformServer server = PlatformServer.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            NcMopSdkUnity sdk = new NcMopSdkUnity(activity);
            sdk.initialize("HASTE", UnityEngine.appSignature(), "1.0");
            sdk.setAddress(UnityEngine.address(server.getUrl()));
            System.out.println("SDK " + sdk.getSdkVersion() + " set up for " + sdk.getAppId() + " at " + server.getUrl());

            NcAuthUnity auth = new NcAuthUnity(activity);
            auth.guestLogin(GAME_OBJECT);
            print(GAME_OBJECT + ".onGuestLogin");
            System.out.println("game account id: " + auth.getGameAccountId());

            auth.verifySession(GAME_OBJECT);
            print(GAME_OBJECT + ".onVerifySession");
        } finally {
            // Runs even when a step throws, such as the 15-second await timeout, so the server is
            // stopped on failure too.
            server.stop();
        }
    }

    private static void print(String objectMethod) {
        System.out.println(objectMethod + ": " + UnityEngine.await(objectMethod));
    }
}
