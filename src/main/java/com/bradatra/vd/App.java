package com.bradatra.vd;

import android.app.Application;
import android.content.Context;

import app.ads.AdManager;
import app.download.AppPrefs;
import app.download.DownloadDbHelper;
import app.download.DownloadManager;

/**
 * The application named in the manifest. It sets up the stores the screens share and the one
 * AdManager whose runWhenLoaded the screens wait on.
 */
public class App extends Application {
    public static App instance;
    /** The application context, for code that has no other. */
    public static Context context;
    public AdManager adManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = this;
        AppPrefs.init(this);
        // The download manager captures the helper, so the helper comes first.
        DownloadDbHelper.init(this);
        DownloadManager.init(this);
        // Every provider must be ready before runWhenLoaded tasks run.
        adManager = new AdManager(1, false, this);
    }
}
