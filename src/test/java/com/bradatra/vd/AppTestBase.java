/*
 * Base for the app's Robolectric tests: before each test it copies the stub server's settings to a
 * temp folder, starts the stats server on a free port, points StatsRequest at it and resets
 * statics of the app and its ad and billing libraries. settle drives the request executor and main
 * looper in turn so requests and their callbacks complete before assertions.
 */
package com.bradatra.vd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.ads.admob.AdmobAppOpenAd;
import app.ads.admob.AdmobInterstitialAd;
import app.ads.ironsource.IronInterstitialAd;
import app.ads.pangle.PangleInterstitialAd;
import app.download.AppPrefs;
import app.download.BillingManager;
import app.download.StatsRequest;
import statsserver.StatsServer;

/**
 * Starts the stats server of stubs/ on a free port for each test, points the app at it and clears
 * the statics that outlive one Robolectric application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public StatsServer server;
    public File settings;

    @Before
    public void startServer() throws Exception {
        // Working on a copy lets setSetting change one test's settings without touching
        // stubs/server/settings.json.
        File dir = Files.createTempDirectory("stats").toFile();
        settings = new File(dir, "settings.json");
        Files.copy(new File("stubs/server/settings.json").toPath(), settings.toPath());
        // Port 0 picks a free port; the records are written to a data.jsonl beside the settings.
        server = StatsServer.start(0, settings, new File(dir, "data.jsonl"));
        StatsRequest.serverUrl = "http://127.0.0.1:" + server.getPort() + "/api";
        // The app's statics outlive one test's application, so each is reset here before it can
        // carry a value into the next test.
        AppPrefs.config = null;
        AdmobInterstitialAd.instance = null;
        AdmobAppOpenAd.instance = null;
        PangleInterstitialAd.instance = null;
        IronInterstitialAd.instance = null;
        BillingManager.instance = null;
        // These library flags are set back to false and the billing client to no purchases and
        // response 0 before each test.
        com.google.android.gms.ads.MobileAds.fill = false;
        com.bytedance.sdk.openadsdk.TTAdSdk.fill = false;
        com.ironsource.mediationsdk.IronSource.fill = false;
        com.ironsource.mediationsdk.IronSource.ready = false;
        com.ironsource.mediationsdk.IronSource.listener = null;
        com.android.billingclient.api.BillingClient.setNextFlowPurchases(false);
        com.android.billingclient.api.BillingClient.setConnectionResponse(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Replaces a top-level setting of the server, e.g. "latestVersion". */
    public void setSetting(String key, Object value) throws Exception {
        // Reads the copied settings file, replaces or adds one top-level key and writes the whole
        // object back.
        org.json.JSONObject json = new org.json.JSONObject(new String(Files.readAllBytes(settings.toPath())));
        json.put(key, value);
        Files.write(settings.toPath(), json.toString().getBytes());
    }

    /** Lets every request sent so far finish and its callbacks, and those they start, run. */
    public static void settle() {
        // Each round waits for an empty task behind earlier requests, then runs main-looper
        // callbacks, which may queue more requests for the next round; eight rounds cover chains
        // up to that depth.
        for (int i = 0; i < 8; i++) {
            try {
                StatsRequest.executor.submit(() -> { }).get();
            } catch (Exception e) {
                // A failed or interrupted wait is rethrown unchecked so settle can be called
                // without a throws clause.
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
