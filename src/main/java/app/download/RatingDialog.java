/*
 * Asks the user to rate the app, then offers to share it. checkRated shows the rating dialog until
 * the "rated" preference is true. Each of the four buttons dismisses the dialog and opens the
 * share dialog. button6 and button7 also open the store page; the other two show a thanks toast.
 * Every button then stores rated=true, so the rating prompt stops appearing.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bradatra.vd.R;

public class RatingDialog {
    /**
     * Reassigned on each showRatingDialog call before the dialog is shown; the button listener
     * dismisses whichever dialog it holds.
     */
    private AlertDialog ratingDialog;
    private Activity activity;
    public RatingDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true when already rated. Otherwise it shows the dialog and returns false, which does
     * not mean the user declined.
     */
    public boolean checkRated(){
        SharedPreferences prf = AppPrefs.getPrefs();
        boolean rated = prf.getBoolean("rated",false);
        if (!rated){
            showRatingDialog();
            return false;
        }
        return true;
    }

    public void showRatingDialog(){
        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.layout_rating,null);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingDialog.dismiss();
                RatingDialog.this.showShareDialog();
                if (v.getId() == R.id.button6 || v.getId() == R.id.button7){
                    Intent in = new Intent(Intent.ACTION_VIEW);
                    in.setData(Uri.parse("market://details?id="+activity.getPackageName()));
                    // The store intent starts only if some app handles market: uris. Without one
                    // nothing opens, but rated is still saved below.
                    boolean exists = in.resolveActivity(activity.getPackageManager()) != null;
                    if (exists){
                        activity.startActivity(in);
                    }
                }else {
                    Toast.makeText(activity,R.string.thanks_rating,Toast.LENGTH_SHORT).show();
                }
                SharedPreferences prf = AppPrefs.getPrefs();
                // commit writes synchronously, so the flag is stored before onClick returns.
                prf.edit().putBoolean("rated",true).commit();
            }
        };
        rootView.findViewById(R.id.button4).setOnClickListener(listener);
        rootView.findViewById(R.id.button5).setOnClickListener(listener);
        rootView.findViewById(R.id.button6).setOnClickListener(listener);
        rootView.findViewById(R.id.button7).setOnClickListener(listener);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(rootView)
                .setIcon(R.mipmap.ic_launcher_round).setTitle(R.string.feedback);

        ratingDialog = builder.create();

        // Any exception from show, such as when the activity's window is no longer valid, is
        // ignored so the caller carries on.
        try {
            ratingDialog.show();
        }catch (Exception e){

        }
    }

    /**
     * Static entry point that lets other code open the private share dialog for a given instance.
     */
    public static void openShareDialog(RatingDialog rd) {
        rd.showShareDialog();
    }

    private void showShareDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name2);
        builder.setMessage(R.string.share_tip);
        builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent();
                    // Sends the store link as plain text through ACTION_SEND. Failures, such as no
                    // app accepting the share, are ignored.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.intent.action.SEND");
                    intent.putExtra("android.intent.extra.TEXT","https://play.google.com/store/apps/details?id="+
                            activity.getPackageName());
                    intent.setType("text/plain");
                    activity.startActivity(intent);
                }catch (Exception e){
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
