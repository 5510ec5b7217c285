/*
 * Runs the start screen: four tap targets each pass through the host's ad gate, and the screen
 * loads one ad into its top container. activity is set in onAttach, and startGuarded hands each
 * click to MainActivity.runWithAd under the "start" key before its callback runs. Three callbacks
 * run the stored pendingAction, one of them only after a rating check, and the fourth opens a
 * share sheet with the store link. The host's loading mask is hidden when the ad reports a result,
 * and a 10-second timer set in onAttach also hides it.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bradatra.vd.R;
import com.bradatra.vd.activity.MainActivity;

import app.download.RatingDialog;
import app.ads.LoadCallback;
import app.ads.RotatingAdSource;
import app.ads.ShowCallback;
import app.ads.admob.AdmobNativeAd;
import app.ads.pangle.PangleBannerAd;

public class StartFragment extends Fragment {

    /**
     * Set by the cast in onAttach, then read by startGuarded and by both loading-mask callbacks.
     */
    public MainActivity activity;

    public Handler handler;

    /**
     * Assigned from outside this class; runAction and performAction call it directly.
     */
    public Runnable pendingAction;

    public final void runAction() {
        pendingAction.run();
    }

    /**
     * Sends the click through the host's ad flow under the "start" placement key; onDone receives
     * the boolean result.
     */
    public final void startGuarded(LoadCallback onDone) {
        if (activity == null) {
            onDone.onResult(false);
        }
        activity.runWithAd("start", onDone);
    }
    public RotatingAdSource adLoader;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The cast throws ClassCastException if the fragment is attached to any host other than
        // MainActivity.
        activity = (MainActivity) context;

        // Fallback: refresh after 10 seconds if the ad callback never arrives
        handler = new Handler(Looper.getMainLooper());
        // This delayed hide fires 10000 ms after attach and does not depend on the ad load
        // reporting back.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        activity.hideLoadingMask();
                    }}, 10000L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_start, container, false);

        rootView.findViewById(R.id.imageView16).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isOkay flag is not checked, so the pending action runs whether or not the ad
                // step succeeded.
                startGuarded(new LoadCallback() {
                    @Override
                    public void onResult(boolean isOkay) {
                        runAction();
                    }
                });
            }
        });

        rootView.findViewById(R.id.imageView17).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Activity hostActivity = getActivity();

                startGuarded(new LoadCallback() {
                    @Override
                    public void onResult(boolean isOkay) {
                        // Uses the activity captured at click time; the toast and pending action
                        // happen only when checkRated returns true.
                        RatingDialog ratingDialog = new RatingDialog(hostActivity);
                        if(ratingDialog.checkRated())
                        {
                            Toast.makeText(getContext(), R.string.rated, Toast.LENGTH_SHORT).show();
                            runAction();
                        }
                    }
                });
            }
        });

        rootView.findViewById(R.id.imageView_b16).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGuarded(new LoadCallback() {
                    @Override
                    public void onResult(boolean isOkay) {
                        try {
                            // Builds a plain-text ACTION_SEND whose text is the store page URL for
                            // this app's own package name.
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="
                                    + getContext().getPackageName());
                            intent.setType("text/plain");
                            startActivity(intent);
                        } catch (Exception e) { }
                    }
                });

            }
        });

        rootView.findViewById(R.id.imageView_b17).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGuarded(new LoadCallback() {
                    @Override
                    public void onResult(boolean isOkay) {
                        runAction();
                    }
                });
            }
        });

        ViewGroup adContainer = rootView.findViewById(R.id.startFragmentTopAdContainer);
        // Both ad sources target the same container under the "start" placement, and
        // RotatingAdSource chooses between them: an AdMob native ad and a 300x250 Pangle banner.
        adLoader = new RotatingAdSource(
                new AdmobNativeAd(false, -900, "start", adContainer, R.string.admob_start_native_id),
                new PangleBannerAd(false, -190, "start", adContainer,
                        R.string.pangle_banner_300x250_id, 300, 250)
        );

        // Either outcome hides the mask, so a failed load still unblocks the screen.
        adLoader.load(new ShowCallback() {
            @Override
            public void onResult(boolean isShown)
            {
                if(handler != null) handler.removeMessages(0);
                if(activity != null)  activity.hideLoadingMask();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers destruction before onCreateView has created the loader.
        if (adLoader != null) adLoader.destroy();
    }

    public void performAction() {
        runAction();
    }
}
