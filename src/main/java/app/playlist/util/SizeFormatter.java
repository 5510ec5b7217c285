/*
 * Formats a byte count as a short size string, stepping by 1024 and showing one decimal once the
 * count reaches 1 KB.
 */
package app.playlist.util;

import java.util.Locale;

public class SizeFormatter {
    /** 512 -> "512 B", 1536 -> "1.5 KB", up to GB; a negative (unknown) size -> "-". */
    public static String format(long bytes) {
        if (bytes < 0) return "-";
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // The loop stops at TB, so 2^50 bytes gives "1024.0 TB" instead of going higher.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
