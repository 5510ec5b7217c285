/*
 * Plays one video full screen with ExoPlayer from the intent's "url" extra. When "isMpeg" is set,
 * the URL is first passed through a StreamResolver, and that resolver is paused, resumed and
 * released alongside the player in the activity's lifecycle methods.
 */
package com.bradatra.vd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.bradatra.vd.R;

import lib.media.stream.proxy.StreamResolver;

public class PlayerActivity extends AppCompatActivity {

    public PlayerView playerView;
    public ExoPlayer player;
    /**
     * Read once in onCreate; each lifecycle method checks it before touching mpegSource, which
     * stays null when it is false.
     */
    public boolean isMpeg;
    public StreamResolver mpegSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        playerView = findViewById(R.id.video_view);
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        Intent intent = getIntent();
        intent.getStringExtra("title");
        String url = intent.getStringExtra("url");
        isMpeg = intent.getBooleanExtra("isMpeg", false);
        if (isMpeg) {
            mpegSource = new StreamResolver();
            mpegSource.init();
            // The player is given the resolver's URL instead of the one from the intent.
            url = mpegSource.resolveUrl(url);
        }

        // Hides the status and navigation bars before playback starts; the sticky immersive flag
        // lets them reappear briefly on a swipe.
        hideSystemUi();
        MediaItem mediaItem = MediaItem.fromUri(url);
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
    }

    public final void hideSystemUi() {
        playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isMpeg) {
            // The resolver is released before the player.
            mpegSource.release();
        }
        player.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback pauses with the activity; onResume resumes the resolver before restarting the
        // player.
        player.pause();
        if (isMpeg) {
            mpegSource.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isMpeg) {
            mpegSource.resume();
        }
        player.play();
    }
}
