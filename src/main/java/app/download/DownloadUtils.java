/*
 * Small UI helpers: one opens the system downloads screen, one formats byte counts and one picks a
 * site icon drawable from substrings of a URL.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import com.bradatra.vd.R;

import app.playlist.util.SizeFormatter;

public class DownloadUtils {
    public static void openDownloads(Context context) {
        // Any exception, such as no activity handling the action, is swallowed, so the call then
        // does nothing.
        try {
            Intent i = new Intent();
            i.setAction("android.intent.action.VIEW_DOWNLOADS");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
        }
    }

    public static String formatFileSize(long bytes) {
        return SizeFormatter.format(bytes);
    }

    /**
     * The checks run in order and the first substring match wins, so "m.facebook.com/x" gets fb;
     * URLs that match nothing get the browser icon, the same icon as google.com.
     */
    public static int getSiteIcon(String url) {
        if (url.contains("facebook.com")) {
            return R.drawable.fb;
        } else if (url.contains("instagram.com")) {
            return R.drawable.ins;
        } else if (url.contains("twitter.com")) {
            return R.drawable.tw;
        } else if (url.contains("snapchat.com")) {
            return R.drawable.snap;
        } else if (url.contains("tiktok.com")) {
            return R.drawable.tk;
        } else if (url.contains("google.com")) {
            return R.drawable.browser;
        } else if (url.contains("whatsapp.com")) {
            return R.drawable.was;
        } else {
            return R.drawable.browser;
        }
    }
}
