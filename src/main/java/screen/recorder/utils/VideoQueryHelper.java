/*
 * Looks up a video in the media store by its content uri. It copies the id, file path, duration,
 * size, and added and modified timestamps into a Video entity. findVideo runs query with no
 * projection, selection or sort order, then maps the first row through cursorToVideo. The instance
 * is a lazily created singleton that keeps only the application context.
 */
package screen.recorder.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import screen.recorder.dao.entity.Video;

public class VideoQueryHelper {

    private static volatile VideoQueryHelper instance;
    private Context context;

    private VideoQueryHelper(Context context) {
        this.context = context;
    }

    /**
     * The whole method is synchronized, so concurrent first calls still create one instance.
     * Context arguments after the first are ignored.
     */
    public static synchronized VideoQueryHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VideoQueryHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null if the uri (a failed media scan gives none), the resolver or the cursor is null,
     * or no row matches. Only the first row is read, and the cursor is closed on both branches.
     */
    public Video findVideo(Uri videoUri) {
        Cursor cursor = videoUri == null ? null : query(videoUri, null, null, null, null);
        Video video = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                video = cursorToVideo(cursor);
                cursor.close();
            }else {
                cursor.close();
            }
        }
        return video;
    }

    /**
     * Expects the cursor to be on a row already. getColumnIndexOrThrow throws
     * IllegalArgumentException if any of the six columns is missing. findVideo's null projection
     * requests all columns.
     */
    public Video cursorToVideo(Cursor cursor) {
        Video video = new Video();
        video.id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
        video.url = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
        video.duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
        video.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
        video.dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));
        video.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));

        return video;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentResolver cr = context.getContentResolver();

        // A null resolver yields null, which findVideo treats the same as no match.
        if (cr == null) {
            return null;
        }

        // The caller owns the returned cursor and must close it. The resolver may also return null
        // here.
        return cr.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
