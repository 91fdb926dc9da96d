/*
 * Wraps an SQLite database file named "Applock" at schema version 1, with photo and video vault
 * tables that each store a name, a folder name and an original path. A caller constructs it with a
 * Context, calls open() to get a writable handle, uses insert, query or delete, and then calls
 * close(). The data methods use the handle that open() stores, so open() must come first. The
 * nested helper creates both tables on first open; its onUpgrade does nothing.
 */
package com.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class VaultDatabase {

    /**
     * Static and shared by every instance; the last constructor call decides which Context open()
     * uses.
     */
    private static Context context = null;
    public VaultOpenHelper helper;
    private SQLiteDatabase database;

    public VaultDatabase(Context ctx) {
        context = ctx;
    }

    /**
     * Column order in the generated statement follows HashMap iteration, and the trailing comma is
     * replaced by ");".
     */
    private static String createVideoTableSql() {
        Map<String, String> module = new HashMap<String, String>();
        module.put(DbColumns.idColumn, "INTEGER PRIMARY KEY   AUTOINCREMENT");
        module.put(DbColumns.videoNameColumn, "text");
        module.put(DbColumns.folderNameColumn, "text");
        module.put(DbColumns.originalPathColumn, "text");

        String sql = "create table if not exists local_video_vault( ";
        for (Map.Entry<String, String> entry1 : module.entrySet()) {
            sql += entry1.getKey() + " " + entry1.getValue() + ",";
        }
        sql = sql.substring(0, sql.length() - 1).concat(");");

        return sql;
    }

    /**
     * Same as the video builder but with an image name column, so the two tables differ only in
     * that column and the table name.
     */
    private static String createPhotoTableSql() {
        Map<String, String> module = new HashMap<String, String>();
        module.put(DbColumns.idColumn, "INTEGER PRIMARY KEY   AUTOINCREMENT");
        module.put(DbColumns.imageNameColumn, "text");
        module.put(DbColumns.folderNameColumn, "text");
        module.put(DbColumns.originalPathColumn, "text");

        String sql = "create table if not exists local_photo_vault( ";
        for (Map.Entry<String, String> entry1 : module.entrySet()) {
            sql += entry1.getKey() + " " + entry1.getValue() + ",";
        }
        sql = sql.substring(0, sql.length() - 1).concat(");");

        return sql;
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public synchronized long insert(String table, ContentValues values) {
        return database.insert(table, null, values);
    }

    /**
     * Returns null when the query throws, so callers must null-check and close the cursor.
     */
    public synchronized Cursor query(String table) {
        Cursor cursor = null;
        try {
            cursor = database.query(table, null, null, null, null, null, null);
        } catch (Exception ignored) {

        }
        return cursor;
    }

    /**
     * Must run before insert, query or delete; the first call creates the file and runs onCreate.
     */
    public VaultDatabase open() {
        helper = new VaultOpenHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }

    /**
     * A null selection deletes every row. Returns true when any row was removed.
     */
    public synchronized boolean delete(String table, String selection) {
        return database.delete(table, selection, null) > 0;
    }

    public void close() {
        helper.close();
        SQLiteDatabase.releaseMemory();
    }

    public static class VaultOpenHelper extends SQLiteOpenHelper {
        VaultOpenHelper(Context mContext) {
            // Version 1; raising it would call the empty onUpgrade, so the schema would not
            // change.
            super(mContext, "Applock", null, 1);
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            return super.getWritableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(createPhotoTableSql());
                db.execSQL(createVideoTableSql());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
        }
    }

}
