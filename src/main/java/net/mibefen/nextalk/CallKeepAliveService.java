/*
 * Keeps the app running in the foreground while call audio is on, by showing an ongoing,
 * low-importance notification that reopens MainActivity when tapped.
 * MainActivity.Bridge.setCallAudio starts it when call audio turns on and stops it when call audio
 * turns off, so each start command rebuilds and reposts the same notification.
 */
package net.mibefen.nextalk;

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

public class CallKeepAliveService extends Service {
    static final int NOTIFICATION_ID = 2201;
    static final String CHANNEL_ID = "nextalk_call_keepalive";

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; creating a channel with an id that already
        // exists adds no second channel, so repeating this on every start is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Ongoing calls", NotificationManager.IMPORTANCE_LOW));
        }
        Intent activity = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification note = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Call in progress")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, activity, PendingIntent.FLAG_IMMUTABLE))
                .build();
        // On API 26+ the bridge uses startForegroundService, which requires this call shortly
        // afterwards or the system treats the start as failed.
        startForeground(NOTIFICATION_ID, note);
        // If the process is killed, the service is not recreated; only the page can start it
        // again.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
