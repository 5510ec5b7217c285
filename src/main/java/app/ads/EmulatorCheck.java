package app.ads;

import android.os.Build;
import android.provider.Settings;

import com.bradatra.vd.App;

/**
 * The one check for emulators and test devices (Firebase Test Lab). Ads are neither loaded nor
 * accepted there.
 */
public class EmulatorCheck {
    public static boolean isTestEnvironment() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.equals("google_sdk")
                || Build.PRODUCT.equals("sdk")
                || Build.PRODUCT.startsWith("sdk_gphone")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || isTestLab();
    }

    // Firebase Test Lab devices carry this system setting.
    public static boolean isTestLab() {
        return App.context != null && "true".equals(
                Settings.System.getString(App.context.getContentResolver(), "firebase.test.lab"));
    }
}
