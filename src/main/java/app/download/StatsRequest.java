package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bradatra.vd.App;
import com.bradatra.vd.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ads.EmulatorCheck;

/**
 * One request to the app's stats/config server: the action and its values, with the device id and
 * app version, posted as JSON.
 */
public class StatsRequest {
    /** One worker, so requests reach the server in the order they were sent. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stats");
        t.setDaemon(true);
        return t;
    });
    /** Overrides R.string.stats_server_url when set (tests on a random port). */
    public static String serverUrl;

    public JSONObject json = new JSONObject();
    public boolean notify = true;

    public interface ResponseCallback {
        /**
         * success: a reply came, parsed, with errno 0. json: the reply, null when none came.
         */
        void onResult(boolean success, JSONObject json);
    }

    public static StatsRequest forAction(String action) {
        StatsRequest request = new StatsRequest();
        request.putString("action", action);
        return request;
    }

    public static boolean isTestOrEmulator() {
        return EmulatorCheck.isTestEnvironment();
    }

    public void putString(String key, String value) {
        putObject(key, value);
    }

    public void putLong(String key, long value) {
        putObject(key, value);
    }

    public void putBoolean(String key, boolean value) {
        putObject(key, value);
    }

    public void putObject(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // a NaN or infinite number: left out
        }
    }

    /**
     * With false the callback runs on the worker thread instead of the main thread.
     */
    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public void send(final ResponseCallback callback) {
        putLong("id", AppPrefs.getId());
        putLong("version", getVersionCode(App.context));
        final String url = serverUrl != null ? serverUrl : App.context.getString(R.string.stats_server_url);
        final String body = json.toString();
        final boolean onMain = notify;

        executor.execute(() -> {
            final JSONObject reply = post(url, body);
            final boolean success = reply != null && reply.optInt("errno", -1) == 0;
            if (callback == null) {
                return;
            }
            if (onMain) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(success, reply));
            } else {
                callback.onResult(success, reply);
            }
        });
    }

    public static long getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The parsed reply, or null when the server can't be reached or answers no JSON object.
     */
    public static JSONObject post(String url, String body) {
        HttpURLConnection conn = null;
        try {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(data.length);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }

            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream input = in) {
                byte[] chunk = new byte[8192];
                int n;
                while ((n = input.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                }
            }
            return new JSONObject(buf.toString("UTF-8"));
        } catch (Exception e) {
            // IOException, JSONException, or a refused url
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
