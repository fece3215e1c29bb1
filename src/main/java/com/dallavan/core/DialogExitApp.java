/*
 * Shows an exit-confirmation dialog with a native ad in it and can remember a do-not-show-again
 * choice. Builder collects the context, the ad unit id, the layout and the listener. The
 * constructor starts an ad load right away unless the stored never_show_exit_dialog flag is set.
 * show() opens the dialog only when that flag is clear and an ad has already arrived; otherwise it
 * calls onYesClick at once and returns false. No destroys the shown ad and requests another for
 * the next call, while Yes destroys it and calls the listener.
 */
package com.dallavan.core;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public class DialogExitApp {
    private Context mContext;
    private String mAdNativeId;
    private boolean displayDoNotShowAgain;
    private int layoutDialogExit;
    private OnYesListener mListener;
    /**
     * Null until the first ad arrives and again after either button destroys it; while it is null,
     * show() skips the dialog.
     */
    private UnifiedNativeAd mUnifiedNativeAd;
    private AdLoader mAdLoader;

    private DialogExitApp(Context mContext, String mAdNativeId, int layoutDialogExit, OnYesListener mListener, boolean displayDoNotShowAgain) {
        this.mContext = mContext;
        this.mAdNativeId = mAdNativeId;
        // Zero selects the library's default layout; Builder already defaults to it, so this
        // matters only when setLayoutDialogExit(0) is called.
        if (layoutDialogExit == 0) {
            this.layoutDialogExit = R.layout.lib_core_dialog_exit_app;
        } else {
            this.layoutDialogExit = layoutDialogExit;
        }
        this.mListener = mListener;
        this.displayDoNotShowAgain = displayDoNotShowAgain;
        // No ad is requested when the user has opted out, since show() would not use it.
        if (!isNeverShow()) {
            loadNativeAds();
        }
    }

    private boolean isNeverShow() {
        return PreferenceHelper.getPreferences(mContext).getBoolean("never_show_exit_dialog", false);
    }

    public boolean show() {
        // Both conditions are needed: the dialog needs an ad to fill ad_view, and an opted-out
        // user must go straight to the listener.
        if (!isNeverShow() && mUnifiedNativeAd != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            View contentDialog = View.inflate(mContext, layoutDialogExit, null);
            builder.setView(contentDialog);
            // Back and outside taps cannot dismiss the dialog, so it ends only through No or Yes.
            builder.setCancelable(false);
            UnifiedNativeAdView adView = contentDialog.findViewById(R.id.ad_view);
            populateNativeAdView(mUnifiedNativeAd, adView);
            AlertDialog dialog = builder.create();
            contentDialog.findViewById(R.id.btn_no).setOnClickListener(v -> {
                destroyNativeAd();
                dialog.dismiss();
                // Requests a replacement ad for the next show(), because the one just shown was
                // destroyed.
                if (mAdLoader != null) {
                    mAdLoader.loadAd(new AdRequest.Builder().build());
                }
            });
            contentDialog.findViewById(R.id.btn_yes).setOnClickListener(v -> {
                destroyNativeAd();
                dialog.dismiss();
                mListener.onYesClick();
            });
            if (displayDoNotShowAgain) {
                CheckBox cbNeverShow = contentDialog.findViewById(R.id.cb_never_show);
                // The flag is written on every toggle, so unchecking before leaving clears it
                // again; it is checked on the next show() and by each new instance.
                cbNeverShow.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    PreferenceHelper.getPreferences(mContext)
                            .edit()
                            .putBoolean("never_show_exit_dialog", isChecked)
                            .apply();
                });
            } else {
                contentDialog.findViewById(R.id.cb_never_show).setVisibility(View.GONE);
            }

            dialog.show();
            return true;
        } else {
            mListener.onYesClick();
            return false;
        }
    }

    /**
     * Allows a single automatic retry after a failed load; it is cleared when an ad arrives, so a
     * later failure can retry again.
     */
    private boolean isReload = false;

    private void loadNativeAds() {
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        mAdLoader = new AdLoader.Builder(mContext, mAdNativeId)
                .forUnifiedNativeAd(unifiedNativeAd -> {
                    // The ad is stored only when the loader reports no load in progress.
                    if (!mAdLoader.isLoading()) {
                        isReload = false;
                        DialogExitApp.this.mUnifiedNativeAd = unifiedNativeAd;
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Retries once; a second failure in a row leaves mUnifiedNativeAd as it
                        // was.
                        if (!mAdLoader.isLoading() && !isReload) {
                            isReload = true;
                            loadAd();
                        }
                    }
                })
                .withNativeAdOptions(adOptions)
                .build();
        loadAd();
    }

    private void loadAd() {
        // Devices with these ids receive test ads from the ad SDK instead of live ones.
        AdRequest request = new AdRequest.Builder()
                .addTestDevice("761118FD5FED942571390A8CFB409576")
                .addTestDevice("DBC4C6A3929266CC110D6AC957B37ED3")
                .addTestDevice("15708F0D300B92635D05A45249A33E17")
                .addTestDevice("76A9A2267670A19B0B186DC43EF7A910")
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        mAdLoader.loadAd(request);
    }

    /**
     * Registers each asset view with adView and fills it; setNativeAd must come last so that the
     * SDK sees every view that is already registered.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Set the media view. Media content will be automatically populated in the media view once
        // adView.setNativeAd() is called.
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        // The headline and media content are guaranteed to be in every UnifiedNativeAd.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        NativeAd.Image icon = nativeAd.getIcon();

        if (icon == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
            // The advertiser line appears only when there is no star rating; INVISIBLE rather than
            // GONE keeps its space in the layout.
            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }


        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Releases the ad's resources and clears the field, so show() will not reuse a destroyed ad.
     */
    private void destroyNativeAd() {
        if (mUnifiedNativeAd != null) {
            mUnifiedNativeAd.destroy();
            mUnifiedNativeAd = null;
        }
    }

    /**
     * Called when the user picks Yes and also when show() skips the dialog, so callers can put
     * their exit code here in both cases.
     */
    public interface OnYesListener {
        void onYesClick();
    }




    public static class Builder {
        private Context mContext;
        private String mAdNativeId;
        private OnYesListener mListener;
        private boolean displayDoNotShowAgain = true;
        private int layoutDialogExit = R.layout.lib_core_dialog_exit_app;

        public Builder(Context context) {
            this.mContext = context;
        }

        public Builder setAdNativeId(String mAdNativeId) {
            this.mAdNativeId = mAdNativeId;
            return this;
        }

        public Builder setOnYesListener(OnYesListener listener) {
            this.mListener = listener;
            return this;
        }

        public Builder displayDoNotShowAgain(boolean displayDoNotShowAgain) {
            this.displayDoNotShowAgain = displayDoNotShowAgain;
            return this;
        }

        public Builder setLayoutDialogExit(int layoutDialogExit) {
            this.layoutDialogExit = layoutDialogExit;
            return this;
        }

        /**
         * The constructor starts ad loading, so building the dialog early gives the ad time to
         * arrive before show().
         */
        public DialogExitApp build() {
            return new DialogExitApp(mContext, mAdNativeId, layoutDialogExit, mListener, displayDoNotShowAgain);
        }
    }
}
