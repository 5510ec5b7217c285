/*
 * Base provider whose init and prepare report completion at once, on the calling thread.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

public class AdProvider {
    public void init(Context app, Runnable onReady) {
        onReady.run();
    }

    public void prepare(final Activity ctx, final Runnable onReady) {
        onReady.run();
    }
}
