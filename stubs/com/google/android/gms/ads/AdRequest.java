/*
 * Stand-in for the ad service's AdRequest: what the AdView stand-in is asked to load. Nothing is
 * sent, so the test devices are not kept.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
