/*
 * Tests the downloads screen and playback of finished files on top of DownloadManagerTest's served
 * media, using its statics. row looks up the view shown at a list position, texts reads a row's
 * name, size and status labels, and get fetches the clip from byte 100 to see whether the local
 * stream that playback uses is answering. The tests check list rows and controls, the one-time
 * rating dialog, and that finished MP4 and HLS files play through that stream, which follows the
 * player activity's lifecycle, or toast when the file is gone.
 */
package com.bradatra.vd.activity;

import static app.download.DownloadManagerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradatra.vd.AppTestBase;
import com.bradatra.vd.R;
import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.*;
import java.util.*;

import app.download.AppPrefs;
import app.download.DownloadManager;
import app.video.DownloadTask;

public class DownloadActivityTest extends AppTestBase {
    DownloadManager m;

    @Before
    public void up() throws Exception {
        m = startMedia();
    }

    @After
    public void down() {
        stopMedia();
    }

    static View row(DownloadActivity a, boolean finished, int i) {
        // Returns null when the position is not laid out, so callers poll with await until it is.
        return (finished ? a.finishedRecycler : a.pendingRecycler).getLayoutManager().findViewByPosition(i);
    }

    /** Name, size, shown status of row i. */
    static List<String> texts(DownloadActivity a, boolean finished, int i) {
        List<String> l = new ArrayList<>();
        for (int id : new int[]{R.id.textView8, R.id.textView9, R.id.textView13}) {
            TextView v = row(a, finished, i).findViewById(id);
            // A hidden label reads as null, so a row with no status shown gives null in the third
            // place.
            l.add(v.getVisibility() == View.VISIBLE ? v.getText().toString() : null);
        }
        return l;
    }

    /** GET of CLIP from byte 100: its code, -1 on timeout, -2 if refused. */
    static int get(String url, int timeout) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // The read timeout tells a server that stops answering (-1) apart from one refusing
            // connections (-2).
            c.setReadTimeout(timeout);
            c.setRequestProperty("Range", "bytes=100-");
            byte[] b = c.getInputStream().readAllBytes();
            // The code counts only when the body is exactly CLIP from byte 100 on; any other body
            // gives 0.
            return Arrays.equals(b, Arrays.copyOfRange(CLIP, 100, CLIP.length)) ? c.getResponseCode() : 0;
        } catch (SocketTimeoutException e) {
            return -1;
        } catch (Exception e) {
            return -2;
        }
    }

    @Test
    public void screenListsTasksAndPausesStartsDeletes() throws Exception {
        ActivityController<DownloadActivity> c = Robolectric.buildActivity(DownloadActivity.class).setup();
        DownloadActivity a = c.get();
        // textView14 is visible while both lists are empty and hides once a task appears.
        assertEquals(View.VISIBLE, a.findViewById(R.id.textView14).getVisibility());
        a.findViewById(R.id.button5).performClick();
        // button5 opens the system downloads screen.
        assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        gated = "/v/clip.mp4";
        gateAt = 64000;
        files.put("/x/done.mp4", adts(10));
        DownloadTask done = task("/x/done.mp4", "done"), clip = task("/v/clip.mp4", "clip");
        m.addNewDownload(done);
        await(() -> a.finishedItems.contains(done));
        m.addNewDownload(clip);
        await(() -> clip.progress == 33 && row(a, false, 0) != null);
        // Pausing and resuming the activity makes it rebuild rows, after which the progress bar
        // must reach 33.
        c.pause().resume();
        await(() -> ((ProgressBar) row(a, false, 0).findViewById(R.id.progressbar)).getProgress() == 33);
        assertEquals(View.GONE, a.findViewById(R.id.textView14).getVisibility());
        // 192000 bytes display as "187.5 KB" (192000 / 1024) and the ten-frame done file as "640
        // B".
        assertEquals(Arrays.asList("clip", "187.5 KB", null), texts(a, false, 0));
        assertEquals(Arrays.asList("done", "640 B", null), texts(a, true, 0));
        // imageView9 pauses a running task and, pressed again below, resumes it.
        row(a, false, 0).findViewById(R.id.imageView9).performClick();
        await(() -> "Paused".equals(texts(a, false, 0).get(2)));
        row(a, false, 0).findViewById(R.id.imageView9).performClick();
        await(() -> a.finishedItems.size() == 2 && row(a, true, 1) != null);
        assertEquals(Arrays.asList(), a.pendingItems);
        // The newly finished clip comes first, which moves done to position 1.
        assertEquals("clip", texts(a, true, 0).get(0));
        // imageView8 deletes the finished task and its file at once.
        row(a, true, 1).findViewById(R.id.imageView8).performClick();
        assertEquals(Arrays.asList(clip), a.finishedItems);
        assertFalse(new File(done.filePath).exists());
        c.pause().resume();
        assertEquals(View.VISIBLE, a.findViewById(R.id.textView14).getVisibility());
    }

    @Test
    public void ratingDialogShowsUntilAnsweredOnce() {
        // With accepted set the rating dialog opens with the screen; dismissing it does not stop
        // it opening next time.
        AppPrefs.setAccepted(true);
        Robolectric.buildActivity(DownloadActivity.class).setup();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.dismiss();
        Robolectric.buildActivity(DownloadActivity.class).setup();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(second != first && second.isShowing());
        // button4 answers the rating, closes the dialog and records that no further dialog is
        // needed.
        second.findViewById(R.id.button4).performClick();
        assertFalse(second.isShowing());
        assertEquals("Thanks for your rating!", ShadowToast.getTextOfLatestToast());
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(DownloadActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void finishedRowsPlayThroughStreamResolverOrToastWhenMissing() throws Exception {
        DownloadTask v = task("/v/clip.mp4", "clip"), h = task("/hls/master.m3u8", "show");
        m.addNewDownload(v);
        m.addNewDownload(h);
        await(() -> m.getCompletedList().containsAll(Arrays.asList(v, h)));
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        for (DownloadTask t : new DownloadTask[]{v, h}) {
            await(() -> row(a, true, a.finishedItems.indexOf(t)) != null);
            row(a, true, a.finishedItems.indexOf(t)).performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            // Both an MP4 and an HLS file open the player with their file URI and isMpeg set to
            // true.
            assertEquals(Uri.fromFile(new File(t.filePath)).toString(), i.getStringExtra("url"));
            assertTrue(i.getBooleanExtra("isMpeg", false));
            ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class, i).setup();
            Player p = pc.get().player;
            String url = p.getCurrentMediaItem().localConfiguration.uri.toString();
            // The player plays from a local HTTP address ending in the file's name, not from the
            // file URI.
            assertTrue(url, url.matches("http://127.0.0.1:\\d+/(clip.mp4|index.m3u8)"));
            await(() -> p.getPlaybackState() == Player.STATE_READY && p.isPlaying() && p.getCurrentPosition() > 1000);
            if (t == v) {
                assertEquals(206, get(url, 5000));
                // While the player activity is paused its stream stops answering, so a short read
                // times out.
                pc.pause();
                assertEquals(-1, get(url, 300));
                pc.resume();
                assertEquals(206, get(url, 5000));
            }
            pc.pause().stop().destroy();
            // After destroy the stream refuses connections.
            assertEquals(-2, get(url, 300));
        }
        // Removing the file makes the next click toast file_not_exist and start no player.
        new File(v.filePath).delete();
        row(a, true, a.finishedItems.indexOf(v)).performClick();
        assertEquals(a.getString(R.string.file_not_exist), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
