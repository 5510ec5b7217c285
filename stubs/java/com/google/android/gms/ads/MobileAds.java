// Stand-in for the Google Mobile Ads SDK (stubs/): MobileAds.initialize, plus the test hook
// for every AdMob load (InterstitialAd, AppOpenAd, AdView): no fill unless a test set one.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** Test hook: whether loads fill; requests counts the loads made. */
    public static boolean fill;
    public static int requests;

    public static void setFill(boolean fill) {
        MobileAds.fill = fill;
    }

    /** Completes on the main thread, after the call returns. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }
}
