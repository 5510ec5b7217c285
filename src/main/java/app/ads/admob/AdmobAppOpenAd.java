package app.ads.admob;

import android.app.Activity;

import com.bradatra.vd.App;
import com.bradatra.vd.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import app.ads.AdSource2;
import app.ads.AdUnit;
import app.ads.LoadCallback;
import app.ads.ShowCallback;

/**
 * Single shared AdMob app-open ad, shown on the loading screen. Works like AdmobInterstitialAd.
 */
public class AdmobAppOpenAd extends FullScreenContentCallback implements AdSource2 {

    public static AdmobAppOpenAd instance;
    public AdUnit adManager;
    public AppOpenAd ad;
    public ShowCallback callback;
    public LoadCallback showCallback;
    public String adId;
    public String placementName;
    public boolean loading;

    public AdmobAppOpenAd() {
        adId = App.b.getString(R.string.admob_app_open_id);
        adManager = new AdUnit(true, -150, adId, null, false);
    }

    public static AdmobAppOpenAd getInstance() {
        if (instance == null) {
            instance = new AdmobAppOpenAd();
        }
        return instance;
    }

    @Override
    public void load(String placementName, ShowCallback callback) {
        this.callback = callback;
        if (!adManager.canLoad(placementName) || !adManager.canShow(placementName)) {
            loaded(false);
            return;
        }

        if (ad != null) {
            loaded(true);
            return;
        }

        // While a load is in flight, only the callback is replaced.
        if (loading)
            return;

        loading = true;
        AppOpenAd.load(App.b, adId, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd loadedAd) {
                loading = false;
                ad = loadedAd;
                loadedAd.setFullScreenContentCallback(AdmobAppOpenAd.this);
                loaded(true);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                loading = false;
                loaded(false);
            }
        });
    }

    @Override
    public boolean isReady() {
        return ad != null;
    }

    @Override
    public void show(String placementName, Activity activity, LoadCallback callback) {
        showCallback = callback;
        if (ad == null || !adManager.canShow(placementName)) {
            shown(false);
            return;
        }
        this.placementName = placementName;
        ad.show(activity);
    }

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
        ad = null;
        shown(true);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError error) {
        ad = null;
        shown(false);
    }
}
