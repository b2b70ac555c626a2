/*
 * Drives the page-facing native calls through cod1() in a Robolectric activity and checks their
 * string replies and side effects. The calls covered are chunked presigned uploads to a
 * LocalServer, paged gallery listing from a fake media provider, thumbnails and chunked file
 * reads, the media and notification permission flows, avatar caching, version info, task control
 * and the in-app APK update. Each test calls launch() first, because cod1(), activity and the page
 * helpers come from AppTestBase. Tests that reach the network open a LocalServer in
 * try-with-resources, and they wait for background work with server.await, awaitPage or idle()
 * before asserting.
 */
package ru.selrinia.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/** Jobs 9 to 15: the services window.Cod1Native offers the page. */
public class NativeServicesTest extends AppTestBase {

    // ---- 9 Presigned upload ----

    @Test
    public void anUploadIsPutInBase64ChunksAndFinishesOk() throws Exception {
        try (LocalServer server = LocalServer.http()) {
            launch();
            // The announced size of 11 equals "hello " plus "world", so the two chunks fill it
            // exactly.
            String sid = cod1().uploadPresignedBegin(server.url("/bucket/photo.jpg?sig=1"), 11);
            assertEquals("ok", cod1().uploadPresignedChunk(sid, Base64.encodeToString("hello ".getBytes(), Base64.NO_WRAP)));
            assertEquals("ok", cod1().uploadPresignedChunk(sid, Base64.encodeToString("world".getBytes(), Base64.NO_WRAP)));
            assertEquals("ok", cod1().uploadPresignedFinish(sid));
            // The server is awaited only after finish, and the recorded body is the two decoded
            // chunks joined in the order they were sent.
            LocalServer.Request put = server.await(1);
            assertEquals("PUT", put.method);
            assertEquals("/bucket/photo.jpg?sig=1", put.path);
            assertEquals("hello world", put.text());
            // A finished session is discarded, so finishing it a second time reports no session.
            assertEquals("err:no-session", cod1().uploadPresignedFinish(sid));
        }
    }

    @Test
    public void uploadErrorsAnswerAsTheCodeSays() throws Exception {
        try (LocalServer server = LocalServer.http()) {
            // Every request gets a 403, which finish passes to the page as err:http-403.
            server.answer(exchange -> LocalServer.send(exchange, 403, new byte[0]));
            launch();
            // An empty URL or a zero size is refused before any session exists.
            assertEquals("err:bad-args", cod1().uploadPresignedBegin("", 10));
            assertEquals("err:bad-args", cod1().uploadPresignedBegin(server.url("/x"), 0));
            assertEquals("err:no-session", cod1().uploadPresignedChunk("unknown", "AAAA"));
            String sid = cod1().uploadPresignedBegin(server.url("/x"), 3);
            cod1().uploadPresignedChunk(sid, Base64.encodeToString("abc".getBytes(), Base64.NO_WRAP));
            assertEquals("err:http-403", cod1().uploadPresignedFinish(sid));
            // A chunk longer than announced aborts the session.
            String sid2 = cod1().uploadPresignedBegin(server.url("/y"), 2);
            // The chunk decodes to four bytes, which is more than the 2 announced, so it fails
            // with an err: reply and the session is dropped, as the next line shows.
            assertTrue(cod1().uploadPresignedChunk(sid2, Base64.encodeToString("abcd".getBytes(), Base64.NO_WRAP)).startsWith("err:"));
            assertEquals("err:no-session", cod1().uploadPresignedChunk(sid2, "AAAA"));
        }
    }

    // ---- 10 Gallery ----

    private static File mediaFile(String name, byte[] bytes) throws Exception {
        // Writes real bytes into the app's files dir so that each fake media item points at a file
        // the app can open and stream.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private void setUpGallery() throws Exception {
        FakeMediaStore.items.clear();
        // Items 1, 2 and 3 get dates of 100, 300 and 200 seconds, so newest first gives 2, 3, 1.
        // Item 2 is the video and holds 5000 zero bytes.
        byte[] jpeg = image(64, 48, 0xFFFF0000, Bitmap.CompressFormat.JPEG);
        FakeMediaStore.items.add(new FakeMediaStore.Item(1, false, 100, mediaFile("old.jpg", jpeg)));
        FakeMediaStore.items.add(new FakeMediaStore.Item(2, true, 300, mediaFile("clip.mp4", new byte[5000])));
        FakeMediaStore.items.add(new FakeMediaStore.Item(3, false, 200, mediaFile("mid.jpg", jpeg)));
        // Registers the fake provider under the MediaStore authority so the app's media queries
        // resolve to it.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the device decodes the thumbnail for real
    public void theGalleryPagesNewestFirstAndStreamsAFile() throws Exception {
        setUpGallery();
        launch();
        // The first page of size 2 from offset 0 holds v:2 (date 300) and then i:3 (date 200); an
        // id's prefix marks it as video or image.
        JSONArray first = new JSONArray(cod1().mediaList(0, 2));
        assertEquals(2, first.length());
        assertEquals("v:2", first.getJSONObject(0).getString("id"));
        assertTrue(first.getJSONObject(0).getBoolean("isVideo"));
        assertEquals(3000L, first.getJSONObject(0).getLong("durationMs"));
        assertEquals("i:3", first.getJSONObject(1).getString("id"));
        // The provider's date in seconds comes back in milliseconds: 200 becomes 200000.
        assertEquals(200_000L, first.getJSONObject(1).getLong("dateMs"));
        JSONArray second = new JSONArray(cod1().mediaList(2, 2));
        assertEquals(1, second.length());
        assertEquals("i:1", second.getJSONObject(0).getString("id"));
        // Offset 3 is past all three items, so the reply is an empty array and not an error.
        assertEquals(0, new JSONArray(cod1().mediaList(3, 2)).length());

        byte[] thumb = Base64.decode(cod1().mediaThumb("i:1", 32), Base64.DEFAULT);
        // Bytes 0xFF 0xD8 open every JPEG file, so the thumbnail comes back JPEG-encoded.
        assertEquals((byte) 0xFF, thumb[0]);
        assertEquals((byte) 0xD8, thumb[1]);

        // The reply has the form sessionId|size, and 5000 is the video file's length.
        String[] begin = cod1().mediaReadBegin("v:2").split("\\|");
        assertEquals("5000", begin[1]);
        // The 5000 bytes read in 4000-byte chunks give 4000, then 1000, and then an empty string
        // that marks the end.
        assertEquals(4000, Base64.decode(cod1().mediaReadChunk(begin[0], 4000), Base64.DEFAULT).length);
        assertEquals(1000, Base64.decode(cod1().mediaReadChunk(begin[0], 4000), Base64.DEFAULT).length);
        assertEquals("", cod1().mediaReadChunk(begin[0], 4000));
        cod1().mediaReadEnd(begin[0]);
        // Once mediaReadEnd has run, the session id is unknown.
        assertEquals("err:no-session", cod1().mediaReadChunk(begin[0], 10));
        assertEquals("err:bad-id", cod1().mediaReadBegin("x"));
        // An unknown media id yields an empty thumbnail and not an err: reply.
        assertEquals("", cod1().mediaThumb("i:99", 32));
    }

    @Test
    public void mediaPermissionIsGrantedPartialOrDeniedAndReachesThePage() {
        launch();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("denied", cod1().mediaHasPermission());
        cod1().mediaRequestPermission();
        idle();
        // A single request asks for images, video and the user-selected access together.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)));
        // Holding only the user-selected access counts as partial; adding images and video counts
        // as granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        assertEquals("partial", cod1().mediaHasPermission());
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // The permission result is fed straight to the activity, which tells the page through its
        // media-permission callback.
        activity.onRequestPermissionsResult(0xC0D1, new String[] {Manifest.permission.READ_MEDIA_IMAGES},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(pageRan("window.__cod1OnMediaPermission('granted')"));
    }

    // ---- 11 Avatars ----

    @Test
    public void prefetchedAvatarsAreDownloadedOnceAndTheFolderIsTrimmed() throws Exception {
        byte[] png = image(8, 8, 0xFF0000FF, Bitmap.CompressFormat.PNG);
        try (LocalServer server = LocalServer.http()) {
            // Any path containing "missing" gets a 404, and every other path gets the PNG.
            server.answer(exchange -> LocalServer.send(exchange, exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, png));
            launch();
            // Blank lines and surrounding spaces are dropped, which leaves three URLs, hence
            // await(3).
            cod1().prefetchAvatars(server.url("/a.png") + "\n\n " + server.url("/b.png") + " \n" + server.url("/missing.png"));
            server.await(3);
            // The last request can arrive before its file is written, so the test waits a little
            // longer before checking the cache.
            Thread.sleep(200);
            assertTrue(AvatarCache.has(activity, server.url("/a.png")));
            assertTrue(AvatarCache.has(activity, server.url("/b.png")));
            assertFalse(AvatarCache.has(activity, server.url("/missing.png")));
            // A URL that is already cached is not fetched again, so the request count stays at 3.
            assertTrue(AvatarCache.downloadToCache(activity, server.url("/a.png")));
            assertEquals(3, server.requests.size());

            File dir = new File(activity.getCacheDir(), "call_avatars");
            // The 205 stale files get increasing modification times starting near the epoch, so
            // old0 is the oldest file in the folder and the first one a trim to 200 removes.
            for (int i = 0; i < 205; i++) {
                File old = new File(dir, "old" + i);
                new FileOutputStream(old).close();
                old.setLastModified(1_000_000L + i);
            }
            assertTrue(AvatarCache.downloadToCache(activity, server.url("/c.png")));
            assertEquals(200, dir.listFiles().length);
            assertFalse(new File(dir, "old0").exists());
            assertTrue(AvatarCache.has(activity, server.url("/c.png")));
        }
    }

    // ---- 12 Version ----

    @Test
    public void versionNameAndCodeComeFromThePackage() {
        launch();
        // Both values come from the package info of the app under test, and the version code is
        // returned as a string.
        assertEquals("1.0.0", cod1().getAppVersionName());
        assertEquals("1", cod1().getAppVersionCode());
    }

    // ---- 13 Notification permission and battery exemption ----

    @Test
    public void notificationPermissionIsAskedThenItsSettingsOpenOnce() {
        launch();
        assertFalse(cod1().isPostNotificationsGranted());
        cod1().requestPostNotifications();
        idle();
        // The first request shows the system permission dialog for POST_NOTIFICATIONS only.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Cleared so that the next check sees only what the second request starts.
        shadowOf(activity).clearNextStartedActivities();
        // The second request opens the app's notification settings instead of asking again, and
        // the third request starts nothing.
        cod1().requestPostNotifications();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("ru.selrinia.messenger", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        cod1().requestPostNotifications();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void oncePermittedTheBatteryExemptionIsAskedOncePerInstall() {
        launch();
        // With the permission already granted, a notification request goes straight to the battery
        // exemption prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(cod1().isPostNotificationsGranted());
        assertFalse(cod1().isIgnoringBatteryOptimizations());
        cod1().requestPostNotifications();
        idle();
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The prompt targets this app through a package: URI.
        assertEquals("package:ru.selrinia.messenger", battery.getDataString());
        // The prompt has already been shown once, so ensureBatteryExemption now starts nothing.
        cod1().ensureBatteryExemption();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        android.os.PowerManager pm = (android.os.PowerManager) activity.getSystemService(android.content.Context.POWER_SERVICE);
        // Once the power manager reports the package as exempt, the page sees true.
        shadowOf(pm).setIgnoringBatteryOptimizations("ru.selrinia.messenger", true);
        assertTrue(cod1().isIgnoringBatteryOptimizations());
    }

    @Test
    public void theDialogsAnswerLeadsToSettingsOrToTheBatteryPrompt() {
        launch();
        // A denied answer opens the notification settings at once.
        activity.onRequestPermissionsResult(0xC0D2, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onRequestPermissionsResult(0xC0D2, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A granted answer starts nothing right away; the battery prompt follows within 400 ms of
        // looper time.
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(Duration.ofMillis(400));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // ---- 14 Finish and minimize ----

    @Test
    public void finishAppFinishesAndMinimizeAppMovesTheTaskBack() {
        launch();
        // Minimizing moves the task to the back without finishing the activity.
        cod1().minimizeApp();
        idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        cod1().finishApp();
        idle();
        assertTrue(activity.isFinishing());
    }

    // ---- 15 APK update ----

    private static final Signature APP_KEY = new Signature(new byte[] {1, 2, 3, 4});

    /**
     * Builds a SigningInfo whose only signature is the given one, through Robolectric's shadow.
     */
    private static SigningInfo signedBy(Signature signature) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ShadowSigningInfo shadow = Shadow.extract(info);
        shadow.setSignatures(new Signature[] {signature});
        return info;
    }

    private File apkFile() {
        // The fixed path in the cache's updates folder where the update is downloaded; the
        // FileProvider URI asserted later points at this file.
        return new File(new File(activity.getCacheDir(), "updates"), "cod1-messenger-update.apk");
    }

    /** The device's archive parser: says the downloaded file is this package, signed by {@code key}. */
    private void archiveSignedBy(Signature key) throws Exception {
        // Reinstalls the app's own package info with APP_KEY as its signer, so that the update's
        // signer has something to be compared with.
        PackageManager pm = activity.getPackageManager();
        PackageInfo own = pm.getPackageInfo("ru.selrinia.messenger", PackageManager.GET_PROVIDERS
                | PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                | PackageManager.GET_RECEIVERS);
        own.signingInfo = signedBy(APP_KEY);
        shadowOf(pm).installPackage(own);
        PackageInfo archive = new PackageInfo();
        archive.packageName = "ru.selrinia.messenger";
        archive.signingInfo = signedBy(key);
        // Archive info is keyed by the download path, so when the app parses that file it gets the
        // given package name and signer.
        shadowOf(pm).setPackageArchiveInfo(apkFile().getAbsolutePath(), archive);
    }

    @Test
    public void aGoodUpdateIsDownloadedWithProgressAndOpensTheInstaller() throws Exception {
        // The 150000 bytes pass the size check that rejects the 1000-byte download in the next
        // test.
        byte[] apk = new byte[150_000];
        try (LocalServer server = LocalServer.http()) {
            server.answer(exchange -> LocalServer.send(exchange, 200, apk));
            launch();
            archiveSignedBy(APP_KEY);
            assertEquals("ok", cod1().downloadApk(server.url("/download/app.apk")));
            idle();
            // A second call while the first download runs only shows a toast.
            cod1().downloadApk(server.url("/download/app.apk"));
            idle();
            assertEquals("Загрузка уже идёт…", ShadowToast.getTextOfLatestToast());
            // Progress reaches 100 and the done callback runs, and then the installer is opened on
            // the file through the FileProvider.
            awaitPage("ChatCapacitor._onApkDone()");
            assertTrue(pageRan("ChatCapacitor._onApkProgress(100)"));
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content://ru.selrinia.messenger.fileprovider/updates/cod1-messenger-update.apk",
                    install.getDataString());
            // A single request shows that the second call did not download anything.
            assertEquals(1, server.requests.size());
        }
    }

    @Test
    public void aShortTruncatedOrForeignUpdateIsRejectedAndDeleted() throws Exception {
        try (LocalServer server = LocalServer.http()) {
            server.answer(exchange -> {
                String path = exchange.getRequestURI().getPath();
                if (path.contains("short")) {
                    LocalServer.send(exchange, 200, new byte[1000]);
                } else if (path.contains("truncated")) {
                    // The response advertises a Content-Length of 200000 but streams only 150000
                    // bytes.
                    exchange.getResponseHeaders().add("Content-Length", "200000");
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write(new byte[150_000]);
                    exchange.getResponseBody().close();
                } else {
                    LocalServer.send(exchange, 200, new byte[150_000]);
                }
            });
            launch();
            // The signer 9,9 differs from APP_KEY, so foreign.apk passes on size but fails on
            // signature.
            archiveSignedBy(new Signature(new byte[] {9, 9}));
            for (String name : new String[] {"short.apk", "truncated.apk", "foreign.apk"}) {
                // Cleared so that awaitPage sees only this round's error callback.
                PageWebView.scripts.clear();
                cod1().downloadApk(server.url("/" + name));
                awaitPage("ChatCapacitor._onApkError()");
                assertEquals(name, "Ошибка загрузки. Попробуйте позже.", ShadowToast.getTextOfLatestToast());
                // A rejected file is deleted and the installer is never opened.
                assertFalse(name, apkFile().exists());
                assertNull(name, shadowOf(activity).getNextStartedActivity());
            }
        }
    }

    @Test
    public void openUrlExternallyWithAnApkStartsTheUpdate() throws Exception {
        try (LocalServer server = LocalServer.http()) {
            // The 404 makes the download fail; the test only checks that the link was routed to
            // the updater.
            server.answer(exchange -> LocalServer.send(exchange, 404, new byte[0]));
            launch();
            assertTrue(callPlugin("CallAction", "openUrlExternally",
                    "{\"url\":\"" + server.url("/files/app.apk") + "\"}").getBoolean("success"));
            server.await(1);
            awaitPage("ChatCapacitor._onApkError()");
            // The GET for the link's path shows that the URL was downloaded in-app instead of
            // being opened outside.
            assertEquals("/files/app.apk", server.requests.get(0).path);
        }
    }
}
