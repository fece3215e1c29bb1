/*
 * Stand-in for Google's Mobile Ads SDK (not served by any registry here): the native ad loader.
 * Every load answers later on the main looper: isLoading() is false by then, and the ad listener
 * hears onAdFailedToLoad(3) (no fill) once. Only when a test has called StandIn.setFill(true) does
 * it deliver the plain stand-in ad instead, once per requested ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {

    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener adLoadedListener;
    private final AdListener adListener;
    private boolean loading = false;

    private AdLoader(Builder builder) {
        adLoadedListener = builder.adLoadedListener;
        adListener = builder.adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        loadAds(request, 1);
    }

    public void loadAds(AdRequest request, final int count) {
        final boolean fill = StandIn.isFill();
        loading = true;
        StandIn.answerLater(() -> {
            loading = false;
            if (!fill) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(StandIn.ERROR_CODE_NO_FILL);
                }
                return;
            }
            for (int i = 0; i < count; i++) {
                if (adLoadedListener != null) {
                    adLoadedListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd());
                }
            }
        });
    }

    public static class Builder {

        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener adLoadedListener;
        private AdListener adListener;

        /**
         * The ad unit id is ignored; the SDK's builder requests ads for that unit.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            adLoadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
