/*
 * Builds one throwaway WebView per process on the main thread, applies JavaScript and the shared
 * cache settings, and loads about:blank. It logs how long this took; any failure is only logged.
 */
package ru.selrinia.messenger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Заранее поднимаем движок WebView один раз за процесс.
 * WebView нужно создавать на главном потоке.
 */
public final class WebViewPrewarm {
    private static final String TAG = "WebViewPrewarm";
    private static volatile boolean started = false;

    private WebViewPrewarm() {
    }

    public static void start(Context context) {
        if (started || context == null) {
            return;
        }
        // The flag is set before posting, so later calls return at once even if the posted work
        // has not run yet or has failed.
        started = true;
        // Uses the application context, so the WebView holds no reference to an activity.
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            long t0 = System.currentTimeMillis();
            try {
                WebView wv = new WebView(appContext);
                WebSettings s = wv.getSettings();
                s.setJavaScriptEnabled(true);
                WebViewCache.apply(s);
                wv.loadUrl("about:blank");
                long ms = System.currentTimeMillis() - t0;
                Log.i(TAG, "LaunchTiming webViewPrewarm_ms=" + ms);
            } catch (Exception e) {
                Log.w(TAG, "prewarm failed", e);
            }
        });
    }
}
