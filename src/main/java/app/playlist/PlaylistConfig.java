package app.playlist;

import android.content.Context;

/** Where PlaylistDownloader puts its per-task folders. */
public class PlaylistConfig {
    public static PlaylistConfig instance;
    private volatile String saveDir;

    public static synchronized PlaylistConfig get(Context context) {
        if (instance == null) {
            instance = new PlaylistConfig();
        }
        return instance;
    }

    public void setSaveDir(String dir) {
        saveDir = dir;
    }

    public String getSaveDir() {
        return saveDir;
    }
}
