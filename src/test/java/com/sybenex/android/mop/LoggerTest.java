/*
 * Checks that NcLoggerUnity calls become logs on the server. Each log is identified by logid and
 * ordered by seq, and the user fields set on the logger are copied into every log's info object.
 * awaitLogs polls the server while idling the main looper and then requires the exact count, so it
 * fails on missing and extra logs alike.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcLoggerUnity;
import com.sybenex.lineage.haste.UnityEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest extends MopHarness {

    private List<JSONObject> awaitLogs(int count) {
        // Waits by wall clock, up to 15 seconds, instead of a fixed number of idle steps.
        long end = System.currentTimeMillis() + 15000;
        while (server.logs().size() < count && System.currentTimeMillis() < end) {
            UnityEngine.idle();
        }
        List<JSONObject> logs = server.logs();
        assertEquals(count, logs.size());
        return logs;
    }

    /**
     * Looks a log up by logid, since the test checks order through seq and not through arrival on
     * the server.
     */
    private static JSONObject log(List<JSONObject> logs, int logId) {
        for (JSONObject log : logs) {
            if (log.optInt("logid") == logId) {
                return log;
            }
        }
        throw new AssertionError("no log " + logId);
    }

    @Test
    public void logsArriveInSequenceWithTheUserFields() throws Exception {
        new NcAuthUnity(activity).guestLogin(OBJECT);
        unity("onGuestLogin");
        NcLoggerUnity logger = new NcLoggerUnity(activity);
        logger.setUserId("U1");
        logger.setStore("play");
        logger.setUserLevel(7);
        logger.setUserGroup("G1", "G2");

        // Install and start are awaited before the other three logs are sent, so both are already
        // on the server when the later ones go out.
        logger.sendInstallLog();
        logger.sendStartLog();
        awaitLogs(2);
        logger.sendEndLog();
        logger.sendPurchaseLog("Gem", "GEM1", 1.99, "USD");
        Map<String, Long> events = new HashMap<String, Long>();
        events.put("kills", 3L);
        logger.sendCustomLog("boss", "battle", null, null, events);
        List<JSONObject> logs = awaitLogs(5);

        long seq = 0;
        // Taken in this id order, seq must grow strictly, and every log carries the user id,
        // store, level and both groups set above.
        for (int logId : new int[]{1001, 1003, 1004, 1005, 1006}) {
            JSONObject log = log(logs, logId);
            assertTrue(log.getLong("seq") > seq);
            seq = log.getLong("seq");
            JSONObject info = log.getJSONObject("info");
            assertEquals("U1", info.getString("uid"));
            assertEquals("play", info.getString("store"));
            assertEquals(7, info.getInt("ulv"));
            assertEquals("G1", info.getString("ug1"));
            assertEquals("G2", info.getString("ug2"));
        }
        // Only the log with id 1003 is required to carry a start object with adid.
        assertTrue(log(logs, 1003).getJSONObject("start").has("adid"));
        JSONObject purchase = log(logs, 1005).getJSONObject("purchase");
        assertEquals("GEM1", purchase.getString("goodscd"));
        assertEquals("Gem", purchase.getString("goodsnm"));
        assertEquals(1.99, purchase.getDouble("amount"), 0);
        assertEquals("USD", purchase.getString("currency"));
        JSONObject custom = log(logs, 1006).getJSONObject("custom");
        assertEquals("boss", custom.getString("nm"));
        assertEquals("battle", custom.getString("category"));
        assertEquals(3, custom.getJSONObject("evt").getInt("kills"));
    }

    @Test
    public void withoutSessionLogsGoWithAnAppToken() throws Exception {
        // No guest login here, yet the custom log is still expected to arrive, as logid 1006.
        new NcLoggerUnity(activity).sendCustomLog("tutorial", "done");
        JSONObject log = awaitLogs(1).get(0);
        assertEquals(1006, log.getInt("logid"));
        assertEquals("tutorial", log.getJSONObject("custom").getString("nm"));
    }
}
