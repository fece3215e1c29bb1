/*
 * Keeps one process-wide list of preloaded native ads behind a lazily created singleton. Code can
 * add ads in one place and read them by index or as a whole elsewhere. Destroying the list
 * releases every ad at once.
 */
package com.dallavan.core;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public class PreloadNativeAdsList {
    private List<UnifiedNativeAd> unifiedNativeAdList;
    private static PreloadNativeAdsList sInstance;

    /**
     * Creates the instance on the first call. The inner null check stops a second instance being
     * built when two threads pass the outer check at the same time.
     */
    public static PreloadNativeAdsList getInstance(){
        if (sInstance == null)
        {
            synchronized(PreloadNativeAdsList.class)
            {
                if (sInstance == null)
                {
                    sInstance = new PreloadNativeAdsList();
                }
            }
        }
        return sInstance;
    }

    private PreloadNativeAdsList(){
        unifiedNativeAdList = new ArrayList<>();
    }

    public void add(UnifiedNativeAd ad){
        unifiedNativeAdList.add(ad);
    }

    public UnifiedNativeAd get(int index){
        return unifiedNativeAdList.get(index);
    }

    public List<UnifiedNativeAd> getAll(){
        // Returns the live list rather than a copy, so changes made through it show up here.
        return unifiedNativeAdList;
    }

    public void destroy() {
        for (UnifiedNativeAd ad : unifiedNativeAdList){
            ad.destroy();
        }
        // Clearing after each destroy call means get can no longer return a released ad, and later
        // adds start again at index 0.
        unifiedNativeAdList.clear();
    }
}
