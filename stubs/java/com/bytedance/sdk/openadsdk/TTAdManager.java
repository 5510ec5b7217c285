// Stand-in for the Pangle SDK (stubs/): the ad factory. Loads answer on the main thread,
// "no fill" (error 20001) unless TTAdSdk.setFill(true).
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.Collections;

public class TTAdManager {
    public TTAdNative createAdNative(final Context context) {
        return new TTAdNative() {
            @Override
            public void loadBannerExpressAd(AdSlot slot, final NativeExpressAdListener listener) {
                TTAdSdk.requests++;
                final boolean fill = TTAdSdk.fill;
                TTAdSdk.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fill) {
                            listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context, slot)));
                        } else {
                            listener.onError(20001, "no fill");
                        }
                    }
                });
            }

            // onFullScreenVideoCached is never called here, unlike Pangle, which reports it once
            // the video is cached.
            @Override
            public void loadFullScreenVideoAd(AdSlot slot, final FullScreenVideoAdListener listener) {
                TTAdSdk.requests++;
                final boolean fill = TTAdSdk.fill;
                TTAdSdk.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fill) {
                            listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
                        } else {
                            listener.onError(20001, "no fill");
                        }
                    }
                });
            }
        };
    }
}
