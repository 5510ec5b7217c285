/*
 * Shows bookmarked VideoItems in a RecyclerView, each with a site icon, name and url. A delete
 * icon in each row removes the bookmark from BookmarkDao and from the list the adapter was given.
 * It then rebinds every row and calls host.release().
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.bookmark.BookmarkDao;
import app.download.DownloadUtils;
import app.download.Releasable;
import app.video.VideoItem;

import com.bradatra.vd.R;

import java.util.List;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkHolder> {
    private List<VideoItem> items;
    /**
     * Notified through release() after every deletion.
     */
    private Releasable host;

    public BookmarkAdapter(Releasable r, List<VideoItem> items){
        this.items = items;
        this.host = r;
    }

    @NonNull
    @Override
    public BookmarkHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        ViewGroup r = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_bookmark_list_item,parent,false);
        return new BookmarkHolder(r);
    }
    @Override
    public void onBindViewHolder(@NonNull BookmarkHolder deleteView, int i) {
        VideoItem item = items.get(i);
        // The listener captures the item rather than the position, so it deletes the right entry
        // even after rows shift. items.remove removes the first element equal to it.
        deleteView.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookmarkDao dao = new BookmarkDao();
                dao.deleteById(item.id);
                items.remove(item);
                notifyDataSetChanged();
                host.release();
            }
        });
        // The returned value is used directly as a drawable resource id.
        int drawable = DownloadUtils.getSiteIcon(item.url);
        deleteView.iconView.setImageResource(drawable);
        deleteView.titleView.setText(item.name);
        deleteView.subtitleView.setText(item.url);
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class BookmarkHolder extends RecyclerView.ViewHolder {

        public TextView subtitleView;
        private TextView titleView;
        private ImageView iconView;
        private ImageView deleteView;

        public BookmarkHolder(@NonNull View r) {
            super(r);
            titleView = r.findViewById(R.id.textView15);
            subtitleView = r.findViewById(R.id.textView16);
            iconView = r.findViewById(R.id.imageView10);
            deleteView = r.findViewById(R.id.imageView11);
        }
    }
}
