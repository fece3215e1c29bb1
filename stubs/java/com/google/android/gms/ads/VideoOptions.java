/*
 * Stand-in for Google's Mobile Ads SDK (not served by any registry here): video options of native
 * ads, accepted and ignored.
 */
package com.google.android.gms.ads;

public final class VideoOptions {

    private VideoOptions() {
    }

    public static final class Builder {

        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
