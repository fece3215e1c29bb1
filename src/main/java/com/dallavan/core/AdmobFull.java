/*
 * Holds a single process-wide interstitial helper behind static methods. The first init creates
 * the helper, optionally attaches a listener, and starts loading. Later init calls are ignored
 * until destroy clears the reference. show passes the call on to the helper and does nothing
 * before init.
 */
package com.dallavan.core;

import android.content.Context;

public class AdmobFull {

    private static AdmobFullHelper admobFullHelper;

    /**
     * synchronized, so two threads calling init together still create only one helper.
     */
    public static synchronized void init(Context context, String adUnitId) {
        if (admobFullHelper == null) {
            admobFullHelper = new AdmobFullHelper(context, adUnitId);
            admobFullHelper.load();
        }
    }

    public static synchronized void init(Context context, String adUnitId, AdmobFullHelper.AdFullListener adFullListener) {
        if (admobFullHelper == null) {
            admobFullHelper = new AdmobFullHelper(context, adUnitId);
            admobFullHelper.setAdListener(adFullListener);
            admobFullHelper.load();
        }
    }

    public static void show() {
        if (admobFullHelper != null) {
            admobFullHelper.show();
        }
    }

    /**
     * Only drops the reference; the next init builds and loads a fresh helper.
     */
    public static void destroy() {
        if (admobFullHelper != null) {
            admobFullHelper = null;
        }
    }
}
