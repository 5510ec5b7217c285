/*
 * Keeps one shared AdMob app-open ad by reusing AdmobInterstitialAd's whole load and show flow. It
 * overrides only the four steps that touch the ad object: request, readiness, show and drop. The
 * parent's load and show call these hooks, so the AdUnit gating, the loading flag and the
 * one-result callbacks all stay in the parent.
 */
package app.ads.admob;

import android.app.Activity;

import com.bradatra.vd.App;
import com.bradatra.vd.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Single shared AdMob app-open ad, shown on the loading screen. Works like AdmobInterstitialAd,
 * with its own ad unit.
 */
public class AdmobAppOpenAd extends AdmobInterstitialAd {

    public static AdmobAppOpenAd instance;
    public AppOpenAd openAd;

    public AdmobAppOpenAd() {
        // Passes the app-open unit's string id, which the parent turns into adId and its AdUnit.
        super(R.string.admob_app_open_id, -150);
    }

    public static AdmobAppOpenAd getInstance() {
        if (instance == null) {
            instance = new AdmobAppOpenAd();
        }
        return instance;
    }

    @Override
    public void requestAd() {
        AppOpenAd.load(App.context, adId, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd loadedAd) {
                // The ad lives in openAd, not the parent's ad field, which is why isReady, showAd
                // and dropAd are overridden too.
                openAd = loadedAd;
                loadedAd.setFullScreenContentCallback(AdmobAppOpenAd.this);
                loadFinished(true);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                loadFinished(false);
            }
        });
    }

    @Override
    public boolean isReady() {
        return openAd != null;
    }

    @Override
    public void showAd(Activity activity) {
        openAd.show(activity);
    }

    @Override
    public void dropAd() {
        openAd = null;
    }
}
