/*
 * Returns a download directory, or null if none can be made. It prefers a "VideoDownloader" folder
 * under the app's external Movies files directory. If that can't be found or created, it falls
 * back to "downloads" in internal storage.
 */
package app.download;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DownloadDirs {
    public static File getDownloadDir(Context context) {
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "VideoDownloader");
        if (dir.isDirectory() || dir.mkdirs()) {
            return dir;
        }
        dir = new File(context.getFilesDir(),"downloads");
        if (!dir.isDirectory() && !dir.mkdirs()){
            return null;
        }
        return dir;
    }
}
