/*
 * Loads a Pangle express banner for a code id at a fixed accepted size, renders it, and puts the
 * rendered view into the container. load stores the callback and asks the shared
 * PangleInit.adNative for an ad. The listener methods then report false on a load error, an empty
 * list or a render failure, and true once rendering succeeds, clearing the callback after each
 * report. Clicks and impressions are counted by an AdUnit under the constructor's placement name.
 * PangleInit must have set adNative before load is called.
 */
package app.ads.pangle;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bradatra.vd.App;

import app.ads.AdSource;
import app.ads.AdUnit;
import app.ads.ShowCallback;

import java.util.List;

public class PangleBannerAd implements AdSource, TTAdNative.NativeExpressAdListener, TTNativeExpressAd.ExpressAdInteractionListener {

    public ViewGroup container;
    public AdUnit adManager;
    public String codeId;
    public boolean rewarded;
    public int width, height;
    public String placementName;
    public ShowCallback callback;
    public TTNativeExpressAd expressAd;

    /**
     * rewarded is passed inverted as the AdUnit's first argument, and unchanged as the flag on
     * every recorded click and impression.
     */
    public PangleBannerAd(boolean rewarded, int configRevision, String placementName, ViewGroup container, int stringId,
                          int width, int height) {
        codeId = App.context.getString(stringId);
        this.width = width;
        this.height = height;
        this.container = container;
        this.placementName = placementName;
        this.rewarded = rewarded;
        adManager = new AdUnit(!rewarded, configRevision, codeId, null, true);
        adManager.setShowInterval(0);
        adManager.setBackgroundAllowed(true);
        adManager.setFromPlayStore(true);
    }

    /**
     * No AdUnit check is made here. Each call sends a new request and replaces the stored
     * callback, so an earlier callback not yet called is dropped.
     */
    @Override
    public void load(ShowCallback callback) {
        this.callback = callback;

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setExpressViewAcceptedSize(width, height)
                .build();

        PangleInit.adNative.loadBannerExpressAd(adSlot, this);
    }

    /**
     * Does nothing when no ad is held, so it can be called more than once.
     */
    @Override
    public void destroy() {
        if (expressAd != null) {
            expressAd.destroy();
            expressAd = null;
        }
    }

    @Override
    public void onError(int code, String message) {
        if (callback != null) {
            callback.onResult(false);
            callback = null;
        }
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
        if (list == null || list.size() == 0) {
            if (callback != null) {
                callback.onResult(false);
                callback = null;
            }
            return;
        }
        // The previous banner's ad is released once a new one has come.
        destroy();
        // Only the first ad in the list is used.
        TTNativeExpressAd ad = list.get(0);
        expressAd = ad;
        ad.setExpressInteractionListener(this);
        // The outcome arrives in onRenderSuccess or onRenderFail.
        ad.render();
    }

    @Override
    public void onRenderFail(View view, String message, int code) {
        if (callback != null) {
            callback.onResult(false);
            callback = null;
        }
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        // Clearing first leaves the newly rendered banner as the container's only child.
        container.removeAllViews();
        container.addView(view);

        container.setVisibility(View.VISIBLE);

        if (callback != null) {
            callback.onResult(true);
            callback = null;
        }
    }

    @Override
    public void onAdClicked(View view, int type) {
        adManager.recordClick(rewarded, placementName);
    }

    @Override
    public void onAdShow(View view, int type) {
        adManager.recordImpression(rewarded, placementName);
    }
}
