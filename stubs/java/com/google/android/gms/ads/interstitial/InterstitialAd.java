// Stand-in for the Google Mobile Ads SDK (stubs/): an interstitial. A load answers on the main
// thread, "no fill" unless MobileAds.setFill(true); show reports shown, impression, dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd {
    public FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        answer(callback, new InterstitialAd());
    }

    /** Counts the request and answers it on the main thread: the ad when filled, else no fill. */
    public static <T> void answer(final AdLoadCallback<T> callback, final T ad) {
        MobileAds.requests++;
        final boolean fill = MobileAds.fill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    callback.onAdLoaded(ad);
                } else {
                    callback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        final FullScreenContentCallback c = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (c != null) {
                    c.onAdShowedFullScreenContent();
                    c.onAdImpression();
                    c.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
