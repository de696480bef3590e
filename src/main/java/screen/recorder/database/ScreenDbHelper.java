/*
 * Defines the ScreenDB SQLite file at schema version 1 and creates its Video and Picture tables
 * the first time the database is opened. The two tables share one column set, except that Video
 * adds duration and names its external id column video_id where Picture uses picture_id. A lazily
 * built shared instance is handed to DatabaseManager.
 */
package screen.recorder.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ScreenDbHelper extends SQLiteOpenHelper {

    private static final String TAG = ScreenDbHelper.class.getSimpleName();

    private static volatile ScreenDbHelper instance = null;

    public ScreenDbHelper(Context context) {
        super(context, "ScreenDB", null, 1);
    }

    /**
     * Keeps whatever context the first caller passes, and DatabaseManager passes the application
     * context. Later calls return that first instance and ignore their argument.
     */
    protected static ScreenDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreenDbHelper.class) {
                if (instance == null) {
                    instance = new ScreenDbHelper(context);
                }
            }
        }
        return instance;
    }


    /**
     * Runs only when no database file exists yet. Both tables get an autoincrement _id, which
     * DaoUtil's inserts leave for SQLite to fill.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "DaoHelper onCreate()");
        db.execSQL("CREATE TABLE Video (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "video_id TEXT," +
                "url TEXT," +
                "display_name TEXT," +
                "mime_type TEXT," +
                "description TEXT," +
                "size INTEGER," +
                "duration INTEGER," +
                "date_added INTEGER," +
                "date_modified INTEGER," +
                "is_delete INTEGER," +
                "favorite INTEGER," +
                "field_1 TEXT," +
                "field_2 TEXT," +
                "field_3 TEXT" +
                " );"
        );
        db.execSQL("CREATE TABLE Picture (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "picture_id TEXT," +
                "url TEXT," +
                "display_name TEXT," +
                "size INTEGER," +
                "mime_type TEXT," +
                "description TEXT," +
                "date_added INTEGER," +
                "date_modified INTEGER," +
                "is_delete INTEGER," +
                "favorite INTEGER," +
                "field_1 TEXT," +
                "field_2 TEXT," +
                "field_3 TEXT" +
                " );"
        );
    }

    /**
     * Only logs, so raising the version passed to the constructor would leave the existing tables
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() oldVersion = " + oldVersion + "  newVersion = " + newVersion);
    }
}
