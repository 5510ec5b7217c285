/*
 * Full-width dialog that collects a name and a URL, validates and normalises the URL, and reports
 * it to a stats endpoint. Only when that request succeeds is the URL stored as a bookmark. The
 * save path runs inside the request callback: insert through BookmarkDao, dismiss, then call
 * release on the host. Every dismissal refreshes the host, so the hosting activity must implement
 * both Refreshable and Releasable.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.bradatra.vd.R;

import app.download.Refreshable;
import app.download.Releasable;
import app.download.StatsRequest;
import app.bookmark.BookmarkDao;
import app.video.VideoItem;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class AddBookmarkDialog extends androidx.fragment.app.DialogFragment
{
    public String initialName;
    public String initialUrl;
    public EditText urlEdit;
    public EditText nameEdit;

    /**
     * Prefills are held in plain fields rather than fragment arguments. onCreateView copies any
     * non-null value into the edit boxes.
     */
    public static AddBookmarkDialog newInstance(String name, String initialUrl)
    {
        AddBookmarkDialog dialog = new AddBookmarkDialog();
        dialog.initialName = name;
        dialog.initialUrl = initialUrl;
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // The window is widened in onStart because it exists only after the base call. Width
            // fills the screen while height still follows the content.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The host is cast to Refreshable, so this dialog must be shown from one.
        if (getActivity() != null)
        {
            ((Refreshable)getActivity()).refresh();
        }
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.dialog_add_bookmark, container, false);
        nameEdit = root.findViewById(R.id.editTextTextPersonName);
        urlEdit = root.findViewById(R.id.editTextTextPersonName2);
        if (initialName != null)
        {
            nameEdit.setText(initialName);
        }
        if (initialUrl != null)
        {
            urlEdit.setText(initialUrl);
        }

        root.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String name = nameEdit.getText().toString();
                final String oriUrl = urlEdit.getText().toString();

                // An empty field stops the save and moves focus to that box without any message.
                // The name is checked before the URL.
                if (TextUtils.isEmpty(name))
                {
                    nameEdit.requestFocus();
                    return;
                }

                if (TextUtils.isEmpty(oriUrl))
                {
                    urlEdit.requestFocus();
                    return;
                }

                final String validUrl =  !oriUrl.toLowerCase().startsWith("http") ?
                    "http://" + oriUrl : oriUrl;

                final String urlContent;
                try
                {
                    // The normalised external form is what gets checked, reported and stored. URLs
                    // containing the blocked host string are refused with their own toast and
                    // focus returns to the URL box.
                    urlContent = new URL(validUrl).toExternalForm();
                    if (urlContent.contains("youtube.com"))
                    {
                        Toast.makeText(getContext(), R.string.no_yt, Toast.LENGTH_SHORT).show();
                        urlEdit.requestFocus();
                        return;
                    }
                }
                catch (MalformedURLException ignore)
                {
                    Toast.makeText(getContext(), R.string.invalid_url, Toast.LENGTH_SHORT).show();
                    urlEdit.requestFocus();
                    return;
                }

                StatsRequest request = StatsRequest.forAction("addBookmark");
                request.putString("u", urlContent);
                request.send(new StatsRequest.ResponseCallback()
                    {
                        @Override
                        public void onResult(boolean isOK, JSONObject root)
                        {
                            if (isOK)
                            {
                                // The 0 id only fills the constructor; addIfAbsent writes just the
                                // URL and the name.
                                new BookmarkDao().addIfAbsent(new VideoItem(0, name, urlContent));
                                // dismiss runs before release, so the refresh triggered from
                                // onDismiss reaches the host first.
                                dismiss();
                                if (getActivity() != null)
                                {
                                    ((Releasable)getActivity()).release();
                                }
                            }
                            else if (root != null && getContext() != null)
                            {
                                // Failure shows the server's msg field, falling back to the local
                                // failure string when that field is absent. With no response body
                                // or a detached fragment, nothing is shown and the dialog stays
                                // open.
                                Toast.makeText(getContext(),
                                    root.
                                        optString("msg",
                                            AddBookmarkDialog.this.
                                                getString(R.string.add_bookmark_failed)),
                                    Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            }
        });

        root.findViewById(R.id.imageView3).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        return root;
    }
}
