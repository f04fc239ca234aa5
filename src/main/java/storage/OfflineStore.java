/*
 * A SQLiteOpenHelper with one table. save upserts by id; list returns rows decoded from their JSON
 * data column, newest created_at first, optionally for one course name; remove deletes by id;
 * count counts rows. Every public method is synchronized on the instance.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import models.CourseItem;

/**
 * The offline store: the app's own database of downloaded items (offline.db), one row an item,
 * keyed by its id, with its course; the item itself is kept as JSON.
 */
public class OfflineStore extends SQLiteOpenHelper {

    private static final String TABLE = "offline_items";
    private final Gson gson = new Gson();

    public OfflineStore(Context context) {
        // The database file is offline.db at schema version 1.
        super(context, "offline.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, which gives save's replace its conflict target.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, course_id TEXT, course_name TEXT,"
                + " created_at INTEGER, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void save(CourseItem item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("course_id", item.getCourseId());
        values.put("course_name", item.getCourseName());
        values.put("created_at", item.getCreatedAt());
        values.put("data", gson.toJson(item));
        // Saving an item whose id exists replaces the whole row, so saving again updates it rather
        // than adding a duplicate.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The items of the course of that name, or all when it is null; newest first. */
    public synchronized List<CourseItem> list(String courseName) {
        List<CourseItem> items = new ArrayList<>();
        // The filter is on course_name, not course_id, and the name is bound as an argument; null
        // lists every row.
        Cursor cursor = courseName == null
                ? getReadableDatabase().rawQuery("SELECT data FROM " + TABLE + " ORDER BY created_at DESC", null)
                : getReadableDatabase().rawQuery("SELECT data FROM " + TABLE + " WHERE course_name = ? ORDER BY created_at DESC",
                new String[]{courseName});
        try {
            while (cursor.moveToNext()) {
                // Items are rebuilt only from the JSON column; the other columns serve filtering
                // and ordering.
                items.add(gson.fromJson(cursor.getString(0), CourseItem.class));
            }
        } finally {
            // The cursor is closed even if Gson throws partway through.
            cursor.close();
        }
        return items;
    }

    public synchronized void remove(String id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }

    public synchronized long count() {
        // Counts all rows, across every course.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }
}
