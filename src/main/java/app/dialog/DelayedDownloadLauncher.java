/*
 * Runnable that opens the download screen from the listener's activity. It does so only when
 * AppPrefs.consumeFirstDownload returns true; otherwise it does nothing.
 */
package app.dialog;

import android.content.Intent;

import com.bradatra.vd.activity.DownloadActivity;

import app.download.AppPrefs;

public class DelayedDownloadLauncher implements Runnable
{
    public final WebViewCloseListener listener;

    public DelayedDownloadLauncher(WebViewCloseListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        if (AppPrefs.consumeFirstDownload())
        {
            Intent intent = new Intent();
            intent.setClass(this.listener.activity, DownloadActivity.class);
            this.listener.activity.startActivity(intent);
        }
    }
}
