/*
 * Adapts the AppLovin SDK to InterstitialHelperBase, with this helper acting as both load and
 * display listener for its own ads. load creates a dialog, registers this helper on it and asks
 * the ad service for the next interstitial. The ad arrives later through adReceived or
 * failedToReceiveAd. isReady holds only when both the dialog and the received ad are set, and show
 * renders that ad. Once the ad is hidden or fails to load, both fields are cleared, so each shown
 * ad needs a fresh load.
 */
package com.mivorio.dev658544.app673735;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialHelper extends InterstitialHelperBase
        implements AppLovinAdDisplayListener, AppLovinAdLoadListener {

    private AppLovinInterstitialAdDialog interstitialDialog;
    private AppLovinAd loadedAd;

    private String appKey = null;

    public AppLovinInterstitialHelper(String appKey) {
        this.appKey = appKey;
        new StringBuilder("AppLovinInterstitialHelper - applovin interstitial app key ").append(this.appKey);
    }

    @Override
    protected final boolean isEnabled() {
        return AdSettings.getInstance().isNetworkEnabled("applovin");
    }

    @Override
    protected final int getPriority() {
        return Priority.NETWORK;
    }

    /**
     * A null context is ignored and never reaches the SDK.
     */
    static void initSdk(Context context) {
        if (context != null) {
            AppLovinSdk.initializeSdk(context);
        }
    }

    static void setConsent(Context context, boolean consent) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only pass the consent to the SDK when it differs from the stored value.
        if (prefs.contains("applovin_consent")) {
            boolean oldConsent = prefs.getBoolean("applovin_consent", true);
            if (oldConsent == consent) return;
        }
        AppLovinPrivacySettings.setHasUserConsent(consent, context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("applovin_consent", consent).apply();
    }

    @Override
    protected final boolean isReady() {
        return interstitialDialog != null && loadedAd != null;
    }

    @Override
    protected final boolean load(Activity activity) {
        if (activity == null) {
            return false;
        }

        if (!isEnabled()) {
            return false;
        }

        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        interstitialDialog = AppLovinInterstitialAd.create(sdk, activity);
        if (interstitialDialog != null) {
            interstitialDialog.setAdLoadListener(this);
            interstitialDialog.setAdDisplayListener(this);
            sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
        }

        // True means only that a request was started; readiness waits for adReceived.
        return interstitialDialog != null;
    }

    @Override
    protected final void reset() {
        interstitialDialog = null;
        loadedAd = null;
    }

    @Override
    protected final boolean show(Activity activity) {
        if (!isEnabled()) {
            return false;
        }

        if (interstitialDialog == null) {
            Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - mInterstitial is null.");
            return false;
        }

        if (loadedAd == null) {
            Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - loadedAd is null.");
            return false;
        }

        // onShown runs before showAndRender, so the base class hook fires before the dialog is
        // rendered.
        onShown(activity);
        interstitialDialog.showAndRender(loadedAd);
        return true;
    }

    @Override
    protected final void release() {
        interstitialDialog = null;
        loadedAd = null;
    }

    @Override
    public final String getNetworkName() {
        return "applovin";
    }

    @Override
    public final void adReceived(AppLovinAd ad) {
        loadedAd = ad;
        checkAppKey();
    }

    /**
     * The dialog is dropped too, so isReady is false and a new load must create another dialog
     * before show can succeed.
     */
    @Override
    public final void failedToReceiveAd(int code) {
        checkAppKey();
        interstitialDialog = null;
        loadedAd = null;
        onLoadFailed();
    }

    @Override
    public final void adDisplayed(AppLovinAd ad) {
    }

    /**
     * State is cleared before onClosed and onFinished, so those hooks see the helper as not ready.
     */
    @Override
    public final void adHidden(AppLovinAd ad) {
        interstitialDialog = null;
        loadedAd = null;
        onClosed();
        onFinished();
    }

    private void checkAppKey() {
        "".equals(appKey);
    }
}
