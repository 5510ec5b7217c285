package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.bradatra.vd.R;
import com.bradatra.vd.activity.WebViewActivity;

import app.download.Refreshable;

/**
 * Both buttons call dismiss(). button9 first asks the host to report the site.
 */
public class VideoNotFoundDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_video_not_found, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        view.findViewById(R.id.button9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ((WebViewActivity) getActivity()).reportSite();
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Every dismissal asks the host to refresh. This is skipped when getActivity() returns null, and
        // otherwise the host must be a Refreshable.
        if(getActivity() != null)
        {
            ((Refreshable) getActivity()).refresh();
        }
        super.onDismiss(dialog);
    }
}
