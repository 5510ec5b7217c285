package app.video;

import app.download.DownloadUtils;

public class VideoLink {
    public String url;
    public String quality;
    public String referer;
    public String host;

    public int fileSize; // file size

    /**
     * The check ignores case, so "application/x-mpegURL" anywhere in url matches. url must not be
     * null.
     */
    public boolean isHls() {
        return url.toLowerCase().contains("mpegurl");
    }

    @Override
    public String toString() {
        return url + ", " + quality + ", " + DownloadUtils.formatFileSize(fileSize) + ", " + host;
    }
}
