package app.video;

import app.download.DownloadUtils;

public class VideoLink {
    public String url;
    public String quality;
    public String referer;
    public String host;

    public int fileSize; // file size
    public int position;

    /**
     * The check ignores case, so "application/x-mpegURL" anywhere in url matches. url must not be
     * null.
     */
    public boolean isHls() {
        return url.toLowerCase().contains("mpegurl");
    }

    /** A video (video/* or HLS), not audio; url holds the content type. */
    public boolean isPrimary() {
        if (url == null) return false;
        String type = url.toLowerCase();
        return !type.startsWith("audio") && (type.startsWith("video/") || type.contains("mpegurl"));
    }

    @Override
    public String toString() {
        return url + ", " + quality + ", " + DownloadUtils.formatFileSize(fileSize) + ", " + host;
    }
}
