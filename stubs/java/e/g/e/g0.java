// Stand-in for the IronSource SDK's static entry point (stubs/), under the shrunk names its
// callers use: a = init, d = set interstitial listener, c = load, b = is ready, e = show.
// Test hook: loads answer "no fill" unless setFill(true); requests counts the loads made.
// Listener events arrive on the main thread.
package e.g.e;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import e.g.e.n1.c_2;
import e.g.e.q1.l;

public class g0 {
    /** The ad units given to init. */
    public enum a { INTERSTITIAL, BANNER }

    public static boolean fill;
    public static int requests;
    public static l listener;
    public static boolean ready;

    public static void setFill(boolean fill) {
        g0.fill = fill;
    }

    public static void a(Activity activity, String appKey, a... adUnits) {
    }

    public static void d(l interstitialListener) {
        listener = interstitialListener;
    }

    public static void c() {
        requests++;
        final boolean filled = fill;
        post(new Runnable() {
            @Override
            public void run() {
                ready = filled;
                if (listener == null) {
                    return;
                }
                if (filled) {
                    listener.c();
                } else {
                    listener.a(new c_2(509, "No ads to show"));
                }
            }
        });
    }

    public static boolean b() {
        return ready;
    }

    /** A ready ad reports opened, shown and closed; otherwise a show failure, then closed. */
    public static void e() {
        final boolean wasReady = ready;
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (wasReady) {
                    listener.k();
                    listener.m();
                } else {
                    listener.f(new c_2(509, "No ads to show"));
                }
                listener.g();
            }
        });
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
