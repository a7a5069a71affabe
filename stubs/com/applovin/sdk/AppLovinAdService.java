// Stand-in for the AppLovin ad SDK's ad service: a load answers on the main thread through its
// listener with a blank ad, or, when the setting standin.applovin.error names an error code, with
// that failure. Nothing is fetched.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public final class AppLovinAdService {
    private final Handler handler = new Handler(Looper.getMainLooper());

    AppLovinAdService() {
    }

    public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        final Integer error = Integer.getInteger("standin.applovin.error");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.failedToReceiveAd(error);
                } else {
                    listener.adReceived(new AppLovinAd() {
                    });
                }
            }
        });
    }
}
