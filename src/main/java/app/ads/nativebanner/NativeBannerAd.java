/*
 * Fetches one native banner ad from the app's stats server and draws it into a caller-supplied
 * container. load sends an "ad"/"bannerAd" request. The response callback fills a reused
 * NativeAdData from the first list entry, sets state, and posts render plus the pending callback
 * to the main thread. render inflates the banner layout once, binds the image, icon, text and
 * button, and logs "load" and "impression" events. onClick logs a "click", then either shows a
 * purchase dialog for links starting with "purchase" or opens the link with an ACTION_VIEW intent.
 * Entries added with putParam are copied into every later load request.
 */
package app.ads.nativebanner;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bradatra.vd.App;
import com.bradatra.vd.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.download.AppPrefs;
import app.download.ResultListener;
import app.download.StatsRequest;
import app.ads.AdSource;
import app.ads.EmulatorCheck;
import app.ads.ShowCallback;
import app.ads.ironsource.MainThread;
import app.dialog.PurchaseDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeBannerAd implements AdSource, View.OnClickListener {

    /**
     * Created on the first successful response and then reused, so each new ad overwrites these
     * fields in place.
     */
    public NativeAdData adData;
    public ViewGroup container;
    /**
     * Resolved from the string resource id passed to the constructor.
     */
    public String adUnitId;
    /**
     * Extra request fields; stays null until the first putParam call.
     */
    public HashMap<String, Object> params;

    public AppCompatActivity activity;
    /**
     * Used only as the listener handed to PurchaseDialog in onClick.
     */
    public ResultListener adListener;

    /**
     * Set to 1 when a request is sent, to 2 once an ad has been parsed and back to 0 when no ad
     * comes. A load while it is 1 only replaces the callback.
     */
    public int state;
    /**
     * Inflated on the first render and reused by later renders, which only rebind its child views.
     */
    public ViewGroup bannerView;

    public NativeBannerAd(AppCompatActivity activity, ResultListener listener, ViewGroup container, int adUnitId) {
        this.container = container;
        this.adUnitId = App.context.getString(adUnitId);
        this.activity = activity;
        this.adListener = listener;
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 320 dp at
     * density 2.0 gives 640.5 and then 640, and 50 dp at density 1.5 gives 75.5 and then 75.
     */
    public static int dpToPx(float dp) {
        float density = App.context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Holds only the most recent load's callback and is cleared after it is called, so each load
     * reports at most once.
     */
    public ShowCallback pendingCallback;

    @Override
    public void load(ShowCallback callback) {
        // This early exit calls the callback directly, without a null check, and leaves state and
        // pendingCallback untouched, so callback must be non-null here.
        if (EmulatorCheck.isTestEnvironment() || !AppPrefs.isAccepted()) {
            callback.onResult(false);
            return;
        }

        pendingCallback = callback;
        // A second load while a request is in flight sends nothing new; the single response
        // reports to whichever callback was stored last. A state of 2 does not block a fresh
        // request.
        if (this.state == 1)
            return;

        this.state = 1;

        StatsRequest r = StatsRequest.forAction("ad");
        r.putString("method", "bannerAd");
        r.putString("adUnitId", adUnitId);
        r.setNotify(false);

        // The premium flag is added only when AppPrefs.isPrivacyAgreed() returns true.
        if (AppPrefs.isPrivacyAgreed()) {
            r.putBoolean("premium", true);
        }

        // Each putParam entry is added after the fixed fields above.
        if (params != null) {
            for (String key : params.keySet()) {
                r.putObject(key, params.get(key));
            }
        }

        r.send(new StatsRequest.ResponseCallback() {
            @Override
            public void onResult(boolean success, JSONObject data) {
                if (success) {
                    if (adData == null) {
                        adData = new NativeAdData();
                    }
                    // A missing errno counts as 0 and is treated as success.
                    if (data.optInt("errno", 0) == 0) {
                        JSONArray list = data.optJSONArray("list");
                        if (list != null && list.length() > 0) {
                            // Only the first entry is used; any further entries in the list are
                            // ignored.
                            JSONObject ad = list.optJSONObject(0);

                            // A null fallback keeps a missing image or icon null, which render
                            // uses to hide that view. The text fields below use optString without
                            // a fallback, which gives "" when the key is missing, and render hides
                            // a view for that too.
                            String imageUrl = ad.optString("image", null);
                            String iconUrl = ad.optString("icon", null);

                            adData.image = imageUrl;
                            if (adData.image != null) {
                                // Default size is 320 by 50, in dp; render converts it to pixels
                                // for Glide.
                                adData.imageHeight = ad.optInt("imageHeight", 50);
                                adData.imageWidth = ad.optInt("imageWidth", 320);
                            }
                            adData.icon = iconUrl;
                            adData.caption = ad.optString("caption");
                            adData.body = ad.optString("body");
                            adData.callToAction = ad.optString("callToAction");
                            adData.actionType = ad.optString("actionType");
                            adData.link = ad.optString("link");
                            adData.id = ad.optLong("id");

                            // Set on the response thread before render is posted, so a load
                            // arriving in between starts a new request rather than waiting.
                            state = 2;

                            // render touches views, so it runs, and the callback is reported, on
                            // the main thread.
                            MainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    render();
                                    if (pendingCallback != null) {
                                        pendingCallback.onResult(true);
                                        pendingCallback = null;
                                    }
                                }
                            });
                            return;
                        }
                    }
                }
                // A failed request, an error code or an empty list ends the load, so a later
                // load sends a new request.
                state = 0;
                if (pendingCallback != null) {
                    MainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingCallback.onResult(false);
                            pendingCallback = null;
                        }
                    });
                }
            }
        });
    }

    @Override
    public void destroy() {

    }

    /**
     * Inflating with attachToRoot false and then clearing the container leaves the banner as its
     * only child, at full width and wrapped height. The whole banner is clickable and routes to
     * onClick.
     */
    public final void inflateBanner() {
        bannerView = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.layout_native_banner, container, false);
        bannerView.setClickable(true);
        bannerView.setOnClickListener(this);

        container.removeAllViews();
        container.addView(bannerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Must run on the main thread after adData has been filled. Both log requests pass a null
     * callback, so their results are ignored.
     */
    public final void render() {
        StatsRequest r = StatsRequest.forAction("ad");
        r.putString("method", "log");
        r.putString("adUnitId", adUnitId);
        r.putLong("adId", adData.id);
        r.putString("e", "load");
        r.send(null);

        if (bannerView == null)
            inflateBanner();

        // Only GONE is undone here; an INVISIBLE container stays invisible.
        if (container.getVisibility() == View.GONE)
            container.setVisibility(View.VISIBLE);

        ImageView image = bannerView.findViewById(R.id.image);
        if (adData.image == null) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            // Glide gets the dp sizes converted to pixels, e.g. 320 by 50 at density 3.0 becomes
            // 960 by 150. The launcher icon is shown if loading fails.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .override(dpToPx(adData.imageWidth), dpToPx(adData.imageHeight))
                    .error(R.mipmap.ic_launcher_round);
            Glide.with(image.getContext()).load(adData.image).apply(options)
                    .into(image);
        }

        ImageView icon = bannerView.findViewById(R.id.icon);
        if (adData.icon == null) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .error(R.mipmap.ic_launcher_round);
            Glide.with(icon.getContext()).load(adData.icon).apply(options)
                    .into(icon);
        }

        TextView caption = bannerView.findViewById(R.id.caption);
        // Null or empty text hides the view rather than showing a blank line. The same rule
        // applies to the body and the button.
        if (TextUtils.isEmpty(adData.caption)) {
            caption.setVisibility(View.GONE);
        } else {
            caption.setText(adData.caption);
            caption.setVisibility(View.VISIBLE);
        }

        TextView body = bannerView.findViewById(R.id.body);
        if (TextUtils.isEmpty(adData.body)) {
            body.setVisibility(View.GONE);
        } else {
            body.setText(adData.body);
            body.setVisibility(View.VISIBLE);
        }

        Button actionButton = bannerView.findViewById(R.id.go);
        if (TextUtils.isEmpty(adData.callToAction)) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setText(adData.callToAction);
            actionButton.setVisibility(View.VISIBLE);
        }

        r = StatsRequest.forAction("ad");
        r.putString("method", "log");
        r.putString("adUnitId", adUnitId);
        r.putLong("adId", adData.id);
        r.putString("e", "impression");
        r.send(null);
    }

    /**
     * A null value removes the key. The change applies only to requests sent by later loads.
     */
    public void putParam(String key, Object value) {
        if (params == null) {
            params = new HashMap<>();
        }

        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    /**
     * Clicks that arrive before any ad has been parsed are ignored.
     */
    @Override
    public void onClick(View view) {
        if (adData == null)
            return;

        StatsRequest r = StatsRequest.forAction("ad");
        r.putString("method", "log");
        r.putString("adUnitId", adUnitId);
        r.putLong("adId", adData.id);
        r.putString("e", "click");
        r.send(null);

        try {
            // link comes from optString, so it is never null and startsWith cannot fail on null.
            // For a purchase link nothing further happens once privacy is already agreed.
            if (adData.link.startsWith("purchase")) {
                if (!AppPrefs.isPrivacyAgreed()) {
                    PurchaseDialog.newInstance(adListener, new Runnable() {
                        @Override
                        public void run() {
                            // Runs when the dialog finishes. The purchase is logged and the banner
                            // hidden only if privacy has been agreed by then.
                            if (AppPrefs.isPrivacyAgreed()) {
                                StatsRequest r = StatsRequest.forAction("ad");
                                r.putString("method", "log");
                                r.putString("adUnitId", adUnitId);
                                r.putLong("adId", adData.id);
                                r.putString("e", "purchase");
                                r.send(null);

                                container.setVisibility(View.GONE);
                            }
                        }
                    }).show(activity.getSupportFragmentManager(), "purchaseDialog");
                }
            } else {
                // The activity is started from the application context rather than an Activity, so
                // FLAG_ACTIVITY_NEW_TASK is required. When no app can handle the link, the catch
                // below shows a toast.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adData.link));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(App.context, "No application can handle this request.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plain holder for one parsed ad; imageWidth and imageHeight are in dp.
     */
    public static class NativeAdData {
        public String image, icon, caption, body, callToAction, actionType, link;
        public int imageWidth, imageHeight;
        public long id;
    }
}
