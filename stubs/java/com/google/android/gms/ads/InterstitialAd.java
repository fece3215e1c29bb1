/*
 * Stand-in for Google's Mobile Ads SDK (not served by any registry here): a full-screen ad. Every
 * load answers later on the main looper with onAdFailedToLoad(3) (no fill); only when a test has
 * called StandIn.setFill(true) does it load. show() then uses up the ad, and the stand-in ad
 * closes at once (onAdClosed, posted to the main looper).
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Read when the answer comes, so a listener set after loadAd still hears it. */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * There is no check for an ad unit id; the SDK's loadAd throws IllegalStateException without
     * one.
     */
    public void loadAd(AdRequest request) {
        final boolean fill = StandIn.isFill();
        StandIn.answerLater(() -> {
            loaded = fill;
            if (adListener == null) {
                return;
            }
            if (fill) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(StandIn.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        StandIn.answerLater(() -> {
            if (adListener != null) {
                adListener.onAdClosed();
            }
        });
    }
}
