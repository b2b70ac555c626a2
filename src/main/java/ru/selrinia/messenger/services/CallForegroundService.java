/*
 * Runs an incoming-call foreground service that posts a ringing call notification, opens the
 * native call screen when the device is locked, and turns answer, reject, end and timeout actions
 * into shared call-state updates. Callers start it through the static helpers, which copy the call
 * payload into an Intent, and onStartCommand routes each action to a handler. The payload is held
 * in currentCallExtras, which every notification, PendingIntent, server relay and JS dispatch
 * reads. A main-thread handler runs a 60-second timeout, and every path ends in handleAnswered or
 * stopCall, both of which drop the foreground state and stop the service.
 */
package ru.selrinia.messenger.services;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import ru.selrinia.messenger.AppVisibility;
import ru.selrinia.messenger.CallStateGuard;
import ru.selrinia.messenger.IncomingCallActivity;
import ru.selrinia.messenger.MainActivity;
import ru.selrinia.messenger.R;
import ru.selrinia.messenger.VoipCallFlow;
import ru.selrinia.messenger.plugins.CallActionPlugin;
import ru.selrinia.messenger.receivers.CallActionReceiver;
import ru.selrinia.messenger.telecom.IncomingCallCoordinator;

/**
 * Bound clients get nothing from onBind, so all control arrives as start commands, and one
 * instance holds at most one call's payload at a time.
 */
public class CallForegroundService extends Service {
    private static final String TAG = "CallForegroundService";
    public static final String CALL_CHANNEL_ID = "calls";
    /** Тихий канал без звука и вибрации. */
    public static final String CALL_WAKE_CHANNEL_ID = "call_wake";
    /**
     * The ringing notification and the silent placeholder share this id, so each startForeground
     * call replaces whatever the service is already showing, and cancelling this id clears both.
     */
    public static final int CALL_NOTIFICATION_ID = 999999;

    public static final String ACTION_START_INCOMING_CALL =
            "ru.selrinia.messenger.action.START_INCOMING_CALL";
    public static final String ACTION_SHOW_CALL =
            "ru.selrinia.messenger.action.SHOW_CALL";
    public static final String ACTION_ANSWER_CALL =
            "ru.selrinia.messenger.action.ANSWER_CALL";
    public static final String ACTION_REJECT_CALL =
            "ru.selrinia.messenger.action.REJECT_CALL";
    public static final String ACTION_END_CALL =
            "ru.selrinia.messenger.action.END_CALL";
    public static final String ACTION_TIMEOUT_CALL =
            "ru.selrinia.messenger.action.TIMEOUT_CALL";
    public static final String ACTION_ANSWERED =
            "ru.selrinia.messenger.action.ANSWERED";
    public static final String ACTION_DISMISS_INCOMING_ACTIVITY =
            "ru.selrinia.messenger.action.DISMISS_INCOMING_CALL";

    /**
     * The delay after which an unanswered call is treated as timed out, counted from the last
     * scheduleTimeout call.
     */
    private static final long CALL_TIMEOUT_MS = 60_000L;

    /**
     * The handler is bound to the main looper, so the timeout runnable runs on the same thread as
     * the lifecycle callbacks that cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds the payload of the call being handled. It is replaced only when an incoming Intent
     * carries extras, so extra-less commands such as END or ANSWERED work on the last call seen.
     */
    private Bundle currentCallExtras;
    /**
     * This is set in onCreate and cleared in onDestroy, so it reflects whether a service instance
     * exists in this process, not whether a call is ringing.
     */
    private static volatile boolean running = false;

    public static boolean isRunning() { return running; }

    /** Входящий звонок поступил, пока телефон был заблокирован. */
    public static volatile boolean sIncomingOverLockscreen = false;

    /**
     * This fires only if neither handleAnswered nor stopCall removed it first. It tells JS about
     * the timeout and then runs the same teardown as an explicit end.
     */
    private final Runnable timeoutRunnable = () -> {
        Log.d(TAG, "Incoming call timed out");
        dispatchActionToJs(ACTION_TIMEOUT_CALL, "timeout");
        stopCall();
    };

    /**
     * Treats the call as arriving on an unlocked device, so the CallStyle notification is shown
     * instead of the native full-screen flow.
     */
    public static void startIncomingCall(Context context, Map<String, String> extras) {
        startIncomingCall(context, extras, false);
    }

    /**
     * Each map entry becomes a string extra. Because "type" is written first, a "type" key in the
     * map overwrites it, while device_locked is only overwritten if the map has that exact key.
     */
    public static void startIncomingCall(Context context, Map<String, String> extras, boolean deviceLocked) {
        Intent serviceIntent = new Intent(context, CallForegroundService.class);
        serviceIntent.setAction(ACTION_START_INCOMING_CALL);
        serviceIntent.putExtra("type", "incoming_call");
        serviceIntent.putExtra(EXTRA_DEVICE_LOCKED, deviceLocked);

        for (Map.Entry<String, String> entry : extras.entrySet()) {
            serviceIntent.putExtra(entry.getKey(), entry.getValue());
        }

        // A foreground start is needed here because handleIncomingCall always calls
        // startForeground, whether it keeps ringing or aborts.
        ContextCompat.startForegroundService(context, serviceIntent);
    }

    /**
     * Re-sends a user action to the service with the source Intent's extras, so the service can
     * rebuild its call payload even if it was recreated.
     */
    public static void startAction(Context context, Intent source, String action) {
        Intent serviceIntent = new Intent(context, CallForegroundService.class);
        serviceIntent.setAction(action);
        copyCallExtras(source, serviceIntent);

        // END/REJECT/TIMEOUT are sent with startService, not as a foreground service start.
        if (ACTION_REJECT_CALL.equals(action)
                || ACTION_END_CALL.equals(action)
                || ACTION_TIMEOUT_CALL.equals(action)) {
            // These three actions end in stopCall without posting any notification. A foreground
            // start would oblige the service to call startForeground, which these paths never do.
            context.startService(serviceIntent);
        } else {
            ContextCompat.startForegroundService(context, serviceIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    /**
     * Sends END with no extras, so the service keeps its stored payload and marks that call as
     * ended.
     */
    public static void cancelIncomingCall(Context context) {
        Intent serviceIntent = new Intent(context, CallForegroundService.class);
        serviceIntent.setAction(ACTION_END_CALL);
        context.startService(serviceIntent);
    }

    /**
     * Sends no extras, so handleAnswered uses the payload already stored from the incoming start.
     */
    public static void markAnswered(Context context) {
        Intent serviceIntent = new Intent(context, CallForegroundService.class);
        serviceIntent.setAction(ACTION_ANSWERED);
        context.startService(serviceIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null Intent carries no call data to act on, so the service tears down whatever call
        // state it holds.
        if (intent == null) {
            stopCall();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        // An Intent without an action is handled as a new incoming call.
        if (action == null) action = ACTION_START_INCOMING_CALL;

        Log.d(TAG, "Handling action: " + action);
        // This runs before the switch so that every handler, including reject relay and JS
        // dispatch, reads the extras of this Intent when it has any.
        ensureCurrentCallExtras(intent);

        switch (action) {
            case ACTION_START_INCOMING_CALL:
                handleIncomingCall(intent);
                break;

            case ACTION_SHOW_CALL:
                openCallActivity("show");
                break;

            case ACTION_ANSWER_CALL:
                // Ответ через уведомление — сразу открываем экран звонка
                openCallActivity("answer");
                break;

            case ACTION_REJECT_CALL:
                // The call is marked ended from the Intent first, then stopCall marks it again
                // from the stored payload, so both copies are recorded when they differ.
                CallStateGuard.markEnded(intent);
                relayCallControlToServer("reject");
                dispatchActionToJs(ACTION_REJECT_CALL, "reject");
                stopCall();
                break;

            case ACTION_END_CALL:
                CallStateGuard.markEnded(intent);
                stopCall();
                break;

            case ACTION_TIMEOUT_CALL:
                CallStateGuard.markEnded(intent);
                dispatchActionToJs(ACTION_TIMEOUT_CALL, "timeout");
                stopCall();
                break;

            case ACTION_ANSWERED:
                handleAnswered();
                break;

            // An unknown action is handled as an incoming call, so a start that carries call data
            // still rings.
            default:
                Log.w(TAG, "Unknown call action: " + action);
                handleIncomingCall(intent);
                break;
        }

        return START_NOT_STICKY;
    }

    private void handleIncomingCall(Intent intent) {
        ensureCurrentCallExtras(intent);

        // Если приложение активно на экране, звонок обрабатывает
        // веб-вью — нативный путь прерываем и очищаем состояние.
        if (AppVisibility.shouldRouteCallToWebView()) {
            VoipCallFlow.log("fgs_incoming", "handleIncomingCall reached while app interactive on screen — aborting native path, cleaning state");
            CallStateGuard.setNativeIncomingUiActive(this, false);
            cancelExistingCallNotification();
            startForegroundBeforeStop();
            stopForeground(true);
            stopSelf();
            return;
        }

        // Guards against a late or duplicated push for a call that was just rejected, ended or
        // timed out, which would otherwise ring again.
        if (CallStateGuard.isRecentlyEnded(currentCallExtras)) {
            Log.d(TAG, "Ignoring incoming call because it was recently ended");
            startForegroundBeforeStop();
            stopCall();
            return;
        }

        boolean wasLocked = intent.getBooleanExtra(EXTRA_DEVICE_LOCKED, false);
        // The flag is static so other components can read whether this call arrived over the lock
        // screen. stopCall resets it to false.
        sIncomingOverLockscreen = wasLocked;
        CallStateGuard.markActive(CallStateGuard.keyFromBundle(currentCallExtras));
        CallStateGuard.setNativeIncomingUiActive(this, true);
        // Cancelling first clears any leftover notification from an earlier call, so the new one
        // is posted fresh instead of updating the old one.
        cancelExistingCallNotification();
        createCallChannels();

        // При заблокированном экране — упрощённое уведомление, иначе — CallStyle с кнопками.
        Notification notification = wasLocked
                ? buildSimpleIncomingNotification(wasLocked)
                : buildCallNotification(wasLocked);
        // This is the only startForeground call with a ringing notification, and the timeout is
        // scheduled right after it so the 60-second window starts once the call is visible.
        startForeground(CALL_NOTIFICATION_ID, notification);
        scheduleTimeout();

        VoipCallFlow.log("fgs_incoming",
                "locked=" + wasLocked
                + " hasActivityInstance=" + AppVisibility.hasActivityInstance()
                + " interactive=" + AppVisibility.shouldRouteCallToWebView()
                + " | fg=" + AppVisibility.isAppInForeground()
                + " resumed>0=" + AppVisibility.hasResumedActivity()
                + " visible=" + AppVisibility.isActivityVisible());

        // Нативный экран звонка открываем только при заблокированном устройстве.
        if (wasLocked) {
            // On an unlocked device only the notification is shown. The native screen opens later
            // through the notification's content or full-screen intent (SHOW).
            launchIncomingCallUi();
        }
    }

    /**
     * A start through startForegroundService must reach startForeground even when the service
     * stops at once, or the system ends the app. A silent notification serves until the stop.
     */
    private void startForegroundBeforeStop() {
        // Channels are created first because on API 26+ a notification on a missing channel is not
        // shown. The wake channel has no sound or vibration, so this brief notification makes no
        // noise.
        createCallChannels();
        startForeground(CALL_NOTIFICATION_ID, new NotificationCompat.Builder(this, CALL_WAKE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call_notification).setSilent(true).build());
    }

    /**
     * Показывает нативный экран входящего звонка через IncomingCallCoordinator.
     */
    private void launchIncomingCallUi() {
        // The full payload is passed so the coordinator shows the same caller and ids as the
        // notification.
        IncomingCallCoordinator.showIncomingUi(this, currentCallExtras);
    }

    private void ensureCurrentCallExtras(Intent intent) {
        // Nothing is replaced when the Intent has no extras, so the previous call's payload
        // survives commands sent without data.
        if (intent == null || intent.getExtras() == null) return;
        currentCallExtras = new Bundle();
        currentCallExtras.putAll(intent.getExtras());
        // This is written after putAll, so "type" is always incoming_call whatever the sender put
        // there.
        currentCallExtras.putString("type", "incoming_call");
    }

    private void cancelExistingCallNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(CALL_NOTIFICATION_ID);
        }
    }

    /**
     * Builds the CallStyle notification: tapping the body or the full-screen intent opens
     * IncomingCallActivity (SHOW), answer opens MainActivity, and reject goes to
     * CallActionReceiver as a broadcast.
     */
    private Notification buildCallNotification(boolean isLockscreenBlock) {
        // A missing or blank caller_name falls back to a default display name.
        String callerName = getExtra("caller_name", "Пользователь");

        PendingIntent contentIntent = buildIncomingCallIntent(
                ACTION_SHOW_CALL,
                "show",
                1001
        );

        PendingIntent answerIntent = buildIncomingCallIntent(
                ACTION_ANSWER_CALL,
                "answer",
                1002
        );

        // The 1001, 1002 and 1003 base codes are offset by stableCallId, so each button of each
        // call gets its own PendingIntent.
        PendingIntent rejectIntent = buildRejectBroadcastIntent(1003);

        Person caller = new Person.Builder()
                .setName(callerName)
                .setImportant(true)
                .build();

        // CallStyle takes the decline intent first and the answer intent second, and it needs a
        // Person, which is also attached to the notification below.
        NotificationCompat.CallStyle callStyle = NotificationCompat.CallStyle.forIncomingCall(
                caller,
                rejectIntent,
                answerIntent
        );
        // Colour hints are optional. When they cannot be set the buttons keep their default
        // colours.
        applyCallButtonColors(callStyle);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call_notification)
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(callStyle)
                .addPerson(caller)
                .setColorized(true)
                .setColor(COLOR_CALL_SURFACE);

        // Passing true marks the full-screen intent as high priority, so the system may launch it
        // directly on a locked or idle screen.
        builder.setFullScreenIntent(contentIntent, true);

        // Below Android 12 the explicit buttons are added as well, in case CallStyle does not
        // render its own answer and decline buttons there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            builder
                    .addAction(buildCallAction("Отклонить", R.drawable.ic_call_decline, rejectIntent))
                    .addAction(buildCallAction("Ответить", R.drawable.ic_call_answer, answerIntent));
        }
        return builder.build();
    }

    /** Упрощённое уведомление: content/full-screen Intent открывает IncomingCallActivity. */
    private Notification buildSimpleIncomingNotification(boolean isLockscreenBlock) {
        // The locked-screen variant has no answer or reject buttons. All interaction goes through
        // the screen that the content intent opens.
        String callerName = getExtra("caller_name", "Пользователь");
        PendingIntent contentIntent = buildIncomingCallIntent(ACTION_SHOW_CALL, "show", 1001);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call_notification)
                .setContentTitle("Входящий звонок")
                .setContentText(callerName)
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setColorized(true)
                .setColor(COLOR_CALL_SURFACE);

        // The same SHOW PendingIntent serves as content and full-screen intent, so launching it or
        // tapping it opens one screen.
        builder.setFullScreenIntent(contentIntent, true);
        return builder.build();
    }

    private NotificationCompat.Action buildCallAction(String title, int iconResId, PendingIntent intent) {
        return new NotificationCompat.Action.Builder(
                IconCompat.createWithResource(this, iconResId),
                title,
                intent
        ).build();
    }

    private static final int COLOR_CALL_SURFACE = 0xFF111B21;
    private static final int COLOR_ANSWER = 0xFF25D366;
    private static final int COLOR_DECLINE = 0xFFEF4444;

    /**
     * Both hints are looked up by name at runtime, so this compiles against library versions that
     * lack them. If the first lookup fails, the second is never tried.
     */
    private void applyCallButtonColors(NotificationCompat.CallStyle style) {
        try {
            style.getClass()
                    .getMethod("setAnswerButtonColorHint", int.class)
                    .invoke(style, COLOR_ANSWER);
            style.getClass()
                    .getMethod("setDeclineButtonColorHint", int.class)
                    .invoke(style, COLOR_DECLINE);
        } catch (Exception e) {
            Log.d(TAG, "Call button color hints unavailable on this AndroidX Core version");
        }
    }

    /**
     * Answer is routed to MainActivity. Every other action opens IncomingCallActivity with flags
     * that reuse an existing instance on top instead of stacking a new one.
     */
    private PendingIntent buildIncomingCallIntent(String action, String callAction, int requestCode) {
        if (ACTION_ANSWER_CALL.equals(action)) {
            return buildMainActivityIntent(action, callAction, requestCode);
        }

        Intent intent = new Intent(this, IncomingCallActivity.class);
        intent.setAction(action);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        putCurrentCallExtras(intent, callAction);

        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent with the current
        // call's payload. FLAG_IMMUTABLE stops the sender from changing them.
        return PendingIntent.getActivity(
                this,
                requestCode + stableCallId(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                buildPendingIntentCreatorOptions()
        );
    }

    /**
     * The extra 100 keeps the answer code apart from the show code. For stableCallId 42, show gets
     * 1043 and answer gets 1102 + 42 = 1144.
     */
    private PendingIntent buildMainActivityIntent(String action, String callAction, int requestCode) {
        Intent intent = buildMainActivityLaunchIntent(action, callAction);

        return PendingIntent.getActivity(
                this,
                requestCode + stableCallId() + 100,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                buildPendingIntentCreatorOptions()
        );
    }

    /**
     * The reject PendingIntent is a broadcast, so rejecting never brings up an activity.
     */
    private PendingIntent buildRejectBroadcastIntent(int requestCode) {
        Intent intent = new Intent(this, CallActionReceiver.class);
        intent.setAction(ACTION_REJECT_CALL);
        putCurrentCallExtras(intent, "reject");

        return PendingIntent.getBroadcast(
                this,
                requestCode + stableCallId(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private Intent buildMainActivityLaunchIntent(String action, String callAction) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(action);
        // REORDER_TO_FRONT together with CLEAR_TOP and SINGLE_TOP brings a running MainActivity
        // forward and delivers the Intent to it instead of creating another copy.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        );
        putCurrentCallExtras(intent, callAction);
        return intent;
    }

    private void openCallActivity(String action) {
        // Without a payload there is no caller or room to show, so the request is dropped.
        if (currentCallExtras == null) {
            Log.w(TAG, "No current call data to open activity");
            return;
        }

        // Для ответа открываем MainActivity
        if ("answer".equals(action)) {
            Intent intent = buildMainActivityLaunchIntent(ACTION_ANSWER_CALL, action);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // API 34+: opt into background activity start,
                    // same options as buildPendingIntentCreatorOptions().
                    startActivity(intent, buildPendingIntentCreatorOptions());
                } else {
                    startActivity(intent);
                }
                Log.d(TAG, "Opened MainActivity for native answer");
            } catch (Exception e) {
                Log.w(TAG, "Failed to open MainActivity for answer", e);
            }
            // This runs whether or not the launch succeeded, so answering always cancels the
            // timeout and stops the ringing service.
            handleAnswered();
            return;
        }

        // SHOW / другие действия — нативный экран входящего звонка
        IncomingCallCoordinator.showIncomingUi(this, currentCallExtras);
        Log.d(TAG, "Opened native incoming UI with action: " + action);
    }

    private Bundle buildPendingIntentCreatorOptions() {
        return buildBackgroundActivityStartOptions("setPendingIntentCreatorBackgroundActivityStartMode");
    }

    private Bundle buildPendingIntentSenderOptions() {
        return buildBackgroundActivityStartOptions("setPendingIntentBackgroundActivityStartMode");
    }

    /**
     * Below API 34 the options carry no background-start mode. On 34+ the given setter is called
     * by name so the code builds against older SDKs. Any failure is logged and the basic options
     * are returned.
     */
    private Bundle buildBackgroundActivityStartOptions(String methodName) {
        ActivityOptions options = ActivityOptions.makeBasic();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return options.toBundle();
        }

        try {
            Class<?> optionsClass = Class.forName("android.app.ActivityOptions");
            int mode = getBestBackgroundActivityStartMode(optionsClass);
            Method method = optionsClass.getMethod(methodName, int.class);
            method.invoke(options, mode);
        } catch (Exception e) {
            Log.w(TAG, "Could not opt into background activity launch via " + methodName, e);
        }

        return options.toBundle();
    }

    /**
     * Prefers the ALLOW_ALWAYS constant and falls back to ALLOWED when that field does not exist.
     * Other reflection errors reach the caller's catch.
     */
    private int getBestBackgroundActivityStartMode(Class<?> optionsClass) throws Exception {
        try {
            return optionsClass
                    .getField("MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS")
                    .getInt(null);
        } catch (NoSuchFieldException e) {
            return optionsClass.getField("MODE_BACKGROUND_ACTIVITY_START_ALLOWED").getInt(null);
        }
    }

    private static final String CALL_RELAY_URL =
            "https://messenger.example/components/system/communication_room/ajax/ajax.php";

    /**
     * Отправка сигнала управления звонком на сервер для передачи звонящему.
     * @param callType тип сигнала, например "reject"
     */
    private void relayCallControlToServer(String callType) {
        // Without a payload there are no ids to address the signal to, so nothing is sent.
        if (currentCallExtras == null) return;

        final String roomId = currentCallExtras.getString("room_id");
        final String callerId = currentCallExtras.getString("caller_id");
        // The sender id is optional: a missing or blank value leaves from_user_id out of the body
        // but does not stop the request.
        final String fromUserId = CallStateGuard.getCurrentUserId(this);

        if (roomId == null || roomId.trim().isEmpty()
                || callerId == null || callerId.trim().isEmpty()) {
            Log.w(TAG, "relayCallControlToServer: missing ids room=" + roomId + " to=" + callerId + " from=" + fromUserId);
            VoipCallFlow.log("native_relay", "skip " + callType + " — missing room/to ids");
            return;
        }

        // Cookies are read from the WebView cookie store for the relay URL, so the native request
        // carries the same session as the web view. Any failure leaves them null and the Cookie
        // header is omitted.
        String cookies = null;
        try {
            cookies = CookieManager.getInstance().getCookie(CALL_RELAY_URL);
        } catch (Exception ignored) { }

        final String authToken = readAuthToken();
        // Every value the worker thread needs is copied into final locals here, so the thread does
        // not read currentCallExtras after stopCall.
        final String cookieHeader = cookies;

        // Network I/O runs on its own thread because Android rejects it on the main thread. The
        // result is only logged and never awaited, so the service may stop before the request
        // finishes.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Each value is URL-encoded so ids with '&' or '=' cannot break the form body. For
                // room "a&b", the body gets room_id=a%26b.
                String body = "action=relay_call_signal"
                        + "&room_id=" + URLEncoder.encode(roomId, "UTF-8")
                        + "&to_user_id=" + URLEncoder.encode(callerId, "UTF-8")
                        + "&type=" + URLEncoder.encode(callType, "UTF-8");
                if (fromUserId != null && !fromUserId.trim().isEmpty()) {
                    body += "&from_user_id=" + URLEncoder.encode(fromUserId, "UTF-8");
                }

                URL url = new URL(CALL_RELAY_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Connect and read each time out after 8 seconds. A timeout is caught below,
                // logged, and otherwise ignored.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("User-Agent", "ExampleMessenger-Native");

                if (authToken != null && !authToken.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + authToken);
                }
                if (cookieHeader != null && !cookieHeader.isEmpty()) {
                    conn.setRequestProperty("Cookie", cookieHeader);
                }

                byte[] bodyBytes = body.getBytes("UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(bodyBytes);
                os.flush();
                os.close();

                // Reading the response code sends the request and waits for the reply. Non-2xx
                // codes are not treated as failures, only logged.
                int responseCode = conn.getResponseCode();
                VoipCallFlow.log("native_relay", callType + " http=" + responseCode + " room=" + roomId + " to=" + callerId);
                Log.d(TAG, "relayCallControlToServer " + callType + " -> HTTP " + responseCode);
            } catch (Exception e) {
                Log.w(TAG, "relayCallControlToServer failed", e);
                VoipCallFlow.log("native_relay", callType + " FAILED: " + e.getMessage());
            } finally {
                // Disconnect runs on success and failure alike, so a failed attempt does not hold
                // the socket open.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Reads the token from the app-private CapacitorStorage preferences file. Surrounding
     * whitespace is trimmed, and a missing key or any error yields null, which leaves out the
     * Authorization header.
     */
    private String readAuthToken() {
        try {
            String token = getApplicationContext()
                    .getSharedPreferences("CapacitorStorage", MODE_PRIVATE)
                    .getString("cod1_auth_token", null);
            return token != null ? token.trim() : null;
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * The Intent is passed straight to CallActionPlugin.handleIntent instead of being broadcast,
     * so only that plugin sees it. Without a payload JS gets no event.
     */
    private void dispatchActionToJs(String action, String callAction) {
        if (currentCallExtras == null) return;

        Intent actionIntent = new Intent(action);
        putCurrentCallExtras(actionIntent, callAction);
        CallActionPlugin.handleIntent(actionIntent);
    }

    private void putCurrentCallExtras(Intent intent, String callAction) {
        if (currentCallExtras != null) {
            // The call extras go in first, so the "type" and "call_action" values set below
            // replace any same-named keys from the payload.
            intent.putExtras(currentCallExtras);
        }
        intent.putExtra("type", "incoming_call");
        intent.putExtra("call_action", callAction);
    }

    /**
     * Unlike putCurrentCallExtras, this copies the source Intent's extras rather than the stored
     * payload, and it sets no call_action.
     */
    private static void copyCallExtras(Intent source, Intent target) {
        if (source != null && source.getExtras() != null) {
            target.putExtras(source.getExtras());
        }
        target.putExtra("type", "incoming_call");
    }

    private String getExtra(String key, String fallback) {
        if (currentCallExtras == null) return fallback;
        String value = currentCallExtras.getString(key);
        // Blank strings count as missing. For example, caller_name "  " returns the fallback.
        return value != null && !value.trim().isEmpty() ? value : fallback;
    }

    /**
     * Picks the first present id among call_id, room_id and caller_id, then maps its hash into
     * 0..99999. A hash of -123456789 gives remainder -56789, whose absolute value is 56789. With
     * no id, all calls share offset 0.
     */
    private int stableCallId() {
        String callId = getExtra("call_id", null);
        if (callId == null) callId = getExtra("room_id", null);
        if (callId == null) callId = getExtra("caller_id", null);
        if (callId == null) return 0;
        return Math.abs(callId.hashCode() % 100000);
    }

    private void scheduleTimeout() {
        // Removing first means a repeated incoming start restarts the 60-second window instead of
        // queuing a second timeout.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, CALL_TIMEOUT_MS);
    }

    private void handleAnswered() {
        // The timeout is cancelled first so it cannot fire and end a call that was just answered.
        handler.removeCallbacks(timeoutRunnable);
        // Отмечаем, что вызов принят на этом устройстве.
        CallStateGuard.markAnsweredHere(CallStateGuard.keyFromBundle(currentCallExtras));
        // Запускаем сессию звонка с учётом флага видео.
        boolean withVideo = "true".equalsIgnoreCase(getExtra("with_video", "false"));
        IncomingCallCoordinator.startCallSession(
                this,
                withVideo,
                true
        );
        CallActionPlugin.cancelCallNotification(this);
        // Answering leaves the call ended-state untouched. Only the ringing service and its
        // notification go away.
        stopForeground(true);
        stopSelf();
    }

    private void stopCall() {
        // The timeout is removed first so it cannot re-run this teardown later.
        handler.removeCallbacks(timeoutRunnable);
        // The call is marked ended before the UI is torn down, so a duplicate incoming start that
        // arrives during teardown is dropped by the recently-ended check.
        CallStateGuard.markEnded(currentCallExtras);
        CallStateGuard.setNativeIncomingUiActive(this, false);
        // Завершаем активный звонок в IncomingCallCoordinator.
        IncomingCallCoordinator.endActiveCall();
        CallActionPlugin.cancelCallNotification(this);

        // Отправляем broadcast внутри пакета, чтобы открытые IncomingCallActivity закрылись
        Intent dismissIntent = new Intent(ACTION_DISMISS_INCOMING_ACTIVITY);
        // Restricting the broadcast to this package keeps the dismiss signal inside the app, and
        // every open IncomingCallActivity can close on it.
        dismissIntent.setPackage(getPackageName());
        sendBroadcast(dismissIntent);

        // Сообщаем MainActivity, что нативный звонок завершён
        MainActivity.notifyNativeCallEnded();

        // The lock-screen flag is reset here so the next call starts from a clean state.
        sIncomingOverLockscreen = false;
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createCallChannels() {
        // Channels exist only on API 26+. Below that the channel id passed to the builder is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager == null) return;

            NotificationChannel callChannel = manager.getNotificationChannel(CALL_CHANNEL_ID);
            // An existing channel is left alone, and the system keeps sound, vibration and
            // importance fixed once a channel exists, so changes to the settings below only reach
            // installs where the channel was never created.
            if (callChannel == null) {
                callChannel = new NotificationChannel(
                        CALL_CHANNEL_ID,
                        "Звонки",
                        NotificationManager.IMPORTANCE_HIGH
                );
                callChannel.setDescription("Уведомления о входящих звонках");
                callChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                callChannel.enableVibration(true);
                // Following Android's pattern format: wait 0 ms, vibrate 1000 ms, pause 500 ms,
                // vibrate 1000 ms.
                callChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                callChannel.enableLights(true);
                callChannel.setLightColor(0xFF4CAF50);

                Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();
                // The ringtone uses ringtone usage attributes, so it follows the device's ringtone
                // volume rather than the notification volume.
                callChannel.setSound(ringtoneUri, audioAttributes);
                manager.createNotificationChannel(callChannel);
            }

            // Тихий канал: без звука, вибрации и света.
            NotificationChannel wakeChannel = manager.getNotificationChannel(CALL_WAKE_CHANNEL_ID);
            if (wakeChannel == null) {
                // The wake channel is high importance but silent, so its notifications can still
                // show at once without sound, vibration or lights.
                wakeChannel = new NotificationChannel(
                        CALL_WAKE_CHANNEL_ID,
                        "Открытие экрана звонка",
                        NotificationManager.IMPORTANCE_HIGH
                );
                wakeChannel.setDescription("Тихое уведомление для открытия экрана входящего звонка");
                wakeChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                wakeChannel.setSound(null, null);
                wakeChannel.enableVibration(false);
                wakeChannel.enableLights(false);
                manager.createNotificationChannel(wakeChannel);
            }
        }
    }

    /**
     * The key under which startIncomingCall stores the lock state and handleIncomingCall reads it
     * back. An Intent without it counts as unlocked.
     */
    private static final String EXTRA_DEVICE_LOCKED = "device_locked";
}
