/*
 * Stand-in for Google's Mobile Ads SDK (not served by any registry here): holds the image type of
 * native ad assets.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
