/*
 * Tracks, in static volatile fields, whether the app's UI exists and is on screen, fed from two
 * sides. init registers activity and process lifecycle callbacks that keep a resumed-activity
 * count and a process foreground flag, while the activity itself reports its creation, visibility
 * and task id through the setters. Callers read combinations of these flags, for example to decide
 * whether an incoming call goes to the WebView. Until init has run, isAppInForeground falls back
 * to the activity-reported visibility.
 */
package ru.selrinia.messenger;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

/** Держит в памяти факт видимости UI (Activity на экране). */
public final class AppVisibility {

    /** Есть ли сейчас созданный экземпляр Activity. */
    private static volatile boolean activityCreated = false;

    /** Activity на переднем плане: пользователь смотрит на UI. */
    private static volatile boolean activityVisible = false;
    /**
     * Raised on each resume and lowered on each pause, so with one activity it is 1 while that
     * activity is resumed and 0 otherwise.
     */
    private static volatile int resumedActivityCount = 0;
    private static volatile boolean appInForeground = false;
    private static volatile boolean initialized = false;

    /** Task ID of the activity, or -1 if none. */
    private static volatile int activityTaskId = -1;

    private AppVisibility() {}

    public static void init(Application application) {
        // Stops the callbacks from being registered twice, which would count every resume and
        // pause double.
        if (initialized) return;
        initialized = true;

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // No-op.
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // No-op.
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivityCount++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clamped at zero so a pause with no matching counted resume, such as one for an
                // activity resumed before init ran, cannot push the count negative.
                resumedActivityCount = Math.max(0, resumedActivityCount - 1);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // No-op.
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // No-op.
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // No-op.
            }
        });

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(LifecycleOwner owner) {
                appInForeground = true;
            }

            @Override
            public void onStop(LifecycleOwner owner) {
                appInForeground = false;
                // A process stop means nothing is on screen, so the activity-reported visibility
                // flag is cleared here as well, without waiting for the activity's own setter.
                activityVisible = false;
            }
        });
    }

    public static void setActivityCreated(boolean created) {
        activityCreated = created;
        // Losing the activity instance also resets its visibility to false and its task id to -1.
        if (!created) {
            activityVisible = false;
            activityTaskId = -1;
        }
    }

    public static void setActivityVisible(boolean visible) {
        activityVisible = visible;
    }

    public static void setActivityTaskId(int id) {
        activityTaskId = id;
    }

    public static boolean hasActivityInstance() { return activityCreated; }
    public static boolean isActivityVisible() { return activityVisible; }

    public static boolean isAppInForeground() {
        // Use ProcessLifecycleOwner when initialized; fall back to activity visibility.
        return initialized ? appInForeground : activityVisible;
    }

    public static boolean hasResumedActivity() { return resumedActivityCount > 0; }

    public static boolean shouldRouteCallToWebView() {
        // True when a resumed activity has also reported itself visible, or when the process
        // lifecycle says the app is started. appInForeground is read directly, so before init only
        // the first condition can hold.
        return (hasResumedActivity() && isActivityVisible()) || appInForeground;
    }

    public static boolean isAppMinimizedInBackground() { return hasActivityInstance() && !isActivityVisible(); }

    /** Returns the task ID of the activity, or -1 if no activity exists. */
    public static int getActivityTaskId() { return activityTaskId; }
}
