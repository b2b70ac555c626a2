/*
 * Serves a list of media items as a ContentProvider, so app code can query the media store and
 * open its files. query copies the static items list, sorts it newest first, keeps only the item
 * whose id ends the uri when the uri names one, and fills a MatrixCursor in the caller's column
 * order. openFile finds an item by the same trailing id and opens its file read-only. The write
 * methods change nothing and report nothing done.
 */
package ru.selrinia.messenger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Plays the device's MediaStore: a few images and videos, each backed by a file. */
public class FakeMediaStore extends ContentProvider {

    /**
     * One media row: its id, whether it is a video, its modification time in seconds, and the file
     * that supplies its name, size and content.
     */
    static final class Item {
        final long id;
        final boolean video;
        final long modifiedSeconds;
        final File file;

        Item(long id, boolean video, long modifiedSeconds, File file) {
            this.id = id;
            this.video = video;
            this.modifiedSeconds = modifiedSeconds;
            this.file = file;
        }
    }

    /**
     * Static, so every instance of the provider reads the same list, and it stays filled across
     * queries.
     */
    static final List<Item> items = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Sorting the copy leaves the shared list in insertion order.
        List<Item> rows = new ArrayList<>(items);
        // DATE_MODIFIED DESC, _ID DESC, as the app asks.
        rows.sort(Comparator.comparingLong((Item item) -> item.modifiedSeconds).thenComparingLong(item -> item.id).reversed());
        // A uri whose last segment is file lists every item; any other last segment is parsed as
        // one item's id, and a non-numeric one throws NumberFormatException.
        boolean single = !uri.getPathSegments().get(uri.getPathSegments().size() - 1).equals("file");
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Item item : rows) {
            if (single && item.id != Long.parseLong(uri.getLastPathSegment())) {
                continue;
            }
            // Values follow the projection's order; the selection, args and sort arguments are not
            // read.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Files.FileColumns._ID: row[i] = item.id; break;
                    case MediaStore.Files.FileColumns.MEDIA_TYPE:
                        row[i] = item.video ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                        break;
                    case MediaStore.Files.FileColumns.MIME_TYPE: row[i] = item.video ? "video/mp4" : "image/jpeg"; break;
                    case MediaStore.Files.FileColumns.DISPLAY_NAME: row[i] = item.file.getName(); break;
                    case MediaStore.Files.FileColumns.SIZE: row[i] = item.file.length(); break;
                    case MediaStore.Files.FileColumns.DATE_MODIFIED: row[i] = item.modifiedSeconds; break;
                    // Videos report a fixed duration of 3000 and images report 0.
                    case MediaStore.Files.FileColumns.DURATION: row[i] = item.video ? 3000L : 0L; break;
                    // Any column not listed gets the integer 10.
                    default: row[i] = 10;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Matching uses only the numeric last segment, so the rest of the uri is not checked; when
        // nothing matches, a FileNotFoundException naming the uri is thrown.
        for (Item item : items) {
            if (item.id == Long.parseLong(uri.getLastPathSegment())) {
                return ParcelFileDescriptor.open(item.file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        // Every uri reports image/jpeg, a video item's included.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
