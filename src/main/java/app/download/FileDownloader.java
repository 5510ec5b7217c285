package app.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one url into a file on its own thread. An existing partial file is resumed with a
 * Range request (a 200 answer restarts it from scratch). Exactly one of onComplete, onError and
 * onCancel ends a run; all callbacks come on the download thread. Set the listener before start.
 */
public class FileDownloader implements Runnable {
    public final String referer;
    public final String url;
    public final File file;
    public DownloadListener listener;
    private volatile boolean cancelled;
    private volatile HttpURLConnection conn;

    public FileDownloader(String referer, String url, File file) {
        this.referer = referer;
        this.url = url;
        this.file = file;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void start() {
        new Thread(this, "FileDownloader").start();
    }

    /** Returns at once; nothing read after it is written, and the partial file stays for a resume. */
    public void cancel() {
        cancelled = true;
        HttpURLConnection c = conn;
        if (c != null) {
            // disconnect waits for a read in progress (a stalled server), so not on the caller's thread
            new Thread(c::disconnect, "FileDownloader-cancel").start();
        }
    }

    @Override
    public void run() {
        if (cancelled) {
            listener.onCancel();
            return;
        }
        listener.onStart();
        boolean done = false;
        try {
            done = download();
        } catch (Exception e) {
            // a cancel closes the connection, so its exception is no error
        } finally {
            HttpURLConnection c = conn;
            if (c != null) c.disconnect();
        }
        if (cancelled) {
            listener.onCancel();
        } else if (done) {
            listener.onComplete();
        } else {
            listener.onError();
        }
    }

    private boolean download() throws IOException {
        long have = file.isFile() ? file.length() : 0;
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        conn = c;
        if (cancelled) return false;
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        if (referer != null) c.setRequestProperty("Referer", referer);
        if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
        int code = c.getResponseCode();
        String range = c.getHeaderField("Content-Range");
        if (code == 416 && have > 0) {
            // the partial file is already whole: "bytes */<total>"
            return range != null && range.endsWith("/" + have);
        }
        if (code == HttpURLConnection.HTTP_OK) {
            have = 0;
        } else if (code != HttpURLConnection.HTTP_PARTIAL || range == null || !range.startsWith("bytes " + have + "-")) {
            return false;
        }
        long length = c.getContentLengthLong();
        long total = length < 0 ? -1 : have + length;
        int lastPercent = -1;
        if (cancelled) return false;
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file, have > 0)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while (!cancelled && (n = in.read(buf)) != -1 && !cancelled) {
                out.write(buf, 0, n);
                have += n;
                if (total > 0) {
                    int percent = (int) (have * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(percent);
                    }
                }
            }
        }
        return !cancelled && (total < 0 || have >= total);
    }

    public interface DownloadListener {
        void onStart();

        void onCancel();

        void onProgress(int percent);

        void onComplete();

        void onError();
    }
}
