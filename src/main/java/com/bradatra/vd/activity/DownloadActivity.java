/*
 * Shows the DownloadManager singleton's pending and finished download lists in two RecyclerViews
 * and keeps them in step with download events. onResume refreshes both lists and registers this
 * activity as the manager's listener, and onPause removes it, so callbacks only arrive while the
 * screen is in front. Only the finished list's adapter gets this activity as its click listener; a
 * click goes through showAdThen and then startPlayer, which opens PlayerActivity. Interstitial and
 * banner ad sources are built only when AppPrefs accepts and privacy is not agreed, and only after
 * the app-wide ad manager has loaded.
 */
package com.bradatra.vd.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradatra.vd.App;
import com.bradatra.vd.R;

import app.download.AppPrefs;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.RatingDialog;
import app.ui.adapter.DownloadAdapter;
import app.ads.AdSourceGroup;
import app.ads.LoadCallback;
import app.ads.RotatingAdSource;
import app.ads.admob.AdmobInterstitialAd;
import app.ads.admob.AdmobNativeBanner;
import app.ads.ironsource.IronInterstitialAd;
import app.ads.pangle.PangleBannerAd;
import app.ads.pangle.PangleInterstitialAd;
import app.video.DownloadTask;
import app.playlist.PlaylistDownloader;

import java.util.List;

public class DownloadActivity extends AppCompatActivity implements DownloadManager.DownloadListener , DownloadAdapter.OnItemClickListener {
    public DownloadManager downloadManager;
    public RecyclerView pendingRecycler;
    public RecyclerView finishedRecycler;
    public List<DownloadTask> pendingItems;
    public List<DownloadTask> finishedItems;
    public AdSourceGroup adManager;
    public RotatingAdSource adBanner;
    public ViewGroup maskView;

    /**
     * A downloaded task plays from its local file URI with isMpeg set to true, and any other task
     * streams task.url. If the file is gone or the url is null, a toast is shown and nothing is
     * started. FLAG_ACTIVITY_NEW_TASK lets this be called with a non-activity context.
     */
    public static void startPlayer(Context context, DownloadTask task) {
        Intent i=new Intent(context,PlayerActivity.class);
        if( task.name!=null )
            i.putExtra("title", task.name);
        if( task.isDownloaded() ) {
            if( !PlaylistDownloader.getInstance().fileExists(task.filePath) ) {
                Toast.makeText(context, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
                return;
            }
            i.putExtra("url", PlaylistDownloader.getInstance().getFileUri(task.filePath));
            i.putExtra("isMpeg", true);
        } else {
            if( task.url==null ) {
                Toast.makeText(context,R.string.video_not_found,Toast.LENGTH_SHORT).show();
                return;
            }
            i.putExtra("url",task.url);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * The caller's callback runs on both branches: after the ad's result, or at once with false
     * when no ad is ready or the group is null. onItemClick therefore opens the player either way.
     * A "preload" load refills the group after a successful show, or straight away when nothing
     * was ready.
     */
    public void showAdThen(String placement, final LoadCallback callback) {
        if (adManager != null && adManager.isReady()) {
            adManager.show(placement, this, new LoadCallback() {
                @Override public void onResult(boolean success) {
                    if (callback != null) callback.onResult(success);
                    if (success) adManager.load("preload", null);
                }
            });
        } else {
            if (callback != null) callback.onResult(false);
            if (adManager != null) adManager.load("preload", null);
        }
    }

    /**
     * Listener events are not received while paused, so both lists are fully rebound here.
     * textView14 serves as the empty-state text and is shown only when the pending list is empty.
     */
    private void refresh()  {
        if( pendingItems.isEmpty() )
            findViewById(R.id.textView14).setVisibility(View.VISIBLE);
        else findViewById(R.id.textView14).setVisibility(View.GONE);
        pendingRecycler.getAdapter().notifyDataSetChanged();
        finishedRecycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onItemClick(DownloadTask task) {
        showAdThen("downloadActivity", new LoadCallback() {
            @Override
            public void onResult(boolean success) {
                startPlayer(DownloadActivity.this, task);
            }
        });
    }

    @Override
    public void onError(DownloadTask task) {
        // indexOf returns -1 for a task not in the pending list, and such tasks are ignored, so
        // events for finished or unknown tasks redraw nothing.
        int idx=pendingItems.indexOf(task);
        if( idx>=0 )
            pendingRecycler.getAdapter().notifyItemChanged(idx);
    }

    @Override
    public void onStart(DownloadTask task) {
        // Starting a task may change more than one row, so the whole pending list is rebound
        // instead of a single item.
        pendingRecycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onPaused(DownloadTask task) {
        int idx=pendingItems.indexOf(task);
        if( idx>=0 )
            pendingRecycler.getAdapter().notifyItemChanged(idx);
    }

    @Override
    public void onQueueEmpty() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        maskView = findViewById(R.id.mask);
        downloadManager = DownloadManager.getInstance();
        pendingRecycler= findViewById(R.id.pendingRecycleView);
        finishedRecycler= findViewById(R.id.finishedRecycleView);
        pendingRecycler.setHasFixedSize(true);
        finishedRecycler.setHasFixedSize(true);

        pendingItems = downloadManager.getDownloadList();
        finishedItems = downloadManager.getCompletedList();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        finishedRecycler.setLayoutManager(layoutManager);
        RecyclerView.Adapter finishedAdapter = new DownloadAdapter(finishedItems,this);
        finishedRecycler.setAdapter(finishedAdapter);

        LinearLayoutManager pendingLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        pendingRecycler.setLayoutManager(pendingLayoutManager);
        // A null listener means taps on pending rows do nothing here. Only finished rows reach
        // onItemClick.
        RecyclerView.Adapter pendingAdapter = new DownloadAdapter(pendingItems,null);
        pendingRecycler.setAdapter(pendingAdapter);
        findViewById(R.id.button5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadUtils.openDownloads(getApplicationContext());
            }
        });

        if (AppPrefs.isAccepted()) { // Ads
            // The ads below load only while privacy is not agreed. The rating check further down
            // still runs whenever isAccepted() is true.
            if (!AppPrefs.isPrivacyAgreed()) {
                // The interstitial group and the banner are created only once
                // App.instance.adManager has loaded. Until then adManager is null, and showAdThen
                // reports false.
                App.instance.adManager.runWhenLoaded(this, new Runnable() {
                    @Override public void run() {
                        AdSourceGroup interChain = new AdSourceGroup(PangleInterstitialAd.getInstance(), IronInterstitialAd.getInstance());
                        // The group holds AdmobInterstitialAd first and a nested Pangle/IronSource
                        // group second. A load for this placement is started only if the first
                        // source is not already ready.
                        adManager = new AdSourceGroup(AdmobInterstitialAd.getInstance(), interChain);
                        if (!adManager.isFirstReady()) {
                            adManager.load("downloadActivity", null);
                        }
                        ViewGroup adContainer = findViewById(R.id.adContainer);
                        // Both banner sources draw into the same adContainer. The rotating source
                        // receives both the Admob native banner and the 320x50 Pangle banner.
                        adBanner = new RotatingAdSource(
                                new AdmobNativeBanner("downloadActivity", adContainer, R.string.admob_native_download_id),
                                new PangleBannerAd(false, -808, "downloadActivity", adContainer, R.string.pangle_banner1_320x50_id, 320, 50)
                        );
                        adBanner.load(null);
                    }
                });
            }
            // 检查是否应该显示评价对话框
            RatingDialog ratingDialog = new RatingDialog(this);
            ratingDialog.checkRated();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner is built only on the ad path, so it may be null here.
        if (adBanner != null) adBanner.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the listener stops callbacks from reaching this activity while it is not in
        // front. The manager is a singleton that outlives the activity.
        DownloadManager.getInstance().setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        DownloadManager.getInstance().setListener(this);
    }

    @Override
    public void onProgress(DownloadTask task) {
        int idx=pendingItems.indexOf(task);
        // Payload 1 reaches the adapter's onBindViewHolder with payloads, so a progress tick can
        // be told apart from a full row change.
        if( idx>=0 )
            pendingRecycler.getAdapter().notifyItemChanged(idx,1);
    }

    @Override
    public void onFinished(DownloadTask task) {
        // Both adapters are rebound, as in refresh, but the textView14 empty-state text is not
        // updated until the next onResume.
        pendingRecycler.getAdapter().notifyDataSetChanged();
        finishedRecycler.getAdapter().notifyDataSetChanged();
    }
}
