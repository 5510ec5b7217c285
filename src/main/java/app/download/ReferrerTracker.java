/*
 * Reads the Play install referrer once per install and logs it as a "referrer" event, or logs the
 * failure code instead. A preference flag marks the work done, so later calls return at once. A
 * static running flag keeps two connections from overlapping in one process. The flag is stored
 * only after a final answer, so service-unavailable and disconnected results are retried on a
 * later call.
 */
package app.download;

import android.content.SharedPreferences;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.bradatra.vd.App;

import app.ads.EventTracker;

/**
 * Reports the install referrer once, as a "referrer" event.
 */
public class ReferrerTracker {
    /**
     * Preference key that, once true, makes track return at once.
     */
    public static final String KEY = "referrerTracked";
    /** A connection of this process is still open. */
    public static boolean running;

    public static void track() {
        final SharedPreferences prefs = AppPrefs.getPrefs();
        if (running || prefs.getBoolean(KEY, false)) {
            return;
        }
        // Set before connecting and cleared when setup finishes or the service disconnects, so a
        // second call meanwhile returns.
        running = true;

        final InstallReferrerClient client = InstallReferrerClient.newBuilder(App.context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int code) {
                try {
                    if (code == InstallReferrerResponse.OK) {
                        ReferrerDetails details = client.getInstallReferrer();
                        EventTracker.logEvent("referrer", "referrer", details.getInstallReferrer(),
                                "clickTime", details.getReferrerClickTimestampSeconds(),
                                "installTime", details.getInstallBeginTimestampSeconds());
                    } else {
                        EventTracker.logEvent("referrer", "code", code);
                    }
                    // Only a passing failure (service busy or gone) is tried again on a later start.
                    if (code != InstallReferrerResponse.SERVICE_UNAVAILABLE
                            && code != InstallReferrerResponse.SERVICE_DISCONNECTED) {
                        // commit writes synchronously, so the flag is stored before running is
                        // cleared in the finally block.
                        prefs.edit().putBoolean(KEY, true).commit();
                    }
                } catch (Exception e) {
                    // RemoteException: the service went away while answering; tried again later
                    EventTracker.logEvent("referrer", "code", InstallReferrerResponse.SERVICE_DISCONNECTED);
                } finally {
                    // The connection is closed after every answer, success or failure, because the
                    // referrer is read only once per connection.
                    client.endConnection();
                    running = false;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                running = false;
            }
        });
    }
}
