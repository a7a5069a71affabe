package com.mivorio.dev658544.app673735;

import android.app.Activity;
import android.util.Log;

/**
 * An interstitial network. AdHelper loads through the enabled helpers in priority order and shows
 * the ad once isReady(); a helper reports a failed load, and closed then finished when the ad is
 * closed.
 */
public abstract class InterstitialHelperBase {

    protected abstract boolean isEnabled();

    protected abstract int getPriority();

    protected abstract boolean isReady();

    /**
     * Starts a request; true means it started, not that an ad is ready.
     */
    protected abstract boolean load(Activity activity);

    /**
     * Shows the loaded ad; true if it was shown.
     */
    protected abstract boolean show(Activity activity);

    /**
     * Forgets the ad and its ready state.
     */
    protected abstract void reset();

    protected void release() {
    }

    public String getNetworkName() {
        return "";
    }

    protected void onShown(Activity activity) {
        report("shown");
    }

    /**
     * The next helper in priority order takes over.
     */
    protected void onLoadFailed() {
        report("load failed");
        AdHelper.loadFailed(this);
    }

    protected void onClosed() {
        report("closed");
    }

    /**
     * The ad flow is over: a later delayed ad load may load the next interstitial.
     */
    protected void onFinished() {
        report("finished");
        AdHelper.finished(this);
    }

    private void report(String event) {
        Log.i("AdHelper", getNetworkName() + " interstitial " + event);
    }
}
