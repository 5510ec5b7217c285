package app.playlist;

import app.playlist.model.MediaItem2;

/** PlaylistDownloader's callbacks, all on its worker thread; every method does nothing by default. */
public class TaskListener {
    public void onTaskStart(MediaItem2 item) {
    }

    /** bytes: new bytes of this segment (0 when it was already on disk); index counts from 0. */
    public void onTaskProgress(MediaItem2 item, long bytes, int segmentCount, int index) {
    }

    public void onTaskSuccess(MediaItem2 item) {
    }

    public void onTaskError(MediaItem2 item, Throwable error) {
    }
}
