/*
 * Makes and shows a Toast with Toast.makeText in a single step, from either a string resource id
 * or text, passing the duration through unchanged.
 */
package com.dallavan.musicplayer.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast in one call.
 */
public class BToast {

    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void show(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
