/*
 * Shows a fixed-size banner, either the standard size or a medium rectangle, centred horizontally
 * in a FrameLayout the caller supplies. The constructor creates and lays out the AdView and
 * attaches it hidden. Chained setters set the listener, the premium flag and the ad unit, and
 * loadAd then requests an ad and reveals the view when one loads. A failed load only notifies the
 * listener and does not change visibility. With premium set, loadAd returns without sending a
 * request.
 */
package com.dallavan.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdmobBannerHelper {
    private AdView adView = null;
    private boolean isPremium = false;

    private AdBannerListener adListener;

    /**
     * isRectangle selects the 300x250 medium rectangle instead of the 320x50 standard banner. The
     * size is fixed here, before any load can happen.
     */
    private AdmobBannerHelper(Context context, FrameLayout parentView, boolean isRectangle) {
        adView = new AdView(context);
        if (isRectangle) {
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        } else {
            adView.setAdSize(AdSize.BANNER);
        }

        // Full width, wrap-content height and horizontal gravity together keep the narrower ad
        // centred in the parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        adView.setLayoutParams(params);

        if (!isPremium) {
            parentView.addView(adView);
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the standard banner size.
     */
    public static AdmobBannerHelper init(Context context, FrameLayout parentView) {
        return new AdmobBannerHelper(context, parentView, false);
    }

    public static AdmobBannerHelper init(Context context, FrameLayout parentView, boolean isRectangle) {
        return new AdmobBannerHelper(context, parentView, isRectangle);
    }

    public AdmobBannerHelper setAdListener(AdBannerListener adListener) {
        this.adListener = adListener;
        return this;
    }

    public AdmobBannerHelper isPremium(boolean enable) {
        isPremium = enable;
        return this;
    }

    public AdmobBannerHelper setAdUnitId(String adUnitId) {
        adView.setAdUnitId(adUnitId);
        return this;
    }

    /**
     * The listener is installed before the request is sent, so the result of this load reaches it.
     * Each call replaces the listener set by the previous one. Devices on the test list receive
     * test ads instead of live ones.
     */
    public void loadAd() {
        if (isPremium) return;

        AdRequest request = new AdRequest.Builder()
                .addTestDevice("761118FD5FED942571390A8CFB409576")
                .addTestDevice("DBC4C6A3929266CC110D6AC957B37ED3")
                .addTestDevice("15708F0D300B92635D05A45249A33E17")
                .addTestDevice("76A9A2267670A19B0B186DC43EF7A910")
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            // Visibility is left as it is: the view stays hidden if no ad has loaded yet, and
            // stays visible if an earlier load succeeded.
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (adListener != null) {
                    adListener.onAdFailedToLoad(i);
                }
            }
        });


        adView.loadAd(request);
    }

    public interface AdBannerListener {
        void onAdLoaded();

        void onAdFailedToLoad(int i);
    }

}
