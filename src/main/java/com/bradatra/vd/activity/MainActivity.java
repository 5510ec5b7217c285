/*
 * Hosts the home screen: a grid of bookmarked sites, a search box, recent searches fetched from
 * the server, banner ads and a sidebar, and opens sites in WebViewActivity. Startup starts in
 * onCreate, which calls loadRemoteConfig. That method stores server flags in AppPrefs, then either
 * calls initFirstRun directly or first waits for a splash ad in preloadAds. initFirstRun seeds
 * default bookmarks once and puts up a StartFragment whose action calls initMainScreen.
 * Interstitials go through runWithAd, which runs its callback either at once or after the ad
 * closes, while returnedFromSubActivity and needsBookmarkRefresh are set before leaving for
 * another screen and consumed in onResume.
 */
package com.bradatra.vd.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bradatra.vd.App;
import com.bradatra.vd.R;
import com.bradatra.vd.StateService;

import app.download.AppPrefs;
import app.download.BillingManager;
import app.download.NetworkUtils;
import app.download.ReferrerTracker;
import app.download.Refreshable;
import app.download.Releasable;
import app.download.StatsRequest;
import app.ui.adapter.GridAdapter;
import app.ui.adapter.RecentSearchAdapter;
import app.ads.AdSourceGroup;
import app.ads.EventTracker;
import app.ads.LoadCallback;
import app.ads.RotatingAdSource;
import app.ads.SessionTracker;
import app.ads.ShowCallback;
import app.ads.admob.AdmobAppOpenAd;
import app.ads.admob.AdmobInterstitialAd;
import app.ads.admob.AdmobNativeBanner;
import app.ads.ironsource.IronInterstitialAd;
import app.ads.pangle.PangleBannerAd;
import app.ads.pangle.PangleInterstitialAd;
import app.bookmark.BookmarkDao;
import app.dialog.AddBookmarkDialog;
import app.dialog.PurchaseDialog;
import app.dialog.SettingsFragment;
import app.dialog.StartFragment;
import app.video.VideoItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a Releasable, release() runs the "addBookmark" ad step and then rebuilds the grid; as a
 * Refreshable, refresh() only calls the onMaskShown hook, and only while refreshEnabled is set.
 */
public class MainActivity extends AppCompatActivity implements Refreshable, Releasable {

    /**
     * Gates refresh(); while false, refresh() does nothing.
     */
    public boolean refreshEnabled;
    public EditText searchEdit;
    public GridView bookmarkGrid;
    /**
     * Set back to null when its load fails, so onDestroy skips destroying it a second time.
     */
    public AdmobNativeBanner topBanner;
    public RotatingAdSource bottomBanner;
    public View noAdView;
    /**
     * maskView is the full-screen loading mask that swallows touches; the other containers hold
     * ads, fragments and the browser toolbar.
     */
    public ViewGroup bottomAdContainer, topAdContainer, maskView, fragmentContainer, browserToolbar;
    public View backButton, homeButton, downloadButton, fullscreenContent;
    public View loadingMask;
    public DrawerLayout drawerLayout;
    public ViewGroup titleBar;
    public RecyclerView recentSearchList;
    public SettingsFragment sidebarFragment;
    /**
     * Stays 0 until initFirstRun reads the stored "firstRun" value; 1 means the default bookmarks
     * are still to be added and 2 means done. Once it is nonzero, later initFirstRun calls skip
     * the preference read.
     */
    public int firstRunState;
    public BookmarkDao bookmarkStore;
    /**
     * Interstitial group built in preloadAds; it is null until then, so every ad path checks it
     * before use.
     */
    public AdSourceGroup adManager;
    /**
     * Set when WebViewActivity or DownloadActivity is launched; onResume clears it and may show an
     * ad on the way back.
     */
    public boolean returnedFromSubActivity;
    /**
     * Last page reported back by WebViewActivity under request 22; the back button reopens it and
     * does nothing while it is null.
     */
    public String lastUrl;
    /**
     * Set after a bookmark is opened so onResume rebuilds the grid once the user returns.
     */
    public boolean needsBookmarkRefresh;
    /**
     * The StartFragment covering the screen; while it is non-null, a back press runs its action
     * instead of the normal back handling.
     */
    public StartFragment fragmentBackHandler;
    public FirebaseAnalytics analytics;

    /**
     * An item with a null url is the trailing "add" entry appended by refreshBookmarks, so it
     * opens the add-bookmark dialog with empty fields. Every other item goes through the
     * "bookmarkClick" ad step and opens afterwards, whether or not an ad was shown.
     */
    public final void onBookmarkClick(VideoItem item) {
        if (item.url == null) {
            showBookmarkDialog(null, null);
            return;
        }

        runWithAd("bookmarkClick", new LoadCallback() {
            @Override
            public void onResult(boolean controlReturned) {
                openBookmark(item);
            }
        });
    }

    public void openBookmark(VideoItem item) {
        // Only items with an id above 0 get their last-open time updated.
        if (item.id > 0)
            bookmarkStore.updateLastOpenTime(item.id);
        String adr = item.url;
        if (!adr.startsWith("http")) {
            // A dot at index 0 (e.g. ".com") or no dot at all is treated as search text, not a
            // host.
            if (adr.lastIndexOf('.') > 0) {
                adr = "https://" + adr;
            } else try {
                adr = "https://www.google.com/search?q=" + URLEncoder.encode(adr, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        openWebView(adr);
        // The grid is rebuilt in onResume when the user comes back from the page.
        needsBookmarkRefresh = true;
    }

    /**
     * Request code 22 lets onActivityResult pick up the final page from the "u" extra of the
     * returned intent.
     */
    public void openWebView(String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("u", url);
        startActivityForResult(intent, 22);
        // Read by onResume to decide whether to show the mask and an ad on return.
        returnedFromSubActivity = true;
        // start loading the ad that may be shown when coming back here
        if (adManager != null && !adManager.isReady())
            adManager.load("resume", null);
    }

    @Override
    public void release() {
        // reload the bookmark list once the ad step is done
        runWithAd("addBookmark", new LoadCallback() {
            @Override
            public void onResult(boolean controlReturned) {
                refreshBookmarks();
            }
        });
    }

    /**
     * Wires the views and listeners, creates the bookmark store and connects billing. It then
     * hands control to loadRemoteConfig, which drives the rest of startup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keep the soft keyboard hidden on start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_main);
        // Locks the screen to the rotation it has now.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        if (getSupportActionBar() != null) getSupportActionBar().hide();

        drawerLayout = findViewById(R.id.drawLayout);
        titleBar = findViewById(R.id.titlebar);
        fullscreenContent = findViewById(R.id.fullscreen_content);
        bookmarkGrid = findViewById(R.id.siteGrid);
        bottomAdContainer = findViewById(R.id.bottomAdContainer);
        topAdContainer = findViewById(R.id.topAdContainer);
        loadingMask = findViewById(R.id.loadingAdMask);
        noAdView = findViewById(R.id.noAd);
        fragmentContainer = findViewById(R.id.contentViewFragmentContainer);
        browserToolbar = findViewById(R.id.browserToolbar);
        backButton = findViewById(R.id.imageViewBack);
        homeButton = findViewById(R.id.imageViewHome);
        downloadButton = findViewById(R.id.imageViewDownloadList);

        // DownloadActivity is started without a request code, so nothing comes back through
        // onActivityResult from it; only the return flag and the ad preload are set.
        downloadButton.setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), DownloadActivity.class));
            returnedFromSubActivity = true;
            // start loading the ad that may be shown when coming back here
            if (adManager != null && !adManager.isReady())
                adManager.load("resume", null);
        });

        // the no-ad button opens the purchase dialog
        noAdView.setOnClickListener(v -> {
            showPurchaseDialog();
        });

        // reopens the last visited page
        backButton.setOnClickListener(v -> {
            if (lastUrl != null) openWebView(lastUrl);
        });

        // prevent click event on the mask to get through and interact with
        // other elements.
        maskView = findViewById(R.id.mask);
        maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps taps from reaching the views under the mask.
                return true;
            }
        });

        // storage for the bookmarked sites
        bookmarkStore = new BookmarkDao();

        // Logs the tapped bookmark's URL to analytics; for the "add" entry that value is null.
        bookmarkGrid.setOnItemClickListener((parent, view, position, id) -> {
            VideoItem item = (VideoItem) bookmarkGrid.getAdapter().getItem(position);
            onBookmarkClick(item);
            Bundle bundle = new Bundle();
            bundle.putString("item", item.url);
            analytics.logEvent("bookmarkClick", bundle);
        });

        // set listener for toggle sidebar button
        findViewById(R.id.toggle).setOnClickListener(view -> {
            toggleSidebar();
        });

        searchEdit = findViewById(R.id.searchEditText);
        recentSearchList = findViewById(R.id.recentSearchRecycleView);
        // Selecting the old query on focus lets typing replace it in one go.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !TextUtils.isEmpty(searchEdit.getText())) {
                    searchEdit.selectAll();
                }
            }
        });
        // Handles the keyboard's search or done action; returning false leaves the default editor
        // handling in place. search() itself does nothing unless the server's accept flag is set.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE) {

                    searchEdit.clearFocus();
                    String query = searchEdit.getText().toString();
                    if (!TextUtils.isEmpty(query)) {
                        search(query);
                        if (AppPrefs.isAccepted())
                            EventTracker.logEvent("search", "q", query);
                    }
                }
                return false;
            }
        });
        // A hardware Enter on key down runs the same search path, logged under "vd.search" instead
        // of "search".
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    searchEdit.clearFocus();
                    String query = searchEdit.getText().toString();
                    if (!TextUtils.isEmpty(query)) {
                        search(query);
                        if (AppPrefs.isAccepted())
                            EventTracker.logEvent("vd.search", "q", query);
                    }
                }
                return false;
            }
        });

        // Starts the billing connection early; the result is ignored here.
        BillingManager.getInstance().ensureConnected(new BillingManager.PurchaseCallback() {
            @Override
            public void onResult(boolean controlReturned, int responseCode, String info) {
                // do nothing
            }
        });
        loadRemoteConfig();
    }

    /**
     * Frees both banners, then marks the first open as done and reports retention for this run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (topBanner != null)
            topBanner.destroy();
        if (bottomBanner != null)
            bottomBanner.destroy();

        AppPrefs.markFirstOpenDone();
        SessionTracker.reportRetention(this);
    }

    /**
     * Records session time on pause; onResume starts the next session, so the two calls bracket
     * each visible period.
     */
    @Override
    public void onPause() {
        super.onPause();
        SessionTracker.recordSessionTime(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The no-ad button is hidden again once the flag read by isPrivacyAgreed is set, for
        // example after the purchase dialog or a config refresh.
        if (noAdView.getVisibility() == View.VISIBLE && AppPrefs.isPrivacyAgreed()) {
            noAdView.setVisibility(View.GONE);
        }
        if (returnedFromSubActivity) {
            // show a loading mask first, then the ad after the configured delay
            returnedFromSubActivity = false;
            Handler loadingMaskHandler = new Handler(Looper.getMainLooper());
            // The mask and the delayed ad are used only when that flag is not set and an
            // interstitial is already loaded. Otherwise nothing is shown, and the "resume" load
            // started before leaving keeps running. The delay comes from the config key
            // resumeMaskDelay, defaulting to 1000 ms; a config value of 500 shows the mask for
            // half a second.
            final boolean showLocalMask =
                    !AppPrefs.isPrivacyAgreed() && adManager != null && adManager.isReady();
            if (showLocalMask) {
                loadingMask.setVisibility(View.VISIBLE);
                loadingMaskHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingMask.setVisibility(View.GONE);
                        runWithAd("resume", new LoadCallback() {
                            @Override
                            public void onResult(boolean controlReturned) {
                                // nothing
                            }
                        });
                    }
                }, AppPrefs.getConfig().getJson().optLong("resumeMaskDelay", 1000));
            }
        }
        // Cleared after use so the grid is rebuilt only once per bookmark opening.
        if (needsBookmarkRefresh) {
            refreshBookmarks();
            needsBookmarkRefresh = false;
        }
        SessionTracker.startSession(this);
    }

    /**
     * Shown only when the server's accept flag is set; the runnable passed to the dialog hides the
     * no-ad button if the flag read by isPrivacyAgreed is set by then.
     */
    public void showPurchaseDialog() {
        if (AppPrefs.isAccepted()) {
            PurchaseDialog.newInstance(null, new Runnable() {
                @Override
                public void run() {
                    if (AppPrefs.isPrivacyAgreed()) {
                        noAdView.setVisibility(View.GONE);
                    }
                }
            }).show(getSupportFragmentManager(), "purchaseDialog");
        }
    }

    /**
     * The settings fragment is added and its container made visible only on the first call; every
     * call then flips the drawer between open and closed.
     */
    public void toggleSidebar() {
        if (sidebarFragment == null) {
            sidebarFragment = new SettingsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.sidebar, sidebarFragment);
            transaction.commit();
            findViewById(R.id.sidebar).setVisibility(View.VISIBLE);
        }
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Back presses are checked in order. The start page's action removes it and opens the main
     * screen. A visible mask gets the default back handling. An open drawer is closed. Without the
     * flag read by isPrivacyAgreed, ExitActivity is launched with request 21, whose result
     * onActivityResult handles. Otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (fragmentBackHandler != null) {
            fragmentBackHandler.performAction();
        } else if (maskView.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (!AppPrefs.isPrivacyAgreed()) {
            startActivityForResult(new Intent(this, ExitActivity.class), 21);
        } else {
            super.onBackPressed();
        }
    }

    public void search(String search) {
        if (!AppPrefs.isAccepted())
            return;
        if (TextUtils.isEmpty(search))
            return;
        Bundle bundle = null;
        if (!search.startsWith("http") && !search.startsWith("//")) {
            bundle = new Bundle();
            // looks like search term, open it with search engines
            try {
                bundle.putString("keyword", search);
                search = search + " -site:youtube.com";
                search = "https://www.google.com/search?q=" + URLEncoder.encode(search, "utf-8");
            } catch (UnsupportedEncodingException e) {
                //fall back to whatever that is.
            }
        }

        openWebView(search);
        // For direct URLs the bundle is still null, so the event is logged without a keyword.
        analytics.logEvent("search", bundle);
    }

    // shows an ad if one is ready, otherwise starts loading ads
    public void runWithAd(String placement, LoadCallback callback) {
        // Without the flag read by isPrivacyAgreed and with adManager built, a ready ad is shown
        // and the callback waits for it to close. Otherwise the callback runs at once with false.
        if (!AppPrefs.isPrivacyAgreed() && adManager != null) {
            final boolean ready = adManager.isReady();
            if (ready) {
                adManager.show(placement, MainActivity.this, new LoadCallback() {
                    @Override
                    public void onResult(boolean controlReturned) {
                        if (callback != null) {
                            callback.onResult(controlReturned);
                        }
                        // Only when the ad returned control is the next one loaded from here.
                        if (controlReturned) {
                            adManager.load("preload", null);
                        }
                    }
                });
                // no need to perform callback.onResult() here since it will be
                // called by the ad show callback.
                return;
            }
        }
        if (callback != null) {
            callback.onResult(false);
        }
        // load ads as early as possible for the next show
        if (!AppPrefs.isPrivacyAgreed() && adManager != null) {
            adManager.load("preload", null);
        }
    }

    /**
     * The positive button dismisses the dialog, then opens url with ACTION_VIEW if some app can
     * handle it, then calls finishAffinity when exit is set. cancel controls both back dismissal
     * and the extra Close button.
     */
    public final void showMessageDialog(
            String title, String msg, // show a title and message
            String btn, // button caption
            boolean cancel, // show a cancel button
            final String url, final boolean exit
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(cancel);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // Without a matching app, startActivity would throw ActivityNotFoundException,
                    // so the link is skipped instead.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
                if (exit) {
                    finishAffinity();
                }
            }
        });
        if (cancel) {
            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Pairs with hideLoadingMask; each one changes the mask and then calls its subclass hook.
     */
    public void showLoadingMask() {
        maskView.setVisibility(View.VISIBLE);
        onMaskShown();
    }

    public void onMaskShown() {
        // subclasses can override this to set custom action when the loading mask is shown
    }

    public void onMaskHidden() {
        // subclasses can override this to set custom action when the loading mask is hidden
    }

    public void hideLoadingMask() {
        maskView.setVisibility(View.GONE);
        onMaskHidden();
    }

    /**
     * Calls only the show hook; the mask itself is not made visible.
     */
    @Override
    public void refresh() {
        if (refreshEnabled) {
            onMaskShown();
        }
    }

    /**
     * An empty log falls back to the generic new-version text. A forced update drops the Close
     * button and back dismissal, and its button opens the store page and then closes the app
     * through finishAffinity.
     */
    public final void showUpdateDialog(String log, boolean forceUpdate) {
        if (TextUtils.isEmpty(log))
            log = getString(R.string.new_version_tip);
        showMessageDialog(
                getString(R.string.new_version) + " - " + getString(R.string.app_name),
                log,
                getString(R.string.update_now),
                !forceUpdate, // we don't allow close on force upgrade
                "market://details?id=" + getPackageName(),
                forceUpdate
        );
    }

    /**
     * DialogFragment.show commits a fragment transaction, which throws IllegalStateException once
     * the activity state is saved; catching it keeps the app running.
     */
    public void showBookmarkDialog(String title, String url) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DialogFragment fragment = AddBookmarkDialog.newInstance(title, url);
        try {
            fragment.show(fragmentManager, "createBookmarkDialog");
        } catch (IllegalStateException ise) {
            // the dialog is simply not shown
        }
    }

    /**
     * With a network connection it shows the mask and requests the "config" action. Without one it
     * hides the mask and calls initFirstRun with the flags already stored.
     */
    public final void loadRemoteConfig() {
        if (NetworkUtils.isConnected2(this)) {
            showLoadingMask();
            // need to access network
            StatsRequest updateRequest = StatsRequest.forAction("config");
            updateRequest.send(new StatsRequest.ResponseCallback() {
                @Override
                public void onResult(boolean controlReturned, JSONObject responseJson) {
                    // A failed request skips the storing below but still counts an app open and
                    // goes on with the stored flags.
                    if (controlReturned) {
                        if (responseJson.has("id")) {
                            AppPrefs.setId(responseJson.optLong("id"));
                        }
                        // accept is written on every successful response, defaulting to false when
                        // missing, while id, config and premium keep their stored values when
                        // absent.
                        AppPrefs.setAccepted(responseJson.optBoolean("accept", false));
                        if (responseJson.has("config")) {
                            AppPrefs.setConfig(responseJson.optJSONObject("config"));
                        }
                        if (responseJson.has("premium")) {
                            AppPrefs.setPrivacyAgreed(responseJson.optBoolean("premium"));
                        }
                        if (AppPrefs.isAccepted()) {
                            ReferrerTracker.track();
                        }
                        boolean forceUpdate = false;
                        // "expired" shows the update dialog. When "force" is also true, startup
                        // stops here, so the mask stays up and the main screen never opens behind
                        // the dialog.
                        if (responseJson.has("expired")) {
                            forceUpdate = responseJson.optBoolean("force");
                            showUpdateDialog(responseJson.optString("log"), forceUpdate);
                            // stop here on force update
                            if (forceUpdate)
                                return;
                        }
                    }
                    // Counted only here, so offline starts do not count; initMainScreen uses this
                    // count to offer the purchase dialog on opens 2 and 3.
                    AppPrefs.incrementAppOpenTimes();

                    // show the "purchase" button as long as user is not
                    // purchased
                    if (!AppPrefs.isPrivacyAgreed())
                        noAdView.setVisibility(View.VISIBLE);

                    // without ads: hide the mask and go on, otherwise load the
                    // ads first
                    if (!AppPrefs.isAccepted() ||
                            AppPrefs.isPrivacyAgreed()
                    ) {
                        hideLoadingMask();
                        initFirstRun();
                    } else {
                        preloadAds();
                    }
                }
            });
        } else {
            // no internet connection, continue without the remote config
            hideLoadingMask();
            initFirstRun();
        }
    }

    /**
     * Waits until the app-wide ad manager is ready. It builds the interstitial group from a video
     * group (IronSource and Pangle) plus AdMob, and a splash group from the AdMob app-open ad plus
     * the same video group. It then lets the splash ad race a 15-second timer.
     */
    public final void preloadAds() {
        App.instance.adManager.runWhenLoaded(this, new Runnable() {
            @Override
            public void run() {
                AdSourceGroup vids = new AdSourceGroup(IronInterstitialAd.getInstance(), PangleInterstitialAd.getInstance());
                adManager = new AdSourceGroup(vids, AdmobInterstitialAd.getInstance());

                // the splash ad may never answer, so a timeout continues the
                // startup after 15 seconds
                AtomicBoolean adLoaded = new AtomicBoolean(false);
                Handler handler = new Handler(Looper.getMainLooper());

                final AdSourceGroup splashAds =
                        new AdSourceGroup(AdmobAppOpenAd.getInstance(), vids);
                // The "preload" load fills the splash group's ad sources; the "loadingScreen" load
                // reports whether a splash ad can be shown now.
                splashAds.load("preload");
                splashAds.load("loadingScreen", new ShowCallback() {
                    @Override
                    public void onResult(boolean splashAdAvailable) {
                        // The timeout was posted as a Runnable, which the handler queues as a
                        // message with what 0, so this removes it once the splash ad answers in
                        // time.
                        handler.removeMessages(0);
                        // Set only by the timer: once the timer has fired, a late splash answer is
                        // ignored, so the fallback initFirstRun call is not followed by a second
                        // one from here.
                        if (adLoaded.get())
                            return;
                        if (!splashAdAvailable) {
                            initFirstRun();
                            return;
                        }
                        splashAds.show("loadingScreen", MainActivity.this, new LoadCallback() {
                            @Override
                            public void onResult(boolean controlReturned) {
                                // start new ad loading for non-splash-ad
                                // network
                                adManager.load("preload");
                                // Startup continues only after the splash ad closes, so the start
                                // page appears behind it.
                                initFirstRun();
                            }
                        });
                    }
                });
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adLoaded.set(true);
                        initFirstRun();
                    }
                }, 15000);
            }
        });
    }

    /**
     * When the flag read by isPrivacyAgreed is set, both ad containers are hidden. Otherwise a
     * native AdMob banner fills the top container and a rotating 320x50 Pangle banner fills the
     * bottom one.
     */
    public final void setupAdBanners() {
        if (AppPrefs.isPrivacyAgreed()) {
            // no banners for premium users
            topAdContainer.setVisibility(View.GONE);
            bottomAdContainer.setVisibility(View.GONE);
        } else {
            topBanner = new AdmobNativeBanner(
                    "homeTop",
                    topAdContainer, R.string.admob_home_banner_id);
            topBanner.load(new ShowCallback() {
                @Override
                public void onResult(boolean controlReturned) {
                    // A failed top banner is destroyed and cleared; the bottom banner is loaded
                    // without a result callback.
                    if (!controlReturned) {
                        // destroy the banner so it will not take system
                        // resource
                        topBanner.destroy();
                        topBanner = null;
                    }
                }
            });

            bottomBanner = new RotatingAdSource(new PangleBannerAd(
                    false,
                    -304,
                    "homeBottom",
                    bottomAdContainer,
                    R.string.pangle_banner1_320x50_id,
                    320, 50));
            bottomBanner.load(null);
        }
    }

    /**
     * Reached from the no-ad path, from the splash callback or from the 15-second timeout. The
     * first-run preference is read only when the server's accept flag is set and firstRunState is
     * still 0.
     */
    public final void initFirstRun() {
        if (firstRunState == 0 && AppPrefs.isAccepted()) {
            SharedPreferences pref = AppPrefs.getPrefs();
            // add the default bookmarks on the first run
            firstRunState = pref.getInt("firstRun", 1);
            if (firstRunState == 1) {
                String installer = getPackageManager().getInstallerPackageName(
                        getPackageName()
                );
                // getInstallerPackageName returns null when no installer is recorded, e.g. for a
                // sideloaded install, so it is logged as an empty string.
                if (installer == null) installer = "";
                Bundle bundle = new Bundle();
                bundle.putString("source", installer);
                analytics.logEvent("installer", bundle);
                // commit() writes the flag synchronously before any bookmark is added.
                pref.edit().putInt("firstRun", 2).commit();
                // prevent to be run/executed twice in any cases
                firstRunState = 2;
                // Eight default sites are added through addIfAbsent on the first accepted run.
                bookmarkStore.addIfAbsent(new VideoItem(
                        getString(R.string.google),
                        "https://google.com"
                ));
                bookmarkStore.addIfAbsent(new VideoItem(
                        getString(R.string.facebook),
                        "https://facebook.com"
                ));
                bookmarkStore.addIfAbsent(new VideoItem(
                        getString(R.string.instagram),
                        "https://instagram.com"
                ));
                bookmarkStore.addIfAbsent(new VideoItem(
                        getString(R.string.whatsapp),
                        "https://whatsapp.com/"
                ));
                bookmarkStore.addIfAbsent(new VideoItem(
                        getString(R.string.twitter),
                        "https://twitter.com"
                ));
                bookmarkStore.addIfAbsent(new VideoItem(
                        getString(R.string.tiktok),
                        "https://tiktok.com"
                ));
                bookmarkStore.addIfAbsent(new VideoItem(
                        getString(R.string.snapchat),
                        "https://snapchat.com"
                ));
                bookmarkStore.addIfAbsent(new VideoItem(
                        getString(R.string.likee),
                        "https://likee.video/"
                ));
            }
        }
        // Runs on every call, whether or not the first-run block ran.
        startMainFlow();
    }

    /**
     * commitAllowingStateLoss lets the start page be added even after the activity state was
     * saved, e.g. when the 15-second timer fires while the app is in the background. Setting
     * fragmentBackHandler sends back presses to the page's action until it removes itself.
     */
    public final void startMainFlow() {
        // The start page covers the screen until its action removes it and opens the main screen.
        final StartFragment start = new StartFragment();
        start.pendingAction = () -> {
            getSupportFragmentManager().beginTransaction().remove(start).commitAllowingStateLoss();
            fragmentBackHandler = null;
            initMainScreen();
        };
        fragmentBackHandler = start;
        getSupportFragmentManager().beginTransaction()
                .add(R.id.contentViewFragmentContainer, start).commitAllowingStateLoss();
    }

    /**
     * Builds the visible home screen: the grid, recent searches and banners. It then hides the
     * startup mask and makes the search box focusable again.
     */
    public final void initMainScreen() {
        refreshBookmarks();
        loadRecentSearches();
        setupAdBanners();
        hideLoadingMask();

        searchEdit.setFocusable(true);
        if (AppPrefs.isNoticeEnabled()) {
            // skip when opened from a notification
            Intent intent = getIntent();
            // The service is started only when notices are enabled, the activity was not opened
            // with the "notify" extra, and the server's accept flag is set.
            if (intent == null || !intent.getBooleanExtra("notify", false)) {
                if (AppPrefs.isAccepted())
                    StateService.start(getApplicationContext());
            }
        }

        int times = AppPrefs.getAppOpenTimes();
        // ask for purchase on the second and third open
        if (!AppPrefs.isPrivacyAgreed() && AppPrefs.isAccepted()) {
            // Offers the purchase dialog on the second and third counted open; the config key
            // showPurchaseDialog, true by default, can turn this off.
            if (times == 2 || times == 3) {
                if (AppPrefs.getConfig().getJson().optBoolean("showPurchaseDialog", true)) {
                    showPurchaseDialog();
                }
            }
        }
    }

    /**
     * Runs only when the server's accept flag is set. The "list" array from the response fills a
     * horizontal list, and that list and its label become visible only when it has at least one
     * entry.
     */
    public final void loadRecentSearches() {
        // need to access network to refresh the recent searches
        if (AppPrefs.isAccepted()) {
            StatsRequest updateRequest = StatsRequest.forAction("recentSearch");
            updateRequest.send(new StatsRequest.ResponseCallback() {
                @Override
                public void onResult(boolean controlReturned, JSONObject responseJson) {
                    if (controlReturned) {
                        //parse the results and display it to the user
                        ArrayList<String> recentTerms = new ArrayList<>();
                        JSONArray termJson = responseJson.optJSONArray("list");
                        if (termJson != null && termJson.length() > 0) {
                            for (int i = 0; i < termJson.length(); i++) {
                                recentTerms.add(termJson.optString(i));
                            }
                            if (recentTerms.size() > 0) {
                                recentSearchList.setHasFixedSize(true);
                                recentSearchList.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false));
                                RecentSearchAdapter adapter = new RecentSearchAdapter(MainActivity.this, recentTerms);
                                recentSearchList.setAdapter(adapter);
                                findViewById(R.id.textView36).setVisibility(View.VISIBLE);
                                recentSearchList.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the grid from the stored bookmarks plus a final "add" entry. That entry has id 0
     * and a null url, which onBookmarkClick uses to open the add dialog; openBookmark skips ids of
     * 0 or below. getAll must return a list that can take the appended entry.
     */
    public final void refreshBookmarks() {
        // the stored bookmarks followed by the "add" entry
        List<VideoItem> items = bookmarkStore.getAll();

        VideoItem addNew = new VideoItem(
                0, getString(R.string.add),
                null
        );
        addNew.iconRes = R.drawable.add;
        items.add(addNew);
        GridAdapter adapter = new GridAdapter(getApplicationContext(), items);
        bookmarkGrid.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 21 comes from ExitActivity. Result 1 keeps the app open and runs the
        // "exitReturn" ad step. Any other result, including a plain back press there, finishes
        // this activity.
        if (requestCode == 21) {
            if (resultCode == 1) {
                runWithAd("exitReturn", new LoadCallback() {
                    @Override
                    public void onResult(boolean controlReturned) {
                        // nothing
                    }
                });
            } else {
                // quit the application with no "return" action
                finish();
            }
        } else if (resultCode == 100) {
            // reload the bookmark list
            refreshBookmarks();
        }
        // remember the last visited link
        if (requestCode == 22 && data != null && data.hasExtra("u")) {
            // Checked apart from the chain above, so a request-22 result can both rebuild the grid
            // and update the page the back button reopens.
            lastUrl = data.getStringExtra("u");
        }
    }
}
