// Stand-in for the AppLovin ad SDK's privacy settings: the stand-in serves only blank ads, so the
// user's consent changes nothing here.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
