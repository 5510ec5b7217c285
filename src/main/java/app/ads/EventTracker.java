/*
 * Sends one stats request per event, with the code under "e" and the extras read as alternating
 * key/value pairs.
 */
package app.ads;

import app.download.StatsRequest;

public class EventTracker {
    public static void logEvent(String code, Object... extras) {
        StatsRequest stats = StatsRequest.forAction("e");

        // extras are key/value pairs
        if (extras != null && extras.length > 0) {
            for (int i = 0; i < extras.length; i += 2) {
                // Pairs whose value is null are left out, e.g. a null tag.
                if (extras[i + 1] != null) {
                    stats.putObject(extras[i].toString(), extras[i + 1]);
                }
            }
        }

        stats.putString("e", code);
        stats.send(null);
    }
}
