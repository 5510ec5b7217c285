/*
 * Android service that shows one ongoing, low-importance notification while it runs and removes it
 * when destroyed. The static start and stop methods start or stop it with an explicit intent. Each
 * onStartCommand rebuilds the channel and posts the notification again under the same id, so
 * repeated starts replace it rather than add more.
 */
package com.bradatra.vd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.bradatra.vd.activity.MainActivity;

/**
 * Keeps an ongoing notification while it runs. A tap on it opens MainActivity with "notify" set,
 * so the screen does not start this service again.
 */
public class StateService extends Service {
    public static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_ID = "state";

    public static void start(Context context) {
        context.startService(new Intent(context, StateService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, StateService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8 (API 26); creating one again with the
        // same id on every start is allowed and adds no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, MainActivity.class);
        open.putExtra("notify", true);
        // NEW_TASK is needed to launch an activity from a service context; CLEAR_TOP reuses a
        // running MainActivity and finishes the activities above it.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required from Android 12 on; UPDATE_CURRENT makes an existing pending
        // intent with request code 0 take these extras.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notice_text))
                .setContentIntent(tap)
                .setOngoing(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
        // START_STICKY has the system recreate the service after killing it, possibly with a null
        // intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
