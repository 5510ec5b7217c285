/*
 * Runs as a JUnit test but serves as a launcher: it starts the stats server on fixed port 8089
 * with the stub settings, drives MainActivity past its start page, settles requests, then prints
 * the bookmark grid's names and the visible clickable text views and saves a PNG of the window.
 * The server is stopped in a finally block so a failure does not leave the port taken.
 */
package com.bradatra.vd;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.bradatra.vd.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.download.StatsRequest;
import app.video.VideoItem;
import statsserver.StatsServer;

/**
 * The README's start command (not part of the test run): starts the stats server of stubs/ on the
 * port its string setting names, runs the launcher activity under Robolectric through its start
 * page, prints the home screen and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Unlike AppTestBase this uses a fixed port and the stub settings file itself, with
        // records written under target/.
        StatsServer server = StatsServer.start(8089, new File("stubs/server/settings.json"), new File("target/stats-data.jsonl"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppTestBase.settle();
            activity.findViewById(R.id.imageView16).performClick();
            AppTestBase.settle();
            // Twenty extra rounds give slower request chains time to complete before the screen is
            // read.
            for (int i = 0; i < 20; i++) {
                StatsRequest.executor.submit(() -> { }).get();
                shadowOf(Looper.getMainLooper()).idle();
            }
            GridView grid = activity.bookmarkGrid;
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                names.append(i == 0 ? "" : ", ").append(((VideoItem) grid.getAdapter().getItem(i)).name);
            }
            System.out.println("Bookmark grid: " + names);
            StringBuilder buttons = new StringBuilder();
            listButtons(activity.getWindow().getDecorView(), buttons);
            System.out.println("Visible buttons: " + buttons);

            View root = activity.getWindow().getDecorView();
            // NATIVE graphics mode lets the decor view draw real pixels into this bitmap at the
            // window's laid-out size.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/home.png");
        } finally {
            server.stop();
        }
    }

    static void listButtons(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so any clickable TextView except an EditText counts; its text is
        // appended comma-separated.
        if (view instanceof TextView && view.isClickable() && !(view instanceof android.widget.EditText)) {
            out.append(out.length() == 0 ? "" : ", ").append(((TextView) view).getText());
        }
        // The grid's children are not walked, since its items are printed separately above.
        if (view instanceof ViewGroup && !(view instanceof GridView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                listButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
