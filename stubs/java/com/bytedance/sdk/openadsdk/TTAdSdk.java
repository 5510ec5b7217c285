// Stand-in for the Pangle SDK (stubs/): init succeeds on the main thread. Test hook: loads
// answer "no fill" unless setFill(true); requests counts the loads made.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdSdk {
    public static boolean fill;
    public static int requests;

    public static void setFill(boolean fill) {
        TTAdSdk.fill = fill;
    }

    public interface InitCallback {
        void success();

        void fail(int code, String message);
    }

    public static void init(Context context, TTAdConfig config, final InitCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.success();
            }
        });
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
