/*
 * Simulates pushes by starting CallNotificationService with a messaging-event intent whose extras
 * carry the push data. Tests then check posted notifications, the service starts queued on the
 * shadow application, and CallStateGuard flags. The token test runs a LocalServer site to capture
 * the POST carrying the token and the session cookie. Message tests look up active notifications
 * by id, and call tests pop the next started service, each pop consuming one intent.
 */
package ru.selrinia.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ru.selrinia.messenger.services.CallForegroundService;
import ru.selrinia.messenger.services.CallNotificationService;

/** Jobs 16 to 18 and 22: the push token and the pushes the push service delivers. */
public class PushTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its active notifications are what the message tests inspect.
     */
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers a push as the push service does: it starts the messaging service with the data as extras. */
    static CallNotificationService push(String... keysAndValues) {
        // Arguments alternate key, value: push("type","message","room_id","5") sets extras
        // type=message and room_id=5. An odd count throws at the last key.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // startCommand runs onStartCommand with the intent, so the push is handled before the
        // service is returned.
        return Robolectric.buildService(CallNotificationService.class, intent).create().startCommand(0, 1).get();
    }

    private Intent nextServiceStart() {
        // Returns null once no service starts remain, which is how the tests assert that nothing
        // was started.
        return shadowOf(app).getNextStartedService();
    }

    // ---- 16 Token ----

    @Test
    public void theTokenReachesThePageAndTheServerOnStartAndOnResume() throws Exception {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // A persistent cookie gives the save request a session to send; the check below finds
        // PHPSESSID=t1 in its Cookie header.
        CookieManager.getInstance().setCookie("https://chat.example", "PHPSESSID=t1; Expires=Fri, 31 Dec 2060 23:59:59 GMT");
        try (LocalServer site = LocalServer.site()) {
            launch();
            LocalServer.Request save = site.await(1);
            assertEquals("POST", save.method);
            assertEquals("/components/system/communication_room/ajax/ajax.php?action=save_fcm_token", save.path);
            // The body is a form: "token=" + token + "&platform=android".
            assertEquals("token=" + token + "&platform=android", save.text());
            assertTrue(save.headers.getFirst("Cookie").contains("PHPSESSID=t1"));

            // Adding the registration listener answers at once with the current token as value.
            JSONObject registration = callPlugin("PushNotifications", "addListener", "{\"eventName\":\"registration\"}");
            assertEquals(token, registration.getJSONObject("data").getString("value"));

            site.await(2); // onCreate and onResume
            controller.pause().resume();
            idle();
            // After pause and resume, a further save request carries the same body.
            assertEquals(save.text(), site.await(3).text());
        }
    }

    @Test
    public void aNewTokenFromThePushServiceReachesThePage() throws Exception {
        launch();
        // The listener must be registered before onNewToken, so that the new token is delivered to
        // the page.
        listen("PushNotifications", "registration");
        Robolectric.buildService(CallNotificationService.class).create().get().onNewToken("fresh-token");
        awaitPage("\"value\":\"fresh-token\"");
    }

    // ---- 17 Message push ----

    private Notification notification(int id) {
        // A linear search of active notifications by id; null when none matches, which the cancel
        // checks rely on.
        for (android.service.notification.StatusBarNotification sbn : notifications.getActiveNotifications()) {
            if (sbn.getId() == id) {
                return sbn.getNotification();
            }
        }
        return null;
    }

    private Notification room(String roomId) {
        return notification(CallNotificationService.notificationIdForRoom(roomId));
    }

    private static int lines(Notification n) {
        // Counts the MessagingStyle messages, so each push to a room adds one line.
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages().size();
    }

    @Test
    public void messagePushesAddUpPerRoomWithATotalAndAGroupSummary() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Two pushes to room 5 and one to room 6 give 2 and 1 lines. The room-6 push uses title
        // and body instead of sender_name and message_text.
        push("type", "message", "room_id", "5", "sender_name", "Анна", "message_text", "Привет");
        push("type", "message", "room_id", "5", "sender_name", "Анна", "message_text", "Ты тут?");
        push("type", "message", "room_id", "6", "title", "Борис", "body", "Звоню");
        assertEquals(2, lines(room("5")));
        assertEquals(1, lines(room("6")));
        assertEquals("Борис", room("6").extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The count is the total across rooms: 2 + 1 = 3, on the room notification and on summary
        // id 990001.
        assertEquals(3, room("6").number);
        assertEquals(3, notification(990001).number);
        assertTrue((notification(990001).flags & Notification.FLAG_GROUP_SUMMARY) != 0);

        // Tapping room 5's notification opens MainActivity with the chat-opening action and
        // room_id "5".
        room("5").contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("ru.selrinia.messenger.OPEN_CHAT", open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("5", open.getStringExtra("room_id"));

        launch();
        // Cancelling room 5 leaves room 6's single message, so the summary drops to 1; cancelling
        // the last room removes the summary too.
        cod1().cancelMessageNotification("5");
        assertNull(room("5"));
        assertEquals(1, notification(990001).number);
        cod1().cancelMessageNotification("6");
        assertNull(room("6"));
        assertNull(notification(990001));
    }

    @Test
    public void noMessageNotificationWithoutRoomWithoutPermissionOrWhileTheAppIsOnScreen() throws Exception {
        // Nothing is posted without POST_NOTIFICATIONS, nor without room_id even after it is
        // granted.
        push("type", "message", "room_id", "5", "message_text", "no permission");
        assertEquals(0, notifications.getActiveNotifications().length);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push("type", "message", "message_text", "no room");
        assertEquals(0, notifications.getActiveNotifications().length);
        // The page answers "ready" to scripts mentioning chatsList, which counts as the chat being
        // on screen, so the push posts nothing.
        PageWebView.page = script -> script.contains("chatsList") ? "\"ready\"" : "null";
        launch();
        push("type", "message", "room_id", "5", "message_text", "seen in the page");
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    // ---- 18 Incoming call push: routing ----

    @Test
    public void anIncomingCallFromTheUserThemselvesIsIgnored() {
        // When caller_id equals the stored user id, only an END_CALL start is queued and no
        // incoming-call start.
        CallStateGuard.setCurrentUserId(app, "u1");
        push("type", "incoming_call", "call_id", "self", "caller_id", "u1");
        assertEquals(CallForegroundService.ACTION_END_CALL, nextServiceStart().getAction());
        assertNull(nextServiceStart());
    }

    @Test
    public void anIncomingCallStartsTheCallServiceOnceAndARedialAgain() {
        // The first push starts the incoming-call service with the caller name and device_locked
        // false, and marks the native incoming UI active.
        push("type", "incoming_call", "call_id", "c1", "room_id", "9", "caller_id", "u2", "caller_name", "Вера");
        Intent start = nextServiceStart();
        assertEquals(CallForegroundService.ACTION_START_INCOMING_CALL, start.getAction());
        assertEquals("Вера", start.getStringExtra("caller_name"));
        assertFalse(start.getBooleanExtra("device_locked", true));
        assertTrue(CallStateGuard.isNativeIncomingUiActive(app));

        // While "call:c1" is active, a duplicate push starts nothing.
        CallStateGuard.markActive("call:c1");
        push("type", "incoming_call", "call_id", "c1", "room_id", "9", "caller_id", "u2");
        assertNull(nextServiceStart());

        // After the call is marked ended, a redial starts the service again and clears the
        // recently-ended mark.
        CallStateGuard.markEnded("call:c1");
        push("type", "incoming_call", "call_id", "c1", "room_id", "9", "caller_id", "u2");
        assertEquals(CallForegroundService.ACTION_START_INCOMING_CALL, nextServiceStart().getAction());
        assertFalse(CallStateGuard.isRecentlyEnded("call:c1"));
    }

    @Test
    public void aLockedDeviceIsToldToTheCallService() {
        // With the keyguard locked, the start intent carries device_locked true.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        push("type", "incoming_call", "call_id", "c2", "caller_id", "u2");
        assertTrue(nextServiceStart().getBooleanExtra("device_locked", false));
    }

    @Test
    public void withTheAppOnScreenTheCallIsLeftToThePage() {
        // With the activity launched, the push starts no service and resets the native-UI flag to
        // false.
        launch();
        CallStateGuard.setNativeIncomingUiActive(app, true);
        push("type", "incoming_call", "call_id", "c3", "caller_id", "u2");
        assertNull(nextServiceStart());
        assertFalse(CallStateGuard.isNativeIncomingUiActive(app));
    }

    // ---- 22 Cancelled and accepted elsewhere ----

    @Test
    public void aCancelledCallEndsTheRing() {
        // A cancel marks "call:c4" recently ended and asks the call service to end the ring.
        push("type", "call_cancelled", "call_id", "c4");
        assertTrue(CallStateGuard.isRecentlyEnded("call:c4"));
        assertEquals(CallForegroundService.ACTION_END_CALL, nextServiceStart().getAction());
    }

    @Test
    public void acceptedElsewhereDismissesOnlyARingThisDeviceShowsAndDidNotAnswer() {
        // With no native ring shown, nothing happens; with the ring answered on this device,
        // nothing happens either.
        push("type", "call_accepted_elsewhere", "call_id", "c5");
        assertNull(nextServiceStart());

        CallStateGuard.setNativeIncomingUiActive(app, true);
        CallStateGuard.markAnsweredHere("call:c5");
        push("type", "call_accepted_elsewhere", "call_id", "c5");
        assertNull(nextServiceStart());

        // A different call, c6, with the native UI still active and not answered here, is ended
        // and marked recently ended.
        push("type", "call_accepted_elsewhere", "call_id", "c6");
        assertEquals(CallForegroundService.ACTION_END_CALL, nextServiceStart().getAction());
        assertTrue(CallStateGuard.isRecentlyEnded("call:c6"));
    }
}
