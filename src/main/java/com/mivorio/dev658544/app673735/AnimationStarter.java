/*
 * Runnable that starts an animation on a view held only through a weak reference, so a queued task
 * does not keep the view alive.
 */
package com.mivorio.dev658544.app673735;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View v, Animation animation) {
        viewRef = new WeakReference<>(v);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View v = viewRef.get();
        Animation a = animation;
        if (v == null || a == null) {
            return;
        }
        // A GONE view is skipped, just like a collected view or a null animation.
        if (v.getVisibility() == View.GONE) {
            return;
        }
        v.startAnimation(a);
    }
}
