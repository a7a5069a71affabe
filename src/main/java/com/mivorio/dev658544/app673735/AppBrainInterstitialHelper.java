/*
 * Adapts the AppBrain interstitial SDK to InterstitialHelperBase. initSdk must run once before
 * load can succeed. load clears adReady and builds interstitialAd through the g_2 chain, passing
 * this helper in, and the SDK then drives readiness through the callbacks on this class. f() sets
 * adReady, a(int) drops the ad and reports a failed load, and a(boolean) reports close and finish.
 * show needs the network enabled, an ad object and adReady.
 */
package com.mivorio.dev658544.app673735;

import android.app.Activity;
import android.content.Context;

import com.appbrain.d_2;
import com.appbrain.g_2;
import com.appbrain.h_2;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase implements h_2 {

    /**
     * Static, so SDK setup happens once per process for all instances, and load returns false
     * until it is true.
     */
    private static boolean initialized = false;
    private g_2 interstitialAd;
    private boolean adReady;

    @Override
    protected final boolean isEnabled() {
        return AdSettings.getInstance().isNetworkEnabled("appbrain");
    }

    @Override
    protected final int getPriority() {
        return Priority.NETWORK;
    }

    @Override
    protected final boolean isReady() {
        return interstitialAd != null && adReady;
    }

    static void initSdk(Context context) {
        if (!initialized) {
            d_2.a(context);
            initialized = true;
        }
    }

    @Override
    protected final boolean load(Activity activity) {
        if (!initialized) {
            return false;
        }

        if (activity == null) {
            return false;
        }

        if (!isEnabled()) {
            return false;
        }

        adReady = false;
        interstitialAd = g_2.a().a(this).a(activity);
        return interstitialAd != null;
    }

    @Override
    protected final boolean show(Activity activity) {
        if (!isEnabled()) {
            return false;
        }

        if (interstitialAd == null) {
            return false;
        }

        if (!adReady) {
            return false;
        }

        if (interstitialAd.b(activity)) {
            onShown(activity);
            return true;
        }

        return false;
    }

    @Override
    protected final void reset() {
        interstitialAd = null;
        adReady = false;
    }

    @Override
    protected final void release() {
        if (interstitialAd != null) {
            interstitialAd = null;
            adReady = false;
        }
    }

    @Override
    public final String getNetworkName() {
        return "appbrain";
    }

    @Override
    public final void f() {
        adReady = true;
    }

    @Override
    public final void g() {
    }

    /**
     * Both fields are cleared before onLoadFailed, so isReady is already false while the base
     * class reacts.
     */
    @Override
    public final void a(int i) {
        adReady = false;
        interstitialAd = null;
        onLoadFailed();
    }

    @Override
    public final void h() {
    }

    /**
     * interstitialAd is kept but adReady is cleared, so isReady stays false until a new load is
     * followed by another f() call.
     */
    @Override
    public final void a(boolean b) {
        onClosed();
        onFinished();
        adReady = false;
    }
}
