/*
 * Gates loading and showing of one ad unit using remote config values, install source, daily click
 * counts and the time since the last impression. Clicks and impressions are recorded to shared
 * preferences and the event tracker. Per-unit preference keys begin with prefix, which falls back
 * to adId. canLoad and canShow run their checks in a fixed order and return at the first failure,
 * logging its reason when logEvents is set. recordClick and recordImpression update the counters
 * those checks read.
 */
package app.ads;

import com.bradatra.vd.App;

import app.download.AppPrefs;

import java.util.Calendar;

public class AdUnit {
    /**
     * Offset for the config lookup indices in canShow; whether per-unit overrides apply there
     * depends on the resulting index being negative.
     */
    public int configIndex;
    public String adId;
    public String prefix;
    /**
     * Default minimum gap between impressions, used when the remote config sets no showInterval.
     */
    public long showIntervalMs = 30000;
    public boolean logEvents;
    public boolean fromPlayStore = false;
    public int maxDailyClicks = 2;
    public boolean backgroundAllowed = false;

    public AdUnit(boolean logEvents, int configIndex, String adId, String prefix, boolean background) {
        this.adId = adId;
        this.prefix = prefix;

        if (prefix == null) {
            this.prefix = adId;
        }

        this.backgroundAllowed = background;
        this.logEvents = logEvents;
        this.configIndex = configIndex;
    }

    /**
     * Compares only the day of month and stores today's value whenever it differs. So the first
     * call on a new day returns true, and later calls that day return false.
     */
    public static boolean isNewDay(String prefix) {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        String key = prefix + "_day";
        int savedDay = AppPrefs.getPrefs().getInt(key, -1);

        if (savedDay != day) {
            AppPrefs.getPrefs().edit().putInt(key, day).commit();

            return true;
        }

        return false;
    }

    public boolean canLoad(String tag) {
        if (tag == null) {
            // A null tag is treated as "preload", so config keys such as "preloadDisabled" are
            // consulted.
            tag = "preload";
        }

        // Unless fromPlayStore is set, the app must have been installed by the Play Store package.
        if (!fromPlayStore &&
                !"com.android.vending".equals(App.instance.getPackageManager()
                        .getInstallerPackageName(App.instance.getPackageName()))) {
            logUnloaded(tag, "outsidePlay");

            return false;
        }

        if (EmulatorCheck.isTestEnvironment()) {
            logUnloaded(tag, "test");

            return false;
        }

        RemoteConfig config = AppPrefs.getConfig();

        // The fixed negative indices here let per-unit overrides under "adUnit" apply.
        if (config.getBoolean(-1, tag, adId, "disabled", false)) {
            logUnloaded(tag, "disabled");

            return false;
        }

        int minOpenTimes = config.getInt(-2, tag, adId, "appOpenTimes", 0);

        if (minOpenTimes > 0) {
            if (AppPrefs.getAppOpenTimes() < minOpenTimes) {
                logUnloaded(tag, "appOpenTimes");

                return false;
            }
        }

        // Example: with the default limit of 2 and two clicks already recorded today, 2 >= 2 and
        // loading is refused.
        if (getClicksToday() >= config.getInt(-11, tag, adId, "maxDailyClicks", maxDailyClicks)) {
            logUnloaded(tag, "maxClicksToday");

            return false;
        }

        return true;
    }

    public boolean canShow(String tag) {
        if (!backgroundAllowed && App.instance.adManager.isReady()) {
            logUnshown(tag, "background");

            return false;
        }

        RemoteConfig config = AppPrefs.getConfig();

        if (config.getBoolean(configIndex - 4, tag, adId, "disabled", false)) {
            logUnshown(tag, "disabled");

            return false;
        }

        if (!AppPrefs.isAccepted()) {
            logUnshown(tag, "ip");

            return false;
        }

        int minOpenTimes = config.getInt(configIndex - 5, tag, adId, "appOpenTimes", 0);

        if (minOpenTimes > 0) {
            if (AppPrefs.getAppOpenTimes() < minOpenTimes) {
                logUnshown(tag, "appOpenTimes");

                return false;
            }
        }

        // Reads the time stored by recordImpression under prefix plus "impTime". For example, an
        // impression 19000 ms ago with the default 30000 ms interval blocks the show.
        if (isWithinInterval(null, "impTime",
                config.getLong(configIndex - 6, tag, adId, "showInterval", showIntervalMs))) {
            logUnshown(tag, "showInterval");

            return false;
        }

        if (getClicksToday() >= config.getInt(-112, tag, adId, "maxDailyClicks", maxDailyClicks)) {
            logUnshown(tag, "maxClicksToday");

            return false;
        }

        return true;
    }

    /**
     * A nonzero count is reset on the first call of a new day. For example, 2 clicks saved on the
     * 5th read as 0 on the 6th. The day marker is brought to today even while the count is 0.
     */
    public final int getClicksToday() {
        String key = prefix + "clicks";
        int savedClicksToday = AppPrefs.getPrefs().getInt(key, 0);

        if (isNewDay(prefix) && savedClicksToday > 0) {
            AppPrefs.getPrefs().edit().putInt(key, 0).commit();

            savedClicksToday = 0;
        }

        return savedClicksToday;
    }

    public final boolean isWithinInterval(String tag, String subKey, long interval) {
        String key = buildKey(tag, subKey);
        long time = AppPrefs.getPrefs().getLong(key, 0);
        // A key never written reads as 0, so the elapsed time equals the current epoch time and
        // any shorter interval passes.
        long currentTime = System.currentTimeMillis() - time;

        // Returns true only when the interval hasn't elapsed.
        if (currentTime < interval) {
            return true;
        }

        return false;
    }

    /**
     * A null tag adds nothing, e.g. prefix "x" and subKey "impTime" give "ximpTime".
     */
    public final String buildKey(String tag, String subKey) {
        String keyPrefix = "";

        if (tag != null) {
            keyPrefix = tag;
        }

        return prefix + keyPrefix + subKey;
    }

    public void recordClick(boolean preload, String tag) {
        String key = prefix + "clicks";
        // Going through getClicksToday applies the new-day reset first, so the first click of a
        // day saves 1 rather than yesterday's count plus one.
        int clicksToday = getClicksToday() + 1;

        AppPrefs.getPrefs().edit().putInt(key, clicksToday).commit();
        EventTracker.logEvent("click", "adId", adId, "tag", tag);
    }

    public void recordImpression(boolean preload, String tag) {
        // Preloaded impressions are logged but don't restart the show interval.
        if (!preload) {
            AppPrefs.getPrefs().edit().putLong(buildKey(null, "impTime"), System.currentTimeMillis()).commit();
        }

        EventTracker.logEvent("imp", "adId", adId, "tag", tag);
    }

    public final void logUnshown(String tag, String reason) {
        if (logEvents) {
            EventTracker.logEvent("unshow", "adId", adId, "reason", reason, "tag", tag);
        }
    }

    public final void logUnloaded(String tag, String reason) {
        if (logEvents) {
            EventTracker.logEvent("unload", "adId", adId, "reason", reason, "tag", tag);
        }
    }

    public void setMaxDailyClicks(int clicks) {
        this.maxDailyClicks = clicks;
    }

    public void setShowInterval(long ms) {
        showIntervalMs = ms;
    }

    public void setBackgroundAllowed(boolean backgroundAllowed) {
        this.backgroundAllowed = backgroundAllowed;
    }

    public void setFromPlayStore(boolean fromPlayStore) {
        this.fromPlayStore = fromPlayStore;
    }
}
