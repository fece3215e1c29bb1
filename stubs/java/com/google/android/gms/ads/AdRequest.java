/*
 * Stand-in for Google's Mobile Ads SDK (not served by any registry here): an ad request. It
 * carries nothing; test devices are accepted and ignored.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
