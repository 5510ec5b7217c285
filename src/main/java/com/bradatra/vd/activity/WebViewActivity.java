/*
 * Hosts an in-app browser page that collects media links the page reports, lets the user list and
 * download them, and wraps that flow with interstitial and banner ads. The BrowserController
 * callback drives the state: each page start clears mediaList and the counter, media found while
 * loading fills them, and page finish may reload the bottom banner. Back and home return the
 * current URL to the caller under "u". maskView is shown to block touches while an interstitial
 * runs, and the activity also serves as the listener, runner and releasable handed to the ad and
 * permission helpers.
 */
package com.bradatra.vd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bradatra.vd.App;
import com.bradatra.vd.R;

import app.download.AppPrefs;
import app.download.BrowserController;
import app.download.NetworkUtils;
import app.download.Refreshable;
import app.download.Releasable;
import app.download.ResultListener;
import app.download.StatsRequest;
import app.download.TaskRunner;
import app.ads.AdSourceGroup;
import app.ads.LoadCallback;
import app.ads.RotatingAdSource;
import app.ads.admob.AdmobInterstitialAd;
import app.ads.ironsource.IronInterstitialAd;
import app.ads.nativebanner.NativeBannerAd;
import app.ads.pangle.PangleBannerAd;
import app.ads.pangle.PangleInterstitialAd;
import app.dialog.AddBookmarkDialog;
import app.dialog.MediaListDialog;
import app.dialog.PermissionDialog;
import app.dialog.VideoNotFoundDialog;
import app.video.VideoLink;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity implements ResultListener, Refreshable, TaskRunner, Releasable {

    public WebView webView;
    public BrowserController webViewHelper;
    public ProgressBar progressBar;
    public View backButton;
    public View homeButton;
    public View reloadButton;
    public View addBookmarkButton;
    public View downloadListButton;
    public View downloadButtonContainer;
    public TextView mediaCountText;
    public ArrayList<VideoLink> mediaList;
    public String pageTitle;
    public PermissionDialog permissionDialog;

    public ViewGroup maskView;
    public View fullscreenContent;

    public AdSourceGroup adManager;
    public RotatingAdSource topAdBanner;
    public NativeBannerAd bottomAdBanner;
    public String lastHost;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed when the page first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_web_view);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        fullscreenContent = findViewById(R.id.fullscreen_content);
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progressbar);
        backButton = findViewById(R.id.imageViewBack);
        downloadButtonContainer = findViewById(R.id.downloadButtonContainer);
        mediaCountText = downloadButtonContainer.findViewById(R.id.textView7);
        homeButton = findViewById(R.id.imageViewHome);
        reloadButton = findViewById(R.id.imageViewReload);
        addBookmarkButton = findViewById(R.id.imageViewAddBookmark);
        downloadListButton = findViewById(R.id.imageViewDownloadList);
        maskView = findViewById(R.id.mask);

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(WebViewActivity.this);

        // Returning true consumes every touch, so while the mask is visible the page and toolbar
        // beneath it cannot be used.
        maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        downloadListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), DownloadActivity.class));
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back through the WebView history first; only when none is left does it
                // finish, giving the caller the current URL.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("u", webView.getUrl());
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            }
        });
        downloadButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMediaList();
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike back, home always leaves, even if the WebView has history.
                Intent intent = new Intent();
                intent.putExtra("u", webView.getUrl());
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                webView.reload();
            }
        });
        addBookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = webView.getUrl();
                String title = webView.getTitle();

                showBookmarkDialog(title, url);
            }
        });

        webViewHelper = new BrowserController(webView, progressBar);
        webViewHelper.setListener(new BrowserController.Callback() {
            @Override
            public void onPageStarted(String url)
            {
                // Any URL containing "youtube.com" hides the download button and shows a toast
                // instead.
                boolean downloadable = !url.contains("youtube.com");

                // Each new page starts with an empty list and counter, so links from the previous
                // page are never offered.
                mediaCountText.setText(R.string.empty);
                mediaList.clear();

                downloadButtonContainer.setVisibility(downloadable ? View.VISIBLE : View.GONE);
                if (downloadable) {
                    // A dimmed button (0.8) means nothing has been found yet; onMediaFound raises
                    // it to full opacity.
                    downloadButtonContainer.setAlpha(0.8f);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_yt, Toast.LENGTH_SHORT).show();
                }

                hideSystemUi();
            }

            @Override
            public void onReceivedTitle(String title)
            {
                pageTitle = title;
            }

            @Override
            public void onPageFinished()
            {
                if (bottomAdBanner != null) {
                    try {
                        URL urlObj = new URL(webView.getUrl());
                        String host = urlObj.getHost();
                        // lastHost starts null, so the first finished page always loads the
                        // banner; after that it reloads only when the host changes, e.g. a.com/x
                        // to a.com/y keeps the banner, a.com to b.com reloads it.
                        if (!host.equals(lastHost)) {
                            bottomAdBanner.putParam("url", webView.getUrl());
                            bottomAdBanner.putParam("title", pageTitle);
                            bottomAdBanner.load(null);
                            lastHost = host;
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onMediaFound(VideoLink videoLink)
            {
                // Primary links go to the front of the list with position 0, so they are listed
                // first; other links are appended in arrival order.
                if (videoLink.isPrimary()) {
                    if (pageTitle != null) {
                        // When the list is still empty, the primary link is named after the page
                        // title.
                        videoLink.name = (mediaList.size() == 0) ? pageTitle : pageTitle + mediaList.size() + "1";
                    }
                    videoLink.position = 0;

                    mediaList.add(0, videoLink);
                } else {
                    mediaList.add(videoLink);
                }

                mediaCountText.setText(String.valueOf(mediaList.size()));
                downloadButtonContainer.setAlpha(1.0f);
            }
        });

        // Created before loadPage so that the first onPageStarted can call clear() on it.
        mediaList = new ArrayList<>(4);

        // Interstitial and top banner ads are built only after the app-wide ad manager has loaded
        // and only when privacy is not yet agreed.
        if (AppPrefs.isAccepted() && !AppPrefs.isPrivacyAgreed()) {
            App.instance.adManager.runWhenLoaded(this, new Runnable() {
                @Override
                public void run() {
                    adManager = new AdSourceGroup(
                        AdmobInterstitialAd.getInstance(), new AdSourceGroup(PangleInterstitialAd.getInstance(), IronInterstitialAd.getInstance()));
                    adManager.load("browser");

                    ViewGroup topAdContainer = findViewById(R.id.topAdContainer);
                    topAdBanner = new RotatingAdSource(
                        new PangleBannerAd(false, -700, "browser", topAdContainer, R.string.pangle_banner1_320x50_id, 320, 50));
                    topAdBanner.load(null);
                }
            });
        }

        // The config flag myAdEnabled decides the bottom native banner; when the flag is absent it
        // defaults to showing it only if privacy is not agreed.
        if (AppPrefs.isAccepted() && AppPrefs.getConfig().getJson().optBoolean("myAdEnabled", !AppPrefs.isPrivacyAgreed())) {
            bottomAdBanner = new NativeBannerAd(this, this, findViewById(R.id.bottomAdContainer), R.string.my_banner_id);
        }

        Intent intent = getIntent();
        String initUrl = intent.getStringExtra("u");

        // The start URL comes from the "u" extra of the launching intent.
        loadPage(initUrl);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }

        // topAdBanner exists only if the delayed ad setup in onCreate ran, hence the null check.
        if (topAdBanner != null) {
            topAdBanner.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Code 500 results are passed to the open permission dialog, which is tracked in
        // permissionDialog by execute().
        if (requestCode == 500) {
            if  (permissionDialog != null) {
                permissionDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        hideSystemUi();
    }

    public void showBookmarkDialog(String title, String url)
    {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        AddBookmarkDialog dialog = AddBookmarkDialog.newInstance(title, url);
        dialog.show(fm, "createBookmarkDialog");
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            Intent intent = new Intent();
            intent.putExtra("u", webView.getUrl());
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    public void hideSystemUi()
    {
        // Immersive sticky mode hides status and navigation bars; it is reapplied on resume, page
        // start, refresh and after the permission dialog, since the bars can come back.
        fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public void loadPage(String url)
    {
        webViewHelper.markHistoryPending();
        webView.loadUrl(url);
    }

    public void reportSite()
    {
        String url = webView.getUrl();

        // Sends the current URL under "u" with the action "reportSite" and shows a success or
        // failure toast from the callback.
        StatsRequest request = StatsRequest.forAction("reportSite");
        request.putString("u", url);
        request.send(new StatsRequest.ResponseCallback() {
            public void onResult(boolean success, JSONObject json)
            {
                int id = success ? R.string.report_success : R.string.report_failed;
                Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void showMediaList()
    {
        // With no media found, an interstitial is tried first, and the not-found dialog is shown
        // whether or not the ad appeared.
        if (mediaList.size() == 0) {
            final androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();

            showInterstitial("searchVideos", new LoadCallback() {
                @Override
                public void onResult(final boolean shown) {
                    VideoNotFoundDialog dialog = new VideoNotFoundDialog();

                    try {
                        // show() throws IllegalStateException once the activity state is saved,
                        // e.g. when the ad callback arrives after the user left; the dialog is
                        // then skipped.
                        dialog.show(fm, "videoNotFoundDialog");
                    } catch (IllegalStateException ignored) {
                    }
                }
            });
        } else {
            androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
            // The dialog gets a copy, so the clear() on the next page start does not empty the
            // list it shows.
            MediaListDialog dialog = MediaListDialog.newInstance(new ArrayList<>(mediaList));

            try {
                dialog.show(fm, "mediaListDialog");
            } catch (IllegalStateException ignored) {
            }

            afterMediaListShown();
        }
    }

    public final void afterMediaListShown()
    {
        // Nothing to do after the list has been shown.
    }

    public final void showAd(String category, LoadCallback onCompleted)
    {
        // Without a ready manager the callback still runs, with false, so callers can rely on it
        // being called.
        if (adManager != null && adManager.isReady()) {
            adManager.show(category, this, onCompleted);
        } else if (onCompleted != null) {
            onCompleted.onResult(false);
        }
    }

    public void showInterstitial(String category, final LoadCallback callback)
    {
        // Without a manager, a network connection or a loaded ad, the callback gets false at once
        // and the mask is never shown.
        if (adManager == null || !NetworkUtils.isConnected2(this) || !adManager.isReady()) {
            if (callback != null) {
                callback.onResult(false);
            }

            return;
        }

        // The mask blocks input until the ad reports back; it is hidden first in the callback.
        maskView.setVisibility(View.VISIBLE);

        showAd(category, new LoadCallback() {
            @Override
            public void onResult(final boolean shown)
            {
                maskView.setVisibility(View.GONE);

                if (callback != null) {
                    callback.onResult(shown);
                }

                if (shown) {
                    // A shown ad is spent, so the next one is preloaded under "browserPreload".
                    adManager.load("browserPreload", null);
                }
            }
        });
    }

    // method of ResultListener

    @Override
    public void onResult(boolean success)
    {
        // Lets the ad code show the touch-blocking mask on true and hide it on false.
        maskView.setVisibility(success ? View.VISIBLE : View.GONE);
    }

    // method of TaskRunner

    @Override
    public void execute(final Runnable callback)
    {
        // Shows a permission dialog that the user cannot dismiss, and runs the callback once the
        // dialog finishes.
        final androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();

        PermissionDialog dialog = PermissionDialog.newInstance(new Runnable() {
            @Override
            public void run() {
                // Cleared before the callback so later permission results are no longer forwarded
                // to a finished dialog.
                permissionDialog = null;

                if (callback != null) {
                    callback.run();
                }
            }
        });

        dialog.setCancelable(false);
        dialog.show(fm, "permissionDialog");

        // Kept so onRequestPermissionsResult can reach the dialog.
        permissionDialog = dialog;
        hideSystemUi();
    }

    @Override
    public void refresh()
    {
        this.hideSystemUi();
    }

    @Override
    public boolean isReady()
    {
        // Ready means storage permission is already granted.
        return PermissionDialog.hasStoragePermission(this);
    }

    // method of Releasable

    @Override
    public void release()
    {
        // Sets result code 100 for the caller, then tries an interstitial with no follow-up
        // action.
        WebViewActivity.this.setResult(100);
        showInterstitial("browserAddBookmark", null);
    }
}
