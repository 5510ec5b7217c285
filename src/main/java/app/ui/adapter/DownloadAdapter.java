/*
 * Binds DownloadTask entries to rows showing a type icon, name, size, progress and status, with
 * actions chosen by task.status. Pause, resume and delete go to the DownloadManager singleton; a
 * row click reaches OnItemClickListener only for completed tasks. A bind with a non-empty payload
 * refreshes only progress and size, while an empty payload does a full bind.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.video.DownloadTask;

import com.bradatra.vd.R;

import java.util.List;

/*
* 下载的列表适配器
* */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadHolder> {
    private List<DownloadTask> items;
    private OnItemClickListener listener;

    public DownloadAdapter(List<DownloadTask> items, OnItemClickListener lis) {
        this.items = items;
        this.listener = lis;
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {

            }
        });
    }

    @NonNull
    @Override
    public DownloadHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.download_list_item,viewGroup,false);
        return new DownloadHolder(root);
    }

    // 1003 已完成;1002 下载中;1004 下载失败;1000 已暂停
    @Override
    public void onBindViewHolder(@NonNull DownloadHolder holder, final int i) {
        final DownloadTask task = items.get(i);
        // HLS tasks get the mpeg icon. Names ending in "mp3" in any case get the mp3 icon, so
        // "Song.MP3" lowercases to "song.mp3" and matches. Everything else, including a null name,
        // falls back to mp4.
        int iconRes = 0;
        Context context = holder.itemView.getContext();
        if (task.isHls()){//hls格式
            iconRes = R.drawable.ic_mpeg;
        } else {
            if (task.name != null) {
                if (task.name.toLowerCase().endsWith("mp3")) {
                    iconRes = R.drawable.ic_mp3;
                }
            }
        }
        if (iconRes == 0) {
            iconRes = R.drawable.ic_mp4;
        }
        holder.thumbView.setImageDrawable(context.getResources().getDrawable(iconRes));
        if (task.name != null) {
            holder.nameView.setText(task.name);
        } else {
            holder.nameView.setText("");
        }
        // A length of 0 or less shows the unknown-size text instead of a formatted size.
        if (task.length > 0){
            holder.sizeView.setText(DownloadUtils.formatFileSize(task.length));
        }else {
            holder.sizeView.setText(R.string.unknown_size);
        }
        // A completed task hides progress, status and the action icon; only delete and the row
        // click remain.
        if (task.status == 1003){
            holder.progressBar.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.GONE);
            holder.actionView.setVisibility(View.GONE);
        }else if (task.status == 1002){
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setIndeterminate(false);
            holder.progressBar.setProgress(task.progress);
            holder.statusView.setVisibility(View.GONE);
            holder.actionView.setVisibility(View.VISIBLE);
            holder.actionView.setImageResource(R.mipmap.ic_pause);
            holder.actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadManager.getInstance().pauseDownload(task);
                }
            });
        }else if (task.status == 1004
                || task.status == 1000){
            // A paused task keeps its bar at the last progress with a paused label. A failed task
            // hides the bar and shows the failure text.
            if (task.status == 1000){
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setIndeterminate(false);
                holder.progressBar.setProgress(task.progress);
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setText(R.string.paused);
            }else {
                holder.progressBar.setVisibility(View.GONE);
                holder.statusView.setText(R.string.download_failed);
                holder.statusView.setVisibility(View.VISIBLE);
            }
        }
        // Paused and failed tasks share the start icon, which calls startDownload to resume or
        // retry.
        if (task.status == 1004
                || task.status == 1000){
            holder.actionView.setVisibility(View.VISIBLE);
            holder.actionView.setImageResource(R.mipmap.ic_start);
            holder.actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadManager.getInstance().startDownload(task);
                }
            });
        }
        // items is not edited here; notifyDataSetChanged rebinds every row from whatever items
        // holds after deleteDownload returns.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadManager.getInstance().deleteDownload(task);
                DownloadAdapter.this.notifyDataSetChanged();
            }
        });
        // Non-completed rows get a null listener, so a recycled holder can't keep a click handler
        // from an earlier completed task.
        if (task.status == 1003){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null){
                        listener.onItemClick(task);
                    }
                }
            });
        }else {
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final DownloadHolder holder, final int i, @NonNull List<Object> payloads) {
        // Any non-empty payload triggers the partial update, whatever it contains; only progress
        // and size are refreshed.
        if (payloads.size() == 0){
            onBindViewHolder(holder,i);
        }else {
            DownloadTask task = items.get(i);
            holder.progressBar.setProgress(task.progress);
            if (task.length > 0){
                holder.sizeView.setText(DownloadUtils.formatFileSize(task.length));
            }else {
                holder.sizeView.setText(R.string.unknown_size);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public static class DownloadHolder extends RecyclerView.ViewHolder {
        private ImageView thumbView;
        private TextView nameView;
        private ImageView actionView;
        private TextView statusView;
        public ProgressBar progressBar;
        public TextView sizeView;
        private ImageView deleteView;

        public DownloadHolder(View v) {
            super(v);
            thumbView = v.findViewById(R.id.imageView5);
            sizeView = v.findViewById(R.id.textView9);
            progressBar = v.findViewById(R.id.progressbar);
            deleteView = v.findViewById(R.id.imageView8);
            nameView = v.findViewById(R.id.textView8);
            actionView = v.findViewById(R.id.imageView9);
            statusView = v.findViewById(R.id.textView13);
        }


    }

    /**
     * Called with the task of a completed row when that row is tapped.
     */
    public interface OnItemClickListener{
        void onItemClick(DownloadTask task);
    }
}
