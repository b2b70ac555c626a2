/*
 * Keeps one partial CPU wake lock for the call. It is created lazily and shared by acquire and
 * release under the class lock.
 */
package ru.selrinia.messenger.telecom;

import android.content.Context;
import android.os.PowerManager;

import ru.selrinia.messenger.VoipCallFlow;

/**
 * Держит CPU активным во время звонка (partial wake lock).
 */
final class CallKeepAlive {

    private static final String TAG = "telecom_keepalive";
    /** Безопасный потолок, если cleanup не вызвался. */
    private static final long SAFETY_TIMEOUT_MS = 2 * 60 * 60 * 1000L;

    private static PowerManager.WakeLock wakeLock;

    private CallKeepAlive() {}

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
            if (wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cod1:call_keepalive");
                // Not reference counted, so a single release drops the lock however many times
                // acquire ran.
                wakeLock.setReferenceCounted(false);
            }
            // Skipped while the lock is held, so a repeated acquire does not restart the two-hour
            // timeout.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire(SAFETY_TIMEOUT_MS);
                VoipCallFlow.log(TAG, "cpu wake lock acquired");
            }
        } catch (Throwable t) {
            // Failures are only logged, and the call goes on without the lock.
            VoipCallFlow.warn(TAG, "acquire failed: " + t.getMessage());
        }
    }

    static synchronized void release() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                VoipCallFlow.log(TAG, "cpu wake lock released");
            }
        } catch (Throwable t) {
            VoipCallFlow.warn(TAG, "release failed: " + t.getMessage());
        }
    }
}
