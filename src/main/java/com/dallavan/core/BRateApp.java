/*
 * Combines a rate-app prompt with an exit dialog that carries a native ad. Construction stores the
 * native ad id in preferences, calls CrsDialogFragment.loadData, configures AppRate and calls
 * monitor. Unless premium is set, it also builds a DialogExitApp whose yes action reports
 * onRateClicked. show tries the rate dialog first when the preference allows it and falls back to
 * the exit dialog, while showRateDialog tries only the rate dialog. Instances are created through
 * the nested Builder.
 */
package com.dallavan.core;

import android.app.Activity;

public class BRateApp {

    private boolean isPremium;
    private DialogExitApp dialogExitApp;

    private Activity mActivity;

    private OnRateListener mRateListener;

    /**
     * AppRate is configured and monitor is called on every construction. The rate layout passed to
     * it is whatever the builder held, which is 0 unless setLayoutDialogRateApp was called.
     */
    private BRateApp(Activity context, String nativeAdId, int layoutDialogExit,
                     int layoutDialogRateApp, OnRateListener onRateListener, boolean isPremium,
                     boolean displayDoNotShowAgain) {
        mActivity = context;
        mRateListener = onRateListener;
        this.isPremium = isPremium;

        PreferenceHelper.setNativeAdId(mActivity, nativeAdId);
        CrsDialogFragment.loadData(mActivity);

        AppRate.with(mActivity)
                .setInstallDays(0)
                .setLaunchTimes(1)
                .setRemindInterval(90)
                .setDebug(false)
                .setLayout(layoutDialogRateApp)
                .setOnRateListener(mRateListener)
                .monitor();

        // With premium set no exit dialog is built, so showDialogExit always takes its
        // listener-only path.
        if (!isPremium) {
            dialogExitApp = new DialogExitApp.Builder(mActivity)
                    .setAdNativeId(nativeAdId)
                    .displayDoNotShowAgain(displayDoNotShowAgain)
                    .setLayoutDialogExit(layoutDialogExit)
                    .setOnYesListener(() -> {
                        if (mRateListener != null) {
                            mRateListener.onRateClicked();
                        }
                    })
                    .build();
        }
    }

    /**
     * Writes the preference that show and showRateDialog read; does nothing when mActivity is
     * null.
     */
    public void setShowRateDialog(boolean isShow) {
        if (mActivity != null) {
            PreferenceHelper.setShowDialogRate(mActivity, isShow);
        }
    }

    /**
     * Returns true only when a dialog was shown. For example, with the preference off, the exit
     * dialog is tried directly. With it on, the exit dialog is tried if
     * AppRate.showRateDialogIfMeetsConditions returns false.
     */
    public boolean show() {
        if (PreferenceHelper.isShowRateAppDialog(mActivity)) {
            if (AppRate.showRateDialogIfMeetsConditions(mActivity)) {
                return true;
            } else {
                return showDialogExit();
            }
        } else {
            return showDialogExit();
        }
    }

    public boolean showRateDialog() {
        if (PreferenceHelper.isShowRateAppDialog(mActivity)) {
            return AppRate.showRateDialogIfMeetsConditions(mActivity);
        }

        return false;
    }

    /**
     * With no exit dialog, onRateClicked is called instead and the method still returns false, so
     * callers learn that nothing was shown.
     */
    private boolean showDialogExit() {
        if (dialogExitApp != null && !isPremium) {
            return dialogExitApp.show();
        } else {
            if (mRateListener != null)
                mRateListener.onRateClicked();
        }

        return false;
    }

    /**
     * Defaults: not premium, the do-not-show-again option displayed, and both layouts 0.
     */
    public static class Builder {
        private Activity activity;

        private String nativeAdId;

        private OnRateListener rateListener;

        private boolean isPremium = false;
        private boolean displayDoNotShowAgain = true;

        private int layoutDialogExit = 0;
        private int layoutDialogRateApp = 0;


        /**
         * Only this constructor presets the exit layout to the library's default. The other two
         * leave it 0 unless setLayoutDialogExit is called.
         */
        public Builder(Activity activity) {
            this.activity = activity;
            layoutDialogExit = R.layout.lib_core_dialog_exit_app;
        }

        public Builder(Activity activity, OnRateListener onRateListener) {
            this.activity = activity;
            this.rateListener = onRateListener;
        }

        public Builder(Activity activity, String nativeAdId, OnRateListener onRateListener) {
            this.activity = activity;
            this.nativeAdId = nativeAdId;
            this.rateListener = onRateListener;
        }

        public Builder withNativeAdId(String nativeAdId) {
            this.nativeAdId = nativeAdId;
            return this;
        }

        /**
         * The banner id is written to preferences at once instead of being kept for build;
         * withFullAdId does the same.
         */
        public Builder withBannerAdId(String bannerAdId) {
            PreferenceHelper.setBannerAdId(activity, bannerAdId);
            return this;
        }

        public Builder withFullAdId(String fullAdId) {
            PreferenceHelper.setFullAdId(activity, fullAdId);
            return this;
        }

        public Builder isPremium(boolean isPremium) {
            this.isPremium = isPremium;
            return this;
        }

        public Builder displayDoNotShowAgain(boolean display) {
            this.displayDoNotShowAgain = display;
            return this;
        }

        public Builder setOnRateListener(OnRateListener rateListener) {
            this.rateListener = rateListener;
            return this;
        }

        public Builder setLayoutDialogExit(int layoutDialogExit) {
            this.layoutDialogExit = layoutDialogExit;
            return this;
        }

        public Builder setLayoutDialogRateApp(int layoutDialogRateApp) {
            this.layoutDialogRateApp = layoutDialogRateApp;
            return this;
        }

        public BRateApp build() {
            return new BRateApp(activity, nativeAdId, layoutDialogExit, layoutDialogRateApp,
                    rateListener, isPremium, displayDoNotShowAgain);
        }

    }
}
