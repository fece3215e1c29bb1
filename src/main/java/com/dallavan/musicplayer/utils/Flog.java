/*
 * Sends error-level lines to the Android log, under a fixed tag or one the caller gives.
 */
package com.dallavan.musicplayer.utils;

import android.util.Log;

/**
 * Writes error-level log lines.
 */
public class Flog {

    private static final String TAG = "MusicPlayer";

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
