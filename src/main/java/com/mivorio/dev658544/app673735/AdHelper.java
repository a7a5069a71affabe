package com.mivorio.dev658544.app673735;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Joins the ad helpers to the screens. A screen's ad container gets the banner of the
 * highest-priority banner helper that can show. A screen's delayed ad load loads one interstitial
 * through the enabled interstitial helpers in priority order, the next one taking over when a load
 * fails, and shows it once it is ready.
 */
public final class AdHelper {
    private static final long READY_CHECK_MILLIS = 500;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final List<BannerHelperBase> banners = new ArrayList<>();
    private static final List<InterstitialHelperBase> interstitials = new ArrayList<>();
    /** The interstitial helper whose ad is loading or showing, and its screen; null when none is. */
    private static InterstitialHelperBase current;
    private static Activity currentActivity;
    private static final Runnable readyCheck = new Runnable() {
        @Override
        public void run() {
            if (current == null) {
                return;
            }
            if (!current.isReady()) {
                handler.postDelayed(this, READY_CHECK_MILLIS);
            } else if (!current.show(currentActivity)) {
                current = null;
                currentActivity = null;
            }
        }
    };

    private AdHelper() {
    }

    /**
     * Creates the helpers once and starts the interstitial networks' SDKs.
     */
    private static void createHelpers(Context context) {
        if (!interstitials.isEmpty()) {
            return;
        }
        AdSettings.init(context);
        AppLovinInterstitialHelper.initSdk(context);
        AppLovinInterstitialHelper.setConsent(context, true);
        AppBrainInterstitialHelper.initSdk(context);
        banners.addAll(Arrays.asList(new NoOpBannerHelperOne(), new NoOpBannerHelperTwo(),
                new NoOpBannerHelperThree(), new NoOpBannerHelperFour()));
        interstitials.addAll(Arrays.asList(
                new AppLovinInterstitialHelper(context.getString(R.string.applovin_app_key)),
                new AppBrainInterstitialHelper(), new NoOpInterstitialHelperOne(),
                new NoOpInterstitialHelperTwo(), new NoOpInterstitialHelperThree()));
        Collections.sort(interstitials, new Comparator<InterstitialHelperBase>() {
            @Override
            public int compare(InterstitialHelperBase a, InterstitialHelperBase b) {
                return b.getPriority() - a.getPriority();
            }
        });
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        createHelpers(activity);
        BannerHelperBase best = null;
        for (BannerHelperBase banner : banners) {
            if (banner.isEnabled() && banner.canShow(activity, container)
                    && (best == null || banner.getPriority() > best.getPriority())) {
                best = banner;
            }
        }
        if (best != null) {
            best.addTo(activity, container, container.getChildCount());
        }
    }

    /**
     * Called by every screen's delayed ad load: loads an interstitial unless one is already
     * loading or showing.
     */
    static void loadInterstitial(Activity activity) {
        createHelpers(activity);
        if (current == null) {
            loadFrom(activity, 0);
        }
    }

    private static void loadFrom(Activity activity, int first) {
        handler.removeCallbacks(readyCheck);
        current = null;
        currentActivity = null;
        for (int i = first; i < interstitials.size(); i++) {
            InterstitialHelperBase helper = interstitials.get(i);
            if (helper.isEnabled() && helper.load(activity)) {
                current = helper;
                currentActivity = activity;
                handler.postDelayed(readyCheck, READY_CHECK_MILLIS);
                return;
            }
        }
    }

    static void loadFailed(InterstitialHelperBase helper) {
        if (helper == current) {
            loadFrom(currentActivity, interstitials.indexOf(helper) + 1);
        }
    }

    static void finished(InterstitialHelperBase helper) {
        if (helper == current) {
            current = null;
            currentActivity = null;
        }
    }

    /**
     * Forgets the interstitials that are loaded or loading.
     */
    public static void reset() {
        handler.removeCallbacks(readyCheck);
        current = null;
        currentActivity = null;
        for (InterstitialHelperBase helper : interstitials) {
            helper.reset();
        }
    }
}
