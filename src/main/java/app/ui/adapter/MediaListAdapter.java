/*
 * Lists detected media links with an icon, URL, name and size, and lets the user preview a link in
 * PlayerActivity or queue it for download. A download click stores the item in currentItem and
 * calls startDownloadIfAllowed. That method waits for the host's billing runner, then either
 * queues at once or shows PurchaseDialog, whose callback may queue later. queueDownload turns
 * currentItem into a DownloadTask, removes it from the list and notifies the listener. needsUnlock
 * carries the branch taken in startDownloadIfAllowed to queueDownload, which then calls
 * AppPrefs.recordTrial.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bradatra.vd.R;
import com.bradatra.vd.activity.PlayerActivity;

import app.dialog.PurchaseDialog;
import app.download.AppPrefs;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.ResultListener;
import app.download.TaskRunner;
import app.video.DownloadTask;
import app.video.VideoLink;

import java.util.List;

public class MediaListAdapter
        extends RecyclerView.Adapter<MediaListAdapter.MediaViewHolder>
        implements Runnable {
    public final DialogHost host;
    /**
     * Set by the download click and cleared by queueDownload, which reads it, so it must stay set
     * while PurchaseDialog is open.
     */
    public VideoLink currentItem;
    public List<VideoLink> items;
    /**
     * Set to true only on the branch that queues because AppPrefs.isNewDay() returned true.
     */
    public boolean needsUnlock;
    public ListChangeListener listener;

    public interface ListChangeListener {
        void onListChanged();

        void onListEmpty();
    }

    public interface DialogHost {
        AppCompatActivity getHostActivity();

        TaskRunner getBilling();

        ResultListener getAdSource();
    }

    public MediaListAdapter(DialogHost host, ListChangeListener listener, List<VideoLink> items) {
        this.items = items;
        this.listener = listener;
        this.host = host;
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater
                .from(parent.getContext())
            .inflate(R.layout.layout_dialog_media_list_item, parent, false);

        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        final VideoLink item = items.get(position);
        final Context context = holder.itemView.getContext();
        int iconRes = R.drawable.ic_mp4;

        // Example: an HLS item gets the MPEG icon whatever its content type. A non-HLS "audio/mp3"
        // item gets the MP3 icon. Everything else, including a null type, gets MP4.
        if (item.isHls()) {
            iconRes = R.drawable.ic_mpeg;
        } else if (item.contentType != null) {
            if (item.contentType.contains("mp3")) {
                iconRes = R.drawable.ic_mp3;
            }
        }

        holder.thumbnail.setImageDrawable(context.getResources().getDrawable(iconRes));
        holder.titleView.setText(item.url);
        // Cleared for null names because holders are reused and would otherwise show a previous
        // item's text.
        if (item.name != null) {
            holder.subtitleView.setText(item.name);
        } else {
            holder.subtitleView.setText("");
        }

        // A size of 0 or less leaves the old text in place; the line below hides the view instead.
        if (item.fileSize > 0) {
            holder.sizeView.setText(DownloadUtils.formatFileSize(item.fileSize));
        }

        holder.sizeView.setVisibility(item.fileSize > 0 ? View.VISIBLE : View.GONE);
        holder.previewButton.setVisibility(item.isHls() ? View.GONE : View.VISIBLE);

        // One listener serves both buttons and tells them apart by view id, matching the ids
        // MediaViewHolder looks up.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.imageView6) {
                    currentItem = item;
                    startDownloadIfAllowed();
                } else if (v.getId() == R.id.imageView8) {
                    Intent intent = new Intent(context, PlayerActivity.class);
                    intent.putExtra("url", item.url);
                    context.startActivity(intent);
                }
            }
        };

        holder.previewButton.setOnClickListener(listener);
        holder.downloadButton.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final void startDownloadIfAllowed() {
        if (host.getBilling().isReady()) {
            DownloadManager.getInstance().updateDownloadDir();
            // Reset on each attempt so a value left from an earlier item can't trigger
            // recordTrial.
            needsUnlock = false;

            if (AppPrefs.isPrivacyAgreed()) {
                queueDownload();
            } else {
                // These five hosts skip both the isNewDay check and PurchaseDialog.
                boolean alwaysFree =
                        currentItem.url.contains("facebook.com")
                                || currentItem.url.contains("instagram.com")
                                || currentItem.url.contains("tiktok.com")
                                || currentItem.url.contains("likee.com")
                                || currentItem.url.contains("whatsapp.com");

                if (alwaysFree) {
                    queueDownload();
                } else if ((needsUnlock = AppPrefs.isNewDay())) {
                    queueDownload();
                } else {
                    PurchaseDialog.newInstance(host.getAdSource(), new Runnable() {
                        @Override
                        public void run() {
                            // The dialog callback queues only if AppPrefs.isPrivacyAgreed() has
                            // become true by then.
                            if (AppPrefs.isPrivacyAgreed()) {
                                queueDownload();
                            }
                        }
                    })
                    .show(host.getHostActivity().getSupportFragmentManager(), "purchaseDialog");
                }
            }
        } else {
            // retried through run() once billing is ready
            host.getBilling().execute(this);
        }
    }

    /**
     * Requires currentItem to be non-null. HLS items carry no size, and their name must be
     * non-null because ".mp4" is appended when missing.
     */
    public final void queueDownload() {
        DownloadTask task = new DownloadTask();
        task.url = currentItem.url;

        if (!currentItem.isHls()) {
            task.length = currentItem.fileSize;
            task.name = currentItem.name;
        } else {
            task.name = currentItem.name;

            if (!task.name.endsWith(".mp4")) {
                task.name += ".mp4";
            }
        }

        task.type = currentItem.contentType;
        task.referer = currentItem.referer;
        DownloadManager.getInstance().addNewDownload(task);
        // The item is removed before the listener calls, so onListEmpty fires when this was the
        // last entry, followed by onListChanged.
        items.remove(currentItem);
        notifyDataSetChanged();

        if (items.size() == 0) {
            listener.onListEmpty();
        }

        listener.onListChanged();

        if (needsUnlock) {
            AppPrefs.recordTrial();
        }

        currentItem = null;
    }

    /**
     * Lets the billing runner retry startDownloadIfAllowed after execute(this).
     */
    @Override
    public void run() {
        startDownloadIfAllowed();
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView previewButton;
        public ImageView downloadButton;
        public TextView titleView;
        public TextView sizeView;
        public TextView subtitleView;

        public MediaViewHolder(View v) {
            super(v);

            thumbnail = v.findViewById(R.id.imageView5);
            titleView = v.findViewById(R.id.textView10);
            sizeView = v.findViewById(R.id.textView9);
            previewButton = v.findViewById(R.id.imageView8);
            downloadButton = v.findViewById(R.id.imageView6);
            subtitleView = v.findViewById(R.id.textView8);
        }
    }
}
