// Stand-in for the Google Mobile Ads SDK's InterstitialAd (not served by any registry): no ad is
// ever loaded, so isLoaded() stays false and show() shows nothing. Nothing remote is called.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
