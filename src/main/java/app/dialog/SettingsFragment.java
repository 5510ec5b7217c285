/*
 * Preference screen inside the main activity's sidebar that maps each item of settings_preference
 * to an action. The actions are toggling the status service, opening downloads, the download
 * folder or bookmarks, composing feedback email, sharing, and viewing the privacy policy. Every
 * item except the switch first toggles the sidebar, so the hosting activity must be MainActivity.
 * Bookmarks are opened for a result, and onActivityResult calls release on the host when that
 * screen returns the matching code.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.bradatra.vd.R;
import com.bradatra.vd.StateService;
import com.bradatra.vd.activity.BookmarkActivity;
import com.bradatra.vd.activity.DownloadActivity;
import com.bradatra.vd.activity.MainActivity;

import app.download.DownloadUtils;
import app.download.Releasable;

public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat
{
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Each key looked up below must exist in this resource, because each lookup is
        // dereferenced without a null check.
        setPreferencesFromResource(R.xml.settings_preference, rootKey);

        findPreference("noticeEnabled").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The switch has already flipped when this listener runs, so isChecked gives the
                // new state: on starts StateService and off stops it.
                boolean isOn = ((SwitchPreferenceCompat) preference).isChecked();
                if (isOn)
                {
                    StateService.start(getContext());
                }
                else
                {
                    StateService.stop(getContext());
                }
                // Returning false leaves the click unhandled here, so the preference framework
                // continues its normal click processing.
                return false;
            }
        });

        findPreference("downloads").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                ((MainActivity) getActivity()).toggleSidebar();
                startActivity(new Intent(getContext(), DownloadActivity.class));
                // Returning true marks the click as consumed so no further handling runs.
                return true;
            }
        });

        findPreference("download_dir").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                ((MainActivity) getActivity()).toggleSidebar();
                DownloadUtils.openDownloads(getContext());
                return true;
            }
        });

        findPreference("bookmark").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                ((MainActivity) getActivity()).toggleSidebar();
                // Request code 20 must match the check in onActivityResult.
                startActivityForResult(new Intent(SettingsFragment.this.getContext(), BookmarkActivity.class), 20);
                return true;
            }
        });

        findPreference("feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                ((MainActivity) getActivity()).toggleSidebar();
                // The email intent is built only after the user confirms the tip dialog; cancel
                // just closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setIcon(R.mipmap.ic_launcher).setTitle(R.string
                    .feedback).setMessage(R.string.feedback_tip).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
                        intent.putExtra(Intent.EXTRA_TEXT, "Feedback: ");

                        // ACTION_SENDTO with mailto data limits the handlers to email apps; the
                        // recipient comes from EXTRA_EMAIL.
                        intent.setData(Uri.parse("mailto:"));

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try
                        {
                            // If no handler can be started, the resulting
                            // ActivityNotFoundException becomes a long toast.
                            SettingsFragment.this.startActivity(Intent.createChooser(intent, SettingsFragment.this.getString(R.string.send_email_choose)));
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(getContext(), R.string.no_mail_app, Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
                return true;
            }
        });

        findPreference("share").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                ((MainActivity) getActivity()).toggleSidebar();
                // Any exception while starting the share intent is ignored, so the sidebar still
                // closes and the click still counts as handled.
                try
                {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.app");
                    sendIntent.setType("text/plain");
                    SettingsFragment.this.startActivity(sendIntent);
                }
                catch (Exception e)
                {
                }
                return true;
            }
        });

        findPreference("privacyPolicy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                ((MainActivity) getActivity()).toggleSidebar();
                try
                {
                    // As with sharing, an exception when nothing can open the page is ignored and
                    // the click still returns true.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy-policy"));
                    SettingsFragment.this.startActivity(intent);
                }
                catch (Exception e)
                {
                }
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the bookmark screen's request code paired with result code 100 reaches release. Any
        // other result is ignored, including a plain back press.
        if (requestCode == 20 && resultCode == 100)
        {
            if (getActivity() != null)
            {
                ((Releasable) getActivity()).release();
            }
        }
    }


}
