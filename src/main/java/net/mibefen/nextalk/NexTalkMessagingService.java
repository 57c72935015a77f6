/*
 * Handles push messages: for a "wake" data message while MainActivity.isAlive is false, it starts
 * CallKeepAliveService and, if overlay permission is held, brings MainActivity forward with a
 * nextalk_wake extra. The latest registration token is kept in a static field.
 */
package net.mibefen.nextalk;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NexTalkMessagingService extends FirebaseMessagingService {
    /**
     * Empty until onNewToken first runs; volatile makes a new token visible to readers on other
     * threads.
     */
    static volatile String lastToken = "";
    @Override public void onNewToken(String token) { lastToken = token; }
    @Override public void onMessageReceived(RemoteMessage message) {
        if ("wake".equals(message.getData().get("type")) && !MainActivity.isAlive) {
            try {
                Intent service = new Intent(this, CallKeepAliveService.class);
                // Android 8 and later need startForegroundService here; a failure is ignored so
                // the activity launch is still tried.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service); else startService(service);
            } catch (Exception ignored) {}
            // Overlay permission lets the app start an activity while it is in the background.
            if (Settings.canDrawOverlays(this)) {
                try {
                    Intent activity = new Intent(this, MainActivity.class);
                    activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.putExtra("nextalk_wake", true);
                    startActivity(activity);
                } catch (Exception ignored) {}
            }
        }
    }
}
