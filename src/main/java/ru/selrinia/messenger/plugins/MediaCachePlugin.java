/*
 * Clears the bridge WebView's memory and disk cache on request from JS. The work is posted to the
 * main looper because WebView methods must run on the UI thread, and the call is settled from
 * there.
 */
package ru.selrinia.messenger.plugins;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin that clears the WebView HTTP/resource cache
 * on the main thread.
 */
@CapacitorPlugin(name = "MediaCache")
public class MediaCachePlugin extends Plugin {

    @PluginMethod
    public void clear(PluginCall call) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            try {
                WebView wv = bridge != null ? bridge.getWebView() : null;
                if (wv != null) {
                    // includeDiskFiles=true clears both memory and disk caches
                    wv.clearCache(true);
                }
                // Resolves even when no bridge or WebView exists, so success does not prove
                // anything was cleared; only an exception from clearCache rejects.
                call.resolve();
            } catch (Exception e) {
                call.reject("clearCache failed: " + e.getMessage());
            }
        });
    }
}
