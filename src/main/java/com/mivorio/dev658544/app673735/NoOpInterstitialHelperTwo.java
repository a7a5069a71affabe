/*
 * Interstitial helper with no ad behind it. It reports Priority.NONE, is never enabled, and every
 * load, show or readiness check returns false, while reset has nothing to clear.
 */
package com.mivorio.dev658544.app673735;

import android.app.Activity;

public final class NoOpInterstitialHelperTwo extends InterstitialHelperBase {

    @Override
    protected final int getPriority() {
        return Priority.NONE;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean load(Activity activity) {
        return false;
    }

    @Override
    protected final void reset() {
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }
}
