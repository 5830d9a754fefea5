/*
 * Copies rows from an older database file at a fixed path into a caller-supplied SQLiteDatabase,
 * one table per migrate method. Callers get the shared instance, call open, and continue only if
 * it returns true, because every migrate method and getVersion use the database handle that open
 * sets. Each migrate method reads all rows, inserts each one into the destination table of the
 * same name, then deletes every row from the legacy table. Exceptions are logged and not rethrown,
 * and the cursor is closed in finally. close ends the sequence by closing the handle and dropping
 * the shared instance.
 */
package com.samsung.android.sm.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.secutil.Log;

import java.io.File;

public class LegacyDatabaseHelper {

    /**
     * volatile lets the unlocked null check in getInstance see a fully built instance published by
     * another thread.
     */
    private static volatile LegacyDatabaseHelper instance;
    /**
     * Null before open, when the legacy file is absent, and after close.
     */
    private SQLiteDatabase database;

    /**
     * The migrate code reads by index, so this order fixes the meaning of each index: 6 is
     * readCount and 7 is notifiedCount.
     */
    private final String[] appFreezerColumns = {"package_name", "isSMFreezed", "isDefaultFreezed",
            "isUserForceStopped", "extras", "resetTime", "readCount", "notifiedCount"};

    private final String[] settingsColumns = {"key", "value"};

    private final String[] excludedAppColumns = {"package_name", "exclude_category", "exclude_type"};

    private final String[] ultraDataSavingsColumns = {"bg_data_consumed", "start_time", "end_time"};

    /**
     * Becomes true only when migrateAppFreezer copies at least one row and then clears the legacy
     * table, and stays false if either step throws.
     */
    private boolean appFreezerUpdated = false;

    public static LegacyDatabaseHelper getInstance() {
        if (instance == null) {
            synchronized (LegacyDatabaseHelper.class) {
                if (instance == null) {
                    instance = new LegacyDatabaseHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false in two cases: the file is missing, so database is set to null, or opening
     * throws and the method returns early.
     */
    public boolean open() {

        try {
            File file = new File("/data/data/com.samsung.android.sm/databases/sm.db");
            if (file.exists()) {
                database = SQLiteDatabase.openDatabase("/data/data/com.samsung.android.sm/databases/sm.db", null,
                        SQLiteDatabase.OPEN_READWRITE);
            } else {
                Log.secI("LegacyDatabaseHelper", "Legacy DB is not existed");
                database = null;
            }

        } catch (Exception e) {
            Log.secE("LegacyDatabaseHelper", " Can't open Legacy DB. Stop Migration" + e.getMessage());
            return false;
        }

        return database != null;
    }

    /**
     * Every imported row also gets isAppOptTarget set to 1, a column the legacy query does not
     * read.
     */
    public void migrateAppFreezer(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = database.query("AppFreezer", appFreezerColumns, null,
                    null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                Log.secD("LegacyDatabaseHelper", "Import Legacy AppFreezer Data size : " + cursor.getCount());
                ContentValues values = new ContentValues();
                while (cursor.moveToNext()) {
                    // The same ContentValues is reused for each row, so clearing it stops keys
                    // from one row carrying into the next.
                    values.clear();
                    values.put("package_name", cursor.getString(0));
                    values.put("isSMFreezed", cursor.getInt(1));
                    values.put("isDefaultFreezed", cursor.getInt(2));
                    values.put("isUserForceStopped", cursor.getInt(3));
                    values.put("extras", cursor.getString(4));
                    values.put("resetTime", cursor.getString(5));
                    // The puts come in a different order from the indices, but each index still
                    // matches appFreezerColumns: 7 gives notifiedCount and 6 gives readCount.
                    values.put("notifiedCount", cursor.getInt(7));
                    values.put("readCount", cursor.getInt(6));
                    values.put("isAppOptTarget", 1);
                    // SQLiteDatabase.insert reports a failed row by returning -1 instead of
                    // throwing, so the loop goes on to the next row.
                    db.insert("AppFreezer", null, values);
                }
                // Emptying the legacy table after the copy means a later run finds a count of zero
                // and inserts nothing again.
                database.delete("AppFreezer", null, null);
                appFreezerUpdated = true;
            }
        } catch (Exception e) {
            Log.secE("LegacyDatabaseHelper", " AppFreezer table Migration Error :" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Copies key/value pairs as strings; both keys are overwritten on every row, so no clear is
     * needed.
     */
    public void migrateSettings(SQLiteDatabase db) {

        Cursor cursor = null;
        try {

            cursor = database.query("settings", settingsColumns, null, null,
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                Log.secD("LegacyDatabaseHelper", "Import Legacy Settings Data size : " + cursor.getCount());
                ContentValues values = new ContentValues();
                while (cursor.moveToNext()) {
                    values.put("key", cursor.getString(0));
                    values.put("value", cursor.getString(1));
                    db.insert("settings", null, values);
                }
                database.delete("settings", null, null);
            }
        } catch (Exception e) {
            Log.secE("LegacyDatabaseHelper", " Settings table Migration Error :" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The category and type are read as ints from indices 1 and 2.
     */
    public void migrateExcludedApps(SQLiteDatabase db) {
        Cursor cursor = null;
        try {

            cursor = database.query("excluded_app", excludedAppColumns, null,
                    null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                Log.secD("LegacyDatabaseHelper", "Import Legacy ExcludeApps Data size : " + cursor.getCount());
                ContentValues values = new ContentValues();
                while (cursor.moveToNext()) {
                    values.put("package_name", cursor.getString(0));
                    values.put("exclude_category", cursor.getInt(1));
                    values.put("exclude_type", cursor.getInt(2));
                    db.insert("excluded_app", null, values);
                }
                database.delete("excluded_app", null, null);
            }
        } catch (Exception e) {
            Log.secE("LegacyDatabaseHelper", " Exclude apps Migration Error :" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * All three columns are read as longs; index 0 is bg_data_consumed, so it is put last even
     * though it is queried first.
     */
    public void migrateUltraDataSavings(SQLiteDatabase db) {
        Cursor cursor = null;
        try {

            cursor = database.query("ultra_data_savings_package",
                    ultraDataSavingsColumns, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                Log.secD("LegacyDatabaseHelper", "Import Legacy UDS Data size : " + cursor.getCount());
                ContentValues values = new ContentValues();
                while (cursor.moveToNext()) {
                    values.put("start_time", cursor.getLong(1));
                    values.put("end_time", cursor.getLong(2));
                    values.put("bg_data_consumed", cursor.getLong(0));
                    db.insert("ultra_data_savings_package", null, values);
                }
                database.delete("ultra_data_savings_package", null, null);
            }
        } catch (Exception e) {
            Log.secE("LegacyDatabaseHelper", " Exclude apps Migration Error :" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Needs a successful open first; it returns the SQLite user_version of the legacy file.
     */
    public int getVersion() {
        int version = database.getVersion();
        Log.secD("LegacyDatabaseHelper", " LEGACY DB Ver : " + version);
        return version;
    }

    public boolean isAppFreezerUpdated() {
        Log.secD("LegacyDatabaseHelper", " AppFreezer Updated : " + appFreezerUpdated);
        return appFreezerUpdated;
    }

    /**
     * After this, getInstance builds a new helper whose database is null and whose
     * appFreezerUpdated is false, so open must be called again before any other method.
     */
    public void close() {

        // Drop the singleton so the next getInstance() starts fresh
        if (instance != null) {
            instance = null;
        }

        // The isOpen check keeps a second close call from closing an already closed handle.
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }
}
