package app.video;

import java.io.File;

import app.playlist.PlaylistDownloader;

/**
 * One download as DownloadManager and the database keep it. url is the address, type the content
 * type, filePath the local file (for HLS the local playlist, known once finished). Status codes:
 * 1000 paused, 1001 created, 1002 running, 1003 finished, 1004 error.
 */
public class DownloadTask {
    public long id;
    public String url;
    public String name;
    public String type;
    public String filePath;
    public String referer;
    public long length;
    public int status;
    public long downloadedBytes;
    public int progress;

    /** Also true for a finished HLS row reloaded from the database, whose type is then a segment's. */
    public boolean isHls() {
        return type != null && type.toLowerCase().contains("mpegurl")
                || filePath != null && filePath.endsWith(File.separator + PlaylistDownloader.LOCAL_PLAYLIST);
    }

    /** HLS tasks run through PlaylistDownloader, beside the one-at-a-time single files. */
    public boolean isParallel() {
        return isHls();
    }

    public boolean isDownloaded() {
        return status == 1003;
    }
}
