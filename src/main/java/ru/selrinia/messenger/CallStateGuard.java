/*
 * Filters incoming-call events by remembering, in process memory, which call keys recently ended,
 * are active, or were answered on this device. It also persists two values in SharedPreferences:
 * the current user id and a flag for the native incoming-call UI. Intents and bundles are reduced
 * to a string key by keyFromBundle, and every mark or check on the maps first runs prune, so an
 * entry lives at most about a minute after it was last written. The map methods are synchronized
 * on the class, while the preference methods rely on SharedPreferences alone.
 */
package ru.selrinia.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CallStateGuard {

    private static final String TAG = "CallStateGuard";
    private static final String PREFS_NAME = "cod1_call_state";
    private static final String KEY_CURRENT_USER_ID = "current_user_id";
    private static final String KEY_NATIVE_INCOMING_UI = "native_incoming_ui_active";
    private static final long STALE_WINDOW_MS = 60_000L;
    private static final int MAX_KEYS = 32;

    /**
     * Access-ordered LinkedHashMap: put and get move a key to the end, and when a 33rd key arrives
     * the least recently accessed key is evicted.
     */
    private static final Map<String, Long> endedCalls = new LinkedHashMap<String, Long>(MAX_KEYS, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > MAX_KEYS;
        }
    };
    private static final Map<String, Long> activeCalls = new LinkedHashMap<String, Long>(MAX_KEYS, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > MAX_KEYS;
        }
    };

    // Call keys this device actually answered. Used to ignore stale events for those calls.
    // Bounded by MAX_KEYS; entries older than STALE_WINDOW_MS are pruned.
    private static final Map<String, Long> answeredHereCalls = new LinkedHashMap<String, Long>(MAX_KEYS, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > MAX_KEYS;
        }
    };

    private CallStateGuard() {
    }

    public static void setCurrentUserId(Context context, String userId) {
        if (context == null || userId == null || userId.trim().isEmpty()) return;
        // Stored trimmed, which isSelfCaller relies on when it compares against a trimmed caller
        // id.
        prefs(context).edit().putString(KEY_CURRENT_USER_ID, userId.trim()).apply();
        Log.d(TAG, "Current native user set: " + userId);
    }

    public static String getCurrentUserId(Context context) {
        if (context == null) return null;
        return prefs(context).getString(KEY_CURRENT_USER_ID, null);
    }

    public static boolean isSelfCaller(Context context, String callerId) {
        if (context == null || callerId == null || callerId.trim().isEmpty()) return false;
        String currentUserId = prefs(context).getString(KEY_CURRENT_USER_ID, null);
        // Until setCurrentUserId has run, the stored value is null, so no caller is treated as
        // self.
        boolean self = currentUserId != null && currentUserId.equals(callerId.trim());
        if (self) {
            Log.d(TAG, "Ignoring self-originated incoming call for user: " + currentUserId);
        }
        return self;
    }

    public static synchronized void markEnded(Intent intent) {
        markEnded(keyFromIntent(intent));
    }

    public static synchronized void markEnded(Bundle data) {
        markEnded(keyFromBundle(data));
    }

    public static synchronized void markEnded(String key) {
        if (key == null || key.trim().isEmpty()) return;
        // Pruning before the put stops expired entries from filling slots and forcing a live key
        // out through the size limit.
        prune();
        endedCalls.put(key, System.currentTimeMillis());
        // An ended call is no longer active or answered here, so those marks are removed at once
        // instead of being left to expire.
        activeCalls.remove(key);
        answeredHereCalls.remove(key);
        Log.d(TAG, "Marked call ended: " + key);
    }

    /**
     * Marks a call as answered by this device. Any later stale event for the same key is then
     * reported by {@link #isAnsweredHere(String)}.
     */
    public static synchronized void markAnsweredHere(String key) {
        if (key == null || key.trim().isEmpty()) return;
        prune();
        answeredHereCalls.put(key, System.currentTimeMillis());
        Log.d(TAG, "Marked call answered here: " + key);
    }

    /** True if this device already answered the call with this key (stale event guard). */
    public static synchronized boolean isAnsweredHere(String key) {
        if (key == null || key.trim().isEmpty()) return false;
        prune();
        return answeredHereCalls.containsKey(key);
    }

    /** Native-only incoming flag. Written with commit() so it is persisted synchronously. */
    public static void setNativeIncomingUiActive(Context context, boolean active) {
        if (context == null) return;
        prefs(context).edit().putBoolean(KEY_NATIVE_INCOMING_UI, active).commit();
        Log.d(TAG, "Native incoming UI active: " + active);
    }

    public static boolean isNativeIncomingUiActive(Context context) {
        if (context == null) return false;
        return prefs(context).getBoolean(KEY_NATIVE_INCOMING_UI, false);
    }

    public static synchronized void markActive(String key) {
        if (key == null || key.trim().isEmpty()) return;
        prune();
        activeCalls.put(key, System.currentTimeMillis());
        Log.d(TAG, "Marked call active: " + key);
    }

    public static synchronized boolean isActive(String key) {
        if (key == null || key.trim().isEmpty()) return false;
        prune();
        // Because of prune, a mark made at t=0 still counts at t=60000 ms but is gone at t=60001
        // ms, unless markActive refreshed it in between.
        return activeCalls.containsKey(key);
    }

    public static synchronized boolean hasAnyActiveCall() {
        prune();
        return !activeCalls.isEmpty();
    }

    public static synchronized void clearActive(String key) {
        if (key == null || key.trim().isEmpty()) return;
        activeCalls.remove(key);
    }

    public static synchronized void clearAllActive() {
        if (!activeCalls.isEmpty()) {
            activeCalls.clear();
            Log.d(TAG, "Cleared all active call marks");
        }
    }

    public static synchronized boolean isRecentlyEnded(Intent intent) {
        return isRecentlyEnded(keyFromIntent(intent));
    }

    public static synchronized boolean isRecentlyEnded(Bundle data) {
        return isRecentlyEnded(keyFromBundle(data));
    }

    public static synchronized boolean isRecentlyEnded(String key) {
        if (key == null || key.trim().isEmpty()) return false;
        prune();
        Long endedAt = endedCalls.get(key);
        // The test uses < while prune removes only entries older than the window. So at exactly
        // 60000 ms the entry survives pruning but no longer counts as recent.
        boolean recent = endedAt != null && (System.currentTimeMillis() - endedAt) < STALE_WINDOW_MS;
        if (recent) {
            Log.d(TAG, "Ignoring recently ended call: " + key);
        }
        return recent;
    }

    /**
     * Clears the recently-ended mark for this call key, so a deliberate new attempt (e.g. a redial)
     * for the same key is not blocked by the window of the previous attempt.
     */
    public static synchronized void clearEnded(String key) {
        if (key == null || key.trim().isEmpty()) return;
        endedCalls.remove(key);
        Log.d(TAG, "Cleared recently-ended mark (new attempt/redial allowed): " + key);
    }

    public static synchronized void clearEnded(Intent intent) {
        clearEnded(keyFromIntent(intent));
    }

    public static synchronized void clearEnded(Bundle data) {
        clearEnded(keyFromBundle(data));
    }

    public static String keyFromIntent(Intent intent) {
        if (intent == null) return null;
        return keyFromBundle(intent.getExtras());
    }

    /**
     * Key precedence is a non-blank call_id first, then room_id with caller_id, then room_id
     * alone. For example, call_id "42" gives "call:42", and room "r1" with caller "u7" gives
     * "room:r1:caller:u7". Values are checked in trimmed form but inserted as they are, so a
     * padded id yields a different key from the unpadded one.
     */
    public static String keyFromBundle(Bundle data) {
        if (data == null) return null;
        String callId = data.getString("call_id");
        if (callId != null && !callId.trim().isEmpty()) {
            return "call:" + callId;
        }
        String roomId = data.getString("room_id");
        String callerId = data.getString("caller_id");
        if (roomId != null && !roomId.trim().isEmpty()
                && callerId != null && !callerId.trim().isEmpty()) {
            return "room:" + roomId + ":caller:" + callerId;
        }
        if (roomId != null && !roomId.trim().isEmpty()) {
            return "room:" + roomId;
        }
        // A null key turns every mark on this event into a no-op and every check into false.
        return null;
    }

    private static void prune() {
        long now = System.currentTimeMillis();
        // Each map expires independently, and an entry older than 60000 ms is dropped regardless
        // of its access order or the map's size.
        endedCalls.entrySet().removeIf(entry -> now - entry.getValue() > STALE_WINDOW_MS);
        activeCalls.entrySet().removeIf(entry -> now - entry.getValue() > STALE_WINDOW_MS);
        answeredHereCalls.entrySet().removeIf(entry -> now - entry.getValue() > STALE_WINDOW_MS);
    }

    private static SharedPreferences prefs(Context context) {
        // Goes through the application context so the same preferences file is reached whatever
        // context the caller passes.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
