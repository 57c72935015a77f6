/*
 * Posts and removes the ringing incoming-call notification. show creates a high-importance
 * ringtone channel on Android 8 and later, then posts a full-screen, ongoing, insistent
 * notification under a fixed ID. Tapping it, or pressing Answer or Reject, opens MainActivity with
 * an action extra. cancel removes that same ID, so a later show replaces the notification rather
 * than stacking a second one.
 */
package net.mibefen.nextalk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class IncomingCallNotifier {
    /**
     * Shared by show and cancel; posting again under this ID replaces the visible notification.
     */
    static final int NOTIFICATION_ID = 2202;
    static final String CHANNEL_ID = "nextalk_incoming_calls";
    /**
     * Intent extra key carrying "open", "reject" or "answer" to MainActivity.
     */
    static final String EXTRA_ACTION = "nextalk_call_action";

    static void show(Context context, String message, String fallback) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Creating a channel whose ID already exists does not change its sound or vibration, so
        // changes to these settings only reach a fresh install unless CHANNEL_ID changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            channel.enableVibration(true);
            // Starts at once, vibrates for 800 ms, then pauses for 800 ms.
            channel.setVibrationPattern(new long[]{0, 800, 800});
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }
        // The same PendingIntent serves as both the tap action and the full-screen intent.
        PendingIntent open = intent(context, "open", 10);
        // A null or empty message falls back to the fallback text.
        Notification note = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle("Incoming call")
                .setContentText(message == null || message.isEmpty() ? fallback : message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setSound(sound)
                .setVibrate(new long[]{0, 800, 800})
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Reject", intent(context, "reject", 11))
                .addAction(android.R.drawable.sym_action_call, "Answer", intent(context, "answer", 12))
                .build();
        // Makes the sound repeat until the notification is cancelled or the notification shade is
        // opened.
        note.flags |= Notification.FLAG_INSISTENT;
        manager.notify(NOTIFICATION_ID, note);
    }

    static void cancel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }

    /**
     * Request codes 10, 11 and 12 keep the three PendingIntents apart. Extras do not count when
     * PendingIntents are matched, so with a shared code FLAG_UPDATE_CURRENT would overwrite the
     * action and every button would send the last one.
     */
    private static PendingIntent intent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_ACTION, action);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
