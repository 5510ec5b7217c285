/*
 * Loads pages in a WebView, shows their load progress in a progress bar, and watches each resource
 * the page requests for audio or video. Resources whose extension passes a filter go through
 * sniffedUrls, so each url is handled once. Each new one is handed to fetchMediaInfo, which reads
 * its headers on a background thread and then, on the main thread, reports it through
 * Callback.onMediaFound if its content type marks it as media. sniffedUrls is emptied at every
 * page start, so this de-duplication holds only within one page. markHistoryPending makes the next
 * finished page clear the WebView's back history.
 */
package app.download;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.video.VideoLink;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

public class BrowserController {
    /**
     * Set by markHistoryPending and consumed by the next onPageFinished, which resets it after
     * clearing history.
     */
    private boolean historyPending;
    private WebView webView;
    private ProgressBar progressBar;
    private String userAgent;
    /**
     * Urls already handled on the current page, including the final url a request resolved to;
     * cleared in onPageStarted.
     */
    private HashSet<String> sniffedUrls;
    /**
     * May be null; every callback checks it before use.
     */
    private Callback listener;

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public void markHistoryPending(){
        historyPending = true;
    }

    public interface Callback{
        void onPageStarted(String url);
        void onReceivedTitle(String title);
        void onPageFinished();
        void onMediaFound(VideoLink link);
    }

    public BrowserController(WebView webView, ProgressBar progressBar) {
        this.webView = webView;
        this.progressBar = progressBar;
        sniffedUrls = new HashSet<>();
        initWebView();
    }

    private void initWebView(){
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(true);
        }
        // The WebView's default user agent string is sent with every header request made in
        // fetchMediaInfo.
        userAgent = settings.getUserAgentString();
        if (AppPrefs.getUserAgent() == null){
            AppPrefs.setUserAgent(userAgent);
        }
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onLoadResource(WebView view, String url) {
                if (!AppPrefs.isAccepted()){
                    return;
                }
                if (url.contains("youtube.com")){
                    return;
                }

                try {
                    String extension = UrlUtils.getExtension(url);
                    if (extension != null){
                        // The extension is tested with contains against one pipe-joined string, so
                        // it passes only if it appears nowhere in that text. For example, "mp4"
                        // passes, while "ts" and any fragment such as "on" (inside "json") are
                        // skipped.
                        if (!"html|js|css|json|svg|woff2|jpg|php|jsp|apkjpeg|png|gif|bmp|webp|ts|ico".contains(extension)){
                            // HashSet.add returns false for a url seen before on this page, so
                            // each resource is fetched at most once per page.
                            if (sniffedUrls.add(url)){
                                VideoLink link = new VideoLink();
                                link.name = UrlUtils.getFileName(url);
                                link.url = url;
                                // The page url is read here, on the main thread, before the
                                // background request starts.
                                String referer = view.getUrl();
                                fetchMediaInfo(referer,link, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (link.contentType != null){
                                            link.contentType = link.contentType.toLowerCase();
                                            // video/mpegurl types count unless they are mp2t segments; audio always counts
                                            boolean isMedia =((link.contentType.startsWith("video/") ||
                                                     link.contentType.contains("mpegurl")) && !link.contentType.contains("mp2t") ||
                                                      link.contentType.startsWith("audio") );
                                            if (isMedia){
                                                // link.url may now be a redirect target, so that
                                                // address is also marked as seen and won't be
                                                // fetched again on this page.
                                                sniffedUrls.add(link.url);
                                                if (listener != null){
                                                    listener.onMediaFound(link);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }catch (Exception e){
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any url not starting with "http" is swallowed, meaning the WebView does not load
                // it; http and https urls load in place.
                if (!url.startsWith("http")){
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // clearHistory runs after the page finishes, so the back list starts from the page
                // that was just loaded.
                if (historyPending){
                    historyPending = false;
                    webView.clearHistory();
                }
                if (listener != null){
                    listener.onPageFinished();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Starting a new page resets de-duplication, so a resource seen on an earlier page
                // is checked again.
                sniffedUrls.clear();
                if (listener != null){
                    listener.onPageStarted(url);
                }
                super.onPageStarted(view, url, favicon);
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is shown whenever loading is under 100. At 100 it is hidden and reset to
                // 0, so the next load starts from an empty bar.
                if (newProgress < 100 && progressBar.getVisibility() == View.GONE){
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                if (newProgress == 100){
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(0);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (listener != null){
                    listener.onReceivedTitle(title);
                }
            }
        });
    }
    
    /**
     * Opens the resource to read its headers and fills link. url becomes the Location header if
     * present, else the connection URL; contentType becomes the content type; fileSize becomes the
     * Content-Length, or -1 when absent. run always executes on the main thread afterwards, even
     * when the request failed, so it must check link.contentType.
     */
    private void fetchMediaInfo(String referer,VideoLink link,Runnable run){
        // execute() queues the task on AsyncTask's default executor. The Integer result is never
        // used; only the callback in onPostExecute matters.
        new AsyncTask<String,Integer,Integer>(){
            @Override
            protected Integer doInBackground(String... strings) {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(link.url);
                    conn = (HttpURLConnection) url.openConnection();
                    // The limit is 6000 ms for connecting.
                    conn.setConnectTimeout(6000);
                    conn.setRequestProperty("User-Agent",userAgent);
                    if (!TextUtils.isEmpty(referer)){
                        conn.setRequestProperty("Referer",
                                new URL(new URL(referer),"/").toExternalForm());
                    }
                    conn.connect();
                    String type = conn.getContentType();
                    String location = conn.getHeaderField("Location");
                    // HttpURLConnection follows same-protocol redirects by default, so getURL
                    // usually gives the final address after redirects.
                    link.url = location != null ? location : conn.getURL().toExternalForm();
                    link.contentType = type;
                    // getContentLength is -1 when the length is unknown or does not fit in an int.
                    link.fileSize = conn.getContentLength();
                    link.referer = referer;
                    if (link.contentType == null){
                        String host = link.url;
                        int i = host.indexOf('?');
                        if (i > 0){
                            host = host.substring(0,i);
                        }
                        if (host.endsWith(".mp4")){
                            link.contentType = "video/mp4";
                        }
                    }
                    String size = DownloadUtils.formatFileSize(link.fileSize);
                    Log.d("VideoMonitor","类型:" + link.contentType +",长度:" + size + ", " + url);
                    return 1;
                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    // The connection is closed on both the success and the failure path.
                    if (conn != null){
                        conn.disconnect();
                    }
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                run.run();
                super.onPostExecute(integer);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute();
    }
}
