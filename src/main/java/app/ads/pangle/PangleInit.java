/*
 * Starts the Pangle SDK with the app id from resources and publishes the shared TTAdNative that
 * the Pangle banner and interstitial use to request ads. Init runs with multi-process support off
 * and coppa set to 0. On both the fail and the success path, adNative is assigned before the
 * caller's callback runs.
 */
package app.ads.pangle;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bradatra.vd.App;
import com.bradatra.vd.R;

import app.ads.AdProvider;

public class PangleInit extends AdProvider {

    /**
     * Null until an init callback fires; the ad classes dereference it in load.
     */
    public static TTAdNative adNative;

    @Override
    public void init(Context context, Runnable callback) {
        TTAdSdk.init(context,
                new TTAdConfig.Builder()
                        .appId(context.getString(R.string.pangle_app_id))
                        .supportMultiProcess(false)
                        .coppa(0)
                        .build()
                , new TTAdSdk.InitCallback() {
                    // The ad factory is created whether or not init succeeded
                    @Override
                    public void fail(int code, String message) {
                        adNative = TTAdSdk.getAdManager().createAdNative(App.context);
                        callback.run();
                    }

                    @Override
                    public void success() {
                        adNative = TTAdSdk.getAdManager().createAdNative(App.context);
                        callback.run();
                    }
                });
    }
}
