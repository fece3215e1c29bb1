/*
 * Shows an adaptive anchored banner inside a FrameLayout the caller supplies, sized to the
 * activity's full screen width. init adds a hidden AdView to the parent. The chained setters set
 * the ad unit, the listener and the premium flag, and loadAd then sizes the banner and requests
 * it. The banner becomes visible only when a load succeeds and is hidden again when one fails, and
 * both outcomes go to the optional listener. With premium set, loadAd returns at once and the view
 * stays hidden.
 */
package com.dallavan.core;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdmobAdaptiveBanner {

    private AdBannerListener adBannerListener;

    private Activity activity;
    private AdView adView;

    private boolean isPremium = false;

    /**
     * The view is attached hidden, so the parent shows nothing in that slot until an ad arrives.
     */
    private AdmobAdaptiveBanner(Activity activity, FrameLayout parentView) {
        this.activity = activity;
        adView = new AdView(activity);

        if (!isPremium) {
            parentView.addView(adView);
            adView.setVisibility(View.GONE);
        }
    }

    public static AdmobAdaptiveBanner init(Activity context, FrameLayout parentView) {
        return new AdmobAdaptiveBanner(context, parentView);
    }


    public AdmobAdaptiveBanner setAdUnitId(String adUnitId) {
        adView.setAdUnitId(adUnitId);
        return this;
    }

    public AdmobAdaptiveBanner setAdListener(AdBannerListener adListener) {
        this.adBannerListener = adListener;
        return this;
    }

    public AdmobAdaptiveBanner setPremium(boolean isPremium) {
        this.isPremium = isPremium;
        return this;
    }

    /**
     * setAdUnitId must be called first, because the SDK needs an ad unit before it loads. Each
     * call installs a new AdListener, replacing the one set by the previous call.
     */
    public void loadAd() {
        if (isPremium) return;

        AdRequest request = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        // The size comes from the screen width measured at the moment of this call, not at
        // construction.
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
                if (adBannerListener != null) {
                    adBannerListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adView.setVisibility(View.GONE);
                if (adBannerListener != null) {
                    adBannerListener.onAdFailedToLoad(i);
                }
            }
        });
        adView.loadAd(request);
    }

    /**
     * Converts the screen width from pixels to density-independent units, which the adaptive size
     * API expects. For example, 1080 px at density 2.625 gives 411.43, and the int cast truncates
     * it to 411.
     */
    private AdSize getAdSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Callback for load results; i is the SDK's error code, passed through unchanged.
     */
    public interface AdBannerListener {
        void onAdLoaded();

        void onAdFailedToLoad(int i);
    }
}
