/*
 * Static store over the app's default SharedPreferences that holds consent flags, counters, the
 * user agent and a cached remote config. init must run before any other call, because every
 * accessor reads the static prefs field. Writes use commit, so each setter finishes writing to
 * disk before it returns. getConfig parses the stored "_s" JSON once and caches it, and setConfig
 * stores new JSON and drops that cache. recordTrial and isNewDay work together through the
 * "trials" and "day" keys.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import app.ads.RemoteConfig;

public class AppPrefs {
    public static SharedPreferences prefs;
    public static RemoteConfig config;

    public static boolean privacyAgreed;
    /**
     * Milliseconds at the first init on this install; it is written once and then read back on
     * every later launch.
     */
    public static long firstTime;

    public static void init(Context appContext) {
        prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(appContext);

        // The outer check skips the prefs read when an earlier init in this process has already
        // loaded the value.
        if (firstTime == 0) {
            firstTime = getPrefs().getLong("firstTime", 0);
            if (firstTime == 0) {
                firstTime = System.currentTimeMillis();
                getPrefs().edit().putLong("firstTime", firstTime).commit();
            }
        }
        privacyAgreed = prefs.getBoolean("p", false);
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static boolean isAccepted() {
        // On a test device or emulator this returns false whatever value is stored.
        return StatsRequest.isTestOrEmulator() ? false : getPrefs().getBoolean("accept", false);
    }

    public static void setAccepted(boolean accepted) {
        getPrefs().edit().putBoolean("accept", accepted).commit();
    }

    public static void setId(long id) {
        getPrefs().edit().putLong("id", id).commit();
    }

    public static long getId() {
        return getPrefs().getLong("id", 0);
    }

    public static RemoteConfig getConfig() {
        if (config == null) {
            try {
                // A missing key parses "{}" into an empty config, and malformed JSON falls back to
                // an empty object below, so this never returns null once prefs is set.
                JSONObject json = new JSONObject(getPrefs().getString("_s", "{}"));
                config = new RemoteConfig(json);
            } catch (JSONException e) {
                config = new RemoteConfig(new JSONObject());
            }
        }
        return config;
    }

    public static void setConfig(JSONObject json) {
        getPrefs().edit().putString("_s", json.toString()).commit();

        // Dropping the cache makes the next getConfig rebuild from the string just committed.
        if (config != null) {
            config = null;
        }
    }

    public static boolean isFirstOpen() {
        return getPrefs().getBoolean("firstOpen", true);
    }

    public static void markFirstOpenDone() {
        if (isFirstOpen()) {
            getPrefs().edit().putBoolean("firstOpen", false).commit();
        }
    }

    public static void setPrivacyAgreed(boolean b) {
        privacyAgreed = b;
        getPrefs().edit().putBoolean("p", b).commit();
    }

    public static boolean isNoticeEnabled() {
        return prefs.getBoolean("noticeEnabled", true);
    }

    public static boolean isPrivacyAgreed() {
        return privacyAgreed;
    }

    public static void setUserAgent(String ua) {
        prefs.edit().putString("ua", ua).commit();
    }

    public static String getUserAgent() {
        return prefs.getString("ua", null);
    }

    /**
     * Returns false once privacy is agreed; otherwise it returns true when the "day" stored by
     * recordTrial differs from today's day of month, and the default of -1 makes it true before
     * any day has been stored.
     */
    public static boolean isNewDay() {
        if (isPrivacyAgreed()) {
            return false;
        }
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        return today != AppPrefs.prefs.getInt("day", -1);
    }

    public static int getAppOpenTimes() {
        return prefs.getInt("appOpenTimes", 0);
    }

    public static void incrementAppOpenTimes() {
        prefs.edit().putInt("appOpenTimes", getAppOpenTimes() + 1).commit();
    }

    /**
     * Only the first call on an install returns true; it flips the flag, so every later call
     * returns false.
     */
    public static boolean consumeFirstDownload() {
        boolean value = prefs.getBoolean("firstDl", true);
        if (value) {
            prefs.edit().putBoolean("firstDl", false).commit();
        }
        return value;
    }

    public static void recordTrial() {
        int trials = AppPrefs.prefs.getInt("trials", 0);
        // With the default limit of 3, calls made with trials at 0 and 1 raise it to 1 and 2, and
        // the call made with trials at 2 stores today's day and resets it to 0, so every third
        // call records the day.
        if (trials < getConfig().getAppConfig().optInt("trials", 3) - 1) {
            AppPrefs.prefs.edit().putInt("trials", trials + 1).commit();
        } else {
            int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            AppPrefs.prefs.edit().putInt("day", today).putInt("trials", 0).commit();
        }
    }
}
