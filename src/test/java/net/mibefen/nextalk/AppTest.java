/*
 * Robolectric tests that drive the app through its entry points. They launch MainActivity, call
 * the page's bridge directly, deliver push messages to the messaging service and start the
 * keep-alive service. Shadows then record what happened: started and stopped services and
 * activities, posted notifications, loaded URLs and evaluated JavaScript, the audio mode and the
 * communication device. Because MainActivity.isAlive and the push token are static, some tests set
 * them on purpose and one checks that destroy clears the flag. The helpers find the WebView and
 * its bridge and read the ringing notification.
 */
package net.mibefen.nextalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The ShadowApplication queues every started or stopped service and activity in order; each
     * getNext call removes and returns the oldest entry, or null when none is left.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication started = shadowOf(app);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    /**
     * MainActivity passes the WebView straight to setContentView, so it is the only child of the
     * content frame.
     */
    private static WebView webView(MainActivity activity) {
        return (WebView) activity.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
    }

    /**
     * Runs the activity through its full setup and returns the same Bridge instance that the page
     * sees as window.NexTalk.
     */
    private static MainActivity.Bridge startedBridge() {
        WebView page = webView(Robolectric.buildActivity(MainActivity.class).setup().get());
        return (MainActivity.Bridge) shadowOf(page).getJavascriptInterface("NexTalk");
    }

    private static void assertOpens(Class<?> component, Intent intent) {
        assertEquals(component.getName(), intent.getComponent().getClassName());
    }

    /**
     * Checks that a notification tap would open MainActivity with the given action in the extra
     * that handleIntent reads.
     */
    private static void assertAction(String action, PendingIntent tap) {
        assertOpens(MainActivity.class, shadowOf(tap).getSavedIntent());
        assertEquals(action, shadowOf(tap).getSavedIntent().getStringExtra(IncomingCallNotifier.EXTRA_ACTION));
    }

    private static RemoteMessage message(String type) {
        return new RemoteMessage.Builder("nextalk").addData("type", type).build();
    }

    private Notification ringing() {
        return shadowOf(notifications).getNotification(IncomingCallNotifier.NOTIFICATION_ID);
    }

    /**
     * Matches sendCallAction only for plain words, where JSONObject.quote just adds double quotes.
     */
    private static String callEvent(String action) {
        return "window.dispatchEvent(new CustomEvent('nextalkcall', {detail: \"" + action + "\"}))";
    }

    /**
     * Runs every main-looper task due within the next two seconds, so work the audio router posts
     * has run before the assertions.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test public void launcherOpensThePageUntilDestroyed() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertOpens(MainActivity.class, launch);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        WebView page = webView(controller.get());
        assertTrue(MainActivity.isAlive && page.getSettings().getJavaScriptEnabled());
        // A fresh build of the activity has not yet sent any JavaScript, which the call-action
        // test depends on.
        assertEquals("file:///android_asset/public/index.html", shadowOf(page).getLastLoadedUrl());
        controller.destroy();
        // isAlive is static, so it must drop on destroy; otherwise wake pushes in later tests
        // would find the app alive.
        assertFalse(MainActivity.isAlive);
    }

    @Test public void pageReadsThePushToken() {
        MainActivity.Bridge bridge = startedBridge();
        // The service stores the token in a static field that the bridge returns, so the order of
        // activity and service does not matter.
        Robolectric.buildService(NexTalkMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", bridge.pushToken());
    }

    /**
     * Trace: with the app stopped and overlay permission granted, a wake push starts the
     * keep-alive service and an activity carrying nextalk_wake. A chat push must queue nothing;
     * otherwise the next service check would fail. Without overlay permission, a wake push starts
     * only the service, because the final null check finds no extra activity. With the app alive,
     * a wake push does nothing.
     */
    @Test public void onlyAWakePushToAStoppedAppStartsKeepAliveAndOpensItWithOverlayPermission() {
        NexTalkMessagingService service = Robolectric.buildService(NexTalkMessagingService.class).create().get();
        MainActivity.isAlive = false;
        ShadowSettings.setCanDrawOverlays(true);
        service.onMessageReceived(message("wake"));
        assertOpens(CallKeepAliveService.class, started.getNextStartedService());
        assertTrue(started.getNextStartedActivity().getBooleanExtra("nextalk_wake", false));
        service.onMessageReceived(message("chat"));
        ShadowSettings.setCanDrawOverlays(false);
        service.onMessageReceived(message("wake"));
        assertOpens(CallKeepAliveService.class, started.getNextStartedService());
        MainActivity.isAlive = true;
        service.onMessageReceived(message("wake"));
        assertNull(started.getNextStartedService());
        assertNull(started.getNextStartedActivity());
    }

    @Test public void keepAliveRunsInTheForegroundWithAnOngoingNotification() {
        // startCommand(0, 1) calls onStartCommand with flags 0 and startId 1, which posts the
        // foreground notification.
        CallKeepAliveService service = Robolectric.buildService(CallKeepAliveService.class).create().startCommand(0, 1).get();
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notifications.getNotificationChannel(note.getChannelId()));
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertOpens(MainActivity.class, shadowOf(note.contentIntent).getSavedIntent());
    }

    @Test public void pageRingsWithItsMessageOrTheAppNameAndStopsRinging() {
        MainActivity.Bridge bridge = startedBridge();
        // The message becomes the text; an empty message falls back to the app name, which these
        // tests expect to be "NexTalk".
        bridge.showIncomingCall("Alice");
        assertEquals("Alice", ringing().extras.getString(Notification.EXTRA_TEXT));
        bridge.showIncomingCall("");
        assertEquals("NexTalk", ringing().extras.getString(Notification.EXTRA_TEXT));
        assertAction("open", ringing().contentIntent);
        // Action buttons come in a fixed order: reject at index 0, answer at index 1.
        assertAction("reject", ringing().actions[0].actionIntent);
        assertAction("answer", ringing().actions[1].actionIntent);
        bridge.cancelIncomingCall();
        assertNull(ringing());
    }

    /**
     * Trace: an "answer" tap arrives before the page loads, so the ringing is cancelled at once,
     * the lock-screen flags are set and no script runs. The simulated onPageFinished then sends
     * the queued action. A later "open" tap is sent immediately and leaves the new ringing
     * notification in place.
     */
    @Test public void callActionsReachThePageBeforeAndAfterItLoads() {
        Intent tap = new Intent(app, MainActivity.class).putExtra(IncomingCallNotifier.EXTRA_ACTION, "answer");
        IncomingCallNotifier.show(app, "Alice", "NexTalk");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertNull(ringing());
        assertTrue(shadowOf(controller.get()).getShowWhenLocked() && shadowOf(controller.get()).getTurnScreenOn());
        WebView page = webView(controller.get());
        assertNull(shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        assertEquals(callEvent("answer"), shadowOf(page).getLastEvaluatedJavascript());
        IncomingCallNotifier.show(app, "Alice", "NexTalk");
        // putExtra changes the same Intent object, replacing "answer" with "open".
        controller.newIntent(tap.putExtra(IncomingCallNotifier.EXTRA_ACTION, "open"));
        assertEquals(callEvent("open"), shadowOf(page).getLastEvaluatedJavascript());
        assertNotNull(ringing());
    }

    /**
     * Trace: the mode starts as MODE_RINGTONE, becomes MODE_IN_COMMUNICATION after the first
     * enable, and the keep-alive service is started. A second enable and a disable then follow
     * without idling in between, and the test expects MODE_RINGTONE to be restored and the service
     * to be stopped. The second start command stays in the queue and is never checked.
     */
    @Test public void pageRoutesCallAudioKeepsTheCallAliveAndRestoresTheModeEvenAfterAQuickOnAndOff() {
        MainActivity.Bridge bridge = startedBridge();
        audio.setMode(AudioManager.MODE_RINGTONE);
        bridge.setCallAudio(true, true);
        idle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertOpens(CallKeepAliveService.class, started.getNextStartedService());
        bridge.setCallAudio(true, true);
        bridge.setCallAudio(false, false);
        idle();
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertOpens(CallKeepAliveService.class, started.getNextStoppedService());
    }

    /**
     * Trace: with an earpiece, a speaker and a wired headset available, speaker true selects the
     * speaker and speaker false selects the earpiece. Once the headset is the current device,
     * speaker false keeps the headset instead of switching back to the earpiece.
     */
    @Test public void routeTakesTheChosenDeviceButKeepsAHeadset() {
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        shadowOf(audio).setAvailableCommunicationDevices(List.of(earpiece, speaker, headset));
        CallAudioRouter router = new CallAudioRouter(app);
        router.setCallAudio(true, true);
        idle();
        assertEquals(speaker, audio.getCommunicationDevice());
        router.setCallAudio(true, false);
        idle();
        assertEquals(earpiece, audio.getCommunicationDevice());
        audio.setCommunicationDevice(headset);
        router.setCallAudio(true, false);
        idle();
        assertEquals(headset, audio.getCommunicationDevice());
    }
}
