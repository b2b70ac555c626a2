package ru.selrinia.messenger.plugins;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the device's photos and videos straight from {@link MediaStore}, paged, with
 * stable IDs, thumbnails and chunked base64 reads.
 *
 * <p><b>IDs</b>: {@code "i:<mediaStoreId>"} for an image, {@code "v:<mediaStoreId>"} for
 * a video. They are resolved back through {@link #resolveUri(String)} by the thumb / read calls.
 */
public final class MediaGallery {

    private static final String TAG = "MediaGallery";

    private final Context appContext;
    /** Open read sessions: sessionId -> stream. */
    private final Map<String, InputStream> readSessions = new ConcurrentHashMap<>();

    public MediaGallery(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Paged MediaStore query, newest first, images + videos. Returns a JSON array of
     * items: {@code [{id, isVideo, mime, name, size, dateMs, width, height, durationMs}]}.
     */
    public String list(int limit, int offset) {
        int pageSize = limit > 0 ? limit : 60;
        int startOffset = offset < 0 ? 0 : offset;
        JSONArray out = new JSONArray();

        Uri collection = MediaStore.Files.getContentUri("external");
        String[] projection = new String[] {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.DURATION,
        };
        String selection =
            MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR " +
            MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
        String[] selectionArgs = new String[] {
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
        };
        // Newest first; _id as a stable tiebreaker so paging never skips/duplicates.
        String sort = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, " +
                MediaStore.Files.FileColumns._ID + " DESC";

        try (Cursor cursor = appContext.getContentResolver().query(
                collection, projection, selection, selectionArgs, sort)) {
            if (cursor == null) return out.toString();

            int idCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int mimeCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
            int typeCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
            int nameCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
            int sizeCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
            int dateCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
            int widthCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.WIDTH);
            int heightCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT);
            int durCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION);

            // Positioning on the row before the page lets the loop's moveToNext land on the first
            // wanted row; if the offset is past the end, an empty page is returned.
            if (startOffset > 0 && !cursor.moveToPosition(startOffset - 1)) {
                return out.toString();
            }

            int emitted = 0;
            // The page stops after pageSize emitted items, so a skipped malformed row does not
            // count toward the limit and the next row fills its place.
            while (emitted < pageSize && cursor.moveToNext()) {
                long mediaId = cursor.getLong(idCol);
                // With no MEDIA_TYPE column the row is treated as an image, which also makes its
                // ID "i:".
                int mediaType = typeCol >= 0 ? cursor.getInt(typeCol)
                    : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                boolean isVideo = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                try {
                    JSONObject item = new JSONObject();
                    item.put("id", (isVideo ? "v:" : "i:") + mediaId);
                    item.put("isVideo", isVideo);
                    item.put("mime", mimeCol >= 0 ? cursor.getString(mimeCol)
                        : (isVideo ? "video/*" : "image/*"));
                    item.put("name", nameCol >= 0 ? cursor.getString(nameCol)
                        : (isVideo ? "video" : "image"));
                    item.put("size", sizeCol >= 0 ? cursor.getLong(sizeCol) : 0L);
                    // DATE_MODIFIED is in seconds.
                    item.put("dateMs", dateCol >= 0 ? cursor.getLong(dateCol) * 1000L : 0L);
                    item.put("width", widthCol >= 0 ? cursor.getInt(widthCol) : 0);
                    item.put("height", heightCol >= 0 ? cursor.getInt(heightCol) : 0);
                    // Duration is reported only for videos; images always get 0 even if the column
                    // holds a value.
                    item.put("durationMs", isVideo && durCol >= 0 ? cursor.getLong(durCol) : 0L);
                    out.put(item);
                    emitted++;
                } catch (Exception ignored) {
                    // Skip a malformed row rather than fail the whole page.
                }
            }
        } catch (Exception error) {
            Log.w(TAG, "list failed", error);
        }
        return out.toString();
    }

    /**
     * A small JPEG thumbnail for a gallery item, base64-encoded. {@code maxSide} bounds
     * the thumbnail size (default 256). Returns "" on failure.
     */
    public String thumb(String id, int maxSide) {
        int side = maxSide > 0 ? maxSide : 256;
        Uri uri = resolveUri(id);
        if (uri == null) return "";
        Bitmap bitmap = null;
        try {
            // loadThumbnail exists from Android 10; older versions decode the file with
            // downsampling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bitmap = appContext.getContentResolver().loadThumbnail(
                    uri, new Size(side, side), null);
            } else {
                bitmap = decodeDownsampled(uri, side);
            }
            if (bitmap == null) return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 72 keeps thumbnails small; the result is raw JPEG bytes base64 with no line
            // breaks.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 72, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable error) {
            Log.w(TAG, "thumb failed for " + id, error);
            return "";
        } finally {
            // The bitmap is recycled only after encoding, including on the error path.
            if (bitmap != null) bitmap.recycle();
        }
    }

    /** Decodes with a power-of-two sample size so the longer edge stays near {@code side * 2}. */
    private Bitmap decodeDownsampled(Uri uri, int side) {
        ContentResolver resolver = appContext.getContentResolver();
        try (InputStream bounds = resolver.openInputStream(uri)) {
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bounds, null, probe);
            int sample = 1;
            // For example a 4000-pixel edge with side 256 doubles sample to 8, giving about 500
            // pixels, the first value not above 512.
            int longest = Math.max(probe.outWidth, probe.outHeight);
            while (longest / sample > side * 2) sample *= 2;
            // The first stream is consumed by the bounds probe, so a second stream is opened for
            // the real decode.
            try (InputStream data = resolver.openInputStream(uri)) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sample;
                return BitmapFactory.decodeStream(data, null, opts);
            }
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Opens a read stream for the item and returns "{sessionId}|{totalSize}". Bytes are
     * then pulled with {@link #readChunk}; the session is released with {@link #readEnd}.
     * Returns "err:..." on failure.
     */
    public String readBegin(String id) {
        Uri uri = resolveUri(id);
        if (uri == null) return "err:bad-id";
        try {
            // Size comes from MediaStore and is 0 when unknown, so callers cannot rely on it to
            // detect the end; an empty chunk marks that.
            long size = querySize(uri);
            InputStream stream = appContext.getContentResolver().openInputStream(uri);
            if (stream == null) return "err:no-stream";
            String sessionId = UUID.randomUUID().toString();
            // Each session holds an open stream until readEnd or a failed chunk removes it.
            readSessions.put(sessionId, stream);
            return sessionId + "|" + size;
        } catch (Exception error) {
            Log.w(TAG, "readBegin failed", error);
            return "err:" + error.getMessage();
        }
    }

    /**
     * Reads up to {@code length} bytes from an open session, base64-encoded. Returns ""
     * at end-of-stream, or "err:..." on failure (which also ends the session).
     */
    public String readChunk(String sessionId, int length) {
        // Lengths outside 1 to 1 MiB fall back to 256 KiB, for example 0 or 2,000,000 both read
        // 262,144 bytes.
        int chunk = length > 0 && length <= 1024 * 1024 ? length : 256 * 1024;
        InputStream stream = readSessions.get(sessionId);
        if (stream == null) return "err:no-session";
        try {
            byte[] buffer = new byte[chunk];
            int total = 0;
            // A single read may return fewer bytes than asked, so it loops until the chunk is full
            // or the stream ends; only a short chunk can mean end-of-stream is near.
            while (total < chunk) {
                int read = stream.read(buffer, total, chunk - total);
                if (read == -1) break;
                total += read;
            }
            // Empty string signals end-of-stream, but the session stays open until readEnd is
            // called.
            if (total == 0) return "";
            return Base64.encodeToString(buffer, 0, total, Base64.NO_WRAP);
        } catch (Exception error) {
            Log.w(TAG, "readChunk failed", error);
            // Failure closes and drops the session, so later chunk calls on this ID get
            // "err:no-session".
            readEnd(sessionId);
            return "err:" + error.getMessage();
        }
    }

    /** Closes + forgets a read session. Safe to call from a finally block. */
    public void readEnd(String sessionId) {
        // Removing before closing means a repeated or concurrent call finds nothing and does not
        // close twice.
        InputStream stream = readSessions.remove(sessionId);
        if (stream != null) {
            try { stream.close(); } catch (Exception ignored) {}
        }
    }

    private long querySize(Uri uri) {
        String[] projection = new String[] { MediaStore.Files.FileColumns.SIZE };
        try (Cursor cursor = appContext.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int col = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                if (col >= 0) return cursor.getLong(col);
            }
        } catch (Exception ignored) {}
        return 0L;
    }

    /** Parses "i:<id>" / "v:<id>" into a media content Uri, or null. */
    private Uri resolveUri(String id) {
        // The shortest valid ID is a prefix plus one digit, three characters.
        if (id == null || id.length() < 3) return null;
        try {
            // Any prefix other than "v:" is treated as an image; the first two characters are
            // always dropped before parsing the number.
            boolean isVideo = id.startsWith("v:");
            long mediaId = Long.parseLong(id.substring(2));
            Uri base = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            return ContentUris.withAppendedId(base, mediaId);
        } catch (Exception error) {
            return null;
        }
    }
}
