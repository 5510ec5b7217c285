package app.ads.ironsource;

import android.app.Activity;

import com.bradatra.vd.R;

import com.ironsource.mediationsdk.IronSource;
import app.ads.AdProvider;

public class IronInterstitialInit extends AdProvider {

    @Override
    public void prepare(Activity activity, Runnable callback) {
        // callback runs as soon as IronSource.init returns, without waiting for any later result.
        IronSource.init(activity, activity.getString(R.string.is_app_id), IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER);
        callback.run();
    }
}
