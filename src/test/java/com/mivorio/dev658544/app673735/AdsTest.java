/*
 * Robolectric tests of the interstitial flow at launch: each starts the launcher, runs the main
 * looper past the delayed load, and compares the AdHelper log lines in order. After every test,
 * putBackTheSettings clears the failure property, re-enables the first network and resets
 * AdHelper, so no state carries into the next test.
 */
package com.mivorio.dev658544.app673735;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Host host = new Host();

    @After
    public void putBackTheSettings() {
        System.clearProperty("standin.applovin.error");
        AdSettings.init(host.app);
        AdSettings.getInstance().enabledNetworks.add("applovin");
        AdHelper.reset();
    }

    /** Launches the launcher and lets its delayed ad load and the ad flow run. */
    private MainActivity launch() {
        MainActivity main = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        // idleFor runs every main-looper task due within three seconds; a wait shorter than the ad
        // delay would leave the log empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return main;
    }

    private static List<String> reports() {
        List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdHelper")) {
            reports.add(item.msg);
        }
        return reports;
    }

    @Test
    public void delayedAdLoadShowsTheFirstEnabledNetworksInterstitial() {
        launch();
        assertEquals("applovin interstitial shown", reports().get(0));
    }

    @Test
    public void nextNetworkTakesOverWhenTheLoadFails() {
        // Set before launch, this property makes the first network's load fail, so the expected
        // log is that failure and then the next network's show.
        System.setProperty("standin.applovin.error", "204");
        launch();
        assertEquals(Arrays.asList("applovin interstitial load failed", "appbrain interstitial shown"),
                reports().subList(0, 2));
    }

    @Test
    public void closingReportsClosedAndFinishedAndTheNextScreenLoadsAgain() {
        launch();
        // The second launch checks that, once the first ad was closed and finished, the next
        // screen loads and shows again; the whole log is compared, so any extra line fails the
        // test.
        launch();
        assertEquals(Arrays.asList("applovin interstitial shown", "applovin interstitial closed",
                "applovin interstitial finished", "applovin interstitial shown", "applovin interstitial closed",
                "applovin interstitial finished"), reports());
    }

    @Test
    public void disabledNetworkIsSkipped() {
        AdSettings.init(host.app);
        // With the first network out of the enabled set, the flow starts with the next one.
        AdSettings.getInstance().enabledNetworks.remove("applovin");
        launch();
        assertEquals("appbrain interstitial shown", reports().get(0));
    }

    @Test
    public void bannerSlotStaysEmpty() {
        MainActivity main = launch();
        LinearLayout slot = new LinearLayout(main);
        // A fresh slot that still has no child after the call shows that the banner path adds no
        // view.
        AdHelper.loadContentAd(main, slot);
        assertEquals(0, slot.getChildCount());
    }
}
