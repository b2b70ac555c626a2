/*
 * Tests that fix CallStateGuard's rules: how a call key is built from a Bundle or an Intent, how
 * ending a call clears its active and answered marks, how many ended keys are kept, and how the
 * current user id is stored and compared. The base class resets CallStateGuard's static state
 * before each test, so marks never carry over from one test to the next.
 */
package ru.selrinia.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the call jobs rest on: call keys, the marks and the user. */
public class CallStateGuardTest extends AppTestBase {

    /**
     * Builds a Bundle of string extras from alternating keys and values.
     */
    private static Bundle call(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    @Test
    public void aCallIsKeyedByItsIdThenRoomAndCallerThenRoom() {
        // Priority: a non-blank call_id wins; a blank one falls back to room plus caller; an empty
        // caller leaves the room alone; with no room there is no key at all.
        assertEquals("call:42", CallStateGuard.keyFromBundle(call("call_id", "42", "room_id", "1", "caller_id", "u")));
        assertEquals("room:1:caller:u", CallStateGuard.keyFromBundle(call("call_id", " ", "room_id", "1", "caller_id", "u")));
        assertEquals("room:1", CallStateGuard.keyFromBundle(call("room_id", "1", "caller_id", "")));
        assertNull(CallStateGuard.keyFromBundle(call("caller_id", "u")));
        assertEquals("call:7", CallStateGuard.keyFromIntent(new Intent().putExtra("call_id", "7")));
    }

    @Test
    public void endingACallClearsItsActiveAndAnsweredMarks() {
        CallStateGuard.markActive("call:1");
        CallStateGuard.markAnsweredHere("call:1");
        CallStateGuard.markEnded(call("call_id", "1"));
        assertFalse(CallStateGuard.isActive("call:1"));
        assertFalse(CallStateGuard.isAnsweredHere("call:1"));
        assertTrue(CallStateGuard.isRecentlyEnded("call:1"));
        assertFalse(CallStateGuard.isRecentlyEnded("call:2"));
    }

    @Test
    public void onlyTheThirtyTwoLatestCallsAreRemembered() {
        // Thirty-three keys, call:0 to call:32, are marked; only the oldest drops out, so
        // thirty-two are kept.
        for (int i = 0; i <= 32; i++) {
            CallStateGuard.markEnded("call:" + i);
        }
        assertFalse(CallStateGuard.isRecentlyEnded("call:0"));
        assertTrue(CallStateGuard.isRecentlyEnded("call:1"));
        assertTrue(CallStateGuard.isRecentlyEnded("call:32"));
    }

    @Test
    public void theCurrentUserIsStoredTrimmedAndBlankIsIgnored() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The blank id leaves the stored u5 in place, and isSelfCaller trims its argument before
        // comparing.
        CallStateGuard.setCurrentUserId(app, " u5 ");
        CallStateGuard.setCurrentUserId(app, "  ");
        assertEquals("u5", CallStateGuard.getCurrentUserId(app));
        assertTrue(CallStateGuard.isSelfCaller(app, "u5 "));
        assertFalse(CallStateGuard.isSelfCaller(app, "u6"));
    }
}
