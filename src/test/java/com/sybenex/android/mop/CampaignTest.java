/*
 * Drives campaign display end to end against the local PlatformServer. Each test registers
 * campaigns in the "main" group and calls NcCampaign.showCampaign. It then steps the main looper
 * with UnityEngine.idle until the expected dialog, native callback, server log or completion
 * appears. Web campaigns come one after another as NcCampaignWebViewDialog instances, each found
 * by comparing the latest dialog with the one just closed, while the eType 2 campaign in the first
 * test reaches the callback's showNativeCampaign instead. The callback fields record what was
 * seen, and showCampaign clears the completed flag so one test can run several rounds.
 */
package com.sybenex.android.mop;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.sybenex.lineage.haste.UnityEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest extends MopHarness {
    /**
     * Upper bound on idle steps in each polling loop; a loop that runs out fails with an
     * AssertionError instead of hanging the test.
     */
    private static final int TRIES = 3000;
    /**
     * One day in milliseconds, used to age the except entries that ticked boxes leave behind.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final List<String> shownNatively = new ArrayList<String>();
    private boolean completed;
    private NcJSONObject completeError;

    private final NcCampaign.NcCampaignCallback callback = new NcCampaign.NcCampaignCallback() {
        @Override
        public void onComplete(NcJSONObject error) {
            completed = true;
            completeError = error;
        }

        @Override
        public void showNativeCampaign(NcJSONObject campaign) {
            shownNatively.add(campaign.optString("id"));
        }
    };

    /**
     * Every campaign gets its own banner URL on the server and the titles "u"+id and "b"+id, so
     * the shown title tells which template field was used; uDate is 3, matching the "3;" that the
     * except entries are expected to start with.
     */
    private void addCampaign(String id, int order, int eType, int template) throws Exception {
        JSONObject values = new JSONObject().put("url", server.getUrl() + "/banner/" + id)
                .put("uTitle", "u" + id).put("bTitle", "b" + id).put("uDate", 3);
        server.addCampaign("main", new JSONObject().put("id", id).put("order", order).put("eType", eType)
                .put("template", template).put("values", values));
    }

    /**
     * Resets completed before each round, because awaitComplete only waits for onComplete to set
     * it again.
     */
    private void showCampaign() {
        completed = false;
        NcCampaign.showCampaign(activity, "main", callback);
    }

    private View view(Dialog dialog, String name) {
        return dialog.findViewById(ResourceUtils.getIdResId(activity, name));
    }

    private String title(Dialog dialog) {
        return ((TextView) view(dialog, "ncmop_campaign_title")).getText().toString();
    }

    /**
     * The latest dialog stays the one just closed until the next campaign is built, so the loop
     * skips previous and any dialog not showing; for example, after campaign 10 is closed it keeps
     * idling until campaign 20's dialog is up.
     */
    private NcCampaignWebViewDialog nextWebCampaign(Dialog previous) {
        for (int i = 0; i < TRIES; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != previous && dialog instanceof NcCampaignWebViewDialog && dialog.isShowing()) {
                return (NcCampaignWebViewDialog) dialog;
            }
            UnityEngine.idle();
        }
        throw new AssertionError("no web campaign shown");
    }

    /**
     * Rescans every log the server has received for a custom log whose nm matches, such as view_10
     * after closing campaign 10, and requires category __c on it.
     */
    private void awaitLog(String name) {
        for (int i = 0; i < TRIES; i++) {
            for (JSONObject log : server.logs()) {
                JSONObject custom = log.optJSONObject("custom");
                if (custom != null && name.equals(custom.optString("nm"))) {
                    assertEquals("__c", custom.optString("category"));
                    return;
                }
            }
            UnityEngine.idle();
        }
        throw new AssertionError("no log " + name);
    }

    private void awaitComplete() {
        for (int i = 0; i < TRIES && !completed; i++) {
            UnityEngine.idle();
        }
        assertTrue(completed);
    }

    @Test
    public void campaignsShowInTheirOrderAndSendTheirLogs() throws Exception {
        // Added in reverse: the order values 1, 2, 3 decide display, so 10 and then 20 appear as
        // dialogs, and 30, with eType 2, reaches showNativeCampaign.
        addCampaign("30", 3, 2, 0);
        addCampaign("20", 2, 1, 0);
        addCampaign("10", 1, 1, 0);
        showCampaign();
        NcCampaignWebViewDialog first = nextWebCampaign(null);
        assertEquals(server.getUrl() + "/banner/10",
                shadowOf((WebView) view(first, "ncmop_campaign_webview")).getLastLoadedUrl());
        view(first, "ncmop_campaign_close").performClick();
        awaitLog("view_10");
        NcCampaignWebViewDialog second = nextWebCampaign(first);
        assertEquals("u20", title(second));
        view(second, "ncmop_campaign_close").performClick();
        awaitLog("view_20");

        // The native campaign is handed over asynchronously after the second dialog closes, so the
        // list is polled until it fills.
        for (int i = 0; i < TRIES && shownNatively.isEmpty(); i++) {
            UnityEngine.idle();
        }
        assertEquals(Arrays.asList("30"), shownNatively);
        NcCampaign.sendClickLog();
        awaitLog("click_30");
        // The round stays open while the native view is up; only after finishNativeView are
        // view_30 sent and onComplete run, with no error.
        assertFalse(completed);
        NcCampaign.finishNativeView();
        awaitLog("view_30");
        awaitComplete();
        assertNull(completeError);
    }

    @Test
    public void templatePlacesTheBarAndPicksItsTitleAndBox() throws Exception {
        // The assertions below require 11 and 21 to put the bar container first in the webview's
        // parent, and 20 and 21 to take the b title and have no check box; 10 is bar last, u
        // title, with a box.
        int[] templates = {10, 11, 20, 21};
        for (int i = 0; i < templates.length; i++) {
            addCampaign("t" + templates[i], i, 1, templates[i]);
        }
        showCampaign();
        Dialog previous = null;
        for (int template : templates) {
            NcCampaignWebViewDialog dialog = nextWebCampaign(previous);
            boolean up = template == 11 || template == 21;
            boolean titleBar = template == 20 || template == 21;
            ViewGroup root = (ViewGroup) view(dialog, "ncmop_campaign_webview").getParent();
            assertEquals(up ? 0 : 1, root.indexOfChild(view(dialog, "ncmop_campaign_bar_container")));
            assertEquals((titleBar ? "b" : "u") + "t" + template, title(dialog));
            assertEquals(titleBar, view(dialog, "ncmop_campaign_check_n_date") == null);
            view(dialog, "ncmop_campaign_close").performClick();
            previous = dialog;
        }
        awaitComplete();
    }

    @Test
    public void tickedBoxKeepsTheCampaignOutUntilItsDaysHavePassed() throws Exception {
        // All three boxes get ticked, yet only 10 and 11 are expected in the except data; the tick
        // on template 12 is not recorded.
        addCampaign("10", 1, 1, 10);
        addCampaign("11", 2, 1, 11);
        addCampaign("12", 3, 1, 12);
        showCampaign();
        Dialog previous = null;
        for (int i = 0; i < 3; i++) {
            previous = nextWebCampaign(previous);
            ((CheckBox) view(previous, "ncmop_campaign_check_n_date")).setChecked(true);
            view(previous, "ncmop_campaign_close").performClick();
        }
        awaitComplete();
        Map<String, Object> except = NcPreference.getExceptCampaignData();
        assertEquals(new HashSet<String>(Arrays.asList("10", "11")), except.keySet());
        assertTrue(((String) except.get("10")).startsWith("3;"));

        // A second round skips the excepted 10 and 11 and opens straight at 12.
        showCampaign();
        previous = nextWebCampaign(previous);
        assertEquals("u12", title(previous));
        previous.dismiss();
        awaitComplete();

        // With 3 days to wait, campaign 10 marked 4 days ago is due again, while 11 marked 2 days
        // ago is not; so the next round opens at u10, and 10's entry is removed, leaving only 11.
        NcPreference.putExceptCampaignData("10", 3, System.currentTimeMillis() - 4 * DAY);
        NcPreference.putExceptCampaignData("11", 3, System.currentTimeMillis() - 2 * DAY);
        showCampaign();
        assertEquals("u10", title(nextWebCampaign(previous)));
        assertEquals(Collections.singleton("11"), NcPreference.getExceptCampaignData().keySet());
    }

    @Test
    public void unreachableServerCompletesWithACampaignError() {
        // With the server down, the round still completes, and the error carries the
        // SHOW_CAMPAIGNS domain.
        server.stop();
        showCampaign();
        awaitComplete();
        assertEquals(NcError.Domain.SHOW_CAMPAIGNS.getDomainCode(), completeError.optInt("domain"));
    }
}
