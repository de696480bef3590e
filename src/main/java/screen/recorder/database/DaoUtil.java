/*
 * Reads, inserts, updates and deletes Picture and Video rows in the local SQLite database through
 * the DatabaseManager singleton. The two list loaders query rows whose is_delete flag is 0, newest
 * _id first. They map each row with the matching fromCursor method and delete rows whose url no
 * longer names an existing file before returning the rest. Insert picks a per-table ContentValues
 * builder from the object's runtime type, while the delete and update helpers pass table and where
 * clause straight through and report whether any row changed.
 */
package screen.recorder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.dao.entity.Picture;
import screen.recorder.dao.entity.Video;

public class DaoUtil {

    /**
     * Returns true only when at least one row matched; DatabaseManager.delete yields 0 when the
     * call throws, so a failure also reads as false.
     */
    public static boolean deleteData(Context context, String table, String whereClause, String[] whereArgs) {
        return DatabaseManager.getInstance(context).delete(table, whereClause, whereArgs) > 0;
    }

    /**
     * Maps the row the cursor is currently on without moving it, so the caller must position the
     * cursor first. getColumnIndexOrThrow throws IllegalArgumentException if the query left out
     * any of these columns, so the cursor must come from an all-column query such as the one in
     * getAllPictures. The entity id is taken from the autoincrement _id column.
     */
    public static Picture pictureFromCursor(Cursor cursor) {
        Picture picture = new Picture();
        picture.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        picture.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        picture.displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
        picture.size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
        picture.mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
        picture.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        picture.dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow("date_added"));
        picture.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
        picture.isDelete = cursor.getInt(cursor.getColumnIndexOrThrow("is_delete"));
        picture.favorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite"));
        picture.field1 = cursor.getString(cursor.getColumnIndexOrThrow("field_1"));
        picture.field2 = cursor.getString(cursor.getColumnIndexOrThrow("field_2"));
        picture.field3 = cursor.getString(cursor.getColumnIndexOrThrow("field_3"));
        return picture;
    }

    /**
     * Returns an empty list, never null, when the table has no live rows or the query fails; if an
     * exception is thrown mid-loop, the pictures gathered so far are still returned.
     */
    public static List<Picture> getAllPictures(Context context) {
        Picture data;
        List<Picture> pictures = new ArrayList<>();

        DatabaseManager manager = DatabaseManager.getInstance(context);
        Cursor cursor = null;
        try {
            // A null column list selects every column, which pictureFromCursor needs.
            // DatabaseManager.query returns null on error, hence the null check below.
            cursor = manager.query("Picture", null, "is_delete=?",
                    new String[]{"0"}, "_id DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    data = pictureFromCursor(cursor);
                    // rows whose file no longer exists are removed
                    if (isPictureFileMissing(data)) {
                        // The stale row is removed from the table by its _id and left out of the
                        // result, so each load also prunes the table.
                        manager.delete("Picture", "_id=?",
                                new String[]{String.valueOf(data.id)});
                    } else {
                        pictures.add(data);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor even when mapping or deleting threw.
            if (cursor != null) cursor.close();
        }

        return pictures;
    }

    /**
     * Same contract as pictureFromCursor, except that the entity id comes from the video_id column
     * rather than _id and duration is read as an int.
     */
    public static Video videoFromCursor(Cursor cursor) {
        Video video = new Video();
        video.id = cursor.getLong(cursor.getColumnIndexOrThrow("video_id"));
        video.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        video.displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
        video.mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
        video.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        video.size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
        video.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
        video.dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow("date_added"));
        video.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
        video.isDelete = cursor.getInt(cursor.getColumnIndexOrThrow("is_delete"));
        video.favorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite"));
        video.field1 = cursor.getString(cursor.getColumnIndexOrThrow("field_1"));
        video.field2 = cursor.getString(cursor.getColumnIndexOrThrow("field_2"));
        video.field3 = cursor.getString(cursor.getColumnIndexOrThrow("field_3"));
        return video;
    }

    /**
     * Same flow as getAllPictures, applied to the Video table: live rows newest first,
     * missing-file rows deleted, the rest returned.
     */
    public static List<Video> getAllVideos(Context context) {
        Video data;
        List<Video> cpVideos = new ArrayList<>();

        DatabaseManager manager = DatabaseManager.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = manager.query("Video", null, "is_delete=?",
                    new String[]{"0"}, "_id DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    data = videoFromCursor(cursor);
                    // rows whose file no longer exists are removed
                    if (isVideoFileMissing(data)) {
                        // Here the stale row is matched on video_id, the column videoFromCursor
                        // read the id from, so every row sharing that value is deleted.
                        manager.delete("Video", "video_id=?",
                                new String[]{String.valueOf(data.id)});
                    } else {
                        cpVideos.add(data);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return cpVideos;
    }

    /**
     * Looks for at least one Video row with is_delete = 0; limit 1 stops the query after one row.
     * A null cursor or any exception leaves the result true, so errors are reported as empty.
     */
    public static boolean isVideoDataEmpty(Context context) {
        boolean isEmpty = true;
        Cursor cursor = null;
        try {
            cursor = DatabaseManager.getInstance(context)
                    .rawQuery("select * from Video where is_delete = 0 limit 1", null);
            if (cursor != null && cursor.getCount() > 0) {
                isEmpty = false;
            }
        } catch (Exception e) {
            Log.d("DaoUtil", "DaoUtil isEmptyVideoData() error: " + e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return isEmpty;
    }

    /**
     * Counts a picture as missing when the entity is null, its url is null or empty, the path does
     * not exist on disk, or the existence check throws (for instance a SecurityException); url is
     * treated as a plain file path.
     */
    private static boolean isPictureFileMissing(Picture data) {
        if (data == null) return true;
        try {
            if (!TextUtils.isEmpty(data.url) && new File(data.url).exists()) {
                return false;
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Same test as isPictureFileMissing, applied to a Video's url.
     */
    private static boolean isVideoFileMissing(Video data) {
        if (data == null) return true;
        try {
            if (!TextUtils.isEmpty(data.url) && new File(data.url).exists()) {
                return false;
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Chooses the insert from the runtime type; null or any other type fails both instanceof tests
     * and yields false without touching the database.
     */
    public static boolean insert(Context context, Object object) {
        if (object instanceof Video) {
            return insertVideo(context, (Video) object);
        } else if (object instanceof Picture) {
            return insertPicture(context, (Picture) object);
        }
        return false;
    }

    /**
     * _id is not put, so SQLite assigns the next autoincrement value. Returns true when the new
     * row id is not -1. DatabaseManager.insert already turns its own exceptions into -1, so this
     * catch handles failures outside that call, such as failing to obtain the manager.
     */
    private static boolean insertPicture(Context context, Picture cpPicture) {
        ContentValues cpValues = new ContentValues();
        cpValues.put("picture_id", cpPicture.id);
        cpValues.put("url", cpPicture.url);
        cpValues.put("display_name", cpPicture.displayName);
        cpValues.put("size", cpPicture.size);
        cpValues.put("mime_type", cpPicture.mimeType);
        cpValues.put("description", cpPicture.description);
        cpValues.put("date_added", cpPicture.dateAdded);
        cpValues.put("date_modified", cpPicture.dateModified);
        cpValues.put("is_delete", cpPicture.isDelete);
        cpValues.put("favorite", cpPicture.favorite);
        cpValues.put("field_1", cpPicture.field1);
        cpValues.put("field_2", cpPicture.field2);
        cpValues.put("field_3", cpPicture.field3);

        long insert = -1;
        try {
            insert = DatabaseManager.getInstance(context).insert("Picture", null, cpValues);
            if (insert != -1) {
                Log.d("DaoUtil", "insert picture success");
            } else {
                Log.d("DaoUtil", "insert picture failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DaoUtil", "insert picture failed");
        }

        return insert != -1;
    }

    /**
     * Mirrors insertPicture for the Video table, adding duration and storing the entity id in
     * video_id.
     */
    private static boolean insertVideo(Context context, Video cpVideo) {
        ContentValues cpValues = new ContentValues();
        cpValues.put("video_id", cpVideo.id);
        cpValues.put("url", cpVideo.url);
        cpValues.put("display_name", cpVideo.displayName);
        cpValues.put("mime_type", cpVideo.mimeType);
        cpValues.put("description", cpVideo.description);
        cpValues.put("size", cpVideo.size);
        cpValues.put("duration", cpVideo.duration);
        cpValues.put("date_added", cpVideo.dateAdded);
        cpValues.put("date_modified", cpVideo.dateModified);
        cpValues.put("is_delete", cpVideo.isDelete);
        cpValues.put("favorite", cpVideo.favorite);
        cpValues.put("field_1", cpVideo.field1);
        cpValues.put("field_2", cpVideo.field2);
        cpValues.put("field_3", cpVideo.field3);

        long insert = -1;
        try {
            insert = DatabaseManager.getInstance(context).insert("Video", null, cpValues);
            if (insert != -1) {
                Log.d("DaoUtil", "insert video success");
            } else {
                Log.d("DaoUtil", "insert video failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DaoUtil", "insert video failed");
        }

        return insert != -1;
    }

    /**
     * Returns true only when at least one row changed. A null whereClause updates every row of the
     * table, and an exception inside DatabaseManager.update reads as false.
     */
    public static boolean updateData(Context context, String table, ContentValues cpValues,
                                     String whereClause, String[] whereArgs) {
        return DatabaseManager.getInstance(context).update(table, cpValues, whereClause, whereArgs) > 0;
    }

}
