/*
 * Wraps an SQLite database file named "ApplockPackage" at schema version 2, with a table of
 * package names and a profile table. A caller constructs it with a Context, calls open() to build
 * the helper and get a writable handle, then uses insert, query, update, delete or clearTable, and
 * calls close() when done. Every data method uses the handle that open() stores, so open() must
 * run first. Table SQL is built from column-to-type maps, and the nested helper runs those
 * builders on a fresh install or when upgrading from version 1.
 */
package com.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.common.ErrorLogger;

import java.util.HashMap;
import java.util.Map;

public class LockDatabase {

    /**
     * Static, so it is shared by every instance: each constructor overwrites it, and open() passes
     * whichever Context was stored last.
     */
    private static Context context = null;
    public LockOpenHelper helper;
    private SQLiteDatabase database;

    public LockDatabase(Context ctx) {
        context = ctx;
    }

    /**
     * Builds a CREATE TABLE IF NOT EXISTS statement from a HashMap, so column order follows the
     * map's iteration order, not the order of the put calls. Each entry appends "name type," to
     * the statement.
     */
    public static String createProfileTableSql() {
        Map<String, String> module = new HashMap<String, String>();
        module.put(DbColumns.idColumn, "INTEGER PRIMARY KEY   AUTOINCREMENT");
        module.put(DbColumns.profileNameColumn, "text");
        module.put(DbColumns.displayPackageNameColumn, "text");
        module.put(DbColumns.packageNameStringColumn, "text");

        String sql = "create table if not exists local_lock_app_list_profile( ";
        for (Map.Entry<String, String> entry1 : module.entrySet()) {
            sql += entry1.getKey() + " " + entry1.getValue() + ",";
        }
        // Swaps the final comma for ");". The map always has entries here, so a comma is always
        // there to drop. For example, two entries give "...( id INTEGER PRIMARY KEY
        // AUTOINCREMENT,packageName text);" in whichever order the map yields them.
        sql = sql.substring(0, sql.length() - 1).concat(");");

        return sql;
    }

    /**
     * Same construction for the table of package names, which has only the id and package name
     * columns.
     */
    private static String createLockAppListTableSql() {
        Map<String, String> module = new HashMap<String, String>();
        module.put(DbColumns.idColumn, "INTEGER PRIMARY KEY   AUTOINCREMENT");
        module.put(DbColumns.packageNameColumn, "text");

        String sql = "create table if not exists local_lock_app_list( ";
        for (Map.Entry<String, String> entry1 : module.entrySet()) {
            sql += entry1.getKey() + " " + entry1.getValue() + ",";
        }
        sql = sql.substring(0, sql.length() - 1).concat(");");

        return sql;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public synchronized long insert(String table, ContentValues values) {
        return database.insert(table, null, values);
    }

    /**
     * Reads every row and column of the table. Any exception leaves the cursor null, so callers
     * must check for null and must close any cursor they get.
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
     * The selection is raw WHERE text with no bind arguments, and null matches every row. Returns
     * true when at least one row was removed.
     */
    public synchronized boolean delete(String table, String selection) {
        return database.delete(table, selection, null) > 0;
    }

    /**
     * Returns true only when at least one row changed. This method is not synchronized, unlike
     * insert, query and delete.
     */
    public boolean update(String tablename, String selection, ContentValues values) {
        return database.update(tablename, values, selection, null) > 0;
    }

    /**
     * Unlike query(), this catches nothing, so a bad selection or table name throws to the caller.
     */
    public synchronized Cursor queryWithSelection(String table, String selection) {
        return database.query(table, null, selection, null, null, null, null);
    }

    /**
     * Each call builds a new helper. getWritableDatabase creates the file or upgrades it on first
     * use, which is where onCreate or onUpgrade runs.
     */
    public LockDatabase open() {
        helper = new LockOpenHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }

    public void clearTable(String tablename) {
        // The table name is concatenated straight into the SQL. All rows are deleted, but the
        // table itself stays.
        String clearDBQuery = "DELETE FROM " + tablename;
        database.execSQL(clearDBQuery);
    }

    /**
     * Closes the helper's database and asks SQLite to free memory it does not need. After this,
     * the data methods need another open().
     */
    public void close() {
        helper.close();
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Opens the file at version 2; changing the version number is what makes SQLiteOpenHelper call
     * onUpgrade.
     */
    public static class LockOpenHelper extends SQLiteOpenHelper {
        LockOpenHelper(Context mContext) {
            super(mContext, "ApplockPackage", null, 2);
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            return super.getWritableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                ErrorLogger.logError("DatabaseHelper",
                        "DatabaseHelper onCreate");
                db.execSQL(createLockAppListTableSql());
                db.execSQL(createProfileTableSql());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            ErrorLogger.logError("DatabaseHelper", "onUpgrade oldVersion " + oldVersion + " newVersion " + newVersion);
            // onUpgrade only runs when oldVersion is below 2, so in practice only case 1 is
            // reached, and it falls through to create the profile table. Case 2 would only run
            // after a later version bump; "if not exists" keeps the create harmless if the table
            // is already there.
            switch (oldVersion) {
                case 1:
                    ErrorLogger.logError("DatabaseHelper",
                            "build_Lock_App_List_Profile 1");
                    // falls through to create the profile table
                case 2:
                    db.execSQL(createProfileTableSql());
                    ErrorLogger.logError("DatabaseHelper",
                            "build_Lock_App_List_Profile 2");
                    break;
            }
        }
    }
}
