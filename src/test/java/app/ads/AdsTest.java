/*
 * Robolectric tests of the ad stack. They cover which startup, browser and download flows show an
 * ad and what those flows log, and the house banner's handling of server replies. They also cover
 * the AdUnit load and show rules, RemoteConfig lookups, first-success chaining in AdSourceGroup
 * and RotatingAdSource, and AdManager's deferred tasks. Flows are driven by building activities,
 * clicking views and calling settle. Results are read from server.records through count and from
 * the request counters on IronSource and TTAdSdk. Those counters are read before each action and
 * compared as deltas.
 */
package app.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bradatra.vd.App;
import com.bradatra.vd.AppTestBase;
import com.bradatra.vd.R;
import com.bradatra.vd.activity.DownloadActivity;
import com.bradatra.vd.activity.ExitActivity;
import com.bradatra.vd.activity.MainActivity;
import com.bradatra.vd.activity.PlayerActivity;
import com.bradatra.vd.activity.WebViewActivity;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import app.ads.admob.AdmobAppOpenAd;
import app.ads.admob.AdmobInterstitialAd;
import app.ads.pangle.PangleInterstitialAd;
import app.dialog.StartFragment;
import app.download.AppPrefs;
import app.download.DownloadManager;
import app.download.StatsRequest;
import app.video.DownloadTask;
import com.ironsource.mediationsdk.IronSource;

public class AdsTest extends AppTestBase {

    /**
     * Marks the app as installed by the Play store package. adUnitRulesDecide shows that
     * AdmobInterstitialAd's unit refuses to load without this and logs "outsidePlay".
     */
    static void fromPlay() {
        App.instance.getPackageManager().setInstallerPackageName(App.instance.getPackageName(), "com.android.vending");
    }

    /** Server records of a kind whose fields equal the key/value pairs. */
    int count(String kind, String... kv) {
        int n = 0;
        // Iterates over a copy of the records. kv alternates field name and expected text, so it
        // needs an even length. Each field is compared through String.valueOf, so 1 matches "1"
        // and a missing field matches only "null". Example: count("event", "e", "imp") counts
        // records whose kind is "event" and whose e is "imp".
        for (Map<String, Object> r : new ArrayList<>(server.records)) {
            boolean ok = kind.equals(r.get("kind"));
            for (int i = 0; ok && i < kv.length; i += 2) {
                ok = kv[i + 1].equals(String.valueOf(r.get(kv[i])));
            }
            n += ok ? 1 : 0;
        }
        return n;
    }

    /**
     * Counts the StartFragment instances attached to the activity. The startup tests expect
     * exactly one, which shows the main flow started once.
     */
    static int starts(MainActivity a) {
        int n = 0;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            n += f instanceof StartFragment ? 1 : 0;
        }
        return n;
    }

    static WebViewActivity browser() {
        // The "u" extra carries the page address the browser opens.
        Intent i = new Intent(App.instance, WebViewActivity.class).putExtra("u", "https://example.com/");
        return Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
    }

    @Test
    public void startupWithoutFillGoesOnOnce() {
        // Read before the activity is built, so the assertion below checks for exactly one new
        // request.
        int iron = IronSource.requests;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(1, starts(a));
        // the splash timeout must not start the main flow a second time
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(16));
        settle();
        assertEquals(1, starts(a));
        // With no fill, startup asks IronSource once. The app-open unit logs an "outsidePlay"
        // unload because fromPlay was not called in this test.
        assertEquals(iron + 1, IronSource.requests);
        assertTrue(count("event", "e", "unload", "reason", "outsidePlay", "adId", "placeholder-admob-app-open") > 0);
    }

    @Test
    public void splashShowsWithFillAndStartupGoesOnAfterClose() {
        fromPlay();
        MobileAds.setFill(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        // A one-element array, so the anonymous subclass can hand its result back to the test.
        boolean[] early = {true};
        // Replacing the shared instance puts a probe at dismissal time. At that moment neither the
        // start fragment nor any interstitial loading or readiness may exist yet.
        AdmobAppOpenAd.instance = new AdmobAppOpenAd() {
            @Override
            public void onAdDismissedFullScreenContent() {
                AdmobInterstitialAd next = AdmobInterstitialAd.getInstance();
                early[0] = starts(c.get()) > 0 || next.loading || next.isReady();
                super.onAdDismissedFullScreenContent();
            }
        };
        c.setup();
        settle();
        assertFalse(early[0]);
        assertEquals(1, starts(c.get()));
        assertEquals(1, count("event", "e", "imp", "adId", "placeholder-admob-app-open", "tag", "loadingScreen"));
        // the next preload ran after the close
        assertTrue(AdmobInterstitialAd.instance.isReady());
    }

    @Test
    public void browserInterstitialShowsThenNotFoundDialog() {
        fromPlay();
        MobileAds.setFill(true);
        AppPrefs.setAccepted(true);
        WebViewActivity a = browser();
        settle();
        assertTrue(a.adManager.isReady());
        int pangle = TTAdSdk.requests;
        // The click shows the mask at once. The not-found dialog appears only after settle, by
        // which time the interstitial has been shown and the mask is gone.
        a.downloadButtonContainer.performClick();
        assertEquals(View.VISIBLE, a.maskView.getVisibility());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("videoNotFoundDialog"));
        settle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("videoNotFoundDialog"));
        assertEquals(View.GONE, a.maskView.getVisibility());
        assertEquals(1, count("event", "e", "imp", "adId", "placeholder-admob-interstitial", "tag", "searchVideos"));
        // next preload: AdMob waits out its show interval, so the chain goes on to Pangle
        assertEquals(1, count("event", "e", "unshow", "reason", "showInterval", "tag", "browserPreload"));
        assertEquals(pangle + 1, TTAdSdk.requests);
    }

    @Test
    public void downloadItemPlaysAfterPangleInterstitial() throws Exception {
        AppPrefs.setAccepted(true);
        TTAdSdk.setFill(true);
        DownloadTask t = new DownloadTask();
        t.name = "clip.mp4";
        t.status = 1003;
        // The video file is created beside the settings file, so the completed task points at a
        // real path.
        File f = new File(settings.getParentFile(), "clip.mp4");
        assertTrue(f.createNewFile());
        t.filePath = f.getPath();
        DownloadManager.getInstance().getCompletedList().add(t);
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        settle();
        int iron = IronSource.requests;
        // Robolectric does not lay out views by itself. Measuring and laying out makes the
        // recycler create its first row, so that row can be clicked.
        a.finishedRecycler.measure(0, 0);
        a.finishedRecycler.layout(0, 0, 480, 800);
        a.finishedRecycler.getChildAt(0).performClick();
        // Playback waits for the interstitial; PlayerActivity is started only after settle.
        assertNull(shadowOf(a).getNextStartedActivity());
        settle();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, count("event", "e", "imp", "adId", "placeholder-pangle-interstitial", "tag", "downloadActivity"));
        // AdMob is refused outside Play, Pangle waits out its interval, IronSource is asked
        assertEquals(iron + 1, IronSource.requests);
    }

    @Test
    public void houseBannerShowsServerAdAndLogsIt() {
        AppPrefs.setAccepted(true);
        WebViewActivity a = browser();
        settle();
        WebView w = a.webView;
        // Page completion is fired by hand through the shadow client. The banner's texts are only
        // present after this call and settle.
        shadowOf(w).getWebViewClient().onPageFinished(w, w.getUrl());
        settle();
        ViewGroup box = a.findViewById(R.id.bottomAdContainer);
        assertEquals("Go Premium", ((TextView) box.findViewById(R.id.caption)).getText().toString());
        assertEquals("Upgrade", ((TextView) box.findViewById(R.id.go)).getText().toString());
        assertEquals(View.GONE, box.findViewById(R.id.image).getVisibility());
        // Load, impression and click are each logged exactly once as adLog records for ad id 1.
        assertEquals(1, count("adLog", "e", "load", "adId", "1", "adUnitId", "placeholder-my-banner"));
        assertEquals(1, count("adLog", "e", "impression", "adId", "1"));
        a.bottomAdBanner.bannerView.performClick();
        settle();
        assertEquals(1, count("adLog", "e", "click", "adId", "1"));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("purchaseDialog"));
    }

    @Test
    public void houseBannerReportsEmptyOrFailedRepliesAndLoadsAgain() throws Exception {
        AppPrefs.setAccepted(true);
        // Keeps the configured bannerAd value, so it can be restored after the failure cases.
        Object ads = new JSONObject(new String(Files.readAllBytes(settings.toPath()))).get("bannerAd");
        // An empty bannerAd object makes the first load report false.
        setSetting("bannerAd", new JSONObject());
        WebViewActivity a = browser();
        settle();
        ArrayList<Boolean> out = new ArrayList<>();
        a.bottomAdBanner.load(out::add);
        settle();
        String url = StatsRequest.serverUrl;
        // Nothing normally listens on loopback port 1, so the second load fails in its request and
        // also reports false.
        StatsRequest.serverUrl = "http://127.0.0.1:1/api";
        a.bottomAdBanner.load(out::add);
        settle();
        assertEquals("[false, false]", out.toString());
        // Restoring the static url and the setting lets the banner load again after failed
        // attempts.
        StatsRequest.serverUrl = url;
        setSetting("bannerAd", ads);
        WebView w = a.webView;
        shadowOf(w).getWebViewClient().onPageFinished(w, w.getUrl());
        settle();
        assertEquals("Go Premium", ((TextView) a.findViewById(R.id.caption)).getText().toString());
    }

    @Test
    public void premiumHidesBanners() {
        AppPrefs.setPrivacyAgreed(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        int pangle = TTAdSdk.requests;
        // With setPrivacyAgreed set, clicking imageView16 leaves both ad containers GONE, creates
        // no bottomBanner and makes no new TTAdSdk request.
        a.findViewById(R.id.imageView16).performClick();
        settle();
        assertEquals(View.GONE, a.topAdContainer.getVisibility());
        assertEquals(View.GONE, a.bottomAdContainer.getVisibility());
        assertNull(a.bottomBanner);
        assertEquals(pangle, TTAdSdk.requests);
    }

    void config(String json) throws Exception {
        // Replaces the remote config. org.json accepts the unquoted keys and single-quoted strings
        // these tests pass.
        AppPrefs.setConfig(new JSONObject(json));
    }

    @Test
    public void adUnitRulesDecide() throws Exception {
        AdUnit u = AdmobInterstitialAd.getInstance().adManager;
        AdUnit pangle = PangleInterstitialAd.getInstance().adManager;
        // Before fromPlay the AdmobInterstitialAd unit refuses to load, while the Pangle unit
        // loads.
        assertFalse(u.canLoad("x"));
        assertTrue(pangle.canLoad("x"));
        fromPlay();
        assertTrue(u.canLoad("x"));
        AppPrefs.setAccepted(true);
        assertFalse(u.canShow("x"));
        assertTrue(pangle.canShow("x"));
        // Even with acceptance set, showing is refused until an activity has been started. It is
        // refused again once that activity is stopped below.
        ActivityController<ExitActivity> exit = Robolectric.buildActivity(ExitActivity.class).setup();
        assertTrue(u.canShow("x"));
        AppPrefs.setAccepted(false);
        assertFalse(u.canShow("x"));
        AppPrefs.setAccepted(true);

        // A key prefixed with the tag applies to that tag only: homeDisabled blocks "home" but not
        // "x".
        config("{app:{homeDisabled:true}}");
        assertFalse(u.canLoad("home"));
        assertTrue(u.canLoad("x"));
        config("{adUnit:{'placeholder-admob-interstitial':{disabled:true}}}");
        assertFalse(u.canShow("x"));
        assertTrue(pangle.canShow("x"));

        // Two recorded opens are needed: after one increment loading is still refused, and after
        // the second it is allowed.
        config("{app:{appOpenTimes:2}}");
        AppPrefs.incrementAppOpenTimes();
        assertFalse(u.canLoad("x"));
        AppPrefs.incrementAppOpenTimes();
        assertTrue(u.canLoad("x"));

        config("{}");
        // After recordImpression(true) showing stays allowed. After recordImpression(false) the
        // default show interval refuses it, also on a fresh AdUnit, until showInterval is set to
        // 0.
        u.recordImpression(true, "x");
        assertTrue(u.canShow("x"));
        u.recordImpression(false, "x");
        assertFalse(u.canShow("x"));
        AdUnit quiet = new AdUnit(false, -1, "quiet", null, true);
        quiet.recordImpression(false, "x");
        assertFalse(quiet.canShow("x"));
        config("{app:{showInterval:0}}");
        assertTrue(u.canShow("x"));

        config("{app:{maxDailyClicks:1,showInterval:0}}");
        // Storing today's day of month makes the recorded click count for today. With
        // maxDailyClicks at 1, that single click refuses both load and show.
        AppPrefs.getPrefs().edit().putInt(u.prefix + "_day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).commit();
        u.recordClick(false, "x");
        assertFalse(u.canLoad("x"));
        assertFalse(u.canShow("x"));
        // Any other stored day, here 0, makes the day's count stale, so loading is allowed again.
        AppPrefs.getPrefs().edit().putInt(u.prefix + "_day", 0).commit();
        assertTrue(u.canLoad("x"));
        // the first click of a day counts even when the stored day is an earlier one
        AppPrefs.getPrefs().edit().putInt(u.prefix + "_day", 0).commit();
        u.recordClick(false, "x");
        assertFalse(u.canLoad("x"));
        exit.pause().stop();
        assertFalse(u.canShow("x"));

        settle();
        // Every refusal reason exercised above must appear at least once among this unit's logged
        // unload and unshow events.
        for (String r : new String[]{"outsidePlay", "disabled", "appOpenTimes", "maxClicksToday"}) {
            assertTrue(r, count("event", "e", "unload", "reason", r, "adId", u.adId) > 0);
        }
        for (String r : new String[]{"background", "ip", "disabled", "showInterval", "maxClicksToday"}) {
            assertTrue(r, count("event", "e", "unshow", "reason", r, "adId", u.adId) > 0);
        }
    }

    @Test
    public void remoteConfigLookups() throws Exception {
        RemoteConfig c = new RemoteConfig(new JSONObject(
                "{app:{homeShowInterval:5,showInterval:'7',on:1,flag:'TRUE'},adUnit:{u:{showInterval:9,on:false}}}"));
        // Arguments are a number, tag, unit id, key and default. Tag "home" finds
        // app.homeShowInterval 5 ahead of the unit's 9. For tag "x", -1 picks the unit's 9, while
        // 1 picks the app's '7', parsed from text.
        assertEquals(5, c.getLong(-1, "home", "u", "showInterval", 0));
        assertEquals(9, c.getLong(-1, "x", "u", "showInterval", 0));
        assertEquals(7, c.getLong(1, "x", "u", "showInterval", 0));
        // A key found nowhere returns the default, whichever number is passed first.
        assertEquals(3, c.getInt(-1, "x", "u", "none", 3));
        assertEquals(3, c.getInt(1, "x", "u", "none", 3));
        // 1 and 'TRUE' both read as true. With -1, the unit's false overrides the app's on:1.
        assertTrue(c.getBoolean(1, "x", "u", "on", false));
        assertFalse(c.getBoolean(-1, "x", "u", "on", true));
        assertTrue(c.getBoolean(-1, "x", "u", "flag", false));
        assertTrue(c.getBoolean(-1, "x", "u", "none", true));
    }

    /**
     * Loads succeed exactly when fill is set, and each call is counted. Show counts the call,
     * clears ready and reports showOk, so the chain tests can read attempts from loads and shows.
     */
    static class Fake implements FullScreenAdSource, AdSource {
        boolean fill, ready, showOk = true;
        int loads, shows;

        Fake(boolean fill) { this.fill = fill; }

        public void load(String tag, ShowCallback cb) { load(cb); }

        public void load(ShowCallback cb) {
            loads++;
            ready = fill;
            if (cb != null) cb.onResult(fill);
        }

        public boolean isReady() { return ready; }

        public void show(String tag, Activity a, LoadCallback cb) {
            shows++;
            ready = false;
            cb.onResult(showOk);
        }

        public void destroy() { }
    }

    @Test
    public void chainsTakeFirstSuccessTryingEachSourceOnce() {
        Fake a = new Fake(false), b = new Fake(true), c = new Fake(true);
        ArrayList<Boolean> out = new ArrayList<>();
        AdSourceGroup g = new AdSourceGroup(a, b, c);
        g.load("t", out::add);
        // a has no fill and b fills, so c is never asked: one true, and loads of 1, 1 and 0.
        assertEquals("[true]110", out + "" + a.loads + b.loads + c.loads);

        Fake d = new Fake(false), e = new Fake(false);
        out.clear();
        new AdSourceGroup(d, e).load("t", out::add);
        new RotatingAdSource(d, e).load(out::add);
        // With no fill anywhere, the group and the rotating source each ask d and e once before
        // reporting false, so each count reaches 2.
        assertEquals("[false, false]22", out + "" + d.loads + e.loads);

        // c becomes ready as well. a is not ready and is skipped; b is ready but fails its show.
        c.load("t", null);
        b.showOk = false;
        ArrayList<Boolean> shown = new ArrayList<>();
        g.show("t", null, shown::add);
        assertEquals("[true]011", shown + "" + a.shows + b.shows + c.shows);
        g.show("t", null, shown::add);
        // Show cleared b and c, so nothing ready is left: the result is false and no new show
        // happens.
        assertEquals("[true, false]011", shown + "" + a.shows + b.shows + c.shows);

        // a failed source that stays ready is not shown again
        Fake x = new Fake(true), y = new Fake(true) {
            public void show(String tag, Activity act, LoadCallback cb) {
                shows++;
                cb.onResult(false);
            }
        };
        x.load(null);
        y.load(null);
        x.showOk = false;
        shown.clear();
        new AdSourceGroup(x, y).show("t", null, shown::add);
        // x fails, and y fails while staying ready. Each is shown once, and the single result is
        // false.
        assertEquals("[false]11", shown + "" + x.shows + y.shows);
    }

    @Test
    public void adManagerRunsTasksOnceAfterInit() {
        Activity act = Robolectric.buildActivity(ExitActivity.class).setup().get();
        int[] runs = {0};
        AdManager m = new AdManager(1, false, App.instance);
        // The task does not run inline; it waits for the main looper and then runs once.
        m.runWhenLoaded(act, () -> runs[0]++);
        assertEquals(0, runs[0]);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, runs[0]);
        m.runWhenLoaded(act, () -> runs[0]++);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, runs[0]);
        // Built with true as the second argument, the manager never runs the task.
        AdManager off = new AdManager(1, true, App.instance);
        off.runWhenLoaded(act, () -> runs[0]++);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, runs[0]);
    }
}
