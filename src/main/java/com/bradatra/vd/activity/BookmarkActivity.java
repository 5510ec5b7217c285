/*
 * Shows the saved bookmarks as a vertical list: onCreate inflates the layout, reads every
 * VideoItem from a new BookmarkDao and hands that list to a BookmarkAdapter bound to the
 * RecyclerView. release() does nothing but set result code 100 for whoever started this activity.
 */
package com.bradatra.vd.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradatra.vd.R;

import app.download.Releasable;
import app.ui.adapter.BookmarkAdapter;
import app.bookmark.BookmarkDao;
import app.video.VideoItem;

import java.util.List;

public class BookmarkActivity extends AppCompatActivity implements Releasable {
    @Override
    public void release() {
        setResult(100);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);

        RecyclerView recyclerView=findViewById(R.id.recycleView);
        // Fixed size tells RecyclerView that adapter changes never resize the view itself, so it
        // can skip re-measuring on updates.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        BookmarkDao bdao = new BookmarkDao();
        List<VideoItem> myDataset = bdao.getAll();
        // The activity is passed as the adapter's context. The list is read once here, so
        // bookmarks added elsewhere appear only when the activity is created again.
        RecyclerView.Adapter adapter = new BookmarkAdapter(BookmarkActivity.this,myDataset);
        recyclerView.setAdapter(adapter);
    }
}
