// Stand-in for the ad library's full-screen ad, which is not served here. No ad is ever served, so
// every load fails at once: the listener hears onAdFailedToLoad and isLoaded() stays false.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(0);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
