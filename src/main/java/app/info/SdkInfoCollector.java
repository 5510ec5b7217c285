/*
 * Static helpers returning strings; only collectInfo calls into the external SDK, and even there
 * the value it returns does not depend on what the SDK reports.
 */
package app.info;

import android.annotation.SuppressLint;
import android.content.Context;

import com.pgl.sys.ces.out.ISdkInfo;

import org.json.JSONArray;

public class SdkInfoCollector {
    @SuppressLint({"MissingPermission"})
    public static String getPlaceholder(Context context) {
        return "";
    }

    /**
     * Returns "[]" in both branches; a null context serializes a new, empty JSONArray.
     */
    public static String getJsonArray(Context context) {
        JSONArray jsonArray = new JSONArray();
        if (context == null) {
            return jsonArray.toString();
        }
        return "[]";
    }

    public static String collectInfo(Context context) {
        String info = null;
        try {
            ISdkInfo sdkInfo = com.pgl.sys.ces.b.e();
            if (sdkInfo != null) {
                // The result of getConnectionInfo is discarded; a non-null SDK object only
                // switches the return to the fixed marker string.
                sdkInfo.getConnectionInfo();
                info = "[<!>][<!>][<!>]";
            }
        } catch (Throwable ignored) {
        }
        return info != null ? info.trim() : "";
    }
}
