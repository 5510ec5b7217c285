package app.playlist.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One HLS download of PlaylistDownloader. The item is its own info (getInfo returns it): segments,
 * local playlist path and total size are filled while it downloads.
 */
public class MediaItem2 {
    private final String url;
    private final String name;
    public volatile List<Segment> segments = new ArrayList<>();
    public volatile String filePath;
    public volatile int doneSegments;
    /** The running or queued job; null while paused. */
    public volatile Object job;

    public MediaItem2(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    /** Share of segments on disk, 0..1. */
    public float getProgress() {
        int count = segments.size();
        return count == 0 ? 0f : Math.min(1f, doneSegments / (float) count);
    }

    public MediaItem2 getInfo() {
        return this;
    }

    public long getTotalSize() {
        long total = 0;
        for (Segment s : segments) {
            total += s.size;
        }
        return total;
    }

    /** The local playlist, written when the last segment is on disk. */
    public String getFilePath() {
        return filePath;
    }

    public List<Segment> getSegments() {
        return segments;
    }
}
