package app.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities. isReady() is true while none is started, i.e. the app is
 * in the background (AdUnit refuses to show then unless the unit allows it).
 */
public class ReadinessChecker implements Application.ActivityLifecycleCallbacks {
    public int startedCount;

    public ReadinessChecker(Application app) {
        app.registerActivityLifecycleCallbacks(this);
    }

    public boolean isReady() {
        return startedCount <= 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
