/*
 * Ad-load callback that posts a DelayedDownloadLauncher to the main thread after 10 ms, whatever
 * the loadedAd flag. It keeps only the activity it was built with.
 */
package app.dialog;

import android.os.Handler;
import android.os.Looper;

import com.bradatra.vd.activity.WebViewActivity;

import app.ads.LoadCallback;

public class WebViewCloseListener implements LoadCallback
{
    public final WebViewActivity activity;

    public WebViewCloseListener(MediaListDialog dialog, WebViewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean loadedAd)
    {
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedDownloadLauncher
            (this), 10L);
    }

}
