/*
 * Stores downloaded caller avatars as files under the app cache directory, one file per URL, each
 * named by a hash of the trimmed URL. prefetch starts a background thread that calls
 * downloadToCache. That method streams the response into a per-thread temp file, renames it into
 * place, and then trims the directory back to its file limit. getBitmap later decodes the file
 * once has() finds it present and non-empty.
 */
package ru.selrinia.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Маленький дисковый кеш аватаров для native incoming-call UI.
 * Хранение: cacheDir/call_avatars, чтобы система могла чистить.
 */
public final class AvatarCache {

    private static final String TAG = "AvatarCache";
    private static final String DIR = "call_avatars";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 7000;
    private static final int MAX_FILES = 200; // простейшая защита от безлимитного роста

    private AvatarCache() {}

    private static File dir(Context ctx) {
        File f = new File(ctx.getCacheDir(), DIR);
        // Created again on every lookup if it is missing, since the contents of the cache
        // directory can be removed by the system between calls.
        if (!f.exists()) f.mkdirs();
        return f;
    }

    private static String key(String url) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(h.length * 2);
            // OR-ing with 0x100 forces three hex digits, and substring(1) drops the leading 1,
            // giving a zero-padded pair. For example, byte 0x0A becomes 0x10A, then "10a", then
            // "0a". The 20-byte SHA-1 digest therefore yields a 40-character file name.
            for (byte b : h) sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1));
            return sb.toString();
        } catch (Exception e) {
            // If hashing throws, the name falls back to the URL's string hash in hex, which is
            // shorter and can be shared by different URLs.
            return Integer.toHexString(url.hashCode());
        }
    }

    private static File fileFor(Context ctx, String url) {
        return new File(dir(ctx), key(url));
    }

    /** Грубая защита от разрастания: удаляет самые старые файлы больше лимита. */
    private static void trim(Context ctx) {
        try {
            File d = dir(ctx);
            File[] files = d.listFiles();
            if (files == null || files.length <= MAX_FILES) return;
            // Sorted oldest first by modification time, so with 203 files the loop deletes the
            // first 3 and leaves 200.
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            int toDelete = files.length - MAX_FILES;
            for (int i = 0; i < toDelete; i++) {
                try { files[i].delete(); } catch (Exception ignore) {}
            }
        } catch (Throwable ignore) {}
    }

    /** Есть ли в кеше непустой файл для url. */
    public static boolean has(Context ctx, String url) {
        if (url == null || url.trim().isEmpty()) return false;
        File f = fileFor(ctx, url.trim());
        return f.exists() && f.length() > 0;
    }

    /** Читает аватар из кеша, или null. */
    public static Bitmap getBitmap(Context ctx, String url) {
        if (!has(ctx, url)) {
            Log.d(TAG, "MISS " + safe(url));
            return null;
        }
        try {
            Bitmap b = BitmapFactory.decodeFile(fileFor(ctx, url.trim()).getAbsolutePath());
            Log.d(TAG, "HIT " + safe(url));
            return b;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String safe(String url) {
        if (url == null) return "(null)";
        int q = url.indexOf('?');
        // Drops the query string from log output. Because the check is q > 0, a URL that starts
        // with '?' is logged unchanged.
        return q > 0 ? url.substring(0, q) : url;
    }

    /** Синхронно качает url в кеш, если ещё не скачан. Безопасно вызывать из фонового потока. */
    public static boolean downloadToCache(Context ctx, String url) {
        if (url == null || url.trim().isEmpty()) return false;
        url = url.trim();
        if (has(ctx, url)) return true;
        HttpURLConnection conn = null;
        File tmp = null;
        try {
            File target = fileFor(ctx, url);
            // Уникальный temp-файл на поток, чтобы параллельные prefetch одного url не пинали друг друга.
            tmp = new File(target.getAbsolutePath() + ".tmp" + Thread.currentThread().getId());
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            // Any status other than 200 after redirects is a failure and leaves nothing in the
            // cache.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                out.flush();
            }
            // An empty body is never cached, which keeps has() a reliable non-empty check.
            if (tmp.length() <= 0) return false;
            // The finished file appears under its final name in one rename, so has() and getBitmap
            // never see a partly written download under that name.
            boolean ok = tmp.renameTo(target);
            if (ok) {
                Log.d(TAG, "DOWNLOADED " + safe(url));
                trim(ctx);
            }
            return ok;
        } catch (Throwable t) {
            return false;
        } finally {
            if (conn != null) { try { conn.disconnect(); } catch (Exception ignore) {} }
            // After a successful rename the temp file no longer exists, so this deletion only runs
            // after failures or early returns.
            if (tmp != null && tmp.exists()) { try { tmp.delete(); } catch (Exception ignore) {} }
        }
    }

    /** Асинхронно прогревает кеш. */
    public static void prefetch(Context ctx, String url) {
        if (url == null || url.trim().isEmpty()) return;
        final String u = url.trim();
        if (has(ctx, u)) return;
        // The thread keeps the application context rather than the caller's. Each call starts its
        // own thread, even while another thread is fetching the same URL.
        final Context appCtx = ctx.getApplicationContext();
        new Thread(() -> downloadToCache(appCtx, u)).start();
    }
}
