// Stand-in for Google Mobile Ads (part of Google Play services, which does not run here).
package com.google.android.gms.ads;

/** Hears what happens to an ad. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
