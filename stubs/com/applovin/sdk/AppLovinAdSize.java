// Stand-in for the AppLovin ad SDK's ad sizes (only the one the app asks for).
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();

    private AppLovinAdSize() {
    }
}
