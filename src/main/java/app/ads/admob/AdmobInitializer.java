/*
 * Initializes the Mobile Ads SDK with the given context and runs onReady from the SDK's completion
 * listener.
 */
package app.ads.admob;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.ads.AdProvider;

/**
 * Starts the AdMob SDK; ready once its initialization completes.
 */
public class AdmobInitializer extends AdProvider {
    @Override
    public void init(Context app, final Runnable onReady) {
        MobileAds.initialize(app, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
                // Runs whatever the status reports, since status is never read.
                onReady.run();
            }
        });
    }
}
