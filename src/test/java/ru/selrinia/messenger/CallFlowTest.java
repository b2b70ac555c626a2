/*
 * Robolectric tests drive the incoming call flow from start to finish. CallForegroundService is
 * started with call intents, IncomingCallActivity is built from them, and CallActionReceiver and
 * MainActivity take the reject and answer actions. Helpers build a call intent with fixed room and
 * caller extras, start the service, read the intent behind a PendingIntent, and put the app in the
 * background with a page listener on callAction. Each test checks notifications, started
 * activities and services, CallStateGuard marks, and the events the page gets. Events are read
 * under callback id cb1, the first id send hands out in each new test instance.
 */
package ru.selrinia.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import ru.selrinia.messenger.receivers.CallActionReceiver;
import ru.selrinia.messenger.services.CallForegroundService;

/** Jobs 18 to 21: the call service, the call screen, reject and answer. */
public class CallFlowTest extends AppTestBase {

    /**
     * The Robolectric application records the activities, services and broadcasts that the
     * assertions inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the action and call id vary between calls, so every call here has room 77 and caller
     * u2, the values the reject test later finds in the relayed request body.
     */
    private static Intent call(String action, String callId) {
        return new Intent(action).putExtra("type", "incoming_call").putExtra("call_id", callId)
                .putExtra("room_id", "77").putExtra("caller_id", "u2").putExtra("caller_name", "Вера");
    }

    /**
     * Creates the service and delivers the intent as start id 1; a later command to the same
     * controller uses start id 2.
     */
    private ServiceController<CallForegroundService> service(Intent intent) {
        return Robolectric.buildService(CallForegroundService.class, intent).create().startCommand(0, 1);
    }

    /**
     * The intent this PendingIntent would fire, read from its shadow without sending it.
     */
    private static Intent saved(android.app.PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /** The app is running in the background with the page listening for callAction events. */
    private void pageInBackground() throws Exception {
        // The listener is added while the activity is resumed; pausing and stopping afterwards
        // keeps the page alive but takes the app off screen for the starts that follow.
        launch();
        listen("CallAction", "callAction");
        controller.pause().stop();
    }

    private JSONObject callActionEvent() throws Exception {
        // The payload sits under data in the fromNative reply; cb1 is the listener added by
        // pageInBackground or listen, since no earlier send happens in these tests.
        return awaitReply("cb1").getJSONObject("data");
    }

    // ---- 18 The call service ----

    @Test
    public void theCallNotificationOffersScreenAnswerAndRejectAndTimesOutAfterAMinute() throws Exception {
        pageInBackground();
        // With an unlocked device and the app off screen, the service posts the full notification
        // carrying answer and reject actions.
        ServiceController<CallForegroundService> controller = service(
                call(CallForegroundService.ACTION_START_INCOMING_CALL, "t1").putExtra("device_locked", false));
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(999999, shadowOf(controller.get()).getLastForegroundNotificationId());
        // Tapping the notification body opens the call screen with ACTION_SHOW_CALL.
        assertEquals(IncomingCallActivity.class.getName(), saved(notification.contentIntent).getComponent().getClassName());
        assertEquals(CallForegroundService.ACTION_SHOW_CALL, saved(notification.contentIntent).getAction());
        Intent answer = null;
        Intent reject = null;
        // Actions are told apart by the action of their target intent; any others are passed over.
        for (Notification.Action action : notification.actions) {
            Intent target = saved(action.actionIntent);
            if (CallForegroundService.ACTION_ANSWER_CALL.equals(target.getAction())) {
                answer = target;
            } else if (CallForegroundService.ACTION_REJECT_CALL.equals(target.getAction())) {
                reject = target;
            }
        }
        // Answer opens MainActivity directly, while reject goes to the broadcast receiver, so
        // rejecting needs no screen.
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals(CallActionReceiver.class.getName(), reject.getComponent().getClassName());
        // The service marks the key call:t1 active as soon as it starts.
        assertTrue(CallStateGuard.isActive("call:t1"));

        // After sixty seconds of main looper time with no answer, the service sends a timeout
        // callAction to the page, stops itself, marks the call ended and clears the native
        // incoming UI state.
        idle(Duration.ofSeconds(60));
        assertEquals("timeout", callActionEvent().getString("call_action"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(CallStateGuard.isRecentlyEnded("call:t1"));
        assertFalse(CallStateGuard.isNativeIncomingUiActive(app));
    }

    @Test
    public void onALockedDeviceASimpleNotificationAndTheCallScreenShow() {
        // On a locked device the notification carries only a title and the caller name, and the
        // service itself starts the call screen with the call id.
        ServiceController<CallForegroundService> controller = service(
                call(CallForegroundService.ACTION_START_INCOMING_CALL, "t2").putExtra("device_locked", true));
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Входящий звонок", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Вера", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("t2", screen.getStringExtra("call_id"));
    }

    @Test
    public void aStartForTheAppOnScreenOrForACallJustEndedGoesForegroundBeforeItStops() {
        // Even with MainActivity resumed, the service still posts its foreground notification
        // before stopping itself, as a service started for the foreground has to.
        launch();
        ServiceController<CallForegroundService> onScreen = service(call(CallForegroundService.ACTION_START_INCOMING_CALL, "t3"));
        assertEquals(999999, shadowOf(onScreen.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(onScreen.get()).isStoppedBySelf());

        // With the app in the background, a call already marked ended meets the same posting and
        // immediate stop.
        controller.pause().stop();
        CallStateGuard.markEnded("call:t4");
        ServiceController<CallForegroundService> ended = service(call(CallForegroundService.ACTION_START_INCOMING_CALL, "t4"));
        assertEquals(999999, shadowOf(ended.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(ended.get()).isStoppedBySelf());
    }

    // ---- 19 The call screen ----

    private ActivityController<IncomingCallActivity> screen(Intent intent) {
        // The component is set explicitly, so the intent reaches IncomingCallActivity whatever its
        // action is.
        intent.setClassName(app, IncomingCallActivity.class.getName());
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
    }

    private static String text(IncomingCallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theScreenShowsTheCallerTheKindOfCallAndPulses() {
        // An uppercase TRUE still counts as a video call.
        IncomingCallActivity video = screen(call(CallForegroundService.ACTION_SHOW_CALL, "s1").putExtra("with_video", "TRUE")).get();
        assertEquals("Вера", text(video, R.id.incomingCallName));
        assertEquals("Видеозвонок", text(video, R.id.incomingCallType));
        assertEquals("В", text(video, R.id.incomingCallAvatar));
        // After 600 ms of looper time the pulse ring's scale has moved away from 1, which shows
        // its animation is running.
        View ring = video.findViewById(R.id.incomingCallPulse1);
        idle(Duration.ofMillis(600));
        assertNotEquals(1f, ring.getScaleX(), 0.001f);

        // A blank caller name falls back to a default name whose first letter becomes the avatar
        // letter; with no caller_avatar extra, the image view stays gone.
        IncomingCallActivity audio = screen(call(CallForegroundService.ACTION_SHOW_CALL, "s2").putExtra("caller_name", "  ")).get();
        assertEquals("Пользователь", text(audio, R.id.incomingCallName));
        assertEquals("Аудиозвонок", text(audio, R.id.incomingCallType));
        assertEquals("П", text(audio, R.id.incomingCallAvatar));
        assertEquals(View.GONE, audio.findViewById(R.id.incomingCallAvatarImage).getVisibility());
    }

    @Test
    public void theCallersPhotoShowsAsACircleOverABlurredBackdrop() throws Exception {
        // A 40 by 20 PNG, served from a local HTTP server as the caller's photo.
        byte[] png = image(40, 20, 0xFF00AA00, Bitmap.CompressFormat.PNG);
        try (LocalServer server = LocalServer.http()) {
            server.answer(exchange -> LocalServer.send(exchange, 200, png));
            IncomingCallActivity screen = screen(call(CallForegroundService.ACTION_SHOW_CALL, "s3")
                    .putExtra("caller_avatar", server.url("/avatar.png"))).get();
            ImageView avatar = screen.findViewById(R.id.incomingCallAvatarImage);
            // The photo loads off the main thread, so the loop alternates sleeps with main looper
            // runs for up to 500 rounds, about five seconds, until the image view shows.
            for (int i = 0; i < 500 && avatar.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(10);
                idle();
            }
            assertEquals(View.VISIBLE, avatar.getVisibility());
            Bitmap circle = ((android.graphics.drawable.BitmapDrawable) avatar.getDrawable()).getBitmap();
            // The circle is cut to the shorter side, so a 40 by 20 photo gives 20 by 20.
            assertEquals(20, circle.getWidth());
            assertEquals(20, circle.getHeight());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.incomingCallBackdrop).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.incomingCallScrim).getVisibility());
        }
    }

    @Test
    public void answeringOpensTheAppWithTheCallAndRejectingGoesToTheService() {
        // Answer starts MainActivity with ACTION_ANSWER_CALL, call_action answer and the call id,
        // tells the service ACTION_ANSWERED and finishes the screen.
        IncomingCallActivity screen = screen(call(CallForegroundService.ACTION_SHOW_CALL, "s4")).get();
        screen.findViewById(R.id.incomingCallAnswer).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(CallForegroundService.ACTION_ANSWER_CALL, main.getAction());
        assertEquals("answer", main.getStringExtra("call_action"));
        assertEquals("s4", main.getStringExtra("call_id"));
        assertTrue(startedService(CallForegroundService.ACTION_ANSWERED) != null);
        assertTrue(screen.isFinishing());

        // Reject sends the call id to the service and marks the call ended at once, so a late
        // start for s5 is turned away.
        IncomingCallActivity other = screen(call(CallForegroundService.ACTION_SHOW_CALL, "s5")).get();
        other.findViewById(R.id.incomingCallReject).performClick();
        assertEquals("s5", startedService(CallForegroundService.ACTION_REJECT_CALL).getStringExtra("call_id"));
        assertTrue(CallStateGuard.isRecentlyEnded("call:s5"));
        assertTrue(other.isFinishing());
    }

    @Test
    public void theScreenClosesOnTheDismissBroadcastAndForAnEndedCall() {
        IncomingCallActivity screen = screen(call(CallForegroundService.ACTION_SHOW_CALL, "s6")).get();
        // The dismiss broadcast is limited to the app's package; idle delivers it to the screen on
        // the main looper.
        app.sendBroadcast(new Intent(CallForegroundService.ACTION_DISMISS_INCOMING_ACTIVITY).setPackage(app.getPackageName()));
        idle();
        assertTrue(screen.isFinishing());

        // A screen built for a call already marked ended is finishing as soon as setup returns.
        CallStateGuard.markEnded("call:s7");
        assertTrue(screen(call(CallForegroundService.ACTION_SHOW_CALL, "s7")).get().isFinishing());
    }

    @Test
    public void notificationActionsAreForwardedWithoutShowingTheScreen() {
        // Answer and reject actions that reach the screen build no views, so incomingCallName is
        // null, and are handed on to MainActivity or to the service.
        IncomingCallActivity answer = screen(call(CallForegroundService.ACTION_ANSWER_CALL, "s8")).get();
        assertNull(answer.findViewById(R.id.incomingCallName));
        assertEquals(CallForegroundService.ACTION_ANSWER_CALL, shadowOf(app).getNextStartedActivity().getAction());

        IncomingCallActivity reject = screen(call(CallForegroundService.ACTION_REJECT_CALL, "s9")).get();
        assertNull(reject.findViewById(R.id.incomingCallName));
        assertTrue(startedService(CallForegroundService.ACTION_REJECT_CALL) != null);

        // direct_to_app skips the screen and opens MainActivity with the show action.
        screen(call(CallForegroundService.ACTION_SHOW_CALL, "s10").putExtra("direct_to_app", true)).get();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals("ru.selrinia.messenger.action.SHOW_CALL", main.getAction());
        assertEquals("show", main.getStringExtra("call_action"));
    }

    // ---- 20 Reject ----

    @Test
    public void rejectFromTheNotificationRelaysToTheServerTellsThePageAndStops() throws Exception {
        // The relayed reject must carry the current user, the stored token as a Bearer header and
        // the session cookie, so all three are set before the app starts.
        CallStateGuard.setCurrentUserId(app, "u1");
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
                .putString("cod1_auth_token", "tok-1").commit();
        android.webkit.CookieManager.getInstance().setCookie("https://messenger.example",
                "PHPSESSID=r1; Expires=Fri, 31 Dec 2060 23:59:59 GMT");
        try (LocalServer site = LocalServer.site()) {
            pageInBackground();
            ServiceController<CallForegroundService> controller = service(
                    call(CallForegroundService.ACTION_START_INCOMING_CALL, "r1").putExtra("device_locked", false));
            Intent reject = null;
            // Picks the action whose PendingIntent is a broadcast, which the first test shows to
            // be the reject action.
            for (Notification.Action action : shadowOf(controller.get()).getLastForegroundNotification().actions) {
                if (shadowOf(action.actionIntent).isBroadcast()) {
                    reject = saved(action.actionIntent);
                }
            }
            // The receiver is called directly; the ACTION_REJECT_CALL intent it starts is then
            // handed to the same service as start id 2.
            new CallActionReceiver().onReceive(app, reject);
            assertTrue(CallStateGuard.isRecentlyEnded("call:r1"));
            controller.withIntent(startedService(CallForegroundService.ACTION_REJECT_CALL)).startCommand(0, 2);

            // The relay is sent off the main thread, so the test waits for the request whose body
            // starts with the relay action.
            LocalServer.Request relay = site.await(request -> request.text().startsWith("action=relay_call_signal"));
            assertEquals("/components/system/communication_room/ajax/ajax.php", relay.path);
            // Room 77 and caller u2 come from call(), and from_user_id is the u1 set above.
            assertEquals("action=relay_call_signal&room_id=77&to_user_id=u2&type=reject&from_user_id=u1", relay.text());
            assertEquals("Bearer tok-1", relay.headers.getFirst("Authorization"));
            assertTrue(relay.headers.getFirst("Cookie").contains("PHPSESSID=r1"));
            assertEquals("reject", callActionEvent().getString("call_action"));
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            // Once the service has stopped, the notification under id 999999 is gone.
            assertNull(shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(999999));
        }
    }

    // ---- 21 Answer ----

    @Test
    public void answerOverTheLockScreenReachesThePageAndReturnsThereAfterTheCall() throws Exception {
        // While the page answers handleNativeCallAction with pending, the app keeps the action and
        // the content is not marked ready.
        PageWebView.page = script -> script.contains("handleNativeCallAction") ? "\"pending\"" : "null";
        // device_locked is given as the string true here, and the activity still sets
        // FLAG_SHOW_WHEN_LOCKED.
        launch(call(CallForegroundService.ACTION_ANSWER_CALL, "a1").putExtra("device_locked", "true"));
        assertTrue(startedService(CallForegroundService.ACTION_ANSWERED) != null);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        // getInitialAction hands the page the answer action that launched the activity.
        JSONObject initial = callPlugin("CallAction", "getInitialAction", "{}");
        assertEquals("answer", initial.getJSONObject("data").getJSONObject("action").getString("call_action"));
        assertFalse(contentReady());

        // Once the page answers ok, the action is delivered once more within 500 ms, and no
        // further delivery follows in the next 500 ms.
        PageWebView.scripts.clear();
        PageWebView.page = script -> script.contains("handleNativeCallAction") ? "\"ok\"" : "null";
        idle(Duration.ofMillis(500));
        assertTrue(pageRan("window.ChatCapacitor.handleNativeCallAction({"));
        assertTrue(pageRan("\"call_id\":\"a1\""));
        PageWebView.scripts.clear();
        idle(Duration.ofMillis(500));
        assertFalse(pageRan("handleNativeCallAction"));

        // When the native call ends, the activity moves its task to the back and clears the
        // show-when-locked flag.
        MainActivity.notifyNativeCallEnded();
        idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Test
    public void anAnswerWhileRunningIsACallActionEventForThePage() throws Exception {
        // With the app on screen, a new answer intent becomes a callAction event for the page, and
        // the task stays in front.
        launch();
        listen("CallAction", "callAction");
        controller.newIntent(call(CallForegroundService.ACTION_ANSWER_CALL, "a2"));
        JSONObject event = callActionEvent();
        assertEquals("answer", event.getString("call_action"));
        assertEquals("a2", event.getString("call_id"));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }
}
