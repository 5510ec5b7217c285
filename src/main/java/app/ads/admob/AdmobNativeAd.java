/*
 * Loads an AdMob AdView of a set size into the given container, and only when its AdUnit allows
 * both loading and showing. Each load reports one result through the callback. The view is built
 * on the first load and reused by later loads until destroy clears it. Its listener is this
 * object, so load results, impressions and clicks come back here, and the AdUnit counts them as
 * rewarded or not.
 */
package app.ads.admob;

import android.view.View;
import android.view.ViewGroup;

import com.bradatra.vd.App;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.ads.AdSource;
import app.ads.AdUnit;
import app.ads.ShowCallback;

/**
 * AdMob ad view in the medium rectangle (300x250) slot, gated by its AdUnit. A loaded view
 * replaces the container's contents, as PangleBannerAd does.
 */
public class AdmobNativeAd extends AdListener implements AdSource {

    public ViewGroup container;
    public AdUnit adManager;
    public String adId;
    public boolean rewarded;
    public String placementName;
    public AdSize size = AdSize.MEDIUM_RECTANGLE;
    public AdView adView;
    public ShowCallback callback;

    public AdmobNativeAd(boolean rewarded, int configIndex, String placementName, ViewGroup container, int stringId) {
        adId = App.context.getString(stringId);
        this.rewarded = rewarded;
        this.placementName = placementName;
        this.container = container;
        // The AdUnit's first flag is the opposite of rewarded, and the show interval is set to 0
        // instead of the default the interstitial keeps.
        adManager = new AdUnit(!rewarded, configIndex, adId, null, true);
        adManager.setShowInterval(0);
    }

    @Override
    public void load(ShowCallback callback) {
        this.callback = callback;
        if (!adManager.canLoad(placementName) || !adManager.canShow(placementName)) {
            loaded(false);
            return;
        }

        // The view is built lazily from the container's context, so size must already be final
        // here; subclasses set it in their constructor, before any load.
        if (adView == null) {
            adView = new AdView(container.getContext());
            adView.setAdUnitId(adId);
            adView.setAdSize(size);
            adView.setAdListener(this);
        }
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void destroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    public final void loaded(boolean ok) {
        ShowCallback c = callback;
        callback = null;
        if (c != null)
            c.onResult(ok);
    }

    @Override
    public void onAdLoaded() {
        // Old contents are removed so the container holds only this view, and the container is
        // made visible before success is reported.
        container.removeAllViews();
        container.addView(adView);
        container.setVisibility(View.VISIBLE);
        loaded(true);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        loaded(false);
    }

    @Override
    public void onAdImpression() {
        adManager.recordImpression(rewarded, placementName);
    }

    @Override
    public void onAdClicked() {
        adManager.recordClick(rewarded, placementName);
    }
}
