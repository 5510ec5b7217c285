// Stand-in for the Pangle SDK (stubs/): an express banner. render() reports success with a plain
// view of the slot's size, then an impression, on the main thread.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

public class TTNativeExpressAd {
    public View view;
    public AdSlot slot;
    public ExpressAdInteractionListener listener;

    public TTNativeExpressAd(Context context, AdSlot slot) {
        this.view = new View(context);
        this.slot = slot;
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String message, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Drops the listener, so nothing more is reported for this ad. */
    public void destroy() {
        listener = null;
    }

    public void render() {
        final ExpressAdInteractionListener l = listener;
        TTAdSdk.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onRenderSuccess(view, slot.width, slot.height);
                    l.onAdShow(view, 1);
                }
            }
        });
    }
}
