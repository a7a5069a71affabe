/*
 * Banner helper that stays out of every placement: isEnabled, canShow and addTo all return false,
 * getPriority returns 0, and no view is ever added to the container.
 */
package com.mivorio.dev658544.app673735;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerHelperThree extends BannerHelperBase {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }

    @Override
    protected final boolean canShow(Activity activity, View container) {
        return false;
    }

    @Override
    public final boolean addTo(Activity activity, ViewGroup container, int index) {
        return false;
    }
}
