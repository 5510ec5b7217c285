package app.ads.ironsource;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread; always posted, so it runs after the caller returns.
 */
public class MainThread {
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
