/*
 * Checks a cold start of MainActivity: the application singleton is set, the activity reaches
 * RESUMED, a start page fragment covers home until imageView16 is pressed, and then the mask is
 * gone and the bookmark grid shows eight entries plus a final "add" entry with no URL.
 */
package com.bradatra.vd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import org.robolectric.RuntimeEnvironment;

import com.bradatra.vd.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.video.VideoItem;

public class AppStartTest extends AppTestBase {

    @Test
    public void appStartsAndHomeShowsBookmarksPlusAdd() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // App.instance must be the application Robolectric created.
        assertSame(RuntimeEnvironment.getApplication(), App.instance);
        assertTrue(controller.get().getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED));
        settle();
        // the start page covers the home screen until its Start button is pressed
        assertSame(activity.fragmentBackHandler, activity.getSupportFragmentManager().findFragmentById(R.id.contentViewFragmentContainer));
        activity.findViewById(R.id.imageView16).performClick();
        settle();
        assertNull(activity.fragmentBackHandler);
        assertEquals(View.GONE, activity.maskView.getVisibility());

        GridView grid = activity.bookmarkGrid;
        // Nine items: eight default bookmarks and the "add" entry, which sits at index 8.
        assertEquals(9, grid.getAdapter().getCount());
        VideoItem last = (VideoItem) grid.getAdapter().getItem(8);
        assertNull(last.url);
        assertEquals(activity.getString(R.string.add), last.name);
    }
}
