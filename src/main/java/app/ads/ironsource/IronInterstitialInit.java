package app.ads.ironsource;

import android.app.Activity;

import com.bradatra.vd.R;

import e.g.e.g0;
import app.ads.AdProvider;

public class IronInterstitialInit extends AdProvider {

    @Override
    public void prepare(Activity activity, Runnable callback) {
        // callback runs as soon as g0.a returns, without waiting for any later result.
        g0.a(activity, activity.getString(R.string.is_app_id), g0.a.INTERSTITIAL, g0.a.BANNER);
        callback.run();
    }
}
