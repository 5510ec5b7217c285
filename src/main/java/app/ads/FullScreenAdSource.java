package app.ads;

import android.app.Activity;

/**
 * A full-screen ad: load reports whether an ad is ready, show reports whether one was shown.
 */
public interface FullScreenAdSource {
    public void load(String tag, ShowCallback onLoad);

    public boolean isReady();

    public void show(String tag, Activity activity, LoadCallback onShow);
}
