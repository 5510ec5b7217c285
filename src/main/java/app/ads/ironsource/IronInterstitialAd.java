package app.ads.ironsource;

import android.app.Activity;

import e.g.e.g0;
import e.g.e.n1.c_2;
import e.g.e.q1.l;
import app.ads.AdSource2;
import app.ads.AdUnit;
import app.ads.LoadCallback;
import app.ads.ShowCallback;

/**
 * Single shared interstitial. Load results go to pendingCallback and show results to loadCallback.
 * Each is replaced by the next call of its kind.
 */
public class IronInterstitialAd implements l, AdSource2 {

    public AdUnit adManager;
    public ShowCallback pendingCallback;
    public boolean loading, rewarded;
    public LoadCallback loadCallback;
    public String placementName;
    public boolean displayed;

    public static IronInterstitialAd instance;

    /**
     * g0.d receives the instance only on first creation; later calls return the same object
     * without calling it again.
     */
    public static IronInterstitialAd getInstance() {
        if (instance == null) {
            instance = new IronInterstitialAd();
            g0.d(instance);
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
        g0.c();
    }

    @Override
    public boolean isReady() {
        // displayed is set when the ad shows and cleared only when a later load finishes. A shown
        // ad is not ready again until it is reloaded.
        return !displayed && g0.b();
    }

    @Override
    public void show(String placementName, Activity activity, LoadCallback callback) {
        loadCallback = callback;
        if (!adManager.canShow(placementName)) {
            if (loadCallback != null) {
                loadCallback.onResult(false);
                loadCallback = null;
            }
            return;
        }
        // Kept for the click and impression records made while this ad is on screen.
        this.placementName = placementName;
        g0.e();
    }

    // The interstitial could not be loaded
    @Override
    public void a(c_2 error) {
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
    public void f(c_2 error) {
        // Cleared so the close callback in g reports false for a failed show.
        rewarded = false;
    }

    // The interstitial was closed; reports whether it had been shown
    @Override
    public void g() {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (loadCallback != null)
                    loadCallback.onResult(rewarded);
            }
        });
    }

    // The interstitial finished loading
    @Override
    public void c() {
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
    public void k() {

    }

    // The interstitial was clicked
    @Override
    public void h() {
        adManager.recordClick(false, placementName);
    }

    // The interstitial was shown
    @Override
    public void m() {
        rewarded = true;
        displayed = true;
        // !true passes false, the same as in h.
        adManager.recordImpression(!true, placementName);
    }
}
