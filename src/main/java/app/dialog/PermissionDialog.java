/*
 * Full-width dialog that requests external-storage write permission when its button is pressed.
 * Once the first result comes back granted, it closes and runs the stored callback.
 * hasStoragePermission lets callers skip the dialog: below Android M there are no runtime
 * permissions, so it returns true there. Every dismissal refreshes the host, which must implement
 * Refreshable.
 */
package app.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradatra.vd.R;

import app.download.Refreshable;

public class PermissionDialog extends androidx.fragment.app.DialogFragment
{
    public Runnable onGranted;

    public static boolean hasStoragePermission(Context context)
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The callback lives only in this field, so on a recreated instance it is null and a grant
     * just closes the dialog.
     */
    public static PermissionDialog newInstance(Runnable onGranted)
    {
        PermissionDialog dialog = new PermissionDialog();
        dialog.onGranted = onGranted;
        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                   String[] permissions,
                   int[] grantResults)
    {
        // Only the first grant result is read. An empty array, which Android delivers when the
        // request is interrupted, leaves the dialog open, and so does a denial.
        if (grantResults.length != 0)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                dismissAllowingStateLoss();
                if (onGranted != null)
                {
                    // Runs after the dialog is dismissed.
                    onGranted.run();
                }
            }
        }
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
    public void onViewCreated(View root, Bundle savedInstanceState)
    {

        super.onViewCreated(root, savedInstanceState);
        root.findViewById(R.id.button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getActivity() != null)
                {
                    // Nothing happens if the fragment is detached when the button is pressed.
                    androidx.core.app.ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        500);
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (getActivity() != null)
        {
            ((Refreshable) getActivity()).refresh();
        }
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_permission, container, false);
    }
}
