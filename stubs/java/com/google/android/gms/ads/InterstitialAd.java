// Stand-in for the AdMob interstitial: a plain stand-in for an outside service this machine
// can't reach. loadAd marks the ad loaded at once. show() on a loaded ad shows nothing: it
// marks the ad not loaded and posts the close to the main looper, where the listener set at
// that moment gets onAdClosed(). Posting (not calling at once) lets a caller set the listener
// right after show(), as the camera screen does, as well as before it (Back on the camera,
// the history screen); so every ad path goes on to its screen or closes.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private String adUnitId;
    private boolean loaded;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdClosed();
            }
        });
    }
}
