package app.ads.admob;

import android.app.Activity;

import com.bradatra.vd.App;
import com.bradatra.vd.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.ads.FullScreenAdSource;
import app.ads.AdUnit;
import app.ads.LoadCallback;
import app.ads.ShowCallback;

/**
 * Single shared AdMob interstitial. ad holds the loaded ad from load until it is closed. The
 * unit keeps AdUnit's defaults: Play installs only, 30 s show interval, 2 clicks a day, not in
 * the background.
 */
public class AdmobInterstitialAd extends FullScreenContentCallback implements FullScreenAdSource {

    public static AdmobInterstitialAd instance;
    public AdUnit adManager;
    public InterstitialAd ad;
    public ShowCallback callback;
    public LoadCallback showCallback;
    public String adId;
    public String placementName;
    public boolean loading;

    public AdmobInterstitialAd() {
        this(R.string.admob_interstitial_id, -100);
    }

    public AdmobInterstitialAd(int stringId, int configIndex) {
        adId = App.context.getString(stringId);
        adManager = new AdUnit(true, configIndex, adId, null, false);
    }

    public static AdmobInterstitialAd getInstance() {
        if (instance == null) {
            instance = new AdmobInterstitialAd();
        }
        return instance;
    }

    @Override
    public void load(String placementName, ShowCallback callback) {
        this.callback = callback;
        // As with Pangle, no ad is fetched that could not be shown now.
        if (!adManager.canLoad(placementName) || !adManager.canShow(placementName)) {
            loaded(false);
            return;
        }

        if (isReady()) {
            loaded(true);
            return;
        }

        // While a load is in flight, only the callback is replaced.
        if (loading)
            return;

        loading = true;
        requestAd();
    }

    /** Loads one ad; the answer ends in loadFinished. */
    public void requestAd() {
        InterstitialAd.load(App.context, adId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd loadedAd) {
                ad = loadedAd;
                loadedAd.setFullScreenContentCallback(AdmobInterstitialAd.this);
                loadFinished(true);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                loadFinished(false);
            }
        });
    }

    public final void loadFinished(boolean ok) {
        loading = false;
        loaded(ok);
    }

    @Override
    public boolean isReady() {
        return ad != null;
    }

    public void showAd(Activity activity) {
        ad.show(activity);
    }

    /** Dropped once shown or failed; an ad shows once. */
    public void dropAd() {
        ad = null;
    }

    @Override
    public void show(String placementName, Activity activity, LoadCallback callback) {
        showCallback = callback;
        if (!isReady() || !adManager.canShow(placementName)) {
            shown(false);
            return;
        }
        this.placementName = placementName;
        showAd(activity);
    }

    // Each callback is cleared before it runs, so it hears one result and may start a new load.
    public final void loaded(boolean ok) {
        ShowCallback c = callback;
        callback = null;
        if (c != null)
            c.onResult(ok);
    }

    public final void shown(boolean ok) {
        LoadCallback c = showCallback;
        showCallback = null;
        if (c != null)
            c.onResult(ok);
    }

    @Override
    public void onAdImpression() {
        adManager.recordImpression(false, placementName);
    }

    @Override
    public void onAdClicked() {
        adManager.recordClick(false, placementName);
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        dropAd();
        shown(true);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError error) {
        // A failed ad can't be shown again; false lets a group try its next source.
        dropAd();
        shown(false);
    }
}
