/*
 * Stores video bookmarks in the bookmark table, reached through the shared DownloadDbHelper
 * instance. Inserts are guarded by a URL lookup, so each URL is saved once. Reads come back
 * most-recently-opened first, and updateLastOpenTime is what moves an entry to the top of that
 * order.
 */
package app.bookmark;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.download.DownloadDbHelper;
import app.video.VideoItem;

import java.util.ArrayList;
import java.util.List;

public class BookmarkDao
{
    public DownloadDbHelper database;

    public BookmarkDao()
    {
        database = DownloadDbHelper.getInstance();
    }

    /**
     * Bookmarks are unique by URL only. An item whose URL already exists is dropped even if its
     * name differs, and the item's id is never written.
     */
    public void addIfAbsent(VideoItem item)
    {
        if (containsUrl(item.url))
        {
            return;
        }
        database.execSql("insert into bookmark (url,name) values (?,?)", item.url, item.name);
    }

    public boolean containsUrl(String url)
    {
        return database.queryInt("select 1 from bookmark where url=?", url) == 1;
    }

    public List<VideoItem> getAll()
    {
        final SQLiteDatabase reader = database.getReadableDatabase();
        // Sorting on last_open_time descending puts the entry most recently stamped by
        // updateLastOpenTime first.
        final Cursor cursor = reader.query("bookmark",new String[]{"id","name","url"},
            null,null,null,null,"last_open_time desc");
        final List<VideoItem> items = new ArrayList<>();

        final int nameIndex = cursor.getColumnIndex("name");
        final int idIndex  = cursor.getColumnIndex("id");
        final int urlIndex  = cursor.getColumnIndex("url");

        while (cursor.moveToNext())
        {
            items.add(new VideoItem(cursor.getInt(idIndex),
                cursor.getString(nameIndex),
                cursor.getString(urlIndex)));
        }
        cursor.close();
        reader.close();
        return items;
    }

    public void updateLastOpenTime(int id)
    {
        database.execSql("update bookmark set last_open_time=? where id=?",
            Long.toString(System.currentTimeMillis()),String.valueOf(id));
    }

    public void deleteById(int id)
    {
        database.delete("bookmark", "id=?", Integer.toString(id));
    }
}
