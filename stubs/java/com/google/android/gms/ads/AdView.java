// Stand-in for the Google Mobile Ads SDK (stubs/): a banner view, here a plain empty view. A
// load answers on the main thread, "no fill" unless MobileAds.setFill(true); a filled load
// reports loaded, then (once the app has placed the view) an impression.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public String adUnitId;
    public AdSize adSize;
    public AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.requests++;
        final boolean fill = MobileAds.fill;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A destroyed view reports nothing.
                if (listener == null) {
                    return;
                }
                if (!fill) {
                    listener.onAdFailedToLoad(new LoadAdError(3, "No fill."));
                    return;
                }
                listener.onAdLoaded();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdImpression();
                        }
                    }
                });
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
