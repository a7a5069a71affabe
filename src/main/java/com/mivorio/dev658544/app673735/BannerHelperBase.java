package com.mivorio.dev658544.app673735;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner network: AdHelper puts the banner of the enabled helper with the highest priority that
 * can show into a screen's ad container.
 */
public abstract class BannerHelperBase {

    protected abstract boolean isEnabled();

    protected abstract int getPriority();

    protected abstract boolean canShow(Activity activity, View container);

    /**
     * Inserts the banner into the container at index; true if it was added.
     */
    public abstract boolean addTo(Activity activity, ViewGroup container, int index);
}
