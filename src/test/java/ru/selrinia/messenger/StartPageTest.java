/*
 * Checks which page the launched activity opens first, based on a token stored in the
 * CapacitorStorage preferences and a session cookie. Helpers build tokens as Base64 of
 * "user.<issued seconds>[.<max age>].sig" and decode the posted body. A valid token is posted to
 * the chat; an expired or unreadable one, or none, loads the login URL.
 */
package ru.selrinia.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** Job 1: the first page the app opens, by session cookie, stored token or neither. */
public class StartPageTest extends AppTestBase {

    static final String CHAT_URL = "https://chat.example/chat";
    static final String LOGIN_URL = "https://chat.example/login?return=%2Fchat&app=1";

    /**
     * token(60, "3600") encodes "user." + (now - 60) + ".3600.sig" without line wraps; a negative
     * age puts the issue time in the future.
     */
    static String token(long issuedSecondsAgo, String maxAge) {
        long ts = System.currentTimeMillis() / 1000L - issuedSecondsAgo;
        String raw = "user." + ts + (maxAge != null ? "." + maxAge : "") + ".sig";
        return Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static void storeToken(String token) {
        // commit writes synchronously, so the token is stored before launch reads it.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
                .edit().putString("cod1_auth_token", token).commit();
    }

    private String posted() {
        return page().postedData == null ? null : new String(page().postedData, StandardCharsets.UTF_8);
    }

    @Test
    public void withNothingStoredTheLoginPageOpens() {
        launch();
        assertEquals(LOGIN_URL, page().getLastLoadedUrl());
        assertNull(page().postedUrl);
    }

    @Test
    public void aStoredUnexpiredTokenIsPostedToTheChat() {
        String token = token(60, null);
        storeToken(token);
        launch();
        assertEquals(CHAT_URL, page().postedUrl);
        // The body is "auth_token=" followed by the URL-encoded token.
        assertEquals("auth_token=" + java.net.URLEncoder.encode(token, StandardCharsets.UTF_8), posted());
    }

    @Test
    public void anExpiredOrMalformedTokenLeadsToLogin() {
        // Three fields: 86400 s is the limit. Four fields: the third is the limit (here 100 s).
        for (String token : new String[] {token(90_000, null), token(200, "100"), token(-600, null), "not-base64!"}) {
            // Cases: 90000 s exceeds the 86400 s limit, 200 s exceeds its own 100 s limit, an
            // issue time 600 s in the future, and text that is not Base64.
            storeToken(token);
            launch();
            assertEquals(token, LOGIN_URL, page().getLastLoadedUrl());
            assertNull(page().postedUrl);
            // Finishing the activity and clearing controller keeps each token's launch separate.
            finishActivity();
            controller = null;
        }
    }

    @Test
    public void aSessionCookieOpensTheChatAndFallsBackToTheTokenOnceWhenItLandsOnLogin() {
        // A persistent cookie: Capacitor drops session cookies when its bridge loads.
        CookieManager.getInstance().setCookie("https://chat.example",
                "PHPSESSID=abc; Expires=Fri, 31 Dec 2060 23:59:59 GMT");
        // With a cookie present, the chat URL is loaded directly and the valid token is not posted
        // yet.
        storeToken(token(60, "3600"));
        launch();
        assertEquals(CHAT_URL, page().getLastLoadedUrl());
        assertNull(page().postedUrl);

        WebViewClient client = page().getWebViewClient();
        // Finishing on a login URL makes the app post the stored token to the chat.
        client.onPageFinished(webView(), "https://chat.example/login?return=%2Fchat");
        assertEquals(CHAT_URL, page().postedUrl);

        // Only once: a second landing on the login page is left as it is.
        page().postedUrl = null;
        client.onPageFinished(webView(), "https://chat.example/login?return=%2Fchat");
        assertNull(page().postedUrl);
    }
}
