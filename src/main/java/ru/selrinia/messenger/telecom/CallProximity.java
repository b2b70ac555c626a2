/*
 * Holds the proximity screen-off wake lock. It is created once and switched on and off by acquire
 * and release, which IncomingCallCoordinator calls depending on the audio route and media state.
 */
package ru.selrinia.messenger.telecom;

import android.content.Context;
import android.os.PowerManager;

import ru.selrinia.messenger.VoipCallFlow;

/**
 * Гасит экран у уха во время разговора через динамик у уха.
 * Экран гаснет, когда устройство у уха, и включается обратно при отведении.
 */
final class CallProximity {

    private static final String TAG = "telecom_proximity";

    private static PowerManager.WakeLock wakeLock;

    private CallProximity() {}

    static synchronized void acquire(Context context) {
        if (context == null) {
            return;
        }
        try {
            PowerManager pm = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return;
            }
            int flag = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
            // On devices that lack this wake-lock level, no lock is ever created, so release finds
            // nothing to drop.
            if (!pm.isWakeLockLevelSupported(flag)) {
                VoipCallFlow.log(TAG, "PROXIMITY_SCREEN_OFF not supported");
                return;
            }
            if (wakeLock == null) {
                wakeLock = pm.newWakeLock(flag, "cod1:call_proximity");
                // Not reference counted, so a single release fully drops the lock.
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) {
                // No timeout is given, unlike the CPU lock, so the screen keeps reacting to the
                // sensor until release is called.
                wakeLock.acquire();
                VoipCallFlow.log(TAG, "proximity acquired (earpiece)");
            }
        } catch (Throwable t) {
            VoipCallFlow.warn(TAG, "acquire failed: " + t.getMessage());
        }
    }

    static synchronized void release() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                // Включить экран только после того, как датчик перестанет видеть объект
                wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                VoipCallFlow.log(TAG, "proximity released");
            }
        } catch (Throwable t) {
            VoipCallFlow.warn(TAG, "release failed: " + t.getMessage());
        }
    }
}
