/*
 * Writes call-flow log lines under one shared tag, each formatted as "step | message" at info,
 * warning or error level. error attaches the stack trace only when a throwable is given.
 */
package ru.selrinia.messenger;

import android.util.Log;

public final class VoipCallFlow {
    public static final String TAG = "VoipCallFlow";

    private VoipCallFlow() {
    }

    public static void log(String step, String message) {
        Log.i(TAG, step + " | " + message);
    }

    public static void warn(String step, String message) {
        Log.w(TAG, step + " | " + message);
    }

    public static void error(String step, String message, Throwable error) {
        if (error != null) {
            Log.e(TAG, step + " | " + message, error);
        } else {
            Log.e(TAG, step + " | " + message);
        }
    }
}
