// Stand-in for the IronSource SDK's static entry point (stubs/).
// Test hook: loads answer "no fill" unless setFill(true); requests counts the loads made.
// Listener events arrive on the main thread.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IronSource {
    /** The ad units given to init. */
    public enum AD_UNIT { INTERSTITIAL, BANNER }

    public static boolean fill;
    public static int requests;
    public static InterstitialListener listener;
    public static boolean ready;

    public static void setFill(boolean fill) {
        IronSource.fill = fill;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    public static void loadInterstitial() {
        requests++;
        final boolean filled = fill;
        post(new Runnable() {
            @Override
            public void run() {
                ready = filled;
                if (listener == null) {
                    return;
                }
                if (filled) {
                    listener.onInterstitialAdReady();
                } else {
                    listener.onInterstitialAdLoadFailed(new IronSourceError(509, "No ads to show"));
                }
            }
        });
    }

    public static boolean isInterstitialReady() {
        return ready;
    }

    /** A ready ad reports opened, shown and closed; otherwise a show failure, then closed. */
    public static void showInterstitial() {
        final boolean wasReady = ready;
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (wasReady) {
                    listener.onInterstitialAdOpened();
                    listener.onInterstitialAdShowSucceeded();
                } else {
                    listener.onInterstitialAdShowFailed(new IronSourceError(509, "No ads to show"));
                }
                listener.onInterstitialAdClosed();
            }
        });
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
