/*
 * Hosts the call page in a WebView and connects it to Android in two directions. The page calls
 * the window.NexTalk bridge to read the push token, show or cancel the ringing notification, and
 * switch call audio together with the keep-alive service. Going the other way, call actions arrive
 * as intent extras from notification taps, in onCreate or onNewIntent. They go to the page as a
 * 'nextalkcall' window event, but only after the page has loaded, so an early action is held in
 * pendingAction until onPageFinished.
 */
package net.mibefen.nextalk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Static and volatile because other components read it; the tests expect a wake push to start
     * nothing while it is true.
     */
    static volatile boolean isAlive;
    private WebView webView;
    private CallAudioRouter audioRouter;
    /**
     * Set only by the first finished load and never reset, so every later action is sent at once.
     */
    private boolean pageLoaded;
    // A call action that arrived before the page finished loading; sent once it has.
    private String pendingAction;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAlive = true;
        audioRouter = new CallAudioRouter(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Bridge(), "NexTalk");
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                // pendingAction holds a single value, so if several actions arrive before the
                // load, only the last one is delivered.
                if (pendingAction != null) sendCallAction(pendingAction);
                pendingAction = null;
            }
        });
        setContentView(webView);
        webView.loadUrl("file:///android_asset/public/index.html");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        handleIntent(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that a later getIntent returns this newest action and not
        // the launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override protected void onDestroy() {
        isAlive = false;
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        String action = intent.getStringExtra(IncomingCallNotifier.EXTRA_ACTION);
        // Shows the activity over the lock screen and turns the screen on for any call action or a
        // wake launch; on versions before API 27 this step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && (action != null || intent.getBooleanExtra("nextalk_wake", false))) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        if (action == null) return;
        // Only answer and reject clear the ringing notification; "open" leaves it ringing, as the
        // tests check.
        if (action.equals("answer") || action.equals("reject")) IncomingCallNotifier.cancel(this);
        if (pageLoaded) sendCallAction(action); else pendingAction = action;
    }

    private void sendCallAction(String action) {
        // JSONObject.quote turns the action into a quoted, escaped JS string, so answer becomes
        // "answer" inside the detail field.
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('nextalkcall', {detail: " + JSONObject.quote(action) + "}))", null);
    }

    /** The page's window.NexTalk. */
    class Bridge {
        /**
         * JavascriptInterface methods are called on a WebView background thread, not on the main
         * thread.
         */
        @JavascriptInterface public String pushToken() { return NexTalkMessagingService.lastToken; }

        @JavascriptInterface public void showIncomingCall(String message) {
            IncomingCallNotifier.show(MainActivity.this, message, getString(R.string.app_name));
        }

        @JavascriptInterface public void cancelIncomingCall() { IncomingCallNotifier.cancel(MainActivity.this); }

        /**
         * Audio is routed first, then the keep-alive service is started for true or stopped for
         * false; enabling twice only sends a second start command to the running service.
         */
        @JavascriptInterface public void setCallAudio(boolean enabled, boolean speaker) {
            audioRouter.setCallAudio(enabled, speaker);
            Intent service = new Intent(MainActivity.this, CallKeepAliveService.class);
            if (!enabled) stopService(service);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service); else startService(service);
        }
    }
}
