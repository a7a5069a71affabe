// Stand-in for the AppBrain ad SDK's entry point (an ad service, not rebuilt here); a(Context)
// starts it, and the stand-in has nothing to start.
package com.appbrain;

import android.content.Context;

public final class d_2 {
    private d_2() {
    }

    public static void a(Context context) {
    }
}
