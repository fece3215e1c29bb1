/*
 * Loads one native ad at a time and renders it into an inflated UnifiedNativeAdView, which
 * replaces whatever the parent FrameLayout held. The helper is created through the nested Builder,
 * and its constructor prepares the AdLoader. loadAd sends the request; the loaded callback fills
 * the view and swaps it into the parent, and the failure callback retries once before giving up.
 * The same inflated view is reused for every ad, and only the latest UnifiedNativeAd is kept so
 * that destroy can release it.
 */
package com.dallavan.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public class AdmobNativeHelper {

    /**
     * True while a retry that followed a failure is pending. It is cleared on success, so a later
     * failure can retry again.
     */
    private boolean isReload = false;

    private Context mContext;
    private UnifiedNativeAd mUnifiedNativeAd;

    private String mAdNativeId;

    private OnNativeAdListener mListener;

    private AdLoader mAdLoader;

    /**
     * A layout id of zero or below falls back to the library's default native layout. The view is
     * inflated without a parent so it can be added to parentView later. The ad id must already be
     * stored, because initNativeAd builds the loader with it.
     */
    private AdmobNativeHelper(Context context, FrameLayout parentView, String adNativeId, int layoutAdNative) {
        mContext = context;
        mAdNativeId = adNativeId;

        if (layoutAdNative <= 0)
            layoutAdNative = R.layout.lib_core_admob_native;

        UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(mContext).inflate(layoutAdNative, null);
        initNativeAd(parentView, adView);
    }

    /**
     * Must be set before loadAd to receive the first result.
     */
    public void setNativeAdListener(OnNativeAdListener mListener) {
        this.mListener = mListener;
    }

    /**
     * The loader is built once here and reused by every loadAd call.
     */
    private void initNativeAd(final ViewGroup parentView, final UnifiedNativeAdView adView) {
        mAdLoader = new AdLoader.Builder(mContext, mAdNativeId)
                .forUnifiedNativeAd(unifiedNativeAd -> {
                    // Nothing is shown when no parent was given, or while the loader still reports
                    // isLoading.
                    if ((parentView != null) && !mAdLoader.isLoading()) {
                        isReload = false;
                        populateNativeAdView(unifiedNativeAd, adView);
                        // Clearing the parent first detaches the reused adView if an earlier load
                        // added it there; adding a view that still has a parent would throw.
                        parentView.removeAllViews();
                        parentView.addView(adView);

                        if (mListener != null) {
                            mListener.onNativeAdLoaded();
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        // Allows one automatic retry. The first failure sets isReload and calls
                        // loadAd, and if that retry also fails, isReload is still true, so nothing
                        // more is tried. For example, fail, retry, fail delivers onAdFailedToLoad
                        // twice and then loading stops.
                        if (!mAdLoader.isLoading() && !isReload) {
                            isReload = true;
                            loadAd();
                        }

                        if (mListener != null) {
                            mListener.onAdFailedToLoad(i);
                        }
                    }
                }).build();

    }

    /**
     * Can be called again later; each request goes through the same loader and the same callbacks.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("761118FD5FED942571390A8CFB409576")
                .addTestDevice("DBC4C6A3929266CC110D6AC957B37ED3")
                .addTestDevice("15708F0D300B92635D05A45249A33E17")
                .addTestDevice("76A9A2267670A19B0B186DC43EF7A910")
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        mAdLoader.loadAd(adRequest);
    }

    /**
     * Destroys the ad shown before and keeps this one so destroy can release it. The layout must
     * contain all the ad_ ids with matching view types, or the lookups and casts fail.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        if (mUnifiedNativeAd != null) {
            mUnifiedNativeAd.destroy();
        }
        mUnifiedNativeAd = nativeAd;
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);

        // Crops the media image so it fills its area.
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();

        // Each optional asset hides its view when it is missing and sets the view visible again
        // when it is present, because the view is reused for later ads.
        if (icon == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // The advertiser line is filled only when there is no star rating. When a rating is
        // present, the advertiser view keeps its text and visibility from the previous ad.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);

            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.GONE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // Called after all asset views are assigned, so the SDK binds the ad to the filled view.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Releases the most recently shown ad; each earlier one was destroyed when the next replaced
     * it.
     */
    public void destroy() {
        if (mUnifiedNativeAd != null) {
            mUnifiedNativeAd.destroy();
        }
    }

    public interface OnNativeAdListener {
        void onNativeAdLoaded();

        void onAdFailedToLoad(int errorCode);
    }

    /**
     * Layout defaults to the library's native layout; the parent and ad id stay null unless they
     * are set.
     */
    public static class Builder {
        private Context mContext;
        private FrameLayout mParentView;
        private int mLayoutAdNative;
        private String mAdNativeId;

        public Builder(Context context) {
            mContext = context;
            mLayoutAdNative = R.layout.lib_core_admob_native;
        }

        public Builder setAdNativeId(String adNativeId) {
            mAdNativeId = adNativeId;
            return this;
        }

        public Builder setParentView(FrameLayout parentView) {
            mParentView = parentView;
            return this;
        }

        public Builder setLayoutAdNative(int layoutAdNative) {
            mLayoutAdNative = layoutAdNative;
            return this;
        }

        /**
         * A null parent is allowed; ads then load but are never shown.
         */
        public AdmobNativeHelper build() {
            return new AdmobNativeHelper(mContext, mParentView, mAdNativeId, mLayoutAdNative);
        }

    }
}
