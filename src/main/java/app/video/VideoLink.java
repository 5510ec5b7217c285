package app.video;

import app.download.DownloadUtils;

public class VideoLink {
    public String contentType;
    public String name;
    public String referer;
    public String url;

    public int fileSize; // file size
    public int position;

    /**
     * The check ignores case, so "application/x-mpegURL" anywhere in contentType matches.
     * contentType must not be null.
     */
    public boolean isHls() {
        return contentType.toLowerCase().contains("mpegurl");
    }

    /** A video (video/* or HLS), not audio. */
    public boolean isPrimary() {
        if (contentType == null) return false;
        String type = contentType.toLowerCase();
        return !type.startsWith("audio") && (type.startsWith("video/") || type.contains("mpegurl"));
    }

    @Override
    public String toString() {
        return contentType + ", " + name + ", " + DownloadUtils.formatFileSize(fileSize) + ", " + url;
    }
}
