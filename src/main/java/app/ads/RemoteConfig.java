/*
 * Reads typed settings from a JSON config with two layers: per ad unit objects under "adUnit" and
 * a shared object under "app". A lookup first tries the tag-prefixed key, then the bare key. For
 * each key, the ad unit layer is checked only when the index is negative. Missing values return
 * the caller's default; other values are converted by type or parsed from their string form.
 */
package app.ads;

import org.json.JSONObject;

public class RemoteConfig {
    public static final JSONObject EMPTY_JSON = new JSONObject();
    public JSONObject config;

    public RemoteConfig(JSONObject config) {
        this.config = config;
    }

    public boolean getBoolean(int index, String tag, String adId, String base, boolean defValue) {
        Object value = findPrefixedValue(index, tag, adId, base);

        if (value == null) {
            return defValue;
        }

        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Integer) {
            // Integers count as true when nonzero. Any other type is parsed from its text, so only
            // "true", in any letter case, yields true.
            return ((int) value != 0);
        }

        return Boolean.parseBoolean(value.toString());
    }

    public final Object findValue(int index, String adId, String key) {
        JSONObject adJson = config.optJSONObject("adUnit");

        // per ad unit overrides are only looked up for negative indices
        if (index < 0 && adJson != null && adJson.has(adId)) {
            JSONObject jo = adJson.optJSONObject(adId);

            if (jo != null && jo.has(key)) {
                return jo.opt(key);
            }
        }

        // Falls back to the "app" object even when the ad unit object exists but lacks the key.
        return getAppConfig().opt(key);
    }

    public final Object findPrefixedValue(int index, String tag, String adId, String base) {
        // Example: tag "preload" and base "disabled" give "preloadDisabled", which is tried before
        // "disabled".
        String key = prefixKey(tag, base);
        Object value = findValue(index, adId, key);

        if (value == null) {
            value = findValue(index, adId, base);
        }

        return value;
    }

    public int getInt(int index, String tag, String adId, String base, int defValue) {
        Object value = findPrefixedValue(index, tag, adId, base);

        if (value == null) {
            return defValue;
        } else if (value instanceof Integer && index < 0) {
            return (Integer) value;
        }

        return Integer.parseInt(value.toString());
    }

    public long getLong(int index, String tag, String adId, String base, long defValue) {
        Object value = findPrefixedValue(index, tag, adId, base);

        if (value == null) {
            return defValue;
        } else if (value instanceof Long) {
            return (Long) value;
        }

        return Long.parseLong(value.toString());
    }

    public JSONObject getJson() {
        return config;
    }

    public JSONObject getAppConfig() {
        JSONObject appJson = config.optJSONObject("app");

        if (appJson == null) {
            // A missing "app" object reads as an empty object, so opt returns null rather than
            // throwing.
            return EMPTY_JSON;
        }

        return appJson;
    }

    public final String prefixKey(String prefix, String base) {
        return prefix + Character.toUpperCase(base.charAt(0)) + base.substring(1);
    }
}
