/*
 * Manages the per-call session: the ongoing service, the CPU wake lock and the proximity lock. It
 * also opens the incoming-call screen and marks calls ended. The proximity lock is held only when
 * the route is the earpiece (desiredSpeaker false) and callMediaConnected is true. The expected
 * order is startCallSession (resetMedia true for a new call), then onCallMediaConnected, with
 * setCallSpeaker on route changes, and endCallSession or endCall at the end.
 */
package ru.selrinia.messenger.telecom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

import ru.selrinia.messenger.CallStateGuard;
import ru.selrinia.messenger.IncomingCallActivity;
import ru.selrinia.messenger.VoipCallFlow;
import ru.selrinia.messenger.services.CallForegroundService;
import ru.selrinia.messenger.services.CallOngoingService;

/**
 * Сессия звонка (Ongoing-сервис, wake lock, proximity) и показ {@link IncomingCallActivity}.
 */
public final class IncomingCallCoordinator {

    /**
     * Cleared by a new-call start and by endCallSession, and set once per call by
     * onCallMediaConnected.
     */
    private static volatile boolean callMediaConnected;
    private static volatile boolean desiredSpeaker;

    private IncomingCallCoordinator() {}

    private static void applyProximityForRoute(Context ctx, boolean speakerRoute) {
        // Спикер или ещё ждём медиа — экран не гасим.
        if (speakerRoute || !callMediaConnected) {
            CallProximity.release();
            // Only the earpiece-before-media case is logged. For example, startCallSession(ctx,
            // false, true) ends up here, and a later onCallMediaConnected acquires the lock.
            if (!speakerRoute && !callMediaConnected) {
                VoipCallFlow.log("call_proximity", "proximity deferred until media connected");
            }
            return;
        }
        CallProximity.acquire(ctx);
    }

    /**
     * Вызвать при подключении медиа звонка.
     * До этого proximity не включается.
     */
    public static synchronized void onCallMediaConnected(Context context) {
        // Later calls during the same call are ignored. With a null context the flag is still set,
        // and proximity is applied on the next setCallSpeaker or ensureCallSession.
        if (callMediaConnected) {
            return;
        }
        callMediaConnected = true;
        VoipCallFlow.log("call_session", "media connected — proximity enabled (speaker=" + desiredSpeaker + ")");
        if (context != null) {
            applyProximityForRoute(context.getApplicationContext(), desiredSpeaker);
        }
    }

    /** Ongoing-сервис, wake lock и proximity для звонка. */
    public static synchronized void startCallSession(Context context, boolean speakerRoute, boolean resetMedia) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        if (resetMedia) {
            callMediaConnected = false;
        }
        desiredSpeaker = speakerRoute;
        CallOngoingService.start(app);
        CallKeepAlive.acquire(app);
        applyProximityForRoute(app, speakerRoute);
        VoipCallFlow.log("call_session", "started, speaker=" + speakerRoute + " newCall=" + resetMedia);
    }

    /** Повторно поднять сессию с текущим маршрутом звука. */
    public static synchronized void ensureCallSession(Context context) {
        // Passes resetMedia false, so a call whose media is already connected keeps proximity
        // active.
        startCallSession(context, desiredSpeaker, false);
    }

    public static synchronized void setCallSpeaker(Context context, boolean speakerRoute) {
        if (context == null) {
            return;
        }
        desiredSpeaker = speakerRoute;
        applyProximityForRoute(context.getApplicationContext(), speakerRoute);
        VoipCallFlow.log("call_session", "speaker route=" + speakerRoute);
    }

    public static synchronized void endCallSession() {
        // desiredSpeaker is kept, so a later ensureCallSession reuses the last route.
        callMediaConnected = false;
        CallOngoingService.stop();
        CallProximity.release();
        CallKeepAlive.release();
    }

    /** Пометить звонок завершённым, остановить сессию и убрать уведомление входящего звонка. */
    public static void endCall(Context context, Map<String, String> data) {
        if (data != null) {
            CallStateGuard.markEnded(keyFromData(data));
        }
        endActiveCall();
        if (context != null) {
            CallForegroundService.cancelIncomingCall(context);
        }
    }

    public static void endCall(Bundle payload) {
        if (payload != null) {
            CallStateGuard.markEnded(payload);
        }
        endActiveCall();
    }

    public static void endActiveCall() {
        endCallSession();
    }

    public static void showIncomingUi(Context context, Bundle payload) {
        if (payload == null) {
            return;
        }
        Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.setAction(CallForegroundService.ACTION_SHOW_CALL);
        intent.putExtras(payload);
        // These are set after putExtras, so they replace any payload keys with the same names.
        intent.putExtra("type", "incoming_call");
        intent.putExtra("call_action", "show");
        // NEW_TASK allows the start from a non-activity context. CLEAR_TOP with SINGLE_TOP reuses
        // a running instance, which receives the intent through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        VoipCallFlow.log("call_show_ui", "IncomingCallActivity started");
    }

    private static String keyFromData(Map<String, String> data) {
        if (data == null) {
            return null;
        }
        String callId = data.get("call_id");
        // A blank call_id falls back to the room and caller pair. For example, {room_id=r1,
        // caller_id=u2} gives "room:r1:caller:u2", and if either is missing the key is null.
        if (callId != null && !callId.trim().isEmpty()) {
            return "call:" + callId;
        }
        String roomId = data.get("room_id");
        String callerId = data.get("caller_id");
        if (roomId != null && callerId != null) {
            return "room:" + roomId + ":caller:" + callerId;
        }
        return null;
    }
}
