package app.ads.ironsource;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import app.ads.FullScreenAdSource;
import app.ads.AdUnit;
import app.ads.LoadCallback;
import app.ads.ShowCallback;

/**
 * Single shared interstitial. Load results go to pendingCallback and show results to showCallback.
 * Each is replaced by the next call of its kind.
 */
public class IronInterstitialAd implements InterstitialListener, FullScreenAdSource {

    public AdUnit adManager;
    public ShowCallback pendingCallback;
    public boolean loading, shown;
    public LoadCallback showCallback;
    public String placementName;
    public boolean displayed;

    public static IronInterstitialAd instance;

    /**
     * IronSource.setInterstitialListener receives the instance only on first creation; later calls
     * return the same object without calling it again.
     */
    public static IronInterstitialAd getInstance() {
        if (instance == null) {
            instance = new IronInterstitialAd();
            IronSource.setInterstitialListener(instance);
        }
        return instance;
    }

    public IronInterstitialAd() {
        adManager = new AdUnit(true, -300, "ir-Interstitial", null, true);
        adManager.setShowInterval(20 * 1000);
        adManager.setMaxDailyClicks(100);
        adManager.setBackgroundAllowed(true);
        adManager.setFromPlayStore(true);
    }

    @Override
    public void load(String placementName, ShowCallback callback) {
        pendingCallback = callback;
        // A refused load reports false at once and drops the callback, so later events cannot
        // reach it.
        if (!adManager.canLoad(placementName)) {
            if (pendingCallback != null) {
                pendingCallback.onResult(false);
                pendingCallback = null;
            }
            return;
        }

        // While a load is in flight, only the callback is replaced and no second request is made.
        // Only the latest caller hears the result.
        if (loading)
            return;

        loading = true;
        IronSource.loadInterstitial();
    }

    @Override
    public boolean isReady() {
        // displayed is set when the ad shows and cleared only when a later load finishes. A shown
        // ad is not ready again until it is reloaded.
        return !displayed && IronSource.isInterstitialReady();
    }

    @Override
    public void show(String placementName, Activity activity, LoadCallback callback) {
        showCallback = callback;
        if (!adManager.canShow(placementName)) {
            if (showCallback != null) {
                showCallback.onResult(false);
                showCallback = null;
            }
            return;
        }
        // Kept for the click and impression records made while this ad is on screen.
        this.placementName = placementName;
        IronSource.showInterstitial();
    }

    // The interstitial could not be loaded
    @Override
    public void onInterstitialAdLoadFailed(IronSourceError error) {
        loading = false;

        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (pendingCallback != null)
                    pendingCallback.onResult(false);
            }
        });
    }

    // The interstitial could not be shown
    @Override
    public void onInterstitialAdShowFailed(IronSourceError error) {
        // Cleared so the close callback in onInterstitialAdClosed reports false for a failed show.
        shown = false;
    }

    // The interstitial was closed; reports whether it had been shown
    @Override
    public void onInterstitialAdClosed() {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (showCallback != null)
                    showCallback.onResult(shown);
            }
        });
    }

    // The interstitial finished loading
    @Override
    public void onInterstitialAdReady() {
        loading = false;

        MainThread.post(new Runnable() {
            @Override
            public void run() {
                displayed = false;
                if (pendingCallback != null)
                    pendingCallback.onResult(true);
            }
        });
    }

    @Override
    public void onInterstitialAdOpened() {

    }

    // The interstitial was clicked
    @Override
    public void onInterstitialAdClicked() {
        adManager.recordClick(false, placementName);
    }

    // The interstitial was shown
    @Override
    public void onInterstitialAdShowSucceeded() {
        shown = true;
        displayed = true;
        adManager.recordImpression(false, placementName);
    }
}
