// Stand-in for the AppLovin ad SDK's loaded ad: a blank handle with nothing to draw.
package com.applovin.sdk;

public interface AppLovinAd {
}
