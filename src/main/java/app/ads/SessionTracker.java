/*
 * Accumulates time spent per activity class in a static map. startSession stamps the start time,
 * recordSessionTime adds the elapsed time to the total, and reportRetention logs the total. The
 * last two need startSession to have run for that class first.
 */
package app.ads;

import android.app.Activity;

import java.util.HashMap;

public class SessionTracker {
    /**
     * Keyed by class name, so all instances of one activity class share a single total.
     */
    public static HashMap<String, SessionTimes> sessions = new HashMap<String, SessionTimes>();

    public static void reportRetention(Activity activity) {
        String key = activity.getClass().getName();
        SessionTimes times = sessions.get(key);

        EventTracker.logEvent("retention", "t", times.totalTime,
                "a", activity.getClass().getName());
    }

    public static void recordSessionTime(Activity activity) {
        String key = activity.getClass().getName();
        SessionTimes session = sessions.get(key);

        long duration = System.currentTimeMillis() - session.startTime;
        session.totalTime += duration;
    }

    public static void startSession(Activity activity) {
        String key = activity.getClass().getName();
        SessionTimes session = sessions.get(key);

        if (session == null) {
            session = new SessionTimes();

            sessions.put(key, session);
        }

        session.startTime = System.currentTimeMillis();
    }

    public static class SessionTimes {
        public long startTime;
        public long totalTime;
    }
}
