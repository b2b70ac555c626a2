/*
 * Handles Firebase data pushes for calls and chat messages, choosing a branch by the "type" field,
 * and does nothing for any other type. An incoming_call first passes the CallStateGuard checks
 * (own call, recently ended, already active). It is then either left to the WebView/WebSocket side
 * when the app is interactive, or marked as native UI and handed to CallForegroundService.
 * call_cancelled and call_accepted_elsewhere end the ringing call through IncomingCallCoordinator.
 * A message push adds a line to a per-room MessagingStyle notification, refreshes a group summary
 * and recounts unread lines; static helpers let other code remove a room's notification and redo
 * that count.
 */
package ru.selrinia.messenger.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import ru.selrinia.messenger.AppVisibility;
import ru.selrinia.messenger.AvatarCache;
import ru.selrinia.messenger.CallStateGuard;
import ru.selrinia.messenger.MainActivity;
import ru.selrinia.messenger.R;
import ru.selrinia.messenger.VoipCallFlow;
import ru.selrinia.messenger.telecom.IncomingCallCoordinator;

public class CallNotificationService extends FirebaseMessagingService {

    private static final String TAG = "CallNotificationService";

    /** Канал уведомлений о сообщениях. */
    private static final String MESSAGES_CHANNEL_ID = "messages";

    /** Группа уведомлений о сообщениях — чтобы Android показывал их «стопкой». */
    private static final String GROUP_KEY_MESSAGES = "ru.selrinia.messenger.MESSAGES";

    /** ID «summary»-уведомления для группы. */
    private static final int MESSAGES_SUMMARY_ID = 990001;

    /** Action для intent'а открытия чата по тапу на push. */
    public static final String ACTION_OPEN_CHAT = "ru.selrinia.messenger.OPEN_CHAT";

    /**
     * Passes the refreshed FCM token on to the Capacitor push plugin after the base class has
     * handled it.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        PushNotificationsPlugin.onNewToken(s);
    }

    /**
     * Every branch reads only the data payload, so a push that carries only a notification part
     * and no "type" falls through all branches and is only logged.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        Log.d(TAG, "FCM received: " + data);
        VoipCallFlow.log("fcm_received", "type=" + data.get("type") + " keys=" + data.keySet());

        if ("incoming_call".equals(data.get("type"))) {
            // A call started by the current user also stops any native incoming ring already up on
            // this device before the push is dropped.
            if (CallStateGuard.isSelfCaller(this, data.get("caller_id"))) {
                Log.d(TAG, "Ignoring incoming_call FCM from current user");
                CallForegroundService.cancelIncomingCall(this);
                return;
            }
            // A fresh incoming_call for a recently ended key is treated as a new attempt:
            // the recently-ended mark is cleared so the call can be shown. Only keys that are
            // actively in a call are suppressed.
            String key = callKey(data);
            // Clearing the ended mark comes before the active check, so a redial with the same key
            // is not swallowed by the mark of the previous call.
            if (CallStateGuard.isRecentlyEnded(key)) {
                VoipCallFlow.log("fcm_route",
                    "recently-ended key but fresh incoming_call FCM — clear end mark for redial/new attempt");
                Log.d(TAG, "Recently ended key but new incoming_call received; clearing to allow UI. key=" + key);
                CallStateGuard.clearEnded(key);
            }
            // This check catches a repeated push for a call that is already ringing or in
            // progress.
            if (CallStateGuard.isActive(key)) {
                VoipCallFlow.log("fcm_route", "duplicate active call → ignore");
                Log.d(TAG, "Ignoring duplicate incoming_call FCM for active call");
                return;
            }

            // The app is interactive on screen. Native UI is fully suppressed and the
            // incoming call is left to the WebSocket/JS side. Any auto-shown notification is
            // cancelled and native UI is marked inactive so the WebSocket path is not blocked.
            // Otherwise (background / swiped) the native FGS is started.
            boolean shouldWeb = AppVisibility.shouldRouteCallToWebView();
            // Logs every visibility input next to the routing result, so a wrong native/WebView
            // choice can be traced from the call-flow log.
            VoipCallFlow.log("fcm_route", "incoming_call visibility: shouldWeb=" + shouldWeb
                + " appInFg=" + AppVisibility.isAppInForeground()
                + " resumed>0=" + AppVisibility.hasResumedActivity()
                + " visible=" + AppVisibility.isActivityVisible()
                + " hasActivity=" + AppVisibility.hasActivityInstance());
            if (shouldWeb) {
                VoipCallFlow.log("fcm_route", "app interactive on screen → fully suppress native (WebSocket owns UI)");
                Log.d(TAG, "App is interactive on screen (resumed+visible or fg); ignoring FCM completely. WebSocket must deliver the incoming call to JS.");
                CallStateGuard.setNativeIncomingUiActive(this, false);
                cancelAnyPotentialAutoShownCallNotification();
                // Do not start FGS/Telecom.
                return;
            }

            // Any call notification already posted under the foreground service's call id is
            // removed before the native path starts.
            cancelAnyPotentialAutoShownCallNotification();
            // The flag is set before the service starts, so a call_accepted_elsewhere push that
            // arrives during startup passes the isNativeIncomingUiActive check below and can still
            // dismiss the ring.
            CallStateGuard.setNativeIncomingUiActive(this, true);
            VoipCallFlow.log("fcm_route", "native flag set before FGS");

            // The lock state is read once here and passed to the service, which receives it as a
            // plain argument.
            boolean locked = isDeviceLocked();
            boolean hasActivityInst = AppVisibility.hasActivityInstance();
            VoipCallFlow.log("fcm_route",
                "background → FGS native locked=" + locked
                    + " hasActivityInstance=" + hasActivityInst
                    + " minimized=" + AppVisibility.isAppMinimizedInBackground()
                    + " interactive=" + AppVisibility.shouldRouteCallToWebView());
            Log.d(TAG, "App is not interactive; starting native call UI, locked=" + locked + " hasActivity=" + hasActivityInst);
            // Prefetch caller avatar for the incoming call UI.
            AvatarCache.prefetch(this, data.get("caller_avatar"));
            CallForegroundService.startIncomingCall(this, data, locked);
        } else if ("call_cancelled".equals(data.get("type"))) {
            Log.d(TAG, "Call cancelled by remote party, stopping native ring");
            VoipCallFlow.log("fcm_cancel", "Stopping active call");
            // A remote cancel ends the call with no guard checks, unlike the accepted-elsewhere
            // branch below.
            IncomingCallCoordinator.endCall(this, data);
        } else if ("call_accepted_elsewhere".equals(data.get("type"))) {
            // Ignore if the call was answered on this device
            if (CallStateGuard.isAnsweredHere(callKey(data))) {
                VoipCallFlow.log("fcm_accepted_elsewhere", "answered here → ignore");
                return;
            }
            // Dismiss native ring only when this device has a native incoming UI up.
            if (!CallStateGuard.isNativeIncomingUiActive(this)) {
                VoipCallFlow.log("fcm_accepted_elsewhere", "no native ring → ignore");
                return;
            }
            Log.d(TAG, "Call answered on another device, dismissing native ring");
            VoipCallFlow.log("fcm_accepted_elsewhere", "dismiss native ring");
            IncomingCallCoordinator.endCall(this, data);
        } else if ("message".equals(data.get("type"))) {
            // Когда приложение видимо, уведомлением рулит WebSocket — показывать здесь
            // второй раз нельзя. Иначе показываем нативное уведомление прямо из FCM.
            handleMessagePush(data);
        }
    }

    /** Убирает уведомление о звонке (id 999999), если оно уже показано. */
    private void cancelAnyPotentialAutoShownCallNotification() {
        // Best effort: a missing manager or any exception leaves the notification as it is.
        try {
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) mgr.cancel(CallForegroundService.CALL_NOTIFICATION_ID);
        } catch (Exception ignored) {}
    }

    /** Key used by the duplicate / end guards. */
    private String callKey(Map<String, String> data) {
        // Examples: call_id "42" gives "call:42"; no call_id with room "r1" and caller "u5" gives
        // "room:r1:caller:u5"; only room "r1" gives "room:r1"; neither gives null. Blank or
        // whitespace-only values count as missing.
        if (data == null) return null;
        String callId = data.get("call_id");
        if (callId != null && !callId.trim().isEmpty()) return "call:" + callId;
        String roomId = data.get("room_id");
        String callerId = data.get("caller_id");
        if (roomId != null && !roomId.trim().isEmpty() && callerId != null && !callerId.trim().isEmpty()) {
            return "room:" + roomId + ":caller:" + callerId;
        }
        if (roomId != null && !roomId.trim().isEmpty()) return "room:" + roomId;
        return null;
    }

    /** Lockscreen detection without touching AppVisibility. */
    private boolean isDeviceLocked() {
        // A null KeyguardManager counts as unlocked.
        android.app.KeyguardManager km =
            (android.app.KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    /**
     * All three conditions must hold to skip. For example, a resumed and visible activity whose
     * content is not ready yet still gets the native notification.
     */
    private void handleMessagePush(Map<String, String> data) {
        if (AppVisibility.hasResumedActivity() && AppVisibility.isActivityVisible() && MainActivity.isContentReady()) {
            Log.d(TAG, "Message FCM while app visible — WebSocket owns UI");
            return;
        }

        String roomId = data.get("room_id");
        // The room id is required because it picks the notification id and the chat opened on tap.
        if (roomId == null || roomId.trim().isEmpty()) {
            Log.w(TAG, "Message FCM without room_id, ignoring");
            return;
        }

        showMessageNotification(data);
    }

    /** Проверяет OS-разрешение (на Android 13+ без него уведомления не показываются). */
    private boolean canPostNotifications() {
        // On Android 13+ the runtime permission decides. Below that, the user's app-level switch
        // decides, and a missing manager counts as allowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        }
        NotificationManager mgr = getSystemService(NotificationManager.class);
        return mgr == null || mgr.areNotificationsEnabled();
    }

    /** Гарантирует, что канал 'messages' существует с IMPORTANCE_HIGH + звуком/вибрацией. */
    private void ensureMessagesChannel() {
        // An existing channel returns early because the app cannot change a channel's sound or
        // importance after creation. ensureMessagesChannelStatic creates the same channel id
        // without sound or vibration settings, so whichever runs first fixes the channel's
        // settings.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        NotificationManager mgr = getSystemService(NotificationManager.class);
        if (mgr == null) return;
        if (mgr.getNotificationChannel(MESSAGES_CHANNEL_ID) != null) return;

        NotificationChannel ch = new NotificationChannel(
            MESSAGES_CHANNEL_ID,
            "Сообщения",
            NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Уведомления о новых сообщениях");
        // Sound and vibration are set explicitly on the channel itself.
        android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
            .build();
        ch.setSound(android.media.RingtoneManager.getDefaultUri(
            android.media.RingtoneManager.TYPE_NOTIFICATION), attrs);
        ch.enableVibration(true);
        // Pattern values alternate off and on durations in milliseconds: no delay, 250 ms buzz,
        // 250 ms pause, 250 ms buzz.
        ch.setVibrationPattern(new long[]{0, 250, 250, 250});
        ch.enableLights(true);
        ch.setLightColor(0xFF2196F3);
        ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        ch.setShowBadge(true);
        mgr.createNotificationChannel(ch);
    }

    /**
     * Показывает/обновляет нативное push-уведомление о новом сообщении. Каждый новый FCM
     * добавляет новую строку в `MessagingStyle`, а `notify(id, ...)` с одинаковым ID
     * *обновляет* существующее уведомление комнаты, а не плодит новое.
     */
    private void showMessageNotification(Map<String, String> data) {
        // Checked before any work, so without permission no channel is created and nothing is
        // posted.
        if (!canPostNotifications()) {
            Log.w(TAG, "Message FCM dropped — POST_NOTIFICATIONS not granted");
            return;
        }
        ensureMessagesChannel();

        String roomId = data.get("room_id");
        String senderName = data.get("sender_name");
        // The sender falls back from sender_name to title to a fixed default. A blank title is not
        // null, so it passes this step and is then replaced by the default on the next line.
        if ((senderName == null || senderName.trim().isEmpty()) && data.get("title") != null) {
            senderName = data.get("title");
        }
        if (senderName == null || senderName.trim().isEmpty()) senderName = "Новое сообщение";

        String text = data.get("message_text");
        // The text falls back from message_text to body, and ends as an empty string if both are
        // missing.
        if (text == null || text.trim().isEmpty()) text = data.get("body");
        if (text == null) text = "";

        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) return;

        // The same room id always hashes to the same id, so each push for a room replaces that
        // room's notification instead of adding one.
        int notifId = ("msg:" + roomId).hashCode();

        Intent open = new Intent(this, MainActivity.class);
        open.setAction(ACTION_OPEN_CHAT);
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity at the top of the
        // task, which gets it as a new intent instead of a fresh instance.
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("type", "message");
        open.putExtra("room_id", roomId);
        open.putExtra("sender_name", senderName);
        open.putExtra("message_text", text);
        open.putExtra("click_action", "OPEN_CHAT");
        // Intents that differ only in extras match the same PendingIntent, so the per-room request
        // code keeps rooms apart. FLAG_UPDATE_CURRENT swaps in the latest message's extras.
        PendingIntent pi = PendingIntent.getActivity(
            this,
            ("open_chat:" + roomId).hashCode(),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Person me = new Person.Builder().setName("Вы").build();
        // Reusing the shown style keeps earlier lines. If the user dismissed the notification, or
        // none is shown, history restarts from this message.
        NotificationCompat.MessagingStyle style = extractRoomStyle(mgr, notifId);
        if (style == null) style = new NotificationCompat.MessagingStyle(me);
        Person sender = new Person.Builder().setName(senderName).build();
        style.addMessage(text, System.currentTimeMillis(), sender);

        // For example, a room that already showed 2 lines has 3 after this push.
        int roomCount = style.getMessages().size();
        // This room's old notification is excluded because roomCount already includes its lines.
        // With room A now at 3 and room B showing 2, the total is 5.
        int total = computeTotalUnread(mgr, notifId, roomCount);

        Notification notification = new NotificationCompat.Builder(this, MESSAGES_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setStyle(style)
            .setContentTitle(senderName)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setNumber(total)
            .setGroup(GROUP_KEY_MESSAGES)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build();
        // The badge count is applied to the object before it is posted, so the posted notification
        // carries it.
        applyLauncherBadge(notification, total);

        mgr.notify(notifId, notification);
        // The summary is posted after the child so the group has a member when the summary
        // appears.
        postGroupSummary(mgr, total);

        Log.d(TAG, "Posted message notification for room " + roomId + " (room=" + roomCount + " total=" + total + ")");
    }

    /** Суммарное число непрочитанных сообщений: сумма размеров `MessagingStyle` по всем активным
     *  уведомлениям (по строке на комнату), кроме [excludeId] и summary, плюс
     *  счётчик текущей комнаты. */
    private int computeTotalUnread(NotificationManager mgr, int excludeId, int currentRoomCount) {
        // Notifications with no MessagingStyle, such as call notifications, add nothing. An
        // exception during iteration returns the sum reached so far.
        int total = currentRoomCount;
        try {
            for (StatusBarNotification sbn : mgr.getActiveNotifications()) {
                if (sbn.getId() == excludeId || sbn.getId() == MESSAGES_SUMMARY_ID) continue;
                NotificationCompat.MessagingStyle s = NotificationCompat.MessagingStyle
                    .extractMessagingStyleFromNotification(sbn.getNotification());
                if (s != null) total += s.getMessages().size();
            }
        } catch (Throwable ignored) {}
        return total;
    }

    /** Дублирует общий счётчик в поле `extraNotification` (если оно есть на устройстве)
     *  через reflection. */
    private void applyLauncherBadge(Notification n, int count) {
        applyLauncherBadgeStatic(n, count);
    }

    private static void applyLauncherBadgeStatic(Notification n, int count) {
        try {
            // If the field or method does not exist on this device, the reflective lookup throws,
            // the error is swallowed and the notification stays unchanged.
            Field f = n.getClass().getDeclaredField("extraNotification");
            f.setAccessible(true);
            Object extra = f.get(n);
            Method m = extra.getClass().getDeclaredMethod("setMessageCount", int.class);
            m.setAccessible(true);
            m.invoke(extra, count);
        } catch (Throwable ignored) {}
    }

    /** Достаёт `MessagingStyle` из нотификации, которая уже показана. */
    private NotificationCompat.MessagingStyle extractRoomStyle(NotificationManager mgr, int notifId) {
        // Returns the style of the active notification with this id, or null if none is shown, it
        // has no MessagingStyle, or the lookup fails.
        try {
            for (StatusBarNotification sbn : mgr.getActiveNotifications()) {
                if (sbn.getId() == notifId) {
                    return NotificationCompat.MessagingStyle
                        .extractMessagingStyleFromNotification(sbn.getNotification());
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private void postGroupSummary(NotificationManager mgr, int total) {
        postGroupSummaryStatic(this, mgr, total);
    }

    /** Стабильный id нативного уведомления для комнаты. */
    public static int notificationIdForRoom(String roomId) {
        // Trims the id and maps null to an empty room. showMessageNotification hashes the
        // untrimmed room id, so both give the same id only for ids without outer spaces.
        String r = roomId != null ? roomId.trim() : "";
        return ("msg:" + r).hashCode();
    }

    /** Убирает нативное уведомление комнаты. Если непрочитанных больше не осталось,
     *  summary тоже прячем. */
    public static void cancelMessageNotification(Context ctx, String roomId) {
        // Null context or a blank room id does nothing, so summary and badge are left as they are.
        if (ctx == null || roomId == null || roomId.trim().isEmpty()) return;
        NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) return;
        mgr.cancel(notificationIdForRoom(roomId));
        Log.d(TAG, "Cancelled message notification for room " + roomId);
        // The count is taken after the cancel, so the removed room's lines are left out of the new
        // total.
        int total = computeTotalUnreadFromActive(mgr);
        if (total > 0) {
            postGroupSummaryStatic(ctx, mgr, total);
        } else {
            // With no unread lines left, the summary is removed and the launcher badge is pushed
            // to zero.
            mgr.cancel(MESSAGES_SUMMARY_ID);
            applyLauncherBadgeZero(ctx, mgr);
        }
    }

    private static int computeTotalUnreadFromActive(NotificationManager mgr) {
        int total = 0;
        try {
            for (StatusBarNotification sbn : mgr.getActiveNotifications()) {
                // Unlike computeTotalUnread, nothing is excluded apart from the summary, because
                // the caller has already cancelled the room.
                if (sbn.getId() == MESSAGES_SUMMARY_ID) continue;
                NotificationCompat.MessagingStyle s = NotificationCompat.MessagingStyle
                    .extractMessagingStyleFromNotification(sbn.getNotification());
                if (s != null) total += s.getMessages().size();
            }
        } catch (Throwable ignored) {}
        return total;
    }

    /**
     * Creates only a minimal high-importance channel so the summary can be built when no message
     * push has created one yet.
     */
    private static void ensureMessagesChannelStatic(Context ctx) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) return;
        if (mgr.getNotificationChannel(MESSAGES_CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
            MESSAGES_CHANNEL_ID, "Сообщения", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Уведомления о новых сообщениях");
        ch.setShowBadge(true);
        mgr.createNotificationChannel(ch);
    }

    /**
     * GROUP_ALERT_CHILDREN keeps the summary silent so only the room notifications sound. Any
     * failure is logged and skipped.
     */
    private static void postGroupSummaryStatic(Context ctx, NotificationManager mgr, int total) {
        try {
            ensureMessagesChannelStatic(ctx);
            Notification n = new NotificationCompat.Builder(ctx, MESSAGES_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle("Сообщения")
                .setGroup(GROUP_KEY_MESSAGES)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setNumber(total)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
            applyLauncherBadgeStatic(n, total);
            mgr.notify(MESSAGES_SUMMARY_ID, n);
        } catch (Throwable t) {
            Log.w(TAG, "group summary post failed: " + t.getMessage());
        }
    }

    /** total=0 ⇒ постим silent-summary с нулевым счётчиком и сразу убираем его. */
    private static void applyLauncherBadgeZero(Context ctx, NotificationManager mgr) {
        // The zero count reaches the launcher only through a posted notification, so one is posted
        // silently with count 0 and then cancelled at once.
        try {
            ensureMessagesChannelStatic(ctx);
            Notification n = new NotificationCompat.Builder(ctx, MESSAGES_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle("Сообщения")
                .setNumber(0)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
            applyLauncherBadgeStatic(n, 0);
            mgr.notify(MESSAGES_SUMMARY_ID, n);
            mgr.cancel(MESSAGES_SUMMARY_ID);
        } catch (Throwable t) {
            Log.w(TAG, "launcher badge zero failed: " + t.getMessage());
        }
    }
}
