/*
 * Tests MainActivity end to end against the stats server: startup handshake and stored config, the
 * start page, bookmark grid and dialog, search box and recent searches, sidebar entries, the
 * ongoing notification, the exit screen, purchase and update prompts, offline start and the order
 * in which back closes things. start builds the activity and settles its requests; home also
 * leaves the start page. hold parks a blocking task on the request executor so a test can look at
 * the screen while startup's request is still waiting. Tests run their steps in order, since each
 * click's callbacks are settled before the next.
 */
package com.bradatra.vd.activity;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bradatra.vd.AppTestBase;
import com.bradatra.vd.R;
import com.bradatra.vd.StateService;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.bookmark.BookmarkDao;
import app.dialog.AddBookmarkDialog;
import app.dialog.SettingsFragment;
import app.dialog.StartFragment;
import app.download.AppPrefs;
import app.download.StatsRequest;
import app.video.VideoItem;

public class MainActivityTest extends AppTestBase {
    ActivityController<MainActivity> ctl;
    Application app = RuntimeEnvironment.getApplication();

    MainActivity start(Intent intent) {
        // ctl keeps the latest controller so tests can pause and resume that activity.
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return ctl.get();
    }

    MainActivity home() {
        MainActivity a = start(null);
        click(a, R.id.imageView16);
        return a;
    }

    /** Blocks the request worker until the latch is counted down. */
    static CountDownLatch hold() {
        CountDownLatch gate = new CountDownLatch(1);
        // The submitted task does not finish until the latch opens, so requests submitted after it
        // wait too.
        StatsRequest.executor.submit(() -> { gate.await(); return null; });
        return gate;
    }

    static void click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    static Intent next(MainActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static void is(Class<?> c, Intent i) {
        assertEquals(c.getName(), i.getComponent().getClassName());
    }

    static String web(MainActivity a) {
        Intent i = next(a);
        is(WebViewActivity.class, i);
        return i.getStringExtra("u");
    }

    static void tap(GridView g, String url) {
        for (int p = 0; p < g.getCount(); p++)
            if (url.equals(((VideoItem) g.getAdapter().getItem(p)).url)) g.performItemClick(null, p, 0);
        settle();
    }

    /** The drawer slides in computeScroll, which runs on draw; Robolectric does not draw. */
    static void slide(MainActivity a) {
        for (int i = 0; i < 60; i++) {
            // 60 steps of 16 ms give the drawer about one second of animation.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            a.drawerLayout.computeScroll();
        }
    }

    boolean recorded(String e, String q) {
        // Looks for any record whose "e" and "q" both match.
        for (Map<String, Object> r : server.records)
            if (e.equals(r.get("e")) && q.equals(r.get("q"))) return true;
        return false;
    }

    @Test
    public void startupStoresReplyCountsOpenAndAddsDefaults() {
        CountDownLatch gate = hold();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While the startup request waits, the mask covers the screen.
        assertEquals(View.VISIBLE, a.maskView.getVisibility());
        gate.countDown();
        settle();
        // After the reply the server's id and config are stored, the open is counted once and the
        // eight default bookmarks are added.
        assertEquals(1, AppPrefs.getId());
        assertTrue(AppPrefs.isAccepted());
        assertEquals(3, AppPrefs.getConfig().getAppConfig().optInt("trials"));
        assertEquals(1, AppPrefs.getAppOpenTimes());
        assertEquals(8, new BookmarkDao().getAll().size());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, a.maskView.getVisibility());
        // The start page is shown once startup ends with no dialog.
        assertNotNull(a.fragmentBackHandler);
    }

    @Test
    public void startPageShareRateAndStart() {
        MainActivity a = start(null);
        StartFragment f = a.fragmentBackHandler;
        assertSame(f, a.getSupportFragmentManager().findFragmentById(R.id.contentViewFragmentContainer));
        // imageView_b16 shares the store link built from the app id.
        click(a, R.id.imageView_b16);
        assertEquals("https://play.google.com/store/apps/details?id=com.bradatra.vd",
                next(a).getStringExtra(Intent.EXTRA_TEXT));
        // Unrated, imageView17 opens a rating dialog and the start page stays.
        click(a, R.id.imageView17);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertSame(f, a.fragmentBackHandler);
        AppPrefs.getPrefs().edit().putBoolean("rated", true).commit();
        // Once "rated" is set, the same button toasts and closes the start page, showing the
        // nine-item grid.
        click(a, R.id.imageView17);
        assertEquals(a.getString(R.string.rated), ShadowToast.getTextOfLatestToast());
        assertNull(a.fragmentBackHandler);
        assertFalse(f.isAdded());
        assertEquals(9, a.bookmarkGrid.getCount());
    }

    @Test
    public void bookmarkGridOpensMovesAndAdds() {
        BookmarkDao dao = new BookmarkDao();
        dao.addIfAbsent(new VideoItem("Cats", "cats"));
        dao.addIfAbsent(new VideoItem("News", "news.example"));
        MainActivity a = home();
        GridView g = a.bookmarkGrid;
        tap(g, "cats");
        assertEquals("https://www.google.com/search?q=cats", web(a));
        tap(g, "news.example");
        assertEquals("https://news.example", web(a));
        // After pause and resume the grid lists the bookmark opened last first.
        ctl.pause().resume();
        assertEquals("news.example", ((VideoItem) g.getAdapter().getItem(0)).url);
        assertEquals("cats", ((VideoItem) g.getAdapter().getItem(1)).url);

        // Ten bookmarks fill positions 0 to 9, so position 10 is the "add" entry.
        g.performItemClick(null, 10, 0);
        settle();
        AddBookmarkDialog d = (AddBookmarkDialog)
                a.getSupportFragmentManager().findFragmentByTag("createBookmarkDialog");
        View save = d.getView().findViewById(R.id.button2);
        // Saving with an empty name focuses the name field; with an empty URL it focuses the URL
        // field.
        save.performClick();
        assertTrue(d.nameEdit.isFocused());
        d.nameEdit.setText("Example");
        save.performClick();
        assertTrue(d.urlEdit.isFocused());
        d.urlEdit.setText("example.org");
        save.performClick();
        settle();
        assertTrue(dao.containsUrl("http://example.org"));
        assertFalse(d.isAdded());
        assertEquals(12, g.getCount());
    }

    @Test
    public void searchBoxAndRecentSearches() throws Exception {
        // A search record made before start lets the server return it as a recent search.
        server.record("event", Map.of("e", "search", "q", "kittens"));
        MainActivity a = home();
        RecyclerView list = a.recentSearchList;
        assertEquals(View.VISIBLE, list.getVisibility());
        list.getChildAt(0).performClick();
        assertEquals("https://www.google.com/search?q=kittens+-site%3Ayoutube.com", web(a));

        // Text that is a URL opens as typed; other text is searched with "-site:youtube.com"
        // added.
        a.searchEdit.setText("http://example.org/v");
        a.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("http://example.org/v", web(a));
        a.searchEdit.setText("dogs");
        // The Enter key starts a search just like the IME search action.
        a.searchEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("https://www.google.com/search?q=dogs+-site%3Ayoutube.com", web(a));
        settle();
        // The URL is recorded as "search" and the plain query as "vd.search".
        assertTrue(recorded("search", "http://example.org/v"));
        assertTrue(recorded("vd.search", "dogs"));
    }

    @Test
    public void sidebarEntriesAndBookmarkManager() {
        MainActivity a = home();
        click(a, R.id.toggle);
        slide(a);
        assertTrue(a.drawerLayout.isDrawerOpen(Gravity.START));
        SettingsFragment s = (SettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.sidebar);
        // Each sidebar preference launches its own screen or intent, and feedback opens a dialog.
        s.findPreference("downloads").performClick();
        is(DownloadActivity.class, next(a));
        s.findPreference("download_dir").performClick();
        assertEquals("android.intent.action.VIEW_DOWNLOADS", next(a).getAction());
        s.findPreference("share").performClick();
        assertEquals(Intent.ACTION_SEND, next(a).getAction());
        s.findPreference("privacyPolicy").performClick();
        assertEquals(Intent.ACTION_VIEW, next(a).getAction());
        s.findPreference("feedback").performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        s.findPreference("bookmark").performClick();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        BookmarkActivity b = Robolectric.buildActivity(BookmarkActivity.class, r.intent).setup().get();
        ((RecyclerView) b.findViewById(R.id.recycleView)).getChildAt(0).findViewById(R.id.imageView11).performClick();
        assertEquals(100, shadowOf(b).getResultCode());
        // Passing result 100 back makes the home grid reload: seven bookmarks plus the add entry.
        shadowOf(a).receiveResult(r.intent, 100, null);
        settle();
        assertEquals(8, a.bookmarkGrid.getCount());

        shadowOf(app).clearStartedServices();
        // Turning the notice off stops StateService and turning it on starts it again.
        s.findPreference("noticeEnabled").performClick();
        is(StateService.class, shadowOf(app).getNextStoppedService());
        s.findPreference("noticeEnabled").performClick();
        is(StateService.class, shadowOf(app).getNextStartedService());
    }

    @Test
    public void stateServiceNotificationOpensHomeWithoutRestart() {
        home();
        // Reaching home starts StateService.
        Intent svc = shadowOf(app).getNextStartedService();
        is(StateService.class, svc);
        ServiceController<StateService> sc = Robolectric.buildService(StateService.class, svc).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(StateService.NOTIFICATION_ID);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        is(MainActivity.class, tap);
        assertTrue(tap.getBooleanExtra("notify", false));
        // Opening home from the notification's intent, which carries "notify", does not start the
        // service again.
        click(start(tap), R.id.imageView16);
        assertNull(shadowOf(app).getNextStartedService());
        sc.destroy();
        // Destroying the service removes its notification.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void backOpensExitScreenStayOrQuit() {
        MainActivity a = home();
        for (int result = 1; result <= 2; result++) {
            a.onBackPressed();
            IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            // Back on home opens ExitActivity for result with request code 21.
            assertEquals(21, r.requestCode);
            ExitActivity e = Robolectric.buildActivity(ExitActivity.class, r.intent).setup().get();
            assertFalse(e.button4.isEnabled());
            // button4 stays disabled for the first seconds and is enabled after 4 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertTrue(e.button4.isEnabled());
            // button6 returns 1 and home stays; button4 returns 2 and home finishes.
            click(e, result == 1 ? R.id.button6 : R.id.button4);
            assertEquals(result, shadowOf(e).getResultCode());
            shadowOf(a).receiveResult(r.intent, result, null);
            assertEquals(result == 2, a.isFinishing());
        }
    }

    @Test
    public void purchasePromptOnSecondAndThirdOpenUnlessPremium() throws Exception {
        for (int before = 0; before <= 4; before++) {
            // The last round sets the count to 1 but records a purchase first, which suppresses
            // the prompt.
            if (before == 4) server.record("event", Map.of("e", "purchase", "id", 1));
            AppPrefs.getPrefs().edit().putInt("appOpenTimes", before == 4 ? 1 : before).commit();
            MainActivity a = home();
            // The prompt shows only when the stored count before this open is 1 or 2, that is on
            // the second and third open.
            assertEquals(before == 1 || before == 2,
                    a.getSupportFragmentManager().findFragmentByTag("purchaseDialog") != null);
        }
        assertTrue(AppPrefs.isPrivacyAgreed());
    }

    @Test
    public void firstRunAddsDefaultsOnce() {
        start(null);
        BookmarkDao dao = new BookmarkDao();
        // Deleting one default and starting again leaves seven, so defaults are not added a second
        // time.
        dao.deleteById(dao.getAll().get(0).id);
        start(null);
        assertEquals(7, dao.getAll().size());
    }

    @Test
    public void updateDialogClosableUnlessForced() throws Exception {
        setSetting("latestVersion", 2);
        for (int force = 0; force <= 1; force++) {
            // minVersion 1 leaves the update dialog closable; minVersion 2 makes it forced.
            setSetting("minVersion", 1 + force);
            MainActivity a = start(null);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(force == 0, shadowOf(d).isCancelable());
            assertEquals(force == 0, d.getButton(BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
            // A forced update dialog has no negative button, cannot be cancelled and no start page
            // opens.
            assertEquals(force == 0, a.fragmentBackHandler != null);
            assertEquals(1, AppPrefs.getAppOpenTimes());
            d.getButton(BUTTON_POSITIVE).performClick();
            settle();
            // The positive button finishes the activity only when the update is forced.
            assertEquals(force == 1, a.isFinishing());
        }
    }

    @Test
    public void offlineOrFailedConfigGoesOn() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, startup goes straight on without counting the open.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = start(null);
        assertEquals(View.GONE, a.maskView.getVisibility());
        assertEquals(0, AppPrefs.getAppOpenTimes());
        assertNotNull(a.fragmentBackHandler);

        shadowOf(cm).setActiveNetworkInfo(online);
        // Port 1 makes the request fail; the open is still counted but no id is stored.
        StatsRequest.serverUrl = "http://127.0.0.1:1/api";
        a = start(null);
        assertEquals(1, AppPrefs.getAppOpenTimes());
        assertEquals(0, AppPrefs.getId());
        assertNotNull(a.fragmentBackHandler);
    }

    @Test
    public void backOrder() {
        MainActivity a = start(null);
        // The first back removes the start page rather than leaving the activity.
        a.onBackPressed();
        settle();
        assertNull(a.fragmentBackHandler);
        assertEquals(9, a.bookmarkGrid.getCount());
        click(a, R.id.toggle);
        slide(a);
        // With the drawer open, back closes the drawer first.
        a.onBackPressed();
        slide(a);
        assertFalse(a.drawerLayout.isDrawerOpen(Gravity.START));
        AppPrefs.setPrivacyAgreed(true);
        // With privacy agreed, back on home finishes without the exit screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertNull(next(a));

        AppPrefs.setPrivacyAgreed(false);
        CountDownLatch gate = hold();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back pressed while the startup request is still held also finishes, and no exit screen
        // opens.
        a.onBackPressed();
        gate.countDown();
        settle();
        assertTrue(a.isFinishing());
        assertNull(next(a));
    }
}
