/*
 * Tests what the home screen reports to the stats server started by AppTestBase: a search is
 * recorded and shown again on the next start, a bookmark the server refuses leaves the dialog open
 * with the server's message, and with no server nothing is stored. start builds MainActivity and
 * settles its requests; home also presses imageView16, which leaves the start page. count tallies
 * the server's records by kind and, when a key is given, by that key's value.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.bradatra.vd.AppTestBase;
import com.bradatra.vd.R;
import com.bradatra.vd.activity.MainActivity;
import com.bradatra.vd.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Map;

import app.bookmark.BookmarkDao;
import app.dialog.AddBookmarkDialog;
import app.ui.adapter.RecentSearchAdapter;

public class StatsRequestTest extends AppTestBase {

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return a;
    }

    static MainActivity home() {
        MainActivity a = start();
        // imageView16 closes the start page that covers the home screen; settle lets the requests
        // this starts finish.
        a.findViewById(R.id.imageView16).performClick();
        settle();
        return a;
    }

    int count(String kind, String key, Object value) {
        int n = 0;
        for (Map<String, Object> r : server.records) {
            // A null key counts every record of the kind; otherwise value is compared with the
            // record's value for key.
            n += kind.equals(r.get("kind")) && (key == null || value.equals(r.get(key))) ? 1 : 0;
        }
        return n;
    }

    /** Saves a bookmark through the home grid's "add" entry; returns the dialog. */
    static AddBookmarkDialog saveBookmark(MainActivity a, String url) {
        // The grid's last item is the "add" entry, which opens the bookmark dialog.
        a.bookmarkGrid.performItemClick(null, a.bookmarkGrid.getCount() - 1, 0);
        settle();
        AddBookmarkDialog d = (AddBookmarkDialog) a.getSupportFragmentManager().findFragmentByTag("createBookmarkDialog");
        d.nameEdit.setText("Mine");
        d.urlEdit.setText(url);
        d.requireView().findViewById(R.id.button2).performClick();
        settle();
        return d;
    }

    @Test
    public void searchIsRecordedAndShownOnNextStart() throws Exception {
        MainActivity a = home();
        a.searchEdit.setText("cats");
        a.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent web = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The query is sent to the search page with " -site:youtube.com" appended and URL-encoded.
        assertEquals("https://www.google.com/search?q=" + URLEncoder.encode("cats -site:youtube.com", "utf-8"),
            web.getStringExtra("u"));
        settle();
        assertEquals(1, count("event", "q", "cats"));
        // A fresh activity lists the recorded query in its recent searches.
        MainActivity next = home();
        assertEquals(View.VISIBLE, next.recentSearchList.getVisibility());
        assertEquals("[cats]", ((RecentSearchAdapter) next.recentSearchList.getAdapter()).recentQueries.toString());
    }

    @Test
    public void refusedBookmarkToastsServerMessage() {
        MainActivity a = home();
        AddBookmarkDialog d = saveBookmark(a, "http://");
        // The toast carries the server's refusal text, and the dialog stays open for another try.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("malformed url"));
        assertTrue(d.isAdded());
        assertEquals(0, count("bookmark", null, null));
        // 8 is the number of default bookmarks, so nothing was added.
        assertEquals(8, new BookmarkDao().getAll().size());
    }

    @Test
    public void noServerStoresNothing() {
        MainActivity a = home();
        server.stop();
        AddBookmarkDialog d = saveBookmark(a, "example.com/v");
        assertTrue(d.isAdded());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(8, new BookmarkDao().getAll().size());
    }
}
