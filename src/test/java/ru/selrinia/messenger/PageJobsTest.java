/*
 * Checks what MainActivity does around the page, using a Robolectric WebView whose script answers
 * come from PageWebView.page. It covers when the splash leaves, how main-frame errors bring in the
 * offline page and reload with backoff, back handling, theme storage and colours, inset numbers,
 * opening a room from a notification, and the routing of downloads. Tests set PageWebView.page
 * before launch() when the first polls matter, and then step through the app's timers by advancing
 * the main looper with idle(duration). Network state comes from the ConnectivityManager shadow,
 * and the scripts the app ran are checked with pageRan.
 */
package ru.selrinia.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Pair;
import android.util.TypedValue;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import ru.selrinia.messenger.plugins.CallActionPlugin;

/** Jobs 2 to 8: what MainActivity does around the page. */
public class PageJobsTest extends AppTestBase {

    private static final String CHAT_URL = "https://chat.example/chat";

    // ---- 2 Splash ----

    @Test
    public void splashStaysUntilThePageSignalsReady() throws Exception {
        // With no script answers, the splash stays until the page calls signalUiReady itself.
        PageWebView.page = null;
        launch();
        assertFalse(contentReady());
        cod1().signalUiReady();
        assertTrue(contentReady());
    }

    @Test
    public void splashLeavesWhenThePollAnswersReady() throws Exception {
        // Only the poll script that mentions chatsList answers ready, and that is enough to reveal
        // the content during launch.
        PageWebView.page = script -> script.contains("chatsList") ? "\"ready\"" : "null";
        launch();
        assertTrue(contentReady());
    }

    @Test
    public void splashLeavesWhenANonChatPageOfTheSiteFinishes() throws Exception {
        PageWebView.page = null;
        launch();
        // A finished login page on the site ends the splash, even though it is not the chat page.
        page().getWebViewClient().onPageFinished(webView(), "https://chat.example/login?return=%2Fchat&app=1");
        assertTrue(contentReady());
    }

    @Test
    public void splashLeavesAfterEightSecondsWhenThePageNeverAnswers() throws Exception {
        PageWebView.page = null;
        launch();
        // At 7 s the splash is still up; at 8 s the watchdog reveals the content.
        idle(Duration.ofMillis(7000));
        assertFalse(contentReady());
        idle(Duration.ofMillis(1000));
        assertTrue(contentReady());
    }

    @Test
    public void answerLaunchWaitsForTheCallSurfaceNotForSignalUiReady() throws Exception {
        PageWebView.page = script -> "\"loading\"";
        // An answer-call launch ignores signalUiReady and waits for the poll that checks
        // video-container.
        launch(new Intent("ru.selrinia.messenger.action.ANSWER_CALL").putExtra("call_id", "c-splash"));
        cod1().signalUiReady();
        assertFalse(contentReady());
        PageWebView.page = script -> script.contains("video-container") ? "\"ready\"" : "\"pending\"";
        // Within 300 ms the next poll sees ready and the content is revealed.
        idle(Duration.ofMillis(300));
        assertTrue(contentReady());
    }

    @Test
    public void pollingGivesUpAfterItsRetriesAndReveals() throws Exception {
        PageWebView.page = script -> "\"loading\"";
        launch();
        assertFalse(contentReady());
        // 25 retries of 80 ms, well before the 8 s watchdog.
        idle(Duration.ofMillis(2200));
        assertTrue(contentReady());
    }

    // ---- 3 Offline ----

    private static WebResourceRequest mainFrame(String url) {
        return request(url, true);
    }

    /**
     * A minimal request that carries only a URL and a main-frame flag; its headers are null.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static final WebResourceError NO_NETWORK = new WebResourceError() {
        public int getErrorCode() { return -2; }
        public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
    };

    @Test
    public void aMainFrameErrorShowsTheOfflinePageAndReloadsOnceTheNetworkIsBack() throws Exception {
        launch();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app's check see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        String failed = "https://chat.example/chat?room_id=5";
        page().getWebViewClient().onReceivedError(webView(), mainFrame(failed), NO_NETWORK);
        // The offline page is loaded with theme=dark, the theme in use at this point.
        assertEquals("file:///android_asset/offline.html?theme=dark", page().getLastLoadedUrl());
        // Opening the asset proves that offline.html is packaged, since open throws when the file
        // is missing.
        activity.getAssets().open("offline.html").close();

        // After ten seconds without a network, every check has failed and the offline page stays.
        idle(Duration.ofMillis(10_000));
        assertEquals("file:///android_asset/offline.html?theme=dark", page().getLastLoadedUrl());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Once the network is back, a check within 8 s reloads the failed URL with its query
        // intact.
        idle(Duration.ofMillis(8_000));
        assertEquals(failed, page().getLastLoadedUrl());

        // The network is still flaky and the reload fails too: the offline page shows again.
        page().getWebViewClient().onReceivedError(webView(), mainFrame(failed), NO_NETWORK);
        assertEquals("file:///android_asset/offline.html?theme=dark", page().getLastLoadedUrl());
    }

    @Test
    public void theReloadBacksOffTwoFourSixThenEightSeconds() {
        launch();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        page().getWebViewClient().onReceivedError(webView(), mainFrame(CHAT_URL), NO_NETWORK);
        // Checks at 2, 6, 12, 20 and 28 s find no network; the network is back at 21 s.
        idle(Duration.ofMillis(21_000));
        shadowOf(cm).setActiveNetworkInfo(online);
        // At 27.9 s the 28 s check has not run yet; at 28.1 s it finds the network and reloads the
        // chat.
        idle(Duration.ofMillis(6_900));
        assertTrue(page().getLastLoadedUrl().startsWith("file:///android_asset/offline.html"));
        idle(Duration.ofMillis(200));
        assertEquals(CHAT_URL, page().getLastLoadedUrl());
    }

    @Test
    public void subresourceErrorsAndRepeatedErrorsDoNotReloadTheOfflinePage() {
        launch();
        WebResourceRequest image = request("https://chat.example/a.png", false);
        String before = page().getLastLoadedUrl();
        // Errors on subresources leave the current page untouched.
        page().getWebViewClient().onReceivedError(webView(), image, NO_NETWORK);
        assertEquals(before, page().getLastLoadedUrl());

        page().getWebViewClient().onReceivedError(webView(), mainFrame(CHAT_URL), NO_NETWORK);
        webView().loadUrl("about:blank");
        // While the app is already in its offline state, a repeated error loads nothing, so the
        // about:blank set in between stays.
        page().getWebViewClient().onReceivedError(webView(), mainFrame(CHAT_URL), NO_NETWORK);
        assertEquals("about:blank", page().getLastLoadedUrl());
    }

    // ---- 4 Back ----

    @Test
    public void backIsLeftToThePageThenToTheTaskThenToHistory() {
        launch();
        page().setCanGoBack(true);
        // The page's answer to the back script decides what happens: 0 goes back in WebView
        // history, 1 does nothing more, and 2 moves the task back without finishing.
        PageWebView.page = script -> "0";
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(1, page().getGoBackInvocations());

        PageWebView.page = script -> "1";
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(1, page().getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        PageWebView.page = script -> "2";
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    // ---- 5 Theme ----

    private static String storedTheme() {
        // Reads the theme key from the CapacitorStorage preferences that setTheme writes.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("theme", null);
    }

    @Test
    public void setThemeStoresAndColoursBarsWebViewAndPageAndTheNextStartIsLight() throws Exception {
        launch();
        PageWebView.scripts.clear();
        cod1().setTheme("light");
        idle(Duration.ofMillis(100));
        assertEquals("light", storedTheme());
        assertEquals(0xFFFFFFFF, activity.getWindow().getStatusBarColor());
        assertEquals(0xFFFFFFFF, activity.getWindow().getNavigationBarColor());
        assertEquals(0xFFFFFFFF, page().getBackgroundColor());
        // The injected script sets both the shell colour and the bar colour to white.
        assertTrue(pageRan("var shell='#ffffff',bar='#ffffff'"));

        finishActivity();
        // The next launch reads the stored theme, so the splash background resolves to white.
        launch();
        TypedValue splash = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.core.splashscreen.R.attr.windowSplashScreenBackground, splash, true);
        assertEquals(0xFFFFFFFF, splash.data);
    }

    @Test
    public void systemBarsApplyTurnsTheAppDark() throws Exception {
        launch();
        cod1().setTheme("light");
        idle(Duration.ofMillis(100));
        // The SystemBars plugin writes dark to storage and recolours the bars, just as setTheme
        // does.
        JSONObject reply = callPlugin("SystemBars", "apply", "{\"theme\":\"dark\"}");
        assertTrue(reply.getBoolean("success"));
        idle(Duration.ofMillis(100));
        assertEquals("dark", storedTheme());
        assertEquals(0xFF1E2D3B, activity.getWindow().getStatusBarColor());
    }

    // ---- 6 Insets ----

    @Test
    public void insetCallsAnswerFromTheWindow() {
        launch();
        float density = activity.getResources().getDisplayMetrics().density;
        int statusId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int navId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // Expected insets are the system dimens in px divided by density and rounded; for example,
        // 63 px at density 2.625 gives 24.
        int top = Math.round(activity.getResources().getDimensionPixelSize(statusId) / density);
        int bottom = Math.round(activity.getResources().getDimensionPixelSize(navId) / density);
        assertEquals(top + "," + bottom, cod1().getSystemBarInsets());
        assertEquals(top, cod1().getSafeAreaTopCssPx());
        assertEquals(bottom, cod1().getSafeAreaBottomCssPx());

        int[] loc = new int[2];
        webView().getLocationOnScreen(loc);
        int topPx = Math.round(top * density);
        // The header guard is 0 when the WebView's top lies within 2 px of the status bar's
        // bottom; otherwise it is the gap in CSS px.
        assertEquals(loc[1] >= topPx - 2 ? 0 : Math.round((topPx - loc[1]) / density), cod1().getChatHeaderGuardCssPx());
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // The overlap is how far the WebView's bottom reaches past the top of the navigation bar,
        // and an overlap of up to 1 px gives a guard of 0.
        int overlap = loc[1] + webView().getHeight() - (screenHeight - Math.round(bottom * density));
        assertEquals(overlap <= 1 ? 0 : Math.round(overlap / density), cod1().getChatInputGuardCssPx());
    }

    // ---- 7 Open chat ----

    private static Intent openChatIntent(String roomId) {
        return new Intent("ru.selrinia.messenger.OPEN_CHAT")
                .putExtra("type", "message").putExtra("room_id", roomId)
                .putExtra("sender_name", "Анна").putExtra("message_text", "Привет")
                .putExtra("click_action", "OPEN_CHAT");
    }

    @Test
    public void aNotificationTapOpensItsRoomOnceThePageIsReady() throws Exception {
        // The room-opening script answers pending until the test switches it to ok.
        PageWebView.page = script -> script.contains("openRoomFromPush") ? "\"pending\"" : "null";
        launch(openChatIntent("42"));
        assertEquals("42", cod1().getPendingOpenRoom());
        assertEquals("Привет", new JSONObject(cod1().getPendingOpenRoomJson()).getString("message_text"));

        // After the chat page loads, the app runs the open script for room 42, and because the
        // reply is still pending the room stays pending.
        webView().loadUrl(CHAT_URL);
        idle(Duration.ofMillis(1000));
        assertTrue(pageRan("var id='42'"));
        assertEquals("42", cod1().getPendingOpenRoom());

        // Once the script answers ok, the next retry clears the pending room.
        PageWebView.page = script -> script.contains("openRoomFromPush") ? "\"ok\"" : "null";
        idle(Duration.ofMillis(300));
        assertNull(cod1().getPendingOpenRoom());
    }

    @Test
    public void aNewTapWhileRunningOpensTheRoomAndThePageCanClearIt() {
        launch();
        // A new intent while the activity runs sets the pending room at once.
        controller.newIntent(openChatIntent("7"));
        assertEquals("7", cod1().getPendingOpenRoom());
        cod1().clearPendingOpenRoom();
        assertNull(cod1().getPendingOpenRoom());
        assertNull(cod1().getPendingOpenRoomJson());
        // Resets the static pending room held by CallActionPlugin so that later tests start empty.
        CallActionPlugin.clearPendingOpenRoomStatic();
    }

    // ---- 8 Downloads ----

    @Test
    public void aFileDownloadGoesToDownloadManagerWithTheSiteCookiesAndUserAgent() {
        launch();
        // The far-future Expires keeps the cookie stored, and the request carries only its
        // name=value part.
        CookieManager.getInstance().setCookie("https://chat.example/files/report.pdf",
                "PHPSESSID=s1; Expires=Fri, 31 Dec 2060 23:59:59 GMT");
        page().getDownloadListener().onDownloadStart("https://chat.example/files/report.pdf", "TestAgent/1",
                "attachment; filename=report.pdf", "application/pdf", 1234);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("https://chat.example/files/report.pdf", request.getUri().toString());
        // The cookie header is added under the lowercase name cookie, and the user agent comes
        // from the download callback.
        assertTrue(request.getRequestHeaders().contains(Pair.create("cookie", "PHPSESSID=s1")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent/1")));
        // The title is the filename taken from the Content-Disposition value.
        assertEquals("report.pdf", request.getTitle().toString());
    }

    @Test
    public void anApkDownloadGoesToTheInAppUpdate() {
        launch();
        // The APK MIME type routes the download to the in-app update, so DownloadManager gets no
        // request.
        page().getDownloadListener().onDownloadStart("https://127.0.0.1:9/download/apk.php?v=2", "UA", null,
                "application/vnd.android.package-archive", 0);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertEquals("Загрузка обновления…", ShadowToast.getTextOfLatestToast());
    }
}
