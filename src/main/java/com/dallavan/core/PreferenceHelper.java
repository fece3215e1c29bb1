/*
 * Keeps the library's settings in one private SharedPreferences file that every accessor opens by
 * name through getPreferences. Each setter writes a single key with apply(), which updates the
 * in-memory value at once and writes to disk in the background. Each getter returns a fixed
 * default when its key is absent: true for both show flags, and 0 for the two timestamps and the
 * launch count. AppRate reads the install date, launch count, remind time and agree flag from
 * here, and treats 0 in either timestamp as "not set yet".
 */
package com.dallavan.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own preferences: the ad unit ids, and the rate dialog's state (whether it may be
 * shown, first launch date, launch count, time of "remind me later").
 */
public final class PreferenceHelper {

    /**
     * Every key below lives in this one file, so a different name would start each user over from
     * the defaults.
     */
    private static final String PREF_FILE_NAME = "lib_core_preferences";

    private static final String KEY_NATIVE_AD_ID = "native_ad_id";
    private static final String KEY_BANNER_AD_ID = "banner_ad_id";
    private static final String KEY_FULL_AD_ID = "full_ad_id";
    private static final String KEY_SHOW_DIALOG_RATE = "show_dialog_rate";
    private static final String KEY_AGREE_SHOW_DIALOG = "rate_agree_show_dialog";
    private static final String KEY_INSTALL_DATE = "rate_install_date";
    private static final String KEY_LAUNCH_TIMES = "rate_launch_times";
    private static final String KEY_REMIND_INTERVAL = "rate_remind_interval";

    private PreferenceHelper() {
    }

    /**
     * The file is opened by name on each call, and MODE_PRIVATE keeps it readable only by this
     * app.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setNativeAdId(Context context, String adId) {
        getPreferences(context).edit().putString(KEY_NATIVE_AD_ID, adId).apply();
    }

    public static void setBannerAdId(Context context, String adId) {
        getPreferences(context).edit().putString(KEY_BANNER_AD_ID, adId).apply();
    }

    public static void setFullAdId(Context context, String adId) {
        getPreferences(context).edit().putString(KEY_FULL_AD_ID, adId).apply();
    }

    public static void setShowDialogRate(Context context, boolean isShow) {
        getPreferences(context).edit().putBoolean(KEY_SHOW_DIALOG_RATE, isShow).apply();
    }

    public static boolean isShowRateAppDialog(Context context) {
        // An absent key reads as true.
        return getPreferences(context).getBoolean(KEY_SHOW_DIALOG_RATE, true);
    }

    /**
     * False stops the rate prompts for good.
     */
    public static void setAgreeShowDialog(Context context, boolean isAgree) {
        getPreferences(context).edit().putBoolean(KEY_AGREE_SHOW_DIALOG, isAgree).apply();
    }

    static boolean isAgreeShowDialog(Context context) {
        // An absent key reads as true, so a fresh install may be prompted until
        // setAgreeShowDialog(false) is stored.
        return getPreferences(context).getBoolean(KEY_AGREE_SHOW_DIALOG, true);
    }

    /**
     * Stores now as the time the user chose "remind me later".
     */
    public static void setRemindInterval(Context context) {
        // The value stored is a wall-clock time in milliseconds, not a length; AppRate measures
        // its remind interval in days from it.
        getPreferences(context).edit().putLong(KEY_REMIND_INTERVAL, System.currentTimeMillis()).apply();
    }

    /**
     * 0 until "remind me later" is chosen.
     */
    static long getRemindInterval(Context context) {
        return getPreferences(context).getLong(KEY_REMIND_INTERVAL, 0);
    }

    /**
     * 0 until AppRate.monitor first runs.
     */
    static long getInstallDate(Context context) {
        return getPreferences(context).getLong(KEY_INSTALL_DATE, 0);
    }

    static void setInstallDate(Context context) {
        // Stores the wall-clock time in milliseconds; AppRate.monitor calls this only while
        // getInstallDate reads 0, so the first stored value is kept.
        getPreferences(context).edit().putLong(KEY_INSTALL_DATE, System.currentTimeMillis()).apply();
    }

    static int getLaunchTimes(Context context) {
        // Reads 0 before the first monitor call.
        return getPreferences(context).getInt(KEY_LAUNCH_TIMES, 0);
    }

    static void setLaunchTimes(Context context, int launchTimes) {
        // This overwrites the count, so callers pass the new total; monitor reads 4 and stores 5.
        getPreferences(context).edit().putInt(KEY_LAUNCH_TIMES, launchTimes).apply();
    }
}
