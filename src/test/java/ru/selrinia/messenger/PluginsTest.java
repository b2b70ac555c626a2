/*
 * Drives the app's page-facing plugins through callPlugin and checks what each reply returns and
 * what it leaves behind: started activities and services, wake locks read by reflection, audio
 * routing and window flags. The data and error helpers unwrap a reply's success flag, so each test
 * reads only the payload or the error message. The last tests feed console lines to the WebView's
 * chrome client and check that call-state messages start and tear down the call session. Every
 * test begins with launch, and pluginField reads plugin state through the activity's bridge, so
 * that state can only be read after launch.
 */
package ru.selrinia.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.ConsoleMessage;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.util.Arrays;

import ru.selrinia.messenger.services.CallForegroundService;
import ru.selrinia.messenger.services.CallOngoingService;

/** Jobs 23 to 27: the page's plugins and the call session. */
public class PluginsTest extends AppTestBase {

    /**
     * The Robolectric application; its shadow queues the activities and services the plugins
     * start, and startedActivity reads from that queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fails the test unless the reply's success is true, using the whole reply as the failure
     * message. A successful reply without a data object becomes an empty JSONObject, so callers
     * can test has() without a null check.
     */
    private JSONObject data(String plugin, String method, String options) throws Exception {
        JSONObject reply = callPlugin(plugin, method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data") != null ? reply.getJSONObject("data") : new JSONObject();
    }

    /**
     * The opposite of data: asserts success is false and returns error.message. getJSONObject
     * throws if the reply has no error object, which also fails the test.
     */
    private String error(String plugin, String method, String options) throws Exception {
        JSONObject reply = callPlugin(plugin, method, options);
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /**
     * Each call removes one intent from the shadow's queue and returns null once it is empty, so
     * the checks must follow the order in which the plugin started activities.
     */
    private Intent startedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * className is relative to the app package and may include a subpackage, for example
     * "telecom.CallKeepAlive". get(null) works only because the field is static.
     */
    private static Object staticField(String className, String field) throws Exception {
        java.lang.reflect.Field f = Class.forName("ru.selrinia.messenger." + className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * A lock that was never created counts as not held, so this is false both before a call starts
     * and after the lock is released.
     */
    private static boolean held(String className) throws Exception {
        PowerManager.WakeLock lock = (PowerManager.WakeLock) staticField(className, "wakeLock");
        return lock != null && lock.isHeld();
    }

    // ---- 23 CallAction ----

    @Test
    public void callActionHandsThePageTheInitialActionAndThePendingRoom() throws Exception {
        // The launching intent's ANSWER_CALL action comes back to the page as call_action
        // "answer".
        launch(new Intent("ru.selrinia.messenger.action.ANSWER_CALL").putExtra("call_id", "p1"));
        assertEquals("answer", data("CallAction", "getInitialAction", "{}").getJSONObject("action").getString("call_action"));
        // After clearing, the reply lacks the action key, so data returns an object without it
        // rather than failing.
        data("CallAction", "clearInitialAction", "{}");
        assertFalse(data("CallAction", "getInitialAction", "{}").has("action"));

        // newIntent delivers the chat-opening intent to the running activity, and its room_id "12"
        // becomes the pending room.
        controller.newIntent(new Intent("ru.selrinia.messenger.OPEN_CHAT").putExtra("type", "message").putExtra("room_id", "12"));
        assertEquals("12", data("CallAction", "getPendingOpenRoom", "{}").getJSONObject("room").getString("room_id"));
        data("CallAction", "clearPendingOpenRoom", "{}");
        assertFalse(data("CallAction", "getPendingOpenRoom", "{}").has("room"));
    }

    @Test
    public void callActionKeepsTheUserAndTheCallStateInStep() throws Exception {
        launch();
        // Missing user_id is refused with this exact message, and nothing is stored.
        assertEquals("user_id is required", error("CallAction", "setCurrentUserId", "{}"));
        data("CallAction", "setCurrentUserId", "{\"user_id\":\"u9\"}");
        assertEquals("u9", CallStateGuard.getCurrentUserId(app));

        assertFalse(data("CallAction", "hasActiveNativeIncomingCall", "{}").getBoolean("active"));
        // The active key is built from both ids: room_id "4" and caller_id "u2" give
        // "room:4:caller:u2".
        data("CallAction", "markIncomingCallActive", "{\"room_id\":\"4\",\"caller_id\":\"u2\"}");
        assertTrue(CallStateGuard.isActive("room:4:caller:u2"));
        assertTrue(data("CallAction", "hasActiveNativeIncomingCall", "{}").getBoolean("active"));

        // Each of the three methods, given call_id "end-X", marks "call:end-X" as recently ended
        // and asks CallForegroundService to end the call.
        for (String method : new String[] {"cancelCallNotification", "notifyCallRejected", "notifyCallEnded"}) {
            String callId = "end-" + method;
            data("CallAction", method, "{\"call_id\":\"" + callId + "\"}");
            assertTrue(method, CallStateGuard.isRecentlyEnded("call:" + callId));
            assertTrue(method, startedService(CallForegroundService.ACTION_END_CALL) != null);
        }

        // Marks the proximity wake-lock level as supported on the shadow; the CallProximity
        // assertions below rely on it.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        data("CallAction", "notifyCallAnswered", "{\"withVideo\":false}");
        assertTrue(startedService(CallOngoingService.ACTION_START) != null);
        assertTrue(held("telecom.CallKeepAlive"));
        // On the earpiece the proximity lock waits for the media to connect.
        assertFalse(held("telecom.CallProximity"));
        // Ready alone is not enough: the proximity lock is checked only after both ready and
        // connected have been reported, in that order.
        data("CallAction", "notifyCallReady", "{}");
        data("CallAction", "notifyCallConnected", "{}");
        assertTrue(held("telecom.CallProximity"));
        // With empty options, showIncomingCall reports that it started nothing.
        assertFalse(data("CallAction", "showIncomingCall", "{}").getBoolean("started"));
    }

    @Test
    public void callActionReportsTheAppAndItsPermissionsAndOpensScreens() throws Exception {
        launch();
        // Right after launch the activity counts as both foreground and resumed.
        JSONObject foreground = data("CallAction", "isAppForeground", "{}");
        assertTrue(foreground.getBoolean("foreground"));
        assertTrue(foreground.getBoolean("resumed"));
        // In a fresh test environment the device is unlocked and POST_NOTIFICATIONS is not
        // granted; for the overlay and full-screen keys, only their presence is checked.
        JSONObject permissions = data("CallAction", "getCallLaunchPermissions", "{}");
        assertFalse(permissions.getBoolean("device_locked"));
        assertFalse(permissions.getBoolean("post_notifications_granted"));
        assertTrue(permissions.has("overlay_granted"));
        assertTrue(permissions.has("full_screen_intent_allowed"));

        // The window flag is read only after idle, so the test does not depend on the change being
        // applied synchronously.
        data("CallAction", "setLockscreenCallMode", "{\"enabled\":true}");
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        data("CallAction", "setLockscreenCallMode", "{\"enabled\":false}");
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Each opener is checked by the next started activity: the app-details settings screen,
        // then an intent aimed at MainActivity.
        data("CallAction", "openAppSettings", "{}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, startedActivity().getAction());
        data("CallAction", "bringToForeground", "{}");
        assertEquals(MainActivity.class.getName(), startedActivity().getComponent().getClassName());

        // A missing url is refused. The padded url in the next call arrives in the VIEW intent
        // without its leading and trailing spaces.
        assertEquals("URL is required", error("CallAction", "openUrlExternally", "{}"));
        data("CallAction", "openUrlExternally", "{\"url\":\" https://example.org/page \"}");
        Intent view = startedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/page", view.getDataString());
    }

    // ---- 24 CallAudio ----

    private Object pluginField(String plugin, String field) throws Exception {
        // Reads a private instance field of the plugin object registered under that name on the
        // activity's bridge. getDeclaredField looks only at the class itself, so a field inherited
        // from a superclass is not found.
        Object instance = activity.getBridge().getPlugin(plugin).getInstance();
        java.lang.reflect.Field f = instance.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(instance);
    }

    /**
     * Callers dereference the returned lock directly, so this is used only after CallAudio start.
     */
    private PowerManager.WakeLock proximity() throws Exception {
        return (PowerManager.WakeLock) pluginField("CallAudio", "proximityWakeLock");
    }

    @Test
    public void callAudioRoutesByPriorityAndHoldsProximityOnlyOnTheEarpiece() throws Exception {
        launch();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        // The devices are listed as speaker, earpiece, headset; start still picks the wired
        // headset, so the route follows priority, not list order.
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(speaker, earpiece, headset));

        // Start switches to MODE_IN_COMMUNICATION with the speaker off, takes the proximity lock
        // and starts CallOngoingService.
        JSONObject started = data("CallAudio", "start", "{}");
        assertTrue(started.getBoolean("active"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, started.getInt("mode"));
        assertFalse(started.getBoolean("speaker"));
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, am.getCommunicationDevice().getType());
        assertTrue(proximity().isHeld());
        assertTrue(startedService(CallOngoingService.ACTION_START) != null);

        // Turning the speaker on routes to the built-in speaker, records the preference and
        // releases proximity.
        JSONObject loud = data("CallAudio", "setSpeaker", "{\"speaker\":true}");
        assertTrue(loud.getBoolean("speaker"));
        assertTrue(loud.getBoolean("speakerPreferred"));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.getCommunicationDevice().getType());
        assertFalse(proximity().isHeld());

        // With the headset removed, turning the speaker off falls back to the earpiece, and the
        // proximity lock is taken again.
        shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(speaker, earpiece));
        JSONObject quiet = data("CallAudio", "setSpeaker", "{\"speaker\":false}");
        assertFalse(quiet.getBoolean("speaker"));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.getCommunicationDevice().getType());
        assertTrue(proximity().isHeld());

        // Stop puts the audio mode back to normal and releases both the plugin's proximity lock
        // and the static CallKeepAlive lock.
        data("CallAudio", "stop", "{}");
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(proximity().isHeld());
        assertFalse(held("telecom.CallKeepAlive"));
    }

    // ---- 25 DevicePermissions ----

    @Test
    public void devicePermissionsReportAndOpenTheirScreens() throws Exception {
        launch();
        // In this run the status reports SDK 35, battery optimizations not ignored and no
        // autostart hint.
        JSONObject status = data("DevicePermissions", "getStatus", "{}");
        assertEquals(35, status.getInt("sdkVersion"));
        assertFalse(status.getBoolean("ignoringBatteryOptimizations"));
        assertFalse(status.getBoolean("needsAutostartHint"));
        JSONObject readiness = data("DevicePermissions", "getVoipReadiness", "{}");
        assertFalse(readiness.getBoolean("batteryOk"));
        assertFalse(readiness.getBoolean("postNotificationsGranted"));
        assertTrue(readiness.getBoolean("telecomPermissionDeclared"));

        // The first request opens the battery-optimization screen. After the shadow reports the
        // package as exempt, the same call answers alreadyGranted instead.
        assertTrue(data("DevicePermissions", "requestIgnoreBatteryOptimizations", "{}").getBoolean("opened"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, startedActivity().getAction());
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(data("DevicePermissions", "requestIgnoreBatteryOptimizations", "{}").getBoolean("alreadyGranted"));

        // The notification settings intent names the package in EXTRA_APP_PACKAGE, while both
        // app-details openers carry it as a "package:" data URI.
        data("DevicePermissions", "openNotificationSettings", "{}");
        Intent notifications = startedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(app.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        for (String method : new String[] {"openAppDetails", "openAppSettings"}) {
            data("DevicePermissions", method, "{}");
            assertEquals(method, "package:ru.selrinia.messenger", startedActivity().getDataString());
        }
        // The overlay request reports opened and starts the manage-overlay screen.
        assertTrue(data("DevicePermissions", "requestOverlayPermission", "{}").getBoolean("opened"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, startedActivity().getAction());
    }

    @Test
    public void vendorScreensOpenWithThisPackageNamed() throws Exception {
        // Each vendor opener returns its target component as "package/class" and names this
        // package in the started intent, under a different extra key per screen: package_name,
        // extra_pkgname and packageName.
        launch();
        assertEquals("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
                data("DevicePermissions", "openAutostartSettings", "{}").getString("target"));
        assertEquals("ru.selrinia.messenger", startedActivity().getStringExtra("package_name"));
        assertEquals("com.miui.powerkeeper/.ui.HiddenAppsConfigActivity",
                data("DevicePermissions", "openMiuiBatterySettings", "{}").getString("target"));
        assertEquals("ru.selrinia.messenger", startedActivity().getStringExtra("extra_pkgname"));
        assertEquals("com.miui.securitycenter/com.miui.permcenter.permissions.PermissionsEditorActivity",
                data("DevicePermissions", "openMiuiOtherPermissions", "{}").getString("target"));
        assertEquals("ru.selrinia.messenger", startedActivity().getStringExtra("packageName"));
    }

    // ---- 26 MediaCache and SystemRingtone ----

    @Test
    public void mediaCacheClearsTheWebViewCache() throws Exception {
        launch();
        // clear must call clearCache on the page's WebView with disk files included.
        data("MediaCache", "clear", "{}");
        assertTrue(page().wasClearCacheCalled());
        assertTrue(page().didClearCacheIncludeDiskFiles());
    }

    @Test
    public void systemRingtonePlaysTheDefaultRingtoneUntilStop() throws Exception {
        launch();
        // The device's default ringtone.
        android.net.Uri tone = android.net.Uri.parse("file:///system/media/audio/ringtones/ring.ogg");
        // The shadow MediaPlayer plays only data sources that have registered media info, so both
        // the actual ringtone URI and the settings default URI are registered, each with a 3000 ms
        // duration and no preparation delay.
        android.media.RingtoneManager.setActualDefaultRingtoneUri(app, android.media.RingtoneManager.TYPE_RINGTONE, tone);
        for (android.net.Uri uri : new android.net.Uri[] {tone, Settings.System.DEFAULT_RINGTONE_URI}) {
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                    org.robolectric.shadows.util.DataSource.toDataSource(app, uri),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Play leaves a looping, playing ringtone in the plugin's ringtone field. Stop halts that
        // same object and sets the field back to null.
        data("SystemRingtone", "play", "{}");
        android.media.Ringtone ringtone = (android.media.Ringtone) pluginField("SystemRingtone", "ringtone");
        assertTrue(ringtone.isPlaying());
        assertTrue(ringtone.isLooping());
        data("SystemRingtone", "stop", "{}");
        assertFalse(ringtone.isPlaying());
        assertNull(pluginField("SystemRingtone", "ringtone"));
    }

    // ---- 27 Call session from the page's console ----

    private void console(String message) {
        // Feeds a LOG-level line to the chrome client as if the page had logged it; the source and
        // line number are fixed, and only the text varies.
        page().getWebChromeClient().onConsoleMessage(new ConsoleMessage(message, "https://chat.example/chat", 1,
                ConsoleMessage.MessageLevel.LOG));
    }

    @Test
    public void theConsoleDrivesTheCallSession() throws Exception {
        launch();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()));

        // An arrow line ending in CONNECTED starts the session: communication mode, speaker off,
        // CallOngoingService started, and both static locks held.
        console("[CallState] RINGING \u2192 CONNECTED");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        Intent ongoing = startedService(CallOngoingService.ACTION_START);
        // The captured start intent is replayed into a service built by Robolectric, so its
        // foreground notification title can be read.
        CallOngoingService service = Robolectric.buildService(CallOngoingService.class, ongoing).create().startCommand(0, 1).get();
        assertEquals("Идёт звонок", shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
        assertTrue(held("telecom.CallKeepAlive"));
        assertTrue(held("telecom.CallProximity"));

        // SPEAKER on switches to the speaker and drops proximity; "ROUTE speaker=0" undoes both.
        console("[CallAudio] SPEAKER on");
        assertTrue(am.isSpeakerphoneOn());
        assertFalse(held("telecom.CallProximity"));
        console("[CallAudio] ROUTE speaker=0");
        assertFalse(am.isSpeakerphoneOn());
        assertTrue(held("telecom.CallProximity"));

        // An active call and lockscreen mode are set first, so the ENDED line's cleanup has both
        // to clear.
        CallStateGuard.markActive("call:console");
        activity.setCallLockscreenMode(true);
        // Ending resets the audio mode, both locks, the active-call guard and the lockscreen flag,
        // and the already running service stops itself.
        console("[CallState] CONNECTED \u2192 ENDED");
        idle();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(held("telecom.CallKeepAlive"));
        assertFalse(held("telecom.CallProximity"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(CallStateGuard.hasAnyActiveCall());
        assertEquals(0, activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Test
    public void aCallEndedBeforeTheOngoingServiceIsCreatedStopsIt() throws Exception {
        launch();
        console("[CallState] RINGING \u2192 CONNECTED");
        Intent ongoing = startedService(CallOngoingService.ACTION_START);
        console("[CallState] CONNECTED \u2192 ENDED");
        idle();
        // The service is created only after ENDED was logged, yet it still stops itself on its
        // first command and reports not running.
        CallOngoingService service = Robolectric.buildService(CallOngoingService.class, ongoing).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(CallOngoingService.isRunning());
    }

    @Test
    public void connectedBeforeArrowOrOtherMessagesStartNothing() throws Exception {
        launch();
        // Here CONNECTED comes before the arrow in one line and under another tag in the next, and
        // neither line changes the audio mode or starts the ongoing service.
        console("[CallState] CONNECTED \u2192 RECONNECTING");
        console("[LaunchTiming] CONNECTED");
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertNull(startedService(CallOngoingService.ACTION_START));
    }
}
