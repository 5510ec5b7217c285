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

/**
 * Sidebar settings. Every entry except noticeEnabled casts the host to MainActivity and toggles
 * its sidebar before acting.
 */
public class SettingsFragment extends d.s.g_2
{
    @Override
    public void N1(Bundle savedInstanceState, String rootKey)
    {
        V1(R.xml.settings_preference, rootKey);

        d("noticeEnabled").q0(new Preference.e_2()
        {
            @Override
            public boolean a(Preference preference)
            {
                // The switch state read here decides whether StateService is started or stopped.
                boolean isOn = ((SwitchPreferenceCompat) preference).B0();
                if (isOn)
                {
                    StateService.start(y());
                }
                else
                {
                    StateService.stop(y());
                }
                // Returns false, unlike the other entries, which all return true.
                return false;
            }
        });

        d("downloads").q0(new Preference.e_2()
        {
            @Override
            public boolean a(Preference preference)
            {
                ((MainActivity) r()).toggleSidebar();
                B1(new Intent(y(), DownloadActivity.class));
                return true;
            }
        });

        d("download_dir").q0(new Preference.e_2()
        {
            @Override
            public boolean a(Preference preference)
            {
                ((MainActivity) r()).toggleSidebar();
                DownloadUtils.openDownloads(y());
                return true;
            }
        });

        d("bookmark").q0(new Preference.e_2()
        {
            @Override
            public boolean a(Preference preference)
            {
                ((MainActivity) r()).toggleSidebar();
                // Request code 20 must match the check in k0.
                D1(new Intent(SettingsFragment.this.y(), BookmarkActivity.class), 20);
                return true;
            }
        });

        d("feedback").q0(new Preference.e_2()
        {
            @Override
            public boolean a(Preference preference)
            {
                ((MainActivity) r()).toggleSidebar();
                AlertDialog.Builder builder = new AlertDialog.Builder(y()).setIcon(R.mipmap.ic_launcher).setTitle(R.string
                    .feedback).setMessage(R.string.feedback_tip).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // SENDTO with a "mailto:" data uri limits the targets to mail apps. The
                        // recipient comes from the extra.
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, V(R.string.feedback_subject));
                        intent.putExtra(Intent.EXTRA_TEXT, "Feedback: ");

                        intent.setData(Uri.parse("mailto:"));

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try
                        {
                            SettingsFragment.this.B1(Intent.createChooser(intent, SettingsFragment.this.V(R.string.send_email_choose)));
                        }
                        catch (ActivityNotFoundException e)
                        {
                            // If no activity can take the chooser, a toast is shown instead.
                            Toast.makeText(y(), R.string.no_mail_app, Toast.LENGTH_LONG).show();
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

        d("share").q0(new Preference.e_2()
        {
            @Override
            public boolean a(Preference preference)
            {
                ((MainActivity) r()).toggleSidebar();
                // Any failure to start the share sheet is ignored, and the entry still reports
                // true.
                try
                {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.app");
                    sendIntent.setType("text/plain");
                    SettingsFragment.this.B1(sendIntent);
                }
                catch (Exception e)
                {
                }
                return true;
            }
        });

        d("privacyPolicy").q0(new Preference.e_2()
        {
            @Override
            public boolean a(Preference preference)
            {
                ((MainActivity) r()).toggleSidebar();
                // As with sharing, a failure to open the policy page is ignored.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy-policy"));
                    SettingsFragment.this.B1(intent);
                }
                catch (Exception e)
                {
                }
                return true;
            }
        });
    }

    @Override
    public void k0(int requestCode, int resultCode, Intent data)
    {
        // Only the bookmark screen's request (20) returning result 100 calls release on the host,
        // which must then be Releasable. All other results are ignored.
        if (requestCode == 20 && resultCode == 100)
        {
            if (r() != null)
            {
                ((Releasable) r()).release();
            }
        }
    }


}
