/*
 * Hosts the chat web app inside a Capacitor bridge WebView and adds the native behaviour around
 * it: the launch splash, the choice of first page, system bar colours, permissions, APK updates,
 * incoming calls and a JavaScript interface the page calls as window.Cod1Native. Most setup is
 * posted to the main looper and retries itself until the bridge and its WebView exist, and boolean
 * guards make each installer run once. The splash stays up while contentReady is false;
 * revealContent is the only place that sets it, and it is reached from DOM polling, a page signal,
 * a watchdog or an error path. Page events reach native code through a WebViewClient subclass and
 * through a WebChromeClient wrapper that parses console messages for call state. Native code
 * reaches the page by injecting JavaScript strings, which check that the page hooks exist before
 * calling them. The static sInstance weak reference lets static call callbacks reach the live
 * activity.
 */
package ru.selrinia.messenger;

import android.Manifest;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selrinia.messenger.plugins.CallActionPlugin;
import ru.selrinia.messenger.plugins.CallAudioPlugin;
import ru.selrinia.messenger.plugins.DevicePermissionsPlugin;
import ru.selrinia.messenger.plugins.MediaCachePlugin;
import ru.selrinia.messenger.plugins.MediaGallery;
import ru.selrinia.messenger.plugins.SystemBarsPlugin;
import ru.selrinia.messenger.plugins.SystemRingtonePlugin;
import ru.selrinia.messenger.services.CallForegroundService;
import ru.selrinia.messenger.services.CallNotificationService;
import ru.selrinia.messenger.telecom.CallAudioController;
import ru.selrinia.messenger.telecom.IncomingCallCoordinator;

/**
 * Capacitor WebView host — native capabilities via plugins + minimal WebView overrides.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Log tag for every message in this activity, including its nested client and bridge classes.
     */
    private static final String TAG_WV = "WebViewResilience";
    /**
     * Default chat page. It is the first value of lastMainFrameUrl, the fallback reload target and
     * the POST target for token logins.
     */
    private static final String SERVER_URL = "https://chat.example/chat";
    /**
     * Login page, loaded when there is neither a session cookie nor a valid stored token, and also
     * when building the token POST body fails.
     */
    private static final String LOGIN_URL = "https://chat.example/login?return=%2Fchat&app=1";
    /**
     * Key of the stored auth token in the CapacitorStorage preferences. readPersistedAuthToken
     * reads it and isAuthTokenValid checks its embedded timestamp.
     */
    private static final String AUTH_TOKEN_KEY = "cod1_auth_token";

    /** Capacitor preferences file holding theme and auth token. */
    private static final String CAPACITOR_PREFS = "CapacitorStorage";

    /**
     * Request code that onRequestPermissionsResult uses to send media permission results to
     * dispatchMediaPermissionResult. It must differ from REQ_POST_NOTIFICATIONS.
     */
    private static final int REQ_MEDIA_PERMISSION = 0xC0D1;
    /**
     * WebView background colours for the dark and light themes. injectSafeAreaCss repeats the same
     * RGB values as CSS hex literals, so the two places must change together.
     */
    private static final int BG_DARK = 0xFF0F1E2B;
    private static final int BG_LIGHT = 0xFFFFFFFF;
    /**
     * Colours for the status bar, navigation bar, decor view and scrims. disableWebViewForceDark
     * also uses these, not BG_*, for the WebView background until the next theme pass replaces it.
     */
    private static final int BAR_DARK = 0xFF1E2D3B;
    private static final int BAR_LIGHT = 0xFFFFFFFF;

    /**
     * Request code for the POST_NOTIFICATIONS dialog, matched in onRequestPermissionsResult.
     */
    private static final int REQ_POST_NOTIFICATIONS = 0xC0D2;

    private static final boolean WEB_CONTENT_EDGE_TO_EDGE = false;

    /**
     * Set when a main-frame load fails. Cleared when an http(s) page finishes or a reload is
     * started, which stops the scheduleWebViewReload polling chain.
     */
    private boolean webViewNeedsReload = false;

    /**
     * Set when an incoming-call intent arrives while the device is locked.
     * returnToLockscreenIfNeeded reads it and clears it, so the task goes back only once per call.
     */
    private boolean startedOverLockscreen = false;

    /** Opaque scrims on top of decor — cover any WebView/CSS gap under system bars. */
    private View statusBarScrim = null;
    /**
     * Created lazily by ensureSystemBarScrims. Its height follows the bottom system bar inset and
     * the status scrim's height follows the top inset.
     */
    private View navBarScrim = null;
    /**
     * Guards setupWebViewResilience so the client is installed, and the direct launch started,
     * only once per activity.
     */
    private boolean webViewClientInstalled = false;
    /**
     * Guards the console wrapper so LaunchTimingWebChromeClient never wraps itself.
     */
    private boolean launchTimingConsoleInstalled = false;
    /**
     * Stops showOfflinePage from reloading the offline asset on repeated errors. Cleared when any
     * http(s) page finishes or a reload is started.
     */
    private boolean showingOfflinePage = false;
    /** True while we poll the DOM for chat readiness. */
    private boolean chatReadyWatching = false;

    /**
     * addJavascriptInterface must run once per WebView, so later attach attempts return early.
     */
    private boolean cod1NativeBridgeAttached = false;

    /**
     * Volatile because the worker thread's outcome is reported on the UI thread. It lets only one
     * APK download run at a time.
     */
    private volatile boolean apkDownloadRunning = false;
    /**
     * The first setupSafeAreaInsets call installs the insets listener. Later calls only re-inject
     * the CSS.
     */
    private boolean safeAreaInsetsApplied = false;
    /**
     * Room id already opened from a notification. openRoomInWebViewOnce reports it as done without
     * running the script again, and onNewIntent clears it so a new notification for the same room
     * still opens it.
     */
    private String lastOpenRoomDispatchId = null;
    /**
     * Last main-frame URL that was loaded or failed. scheduleWebViewReload returns to it after an
     * outage.
     */
    private String lastMainFrameUrl = SERVER_URL;

    /** Set when chat UI is first visible — then splash fades (see {@link #awaitChatListThenReveal}). */
    private volatile boolean contentReady = false;
    /** Static mirror of {@link #contentReady}. */
    private static volatile boolean contentReadyGlobal = false;
    /** Second theme pass after splash reveal. */
    private boolean systemBarsRevealFixApplied = false;
    /**
     * elapsedRealtime at onCreate, before super.onCreate. It is the base for the 8-second
     * stuck-splash check and the T1_splashHidden_ms log.
     */
    private long launchStartedElapsedMs = 0L;
    /**
     * The single pending watchdog task. It is replaced when re-armed and removed by revealContent,
     * so two watchdogs never run at once.
     */
    private Runnable splashWatchdogRunnable;

    /**
     * Records which branch tryDirectChatLaunch took. Only LAUNCH_COOKIE allows the one token
     * fallback in handleDirectLaunchAuthFallback, which then moves the stage on so the fallback
     * cannot repeat.
     */
    private static final int LAUNCH_NONE = 0;
    private static final int LAUNCH_COOKIE = 1;
    private static final int LAUNCH_POST = 2;
    private static final int LAUNCH_LOGIN = 3;
    /**
     * Makes tryDirectChatLaunch act only on its first call.
     */
    private boolean directLaunchHandled = false;
    private int directLaunchStage = LAUNCH_NONE;

    /** Launched to answer a call — splash waits for the call UI. */
    private volatile boolean launchingForAnswer = false;

    /** Chunked presigned PUT uploads driven from JS. */
    private static final class PresignedUploadSession {
        /**
         * The connection and its body stream stay open across separate JavaScript calls. total is
         * the length declared for fixed-length streaming and written counts the decoded bytes sent
         * so far.
         */
        HttpURLConnection conn;
        OutputStream out;
        int total;
        int written;
    }

    /**
     * Keyed by a random UUID session id. It is a concurrent map because JavascriptInterface
     * methods run on a WebView background thread, not the UI thread.
     */
    private final Map<String, PresignedUploadSession> presignedUploads = new ConcurrentHashMap<>();
    /** Created lazily on first use. */
    private volatile MediaGallery mediaGallery;
    /**
     * Main-looper handler shared by the splash watchdog, the delayed battery prompt and the call
     * dispatch retries. removeCallbacks only finds tasks posted through this same handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Limits opening the app notification settings screen to once per activity instance, whichever
     * path gets there first.
     */
    private volatile boolean notificationSettingsOpenedThisSession = false;
    /**
     * Weak reference so the static call callbacks never keep a destroyed activity alive. It is set
     * after super.onCreate and cleared in onDestroy only while it still points to this instance.
     */
    private static WeakReference<MainActivity> sInstance;

    /** Call when native call UI ends so the window can return to the lockscreen. */
    public static void notifyNativeCallEnded() {
        // Does nothing when no live activity exists, such as after onDestroy or before the first
        // onCreate.
        WeakReference<MainActivity> ref = sInstance;
        MainActivity activity = ref != null ? ref.get() : null;
        if (activity != null) {
            activity.handleNativeCallEnded();
        }
    }

    /** WebView reached CONNECTED (console hook) — ensure media session + audio. */
    public static void onWebViewCallConnected() {
        WeakReference<MainActivity> ref = sInstance;
        MainActivity activity = ref != null ? ref.get() : null;
        if (activity == null) {
            return;
        }
        // Starts call audio with the speaker off, makes sure a call session exists and marks media
        // as connected, all with the application context. Any Throwable is only logged, so the
        // console callback that calls this keeps running.
        try {
            CallAudioController.start(activity.getApplicationContext(), false);
            IncomingCallCoordinator.ensureCallSession(activity.getApplicationContext());
            IncomingCallCoordinator.onCallMediaConnected(activity.getApplicationContext());
        } catch (Throwable e) {
            Log.w(TAG_WV, "onWebViewCallConnected failed", e);
        }
    }

    /** Speaker route change reported by the WebView console. */
    public static void onWebViewCallRoute(boolean speakerOn) {
        WeakReference<MainActivity> ref = sInstance;
        MainActivity activity = ref != null ? ref.get() : null;
        if (activity == null) {
            return;
        }
        try {
            // Restarts the audio route with the reported speaker state and starts the call session
            // with the same flag.
            CallAudioController.start(activity.getApplicationContext(), speakerOn);
            IncomingCallCoordinator.startCallSession(activity.getApplicationContext(), speakerOn, false);
        } catch (Throwable e) {
            Log.w(TAG_WV, "onWebViewCallRoute failed", e);
        }
    }

    /** WebView reported the call ENDED — tear down native call state. */
    public static void onWebViewCallEnded() {
        WeakReference<MainActivity> ref = sInstance;
        MainActivity activity = ref != null ? ref.get() : null;
        if (activity == null) {
            return;
        }
        // Clears the guard's active-call state before audio and session teardown. Each teardown
        // step has its own try, so one failure does not skip the rest or the window reset at the
        // end.
        CallStateGuard.clearAllActive();
        CallStateGuard.setNativeIncomingUiActive(activity.getApplicationContext(), false);
        try {
            CallAudioController.stop(activity.getApplicationContext());
        } catch (Throwable e) {
            Log.w(TAG_WV, "CallAudioController.stop on WebView end failed", e);
        }
        try {
            IncomingCallCoordinator.endCallSession();
        } catch (Throwable e) {
            Log.w(TAG_WV, "endCallSession on WebView end failed", e);
        }
        activity.handleNativeCallEnded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate because BridgeActivity builds the Capacitor
        // bridge there, and plugins registered later are not part of it.
        registerPlugin(CallAudioPlugin.class);
        registerPlugin(SystemRingtonePlugin.class);
        registerPlugin(DevicePermissionsPlugin.class);
        registerPlugin(CallActionPlugin.class);
        registerPlugin(SystemBarsPlugin.class);
        registerPlugin(MediaCachePlugin.class);

        // The light launch theme is set before the splash is installed and before super.onCreate,
        // so the first window matches the stored theme. A dark stored theme keeps the manifest
        // default.
        if (readPersistedLight()) {
            setTheme(R.style.AppTheme_NoActionBarLaunchLight);
        }

        SplashScreen splash = SplashScreen.installSplashScreen(this);
        // The splash stays while contentReady is false. Only revealContent sets it to true.
        splash.setKeepOnScreenCondition(() -> !contentReady);

        // Read before super.onCreate so the splash timing includes bridge creation.
        launchStartedElapsedMs = SystemClock.elapsedRealtime();
        super.onCreate(savedInstanceState);
        sInstance = new WeakReference<>(this);
        AppVisibility.setActivityCreated(true);
        AppVisibility.setActivityTaskId(getTaskId());

        // Pushes the FCM token to the page and the server on every creation, and again in
        // onResume.
        syncFcmTokenToJs();
        applySystemBarsTheme(readPersistedLight());
        // Guarantees the splash is removed after 8 seconds even if the page never reports ready.
        scheduleSplashWatchdog(8_000L);
        scheduleForceDarkFix();
        // Each of these setup methods needs the bridge WebView, so they are posted and each
        // retries until it exists. setupWebViewResilience also starts the first real page load
        // through tryDirectChatLaunch.
        new Handler(Looper.getMainLooper()).post(this::disableWebViewForceDark);
        new Handler(Looper.getMainLooper()).post(this::setupWebViewResilience);
        new Handler(Looper.getMainLooper()).post(this::setupLaunchTimingConsoleBridge);
        new Handler(Looper.getMainLooper()).post(this::setupSafeAreaInsets);
        new Handler(Looper.getMainLooper()).post(this::attachCod1NativeBridge);
        // Back presses are routed to the page before the WebView history is used.
        registerHardwareBackHandler();

        createNotificationChannels();
        // Window lock-screen flags are set from the launch intent before handleCallIntent marks an
        // answer and dispatches it to the page.
        applyCallLockModeFromIntent(getIntent());
        handleCallIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent() so later reads see this intent and not the one that created the
        // activity.
        setIntent(intent);
        applyCallLockModeFromIntent(intent);
        handleCallIntent(intent);
        // Clearing the dispatched id lets a new notification for the same room open it again,
        // since openRoomInWebViewOnce would otherwise report it as already done.
        if (CallActionPlugin.getPendingOpenRoomId() != null) {
            lastOpenRoomDispatchId = null;
            schedulePendingOpenRoomDispatch();
        }
        // A new intent while the splash is still up re-arms or forces the reveal.
        recoverStuckSplash("onNewIntent");
    }

    /**
     * Opens the room stored by CallActionPlugin, if any. It is started from new intents and from
     * chat page loads.
     */
    private void schedulePendingOpenRoomDispatch() {
        String roomId = CallActionPlugin.getPendingOpenRoomId();
        if (roomId == null) {
            return;
        }
        openRoomInWebViewWithRetry(roomId, 0);
    }

    private void openRoomInWebViewWithRetry(String roomId, int attempt) {
        // Only digits are accepted because the id is placed in JavaScript source as a quoted
        // literal.
        if (roomId == null || !roomId.matches("\\d+")) {
            return;
        }
        // Attempts 0 to 80 make 81 tries. At 120 ms per wait that is about 10 seconds before
        // giving up.
        if (attempt > 80) {
            Log.w(TAG_WV, "Giving up openRoom retries for: " + roomId);
            return;
        }

        Bridge bridge = getBridge();
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView == null) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> openRoomInWebViewWithRetry(roomId, attempt + 1), 120);
            return;
        }

        String currentUrl = webView.getUrl() != null ? webView.getUrl() : "";
        // Waits until the WebView is on the chat page; login or offline pages keep the retry
        // going.
        if (!currentUrl.contains("chat.example/chat")) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> openRoomInWebViewWithRetry(roomId, attempt + 1), 120);
            return;
        }

        // On success the room id is recorded and the pending room in CallActionPlugin is cleared.
        // Any other result ('pending' or 'err') retries after 150 ms.
        openRoomInWebViewOnce(roomId, success -> {
            if (success) {
                lastOpenRoomDispatchId = roomId;
                CallActionPlugin.clearPendingOpenRoomStatic();
                Log.d(TAG_WV, "Opened room from notification: " + roomId);
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> openRoomInWebViewWithRetry(roomId, attempt + 1), 150);
            }
        });
    }

    private interface OpenRoomCallback {
        void onResult(boolean success);
    }

    private void openRoomInWebViewOnce(String roomId, OpenRoomCallback callback) {
        if (roomId == null || !roomId.matches("\\d+")) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        // A repeat for the room already opened counts as success without running the script,
        // because both onPageCommitVisible and onPageFinished can start a dispatch for the same
        // load.
        if (roomId.equals(lastOpenRoomDispatchId)) {
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }

        Bridge bridge = getBridge();
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        // The script returns 'pending' until ChatApp.openRoom exists and __cod1AppReady is set. It
        // prefers ChatCapacitor.openRoomFromPush and clears the pending room on the page side
        // through Cod1Native.
        String js = "(function(){try{"
                + "var id='" + roomId + "';"
                + "if(!window.ChatApp||!window.ChatApp.openRoom)return'pending';"
                + "if(!window.__cod1AppReady)return'pending';"
                + "if(window.ChatCapacitor&&typeof window.ChatCapacitor.openRoomFromPush==='function'){"
                + "window.ChatCapacitor.openRoomFromPush({room_id:id});"
                + "}else{"
                + "window.ChatApp.openRoom(parseInt(id,10));"
                + "}"
                + "if(window.Cod1Native&&window.Cod1Native.clearPendingOpenRoom){"
                + "window.Cod1Native.clearPendingOpenRoom();"
                + "}"
                + "return'ok';"
                + "}catch(e){return'err';}})()";
        webView.post(() -> webView.evaluateJavascript(js, value -> {
            // evaluateJavascript returns the result as JSON, so 'ok' arrives quoted. A contains
            // check matches it and treats 'pending' and 'err' as failure.
            boolean ok = value != null && value.contains("ok");
            if (callback != null) {
                callback.onResult(ok);
            }
        }));
    }

    private void openRoomInWebView(String roomId) {
        openRoomInWebViewWithRetry(roomId, 0);
    }

    private void attachCod1NativeBridge() {
        if (cod1NativeBridgeAttached) {
            return;
        }
        Bridge bridge = getBridge();
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView == null) {
            new Handler(Looper.getMainLooper()).postDelayed(this::attachCod1NativeBridge, 100);
            return;
        }
        // Exposed as window.Cod1Native, the name the page and the injected scripts here call. An
        // interface added this way is visible to pages loaded after the call.
        webView.addJavascriptInterface(new Cod1NativeBridge(this), "Cod1Native");
        cod1NativeBridgeAttached = true;
        Log.d(TAG_WV, "Cod1Native JS bridge attached");
    }

    private void abortPresignedUpload(String sid) {
        // The session is removed first, so later chunk calls for the same id get err:no-session.
        // Errors on close are ignored and the connection is always disconnected.
        PresignedUploadSession s = presignedUploads.remove(sid);
        if (s == null) {
            return;
        }
        try {
            if (s.out != null) {
                s.out.close();
            }
        } catch (Exception ignored) {
        }
        if (s.conn != null) {
            s.conn.disconnect();
        }
    }

    /**
     * Double-checked lazy creation on a volatile field, because several JavaScript interface calls
     * can reach this at the same time.
     */
    private MediaGallery mediaGallery() {
        if (mediaGallery == null) {
            synchronized (this) {
                if (mediaGallery == null) {
                    mediaGallery = new MediaGallery(getApplicationContext());
                }
            }
        }
        return mediaGallery;
    }

    /**
     * Returns 'granted', 'partial' or 'denied' for the page. On API 34 and up, images plus video
     * give 'granted', user-selected access alone gives 'partial', and anything else gives
     * 'denied'. API 33 needs both media permissions, and older versions check
     * READ_EXTERNAL_STORAGE.
     */
    String mediaPermissionStatus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (granted(Manifest.permission.READ_MEDIA_IMAGES) && granted(Manifest.permission.READ_MEDIA_VIDEO)) {
                    return "granted";
                }
                if (granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) {
                    return "partial";
                }
                return "denied";
            }
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                return granted(Manifest.permission.READ_MEDIA_IMAGES) && granted(Manifest.permission.READ_MEDIA_VIDEO)
                        ? "granted"
                        : "denied";
            }
            return granted(Manifest.permission.READ_EXTERNAL_STORAGE) ? "granted" : "denied";
        } catch (Exception e) {
            return "denied";
        }
    }

    private boolean granted(String p) {
        return ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
    }

    void requestMediaPermission() {
        // Runs on the UI thread because the JavaScript interface calls it from a background
        // thread. If the request throws, the current status is still sent so the page callback
        // fires.
        runOnUiThread(() -> {
            try {
                String[] perms;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    perms = new String[]{
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    };
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                    perms = new String[]{
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO
                    };
                } else {
                    perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                }
                ActivityCompat.requestPermissions(this, perms, REQ_MEDIA_PERMISSION);
            } catch (Exception e) {
                Log.w(TAG_WV, "requestMediaPermission failed", e);
                dispatchMediaPermissionResult();
            }
        });
    }

    /**
     * Android 13+ notification permission: ask while the system still shows the dialog,
     * otherwise open the app notification settings once per session.
     */
    void requestPostNotificationsPermission() {
        // Below API 33 there is no runtime notification permission, so the flow goes straight to
        // the battery prompt. The same happens when the permission is already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            maybeRequestBatteryExemption();
            return;
        }
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            maybeRequestBatteryExemption();
            return;
        }
        // When the system says a rationale should be shown, the dialog can still be displayed, so
        // it is requested again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_POST_NOTIFICATIONS);
            return;
        }
        // shouldShowRequestPermissionRationale is false both before the first request and after
        // the system stops showing the dialog. The stored flag tells these two cases apart, and it
        // is written before the request.
        if (!capacitorStorage().getBoolean("post_notifications_asked_v1", false)) {
            capacitorStorage().edit()
                    .putBoolean("post_notifications_asked_v1", true)
                    .apply();
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_POST_NOTIFICATIONS);
            return;
        }
        // Already asked and no rationale: the dialog will not show again, open settings instead.
        if (!notificationSettingsOpenedThisSession) {
            notificationSettingsOpenedThisSession = true;
            openAppNotificationSettings();
        }
    }

    private void openAppNotificationSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(i);
        } catch (Exception e) {
            Log.w(TAG_WV, "openAppNotificationSettings failed", e);
        }
    }

    /**
     * One-time request to exempt the app from battery optimization.
     */
    private void maybeRequestBatteryExemption() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Nothing happens when the app is already exempt or PowerManager is unavailable.
            if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) {
                return;
            }
            // Asked at most once per install. The flag is saved before startActivity, so a failed
            // launch is not retried either.
            if (capacitorStorage().getBoolean("battery_opt_asked_v1", false)) {
                return;
            }
            capacitorStorage().edit()
                    .putBoolean("battery_opt_asked_v1", true)
                    .apply();
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The exemption screen needs the package: URI of this app.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            Log.i(TAG_WV, "Requested battery optimization exemption (Doze/cold-call fix)");
        } catch (Exception e) {
            Log.w(TAG_WV, "maybeRequestBatteryExemption failed", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super is called first so Capacitor's permission handling still receives the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_MEDIA_PERMISSION) {
            dispatchMediaPermissionResult();
            return;
        }
        if (requestCode == REQ_POST_NOTIFICATIONS) {
            // An empty grantResults, which happens when the request is interrupted, counts as
            // denied.
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Log.i(TAG_WV, "POST_NOTIFICATIONS result: " + (granted ? "granted" : "denied"));
            // Denied without rationale: the system will not show the dialog again, open settings.
            if (!granted
                    && !ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.POST_NOTIFICATIONS)
                    && !notificationSettingsOpenedThisSession) {
                notificationSettingsOpenedThisSession = true;
                openAppNotificationSettings();
                return;
            }
            // The battery prompt runs 400 ms later, so it opens after the permission dialog has
            // closed. It is skipped only when this branch has just opened the settings screen.
            mainHandler.postDelayed(this::maybeRequestBatteryExemption, 400L);
        }
    }

    private void dispatchMediaPermissionResult() {
        // The status is read again from the system rather than from grantResults, so a partial
        // grant on API 34 is reported as 'partial'.
        final String status = mediaPermissionStatus();
        Bridge b = getBridge();
        final WebView wv = b != null ? b.getWebView() : null;
        if (wv == null) {
            return;
        }
        // The status is one of three fixed words, so placing it in the quoted JavaScript literal
        // is well formed.
        String js = "(function(){try{if(window.__cod1OnMediaPermission)window.__cod1OnMediaPermission('"
                + status + "');}catch(e){}})()";
        wv.post(() -> wv.evaluateJavascript(js, null));
    }

    private void registerHardwareBackHandler() {
        // An always-enabled callback replaces the default back behaviour, so back presses never
        // finish the activity directly.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                dispatchHardwareBackToJs();
            }
        });
    }

    /**
     * JS decides: "1" = handled in the page, "2" = leave to home; anything else uses WebView history.
     * moveTaskToBack(true) sends the app to the background instead of finishing the Activity.
     */
    private void dispatchHardwareBackToJs() {
        Bridge bridge = getBridge();
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView == null) {
            moveTaskToBack(true);
            return;
        }
        // The page answers 1 when it handled back, 2 to leave, and 0 to use the WebView history.
        // It tries ChatCapacitor.handleBackButton first, then switching to the chats tab, then
        // closing an open chat. Any exception or unhandled case returns 2.
        String js =
                "(function(){try{"
                + "if(window.ChatCapacitor&&typeof window.ChatCapacitor.handleBackButton==='function'){"
                + "var r=window.ChatCapacitor.handleBackButton();"
                + "return (r===2)?2:(r===1?1:0);"
                + "}"
                + "if(window.ChatApp&&window.ChatApp.currentTab&&window.ChatApp.currentTab!=='chats'&&window.ChatApp.switchTab){"
                + "window.ChatApp.switchTab('chats');return 1;"
                + "}"
                + "if(window.ChatApp&&window.ChatUI){"
                + "var open=(window.ChatUI.isChatOpen&&window.ChatUI.isChatOpen())||window.ChatApp.roomId||document.documentElement.classList.contains('cod1-chat-open');"
                + "if(open&&window.ChatApp.showChatsList){window.ChatApp.showChatsList();return 1;}"
                + "}"
                + "}catch(e){console.error('hardwareBack',e);}return 2;"
                + "})()";
        webView.evaluateJavascript(js, result -> {
            // The number comes back as JSON text, for example "1". Quotes are stripped in case a
            // string is returned, and null or empty becomes "2".
            String cmd = result != null ? result.replace("\"", "").trim() : "2";
            if ("null".equals(cmd) || cmd.isEmpty()) {
                cmd = "2";
            }
            if ("1".equals(cmd)) {
                return;
            }
            boolean exit = "2".equals(cmd);
            // "2" sends the task to the background. Anything other than "1" or "2" goes back in
            // WebView history when possible, otherwise the task is sent to the background too.
            runOnUiThread(() -> {
                if (exit) {
                    moveTaskToBack(true);
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    moveTaskToBack(true);
                }
            });
        });
    }

    public void downloadApkUpdate(String apkUrl) {
        final String url;
        // A null or blank URL falls back to the fixed download address. Other URLs are only
        // trimmed.
        if (apkUrl == null || apkUrl.trim().isEmpty()) {
            url = "https://chat.example/download/app.apk";
        } else {
            url = apkUrl.trim();
        }
        // The flag is checked and set on the calling thread and cleared on the UI thread when the
        // worker finishes.
        if (apkDownloadRunning) {
            Toast.makeText(this, "Загрузка уже идёт…", Toast.LENGTH_SHORT).show();
            return;
        }
        apkDownloadRunning = true;
        Toast.makeText(this, "Загрузка обновления…", Toast.LENGTH_SHORT).show();
        // Network and disk work runs on a new thread. Results reach the page through evalJsSafe
        // and the UI through runOnUiThread.
        new Thread(() -> {
            File outFile = null;
            try {
                File cacheDir = new File(getCacheDir(), "updates");
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    throw new java.io.IOException("cache dir");
                }
                // One fixed file name in the cache directory, deleted before each download, so
                // only the latest download is ever kept.
                outFile = new File(cacheDir, "cod1-messenger-update.apk");
                if (outFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    outFile.delete();
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(180000);
                conn.setInstanceFollowRedirects(true);
                // Redirects are followed, so only status 400 and above count as failure here.
                int status = conn.getResponseCode();
                if (status >= 400) {
                    conn.disconnect();
                    throw new java.io.IOException("HTTP " + status);
                }
                // getContentLengthLong is -1 when the length is unknown. Progress and the size
                // check then only run when a length was given.
                long total = conn.getContentLengthLong();
                try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(outFile)) {
                    byte[] buf = new byte[16384];
                    long done = 0;
                    int lastPct = -1;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            // The percentage is sent only when it changes. For example, 5,000,000
                            // of 20,000,000 bytes gives 25, reported once, not once per 16 KB
                            // buffer.
                            int pct = (int) ((done * 100L) / total);
                            if (pct != lastPct) {
                                lastPct = pct;
                                notifyApkProgress(pct);
                            }
                        }
                    }
                    // A stream that ends early against a known length fails. A response shorter
                    // than 100,000 bytes fails in every case.
                    if (total > 0 && done != total) {
                        throw new java.io.IOException("size mismatch");
                    }
                    if (done < 100_000) {
                        throw new java.io.IOException("file too small");
                    }
                }
                // Installation is offered only when the archive has this package name and this
                // app's signing certificates.
                if (!isSignedLikeThisApp(outFile)) {
                    throw new java.io.IOException("package signature mismatch");
                }
                final File apk = outFile;
                // On the UI thread the running flag is cleared before the page is told the
                // download is done and before the installer opens.
                runOnUiThread(() -> {
                    apkDownloadRunning = false;
                    notifyApkDone();
                    promptInstallApk(apk);
                });
            } catch (Exception e) {
                Log.e(TAG_WV, "APK download failed", e);
                // A partial or rejected file is deleted so it cannot be installed later.
                final File toDelete = outFile;
                if (toDelete != null && toDelete.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    toDelete.delete();
                }
                runOnUiThread(() -> {
                    apkDownloadRunning = false;
                    notifyApkError();
                    Toast.makeText(this, "Ошибка загрузки. Попробуйте позже.", Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /** Update archive must carry this app's package name and signing certificate. */
    private boolean isSignedLikeThisApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            String path = apkFile.getAbsolutePath();
            Signature[] apkSigners;
            Signature[] ownSigners;
            // On API 28 and up, signing info comes from GET_SIGNING_CERTIFICATES, and the
            // archive's package name must equal this app's.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
                if (archive == null || archive.signingInfo == null
                        || !getPackageName().equals(archive.packageName)) {
                    return false;
                }
                PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (own.signingInfo == null) {
                    return false;
                }
                // For a single signer the archive's whole rotation history is used, so an update
                // signed with a rotated key still matches this app's current signer.
                apkSigners = archive.signingInfo.hasMultipleSigners()
                        ? archive.signingInfo.getApkContentsSigners()
                        : archive.signingInfo.getSigningCertificateHistory();
                ownSigners = own.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
                if (archive == null || !getPackageName().equals(archive.packageName)) {
                    return false;
                }
                PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                apkSigners = archive.signatures;
                ownSigners = own.signatures;
            }
            // Empty or missing signer lists fail the check, so containsAll is never trivially
            // true.
            if (apkSigners == null || ownSigners == null || apkSigners.length == 0 || ownSigners.length == 0) {
                return false;
            }
            // Every signer of the installed app must appear among the archive's signers. For
            // example, an archive with history [A, B] and an app signed by [B] passes, while an
            // app signed by [C] fails.
            Set<Signature> apkSet = new HashSet<>(Arrays.asList(apkSigners));
            return apkSet.containsAll(Arrays.asList(ownSigners));
        } catch (Exception e) {
            Log.w(TAG_WV, "APK signature check failed", e);
            return false;
        }
    }

    /**
     * Does nothing when there is no WebView. Otherwise the script runs on the UI thread and errors
     * are dropped, which suits these fire-and-forget progress callbacks.
     */
    private void evalJsSafe(String js) {
        Bridge bridge = getBridge();
        WebView wv = bridge != null ? bridge.getWebView() : null;
        if (wv == null) {
            return;
        }
        runOnUiThread(() -> {
            try {
                wv.evaluateJavascript(js, null);
            } catch (Exception ignored) {
            }
        });
    }

    private void notifyApkProgress(int percent) {
        // Each callback is guarded by &&, so a page without the ChatCapacitor hooks simply ignores
        // it.
        evalJsSafe("window.ChatCapacitor&&ChatCapacitor._onApkProgress&&ChatCapacitor._onApkProgress(" + percent + ")");
    }

    private void notifyApkDone() {
        evalJsSafe("window.ChatCapacitor&&ChatCapacitor._onApkDone&&ChatCapacitor._onApkDone()");
    }

    private void notifyApkError() {
        evalJsSafe("window.ChatCapacitor&&ChatCapacitor._onApkError&&ChatCapacitor._onApkError()");
    }

    private void promptInstallApk(File apkFile) {
        try {
            // getUriForFile throws when no provider with this authority covers the cache 'updates'
            // directory. That case ends in the catch with an error toast.
            Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
            Toast.makeText(this, "Установите обновление", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(TAG_WV, "promptInstallApk failed", e);
            Toast.makeText(this, "Не удалось открыть установщик", Toast.LENGTH_LONG).show();
        }
    }

    private void applyCallLockModeFromIntent(Intent intent) {
        // An intent counts as an incoming call when its action is ANSWER_CALL or SHOW_CALL, or
        // when its type extra is incoming_call.
        boolean incomingCall = false;
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getStringExtra("type");
            incomingCall = CallForegroundService.ACTION_ANSWER_CALL.equals(action)
                    || CallForegroundService.ACTION_SHOW_CALL.equals(action)
                    || "incoming_call".equals(type);
        }
        // The call is treated as started over the lock screen when the foreground service says so
        // or the intent carries device_locked.
        if (incomingCall && (CallForegroundService.sIncomingOverLockscreen
                || (intent != null && isDeviceLockedExtra(intent)))) {
            startedOverLockscreen = true;
            Log.d(TAG_WV, "applyCallLockModeFromIntent: startedOverLockscreen=true");
        }
        // Any intent that is not a call turns lock-screen mode off. That also sends the task back
        // if a call had started over the lock screen.
        setCallLockscreenMode(incomingCall);
    }

    private boolean isDeviceLockedExtra(Intent intent) {
        // Accepts device_locked as a boolean extra or as the string "true", in any letter case. A
        // string extra read with getBooleanExtra yields the default false, so the string form is
        // checked next.
        if (intent.getBooleanExtra("device_locked", false)) {
            return true;
        }
        return "true".equalsIgnoreCase(intent.getStringExtra("device_locked"));
    }

    /**
     * Shows the window over the lockscreen while incoming-call UI is active; when disabled,
     * clears the flags and returns to the lockscreen if the call started there.
     */
    public void setCallLockscreenMode(boolean enabled) {
        runOnUiThread(() -> {
            try {
                // setShowWhenLocked and setTurnScreenOn exist from API 27. The legacy window flags
                // are still set on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    setShowWhenLocked(enabled);
                    setTurnScreenOn(enabled);
                }
                Window window = getWindow();
                if (enabled) {
                    window.addFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                } else {
                    window.clearFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    Log.d(TAG_WV, "setCallLockscreenMode(false): startedOverLockscreen=" + startedOverLockscreen);
                    returnToLockscreenIfNeeded();
                }
            } catch (Exception e) {
                Log.w(TAG_WV, "setCallLockscreenMode failed", e);
            }
        });
    }

    /**
     * Re-applies lockscreen window flags and asks to dismiss the keyguard when answering a call.
     */
    private void forceCallWindowForeground() {
        runOnUiThread(() -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    setShowWhenLocked(true);
                    setTurnScreenOn(true);
                }
                Window window = getWindow();
                window.addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

                // The keyguard is asked to dismiss only while it is locked, with no callback. The
                // window is already shown over it through the flags above.
                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (km != null && km.isKeyguardLocked()) {
                    km.requestDismissKeyguard(this, null);
                }
                Log.i(TAG_WV, "forceCallWindowForeground applied");
            } catch (Throwable e) {
                Log.w(TAG_WV, "forceCallWindowForeground failed", e);
            }
        });
    }

    private void setCallRendererKeepAlive(boolean keepAlive) {
        try {
            Bridge bridge = getBridge();
            WebView webView = bridge != null ? bridge.getWebView() : null;
            if (webView == null) {
                return;
            }
            // With keepAlive true, the renderer keeps its important priority even when not
            // visible. With false, the priority is waived while the WebView is hidden.
            webView.setRendererPriorityPolicy(
                    WebView.RENDERER_PRIORITY_IMPORTANT,
                    !keepAlive);
            Log.i(TAG_WV, "CallRendererKeepAlive=" + keepAlive);
        } catch (Throwable e) {
            Log.w(TAG_WV, "setRendererPriorityPolicy failed", e);
        }
    }

    private void handleNativeCallEnded() {
        runOnUiThread(() -> {
            try {
                // The renderer priority is released first, then the lock-screen flags are cleared,
                // then the task goes back to the lock screen if the call started there.
                setCallRendererKeepAlive(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    setShowWhenLocked(false);
                    setTurnScreenOn(false);
                }
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                Log.d(TAG_WV, "handleNativeCallEnded: startedOverLockscreen=" + startedOverLockscreen);
                returnToLockscreenIfNeeded();
            } catch (Exception e) {
                Log.w(TAG_WV, "handleNativeCallEnded failed", e);
            }
        });
    }

    /**
     * When the call was accepted over the keyguard, drop back to the lock screen after hang-up/reject.
     */
    private void returnToLockscreenIfNeeded() {
        if (!startedOverLockscreen) {
            return;
        }
        // The flag is cleared before moving, so a second end notification does nothing.
        // moveTaskToBack(true) works even when this is not the root activity.
        startedOverLockscreen = false;
        boolean moved = moveTaskToBack(true);
        Log.d(TAG_WV, "returnToLockscreenIfNeeded: moveTaskToBack -> " + moved);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG_WV, "lifecycle onResume");
        // AppVisibility records that the activity is visible and the current task id.
        AppVisibility.setActivityVisible(true);
        AppVisibility.setActivityTaskId(getTaskId());

        // On resume the dark-mode overrides, insets and bar colours are applied again, and a
        // splash that is still up is checked.
        scheduleForceDarkFix();
        reassertSystemWindowInsets();
        applySystemBarsTheme(readPersistedLight());
        recoverStuckSplash("onResume");

        syncFcmTokenToJs();
    }

    @Override
    public void onStop() {
        Log.i(TAG_WV, "lifecycle onStop (window hidden — WebView may freeze on MIUI)");
        super.onStop();
    }

    /** Pushes the current FCM token to the Capacitor push plugin and the server. */
    private void syncFcmTokenToJs() {
        // getToken runs asynchronously. A failed task or a blank token stops here without
        // contacting the page or the server.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w(TAG_WV, "FCM getToken failed", task.getException());
                return;
            }
            String token = task.getResult();
            if (token == null || token.trim().isEmpty()) {
                return;
            }
            try {
                // Hands the token to the Capacitor push plugin so page listeners receive it, even
                // if the plugin's own registration did not happen in this session.
                PushNotificationsPlugin.onNewToken(token);
                Log.d(TAG_WV, "FCM token synced to Capacitor JS");
            } catch (Exception e) {
                Log.w(TAG_WV, "FCM onNewToken bridge failed", e);
            }
            // The server save runs even if the plugin call throws.
            saveFcmTokenToServerNative(token);
        });
    }

    /** Posts the FCM token to the server with the WebView session cookie. */
    private void saveFcmTokenToServerNative(String token) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://chat.example/components/system/communication_room/ajax/ajax.php?action=save_fcm_token");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("User-Agent", "COD1Messenger-Android");
                // Sends the WebView's cookies for the chat site so the server can link the token
                // to the logged-in session. Without cookies the request is still sent.
                String cookie = CookieManager.getInstance().getCookie("https://chat.example");
                if (cookie != null && !cookie.isEmpty()) {
                    conn.setRequestProperty("Cookie", cookie);
                }
                // Form-encoded body with the URL-encoded token and a fixed platform=android field.
                String body = "token=" + URLEncoder.encode(token, StandardCharsets.UTF_8.name())
                        + "&platform=android";
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // The status code is only logged, and there is no retry on failure.
                int code = conn.getResponseCode();
                Log.d(TAG_WV, "save_fcm_token native HTTP " + code);
            } catch (Exception e) {
                Log.w(TAG_WV, "saveFcmTokenToServerNative failed", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Re-applies system window insets and safe-area CSS on resume.
     */
    private void reassertSystemWindowInsets() {
        runOnUiThread(() -> {
            try {
                Window window = getWindow();
                // Content is kept below the system bars and layout-behind flags are cleared, then
                // insets are requested again so the scrims and the CSS follow.
                WindowCompat.setDecorFitsSystemWindows(window, true);

                disableStatusBarOverlay(window);

                View decor = window.getDecorView();
                ViewCompat.requestApplyInsets(decor);

                Bridge bridge = getBridge();
                if (bridge != null && bridge.getWebView() != null) {
                    WebView wv = bridge.getWebView();
                    wv.setPadding(0, 0, 0, 0);
                    scheduleSafeAreaInjection(wv);
                }
            } catch (Exception e) {
                Log.w(TAG_WV, "reassertSystemWindowInsets failed", e);
            }
        });
    }

    private void scheduleSplashWatchdog(long delayMs) {
        // Once the content is revealed a watchdog is pointless. Otherwise any previous watchdog is
        // removed so only the newest deadline applies.
        if (contentReady) {
            return;
        }
        if (splashWatchdogRunnable != null) {
            mainHandler.removeCallbacks(splashWatchdogRunnable);
        }
        splashWatchdogRunnable = () -> {
            if (!contentReady) {
                Log.w(TAG_WV, "Splash watchdog → revealContent");
                revealContent();
            }
        };
        // A negative delay becomes zero and the watchdog fires on the next loop.
        mainHandler.postDelayed(splashWatchdogRunnable, Math.max(0L, delayMs));
    }

    /**
     * Safety net when splash is still up on resume/new intent: reveal if it has been up for 8s,
     * otherwise re-arm the watchdog and keep polling the page.
     */
    private void recoverStuckSplash(String reason) {
        if (contentReady) {
            return;
        }
        // When no start time is recorded, one is taken now, a full 8-second watchdog is armed and
        // DOM polling starts.
        if (launchStartedElapsedMs <= 0L) {
            launchStartedElapsedMs = SystemClock.elapsedRealtime();
            scheduleSplashWatchdog(8_000L);
            Bridge bridge = getBridge();
            WebView webView = bridge != null ? bridge.getWebView() : null;
            if (webView != null) {
                awaitChatListThenReveal(webView, 0);
            }
            return;
        }

        // For example, 3,000 ms after launch the watchdog is re-armed for the remaining 5,000 ms.
        // At 8,000 ms or more the content is revealed at once.
        long elapsed = SystemClock.elapsedRealtime() - launchStartedElapsedMs;
        if (elapsed >= 8_000L) {
            Log.w(TAG_WV, reason + " stuck splash " + elapsed + "ms → revealContent");
            revealContent();
            return;
        }

        scheduleSplashWatchdog(8_000L - elapsed);
        Bridge bridge = getBridge();
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView != null) {
            awaitChatListThenReveal(webView, 0);
        }
    }

    /** Whether the splash has been dismissed. */
    public static boolean isContentReady() {
        // Static mirror of contentReady, so code without the activity instance can ask whether the
        // splash is gone.
        return contentReadyGlobal;
    }

    /** Called from JS when theme changes; persists it and recolors the system bars. */
    public void applyThemeFromJs(String theme) {
        // Any value other than "light" is saved and applied as dark.
        boolean light = "light".equals(theme);
        try {
            capacitorStorage().edit().putString("theme", light ? "light" : "dark").apply();
        } catch (Exception e) {
            Log.w(TAG_WV, "applyThemeFromJs persist failed", e);
        }
        // Posted to the UI thread because the JavaScript interface calls this from a background
        // thread.
        runOnUiThread(() -> {
            applySystemBarsTheme(light);
            Bridge bridge = getBridge();
            WebView wv = bridge != null ? bridge.getWebView() : null;
            if (wv != null) {
                scheduleSafeAreaInjection(wv);
            }
        });
    }

    /** Early readiness signal from JS. */
    void signalUiReadyFromJs() {
        if (contentReady) {
            return;
        }
        // While answering a call the page's early ready signal is ignored, and the splash stays
        // until polling sees the call surface.
        if (launchingForAnswer) {
            Log.d(TAG_WV, "signalUiReadyFromJs ignored (answer launch — wait for call surface)");
            return;
        }
        Log.d(TAG_WV, "signalUiReadyFromJs → revealContent");
        revealContent();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(TAG_WV, "lifecycle onWindowFocusChanged hasFocus=" + hasFocus);
        // On gaining focus the bar colours are applied again, since system dialogs or the keyguard
        // can leave other colours behind.
        if (hasFocus) {
            applySystemBarsTheme(readPersistedLight());
        }
    }

    private void revealContent() {
        // Idempotent: once revealed, later calls from polling, the watchdog or errors do nothing.
        if (contentReady) {
            return;
        }
        if (splashWatchdogRunnable != null) {
            mainHandler.removeCallbacks(splashWatchdogRunnable);
            splashWatchdogRunnable = null;
        }
        // This flips the splash keep-on-screen condition. contentReadyGlobal mirrors it and
        // launchingForAnswer is cleared with it.
        contentReady = true;
        contentReadyGlobal = true;
        launchingForAnswer = false;
        long elapsed = SystemClock.elapsedRealtime() - launchStartedElapsedMs;
        Log.i(TAG_WV, "LaunchTiming T1_splashHidden_ms=" + elapsed);
        applySystemBarsTheme(readPersistedLight());
        // One theme pass now and one 200 ms later, because bar colours can change again right
        // after the splash animation.
        applySystemBarsThemeAfterReveal();
        Bridge bridge = getBridge();
        WebView wv = bridge != null ? bridge.getWebView() : null;
        if (wv != null) {
            scheduleSafeAreaInjection(wv);
        }
    }

    private boolean hasPendingDeepLink() {
        try {
            // Any exception counts as no pending deep link.
            return CallActionPlugin.getPendingOpenRoomId() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keep native splash until the chat list is visible.
     * With pending deep-link or answer launch: wait for the room or call UI, with a longer timeout.
     */
    private void awaitChatListThenReveal(WebView webView, int attempt) {
        if (contentReady) {
            chatReadyWatching = false;
            return;
        }
        // Only the first invocation of a chain is deduplicated; retry attempts always pass.
        if (attempt == 0) {
            if (chatReadyWatching) {
                return;
            }
            chatReadyWatching = true;
        }
        // answerLaunch is read once per attempt. With a pending room or an answer launch the limit
        // is 90 retries instead of 25.
        final boolean answerLaunch = launchingForAnswer;
        final boolean expectsRoom = hasPendingDeepLink() || answerLaunch;
        final int maxRetries = expectsRoom ? 90 : 25;
        // The page counts as ready when the call container is visible for an answer launch, or
        // when a chat is open and its messages container is no longer preparing. Otherwise it
        // counts as ready when the chat list has items or an empty state, or when __cod1AppReady
        // is set. For an answer launch the call check is the only path until attempt 45, after
        // which the normal checks apply.
        final String js = "(function(){try{"
                + "var answerLaunch=" + (answerLaunch ? "true" : "false") + ";"
                + "var att=" + attempt + ",grace=45;"
                // Answer launch: ready once the call container is visible; after the grace period fall through.
                + "if(answerLaunch){"
                + "var vc=document.getElementById('video-container');"
                + "var cs=vc?vc.getAttribute('data-call-state'):'';"
                + "if(vc&&cs&&cs!=='IDLE'&&!vc.classList.contains('hidden'))return'ready';"
                + "if(att<grace)return'loading';"
                + "}"
                + "var deep='';"
                + "try{if(window.Cod1Native&&window.Cod1Native.getPendingOpenRoom){deep=window.Cod1Native.getPendingOpenRoom()||'';}}catch(e){}"
                + "if(!deep){deep=new URLSearchParams(location.search).get('room_id')||'';}"
                + "if(!deep&&window.ChatApp&&window.ChatApp.roomId){deep=String(window.ChatApp.roomId);}"
                + "var cw=document.querySelector('.chat-window');"
                + "var chatOpen=cw&&cw.style.display!=='none';"
                + "if(deep){"
                + "if(!chatOpen)return'loading';"
                + "var mc=document.getElementById('messagesContainer');"
                + "if(mc&&!mc.classList.contains('messages-container--preparing'))return'ready';"
                + "return'loading';"
                + "}"
                + "if(chatOpen){"
                + "var mc2=document.getElementById('messagesContainer');"
                + "if(mc2&&!mc2.classList.contains('messages-container--preparing'))return'ready';"
                + "return'loading';"
                + "}"
                + "var l=document.getElementById('chatsList');"
                + "if(l&&(l.querySelector('.chat-item')||l.querySelector('.empty-state')))return'ready';"
                + "if(window.__cod1AppReady)return'ready';"
                + "return'loading';"
                + "}catch(e){return'err';}})()";
        try {
            webView.evaluateJavascript(js, value -> {
                // The JSON-quoted result contains ready only in the ready case. 'loading' and
                // 'err' keep the polling going.
                if (value != null && value.contains("ready")) {
                    chatReadyWatching = false;
                    revealContent();
                    return;
                }
                // Without a pending room, the reveal happens after 25 retries of 80 ms, about 2
                // seconds. With one, 25 retries of 80 ms plus 65 of 200 ms give about 15 seconds.
                if (attempt >= maxRetries) {
                    chatReadyWatching = false;
                    Log.w(TAG_WV, "awaitChatListThenReveal timeout → revealContent");
                    revealContent();
                    return;
                }
                // For answer launches, attempts 0 to 24 wait 80 ms and 25 to 44 wait 200 ms, so
                // the call-only check lasts about 6 seconds before the normal checks apply.
                long delay = expectsRoom && attempt >= 25 ? 200L : 80L;
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> awaitChatListThenReveal(webView, attempt + 1), delay);
            });
        } catch (Exception e) {
            // If evaluateJavascript itself throws, the content is revealed at once so the splash
            // cannot stay forever.
            chatReadyWatching = false;
            revealContent();
        }
    }

    private SharedPreferences capacitorStorage() {
        return getSharedPreferences(CAPACITOR_PREFS, Context.MODE_PRIVATE);
    }

    private boolean readPersistedLight() {
        try {
            // A missing value or a read error means dark.
            String theme = capacitorStorage().getString("theme", "dark");
            return "light".equals(theme);
        } catch (Exception ignored) {
            return false;
        }
    }

    private String readPersistedAuthToken() {
        try {
            // Returns an empty string rather than null, so callers only need the emptiness check.
            String tok = capacitorStorage().getString(AUTH_TOKEN_KEY, "");
            return tok != null ? tok.trim() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private boolean isAuthTokenValid(String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }
        try {
            // The token is Base64 text that decodes to dot-separated fields. The second field is a
            // Unix time in seconds.
            byte[] decoded = Base64.decode(token, Base64.DEFAULT);
            String cookie = new String(decoded, StandardCharsets.UTF_8);
            String[] parts = cookie.split("\\.");
            if (parts.length < 3) {
                return false;
            }
            long ts = Long.parseLong(parts[1]);
            // With four or more fields the third is the maximum age in seconds, otherwise 86400.
            // For example, ts=1000 and now=1500 give an age of 500, which is valid under 86400. A
            // negative age, such as a future timestamp, is invalid.
            long maxAge = parts.length >= 4 ? Long.parseLong(parts[2]) : 86400L;
            if (maxAge < 1L) {
                maxAge = 86400L;
            }
            long now = System.currentTimeMillis() / 1000L;
            long age = now - ts;
            return (age >= 0L && age < maxAge);
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean hasCod1SessionCookie() {
        try {
            String cookies = CookieManager.getInstance().getCookie("https://chat.example");
            if (cookies == null || cookies.isEmpty()) {
                return false;
            }
            // Matches the session or auth cookie name followed by either a plain or a URL-encoded
            // equals sign.
            return cookies.contains("PHPSESSID=") || cookies.contains("PHPSESSID%3D")
                    || cookies.contains("cod1_auth=") || cookies.contains("cod1_auth%3D");
        } catch (Exception e) {
            return false;
        }
    }

    private String buildChatUrl(String extraQuery) {
        if (extraQuery != null && extraQuery.matches("\\d+")) {
            return "https://chat.example/chat?room_id=" + extraQuery;
        }
        return SERVER_URL;
    }

    private void postAuthTokenToChat(final WebView webView, String token) {
        try {
            // Form body with a single auth_token field, posted to the chat page. lastMainFrameUrl
            // is set so an offline reload returns to the chat and not to a failed POST.
            byte[] postData = ("auth_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8.name()))
                    .getBytes(StandardCharsets.UTF_8);
            lastMainFrameUrl = SERVER_URL;
            webView.postUrl(SERVER_URL, postData);
        } catch (Exception e) {
            Log.w(TAG_WV, "postAuthTokenToChat failed", e);
            webView.loadUrl(LOGIN_URL);
        }
    }

    private void tryDirectChatLaunch(final WebView webView) {
        if (directLaunchHandled || webView == null) {
            return;
        }
        // The flag is set before anything else, so a re-entrant call cannot start a second
        // navigation.
        directLaunchHandled = true;

        // Cookies, including third-party ones for this WebView, must be accepted before the first
        // request so the session cookie is sent and stored.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        String token = readPersistedAuthToken();
        // Stops whatever the bridge had started loading, so only the navigation chosen below runs.
        webView.stopLoading();

        // Order of choice: an existing session cookie loads the chat directly, then a stored token
        // that has not expired is posted, and otherwise the login page loads.
        if (hasCod1SessionCookie()) {
            Log.i(TAG_WV, "LaunchTiming directLaunch=cookie-first");
            directLaunchStage = LAUNCH_COOKIE;
            lastMainFrameUrl = SERVER_URL;
            webView.loadUrl(SERVER_URL);
            return;
        }
        if (isAuthTokenValid(token)) {
            Log.i(TAG_WV, "LaunchTiming directLaunch=post");
            directLaunchStage = LAUNCH_POST;
            postAuthTokenToChat(webView, token);
            return;
        }
        Log.i(TAG_WV, "LaunchTiming directLaunch=login");
        directLaunchStage = LAUNCH_LOGIN;
        lastMainFrameUrl = LOGIN_URL;
        webView.loadUrl(LOGIN_URL);
    }

    /** One fallback if cookie-only launch landed on login while token may still be valid. */
    private boolean handleDirectLaunchAuthFallback(WebView webView, String loadedUrl) {
        // Only a cookie launch that landed on /login may fall back. Every other stage returns
        // false and the login page is shown as it is.
        if (directLaunchStage != LAUNCH_COOKIE || loadedUrl == null || !loadedUrl.contains("/login")) {
            return false;
        }
        String token = readPersistedAuthToken();
        // An expired token moves the stage to LAUNCH_LOGIN, so later login page loads do not check
        // it again.
        if (!isAuthTokenValid(token)) {
            directLaunchStage = LAUNCH_LOGIN;
            return false;
        }
        Log.i(TAG_WV, "LaunchTiming directLaunch=cookie-fallback-post");
        directLaunchStage = LAUNCH_POST;
        postAuthTokenToChat(webView, token);
        return true;
    }

    /**
     * Native system bar colors, scrims and WebView background for the given theme.
     */
    public void applySystemBarsTheme(final boolean light) {
        runOnUiThread(() -> {
            try {
                Window window = getWindow();
                int barColor = light ? BAR_LIGHT : BAR_DARK;
                int bgColor = light ? BG_LIGHT : BG_DARK;

                Log.d(TAG_WV, "applySystemBarsTheme light=" + light);
                // Applied now, on the next decor frame and 60 ms later, so values overwritten
                // during layout or the splash exit are set again.
                applySystemBarsThemeNow(window, light, barColor, bgColor);

                View decor = window.getDecorView();
                decor.post(() -> applySystemBarsThemeNow(window, light, barColor, bgColor));
                decor.postDelayed(() -> applySystemBarsThemeNow(window, light, barColor, bgColor), 60);
            } catch (Exception e) {
                Log.w(TAG_WV, "applySystemBarsTheme failed", e);
            }
        });
    }

    private void applySystemBarsThemeNow(Window window, boolean light, int barColor, int bgColor) {
        try {
            window.setStatusBarColor(barColor);
            window.setNavigationBarColor(barColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.setNavigationBarDividerColor(barColor);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setNavigationBarContrastEnforced(false);
            }

            // Content is laid out below the system bars, so the WebView never draws under them and
            // the CSS safe-area values can stay at zero.
            WindowCompat.setDecorFitsSystemWindows(window, true);
            disableStatusBarOverlay(window);

            View decor = window.getDecorView();
            // The decor background takes the bar colour so any gap around the WebView matches the
            // bars.
            decor.setBackgroundColor(barColor);

            WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(window, decor);
            if (insets != null) {
                // Dark bar icons are used on the light theme and light icons on the dark theme.
                insets.setAppearanceLightStatusBars(light);
                insets.setAppearanceLightNavigationBars(light);
            }

            ensureSystemBarScrims(window, light ? BAR_LIGHT : BAR_DARK);
            ViewCompat.requestApplyInsets(decor);

            Bridge bridge = getBridge();
            if (bridge != null && bridge.getWebView() != null) {
                WebView wv = bridge.getWebView();
                wv.setBackgroundColor(bgColor);
                wv.setPadding(0, 0, 0, 0);
                // The WebView gets the page background colour and the safe-area CSS is injected
                // again for the new theme.
                scheduleSafeAreaInjection(wv);
            }
        } catch (Exception e) {
            Log.w(TAG_WV, "applySystemBarsThemeNow failed", e);
        }
    }

    private void ensureSystemBarScrims(Window window, int color) {
        try {
            ViewGroup decor = (ViewGroup) window.getDecorView();
            if (decor == null) {
                return;
            }
            // The scrims start with height 0 and take their real heights from the insets in
            // updateSystemBarScrimHeights.
            if (statusBarScrim == null) {
                statusBarScrim = new View(this);
                statusBarScrim.setClickable(false);
                statusBarScrim.setFocusable(false);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP);
                decor.addView(statusBarScrim, lp);
            }
            if (navBarScrim == null) {
                navBarScrim = new View(this);
                navBarScrim.setClickable(false);
                navBarScrim.setFocusable(false);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM);
                decor.addView(navBarScrim, lp);
            }
            statusBarScrim.setBackgroundColor(color);
            navBarScrim.setBackgroundColor(color);
            // Brought to the front on every pass so views added to the decor later do not cover
            // them.
            statusBarScrim.bringToFront();
            navBarScrim.bringToFront();
            updateSystemBarScrimHeights(decor);
        } catch (Exception e) {
            Log.w(TAG_WV, "ensureSystemBarScrims failed", e);
        }
    }

    private void updateSystemBarScrimHeights(View decor) {
        try {
            if (statusBarScrim == null && navBarScrim == null) {
                return;
            }
            // Without root insets, for example before the first layout, both heights become 0.
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
            int topPx = 0;
            int bottomPx = 0;
            if (insets != null) {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                topPx = bars.top;
                bottomPx = bars.bottom;
            }
            if (statusBarScrim != null) {
                ViewGroup.LayoutParams lp = statusBarScrim.getLayoutParams();
                // Layout params are set only when the height changes, which avoids a layout pass
                // on every inset event.
                if (lp != null && lp.height != topPx) {
                    lp.height = topPx;
                    statusBarScrim.setLayoutParams(lp);
                }
            }
            if (navBarScrim != null) {
                ViewGroup.LayoutParams lp = navBarScrim.getLayoutParams();
                if (lp != null && lp.height != bottomPx) {
                    lp.height = bottomPx;
                    navBarScrim.setLayoutParams(lp);
                }
            }
        } catch (Exception e) {
            Log.w(TAG_WV, "updateSystemBarScrimHeights failed", e);
        }
    }

    private void disableStatusBarOverlay(Window window) {
        View decor = window.getDecorView();
        // Clear layout-behind-system-bars flags so content stays below the bars.
        int flags = decor.getSystemUiVisibility();
        // These flags would let content extend under the status and navigation bars. Clearing them
        // keeps the layout decided by setDecorFitsSystemWindows(true).
        flags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Sets up decor/WebView colors and an insets listener that re-injects safe-area CSS
     * and resizes the system bar scrims.
     */
    private void setupSafeAreaInsets() {
        Bridge bridge = getBridge();
        if (bridge == null) {
            new Handler(Looper.getMainLooper()).postDelayed(this::setupSafeAreaInsets, 100);
            return;
        }
        WebView webView = bridge.getWebView();
        if (webView == null) {
            new Handler(Looper.getMainLooper()).postDelayed(this::setupSafeAreaInsets, 100);
            return;
        }
        // After the first call only the CSS is injected again, so the insets listener and scrims
        // are not installed twice.
        if (safeAreaInsetsApplied) {
            scheduleSafeAreaInjection(webView);
            return;
        }
        safeAreaInsetsApplied = true;

        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, true);
        disableStatusBarOverlay(window);
        window.getDecorView().setBackgroundColor(readPersistedLight() ? BAR_LIGHT : BAR_DARK);

        webView.setPadding(0, 0, 0, 0);
        webView.setBackgroundColor(readPersistedLight() ? BG_LIGHT : BG_DARK);

        View decor = window.getDecorView();
        // On every inset change the safe-area CSS is injected again and the scrims are resized.
        // The insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(decor, (v, insets) -> {
            Bridge b = getBridge();
            if (b != null && b.getWebView() != null) {
                injectSafeAreaCss(b.getWebView());
            }
            updateSystemBarScrimHeights(v);
            return insets;
        });
        ensureSystemBarScrims(window, readPersistedLight() ? BAR_LIGHT : BAR_DARK);
        ViewCompat.requestApplyInsets(decor);

        scheduleSafeAreaInjection(webView);
        Log.d(TAG_WV, "Safe area CSS injection enabled");
    }

    /**
     * One more theme pass shortly after the splash is revealed.
     */
    private void applySystemBarsThemeAfterReveal() {
        // Runs once per activity instance, 200 ms after the first reveal.
        if (systemBarsRevealFixApplied) {
            return;
        }
        systemBarsRevealFixApplied = true;
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> applySystemBarsTheme(readPersistedLight()), 200);
    }

    /**
     * Status and navigation bar insets in CSS px: {top, bottom}.
     */
    public int[] getSystemBarInsetsCssPx() {
        float density = getResources().getDisplayMetrics().density;
        int statusTopPx = 0;
        int navBottomPx = 0;
        int resourceStatusPx = 0;
        int resourceNavPx = 0;

        try {
            // The platform's status_bar_height and navigation_bar_height dimensions serve as upper
            // bounds and fallbacks for the measured insets.
            int statusResId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusResId > 0) {
                resourceStatusPx = getResources().getDimensionPixelSize(statusResId);
            }
            int navResId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (navResId > 0) {
                resourceNavPx = getResources().getDimensionPixelSize(navResId);
            }

            // From API 30 the insets come from the current window metrics. Earlier versions use
            // the decor's root insets, which are null before the first layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets rootInsets = getWindowManager().getCurrentWindowMetrics().getWindowInsets();
                statusTopPx = rootInsets.getInsets(WindowInsets.Type.statusBars()).top;
                navBottomPx = rootInsets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            } else {
                WindowInsetsCompat root = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
                if (root != null) {
                    statusTopPx = root.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                    navBottomPx = root.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                }
            }
        } catch (Exception e) {
            Log.w(TAG_WV, "getSystemBarInsetsCssPx failed", e);
        }

        // Measured insets larger than the platform dimension are capped. For example, 110 px
        // measured against a 66 px resource gives 66.
        if (resourceStatusPx > 0 && statusTopPx > resourceStatusPx) {
            statusTopPx = resourceStatusPx;
        }
        if (resourceNavPx > 0 && navBottomPx > resourceNavPx) {
            navBottomPx = resourceNavPx;
        }

        // A zero status inset falls back to the resource value, or to 24 dp when there is none, so
        // the top value is never 0.
        if (statusTopPx <= 0) {
            statusTopPx = resourceStatusPx > 0 ? resourceStatusPx : Math.round(24 * density);
        }

        // Pixels are divided by density to give CSS px. For example, 66 px at density 2.75 gives
        // 24. A bottom inset of 0 falls back to the resource navigation bar height.
        int topCss = Math.round(statusTopPx / density);
        int bottomCss = navBottomPx > 0
                ? Math.round(navBottomPx / density)
                : (resourceNavPx > 0 ? Math.round(resourceNavPx / density) : 0);
        return new int[]{ topCss, bottomCss };
    }

    /**
     * Extra top padding in CSS px when the WebView starts above the bottom of the status bar.
     */
    public int getChatHeaderGuardCssPx() {
        float density = getResources().getDisplayMetrics().density;
        int[] insets = getSystemBarInsetsCssPx();
        int minTopPx = Math.round(insets[0] * density);
        Bridge bridge = getBridge();
        WebView wv = bridge != null ? bridge.getWebView() : null;
        if (wv == null || minTopPx <= 0) {
            return 0;
        }
        int[] loc = new int[2];
        wv.getLocationOnScreen(loc);
        int clientTopPx = loc[1];
        // A WebView starting at or below the status bar, with 2 px tolerance, needs no guard. For
        // example, at density 3 with a 24 CSS px status bar, minTopPx is 72, so a WebView at y=0
        // gets 24 and one at y=70 gets 0.
        if (clientTopPx >= minTopPx - 2) {
            return 0;
        }
        return Math.max(0, Math.round((minTopPx - clientTopPx) / density));
    }

    /** Extra bottom padding for input bars when WebView extends under the navigation bar. */
    public int getChatInputGuardCssPx() {
        float density = getResources().getDisplayMetrics().density;
        int[] insets = getSystemBarInsetsCssPx();
        int minBottomPx = insets[1] > 0 ? Math.round(insets[1] * density) : 0;
        if (minBottomPx <= 0) {
            return 0;
        }
        Bridge bridge = getBridge();
        WebView wv = bridge != null ? bridge.getWebView() : null;
        if (wv == null) {
            return 0;
        }
        int[] loc = new int[2];
        wv.getLocationOnScreen(loc);
        int clientBottom = loc[1] + wv.getHeight();
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        // Uses the real display height, bars included, so the limit is the top edge of the
        // navigation bar. For example, with 2400 px height and a 16 CSS px bar at density 3, the
        // limit is 2352 and a WebView ending at 2400 gets 16.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int limitPx = metrics.heightPixels - minBottomPx;
        if (clientBottom <= limitPx + 1) {
            return 0;
        }
        return Math.max(0, Math.round((clientBottom - limitPx) / density));
    }

    private void injectSafeAreaCss(WebView webView) {
        if (webView == null) {
            return;
        }
        boolean light = readPersistedLight();
        String bgHex = light ? "#ffffff" : "#0f1e2b";
        String barHex = light ? "#ffffff" : "#1e2d3b";
        // Writes one style element, found by its id, so repeated injections replace its text
        // instead of adding more. Safe-area variables are forced to 0px because the native layout
        // already keeps the WebView off the bars, and the header, tab and input-bar colours follow
        // the bar colour. The page's edge-guard hook runs afterwards if it exists.
        String js = String.format(java.util.Locale.US,
                "(function(){"
                        + "var shell='%1$s',bar='%2$s',"
                        + "e=document.getElementById('cod1-safe-area')||document.createElement('style');"
                        + "e.id='cod1-safe-area';"
                        + "e.textContent="
                        + "':root{--safe-area-top:0px!important;--safe-area-bottom:0px!important;"
                        + "--surface-header:'+bar+'!important;"
                        + "--surface-tab:'+bar+'!important;"
                        + "--surface-input-bar:'+bar+'!important}'"
                        + "+'html.capacitor-android,html.capacitor-android body{background:'+shell+'!important}';"
                        + "document.documentElement.classList.add('capacitor-android');"
                        + "if(!e.parentNode)document.head.appendChild(e);"
                        + "if(window.ChatCapacitor&&window.ChatCapacitor.scheduleWebViewEdgeGuards){"
                        + "window.ChatCapacitor.scheduleWebViewEdgeGuards();"
                        + "}else if(window.ChatCapacitor&&window.ChatCapacitor._applyWebViewEdgeGuards){"
                        + "window.ChatCapacitor._applyWebViewEdgeGuards();"
                        + "}"
                        + "})();",
                bgHex, barHex);
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    private void scheduleSafeAreaInjection(WebView webView) {
        if (webView == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // Six injections spread over 5 seconds, so a page that replaces its head or styles during
        // startup still ends up with the rule.
        long[] delays = {0, 150, 500, 1500, 3000, 5000};
        for (long delay : delays) {
            handler.postDelayed(() -> injectSafeAreaCss(webView), delay);
        }
    }

    @Override
    public void onPause() {
        AppVisibility.setActivityVisible(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AppVisibility.setActivityCreated(false);
        // Cleared only when it still points to this instance, because a newer activity may already
        // have replaced it.
        if (sInstance != null && sInstance.get() == this) {
            sInstance = null;
        }
        // Uploads the page left unfinished are aborted, so their streams and connections close.
        for (String sid : presignedUploads.keySet()) {
            abortPresignedUpload(sid);
        }
        super.onDestroy();
    }

    private void handleCallIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String callAction = intent.getStringExtra("call_action");
        // An ANSWER_CALL action without a call_action extra is treated as an answer.
        if (callAction == null && CallForegroundService.ACTION_ANSWER_CALL.equals(intent.getAction())) {
            callAction = "answer";
        }
        if ("answer".equals(callAction)) {
            // The foreground service is marked as answered before the plugin and the page are
            // told.
            CallForegroundService.markAnswered(this);
        }
        // Every intent goes to CallActionPlugin, not just answers; it also stores the pending room
        // read by schedulePendingOpenRoomDispatch.
        CallActionPlugin.handleIntent(intent);
        maybeDispatchAnswerToWebView(intent);
    }

    /**
     * For an answer intent: bring the call window forward and deliver the call payload
     * to JS as call_action "answer", retrying until the page is ready.
     */
    private void maybeDispatchAnswerToWebView(Intent intent) {
        String action = intent.getStringExtra("call_action");
        if (action == null && CallForegroundService.ACTION_ANSWER_CALL.equals(intent.getAction())) {
            action = "answer";
        }
        if (!"answer".equals(action)) {
            return;
        }
        // An answer for a call the guard reports as recently ended is dropped, so a late
        // notification tap does not restart it.
        if (CallStateGuard.isRecentlyEnded(intent)) {
            return;
        }
        // Holds the splash until the call surface is visible, and the window is brought over the
        // lock screen before the page is told.
        launchingForAnswer = true;
        forceCallWindowForeground();
        JSONObject payload = new JSONObject();
        try {
            payload.put("call_action", "answer");
            payload.put("type", "incoming_call");
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Every non-null extra is copied as a string, for example an int 5 becomes "5".
                // The fixed call_action and type are set first and are overwritten if the extras
                // carry the same keys.
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value != null) {
                        payload.put(key, String.valueOf(value));
                    }
                }
            }
        } catch (JSONException e) {
            Log.w(TAG_WV, "maybeDispatchAnswerToWebView: json build failed", e);
            return;
        }
        dispatchCallActionToWebViewWithRetry(payload.toString(), 0);
    }

    private void dispatchCallActionToWebViewWithRetry(String callJson, int attempt) {
        // Attempts 0 to 80 at 150 ms each give about 12 seconds for the page to load its call
        // handler.
        if (attempt > 80) {
            Log.w(TAG_WV, "dispatchCallAction: JS not ready after retries, giving up");
            return;
        }
        Bridge bridge = getBridge();
        WebView wv = bridge != null ? bridge.getWebView() : null;
        if (wv == null) {
            mainHandler.postDelayed(() -> dispatchCallActionToWebViewWithRetry(callJson, attempt + 1), 150);
            return;
        }
        // The renderer is kept important for the call on every attempt, including while the page
        // is not ready.
        setCallRendererKeepAlive(true);
        // JSONObject.toString produces a valid object literal, so the payload is passed straight
        // into handleNativeCallAction. The script returns 'pending' until __cod1AppReady and the
        // handler exist.
        String js = "(function(){try{"
                + "if(!window.__cod1AppReady||!window.ChatCapacitor||!window.ChatCapacitor.handleNativeCallAction)"
                + "return'pending';"
                + "window.ChatCapacitor.handleNativeCallAction(" + callJson + ");"
                + "return'ok';"
                + "}catch(e){return'err:'+e;}})()";
        wv.post(() -> wv.evaluateJavascript(js, value -> {
            if (value != null && value.contains("ok")) {
                Log.i(TAG_WV, "dispatchCallAction delivered to JS: answer");
                return;
            }
            mainHandler.postDelayed(() -> dispatchCallActionToWebViewWithRetry(callJson, attempt + 1), 150);
        }));
    }

    private void scheduleForceDarkFix() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Seven passes over 8 seconds, because WebView settings and the download listener may be
        // reset while the bridge starts up.
        long[] delays = {0, 250, 750, 1500, 3000, 5000, 8000};
        for (long delay : delays) {
            handler.postDelayed(this::disableWebViewForceDark, delay);
        }
    }

    private void disableWebViewForceDark() {
        Bridge bridge = getBridge();
        if (bridge == null) return;
        WebView webView = bridge.getWebView();
        if (webView == null) return;

        WebSettings settings = webView.getSettings();
        // Algorithmic darkening is turned off on API 33 and up, and the older FORCE_DARK settings
        // wherever the WebView supports them, so the page keeps its own colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.setAlgorithmicDarkeningAllowed(false);
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            WebSettingsCompat.setForceDarkStrategy(
                    settings, WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        // Uses the bar colour for now. The next applySystemBarsThemeNow pass sets the page
        // background colour.
        webView.setBackgroundColor(readPersistedLight() ? BAR_LIGHT : BAR_DARK);
        // A fixed text zoom keeps the system font size from rescaling the page layout.
        settings.setTextZoom(100);

        // Disk HTTP cache settings.
        WebViewCache.apply(settings);

        // Each pass replaces the listener, so only one is ever active.
        webView.setDownloadListener(new android.webkit.DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // URLs that contain .apk or apk.php go through the in-app update download with
                // signature check, not DownloadManager.
                if (url != null && (url.contains(".apk") || url.contains("apk.php"))) {
                    downloadApkUpdate(url);
                    return;
                }
                try {
                    // Other downloads go to DownloadManager with the WebView's cookies and user
                    // agent, so downloads that need the session still work. The file goes to the
                    // public Downloads folder under a name guessed from the URL and headers.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);
                    
                    String cookies = CookieManager.getInstance().getCookie(url);
                    if (cookies != null && !cookies.isEmpty()) {
                        request.addRequestHeader("cookie", cookies);
                    }
                    if (userAgent != null && !userAgent.isEmpty()) {
                        request.addRequestHeader("User-Agent", userAgent);
                    }
                    
                    request.setDescription("Скачивание обновления COD1 Messenger...");
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
                    
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    
                    Toast.makeText(getApplicationContext(), "Началось скачивание. Проверьте шторку уведомлений.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // If DownloadManager fails, the URL is handed to any app that can view it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            }
        });
    }

    private void setupWebViewResilience() {
        Bridge bridge = getBridge();
        if (bridge == null) {
            new Handler(Looper.getMainLooper()).postDelayed(this::setupWebViewResilience, 300);
            return;
        }
        WebView webView = bridge.getWebView();
        if (webView == null) {
            new Handler(Looper.getMainLooper()).postDelayed(this::setupWebViewResilience, 300);
            return;
        }
        if (webViewClientInstalled) {
            return;
        }
        webViewClientInstalled = true;

        // Extends Capacitor's client and calls super in each override, so the bridge's own page
        // handling stays in place.
        webView.setWebViewClient(new com.getcapacitor.BridgeWebViewClient(bridge) {

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Commit-visible fires before onPageFinished, so readiness polling and the room
                // dispatch start as soon as chat content is drawn. awaitChatListThenReveal removes
                // duplicate chains with chatReadyWatching.
                if (url != null && url.contains("chat.example/chat")) {
                    if (!contentReady) {
                        schedulePendingOpenRoomDispatch();
                        awaitChatListThenReveal(view, 0);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Any successful http(s) page, on any host, gets the safe-area CSS again and ends
                // the offline state.
                if (url != null && url.startsWith("http")) {
                    scheduleSafeAreaInjection(view);
                }
                if (url != null && url.startsWith("http")) {
                    webViewNeedsReload = false;
                    showingOfflinePage = false;
                    // Pages on other hosts do not drive the splash or room logic.
                    if (!url.contains("chat.example")) {
                        return;
                    }
                    // A login page reached from a cookie launch may be replaced once by a token
                    // POST, and that replacement load does the rest.
                    if (url.contains("/login") && handleDirectLaunchAuthFallback(view, url)) {
                        return;
                    }
                    if (url.contains("chat.example/chat")) {
                        schedulePendingOpenRoomDispatch();
                        awaitChatListThenReveal(view, 0);
                    } else {
                        // Pages on the chat site other than /chat, such as login, are shown at
                        // once because there is no chat list to wait for.
                        revealContent();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame errors trigger the offline screen. Failed subresources, or a
                // null request, are left to the page.
                if (request == null || !request.isForMainFrame()) {
                    return;
                }
                String failed = request.getUrl() != null ? request.getUrl().toString() : null;
                if (failed != null && failed.startsWith("file://")) {
                    return;
                }
                if (failed != null) {
                    lastMainFrameUrl = failed;
                }
                Log.w(TAG_WV, "Main-frame load error → show offline screen, auto-reload when network is back");
                webViewNeedsReload = true;
                showOfflinePage(view);
                scheduleWebViewReload(0);
            }
        });

        Log.d(TAG_WV, "WebView resilience client installed");

        // The first real page load starts only after the client is installed, so its callbacks see
        // the first load.
        tryDirectChatLaunch(webView);
    }

    private void setupLaunchTimingConsoleBridge() {
        Bridge bridge = getBridge();
        if (bridge == null) {
            new Handler(Looper.getMainLooper()).postDelayed(this::setupLaunchTimingConsoleBridge, 300);
            return;
        }
        WebView webView = bridge.getWebView();
        if (webView == null) {
            new Handler(Looper.getMainLooper()).postDelayed(this::setupLaunchTimingConsoleBridge, 300);
            return;
        }
        if (launchTimingConsoleInstalled) {
            return;
        }
        // Waits until the bridge has set its own chrome client, because the wrapper forwards to
        // it.
        WebChromeClient existing = webView.getWebChromeClient();
        if (existing == null) {
            new Handler(Looper.getMainLooper()).postDelayed(this::setupLaunchTimingConsoleBridge, 300);
            return;
        }
        // Already wrapped: the flag is just marked so nothing wraps twice.
        if (existing instanceof LaunchTimingWebChromeClient) {
            launchTimingConsoleInstalled = true;
            return;
        }
        launchTimingConsoleInstalled = true;
        webView.setWebChromeClient(new LaunchTimingWebChromeClient(existing));
    }

    /**
     * Wraps the bridge's chrome client to read console messages. Overridden methods forward to it,
     * while methods not overridden here use WebChromeClient's defaults and not the delegate.
     */
    private static final class LaunchTimingWebChromeClient extends WebChromeClient {
        private final WebChromeClient delegate;

        LaunchTimingWebChromeClient(WebChromeClient delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            if (message != null && message.message() != null) {
                String msg = message.message();
                // Launch timing and call-flow messages are copied to logcat.
                if (msg.contains("[LaunchTiming]") || isCallFlowLog(msg)) {
                    Log.i(TAG_WV, msg);
                }
                if (msg.contains("[CallState]") && msg.contains("ENDED")) {
                    MainActivity.onWebViewCallEnded();
                } else if (msg.contains("[CallState]")) {
                    int arrow = msg.indexOf('\u2192');
                    String after = arrow >= 0 ? msg.substring(arrow) : "";
                    if (after.contains("CONNECTED")) {
                        MainActivity.onWebViewCallConnected();
                    }
                }
                // [CallAudio] messages change the speaker route in either of two wordings: SPEAKER
                // on/off or ROUTE speaker=1/0.
                if (msg.contains("[CallAudio]")) {
                    if (msg.contains("SPEAKER on") || msg.contains("ROUTE speaker=1")) {
                        MainActivity.onWebViewCallRoute(true);
                    } else if (msg.contains("SPEAKER off") || msg.contains("ROUTE speaker=0")) {
                        MainActivity.onWebViewCallRoute(false);
                    }
                }
            }
            // Every message still reaches the delegate, so its result and logging are kept.
            return delegate.onConsoleMessage(message);
        }

        private boolean isCallFlowLog(String msg) {
            // Matches four escaped character markers or fixed call-flow phrases.
            return msg.contains("\uD83D\uDCDE")
                    || msg.contains("\uD83D\uDCE1")
                    || msg.contains("\uD83E\uDDCA")
                    || msg.contains("\uD83D\uDD04")
                    || msg.contains("pending offer")
                    || msg.contains("get_pending_offer")
                    || msg.contains("prepareForIncomingCall")
                    || msg.contains("[CallFlow]")
                    || msg.contains("[CallAudio]");
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The custom view, permission, dialog, geolocation and file chooser callbacks forward
            // to the bridge's client, so video fullscreen, media permissions and file pickers keep
            // working.
            delegate.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            delegate.onHideCustomView();
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            delegate.onPermissionRequest(request);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return delegate.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return delegate.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return delegate.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            delegate.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            return delegate.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    }

    /** JS ↔ native bridge exposed to the page as window.Cod1Native. */
    public static final class Cod1NativeBridge {
        /**
         * Holds the activity for UI work and the application context for system services. These
         * methods run on a WebView background thread, so UI work is posted with runOnUiThread.
         */
        private final MainActivity activity;
        private final Context appContext;

        Cod1NativeBridge(MainActivity activity) {
            this.activity = activity;
            this.appContext = activity.getApplicationContext();
        }

        @JavascriptInterface
        public String getPendingOpenRoom() {
            // Room id stored by CallActionPlugin, or null when none is pending.
            // awaitChatListThenReveal's script reads it.
            return CallActionPlugin.getPendingOpenRoomId();
        }

        /** Pending open-room payload as JSON. */
        @JavascriptInterface
        public String getPendingOpenRoomJson() {
            return CallActionPlugin.getPendingOpenRoomJson();
        }

        /** "top,bottom" in CSS px. */
        @JavascriptInterface
        public String getSystemBarInsets() {
            if (activity == null) {
                return "0,0";
            }
            int[] px = activity.getSystemBarInsetsCssPx();
            // Returned as "top,bottom" in CSS px, for example "24,16".
            return px[0] + "," + px[1];
        }

        @JavascriptInterface
        public void clearPendingOpenRoom() {
            CallActionPlugin.clearPendingOpenRoomStatic();
        }

        /** Cancels the native message notification of a room. */
        @JavascriptInterface
        public void cancelMessageNotification(final String roomId) {
            CallNotificationService.cancelMessageNotification(appContext, roomId);
        }

        /** Pre-fetch avatars into native AvatarCache (newline-separated URLs). */
        @JavascriptInterface
        public void prefetchAvatars(final String urlsNewlineSeparated) {
            // A null or blank list is ignored.
            if (urlsNewlineSeparated == null || urlsNewlineSeparated.trim().isEmpty()) {
                return;
            }
            Log.d("AvatarCache", "prefetch request from JS: " + urlsNewlineSeparated.split("\\n").length + " urls");
            // The URLs are downloaded one after another on a new thread, so the JavaScript call
            // returns at once. Blank lines are skipped.
            new Thread(() -> {
                for (String url : urlsNewlineSeparated.split("\\n")) {
                    if (url != null) {
                        String trimmed = url.trim();
                        if (!trimmed.isEmpty()) {
                            AvatarCache.downloadToCache(appContext, trimmed);
                        }
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public String getAppVersionName() {
            try {
                PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                // "?" when the version name is null or the package lookup fails.
                return info.versionName != null ? info.versionName : "?";
            } catch (PackageManager.NameNotFoundException e) {
                return "?";
            }
        }

        /** versionCode as a string. */
        @JavascriptInterface
        public String getAppVersionCode() {
            try {
                PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                // getLongVersionCode from API 28, the int versionCode before. "0" when the lookup
                // fails.
                long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? info.getLongVersionCode()
                        : info.versionCode;
                return String.valueOf(code);
            } catch (PackageManager.NameNotFoundException e) {
                return "0";
            }
        }

        /** Whether POST_NOTIFICATIONS runtime permission is granted (Android 13+). Returns true on API < 33. */
        @JavascriptInterface
        public boolean isPostNotificationsGranted() {
            // Below API 33 notifications need no runtime permission, so this reports true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return true;
            }
            return appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }

        /** Show system runtime permission dialog (Android 13+). */
        @JavascriptInterface
        public void requestPostNotifications() {
            if (activity == null) return;
            // The permission flow needs the activity and the UI thread.
            activity.runOnUiThread(activity::requestPostNotificationsPermission);
        }

        /** True if app is exempt from battery optimization. */
        @JavascriptInterface
        public boolean isIgnoringBatteryOptimizations() {
            try {
                PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                // False when PowerManager is unavailable or the call throws.
                return pm != null && pm.isIgnoringBatteryOptimizations(appContext.getPackageName());
            } catch (Exception ignored) {
                return false;
            }
        }

        /** Open system battery exemption dialog (asked once). */
        @JavascriptInterface
        public void ensureBatteryExemption() {
            if (activity == null) return;
            // Same once-per-install prompt as after the notification permission flow.
            activity.runOnUiThread(activity::maybeRequestBatteryExemption);
        }

        /** Status bar inset in CSS pixels. */
        @JavascriptInterface
        public int getSafeAreaTopCssPx() {
            if (activity == null) {
                return 0;
            }
            // Element 0 of getSystemBarInsetsCssPx, so the 24 dp fallback applies here too.
            return activity.getSystemBarInsetsCssPx()[0];
        }

        /** Navigation bar inset in CSS pixels. */
        @JavascriptInterface
        public int getSafeAreaBottomCssPx() {
            if (activity == null) {
                return 0;
            }
            return activity.getSystemBarInsetsCssPx()[1];
        }

        @JavascriptInterface
        public int getChatHeaderGuardCssPx() {
            if (activity == null) {
                return 0;
            }
            return activity.getChatHeaderGuardCssPx();
        }

        @JavascriptInterface
        public int getChatInputGuardCssPx() {
            if (activity == null) {
                return 0;
            }
            return activity.getChatInputGuardCssPx();
        }

        /** JS reports the UI is ready — reveal native splash. */
        @JavascriptInterface
        public void signalUiReady() {
            if (activity == null) {
                return;
            }
            // The answer-launch rule in signalUiReadyFromJs may ignore this signal.
            activity.signalUiReadyFromJs();
        }

        /** Theme from JS — keeps WebView bg + system bar icons in sync after in-app theme change. */
        @JavascriptInterface
        public void setTheme(String theme) {
            Log.d(TAG_WV, "Cod1Native.setTheme from JS: " + theme);
            if (activity != null) {
                // Saves the theme and recolours the bars. Values other than "light" mean dark.
                activity.applyThemeFromJs(theme);
            }
        }

        @JavascriptInterface
        public void finishApp() {
            if (activity != null) {
                activity.runOnUiThread(activity::finish);
            }
        }

        /** Moves the task to the background instead of finishing the Activity. */
        @JavascriptInterface
        public void minimizeApp() {
            if (activity != null) {
                activity.runOnUiThread(() -> activity.moveTaskToBack(true));
            }
        }

        @JavascriptInterface
        public String downloadApk(String url) {
            if (activity == null) return "err:no-activity";
            // Returns "ok" as soon as the download is queued. The outcome reaches the page later
            // through the _onApkProgress, _onApkDone and _onApkError callbacks.
            activity.runOnUiThread(() -> activity.downloadApkUpdate(url));
            return "ok";
        }

        // ===== Presigned PUT upload =====
        // JS: uploadPresignedBegin(url, size) -> sid
        //   → uploadPresignedChunk(sid, base64) ×N
        //   → uploadPresignedFinish(sid) -> "ok" | "err:..."

        @JavascriptInterface
        public String uploadPresignedBegin(final String url, final int totalBytes) {
            if (activity == null) return "err:no-activity";
            // Empty URLs and non-positive sizes are rejected before any connection opens.
            if (url == null || url.isEmpty() || totalBytes <= 0) {
                return "err:bad-args";
            }
            try {
                URL u = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // Fixed-length streaming sends the body without buffering it in memory, so the
                // chunks must add up to exactly totalBytes.
                conn.setFixedLengthStreamingMode(totalBytes);
                // getOutputStream connects now, so connection errors are reported from begin and
                // not from the first chunk.
                OutputStream out = conn.getOutputStream();
                // A random UUID names the session, and the page passes it back with every chunk
                // and with finish.
                String sid = UUID.randomUUID().toString();
                PresignedUploadSession s = new PresignedUploadSession();
                s.conn = conn;
                s.out = out;
                s.total = totalBytes;
                s.written = 0;
                activity.presignedUploads.put(sid, s);
                return sid;
            } catch (Exception e) {
                Log.w(TAG_WV, "uploadPresignedBegin failed", e);
                return "err:" + e.getMessage();
            }
        }

        @JavascriptInterface
        public String uploadPresignedChunk(final String sid, final String base64) {
            if (activity == null) return "err:no-activity";
            PresignedUploadSession s = activity.presignedUploads.get(sid);
            if (s == null || s.out == null) return "err:no-session";
            try {
                // Each chunk arrives as Base64 text because the JavaScript interface passes
                // strings. Any decode or write failure aborts and removes the session.
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                s.out.write(bytes);
                s.written += bytes.length;
                return "ok";
            } catch (Exception e) {
                Log.w(TAG_WV, "uploadPresignedChunk failed", e);
                activity.abortPresignedUpload(sid);
                return "err:" + e.getMessage();
            }
        }

        @JavascriptInterface
        public String uploadPresignedFinish(final String sid) {
            if (activity == null) return "err:no-activity";
            // The session is removed first, so a second finish call, or a chunk call after finish,
            // gets err:no-session.
            PresignedUploadSession s = activity.presignedUploads.remove(sid);
            if (s == null) return "err:no-session";
            HttpURLConnection conn = s.conn;
            try {
                if (s.out != null) {
                    try { s.out.flush(); } catch (Exception ignored) {}
                    try { s.out.close(); } catch (Exception ignored) {}
                    s.out = null;
                }
                // getResponseCode completes the request and waits for the server. Only 2xx counts
                // as ok, and anything else is reported as err:http-<code>.
                int code = conn != null ? conn.getResponseCode() : 0;
                if (code >= 200 && code < 300) {
                    return "ok";
                }
                return "err:http-" + code;
            } catch (Exception e) {
                Log.w(TAG_WV, "uploadPresignedFinish failed", e);
                return "err:" + e.getMessage();
            } finally {
                // The connection is disconnected on every path, including errors.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        // ===== Native gallery =====

        @JavascriptInterface
        public String mediaHasPermission() {
            // The gallery methods pass straight through to the lazily created MediaGallery, and
            // return empty or err values when there is no activity.
            return activity != null ? activity.mediaPermissionStatus() : "denied";
        }

        @JavascriptInterface
        public void mediaRequestPermission() {
            if (activity != null) {
                activity.requestMediaPermission();
            }
        }

        @JavascriptInterface
        public String mediaList(final int offset, final int limit) {
            if (activity == null) return "[]";
            // MediaGallery.list takes the page size first, then the offset.
            return activity.mediaGallery().list(limit, offset);
        }

        @JavascriptInterface
        public String mediaThumb(final String id, final int maxDim) {
            if (activity == null) return "";
            return activity.mediaGallery().thumb(id, maxDim);
        }

        @JavascriptInterface
        public String mediaReadBegin(final String id) {
            if (activity == null) return "err:no-activity";
            // readBegin, readChunk and readEnd use a handle that readBegin returns; readEnd should
            // be called when the page is done with it.
            return activity.mediaGallery().readBegin(id);
        }

        @JavascriptInterface
        public String mediaReadChunk(final String handle, final int size) {
            if (activity == null) return "err:no-activity";
            return activity.mediaGallery().readChunk(handle, size);
        }

        @JavascriptInterface
        public void mediaReadEnd(final String handle) {
            if (activity != null) {
                activity.mediaGallery().readEnd(handle);
            }
        }
    }

    private void showOfflinePage(WebView webView) {
        // The first error sets the offline state. Later errors do nothing until a real page
        // finishes or a reload starts.
        if (showingOfflinePage) return;
        showingOfflinePage = true;
        // The content is revealed first so the offline page is not hidden behind the splash.
        revealContent();
        try {
            String theme = readPersistedLight() ? "light" : "dark";
            // The theme is passed as a query parameter so the offline page can match the app
            // colours.
            webView.loadUrl("file:///android_asset/offline.html?theme=" + theme);
        } catch (Exception e) {
            Log.w(TAG_WV, "showOfflinePage failed", e);
        }
    }

    private void scheduleWebViewReload(final int attempt) {
        // The delay grows with each attempt and is capped. Attempt 0 waits 2 s, attempt 1 waits 4
        // s, attempt 2 waits 6 s, and later attempts wait 8 s.
        long delay = Math.min(2000L * (attempt + 1), 8000L);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Stops silently when a page has loaded in the meantime.
            if (!webViewNeedsReload) return;
            if (!isNetworkAvailable()) {
                // Without a network the check runs again with a longer delay. The chain continues
                // until a network appears or the flag is cleared.
                scheduleWebViewReload(attempt + 1);
                return;
            }
            Bridge bridge = getBridge();
            WebView wv = bridge != null ? bridge.getWebView() : null;
            if (wv != null) {
                Log.d(TAG_WV, "Network back → reloading real page");
                webViewNeedsReload = false;
                showingOfflinePage = false;
                // Goes back to the page that failed, or to the chat page when none is recorded.
                String target = lastMainFrameUrl != null ? lastMainFrameUrl : SERVER_URL;
                wv.loadUrl(target);
            }
        }, delay);
    }

    private boolean isNetworkAvailable() {
        try {
            android.net.ConnectivityManager cm =
                    (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            android.net.Network net = cm.getActiveNetwork();
            // A network counts as available when there is an active network with capabilities.
            // Internet reachability is not checked.
            return net != null && cm.getNetworkCapabilities(net) != null;
        } catch (Exception ignored) {
            // An exception counts as available, so a reload is still tried.
            return true;
        }
    }

    private void createNotificationChannels() {
        // Channels exist only from API 26. Once a channel is created, later calls with the same id
        // do not change its sound or vibration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        android.app.NotificationManager nm = getSystemService(android.app.NotificationManager.class);
        if (nm == null) return;

        // Call channel with high importance, the ringtone sound and ringtone usage, long vibration
        // pulses and public visibility on the lock screen.
        android.app.NotificationChannel calls = new android.app.NotificationChannel(
                "calls", "Звонки", android.app.NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Уведомления о входящих звонках");
        android.media.AudioAttributes callAudio = new android.media.AudioAttributes.Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();
        calls.setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE), callAudio);
        calls.enableVibration(true);
        calls.setVibrationPattern(new long[]{0, 1000, 500, 1000});
        calls.enableLights(true);
        calls.setLightColor(0xFF4CAF50);
        calls.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        calls.setBypassDnd(true);
        nm.createNotificationChannel(calls);

        // Message channel with high importance and the default notification sound.
        android.app.NotificationChannel messages = new android.app.NotificationChannel(
                "messages", "Сообщения", android.app.NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("Уведомления о новых сообщениях");
        android.media.AudioAttributes messageAudio = new android.media.AudioAttributes.Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .build();
        messages.setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION), messageAudio);
        messages.enableVibration(true);
        messages.setVibrationPattern(new long[]{0, 250, 250, 250});
        messages.enableLights(true);
        messages.setLightColor(0xFF2196F3);
        messages.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(messages);

        // This id is the default fallback channel id used by Firebase Messaging, so FCM
        // notifications without their own channel are shown here with default importance.
        android.app.NotificationChannel fallback = new android.app.NotificationChannel(
                "fcm_fallback_notification_channel", "Уведомления", android.app.NotificationManager.IMPORTANCE_DEFAULT);
        fallback.setDescription("Общие уведомления");
        fallback.setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION), messageAudio);
        nm.createNotificationChannel(fallback);
    }
}
