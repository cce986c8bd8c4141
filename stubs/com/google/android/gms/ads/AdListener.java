/*
 * Stand-in for the ad service's AdListener: told by the AdView stand-in when its ad has loaded.
 */
package com.google.android.gms.ads;

/**
 * Only onAdLoaded here; the real AdListener has more callbacks, such as onAdFailedToLoad.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
