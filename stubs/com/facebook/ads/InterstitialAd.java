// Stand-in for the ad network SDK's InterstitialAd (an ad service, not rebuilt): it fetches and
// shows nothing; it counts as loaded once loadAd() ran.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {

    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void loadAd() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        return loaded;
    }
}
