package ru.selrinia.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Plays the device (a WebView package is installed) and starts the app as its launcher does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void installWebViewPackage() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        PageWebView.reset();
        freshProcess();
    }

    /**
     * Each test runs as a new process would: the app's static state starts over (the test JVM
     * keeps it between tests), and the application's onCreate registers AppVisibility again.
     */
    private static void freshProcess() throws Exception {
        String[] classes = {"AppVisibility", "MainActivity", "CallStateGuard", "plugins.CallActionPlugin",
                "services.CallForegroundService", "services.CallOngoingService",
                "telecom.IncomingCallCoordinator", "telecom.CallKeepAlive", "telecom.CallProximity",
                "telecom.CallAudioController"};
        for (String name : classes) {
            Class<?> type = Class.forName("ru.selrinia.messenger." + name);
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!java.lang.reflect.Modifier.isStatic(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                if (java.lang.reflect.Modifier.isFinal(modifiers)) {
                    if (field.get(null) instanceof java.util.Map) {
                        ((java.util.Map<?, ?>) field.get(null)).clear();
                    }
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else if (field.getType() == int.class) {
                    field.setInt(null, type == AppVisibility.class && field.getName().equals("activityTaskId") ? -1 : 0);
                } else if (!field.getType().isPrimitive()) {
                    field.set(null, null);
                }
            }
        }
        AppVisibility.init(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @After
    public void finishActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    protected MainActivity launch(Intent intent) {
        intent.setClassName("ru.selrinia.messenger", MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(Duration.ofMillis(500));
        return activity;
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    protected PageWebView page() {
        return Shadow.extract(webView());
    }

    protected static void idle(Duration duration) {
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** An image file's bytes: one colour, encoded as the format says. */
    protected static byte[] image(int width, int height, int color, android.graphics.Bitmap.CompressFormat format) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /** The next service start with this action, passing over the others. */
    protected static Intent startedService(String action) {
        Intent intent;
        while ((intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** window.Cod1Native as the page sees it. */
    protected MainActivity.Cod1NativeBridge cod1() {
        return (MainActivity.Cod1NativeBridge) page().getJavascriptInterface("Cod1Native");
    }

    protected boolean contentReady() throws Exception {
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("contentReady");
        field.setAccessible(true);
        return field.getBoolean(activity);
    }

    private int callbackIds = 0;

    /**
     * Calls a plugin method the way the page's Capacitor runtime does (a message to androidBridge)
     * and waits for the reply that the bridge evaluates as window.Capacitor.fromNative(...).
     */
    protected org.json.JSONObject callPlugin(String plugin, String method, String options) throws Exception {
        return awaitReply(send(plugin, method, options));
    }

    /** Posts the call and returns its callback id; a listener's events come back under that id. */
    protected String send(String plugin, String method, String options) {
        String id = "cb" + (++callbackIds);
        ((com.getcapacitor.MessageHandler) page().getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    protected org.json.JSONObject awaitReply(String callbackId) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        for (int i = 0; i < 500; i++) {
            idle();
            synchronized (PageWebView.scripts) {
                for (String script : PageWebView.scripts) {
                    if (script.startsWith(prefix) && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                        PageWebView.scripts.remove(script);
                        return new org.json.JSONObject(script.substring(prefix.length(), script.length() - 1));
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply for " + callbackId);
    }

    /**
     * Adds a page listener for a plugin's event and returns its callback id; the plugin's next
     * call (answered in order on the plugin thread) shows that the listener is in place.
     */
    protected String listen(String plugin, String event) throws Exception {
        String id = send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
        callPlugin(plugin, "checkPermissions", "{}");
        return id;
    }

    /** Waits for the app's background threads to get a script to the page. */
    protected void awaitPage(String fragment) throws InterruptedException {
        for (int i = 0; i < 500 && !pageRan(fragment); i++) {
            Thread.sleep(10);
            idle();
        }
        org.junit.Assert.assertTrue(fragment, pageRan(fragment));
    }

    protected boolean pageRan(String fragment) {
        synchronized (PageWebView.scripts) {
            return PageWebView.scripts.stream().anyMatch(script -> script.contains(fragment));
        }
    }
}
