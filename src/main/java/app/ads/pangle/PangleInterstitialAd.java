/*
 * Single shared Pangle full-screen video used as an interstitial. load reports false at once
 * unless the AdUnit allows both loading and showing. It sends no second request while one is in
 * flight and keeps the loaded ad for show. show plays it, and onAdClose drops the ad and reports
 * true to the show callback. Load and show results go to separate callbacks, each replaced by the
 * next call of its kind.
 */
package app.ads.pangle;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bradatra.vd.App;
import com.bradatra.vd.R;

import app.ads.FullScreenAdSource;
import app.ads.AdUnit;
import app.ads.LoadCallback;
import app.ads.ShowCallback;

public class PangleInterstitialAd implements FullScreenAdSource, TTAdNative.FullScreenVideoAdListener, TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {

    public static PangleInterstitialAd instance;
    public AdUnit adManager;
    public TTFullScreenVideoAd fullScreenAd;
    public ShowCallback callback;
    public LoadCallback showCallback;
    public String codeId;
    public String placementName;
    public boolean loading;

    public PangleInterstitialAd() {
        codeId = App.context.getString(R.string.pangle_interstitial_id);
        // Shows are spaced by 20 * 1000 ms, which is 20 s, and clicks are capped at 100 per day.
        adManager = new AdUnit(true, -205, codeId, null, true);
        adManager.setShowInterval(20 * 1000);
        adManager.setMaxDailyClicks(100);
        adManager.setBackgroundAllowed(true);
        adManager.setFromPlayStore(true);
    }

    public static PangleInterstitialAd getInstance() {
        if (instance == null) {
            instance = new PangleInterstitialAd();
        }
        return instance;
    }

    @Override
    public void load(String placementName, ShowCallback callback) {
        this.callback = callback;
        if (!adManager.canLoad(placementName) || !adManager.canShow(placementName)) {
            if (this.callback != null) {
                this.callback.onResult(false);
                this.callback = null;
            }
            return;
        }

        // While a request is pending only the callback is replaced, so the one result goes to the
        // latest caller.
        if (loading)
            return;

        loading = true;

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .build();

        PangleInit.adNative.loadFullScreenVideoAd(adSlot, this);
    }

    /**
     * True from a successful load until the ad is closed.
     */
    @Override
    public boolean isReady() {
        return fullScreenAd != null;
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
        this.placementName = placementName;
        // Expects isReady() to be true, since fullScreenAd is used without a null check.
        fullScreenAd.showFullScreenVideoAd(activity);
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
        // Clearing the flag lets the next load send a new request.
        loading = false;
        fullScreenAd = ad;
        ad.setFullScreenVideoAdInteractionListener(this);
        if (callback != null) {
            callback.onResult(true);
            callback = null;
        }
    }

    @Override
    public void onFullScreenVideoCached() {

    }

    @Override
    public void onError(int code, String message) {
        loading = false;
        if (callback != null) {
            callback.onResult(false);
            callback = null;
        }
    }

    @Override
    public void onAdShow() {
        adManager.recordImpression(false, placementName);
    }

    @Override
    public void onAdVideoBarClick() {
        adManager.recordClick(false, placementName);
    }

    @Override
    public void onAdClose() {
        // Dropping the ad makes isReady false, so another load is needed before the next show.
        fullScreenAd = null;

        if (showCallback != null) {
            // Reports true on every close, whether or not the video was completed or skipped.
            showCallback.onResult(true);
            showCallback = null;
        }
    }

    @Override
    public void onVideoComplete() {

    }

    @Override
    public void onSkippedVideo() {

    }
}
