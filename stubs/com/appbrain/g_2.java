// Stand-in for the AppBrain ad SDK's interstitial: a() creates one, a(h_2) sets its listener,
// a(Context) loads a blank ad and answers f() on the main thread, and b(Context) shows it: it calls
// the display callback g() at once and the dismiss callback a(false) on the main thread right after,
// as if the user closed it. Nothing is fetched or drawn.
package com.appbrain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class g_2 {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private h_2 listener;
    private boolean loaded;

    private g_2() {
    }

    public static g_2 a() {
        return new g_2();
    }

    public g_2 a(h_2 listener) {
        this.listener = listener;
        return this;
    }

    public g_2 a(Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.f();
            }
        });
        return this;
    }

    public boolean b(Context context) {
        if (!loaded) {
            return false;
        }
        loaded = false;
        listener.g();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(false);
            }
        });
        return true;
    }
}
