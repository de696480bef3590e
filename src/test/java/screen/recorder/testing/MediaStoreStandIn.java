/*
 * Keeps one static list of scanned paths shared by two parts: the Scanner shadow, which appends to
 * it, and the provider's query, which reads it back by position. install must run before a test
 * scans, because it empties the list, clears the failure switch and registers the provider for the
 * MediaStore authority.
 */
package screen.recorder.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media scanner and media provider: a scanned file gets a row (id, path, size,
 * dates) that MediaStore queries by its uri return. Call install() in the test, and use the
 * Scanner shadow. With scansFail set, each scan reports a null uri, as a failed scan does.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Static so the shadow and the provider instance share it. A path's position + 1 is its row
     * id, and failed scans still take a position.
     */
    private static final List<String> files = new ArrayList<>();
    public static boolean scansFail;

    public static void install() {
        files.clear();
        scansFail = false;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                files.add(path);
                // The id is the list's new size, so the first scanned path gets a uri ending in 1
                // and the third one ending in 3.
                Uri uri = scansFail ? null : Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(files.size()));
                // A scan without a listener still records each path.
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Projection, selection and sort arguments are ignored, and every query returns these six
        // columns.
        String[] columns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DATE_MODIFIED};
        MatrixCursor cursor = new MatrixCursor(columns);
        // The uri's last segment is the 1-based id, so id 1 reads files.get(0). A uri whose last
        // segment is not a number, or whose id is past the list, throws.
        int id = Integer.parseInt(uri.getLastPathSegment());
        File file = new File(files.get(id - 1));
        // Duration is reported as 0. Both date columns are in seconds: the file's modification
        // time in milliseconds divided by 1000.
        cursor.addRow(new Object[]{id, file.getPath(), 0, file.length(), file.lastModified() / 1000, file.lastModified() / 1000});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
