/*
 * Stand-in for Google's Mobile Ads SDK (not served by any registry here): a native ad. The only
 * ad the stand-in ever delivers (after a test's StandIn.setFill(true)) is this plain one: a fixed
 * headline, body and call to action; no icon, star rating or advertiser.
 */
package com.google.android.gms.ads.formats;

public class UnifiedNativeAd {

    public String getHeadline() {
        return "Stand-in ad";
    }

    public String getBody() {
        return "A plain ad from the ads stand-in.";
    }

    public String getCallToAction() {
        return "Open";
    }

    public NativeAd.Image getIcon() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public String getAdvertiser() {
        return null;
    }

    /**
     * This is empty; the SDK's destroy frees the ad's resources.
     */
    public void destroy() {
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
