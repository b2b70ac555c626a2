/*
 * Bridges native call and notification handling with the web layer through a Capacitor plugin. The
 * static handleIntent turns an incoming Intent into one of two one-shot records: a chat to open
 * (pendingOpenRoom) or a call action (pendingAction). A call action is also pushed as a
 * "callAction" event when the loaded plugin has listeners. The web side reads these records with
 * getInitialAction or getPendingOpenRoom and must clear them itself, because later intents
 * overwrite them and nothing else resets them. The notify* methods go the other way, passing call
 * lifecycle steps to CallStateGuard, IncomingCallCoordinator and CallForegroundService.
 */
package ru.selrinia.messenger.plugins;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

import ru.selrinia.messenger.AppVisibility;
import ru.selrinia.messenger.CallStateGuard;
import ru.selrinia.messenger.MainActivity;
import ru.selrinia.messenger.VoipCallFlow;
import ru.selrinia.messenger.services.CallForegroundService;
import ru.selrinia.messenger.services.CallNotificationService;
import ru.selrinia.messenger.telecom.IncomingCallCoordinator;

@CapacitorPlugin(name = "CallAction")
public class CallActionPlugin extends Plugin {
    private static final String TAG = "CallActionPlugin";
    private static final String EVENT_CALL_ACTION = "callAction";
    private static final String EVENT_OPEN_CHAT = "openChatFromNotification";
    /**
     * Set in load and cleared in handleOnDestroy, so static code can reach the live plugin without
     * keeping it alive; it is null before load and after destroy.
     */
    private static WeakReference<CallActionPlugin> instanceRef;
    /**
     * Last call action built by handleIntent. It stays set until clearInitialAction and is
     * replaced by each newer action.
     */
    private static JSObject pendingAction;
    /**
     * Last chat-open request taken from a notification tap. It is cleared by clearPendingOpenRoom
     * or clearPendingOpenRoomStatic.
     */
    private static JSObject pendingOpenRoom;

    @Override
    public void load() {
        instanceRef = new WeakReference<>(this);
    }

    @PluginMethod
    public void getInitialAction(PluginCall call) {
        JSObject result = new JSObject();
        // With nothing pending, the call resolves with an empty object that has no "action" key,
        // rather than rejecting.
        if (pendingAction != null) {
            result.put("action", pendingAction);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void clearInitialAction(PluginCall call) {
        pendingAction = null;
        call.resolve();
    }

    @PluginMethod
    public void getPendingOpenRoom(PluginCall call) {
        JSObject result = new JSObject();
        // As in getInitialAction, the "room" key is simply left out when nothing is stored.
        if (pendingOpenRoom != null) {
            result.put("room", pendingOpenRoom);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void clearPendingOpenRoom(PluginCall call) {
        pendingOpenRoom = null;
        call.resolve();
    }

    /** Trimmed room id stored from a notification tap, or null if none. */
    public static String getPendingOpenRoomId() {
        // optString falls back to null when room_id is missing. A value of "  r1 " comes back as
        // "r1", and a value of only spaces gives null.
        if (pendingOpenRoom == null) {
            return null;
        }
        String roomId = pendingOpenRoom.optString("room_id", null);
        if (roomId == null || roomId.trim().isEmpty()) {
            return null;
        }
        return roomId.trim();
    }

    public static void clearPendingOpenRoomStatic() {
        pendingOpenRoom = null;
    }

    /**
     * Returns the stored record as JSON text, for native callers that cannot take a JSObject.
     */
    public static String getPendingOpenRoomJson() {
        if (pendingOpenRoom == null) {
            return null;
        }
        return pendingOpenRoom.toString();
    }

    @PluginMethod
    public void setCurrentUserId(PluginCall call) {
        // getCallValue already turns blank strings into null, so "   " is rejected here as well;
        // the value passed on is not trimmed.
        String userId = getCallValue(call, "user_id");
        if (userId == null || userId.trim().isEmpty()) {
            call.reject("user_id is required");
            return;
        }
        CallStateGuard.setCurrentUserId(getContext(), userId);
        call.resolve();
    }

    @PluginMethod
    public void cancelCallNotification(PluginCall call) {
        // Records the call as ended in CallStateGuard first, then cancels the notification and
        // tells the foreground service to end the call. notifyCallRejected and notifyCallEnded do
        // the same.
        markCallEndedFromPluginCall(call);
        stopCallService(getContext());
        call.resolve();
    }

    @PluginMethod
    public void notifyCallReady(PluginCall call) {
        // Does no native work; it only resolves.
        call.resolve();
    }

    @PluginMethod
    public void notifyCallAnswered(PluginCall call) {
        Log.d(TAG, "JS notifyCallAnswered reached native");
        Context context = getContext();
        if (context != null) {
            // withVideo defaults to false when the key is missing.
            boolean withVideo = call.getBoolean("withVideo", false);
            Log.d(TAG, "Starting call session, withVideo=" + withVideo);
            // The call session starts before the foreground service hears ACTION_ANSWERED. Both
            // steps are skipped when no context is available, and the call still resolves.
            IncomingCallCoordinator.startCallSession(context, withVideo, true);

            Intent intent = new Intent(context, CallForegroundService.class);
            intent.setAction(CallForegroundService.ACTION_ANSWERED);
            context.startService(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void notifyCallConnected(PluginCall call) {
        Log.d(TAG, "JS notifyCallConnected reached native");
        Context context = getContext();
        if (context != null) {
            IncomingCallCoordinator.onCallMediaConnected(context);
        }
        call.resolve();
    }

    @PluginMethod
    public void notifyCallRejected(PluginCall call) {
        markCallEndedFromPluginCall(call);
        stopCallService(getContext());
        call.resolve();
    }

    @PluginMethod
    public void notifyCallEnded(PluginCall call) {
        Log.d(TAG, "JS notifyCallEnded reached native");
        markCallEndedFromPluginCall(call);
        stopCallService(getContext());
        call.resolve();
    }

    @PluginMethod
    public void setLockscreenCallMode(PluginCall call) {
        // Missing data or a missing "enabled" key both count as false.
        boolean enabled = call.getData() != null && call.getData().optBoolean("enabled", false);
        Log.d(TAG, "JS setLockscreenCallMode reached native: enabled=" + enabled);
        AppCompatActivity activity = getActivity();
        // Only a MainActivity host is changed; with any other activity, or none, the call still
        // resolves.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setCallLockscreenMode(enabled);
        }
        call.resolve();
    }

    @PluginMethod
    public void bringToForeground(PluginCall call) {
        // The activity and task work runs on the main thread, and the PluginCall is settled from
        // inside that task.
        getBridge().executeOnMainThread(() -> {
            boolean started = bringActivityToForeground();
            if (started) {
                call.resolve();
            } else {
                call.reject("Could not bring activity to foreground");
            }
        });
    }

    @PluginMethod
    public void isAppForeground(PluginCall call) {
        JSObject result = new JSObject();
        // "foreground" reports whether a call should be routed to the WebView, which is a
        // different check from the resumed and visible flags beside it.
        result.put("foreground", AppVisibility.shouldRouteCallToWebView());
        result.put("resumed", AppVisibility.hasResumedActivity());
        result.put("visible", AppVisibility.isActivityVisible());
        call.resolve(result);
    }

    @PluginMethod
    public void getCallLaunchPermissions(PluginCall call) {
        Context context = getContext();
        JSObject result = new JSObject();
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reported as unlocked when the KeyguardManager service is unavailable.
        result.put("device_locked", keyguardManager != null && keyguardManager.isKeyguardLocked());
        result.put("overlay_granted", Settings.canDrawOverlays(context));
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so earlier
        // versions report it as granted.
        result.put(
                "post_notifications_granted",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED
        );
        result.put("full_screen_intent_allowed", canUseFullScreenIntent(notificationManager));
        call.resolve(result);
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" URI opens this app's own details page. NEW_TASK is added because the
            // activity is started from a Context.
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("Failed to open app settings", error);
        }
    }

    @PluginMethod
    public void showIncomingCall(PluginCall call) {
        // Resolves with started=false instead of rejecting, so JS callers always get an answer.
        Log.w(TAG, "showIncomingCall from JS rejected — use FCM native path in background");
        JSObject result = new JSObject();
        result.put("started", false);
        call.resolve(result);
    }

    @PluginMethod
    public void markIncomingCallActive(PluginCall call) {
        String callId = getCallValue(call, "call_id");
        String roomId = getCallValue(call, "room_id");
        String callerId = getCallValue(call, "caller_id");
        // The key follows the same order as buildCallKey: call id, then room plus caller, then
        // room alone.
        CallStateGuard.markActive(buildCallKey(callId, roomId, callerId));
        call.resolve();
    }

    @PluginMethod
    public void hasActiveNativeIncomingCall(PluginCall call) {
        boolean nativeUiActive = CallStateGuard.isNativeIncomingUiActive(getContext());
        boolean registryActive = CallStateGuard.hasAnyActiveCall();
        boolean serviceRunning = CallForegroundService.isRunning();
        // Any one of the three sources is enough to report an active call: the stored native UI
        // flag, the active-call registry or a running foreground service.
        boolean active = nativeUiActive || registryActive || serviceRunning;
        VoipCallFlow.log(
                "native_active_check",
                "active=" + active + " pref=" + nativeUiActive + " registry=" + registryActive + " fgs=" + serviceRunning
        );
        JSObject result = new JSObject();
        result.put("active", active);
        call.resolve(result);
    }

    @PluginMethod
    public void openUrlExternally(PluginCall call) {
        String url = getCallValue(call, "url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("URL is required");
            return;
        }
        url = url.trim();

        // APK download → use native download
        if (url.contains(".apk") || url.contains("apk.php")) {
            AppCompatActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).downloadApkUpdate(url);
                call.resolve();
                return;
            }
        }

        // Other URLs → open with an external VIEW intent
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // Covers, for example, a URL that no installed app can open; only the exception
            // message is passed back.
            call.reject("Failed to open external URL: " + e.getMessage());
        }
    }

    private boolean canUseFullScreenIntent(NotificationManager notificationManager) {
        // Before Android 14 (UPSIDE_DOWN_CAKE), or with no NotificationManager, full-screen
        // intents are reported as allowed. The method is looked up by reflection, and any failure
        // also counts as allowed.
        if (notificationManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }
        try {
            java.lang.reflect.Method method =
                    NotificationManager.class.getMethod("canUseFullScreenIntent");
            return (boolean) method.invoke(notificationManager);
        } catch (Exception error) {
            Log.w(TAG, "Could not read full screen intent permission", error);
            return true;
        }
    }

    public static void notifyIncomingCallFromFcm(Map<String, String> data) {
        // Intentionally a no-op: nothing is forwarded to JS from FCM.
        Log.d(TAG, "notifyIncomingCallFromFcm ignored — foreground uses WebSocket only");
    }

    public static void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A chat-open tap is handled first and ends processing, so it never becomes a call action.
        if (storePendingOpenRoomFromIntent(intent)) {
            return;
        }

        String action = intent.getStringExtra("call_action");
        String type = intent.getStringExtra("type");
        // An explicit call_action extra takes priority; the intent's action string is mapped only
        // when that extra is missing.
        if (action == null && CallForegroundService.ACTION_SHOW_CALL.equals(intent.getAction())) {
            action = "show";
        } else if (action == null && CallForegroundService.ACTION_ANSWER_CALL.equals(intent.getAction())) {
            action = "answer";
        } else if (action == null && CallForegroundService.ACTION_REJECT_CALL.equals(intent.getAction())) {
            action = "reject";
        } else if (action == null && CallForegroundService.ACTION_TIMEOUT_CALL.equals(intent.getAction())) {
            action = "timeout";
        }

        // An intent with no action and no "incoming_call" type is ignored. An "incoming_call" type
        // with no action goes on and is recorded as "show" below.
        if (action == null && !"incoming_call".equals(type)) {
            return;
        }

        // A show or answer for a call that CallStateGuard says has just ended is dropped before
        // anything is stored.
        if (("show".equals(action) || "answer".equals(action)) && CallStateGuard.isRecentlyEnded(intent)) {
            Log.d(TAG, "Ignoring native call action for recently ended call: " + action);
            return;
        }

        // Reject and timeout both mark the call as ended, so a later show or answer for it can be
        // filtered out above.
        if ("reject".equals(action) || "timeout".equals(action)) {
            CallStateGuard.markEnded(intent);
        }

        JSObject result = new JSObject();
        result.put("call_action", action != null ? action : "show");
        result.put("type", type != null ? type : "incoming_call");
        // Each non-null extra is copied as its String.valueOf text, so numbers and booleans reach
        // JS as strings.
        Set<String> keys = intent.getExtras() != null ? intent.getExtras().keySet() : null;
        if (keys != null) {
            for (String key : keys) {
                Object value = intent.getExtras().get(key);
                if (value != null) {
                    result.put(key, String.valueOf(value));
                }
            }
        }

        // Stored before any dispatch and not cleared by it, so getInitialAction still returns the
        // action after the event has fired.
        pendingAction = result;

        // A "show" action is only stored, never sent as an event. For example, an intent with type
        // "incoming_call" and no action ends here.
        if ("show".equals(action)) {
            Log.d(TAG, "Stored native show action (WebView UI suppressed during ring)");
            return;
        }

        CallActionPlugin plugin = instanceRef != null ? instanceRef.get() : null;
        // The event goes out only when the plugin is alive and has a "callAction" listener;
        // otherwise the stored pendingAction is the only copy. The true flag asks Capacitor to
        // retain the event until it is consumed.
        if (plugin != null && plugin.hasListeners(EVENT_CALL_ACTION)) {
            Log.d(TAG, "Dispatching call action to JS: " + result);
            plugin.notifyListeners(EVENT_CALL_ACTION, result, true);
        } else {
            Log.d(TAG, "Stored pending call action: " + result);
        }
    }

    /**
     * Tries two steps: moving the activity's task to the front, then restarting MainActivity with
     * reuse flags. It returns false when there is no activity or either step throws.
     */
    private boolean bringActivityToForeground() {
        Activity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "Cannot bring to foreground: activity is null");
            return false;
        }
        try {
            ActivityManager am =
                    (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.moveTaskToFront(activity.getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
            }
            Intent intent = new Intent(activity, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses the existing MainActivity instead of stacking a new
            // one, and REORDER_TO_FRONT brings it forward.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            );
            activity.startActivity(intent);
            Log.d(TAG, "Brought MainActivity to foreground from app process");
            return true;
        } catch (Exception error) {
            Log.w(TAG, "Failed to bring MainActivity to foreground from app process", error);
            return false;
        }
    }

    public static void cancelCallNotification(Context context) {
        if (context == null) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancels only the one notification id that the call service uses.
            notificationManager.cancel(CallForegroundService.CALL_NOTIFICATION_ID);
        }
    }

    /**
     * The notification is cancelled directly as well as through ACTION_END_CALL, and a null
     * context does nothing at all.
     */
    private static void stopCallService(Context context) {
        if (context == null) {
            return;
        }
        cancelCallNotification(context);
        Intent intent = new Intent(context, CallForegroundService.class);
        intent.setAction(CallForegroundService.ACTION_END_CALL);
        context.startService(intent);
    }

    private void markCallEndedFromPluginCall(PluginCall call) {
        String callId = getCallValue(call, "call_id");
        String roomId = getCallValue(call, "room_id");
        String callerId = getCallValue(call, "caller_id");
        CallStateGuard.markEnded(buildCallKey(callId, roomId, callerId));
    }

    /**
     * Returns the value untrimmed; a missing key, a non-string fallback to null or a blank string
     * all give null.
     */
    private String getCallValue(PluginCall call, String key) {
        if (call.getData() != null && call.getData().has(key)) {
            String value = call.getData().optString(key, null);
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Builds the same key as buildCallKey from a map of string values, and returns null for a null
     * map.
     */
    private static String callKey(Map<String, String> data) {
        if (data == null) {
            return null;
        }
        return buildCallKey(data.get("call_id"), data.get("room_id"), data.get("caller_id"));
    }

    /**
     * Key order: call id, then room plus caller, then room alone. For example, callId null, roomId
     * "r1" and callerId "u2" give "room:r1:caller:u2"; only roomId "r1" gives "room:r1"; with no
     * usable ids the result is null. Ids are checked after trimming but used as given, so " 7"
     * gives "call: 7".
     */
    private static String buildCallKey(String callId, String roomId, String callerId) {
        if (callId != null && !callId.trim().isEmpty()) {
            return "call:" + callId;
        }
        if (roomId != null && !roomId.trim().isEmpty() &&
                callerId != null && !callerId.trim().isEmpty()) {
            return "room:" + roomId + ":caller:" + callerId;
        }
        if (roomId != null && !roomId.trim().isEmpty()) {
            return "room:" + roomId;
        }
        return null;
    }

    private static boolean storePendingOpenRoomFromIntent(Intent intent) {
        if (intent.getExtras() == null) {
            return false;
        }
        String type = intent.getStringExtra("type");
        String roomId = intent.getStringExtra("room_id");
        if (roomId == null || roomId.trim().isEmpty()) {
            return false;
        }
        String callAction = intent.getStringExtra("call_action");
        // Anything that looks like a call intent is left for the call-action path, even when it
        // carries a room_id.
        if ("incoming_call".equals(type) ||
                callAction != null ||
                CallForegroundService.ACTION_SHOW_CALL.equals(intent.getAction()) ||
                CallForegroundService.ACTION_ANSWER_CALL.equals(intent.getAction()) ||
                CallForegroundService.ACTION_REJECT_CALL.equals(intent.getAction())) {
            return false;
        }
        // Any one of four markers is enough to treat the intent as a message tap: the open-chat
        // action, type "message", click_action "OPEN_CHAT" or a message_text extra.
        if (!CallNotificationService.ACTION_OPEN_CHAT.equals(intent.getAction()) &&
                !"message".equals(type) &&
                !"OPEN_CHAT".equals(intent.getStringExtra("click_action")) &&
                !intent.hasExtra("message_text")) {
            return false;
        }

        JSObject result = new JSObject();
        // Type is always "message", whatever the intent said. Sender name and text are added only
        // when they are not blank.
        result.put("type", "message");
        result.put("room_id", roomId);
        String senderName = intent.getStringExtra("sender_name");
        if (senderName != null && !senderName.trim().isEmpty()) {
            result.put("sender_name", senderName);
        }
        String messageText = intent.getStringExtra("message_text");
        if (messageText != null && !messageText.trim().isEmpty()) {
            result.put("message_text", messageText);
        }
        pendingOpenRoom = result;
        Log.d(TAG, "Stored pending open room from notification tap: " + roomId);
        return true;
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared so that handleIntent stores actions instead of dispatching them to a destroyed
        // plugin.
        instanceRef = null;
        super.handleOnDestroy();
    }
}
