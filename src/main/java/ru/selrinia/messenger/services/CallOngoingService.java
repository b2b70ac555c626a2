/*
 * Keeps the app process at foreground priority while a call is in progress, using a silent,
 * low-importance ongoing notification that reopens MainActivity when tapped. The static start and
 * stop methods talk to the service through three volatile fields: running, instance and
 * stopRequested. running turns true in onCreate. A stop that finds no instance sets stopRequested,
 * and onStartCommand honours it only after startForeground has run. Audio routing and Telecom are
 * not touched here.
 */
package ru.selrinia.messenger.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ru.selrinia.messenger.MainActivity;
import ru.selrinia.messenger.R;
import ru.selrinia.messenger.VoipCallFlow;

/**
 * Foreground service для активного разговора.
 *
 * Назначение: пока идёт звонок, держать процесс с foreground-приоритетом, даже когда
 * пользователь закрыл Activity или вернулся на Home.
 *
 * Сервис не трогает audio routing и Telecom — тут только присутствие в foreground.
 */
public class CallOngoingService extends Service {

    private static final String TAG = "CallOngoingService";

    public static final String ACTION_START = "ru.selrinia.messenger.action.START_ONGOING_CALL";

    /**
     * ID отдельного notification-канала для активного звонка.
     */
    private static final String CHANNEL_ID = "ongoing_call";
    private static final int NOTIF_ID = 999_998;

    /**
     * running turns true only in onCreate, so start calls made before the service is created each
     * send another start intent.
     */
    private static volatile boolean running = false;
    private static volatile CallOngoingService instance = null;
    /** Set by a stop that finds no instance yet, so the service stops once it is created. */
    private static volatile boolean stopRequested = false;

    /** Запускает foreground-сервис. Безопасно вызывать много раз. */
    public static void start(Context ctx) {
        // Any start after onCreate returns here, so repeated calls during a call cost nothing.
        if (running) return;
        if (ctx == null) return;
        // Clears a stale stop request, so a stop issued before an earlier start does not end this
        // new one.
        stopRequested = false;
        try {
            Intent i = new Intent(ctx.getApplicationContext(), CallOngoingService.class)
                .setAction(ACTION_START);
            // A service started this way must call startForeground shortly after, which is why
            // onStartCommand always does so first.
            ContextCompat.startForegroundService(ctx.getApplicationContext(), i);
        } catch (Throwable t) {
            VoipCallFlow.warn("fgs_ongoing", "start failed: " + t.getMessage());
        }
    }

    /** Гасит сервис. Идемпотентно. */
    public static void stop() {
        // instance is read once, so the stop acts on one service object even if onDestroy clears
        // the field meanwhile.
        final CallOngoingService s = instance;
        running = false;
        // A deferred stop is recorded only when no service exists yet. Otherwise the live service
        // is stopped directly.
        stopRequested = s == null;
        if (s != null) {
            try { s.stopForeground(true); } catch (Throwable ignore) {}
            try { s.stopSelf(); } catch (Throwable ignore) {}
        }
    }

    /** Был ли сервис поднят (для диагностики). */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            createChannel();
            Notification n = buildNotification();
            // startForeground runs even when a stop is pending, because the platform requires it
            // of a service started with startForegroundService.
            startForeground(NOTIF_ID, n);
            VoipCallFlow.log("fgs_ongoing", "in-call FGS started");
            // A stop that came before the service was created ends it now, after the
            // startForeground that its start requires.
            if (stopRequested) {
                running = false;
                stopForeground(true);
                stopSelf();
            }
        } catch (Throwable t) {
            VoipCallFlow.warn("fgs_ongoing", "startForeground failed: " + t.getMessage());
            // On failure the service stops itself, and running is cleared so a later start call
            // can try again.
            running = false;
            stopSelf();
        }
        // START_NOT_STICKY means the system does not recreate the service after killing the
        // process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Cleared only if it still points here, so a newer instance is not dropped.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call.
        PendingIntent pi = PendingIntent.getActivity(
            this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_call_notification)
            .setContentTitle("Идёт звонок")
            .setContentText("Нажмите, чтобы вернуться к звонку")
            .setContentIntent(pi)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSilent(true)
            .build();
    }

    private void createChannel() {
        // Channels exist only from Android O. An existing channel is kept because its settings
        // cannot be changed after creation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager m = getSystemService(NotificationManager.class);
        if (m == null) return;
        if (m.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            "Активный звонок",
            NotificationManager.IMPORTANCE_LOW
        );
        ch.setDescription("Индикатор идущего разговора (держит звонок живым в фоне)");
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setShowBadge(false);
        ch.enableVibration(false);
        ch.setSound(null, null);
        m.createNotificationChannel(ch);
    }
}
