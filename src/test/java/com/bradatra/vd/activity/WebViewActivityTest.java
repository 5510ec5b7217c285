/*
 * Robolectric tests for WebViewActivity that call its WebView and chrome client callbacks directly
 * instead of loading real pages. Each test has its own loopback HttpServer that answers the
 * activity's header probes with chosen types, lengths and redirects, and the hits map records
 * every probed path. The helpers follow one order: open starts the activity with its URL in the
 * "u" extra, page reports a page start and title, and load or sniff feed resource URLs, with sniff
 * then polling until mediaList reaches the expected size. Dialogs are looked up by fragment tag
 * after settle().
 */
package com.bradatra.vd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradatra.vd.AppTestBase;
import com.bradatra.vd.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.bookmark.BookmarkDao;
import app.dialog.AddBookmarkDialog;
import app.dialog.MediaListDialog;
import app.dialog.PermissionDialog;
import app.dialog.VideoNotFoundDialog;
import app.download.AppPrefs;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.video.DownloadTask;
import app.video.VideoLink;

public class WebViewActivityTest extends AppTestBase {
    /**
     * The tests deny or grant this permission on the application shadow to choose whether a
     * download first shows the permission dialog.
     */
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    HttpServer media;
    String base;
    /**
     * The server's handler thread writes these counts while the test thread reads them, so the map
     * must allow concurrent access.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();

    /** Serves resource headers by path: /r/ redirects, "raw" has no type, .m3u8 no length. */
    @Before
    public void startMedia() throws Exception {
        // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
        media = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        media.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            hits.merge(p, 1, Integer::sum);
            // Any /r/ path answers 302 to /v/moved.mp4, and a length of -1 means no body;
            // sniffingRules expects the media link to carry the final URL.
            if (p.startsWith("/r/")) {
                ex.getResponseHeaders().set("Location", "/v/moved.mp4");
                ex.sendResponseHeaders(302, -1);
            } else {
                // The content type comes from the extension, with "Video/MP4" as the default; for
                // example /v/clip.mp4 gets "Video/MP4", which the tests expect to see listed as
                // "video/mp4".
                String type = p.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : p.endsWith(".mp3") ? "audio/mpeg"
                        : p.endsWith(".m4s") ? "video/mp2t" : p.endsWith(".cgi") ? "text/html" : "Video/MP4";
                // Paths containing "raw" get no Content-Type, so a listed /v/raw.mp4 still shows
                // "video/mp4" without one from the server.
                if (!p.contains("raw")) ex.getResponseHeaders().set("Content-Type", type);
                // An .m3u8 body has length 0, which makes HttpServer use chunked encoding with no
                // Content-Length, and the list then shows fileSize -1; every other path sends 2048
                // bytes.
                byte[] body = new byte[p.endsWith(".m3u8") ? 0 : 2048];
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        media.start();
        base = "http://127.0.0.1:" + media.getAddress().getPort();
    }

    @After
    public void stopMedia() {
        // A delay of 0 stops the server without waiting for open exchanges.
        media.stop(0);
    }

    WebViewActivity open(String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("u", url);
        return Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
    }

    static WebViewClient client(WebViewActivity a) {
        // This is the client the activity installed on its WebView, so the tests can raise page
        // events on it directly.
        return shadowOf(a.webView).getWebViewClient();
    }

    /** Opens a page that starts loading and gets the title "Clip", as the engine reports it. */
    WebViewActivity page(boolean accepted) {
        // With accepted set to false, resources are not probed at all (see the end of
        // sniffingRules).
        AppPrefs.setAccepted(accepted);
        WebViewActivity a = open(base + "/page.html");
        // A page start resets the per-page media state; sniffingRules shows the count text cleared
        // and resources probed again.
        client(a).onPageStarted(a.webView, base + "/page.html", null);
        // Media names are taken from this title, for example "Clip" for /v/clip.mp4.
        shadowOf(a.webView).getWebChromeClient().onReceivedTitle(a.webView, "Clip");
        return a;
    }

    void load(WebViewActivity a, String... paths) {
        for (String p : paths) client(a).onLoadResource(a.webView, base + p);
    }

    void sniff(WebViewActivity a, String path, int count) throws Exception {
        load(a, path);
        // Probes finish asynchronously, so the test polls for the list size instead of checking it
        // at once.
        waitFor(() -> a.mediaList.size() == count);
    }

    static void waitFor(BooleanSupplier c) throws Exception {
        // It checks up to 100 times, 100 ms apart (about 10 s), and fails if the condition still
        // does not hold.
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) {
            settle();
            Thread.sleep(100);
        }
        assertTrue(c.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    static <T> T dialog(WebViewActivity a, String tag) {
        settle();
        // Gives null when no fragment has the tag, which the tests use to check that a dialog has
        // been dismissed.
        return (T) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static View row(MediaListDialog d, int i) {
        RecyclerView rv = d.getView().findViewById(R.id.recycleView);
        // A RecyclerView has no child rows until it is measured and laid out, so an exact
        // 1000×1000 pass creates them; i is a child index among the rows laid out.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        rv.measure(spec, spec);
        rv.layout(0, 0, 1000, 1000);
        return rv.getChildAt(i);
    }

    static String started(Activity a) {
        // Consumes the next recorded start intent, so each call sees a different one.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Downloads handed to the manager: listed, or already finished from the local server. */
    static int queued() {
        // Sums both lists, because a download from the local server may already be complete by the
        // time it is counted.
        return DownloadManager.getInstance().getDownloadList().size() + DownloadManager.getInstance().getCompletedList().size();
    }

    static void assertFinished(WebViewActivity a, String url) {
        // Leaving the activity always finishes it with RESULT_CANCELED and the WebView's current
        // URL in "u".
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(url, shadowOf(a).getResultIntent().getStringExtra("u"));
    }

    @Test
    public void pageControls() {
        String p1 = base + "/a.html", p2 = base + "/b.html";
        WebViewActivity a = open(p1);
        // At 30 the progress bar shows that value; at 100 it is hidden and reset to 0.
        shadowOf(a.webView).getWebChromeClient().onProgressChanged(a.webView, 30);
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        assertEquals(30, a.progressBar.getProgress());
        shadowOf(a.webView).getWebChromeClient().onProgressChanged(a.webView, 100);
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertEquals(0, a.progressBar.getProgress());
        a.reloadButton.performClick();
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
        a.downloadListButton.performClick();
        assertEquals(DownloadActivity.class.getName(), started(a));

        // With two history entries the first back goes to p1, and the second, having nothing
        // earlier, finishes the activity.
        shadowOf(a.webView).pushEntryToHistory(p1);
        shadowOf(a.webView).pushEntryToHistory(p2);
        a.backButton.performClick();
        assertEquals(p1, a.webView.getUrl());
        assertFalse(a.isFinishing());
        a.backButton.performClick();
        assertFinished(a, p1);

        WebViewActivity b = open(p1);
        // Home finishes the activity at once, with whatever URL is current (p2 here) and without
        // going back.
        shadowOf(b.webView).pushEntryToHistory(p2);
        b.homeButton.performClick();
        assertFinished(b, p2);
    }

    @Test
    public void sniffingReportsMediaOfThePage() throws Exception {
        WebViewActivity a = page(true);
        sniff(a, "/v/clip.mp4", 1);
        sniff(a, "/v/song.mp3", 2);
        sniff(a, "/v/list.m3u8", 3);
        assertEquals("3", a.mediaCountText.getText().toString());
        assertEquals(1f, a.downloadButtonContainer.getAlpha(), 0);
        // The expected order is m3u8, mp4, mp3, not the order in which they were sniffed; the mp3
        // keeps its file name "song" instead of the title.
        VideoLink hls = a.mediaList.get(0), clip = a.mediaList.get(1), song = a.mediaList.get(2);
        assertEquals("Clip21", hls.name);
        assertEquals("application/vnd.apple.mpegurl", hls.contentType);
        assertEquals("Clip", clip.name);
        assertEquals("video/mp4", clip.contentType);
        assertEquals(base + "/v/clip.mp4", clip.url);
        assertEquals(2048, clip.fileSize);
        assertEquals("song", song.name);
        assertEquals("audio/mpeg", song.contentType);
    }

    @Test
    public void sniffingRules() throws Exception {
        WebViewActivity a = page(true);
        // The png, the youtube.com path and the extensionless /v/stream are never requested, and
        // the .cgi and .m4s are probed but not listed; the assertion on hits below proves both.
        load(a, "/v/pic.png", "/youtube.com/a.mp4", "/v/stream", "/v/page.cgi", "/v/seg.m4s");
        sniff(a, "/v/raw.mp4", 1);
        assertEquals(Set.of("/v/page.cgi", "/v/seg.m4s", "/v/raw.mp4"), hits.keySet());
        assertEquals("video/mp4", a.mediaList.get(0).contentType);
        // The redirected resource is listed under the URL it moved to, ahead of the earlier entry.
        sniff(a, "/r/old.mp4", 2);
        assertEquals(base + "/v/moved.mp4", a.mediaList.get(0).url);
        sniff(a, "/v/list.m3u8", 3);
        assertEquals(-1, a.mediaList.get(0).fileSize);
        // once per page: the same resource is not probed again, a new page probes it again
        load(a, "/v/raw.mp4");
        settle();
        assertEquals(1, (int) hits.get("/v/raw.mp4"));
        assertEquals(3, a.mediaList.size());
        // On a new page the count text is empty and raw.mp4 is probed again, so the list starts
        // over at 1.
        client(a).onPageStarted(a.webView, base + "/next.html", null);
        assertEquals("", a.mediaCountText.getText().toString());
        sniff(a, "/v/raw.mp4", 1);

        // A youtube host hides the download button and shows the no_yt toast.
        client(a).onPageStarted(a.webView, "https://m.youtube.com/watch", null);
        assertEquals(View.GONE, a.downloadButtonContainer.getVisibility());
        assertEquals(a.getString(R.string.no_yt), ShadowToast.getTextOfLatestToast());
        // Without acceptance the clip on the next page is never requested, so it has no entry in
        // hits.
        AppPrefs.setAccepted(false);
        client(a).onPageStarted(a.webView, base + "/third.html", null);
        load(a, "/v/clip.mp4");
        settle();
        assertNull(hits.get("/v/clip.mp4"));
    }

    @Test
    public void mediaListDownloadAsksPermissionThenQueues() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
        WebViewActivity a = page(true);
        sniff(a, "/v/clip.mp4", 1);
        sniff(a, "/v/list.m3u8", 2);
        a.downloadButtonContainer.performClick();
        MediaListDialog d = dialog(a, "mediaListDialog");
        View hls = row(d, 0), clip = row(d, 1);
        // The m3u8 row hides imageView8 and shows the ic_mpeg icon, while the mp4 row shows the
        // formatted 2048 bytes; clicking imageView8 starts PlayerActivity with the link in "url".
        assertEquals(View.GONE, hls.findViewById(R.id.imageView8).getVisibility());
        assertEquals(R.drawable.ic_mpeg, shadowOf(((ImageView) hls.findViewById(R.id.imageView5)).getDrawable()).getCreatedFromResId());
        assertEquals(DownloadUtils.formatFileSize(2048), ((TextView) clip.findViewById(R.id.textView9)).getText().toString());
        String url = base + "/v/clip.mp4";
        clip.findViewById(R.id.imageView8).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(url, play.getStringExtra("url"));

        clip.findViewById(R.id.imageView6).performClick();
        PermissionDialog p = dialog(a, "permissionDialog");
        // Nothing is queued while the permission dialog is open; the dialog's button requests the
        // permission with code 500.
        assertEquals(0, queued());
        p.getView().findViewById(R.id.button).performClick();
        assertEquals(500, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // The grant is passed to the activity under the same code 500, and that queues the
        // download with the link's url, type, name and length.
        a.onRequestPermissionsResult(500, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        DownloadTask t = DownloadManager.getInstance().findByUrl(url);
        assertEquals(url, t.url);
        assertEquals("video/mp4", t.type);
        assertEquals("Clip", t.name);
        assertEquals(2048, t.length);
        // The queued row is removed from the dialog, and DownloadActivity is then opened.
        assertEquals(1, d.adapter.getItemCount());
        assertEquals(DownloadActivity.class.getName(), started(a));
    }

    @Test
    public void downloadRuleFreeHostThenDailyTrialsThenPurchase() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        WebViewActivity a = open(base + "/page.html");
        // The links go straight into mediaList, and every download is clicked on row 0: each
        // queued row is removed, so row 0 is always the next link.
        for (String p : new String[]{"/facebook.com/f.mp4", "/v/1.mp4", "/v/2.mp4", "/v/3.mp4", "/v/4.mp4"}) {
            VideoLink l = new VideoLink();
            l.contentType = "video/mp4";
            l.url = base + p;
            a.mediaList.add(l);
        }
        a.downloadButtonContainer.performClick();
        MediaListDialog d = dialog(a, "mediaListDialog");
        // The "trials" value expected after each click: the facebook.com path queues without
        // raising it, then it reads 1, 2 and back to 0.
        int[] trials = {0, 1, 2, 0};
        for (int i = 0; i < 4; i++) {
            row(d, 0).findViewById(R.id.imageView6).performClick();
            settle();
            assertEquals(i + 1, queued());
            assertEquals(trials[i], AppPrefs.getPrefs().getInt("trials", 0));
        }
        assertFalse(AppPrefs.isNewDay());
        // The fifth download is refused: a purchase dialog opens, nothing more is queued, and the
        // row stays listed.
        row(d, 0).findViewById(R.id.imageView6).performClick();
        assertNotNull(dialog(a, "purchaseDialog"));
        assertEquals(4, queued());
        assertEquals(1, d.adapter.getItemCount());
    }

    @Test
    public void nothingFoundOffersReportingTheSite() {
        String url = base + "/page.html";
        WebViewActivity a = open(url);
        // With no media found, the button opens VideoNotFoundDialog; a report on the http page
        // succeeds, one on about:blank fails, and only the first URL is recorded under kind
        // "report".
        report(a);
        assertEquals(a.getString(R.string.report_success), ShadowToast.getTextOfLatestToast());
        a.webView.loadUrl("about:blank");
        report(a);
        assertEquals(a.getString(R.string.report_failed), ShadowToast.getTextOfLatestToast());
        List<Object> reported = server.records.stream().filter(r -> "report".equals(r.get("kind")))
                .map(r -> r.get("u")).collect(Collectors.toList());
        assertEquals(List.of(url), reported);
    }

    void report(WebViewActivity a) {
        a.downloadButtonContainer.performClick();
        VideoNotFoundDialog d = dialog(a, "videoNotFoundDialog");
        d.getView().findViewById(R.id.button9).performClick();
        settle();
        // Clicking button9 dismisses the dialog whether or not the report succeeds.
        assertNull(dialog(a, "videoNotFoundDialog"));
    }

    @Test
    public void addBookmarkFromThePage() {
        String url = base + "/page.html";
        WebViewActivity a = open(url);
        a.addBookmarkButton.performClick();
        // The dialog opens with the page's title and URL filled in; button2 stores the URL through
        // BookmarkDao, sets result code 100 and dismisses the dialog.
        AddBookmarkDialog d = dialog(a, "createBookmarkDialog");
        assertEquals(a.webView.getTitle(), d.nameEdit.getText().toString());
        assertEquals(url, d.urlEdit.getText().toString());
        d.getView().findViewById(R.id.button2).performClick();
        settle();
        assertTrue(new BookmarkDao().containsUrl(url));
        assertEquals(100, shadowOf(a).getResultCode());
        assertNull(dialog(a, "createBookmarkDialog"));
    }
}
