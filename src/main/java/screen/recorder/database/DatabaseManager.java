/*
 * Holds the single process-wide handle to the writable ScreenDB database and wraps its delete,
 * insert, query, rawQuery and update calls. Each wrapper catches any exception, prints it and
 * returns a sentinel instead: 0 rows for delete and update, -1 for insert, null for both query
 * methods. Callers must therefore check those values, since no exception reaches them. The
 * database is opened once, in the constructor, and is not closed here.
 */
package screen.recorder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {

    private SQLiteDatabase database;
    private SQLiteOpenHelper helper;

    private static volatile DatabaseManager instance = null;

    /**
     * getWritableDatabase opens the file and, on first use, runs ScreenDbHelper.onCreate to build
     * the tables; if it throws, getInstance throws too and no instance is stored.
     */
    private DatabaseManager(Context context) {
        helper = ScreenDbHelper.getInstance(context);
        database = helper.getWritableDatabase();
    }

    /**
     * Double-checked locking on the volatile field makes concurrent first calls build one
     * instance. The application context is kept so the singleton does not hold an Activity alive.
     */
    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        int delete = 0;
        try {
            delete = database.delete(table, whereClause, whereArgs);
        } catch (Exception e){
            e.printStackTrace();
        }
        return delete;
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        long insert = -1;
        try {
            insert = database.insert(table, nullColumnHack, values);
        } catch (Exception e){
            e.printStackTrace();
        }
        return insert;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor rawQuery = null;
        try {
            rawQuery = database.rawQuery(sql, selectionArgs);
        } catch (Exception e){
            e.printStackTrace();
        }
        return rawQuery;
    }

    /**
     * groupBy and having are always passed as null, so only plain filtered and ordered queries can
     * be expressed.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        Cursor queryCursor = null;
        try {
            queryCursor = database.query(table, columns, selection, selectionArgs, null, null, orderBy);
        } catch (Exception e){
            e.printStackTrace();
        }
        return queryCursor;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int update = 0;
        try {
            update = database.update(table, values, whereClause, whereArgs);
        } catch (Exception e){
            e.printStackTrace();
        }
        return update;
    }
}
