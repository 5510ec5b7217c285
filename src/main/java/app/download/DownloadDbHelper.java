package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One process-wide helper; getInstance returns null until init runs. Each helper method opens the
 * database and closes it again within the call; the connection itself stays open for the other
 * threads using it (see getReadableDatabase).
 */
public class DownloadDbHelper extends SQLiteOpenHelper {
    public static DownloadDbHelper instance;

    public DownloadDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static DownloadDbHelper getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Version 2. New installs get referer from onCreate, older databases from onUpgrade.
        instance = new DownloadDbHelper(context, "vd2", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url is unique in both tables, so inserting a duplicate url fails and insert returns -1.
        db.execSQL("create table bookmark(id integer primary key autoincrement, url text not null unique, name text not null, clicks integer default 0, last_open_time integer)");
        db.execSQL("create table downloads(id integer primary key autoincrement, url text not null unique, name text not null, type text not null, file_path text, referer text, download_id integer default 0, length integer default 0, status integer default 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 databases lack the referer column.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE downloads ADD COLUMN referer text");
        }
    }

    public long insert(String table, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert(table, null, values);
        db.close();
        return id;
    }

    public void delete(String table, String whereClause, String... whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(table, whereClause, whereArgs);
        db.close();
    }

    /**
     * Returns the id it was given, not the count of updated rows.
     */
    public long updateById(String table, long id, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(table, values, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return id;
    }

    public void execSql(String sql, String... args) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql, args);
        db.close();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return borrow(super.getReadableDatabase());
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return borrow(super.getWritableDatabase());
    }

    /**
     * A caller's close() only gives back the reference taken here, so a close on one thread (a
     * downloader's) no longer shuts the connection another thread is using.
     */
    public static SQLiteDatabase borrow(SQLiteDatabase db) {
        db.acquireReference();
        return db;
    }

    /**
     * Reads the first column of the first row, and 0 when the query yields no rows.
     */
    public int queryInt(String sql, String... args) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        if (c.moveToNext()) {
            int value = c.getInt(0);
            c.close();
            db.close();
            return value;
        }
        c.close();
        db.close();
        return 0;
    }
}
