package app.download;

import android.net.Uri;

import java.util.regex.Pattern;

public class UrlUtils {
    private static final Pattern EXTENSION = Pattern.compile("[a-z0-9]{1,10}");

    /** The last path segment, without query and fragment; "" when the url has no path. */
    private static String lastSegment(String url) {
        int cut = url.indexOf('#');
        if (cut >= 0) url = url.substring(0, cut);
        cut = url.indexOf('?');
        if (cut >= 0) url = url.substring(0, cut);
        int scheme = url.indexOf("://");
        int start = scheme < 0 ? 0 : url.indexOf('/', scheme + 3);
        if (start < 0) return "";
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** "https://a.com/v/clip.MP4?x=1" gives "mp4"; null when the last segment has none. */
    public static String getExtension(String url) {
        if (url == null) return null;
        String seg = lastSegment(url);
        int dot = seg.lastIndexOf('.');
        if (dot < 0) return null;
        String ext = seg.substring(dot + 1).toLowerCase();
        return EXTENSION.matcher(ext).matches() ? ext : null;
    }

    /** The decoded last path segment without its extension; else the host, else "video". */
    public static String getFileName(String url) {
        if (url == null) return "video";
        String name = Uri.decode(lastSegment(url));
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        if (name.trim().isEmpty()) {
            name = Uri.parse(url).getHost();
        }
        return name == null || name.trim().isEmpty() ? "video" : name.trim();
    }

    /** Replaces characters that file systems reject; never empty, at most 120 characters. */
    public static String sanitizeFileName(String name) {
        if (name == null) return "file";
        name = name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (name.length() > 120) name = name.substring(0, 120).trim();
        return name.isEmpty() ? "file" : name;
    }
}
