/*
 * Tests the download manager against a local HTTP server that serves byte arrays from a shared
 * map, logs each request and can hold one file's response part-way. startMedia resets that shared
 * state, starts the server and returns the loaded manager singleton; stopMedia releases any held
 * response and stops the server. Each test queues tasks built the way the browser queues them,
 * then polls with await, which also runs main-looper callbacks. The tests check file contents,
 * stored rows, queue order and the server log after pause, resume, retry, restart and delete.
 * DownloadActivityTest imports these statics, so they must stay public.
 */
package app.download;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.bradatra.vd.AppTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import app.playlist.DeleteCallback;
import app.playlist.PlaylistDownloader;
import app.video.DownloadTask;

public class DownloadManagerTest extends AppTestBase {
    /**
     * Recreated on an ephemeral port by every startMedia, so base changes from test to test and
     * task URLs must be built after it.
     */
    public static HttpServer http;
    public static String base;
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** "path[ range][ referer]" per request */
    public static final List<String> log = new CopyOnWriteArrayList<>();
    /** Its rangeless request sends gateAt bytes, then waits for gate. */
    public static volatile String gated;
    /**
     * Byte offset where the held response stops; 0 makes the first request for that file send
     * headers and no body until gate opens.
     */
    public static volatile int gateAt;
    /**
     * A fresh one-shot latch per startMedia; stopMedia counts it down so a held server thread can
     * finish before shutdown.
     */
    public static volatile CountDownLatch gate;
    /**
     * 3000 frames of 64 bytes, 192000 bytes, so a hold at 64000 is 33 % and one at 48000 is 25 %.
     */
    public static final byte[] CLIP = adts(3000);
    DownloadManager m;

    /** ADTS audio frames: an mp4-named file ExoPlayer can parse without codecs. */
    public static byte[] adts(int frames) {
        // Each frame is 64 bytes: a 7-byte header copied in and zeros after it.
        byte[] b = new byte[frames * 64];
        for (int i = 0; i < b.length; i += 64) {
            System.arraycopy(new byte[]{-1, -15, 0x50, -128, 8, 0x1F, -4}, 0, b, i, 7);
        }
        return b;
    }

    public static DownloadManager startMedia() throws Exception {
        // Clearing the shared state here keeps one test's files, log or hold from leaking into the
        // next.
        files.clear();
        log.clear();
        gated = null;
        gate = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; the cached pool lets a held response wait
        // without blocking other requests.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", DownloadManagerTest::serve);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        files.put("/v/clip.mp4", CLIP);
        // The master lists two variants with BANDWIDTH 9000 and 80000; the HLS test's log expects
        // only hi/media.m3u8, the higher one, to be fetched.
        files.put("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=9000\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=80000\nhi/media.m3u8\n".getBytes());
        // The three segment URIs are relative (a.aac against hi/ gives /hls/hi/a.aac),
        // root-relative (/hls/b.aac) and absolute (base + /c.aac), so each form of resolution is
        // exercised.
        files.put("/hls/hi/media.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXTINF:2.3,\na.aac\n#EXTINF:2.3,\n/hls/b.aac\n#EXTINF:2.3,\n" + base + "/c.aac\n").getBytes());
        // Each segment is adts(100), 6400 bytes; three of them make the 19200 the HLS test expects
        // as the task length.
        for (String p : new String[]{"/hls/hi/a.aac", "/hls/b.aac", "/c.aac"}) files.put(p, adts(100));
        DownloadManager d = DownloadManager.getInstance();
        // The manager is a singleton, so it must load from the database before tests compare its
        // lists.
        d.ensureLoaded();
        return d;
    }

    public static void stopMedia() {
        gate.countDown();
        http.stop(0);
    }

    static void serve(HttpExchange ex) {
        String p = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range"), ref = ex.getRequestHeaders().getFirst("Referer");
        log.add((p + " " + range + " " + ref).replace(" null", ""));
        byte[] b = files.get(p);
        // Every non-digit is stripped, so "bytes=64000-" gives 64000; with no Range header the
        // whole file is sent from 0.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        // Only a rangeless request for the gated path is cut; a resume with Range gets the rest at
        // once.
        int cut = p.equals(gated) && from == 0 ? gateAt : b == null ? 0 : b.length;
        try (OutputStream o = ex.getResponseBody()) {
            if (b == null) {
                // A missing file answers 404 with no body, which the tests treat as a failed
                // download (status 1004).
                ex.sendResponseHeaders(404, -1);
                return;
            }
            if (p.endsWith(".aac")) ex.getResponseHeaders().add("Content-Type", "audio/aac");
            if (from > 0) ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
            // The declared length is the full remaining size even when the body is held, so the
            // client keeps waiting for the rest instead of seeing a short response.
            ex.sendResponseHeaders(from > 0 ? 206 : 200, b.length - from);
            o.write(b, from, cut - from);
            // Flushing sends the first part before the wait, so the client can write it to disk
            // and report progress.
            o.flush();
            // The 10 s limit bounds the wait if a test never opens the gate.
            if (cut < b.length) gate.await(10, TimeUnit.SECONDS);
            o.write(b, cut, b.length - cut);
        } catch (Exception ignored) { }
    }

    /** As the browser queues it: address, content type, name, length. */
    public static DownloadTask task(String path, String name) {
        DownloadTask t = new DownloadTask();
        // An address containing ".m3u8" is queued as a playlist with length 0; any other gets the
        // served file's size, or 0 when the map has no such file.
        boolean hls = path.contains(".m3u8");
        t.url = base + path;
        t.type = hls ? "application/x-mpegurl" : "video/mp4";
        t.name = name;
        t.length = hls ? 0 : files.getOrDefault(path, new byte[0]).length;
        return t;
    }

    /** Waits up to 10 s, running main-looper callbacks meanwhile. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of at least 10 ms make roughly the 10 s limit; the loop stops early once the
        // condition holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // One last idle runs callbacks posted after the final check, then the assertion fails the
        // test on timeout.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertTrue(done.getAsBoolean());
    }

    /** Returns once PlaylistDownloader's worker has done its current work. */
    static void drainWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // "drain:" is a throwaway key; only onSuccess counts the latch down, so a failed or
        // unanswered delete fails the assertion after 10 s.
        PlaylistDownloader.getInstance().delete("drain:", new DeleteCallback() {
            public void onStart() { }
            public void onSuccess() { done.countDown(); }
            public void onFailure() { }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static String stored(long id, String column) {
        // Returns the column as text (status 1003 reads as "1003") and null when no row has that
        // id.
        try (Cursor c = DownloadDbHelper.getInstance().getReadableDatabase().rawQuery("select " + column + " from downloads where id=?", new String[]{"" + id})) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    @Before
    public void up() throws Exception {
        m = startMedia();
    }

    @After
    public void down() {
        stopMedia();
    }

    @Test
    public void singleFileDownloadsPausesResumesFinishesAndRetries() throws Exception {
        // Holding clip at 64000 of 192000 bytes leaves it running at 33 % while b waits behind it.
        gated = "/v/clip.mp4";
        gateAt = 64000;
        files.put("/x/second.mp4", adts(10));
        DownloadTask a = task("/v/clip.mp4", "clip"), b = task("/x/second.mp4", "second"), c = task("/x/late.mp4", "late");
        a.referer = "http://site.test/page";
        m.addNewDownload(a);
        m.addNewDownload(b);
        // The condition needs both the reported progress and the bytes already on disk.
        await(() -> a.progress == 33 && new File(a.filePath).length() == 64000);
        assertEquals(1002, a.status);
        // Only one download runs at a time, so the second task stays queued while the first is
        // held.
        assertEquals(Arrays.asList(b), m.pendingQueue);
        // Pausing lets the queued task run to completion while the partial file stays at 64000
        // bytes.
        m.pauseDownload(a);
        await(() -> m.getCompletedList().contains(b));
        assertEquals(1000, a.status);
        assertEquals(64000, new File(a.filePath).length());
        m.startDownload(a);
        await(() -> m.getCompletedList().contains(a));
        assertArrayEquals(CLIP, Files.readAllBytes(new File(a.filePath).toPath()));
        // The resume asks for the remaining bytes with a Range and carries the task's referer.
        assertTrue(log.contains("/v/clip.mp4 bytes=64000- http://site.test/page"));
        assertEquals(Arrays.asList(1003, "1003"), Arrays.asList(a.status, stored(a.id, "status")));
        // A completed task leaves the download list and appears only in the completed list.
        assertTrue(m.getDownloadList().isEmpty());
        m.addNewDownload(c);
        // late.mp4 is not served, so the first attempt gets 404 and fails; serving it and starting
        // again retries the same task.
        await(() -> c.status == 1004);
        files.put("/x/late.mp4", adts(10));
        m.startDownload(c);
        await(() -> m.getCompletedList().contains(c));
    }

    @Test
    public void hlsDownloadPicksVariantPausesResumesAndDeletes() throws Exception {
        gated = "/hls/b.aac";
        // Holding b.aac at offset 0 stops the download after the first of three segments, 33 %.
        gateAt = 0;
        DownloadTask t = task("/hls/master.m3u8", "show");
        m.addNewDownload(t);
        await(() -> t.progress == 33);
        m.pauseDownload(t);
        // Opening the gate after pausing lets the held segment's response end so the worker can
        // stop.
        gate.countDown();
        drainWorker();
        assertEquals(1000, t.status);
        m.startDownload(t);
        await(() -> m.getCompletedList().contains(t));
        File dir = PlaylistDownloader.getInstance().folderOf(t.url);
        // The finished task points at a rewritten local index.m3u8, 100 %, with length 19200, the
        // three 6400-byte segments.
        assertEquals(Arrays.asList(new File(dir, "index.m3u8").getPath(), 100, 19200L), Arrays.asList(t.filePath, t.progress, t.length));
        assertEquals(t.filePath, stored(t.id, "file_path"));
        // The local playlist keeps the target duration and durations, names segments seg0 to seg2
        // in order and ends with ENDLIST.
        assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXTINF:2.3,\nseg0.aac\n#EXTINF:2.3,\nseg1.aac\n#EXTINF:2.3,\nseg2.aac\n#EXT-X-ENDLIST\n",
                new String(Files.readAllBytes(new File(t.filePath).toPath())));
        // After resuming, both playlists are fetched again but only /c.aac of the segments, so
        // a.aac and b.aac on disk are reused.
        assertEquals(Arrays.asList("/hls/master.m3u8", "/hls/hi/media.m3u8", "/hls/hi/a.aac", "/hls/b.aac",
                "/hls/master.m3u8", "/hls/hi/media.m3u8", "/c.aac"), log);
        m.deleteDownload(t);
        drainWorker();
        // Deleting an HLS task removes its whole folder as well as the row and list entry.
        assertFalse(dir.exists());
        assertEquals(Arrays.asList(false, null), Arrays.asList(m.getCompletedList().contains(t), stored(t.id, "id")));
    }

    @Test
    public void restartReloadsTasksPausedWithProgressFromDisk() throws Exception {
        gated = "/v/clip.mp4";
        // 48000 of 192000 bytes is the 25 % the reloaded task must report.
        gateAt = 48000;
        DownloadTask a = task("/v/clip.mp4", "clip"), h = task("/hls/master.m3u8", "show");
        m.addNewDownload(h);
        await(() -> m.getCompletedList().contains(h));
        m.addNewDownload(a);
        await(() -> new File(a.filePath).length() == 48000);
        // A second manager built on the same application reads the rows written by the first.
        DownloadManager r = new DownloadManager(RuntimeEnvironment.getApplication());
        DownloadTask a2 = r.getDownloadList().get(0), h2 = r.getCompletedList().get(0);
        // Status, progress and downloadedBytes come back as the expected 1000, 25 and 48000
        // although the first task is still running.
        assertEquals(Arrays.asList(a.url, 1000, 25, 48000L, a.filePath), Arrays.asList(a2.url, a2.status, a2.progress, a2.downloadedBytes, a2.filePath));
        assertEquals(Arrays.asList(h.url, 1003, h.filePath), Arrays.asList(h2.url, h2.status, h2.filePath));
        // the row's type is now the first segment's, yet the reloaded task is still HLS
        assertEquals("audio/aac", h2.type);
        assertTrue(h2.isHls());
        File dir = PlaylistDownloader.getInstance().folderOf(h.url);
        r.deleteDownload(h2);
        drainWorker();
        assertFalse(dir.exists());
        m.pauseDownload(a);
    }

    @Test
    public void namesPathsDuplicatesAndQueueOrder() throws Exception {
        gated = "/v/clip.mp4";
        gateAt = 0;
        // a has no name, b's name holds a slash and c's file is not served; gateAt 0 keeps a
        // running with no bytes.
        DownloadTask a = task("/v/clip.mp4", null), b = task("/v/noext", "a/b"), c = task("/v/third", "third");
        // Creating a_b.mp4 beforehand forces b onto a different file name.
        assertTrue(new File(m.downloadDir, "a_b.mp4").createNewFile());
        for (DownloadTask t : new DownloadTask[]{a, b, c}) m.addNewDownload(t);
        await(() -> m.currentDownload == a);
        // Same address in other letter case; the list and log checks below show it is neither
        // added nor fetched.
        m.addNewDownload(task("/V/CLIP.MP4", "dup"));
        ShadowLooper.idleMainLooper();
        // With no name the file name comes from the URL's last segment, "clip.mp4", and still gets
        // the ".mp4" extension.
        assertEquals(new File(m.downloadDir, "clip.mp4.mp4").getPath(), a.filePath);
        // The slash becomes "_" and, as a_b.mp4 exists, 13 digits are appended before the
        // extension.
        assertTrue(b.filePath, b.filePath.matches(".*/a_b\\d{13}\\.mp4"));
        // The download list shows newest first while pendingQueue keeps the order tasks were
        // added.
        assertEquals(Arrays.asList(c, b, a), m.getDownloadList());
        assertEquals(Arrays.asList(b, c), m.pendingQueue);
        gate.countDown();
        // /v/noext and /v/third are not served, so both fail once the gate frees the queue.
        await(() -> c.status == 1004 && b.status == 1004);
        assertEquals(Arrays.asList("/v/clip.mp4", "/v/noext", "/v/third"), log);
    }

    @Test
    public void listsWaitWhileAnotherThreadLoadsThem() throws Exception {
        // This manager has not loaded yet; the row it will read is written through m below.
        DownloadManager r = new DownloadManager(RuntimeEnvironment.getApplication());
        m.addNewDownload(task("/x/absent.mp4", "absent"));
        ShadowLooper.idleMainLooper();
        List<Integer> seen = new CopyOnWriteArrayList<>();
        Thread loader = new Thread(r::ensureLoaded), reader = new Thread(() -> seen.add(r.getDownloadList().size()));
        // the helper's lock holds the loader inside loadFromDatabase
        synchronized (DownloadDbHelper.getInstance()) {
            // The loader blocks on the helper's lock, so loading has begun but cannot finish while
            // this block runs.
            loader.start();
            while (loader.getState() != Thread.State.BLOCKED) Thread.sleep(5);
            reader.start();
            // The reader gets up to 500 ms while loading is held; the final check shows it waited
            // and saw the one row instead of an empty list.
            reader.join(500);
        }
        loader.join();
        reader.join();
        assertEquals(Arrays.asList(1), seen);
    }

    @Test
    public void badPlaylistsFail() throws Exception {
        // An HTML page, a variant tag with no URI line, a playlist with no segments, and below an
        // address that is not served.
        files.put("/p/page.m3u8", "<html></html>".getBytes());
        files.put("/p/novariant.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n".getBytes());
        files.put("/p/nosegments.m3u8", "#EXTM3U\n#EXT-X-ENDLIST\n".getBytes());
        for (String p : new String[]{"/p/page.m3u8", "/p/novariant.m3u8", "/p/nosegments.m3u8", "/p/gone.m3u8"}) {
            m.addNewDownload(task(p, null));
        }
        await(() -> m.getDownloadList().size() == 4 && m.getDownloadList().stream().allMatch(t -> t.status == 1004));
    }
}
