/*
 * Switches the device audio into call mode and routes it to the speaker or the earpiece, then
 * restores the earlier mode when the call ends. Each state change and each route application runs
 * on a main-thread Handler, so active, speaker and previousMode are only touched from that one
 * thread. setCallAudio records the requested state and applies it at once, then schedules
 * applyRoute to run again after short delays. On Android 12 and later it picks a communication
 * device, falling back to the speakerphone flag.
 */
package net.mibefen.nextalk;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

final class CallAudioRouter {
    private final AudioManager audio;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean active;
    private boolean speaker;
    /**
     * One shared Runnable instance, so a single removeCallbacks call cancels every pending delayed
     * re-application.
     */
    private final Runnable reapply = this::applyRoute;

    /**
     * Captured when call audio turns on and restored when it turns off; it stays MODE_NORMAL if
     * the router is disabled before it is ever enabled.
     */
    private int previousMode = AudioManager.MODE_NORMAL;

    CallAudioRouter(Context context) {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Posting queues changes in order on the main thread whatever thread calls this. Enabling
     * twice keeps the first saved mode, because previousMode is only captured on the switch from
     * inactive to active.
     */
    void setCallAudio(boolean enabled, boolean preferSpeaker) {
        handler.post(() -> {
            if (audio == null) return;
            if (enabled && !active) {
                previousMode = audio.getMode();
            }
            active = enabled;
            speaker = preferSpeaker;
            // Clears pending retries so the 100, 500 and 1500 ms schedule restarts from this
            // change instead of stacking with an earlier one.
            handler.removeCallbacks(reapply);
            if (!active) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audio.clearCommunicationDevice();
                }
                audio.setSpeakerphoneOn(false);
                audio.setMode(previousMode);
                return;
            }
            // Re-apply the route a few times, since the system may override it shortly after a call starts.
            applyRoute();
            handler.postDelayed(reapply, 100);
            handler.postDelayed(reapply, 500);
            handler.postDelayed(reapply, 1500);
        });
    }

    /**
     * On Android 12 and later, a current headset route is kept when the earpiece is wanted;
     * otherwise the first available device of the wanted type is tried. setSpeakerphoneOn runs
     * only if no device was accepted, or on older versions. For example, with speaker false and a
     * wired headset current, it returns right after setting the mode. A SecurityException leaves
     * the route unchanged.
     */
    private void applyRoute() {
        if (!active || audio == null) return;
        try {
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo current = audio.getCommunicationDevice();
                if (!speaker && current != null && isHeadset(current.getType())) return;
                int wanted = speaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                    if (device.getType() == wanted && audio.setCommunicationDevice(device)) return;
                }
            }
            audio.setSpeakerphoneOn(speaker);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Device types treated as a headset that should keep the call audio when the earpiece is
     * requested.
     */
    private static boolean isHeadset(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }
}
