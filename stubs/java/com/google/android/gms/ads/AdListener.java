/*
 * Stand-in for Google's Mobile Ads SDK (not served by any registry here): the callbacks of a load
 * and of a shown interstitial. They do nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
