package app.playlist.model;

import java.io.File;

/** One file a playlist refers to: its absolute url and its local copy. */
public class Segment {
    public final String url;
    public final File file;
    public long size;
    public String contentType;

    public Segment(String url, File file) {
        this.url = url;
        this.file = file;
    }

    /** The server's Content-Type; null when the file was already on disk. */
    public String getContentType() {
        return contentType;
    }
}
