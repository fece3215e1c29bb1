package com.dallavan.core;

import android.app.Activity;
import android.content.Context;

/**
 * Decides when the rate dialog may appear: after enough launches, enough days since the first
 * launch, and enough days since "remind me later", unless the user has rated or declined. The
 * options live in one shared instance; the counts live in PreferenceHelper's preferences.
 */
public final class AppRate {

    /**
     * A long, so days * DAY_MILLIS is computed in long. Thirty days is 2,592,000,000 ms, which is
     * past the int maximum of 2,147,483,647.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static AppRate singleton;

    private Context context;
    private int installDays;
    private int launchTimes;
    private int remindInterval;
    private boolean isDebug = false;
    private int layoutId = R.layout.lib_core_dialog_rate_app;
    private OnRateListener onRateListener;

    private AppRate() {
    }

    /**
     * Always the same instance; the context is refreshed on each call.
     */
    public static AppRate with(Context context) {
        if (singleton == null) {
            singleton = new AppRate();
        }
        // Only the application context is stored, so the static instance never holds on to an
        // Activity.
        singleton.context = context.getApplicationContext();
        return singleton;
    }

    public AppRate setInstallDays(int installDays) {
        this.installDays = installDays;
        return this;
    }

    public AppRate setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
        return this;
    }

    /**
     * In days since "remind me later" was chosen.
     */
    public AppRate setRemindInterval(int remindInterval) {
        this.remindInterval = remindInterval;
        return this;
    }

    /**
     * True shows the dialog on every call, whatever the conditions.
     */
    public AppRate setDebug(boolean isDebug) {
        this.isDebug = isDebug;
        return this;
    }

    /**
     * 0 selects the library's own rate layout.
     */
    public AppRate setLayout(int layoutId) {
        if (layoutId == 0) {
            this.layoutId = R.layout.lib_core_dialog_rate_app;
        } else {
            this.layoutId = layoutId;
        }
        return this;
    }

    public AppRate setOnRateListener(OnRateListener onRateListener) {
        this.onRateListener = onRateListener;
        return this;
    }

    /**
     * Call once per launch: stores the first launch date the first time and counts the launch.
     */
    public void monitor() {
        // 0 means no first launch date is stored yet, so the date is written once and never moved
        // later.
        if (PreferenceHelper.getInstallDate(context) == 0) {
            PreferenceHelper.setInstallDate(context);
        }
        PreferenceHelper.setLaunchTimes(context, PreferenceHelper.getLaunchTimes(context) + 1);
    }

    /**
     * Shows the rate dialog and returns true when the conditions hold (or in debug mode).
     */
    public static boolean showRateDialogIfMeetsConditions(Activity activity) {
        AppRate appRate = with(activity);
        // Debug mode skips every stored check, including a user's decline.
        boolean isMeetsConditions = appRate.isDebug || appRate.shouldShowRateDialog();
        if (isMeetsConditions) {
            DialogRateManager.create(activity, appRate.layoutId, appRate.onRateListener).show();
        }
        return isMeetsConditions;
    }

    /**
     * All four checks must hold. The options default to 0, and a 0 lets its check pass at once.
     */
    private boolean shouldShowRateDialog() {
        return PreferenceHelper.isAgreeShowDialog(context)
                && PreferenceHelper.getLaunchTimes(context) >= launchTimes
                && isOverDays(PreferenceHelper.getInstallDate(context), installDays)
                && isOverRemindDate();
    }

    private boolean isOverRemindDate() {
        long remindTime = PreferenceHelper.getRemindInterval(context);
        // 0: "remind me later" was never chosen.
        return remindTime == 0 || isOverDays(remindTime, remindInterval);
    }

    private static boolean isOverDays(long since, int days) {
        // For example, with days 3 and since at T, this becomes true from T + 259,200,000 ms.
        return System.currentTimeMillis() - since >= days * DAY_MILLIS;
    }
}
