/*
 * Stand-in for Google's Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves.
 * The ad service is not rebuilt: every load answers "no fill" (error code 3) later on the main
 * looper. This class holds the one switch a test may set to make loads fill with a plain ad.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class StandIn {

    /** Error code of the "no fill" answer. */
    static final int ERROR_CODE_NO_FILL = 3;

    private static boolean fill = false;

    private StandIn() {
    }

    /**
     * For tests only: true makes later loads fill with the plain stand-in ad; false (the default)
     * restores "no fill".
     */
    public static void setFill(boolean enable) {
        fill = enable;
    }

    static boolean isFill() {
        return fill;
    }

    /** Ads answer later, never inside the load call. */
    static void answerLater(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
