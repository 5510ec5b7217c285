/*
 * Keeps two in-memory lists of unfinished and completed downloads, backed by the "downloads"
 * table, and runs them. Plain file downloads go through one FileDownloader at a time, and the rest
 * wait in pendingQueue in FIFO order. Parallel tasks are handed to PlaylistDownloader and report
 * back through the TaskListener overrides, which find their task by URL in downloadingByUrl. The
 * lists stay null until ensureLoaded runs, which getDownloadList, getCompletedList and
 * addNewDownload each call first. Listener events are posted to the main thread, and so are the
 * moves from the unfinished list to the completed list.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ads.ironsource.MainThread;
import app.playlist.DeleteCallback;
import app.playlist.PlaylistConfig;
import app.playlist.PlaylistDownloader;
import app.playlist.TaskListener;
import app.playlist.model.MediaItem2;
import app.video.DownloadTask;

public class DownloadManager extends TaskListener {

    public static DownloadManager instance;
    public File downloadDir;
    public DownloadListener listener;
    /**
     * Unfinished tasks with the newest at index 0; this field is null until ensureLoaded.
     */
    public ArrayList<DownloadTask> downloads;
    public ArrayList<DownloadTask> completedDownloads;
    /**
     * currentTask and currentDownload are set and cleared together while a plain download runs;
     * isBusy looks only at currentTask.
     */
    public FileDownloader currentTask;
    public DownloadTask currentDownload;
    public Context context;
    public DownloadDbHelper dbHelper;
    /**
     * Holds only parallel tasks, keyed by their exact URL; insertDownload fills it and
     * onTaskSuccess removes entries.
     */
    public HashMap<String, DownloadTask> downloadingByUrl;
    public ArrayList<DownloadTask> pendingQueue;
    /**
     * Parallel tasks that have started and have not yet been paused, deleted or finished; when
     * this queue and pendingQueue are both empty, onQueueEmpty fires.
     */
    public ArrayList<DownloadTask> parallelQueue;

    public static void init(Context context) {
        instance = new DownloadManager(context);
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    public DownloadManager(Context c) {
        this.context = c;
        // The helper is captured here, so DownloadDbHelper.init must run before
        // DownloadManager.init, or dbHelper stays null.
        this.dbHelper = DownloadDbHelper.getInstance();
        this.downloadingByUrl = new HashMap();
        this.pendingQueue = new ArrayList(1);
        this.parallelQueue = new ArrayList(1);
    }

    /**
     * Matches case-insensitively and searches unfinished tasks before completed ones.
     */
    public final DownloadTask findByUrl(String url) {
        for (int i = 0; i < downloads.size(); i++) {
            if (downloads.get(i).url.equalsIgnoreCase(url)) {
                return downloads.get(i);
            }
        }

        for (int i = 0; i < completedDownloads.size(); i++) {
            if (completedDownloads.get(i).url.equalsIgnoreCase(url)) {
                return completedDownloads.get(i);
            }
        }
        return null;
    }

    public final void loadFromDatabase() {
        downloads = new ArrayList();
        completedDownloads = new ArrayList();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Rows arrive completed first, then newest first within each status; because
        // insertDownload prepends, the unfinished list ends up oldest first, so rows with ids 5
        // then 3 give [3, 5].
        Cursor cursor = db.query("downloads", new String[]{"id", "name", "type", "url", "file_path", "length", "status", "referer"}, null, null, null, null, "status desc, id desc");

        int pathIndex = cursor.getColumnIndex("file_path");
        int typeIndex = cursor.getColumnIndex("type");
        int lengthIndex = cursor.getColumnIndex("length");
        int statusIndex = cursor.getColumnIndex("status");
        int nameIndex = cursor.getColumnIndex("name");
        int idIndex = cursor.getColumnIndex("id");
        int urlIndex = cursor.getColumnIndex("url");
        int refererIdx = cursor.getColumnIndex("referer");
        while (cursor.moveToNext()) {
            int status = cursor.getInt(statusIndex);

            DownloadTask download = new DownloadTask();
            download.id = cursor.getLong(idIndex);
            download.url = cursor.getString(urlIndex);
            download.type = cursor.getString(typeIndex);
            download.filePath = cursor.getString(pathIndex);
            download.length = cursor.getInt(lengthIndex);
            download.referer = cursor.getString(refererIdx);
            download.status = status;
            download.name = cursor.getString(nameIndex);

            // A plain download resumes from its partial file, so 2,500,000 bytes on disk of
            // 10,000,000 gives progress 25; when the length is unknown (0), no percentage is
            // computed.
            if (download.length > 0 && !download.isParallel()) {
                File file = new File(download.filePath);
                if (file.exists()) {
                    download.downloadedBytes = file.length();
                }
                if (download.downloadedBytes > 0) {
                    download.progress = (int) (download.downloadedBytes * 100.0D / download.length);
                }
            }
            // anything not finished (1003) is reloaded as paused (1000)
            if (download.status != 1003) {
                download.status = 1000;
                // insertDownload also registers parallel tasks by URL, so PlaylistDownloader
                // callbacks can find them after a reload.
                insertDownload(download);
            } else {

                completedDownloads.add(download);
            }
        }
        cursor.close();
        db.close();
    }

    public final boolean isBusy() {
        return currentTask != null;
    }

    public void addNewDownload(final DownloadTask download) {
        ensureLoaded();

        // A URL that is already known, in any letter case and in either list, is ignored without
        // any callback.
        if (findByUrl(download.url) != null) {
            return;
        }
        // make up name
        if (TextUtils.isEmpty(download.name)) {
            // A URL ending in "/v/clip" gives the name "clip"; a URL with no path segment gets
            // "file" plus the current milliseconds.
            download.name = Uri.parse(download.url).getLastPathSegment();
            if (download.name == null) {
                download.name = "file" + System.currentTimeMillis();
            }
        }
        // save download record to database
        ContentValues values = new ContentValues();
        // The 1001 status is set only in memory; values carries no status, so the new row takes
        // the column default of 0.
        download.status = 1001;
        values.put("type", download.type);
        values.put("length", download.length);
        values.put("name", download.name);
        values.put("url", download.url);
        if (download.referer != null) {
            values.put("referer", download.referer);
        }

        // The file name is the sanitized task name plus the URL's extension, or "mp4" when it has
        // none; if that file already exists, the current milliseconds are added before the
        // extension.
        if (!download.isParallel()) {
            // make up file path
            String ext = UrlUtils.getExtension(download.url);
            String fileName = UrlUtils.sanitizeFileName(download.name) + "." + (ext == null ? "mp4" : ext);
            File file = new File(downloadDir, fileName);
            if (file.exists()) {
                file = new File(downloadDir, UrlUtils.sanitizeFileName(download.name) + System.currentTimeMillis() + "." + (ext == null ? "mp4" : ext));
            }
            download.filePath = file.getAbsolutePath();
            values.put("file_path", download.filePath);
            download.id = dbHelper.insert("downloads", values);
        } else {
            // A parallel task gets no file path here; onTaskSuccess records the path that
            // PlaylistDownloader reports.
            download.id = dbHelper.insert("downloads", values);
        }

        // The list change and the start run on the main thread, where listener callbacks and
        // readers of the lists also run.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                insertDownload(download);
                startDownload(download);
            }
        });
    }

    /**
     * Takes the oldest waiting task; if executeDownload finds the slot still busy, it simply
     * queues that task again.
     */
    public final void startNextPending() {
        if (!pendingQueue.isEmpty()) {
            synchronized (pendingQueue) {
                DownloadTask task = pendingQueue.remove(0);
                executeDownload(task);
            }
        } else {
            notifyIfQueueEmpty();
        }
    }

    public void pauseDownload(final DownloadTask download) {
        download.status = 1000;
        dbHelper.execSql("update downloads set status=? where id=?", String.valueOf(1000), String.valueOf(download.id));
        if (download.isParallel()) {
            PlaylistDownloader.getInstance().pause(download.url);
            if (parallelQueue.remove(download)) {
                notifyIfQueueEmpty();
            }
        } else if (currentDownload == download) {
            currentTask.cancel();
            currentTask = null;
            currentDownload = null;
            startNextPending();
        } else {
            pendingQueue.remove(download);
        }
        if (listener != null) {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPaused(download);
                    }
                }
            });
        }
    }

    public void deleteDownload(final DownloadTask download) {
        // The running download is cancelled before its row and file are removed, so the downloader
        // is stopped before its file is deleted.
        if (currentDownload == download) {
            currentTask.cancel();
            currentTask = null;
            currentDownload = null;
            startNextPending();
        }
        dbHelper.delete("downloads", "id=?", String.valueOf(download.id));

        if (download.isParallel()) {
            if (parallelQueue.remove(download)) {
                notifyIfQueueEmpty();
            }
            PlaylistDownloader.getInstance().delete(download.url, new DeleteCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                }
            });
        }

        if (download.filePath != null) {
            new File(download.filePath).delete();
        }
        // Completed tasks live only in completedDownloads; any other task sits in downloads and
        // possibly in pendingQueue.
        if (download.status == 1003) {
            completedDownloads.remove(download);
        } else {
            downloads.remove(download);
            pendingQueue.remove(download);
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void startDownload(final DownloadTask download) {
        // Parallel tasks start at once and may run alongside each other and alongside the single
        // plain download, so their status becomes 1002 without waiting for a callback.
        if (download.isParallel()) {
            download.status = 1002;
            if (listener != null) {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart(download);
                    }
                });
            }

            parallelQueue.add(download);
            PlaylistDownloader.getInstance().start(download.url);
        } else {
            executeDownload(download);
        }
    }

    /**
     * When the slot is taken, the task waits in pendingQueue; otherwise a FileDownloader is built
     * to write to filePath with the task's referer, and its callbacks update status, progress and
     * the slot.
     */
    public final void executeDownload(final DownloadTask download) {
        if (isBusy()) {
            pendingQueue.add(download);
        } else {
            currentDownload = download;
            currentTask = new FileDownloader(download.referer, download.url, new File(download.filePath));
            currentTask.setListener(new FileDownloader.DownloadListener() {
                @Override
                public void onStart() {
                    download.status = 1002;
                    if (listener != null) {
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onStart(download);
                            }
                        });
                    }
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onProgress(int progress) {
                    download.progress = progress;
                    if (listener != null) {
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(download);
                            }
                        });
                    }
                }

                @Override
                public void onComplete() {
                    // The slot is cleared before startNextPending, which otherwise would see a
                    // busy slot and queue the next task again.
                    currentTask = null;
                    currentDownload = null;
                    download.status = 1003;
                    // Writing status 1003 with the known length lets loadFromDatabase place the
                    // task among completed downloads on the next load.
                    persistDownload(download);

                    MainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            downloads.remove(download);
                            completedDownloads.add(0, download);

                            if (listener != null) {
                                listener.onFinished(download);
                            }
                        }
                    });
                    startNextPending();
                }

                @Override
                public void onError() {
                    // The 1004 status is not written to the table here, so on reload the row is
                    // treated like any other unfinished row and comes back paused.
                    download.status = 1004;

                    currentTask = null;
                    currentDownload = null;

                    if (listener != null) {
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(download);
                            }
                        });
                    }
                    startNextPending();
                }
            });
            currentTask.start();
        }
    }

    @Override
    public void onTaskError(MediaItem2 item, Throwable error) {
        // The item URL must equal the key stored by insertDownload exactly; the key comparison is
        // case-sensitive, unlike findByUrl.
        final DownloadTask download = this.downloadingByUrl.get(item.getUrl());
        download.status = 1004;
        // Unlike a plain download's error, a parallel error is written to the table.
        this.dbHelper.execSql("update downloads set status=? where id=?", new String[]{String.valueOf(1004), String.valueOf(download.id)});
        if (this.listener != null) {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    DownloadManager.this.listener.onError(download);
                }
            });
        }
    }

    @Override
    public void onTaskProgress(MediaItem2 item, long bytes, int segmentCount, int index) {
        super.onTaskProgress(item, bytes, segmentCount, index);
        final DownloadTask download = this.downloadingByUrl.get(item.getUrl());
        // Each positive bytes count is added to length. A listener event fires only when the whole
        // percent changes; 0.257 gives 25.
        if (bytes > 0) {
            download.length += bytes;
        }
        int progress = download.progress;
        int newProgress = (int) (item.getProgress() * 100.0f);
        if (progress != newProgress) {
            download.progress = newProgress;
            if (this.listener != null) {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        DownloadManager.this.listener.onProgress(download);
                    }
                });
            }
        }
    }

    @Override
    public void onTaskStart(MediaItem2 item) {
        super.onTaskStart(item);
    }

    @Override
    public void onTaskSuccess(MediaItem2 item) {
        final DownloadTask download = this.downloadingByUrl.get(item.getUrl());
        download.progress = 100;
        // On success, the total size replaces the byte count summed in onTaskProgress, and the
        // content type of the first segment, when there is one, replaces the stored type.
        download.length = item.getInfo().getTotalSize();
        download.status = 1003;
        download.filePath = item.getInfo().getFilePath();
        this.dbHelper.execSql("update downloads set file_path=?,status=?,length=? where id=?", new String[]{item.getInfo().getFilePath(), String.valueOf(1003), String.valueOf(download.length), String.valueOf(download.id)});
        if (item.getInfo().getSegments().size() > 0) {
            String type = item.getInfo().getSegments().get(0).getContentType();
            if (type != null) {
                this.dbHelper.execSql("update downloads set type=? where id=?", new String[]{type, String.valueOf(download.id)});
            }
        }
        // After removal, later callbacks for this URL find no task in the map.
        this.downloadingByUrl.remove(download.url);
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                DownloadManager.this.downloads.remove(download);
                DownloadManager.this.completedDownloads.add(0, download);
                if (DownloadManager.this.listener != null) {
                    DownloadManager.this.listener.onFinished(download);
                }
                // onQueueEmpty is only considered when this task was still in parallelQueue; a
                // task paused or deleted earlier has already left it.
                if (DownloadManager.this.parallelQueue.remove(download)) {
                    DownloadManager.this.notifyIfQueueEmpty();
                }
            }
        });
    }

    /**
     * Prepends, so the most recent addition shows first.
     */
    public final void insertDownload(DownloadTask download) {
        downloads.add(0, download);
        if (download.isParallel()) {
            downloadingByUrl.put(download.url, download);
        }
    }

    public final void notifyIfQueueEmpty() {
        if (listener != null && pendingQueue.isEmpty() && parallelQueue.isEmpty()) {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueueEmpty();
                }
            });
        }
    }

    /**
     * Loads only once; it also sets the download directory and registers this object with
     * PlaylistDownloader, so parallel callbacks start arriving only after the first load.
     */
    public final synchronized void ensureLoaded() {
        if (downloads == null) {
            synchronized (DownloadManager.this) {
                if (downloads == null) {
                    loadFromDatabase();

                    updateDownloadDir();
                    PlaylistDownloader.getInstance().setListener(this);
                }
            }
        }
    }

    /**
     * A changed, non-null directory is also pushed into PlaylistConfig so parallel tasks save to
     * the same place; a null result keeps the previous directory, and the method returns whether
     * any directory is known.
     */
    public boolean updateDownloadDir() {
        File dir = DownloadDirs.getDownloadDir(context);

        if (downloadDir == null || !downloadDir.equals(dir)) {
            if (dir != null) {
                PlaylistConfig.get(context).setSaveDir(dir.getAbsolutePath());
                downloadDir = dir;
            }
        }
        return downloadDir != null;
    }

    /**
     * A null type or a length of 0 or less is left out, so those columns keep their stored values.
     */
    public final void persistDownload(DownloadTask download) {
        ContentValues values = new ContentValues();
        String type = download.type;
        if (type != null) {
            values.put("type", type);
        }

        long bytes = download.length;
        if (bytes > 0) {
            values.put("length", bytes);
        }
        values.put("status", download.status);
        dbHelper.updateById("downloads", download.id, values);
    }

    /**
     * Returns the live list that the manager itself changes, so callers see later updates.
     */
    public List<DownloadTask> getDownloadList() {
        ensureLoaded();
        return downloads;
    }

    public List<DownloadTask> getCompletedList() {
        ensureLoaded();
        return completedDownloads;
    }

    /**
     * The manager posts every callback through MainThread.post.
     */
    public interface DownloadListener {
        void onStart(DownloadTask download);

        void onPaused(DownloadTask download);

        void onProgress(DownloadTask download);

        void onFinished(DownloadTask download);

        void onError(DownloadTask download);

        void onQueueEmpty();
    }
}
