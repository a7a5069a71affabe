// Stand-in for the AppLovin ad SDK's interstitial: its dialog draws nothing; showing an ad calls
// the display callback at once and the hide callback on the main thread right after, as if the
// user closed it.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAd {
    private AppLovinInterstitialAd() {
    }

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog() {
            private AppLovinAdDisplayListener displayListener;

            /** Loads go through the SDK's ad service, which answers its own listener. */
            @Override
            public void setAdLoadListener(AppLovinAdLoadListener listener) {
            }

            @Override
            public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
                displayListener = listener;
            }

            @Override
            public void showAndRender(final AppLovinAd ad) {
                final AppLovinAdDisplayListener listener = displayListener;
                listener.adDisplayed(ad);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.adHidden(ad);
                    }
                });
            }
        };
    }
}
