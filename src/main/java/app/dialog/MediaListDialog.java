/*
 * Full-width dialog listing found media links in a vertical RecyclerView, acting itself as the
 * MediaListAdapter's change listener and host. The host-facing getters cast the same activity to
 * ResultListener, AppCompatActivity and TaskRunner, and onDismiss casts it to WebViewActivity, so
 * the host must be a WebViewActivity satisfying all those types. Closing asks that activity for an
 * interstitial, and the interstitial's callback later schedules the delayed download-screen
 * launch.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradatra.vd.R;
import com.bradatra.vd.activity.DownloadActivity;
import com.bradatra.vd.activity.WebViewActivity;

import app.download.AppPrefs;
import app.download.ResultListener;
import app.download.TaskRunner;
import app.ui.adapter.MediaListAdapter;
import app.video.VideoLink;

import java.util.List;

public class MediaListDialog extends androidx.fragment.app.DialogFragment implements MediaListAdapter.ListChangeListener,
    MediaListAdapter.DialogHost
{

    public MediaListAdapter adapter;
    public List<VideoLink> items;

    /**
     * The list reference is stored as passed, only on this instance. A dialog recreated by the
     * framework therefore has a null list and closes itself in onViewCreated.
     */
    public static MediaListDialog newInstance(List<VideoLink> items)
    {
        MediaListDialog dialog = new MediaListDialog();
        dialog.items = items;
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // When no list was passed, the dialog is dismissed and no views are set up.
        if (items == null)
        {
            dismissAllowingStateLoss();
            return;
        }

        // The notice in textView35 shows only while the privacy flag in AppPrefs is still false.
        view.findViewById(R.id.textView35).setVisibility(AppPrefs.isPrivacyAgreed() ? View.GONE : View.VISIBLE);
        RecyclerView recyclerView = view.findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(),
            LinearLayoutManager.VERTICAL, false));
        adapter = new MediaListAdapter(this, this, items);
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.imageView4).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissAllowingStateLoss();
            }
        });

        final TextView textView = view.findViewById(R.id.textView5);
        // The label is built from the list size at creation: three links give 3 followed by the
        // items string. Nothing here rewrites it when the adapter later changes the list.
        textView.setText(items.size() + " " + view.getContext().getString(R.string.items));
    }

    @Override
    public ResultListener getAdSource()
    {
        return (ResultListener)getActivity();
    }

    @Override
    public void onListChanged()
    {
        // The flag defaults to true, so the first list change opens the download screen. commit
        // writes false synchronously, so later changes skip this branch.
        if (AppPrefs.getPrefs().getBoolean("firstTimeDownload", true))
        {
            startActivity(new Intent(getActivity(), DownloadActivity.class));
            AppPrefs.getPrefs().edit().putBoolean("firstTimeDownload",
                false).commit();
        }
    }

    @Override
    public void onListEmpty()
    {
        // When the adapter reports an empty list, the dialog is dismissed.
        dismissAllowingStateLoss();
    }

    @Override
    public AppCompatActivity getHostActivity()
    {
        return (AppCompatActivity) getActivity();
    }

    @Override
    public TaskRunner getBilling()
    {
        return (TaskRunner)getActivity();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (getActivity() != null)
        {
            final WebViewActivity activity = ((WebViewActivity)getActivity());
            // The interstitial is requested under the downloadListClose key. Its
            // WebViewCloseListener is what later triggers the delayed download-screen check.
            activity.showInterstitial("downloadListClose",new WebViewCloseListener(this,
                activity));
        }
        super.onDismiss(dialog);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_media_list, container, false);
    }
}
