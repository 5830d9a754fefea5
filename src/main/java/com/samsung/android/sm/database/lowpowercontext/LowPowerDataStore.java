/*
 * Keeps the low-power context data in one SQLite database: app usage and running-service logs,
 * notification counts, app info and scored usage stats, away-from-phone stats and patterns, and
 * screen, sleep, place and settings logs. LowPowerDataStore turns model objects into SQL text or
 * ContentValues and hands them to the nested DatabaseManager. DatabaseManager is a process-wide
 * singleton that owns the single SQLiteDatabase and opens it through DatabaseOpenHelper, which
 * forwards schema creation and upgrades to a SchemaCallback. setDatabaseManager must run before
 * open, and open before any read or write. Times are stored as epoch milliseconds and compared
 * with strftime('%s','now')*1000. Failures are logged and turned into empty, -1, 0 or null
 * results.
 */
package com.samsung.android.sm.database.lowpowercontext;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Most methods lock on the store instance, so batch inserts, reads and multi-step sequences of one
 * thread do not interleave with those of another thread using the same store. DatabaseManager adds
 * its own lock on top. Nearly every public method catches Exception and only logs it, so a caller
 * cannot tell a failed write from a successful one by the return value.
 */
public class LowPowerDataStore {
    private static final String TAG = "DataStore";

    /**
     * Shared wrapper around the open database, null until setDatabaseManager runs. All the add,
     * get, delete and clear methods go through it. Calls made before it is set throw
     * NullPointerException inside their try blocks and are only logged.
     */
    private DatabaseManager databaseManager = null;

    /**
     * Leaves databaseManager null; the store does nothing useful until setDatabaseManager and open
     * have both run.
     */
    public LowPowerDataStore() {
    }

    /**
     * setDatabaseManager must be called first. Otherwise the call throws NullPointerException,
     * which is logged, and nothing is opened.
     */
    public void open() {
        try {
            // DatabaseManager opens only while it has no database. Once one open has succeeded,
            // later calls here, even from another store, reuse that database and the callback of
            // the first successful open. The DbCallbackImpl is built with this store.
            databaseManager.open("lowpowercontext-system-db", getVersion(), new DbCallbackImpl(this));
        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * The version open() gives the database. Raising it makes SQLiteOpenHelper call onUpgrade on
     * existing databases.
     */
    public int getVersion() {
        return 2004;
    }

    /**
     * Works on the db argument rather than on databaseManager. While SQLiteOpenHelper is still
     * creating the schema, the manager's database field is null, because it is assigned only after
     * getWritableDatabase returns. created_at and modified_at default to the current epoch seconds
     * times 1000. A row written at second 1,000,000,000 gets 1,000,000,000,000, so the millisecond
     * part of these defaults is always zero.
     */
    protected void createUsageLogTable(SQLiteDatabase db) {
        String sql = null;
        synchronized (this) {
            try {
                sql = "CREATE TABLE " + "" + "'" +
                        "usage_log" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "'package_name' STRING NOT NULL," +
                        "'class_name' STRING," +
                        "'start_time' INTEGER," +
                        "'start_time_string' STRING," +
                        "'end_time' INTEGER," +
                        "'end_time_string' STRING," +
                        "'uploaded' INTEGER," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                        "'modified_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                // If this statement throws, the catch also skips the index below. The failure is
                // only logged, so whoever calls this goes on to the next table.
                db.execSQL(sql);

                // For fast searching
                sql = "CREATE INDEX end_time_idx_usage_log ON usage_log(end_time);";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * captured_time, captured_time_string and total_pss are NOT NULL. insertRunningServiceLogs
     * puts NULL into them when the model value is missing, and SQLite rejects such a row.
     */
    protected void createRunningServiceLogTable(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE " + "" + "'" +
                    "running_service_log" + "'" + " (" +
                    "'id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "'package_name' STRING NOT NULL," +
                    "'captured_time' INTEGER NOT NULL," +
                    "'captured_time_string' STRING NOT NULL," +
                    "'uploaded' INTEGER," +
                    "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                    "'modified_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                    "'total_pss' INTEGER NOT NULL" +
                    ");";
            db.execSQL(sql);
        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * package_name, posted_date, posted_count and clearable are NOT NULL, so each NotificationLog
     * must supply all four. posted_date is the column that queryNotiInfos and deleteNotiInfoBefore
     * filter on.
     */
    protected void createNotiInfoTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "noti_info" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "'package_name' STRING NOT NULL," +
                        "'posted_date' INTEGER NOT NULL," +
                        "'posted_date_string' STRING NULL," +
                        "'posted_count' INTEGER NOT NULL," +
                        "'clearable' INTEGER NOT NULL," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                        "'modified_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Every column except label, package and the user flag defaults to NULL. addAppInfo relies on
     * this when it leaves out a null date or a -1 counter. has_launch_intent defaults to 1, but
     * addAppInfo always writes it. package_name has no UNIQUE constraint, so one row per package
     * rests on getAppInfoIds checking loadAppInfoIds before inserting.
     */
    protected void createAppInfoTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "app_info" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "'application_label' TEXT NOT NULL ," +
                        "'package_name' TEXT NOT NULL," +
                        "'is_user_application' INTEGER NOT NULL," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                        "'modified_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                        "'last_app_exec_time' INTEGER DEFAULT NULL," +
                        "'last_app_exec_time_string' STRING DEFAULT NULL," +
                        "'last_service_running_time' INTEGER DEFAULT NULL," +
                        "'last_service_running_time_string' STRING DEFAULT NULL," +
                        "'installed_time' INTEGER DEFAULT NULL," +
                        "'num_of_execution' INTEGER DEFAULT NULL," +
                        "'total_running_time' INTEGER DEFAULT NULL," +
                        "'num_of_noti' INTEGER DEFAULT NULL," +
                        "'avg_mem_in_service' INTEGER DEFAULT NULL," +
                        "'has_launch_intent' INTEGER DEFAULT 1" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * All time columns are NOT NULL, so addAnalysisInfo needs a TimeSpan with both ends set.
     * getLatestAnalysisStartTime reads start_time, and deleteAnalysisInfoBefore ages rows out on
     * it.
     */
    protected void createAnalysisInfoTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "analysis_info" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "'start_time' INTEGER NOT NULL," +
                        "'start_time_string' STRING NOT NULL," +
                        "'end_time' INTEGER NOT NULL," +
                        "'end_time_string' STRING NOT NULL," +
                        "'elapsed_time' INTEGER NOT NULL," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                        "'modified_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * app_info_id points at app_info.id without a foreign-key constraint. valid marks the current
     * generation of stats. addUsageStats sets every old row to 0 before writing new rows with 1,
     * queryUsageStats reads only rows with 1, and deleteInvalidUsageStats removes the rows with 0.
     */
    protected void createUsageStatsTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "usage_stats" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "'app_info_id' INTEGER NOT NULL," +
                        "'date' INTEGER," +
                        "'date_string' STRING," +
                        "'app_start_date' INTEGER," +
                        "'last_used_time' INTEGER," +
                        "'running_days' INTEGER," +
                        "'point_for_inactive' DOUBLE," +
                        "'valid' INTEGER NOT NULL," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                        "'modified_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Has no modified_at column. created_at, filled by its default at insert time, is the only
     * time column, and deleteDebugLogsBefore ages rows out on it.
     */
    protected void createDebugLogInfoTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "debug_log_info" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "'log' TEXT NOT NULL ," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * name has no UNIQUE constraint, so one name can appear on several rows. Running
     * clearSystemEnvInfo before addSystemEnvInfo is how the set is replaced.
     */
    protected void createSystemEnvInfoTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "system_env_info" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "'name' STRING," +
                        "'value' STRING," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                        "'modified_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * afp_state holds the bytes that LowPowerContextUtil.serialize makes from an Integer array.
     * stats_type and day_type are the filter keys for getAwayFromPhoneStats and the deletes, and
     * date is what the age filters compare against. used is not written by the inserts in this
     * class.
     */
    protected void createAwayFromPhoneStatsTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "away_from_phone_stats" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "'date' INTEGER," +
                        "'date_string' STRING," +
                        "'stats_type' INTEGER," +
                        "'day_type' INTEGER," +
                        "'afp_state' BLOB," +
                        "'accumulation' INTEGER," +
                        "'used' INTEGER," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                        "'modified_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * start_time and end_time are written and read here through int getters and setters, unlike
     * the millisecond longs of most other tables. extra is neither written nor read by this class.
     */
    protected void createAwayFromPhonePatternTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "away_from_phone_pattern" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "'day_type' INTEGER," +
                        "'start_time' INTEGER," +
                        "'end_time' INTEGER," +
                        "'afp_type' INTEGER," +
                        "'prob' INTEGER," +
                        "'extra' STRING," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                        "'modified_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * time has no index and no UNIQUE constraint. addScreenStates keeps times from being stored
     * twice by deleting from the batch's earliest time before it inserts. The three flags hold 1
     * or 0.
     */
    protected void createScreenStateLogTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "screen_state_log" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "'time' INTEGER," +
                        "'time_string' STRING," +
                        "'screen_state' INTEGER," +
                        "'user_present' INTEGER," +
                        "'use_keyguard' INTEGER," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * time is the row's own timestamp, used by deleteSleepingTimeStatsBefore, and is separate from
     * the start_time to end_time range. The _string columns hold Date.toString text.
     */
    protected void createSleepingTimeStatsTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "sleeping_time_stats" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "'time' INTEGER," +
                        "'time_string' STRING," +
                        "'ignore_sleep' INTEGER," +
                        "'start_time' INTEGER," +
                        "'start_time_string' STRING," +
                        "'end_time' INTEGER," +
                        "'end_time_string' STRING," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * start_time and end_time hold the asleep and wake-up values of SleepDetectionResult as given.
     * analyzed_time is epoch milliseconds, and deleteSleepDetectionResultsBefore ages rows out on
     * it.
     */
    protected void createSleepDetectionResultTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "sleep_detection_result" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ,"+
                        "'is_weekend' INTEGER," +
                        "'start_time' INTEGER," +
                        "'start_time_string' STRING," +
                        "'end_time' INTEGER," +
                        "'end_time_string' STRING," +
                        "'analyzed_time' INTEGER," +
                        "'analyzed_time_string' STRING," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Each row records one place_id at one time. updatePlaceId can rewrite place_id across all
     * rows at once.
     */
    protected void createPlaceIdLogTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "place_id_log" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "'place_id' INTEGER," +
                        "'time' INTEGER," +
                        "'time_string' STRING," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Rows are never replaced by place_id. clearPlaceIdStats is the only delete for this table in
     * the class, so adding the same place twice gives two rows.
     */
    protected void createPlaceIdStatsTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "place_id_stats" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ,"+
                        "'place_id' INTEGER," +
                        "'count' INTEGER," +
                        "'start_time' INTEGER," +
                        "'start_time_string' STRING," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * point is a DOUBLE score stored as given. The table has no key besides id, and
     * clearPlaceAppStats is the only delete for it here.
     */
    protected void createPlaceAppStatsTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "place_app_stats" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ,"+
                        "'place_id' INTEGER," +
                        "'package_name' STRING," +
                        "'class_name' STRING," +
                        "'exec_count' INTEGER," +
                        "'exec_time' INTEGER," +
                        "'point' DOUBLE," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * setting_id is text and value an integer. time is epoch milliseconds and is the column that
     * getSettingsLogs and deleteSettingsLogsBefore filter on.
     */
    protected void createSettingsLogTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "settings_log" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "'setting_id' STRING," +
                        "'time' INTEGER," +
                        "'value' INTEGER," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * change_count, maintenance_time and point are stored as PlaceSettingStats gives them. Rows
     * stay until clearPlaceSettingStats.
     */
    protected void createPlaceSettingStatsTable(SQLiteDatabase db) {
        synchronized (this) {
            try {
                String sql = "CREATE TABLE " + "" + "'" +
                        "place_setting_stats" + "'" + " (" +
                        "'id' INTEGER PRIMARY KEY AUTOINCREMENT ,"+
                        "'place_id' INTEGER," +
                        "'setting_id' STRING," +
                        "'value' INTEGER," +
                        "'change_count' INTEGER," +
                        "'maintenance_time' INTEGER," +
                        "'point' DOUBLE," +
                        "'created_at' INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");";
                db.execSQL(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * insertUsageLogs catches its own exceptions, so the debug message is logged even when the
     * batch failed. This catch only covers what escapes the logging call.
     */
    public void addUsageLogs(List<LowPowerContextModels.AppUsage> usageLogs) {
        try {
            insertUsageLogs(usageLogs);
            LowPowerContextUtil.logDebugIfEnabled(TAG, "New app usage added");
        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Returns package name to app_info id for every known package. Each package in usageStats that
     * has no id yet gets a new app_info row first. getAppInfo must not return null. If it does,
     * the NullPointerException ends the loop and reaches addUsageStats's catch after the old stats
     * were already invalidated.
     */
    private Map<String, Long> getAppInfoIds(List<LowPowerContextModels.AppUsageStats> usageStats) {
        // Loading first lets known packages reuse their row, so only unseen packages cause an
        // insert.
        Map<String, Long> appInfoIds = loadAppInfoIds();

        // load app info for adding usage stats info
        for (LowPowerContextModels.AppUsageStats stats : usageStats) {
            if (!appInfoIds.containsKey(stats.getAppInfo().getPackageName())) {
                long id = addAppInfo(stats.getAppInfo());
                // The new id goes into the map at once, so a package listed twice in usageStats
                // gets only one app_info row.
                appInfoIds.put(stats.getAppInfo().getPackageName(), id);
            }
        }

        return appInfoIds;
    }

    /**
     * days counts back from today. 0 keeps rows whose end_time lies from getStartOfDay of today up
     * to now, and 7 starts from getStartOfDay of the date a week back. A negative value drops the
     * filter and returns every row. Excluded packages are removed in Java after the query, not in
     * SQL.
     */
    public List<LowPowerContextModels.AppUsage> getUsageLogs(int days) {
        List<LowPowerContextModels.AppUsage> usageLogs = new ArrayList<>();
        try {
            usageLogs = queryUsageLogs(days);

            //Remove systemapps using exclude list
            List<LowPowerContextModels.AppUsage> deleteList = new ArrayList<>();
            for (LowPowerContextModels.AppUsage usage: usageLogs) {
                if (LowPowerContextUtil.LowPowerExcludedPackages.excludedPackages.contains(usage.getPackageName())) {
                    deleteList.add(usage);
                }
            }
            usageLogs.removeAll(deleteList);
        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            // Collections.emptyList() is immutable. A caller that adds to or removes from the
            // result gets UnsupportedOperationException on this path.
            usageLogs = Collections.emptyList();
        }
        return usageLogs;
    }

    /**
     * Keys are package names. When a package has several of today's rows, the one the query
     * returns last overwrites the others. Hashtable rejects null keys, so a row without a package
     * name throws, and the map filled so far is returned.
     */
    public Hashtable<String, LowPowerContextModels.AppUsage> getUsageLogMap() {
        Hashtable<String, LowPowerContextModels.AppUsage> recentUsages = new Hashtable<>();
        List<LowPowerContextModels.AppUsage> usageList;
        try {
            usageList = getUsageLogs(0);
            if (usageList != null) {
                for (LowPowerContextModels.AppUsage usage : usageList) {
                    recentUsages.put(usage.getPackageName(), usage);
                }
            }
        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
        }
        return recentUsages;
    }

    /**
     * Returns rows whose time range overlaps [from, to]. Through fetchNewUsageLogs it also sets
     * uploaded to 1 on rows that start inside the range, so calling it changes the table. Excluded
     * packages are filtered out only after the marking, so their rows are marked too. A failure is
     * logged at info level with the exception's toString.
     */
    public List<LowPowerContextModels.AppUsage> getUsageLogsBetween(long from, long to) {
        List<LowPowerContextModels.AppUsage> usageLogs = new ArrayList<>();
        try {
            usageLogs = fetchNewUsageLogs(from, to);

            //Remove new system-apps using exclude list
            List<LowPowerContextModels.AppUsage> deleteList = new ArrayList<>();
            for (LowPowerContextModels.AppUsage usage: usageLogs) {
                if (LowPowerContextUtil.LowPowerExcludedPackages.excludedPackages.contains(usage.getPackageName())) {
                    deleteList.add(usage);
                }
            }
            usageLogs.removeAll(deleteList);

        } catch (Exception e) {
            LowPowerContextUtil.logInfo(TAG, e.toString());
            usageLogs = Collections.emptyList();
        }
        return usageLogs;
    }

    /**
     * A null or empty list writes nothing. Each non-empty list becomes one transaction.
     */
    public void addRunningServiceLogs(List<LowPowerContextModels.RunningService> runningServices) {
        try {
            insertRunningServiceLogs(runningServices);
        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Returns service snapshots captured from getStartOfDay of the date days back up to now.
     * queryRunningServiceLogs returns an empty list rather than throwing when its query fails.
     */
    public List<LowPowerContextModels.RunningService> getRunningServiceLogs(int days) {
        List<LowPowerContextModels.RunningService> usageLogs;
        try {
            usageLogs = queryRunningServiceLogs(days);
        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            usageLogs = Collections.emptyList();
        }
        return usageLogs;
    }

    /**
     * Returns the largest captured_time in running_service_log. It returns -1 when the table is
     * empty, the cursor is null or the query throws. Descending order with limit 1 makes SQLite
     * hand back only the newest row.
     */
    public long getLatestCapturedTime() {
        long latestCapturedTime = -1;
        Cursor cursor;

        synchronized (this) {
            try {
                String sql = "select " +
                        "captured_time " +
                        "from " +
                        "running_service_log" + " order by captured_time desc limit 1";

                cursor = databaseManager.rawQuery(sql);
                if (cursor == null) {
                    return latestCapturedTime;
                }

                // moveToFirst is false on an empty result, which is the -1 case.
                if (cursor.moveToFirst()) {
                    latestCapturedTime = cursor.getLong(cursor.getColumnIndex("captured_time"));
                } else {
                    latestCapturedTime = -1;
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
                return latestCapturedTime;
            }

            try {
                cursor.close();
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
                return latestCapturedTime;
            }

            return latestCapturedTime;
        }
    }

    /**
     * Setting the manager under the store's lock makes it visible to the store's other
     * synchronized methods. Setting a manager opens nothing; open must still run before the first
     * read or write.
     */
    public void setDatabaseManager(DatabaseManager databaseManager) {
        synchronized (this) {
            try {
                this.databaseManager = databaseManager;
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Builds one usage_stats row per entry whose package has an id in appInfoIds. Entries without
     * an id are skipped without a log. A missing date leaves date and date_string NULL. A missing
     * start date leaves app_start_date NULL. A missing last used time is replaced by the start
     * date, or left NULL when that is missing too. Every row is written with valid = 1.
     */
    private void insertUsageStats(Map<String, Long> appInfoIds, List<LowPowerContextModels.AppUsageStats> usageStats) {
        synchronized (this) {
            try {
                if (usageStats != null && usageStats.size() > 0) {
                    List<ContentValues> usageStatsValues = new ArrayList<>();
                    for (LowPowerContextModels.AppUsageStats stats : usageStats) {
                        ContentValues values = new ContentValues();
                        Long appInfoId = appInfoIds.get(stats.getAppInfo().getPackageName());
                        if (appInfoId != null) {
                            values.put("app_info_id", appInfoId);
                            if (stats.getDate() != null) {
                                values.put("date", stats.getDate().getTime());
                                values.put("date_string", LowPowerContextUtil.formatDate(stats.getDate()));
                            } else {
                                values.putNull("date");
                                values.putNull("date_string");
                            }
                            if (stats.getStartDate() != null) {
                                values.put("app_start_date", stats.getStartDate().getTime());
                            } else {
                                values.putNull("app_start_date");
                            }
                            if (stats.getLastUsedTime() != null) {
                                values.put("last_used_time", stats.getLastUsedTime().getTime());
                            } else if (stats.getStartDate() != null) {
                                values.put("last_used_time", stats.getStartDate().getTime());
                            } else {
                                values.putNull("last_used_time");
                            }
                            values.put("running_days", stats.getRunningDays());
                            values.put("point_for_inactive", stats.getPointForInactive());
                            values.put("valid", 1);

                            usageStatsValues.add(values);
                        }
                    }
                    // All rows go in one transaction. If no entry had an id, the list is empty and
                    // insertAll does nothing.
                    databaseManager.insertAll("usage_stats", null, usageStatsValues);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Marks every usage_stats row invalid and stamps modified_at with the current time in
     * milliseconds. The rows stay until deleteInvalidUsageStats. An error here is only logged, so
     * addUsageStats then inserts new valid rows beside old ones that are still valid.
     */
    private void invalidateUsageStats() {
        synchronized (this) {
            try {
                String sql = "update 'usage_stats' set valid = 0 , modified_at = (strftime('%s','now')*1000)";

                databaseManager.execSql(sql);

            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Reads only valid rows, ordered by point_for_inactive. 1101 appends desc and 1102 appends
     * asc. Any other value adds no direction, and SQLite then sorts ascending. Rows whose
     * app_info_id has no entry in appInfos are skipped. An exception is logged and the rows read
     * so far are returned.
     */
    private List<LowPowerContextModels.AppUsageStats> queryUsageStats(Map<Long, LowPowerContextModels.AppInfo> appInfos, int orderBy) {
        synchronized (this) {
            List<LowPowerContextModels.AppUsageStats> usageStats = new ArrayList<>();
            Cursor cursor;
            try {
                String sql = "SELECT * FROM usage_stats where " +
                        " valid = 1";

                sql += " order by point_for_inactive";

                switch (orderBy) {
                    case 1101:
                        sql += " desc";
                        break;
                    case 1102:
                        sql += " asc";
                        break;
                    default:
                        break;
                }

                cursor = databaseManager.rawQuery(sql);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            LowPowerContextModels.AppInfo appInfo = appInfos.get(cursor.getLong(cursor.getColumnIndex("app_info_id")));
                            if (appInfo != null) {
                                LowPowerContextModels.AppUsageStats appUsageStats = new LowPowerContextModels.AppUsageStats();
                                appUsageStats.setAppInfo(appInfo);
                                appUsageStats.setDate(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
                                appUsageStats.setStartDate(new Date(cursor.getLong(cursor.getColumnIndex("app_start_date"))));
                                appUsageStats.setRunningDays(cursor.getLong(cursor.getColumnIndex("running_days")));
                                appUsageStats.setPointForInactive(cursor.getDouble(cursor.getColumnIndex("point_for_inactive")));
                                appUsageStats.setLastUsedTime(new Date(cursor.getLong(cursor.getColumnIndex("last_used_time"))));
                                usageStats.add(appUsageStats);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
            return usageStats;
        }
    }

    /**
     * Replaces the visible stats set. Invalidating first keeps the rows inserted just after from
     * being marked invalid together with the old ones.
     */
    public void addUsageStats(List<LowPowerContextModels.AppUsageStats> usageStats) {
        try {
            invalidateUsageStats();
            // getAppInfoIds runs after the invalidate, so app_info rows it adds stay even if the
            // stats insert then fails.
            insertUsageStats(getAppInfoIds(usageStats), usageStats);
        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * loadAppInfos is passed in so each stats row is joined with its AppInfo in Java rather than
     * in SQL. Both helpers catch their own exceptions, so a failed load gives an empty map and
     * therefore an empty result.
     */
    public List<LowPowerContextModels.AppUsageStats> getUsageStats(int orderBy) {
        List<LowPowerContextModels.AppUsageStats> usageStats = new ArrayList<>();
        try {
            usageStats = queryUsageStats(loadAppInfos(), orderBy);
        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            usageStats = Collections.emptyList();
        }
        return usageStats;
    }

    /**
     * Returns the greatest start_time in analysis_info. It returns -1 for an empty table, a null
     * cursor or a failure. The query has no limit, so SQLite sorts every row although only the
     * first is read.
     */
    public long getLatestAnalysisStartTime() {
        long result = -1;
        Cursor cursor;

        synchronized (this) {
            try {
                String sql = "SELECT start_time FROM analysis_info order by start_time DESC";

                cursor = databaseManager.rawQuery(sql);
                if (cursor == null) {
                    return result;
                }

                if (cursor.moveToFirst()) {
                    result = cursor.getLong(cursor.getColumnIndex("start_time"));
                } else {
                    result = -1;
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
                return result;
            }

            try {
                cursor.close();
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
                return result;
            }
            return result;
        }
    }

    /**
     * Maps package name to app_info id. If two rows share a package name, the one the cursor
     * returns later replaces the earlier one. A failure gives an empty map, not null, and
     * getAppInfoIds then adds a new app_info row for every package it sees.
     */
    private Map<String, Long> loadAppInfoIds() {
        Map<String, Long> appInfoIds = new HashMap<>();
        synchronized (this) {
            try {
                String sql = "SELECT id, package_name FROM app_info ORDER BY 'id' ASC";

                Cursor cursor = databaseManager.rawQuery(sql);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            Long id = cursor.getLong(cursor.getColumnIndex("id"));
                            String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                            if (id != null && packageName != null) {
                                appInfoIds.put(packageName, id);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
            return appInfoIds;
        }
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert. That insert gives -1 when it fails, and
     * the method returns 0 when an exception is thrown first. Null dates and counters equal to -1
     * are left out, so those columns keep their NULL default. For example, getNumOfExecution() of
     * -1 leaves num_of_execution NULL, while 0 stores 0. Each date is written twice, as
     * milliseconds and as formatDate text.
     */
    public long addAppInfo(LowPowerContextModels.AppInfo appInfo) {
        long id = 0;
        synchronized (this) {
            LowPowerContextUtil.logDebugIfEnabled(TAG, "addAppInfo=" + appInfo);
            try {
                ContentValues values = new ContentValues();
                values.put("application_label", appInfo.getApplicationLabel());
                values.put("package_name", appInfo.getPackageName());
                values.put("is_user_application", appInfo.isUserApplication() ? 1 : 0);
                if (appInfo.getLastAppExecTime() != null) {
                    values.put("last_app_exec_time", appInfo.getLastAppExecTime().getTime());
                    values.put("last_app_exec_time_string", LowPowerContextUtil.formatDate(appInfo.getLastAppExecTime()));
                }
                if (appInfo.getLastServiceRunningTime() != null) {
                    values.put("last_service_running_time", appInfo.getLastServiceRunningTime().getTime());
                    values.put("last_service_running_time_string", LowPowerContextUtil.formatDate(appInfo.getLastServiceRunningTime()));
                }
                if (appInfo.getInstalledTime() != null) {
                    values.put("installed_time", appInfo.getInstalledTime().getTime());
                }

                if (appInfo.getNumOfExecution() != -1L) {
                    values.put("num_of_execution", appInfo.getNumOfExecution());
                }

                if (appInfo.getTotalRunningTime() != -1L) {
                    values.put("total_running_time", appInfo.getTotalRunningTime());
                }

                if (appInfo.getNumOfNoti() != -1L) {
                    values.put("num_of_noti", appInfo.getNumOfNoti());
                }

                if (appInfo.getAvgMemInService() != -1) {
                    values.put("avg_mem_in_service", appInfo.getAvgMemInService());
                }

                values.put("has_launch_intent", appInfo.isHasLaunchIntent() ? 1 : 0);

                id = databaseManager.insert("app_info", null, values);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
            return id;
        }
    }

    /**
     * Builds id to AppInfo for every app_info row. getColumnIndex returns -1 only when the result
     * lacks a column, so these checks matter only for a table without one of those columns. A
     * column that exists but holds NULL is still read through getLong or getInt. has_launch_intent
     * is the one column also checked with isNull, and the AppInfo keeps its own default when it is
     * NULL.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Long, LowPowerContextModels.AppInfo> loadAppInfos() {
        Map<Long, LowPowerContextModels.AppInfo> appInfos = new HashMap<>();
        synchronized (this) {
            try {
                String sql = "SELECT * FROM app_info ORDER BY 'id' ASC";

                Cursor cursor = databaseManager.rawQuery(sql);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            LowPowerContextModels.AppInfo appInfo = new LowPowerContextModels.AppInfo();
                            appInfo.setApplicationLabel(cursor.getString(cursor.getColumnIndex("application_label")));
                            appInfo.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                            appInfo.setUserApplication(cursor.getInt(cursor.getColumnIndex("is_user_application")) > 0);

                            int index = cursor.getColumnIndex("last_app_exec_time");
                            if (index != -1) {
                                appInfo.setLastAppExecTime(new Date(cursor.getLong(index)));
                            }

                            index = cursor.getColumnIndex("last_service_running_time");
                            if (index != -1) {
                                appInfo.setLastServiceRunningTime(new Date(cursor.getLong(index)));
                            }

                            index = cursor.getColumnIndex("installed_time");
                            if (index != -1) {
                                appInfo.setInstalledTime(new Date(cursor.getLong(index)));
                            }

                            index = cursor.getColumnIndex("num_of_execution");
                            if (index != -1) {
                                appInfo.setNumOfExecution(cursor.getInt(index));
                            }

                            index = cursor.getColumnIndex("total_running_time");
                            if (index != -1) {
                                appInfo.setTotalRunningTime(cursor.getLong(index));
                            }

                            index = cursor.getColumnIndex("num_of_noti");
                            if (index != -1) {
                                appInfo.setNumOfNoti(cursor.getInt(index));
                            }

                            index = cursor.getColumnIndex("avg_mem_in_service");
                            if (index != -1) {
                                appInfo.setAvgMemInService(cursor.getInt(index));
                            }

                            index = cursor.getColumnIndex("has_launch_intent");
                            if (index != -1) {
                                if (!cursor.isNull(index)) {
                                    appInfo.setHasLaunchIntent(cursor.getInt(index) > 0);
                                }
                            }

                            appInfos.put(cursor.getLong(cursor.getColumnIndex("id")), appInfo);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
            return appInfos;
        }
    }

    /**
     * Re-keys loadAppInfos by package name. HashMap iteration order is unspecified, so with two
     * rows for one package it is not defined which AppInfo ends up in the result. A failed load
     * gives an empty map.
     */
    public Map<String, LowPowerContextModels.AppInfo> getAppInfoByPackage() {
        Map<Long, LowPowerContextModels.AppInfo> appInfos = loadAppInfos();
        Map<String, LowPowerContextModels.AppInfo> appInfoByPackage = new HashMap<>();

        for (LowPowerContextModels.AppInfo appInfo : appInfos.values()) {
            appInfoByPackage.put(appInfo.getPackageName(), appInfo);
        }

        return appInfoByPackage;
    }

    /**
     * Writes one usage_log row per AppUsage in a single transaction, storing each time as epoch
     * milliseconds and as formatDate text. Null times and a null uploaded flag are written as
     * explicit NULLs. package_name is NOT NULL, so SQLite rejects an entry without one; insertAll
     * logs the -1 and the rest of the batch still commits.
     */
    public void insertUsageLogs(List<LowPowerContextModels.AppUsage> usageLogs) {
        synchronized (this) {
            try {
                if (usageLogs != null && usageLogs.size() > 0) {
                    List<ContentValues> usageLogValues = new ArrayList<>();
                    for (LowPowerContextModels.AppUsage usage : usageLogs) {
                        ContentValues values = new ContentValues();
                        values.put("package_name", usage.getPackageName());
                        values.put("class_name", usage.getClassName());
                        if (usage.getStartTime() != null) {
                            values.put("start_time", usage.getStartTime().getTime());
                            values.put("start_time_string", LowPowerContextUtil.formatDate(usage.getStartTime()));
                        } else {
                            values.putNull("start_time");
                            values.putNull("start_time_string");
                        }
                        if (usage.getEndTime() != null) {
                            values.put("end_time", usage.getEndTime().getTime());
                            values.put("end_time_string", LowPowerContextUtil.formatDate(usage.getEndTime()));
                        } else {
                            values.putNull("end_time");
                            values.putNull("end_time_string");
                        }
                        if (usage.getUploaded() != null) {
                            values.put("uploaded", usage.getUploaded());
                        } else {
                            values.putNull("uploaded");
                        }

                        usageLogValues.add(values);
                    }
                    databaseManager.insertAll("usage_log", null, usageLogValues);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, "addUsageLog, " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Filters on end_time, so a usage that began before the window but ended inside it is
     * included. Rows with a NULL end_time never match a days filter, because a comparison with
     * NULL is not true. The elapsed time is logged only when a cursor came back.
     */
    private List<LowPowerContextModels.AppUsage> queryUsageLogs(int days) {
        synchronized (this) {
            long startTime = System.currentTimeMillis();
            List<LowPowerContextModels.AppUsage> usageLogs = new ArrayList<>();
            try {
                String sql = "select id, package_name, class_name ,start_time ,end_time ,uploaded from usage_log";

                List<String> opts = new ArrayList<>();
                // A negative days value leaves opts empty and the query returns the whole table.
                if (days >= 0) {
                    Calendar cal = Calendar.getInstance();
                    // For example, days = 2 moves the calendar two days back, and getStartOfDay of
                    // that date becomes the lower bound. The upper bound is SQLite's current time
                    // in milliseconds.
                    cal.add(Calendar.DAY_OF_MONTH, -days);

                    opts.add(" end_time >= " +
                            LowPowerContextUtil.getStartOfDay(cal.getTime()) +
                            " AND end_time <= strftime('%s','now')*1000");
                }

                // Joins the conditions with AND. The do-while needs at least one entry, which the
                // size check guarantees.
                if (opts.size() > 0) {
                    sql += " WHERE ";
                    Iterator<String> i = opts.iterator();
                    do {
                        sql += i.next();
                        if (i.hasNext()) {
                            sql += " AND ";
                        }
                    } while (i.hasNext());
                }

                Cursor cursor = databaseManager.rawQuery(sql);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            LowPowerContextModels.AppUsage usage = new LowPowerContextModels.AppUsage();
                            usage.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                            usage.setClassName(cursor.getString(cursor.getColumnIndex("class_name")));
                            usage.setStartTime(new Date(cursor.getLong(cursor.getColumnIndex("start_time"))));
                            usage.setEndTime(new Date(cursor.getLong(cursor.getColumnIndex("end_time"))));
                            usage.setUploaded(cursor.getInt(cursor.getColumnIndex("uploaded")));
                            usageLogs.add(usage);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    LowPowerContextUtil.logInfo(TAG, "Raw data gathering time : " + (System.currentTimeMillis() - startTime));
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
            return usageLogs;
        }
    }

    /**
     * Selects rows overlapping [fromTime, toTime], that is end_time >= fromTime and start_time <=
     * toTime. It then sets uploaded to 1 on rows whose start_time lies inside the range. With from
     * 1,000 and to 2,000, a row from 500 to 1,500 is returned but keeps its uploaded value, while
     * a row from 1,200 to 2,500 is returned and marked.
     */
    private List<LowPowerContextModels.AppUsage> fetchNewUsageLogs(long fromTime, long toTime) {
        synchronized (this) {
            long startTime = System.currentTimeMillis();
            List<LowPowerContextModels.AppUsage> usageLogs = new ArrayList<>();
            try {
                String sql = "select id, package_name, class_name ,start_time ,end_time ,uploaded from usage_log" +
                        " WHERE end_time >= " +
                        fromTime +
                        " AND start_time <= " +
                        toTime;

                Cursor cursor = databaseManager.rawQuery(sql);
                if (cursor != null) {
                    LowPowerContextUtil.logInfo(TAG, "getNewUsageLogs : " + cursor.getCount());
                    if (cursor.moveToFirst()) {
                        do {
                            LowPowerContextModels.AppUsage usage = new LowPowerContextModels.AppUsage();
                            usage.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                            usage.setClassName(cursor.getString(cursor.getColumnIndex("class_name")));
                            usage.setStartTime(new Date(cursor.getLong(cursor.getColumnIndex("start_time"))));
                            usage.setEndTime(new Date(cursor.getLong(cursor.getColumnIndex("end_time"))));
                            usage.setUploaded(cursor.getInt(cursor.getColumnIndex("uploaded")));
                            usageLogs.add(usage);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();

                    // Update uploaded
                    String updateUploadedSql = "UPDATE usage_log SET uploaded = 1 WHERE start_time >= " +
                            fromTime + " AND start_time <= " +
                            toTime;
                    LowPowerContextUtil.logInfo(TAG, "Raw data gathering time : " + (System.currentTimeMillis() - startTime));

                    // If this update throws, the catch logs it and the rows already read are still
                    // returned.
                    databaseManager.execSql(updateUploadedSql);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
            return usageLogs;
        }
    }

    /**
     * A null captured time or total_pss is put as NULL. Those columns are NOT NULL, so SQLite
     * rejects that row, and insertAll logs the -1 while the other rows of the batch commit. Each
     * captured time is stored as milliseconds and as formatDate text.
     */
    private void insertRunningServiceLogs(List<LowPowerContextModels.RunningService> runningServices) {
        synchronized (this) {
            try {
                if (runningServices != null && runningServices.size() > 0) {
                    List<ContentValues> runningServiceValues = new ArrayList<>();
                    for (LowPowerContextModels.RunningService runningService : runningServices) {
                        ContentValues values = new ContentValues();
                        values.put("package_name", runningService.getPackageName());
                        if (runningService.getCapturedTime() != null) {
                            values.put("captured_time", runningService.getCapturedTime().getTime());
                            values.put("captured_time_string", LowPowerContextUtil.formatDate(runningService.getCapturedTime()));
                        } else {
                            values.putNull("captured_time");
                            values.putNull("captured_time_string");
                        }
                        if (runningService.getTotalPss() != null) {
                            values.put("total_pss", runningService.getTotalPss());
                        } else {
                            values.putNull("total_pss");
                        }
                        values.put("uploaded", runningService.getUploaded());

                        runningServiceValues.add(values);
                    }
                    databaseManager.insertAll("running_service_log", null, runningServiceValues);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns snapshots whose captured_time lies between getStartOfDay of the date days back and
     * now, in the order SQLite returns them. total_pss is read only when the column exists in the
     * result. A failure is logged and the rows read so far are returned.
     */
    private List<LowPowerContextModels.RunningService> queryRunningServiceLogs(int days) {
        synchronized (this) {
            List<LowPowerContextModels.RunningService> runningServiceLogs = new ArrayList<>();
            try {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, -days);

                String sql = "select * from running_service_log WHERE captured_time >= " +
                        LowPowerContextUtil.getStartOfDay(cal.getTime()) +
                        " AND   captured_time <= strftime('%s','now')*1000";

                Cursor cursor = databaseManager.rawQuery(sql);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            LowPowerContextModels.RunningService runningService = new LowPowerContextModels.RunningService();
                            runningService.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                            runningService.setCapturedTime(new Date(cursor.getLong(cursor.getColumnIndex("captured_time"))));
                            runningService.setUploaded(cursor.getInt(cursor.getColumnIndex("uploaded")));
                            int index = cursor.getColumnIndex("total_pss");
                            if (index != -1) {
                                runningService.setTotalPss(cursor.getInt(index));
                            }
                            runningServiceLogs.add(runningService);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
            return runningServiceLogs;
        }
    }

    /**
     * Removes the rows that invalidateUsageStats set to 0, leaving valid rows untouched. SQLite
     * column names are case-insensitive, so VALID matches the valid column.
     */
    public void deleteInvalidUsageStats() {
        synchronized (this) {
            try {
                String sql = "DELETE FROM usage_stats WHERE VALID = 0";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Deletes rows whose start_time is at or before now minus days, compared in milliseconds. Rows
     * with a NULL start_time make the expression NULL and are kept.
     */
    public void deleteUsageLogsBefore(int days) {
        synchronized (this) {
            try {
                // For example, days = 7 gives strftime('%s','now','-7 days')*1000, the instant
                // 604,800,000 ms before now. A row starting exactly then makes the difference 0
                // and is deleted.
                String sql = "DELETE FROM usage_log WHERE strftime('%s','now', '-" + days + " days')*1000 - start_time >= 0";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Same cutoff rule as deleteUsageLogsBefore, applied to captured_time. That column is NOT
     * NULL, so no row escapes the delete by holding NULL.
     */
    public void deleteRunningServiceLogsBefore(int days) {
        synchronized (this) {
            try {
                String sql = "DELETE FROM running_service_log WHERE strftime('%s','now', '-" + days
                        + " days')*1000 - captured_time >= 0";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Same cutoff rule on posted_date, the column that queryNotiInfos filters on.
     */
    public void deleteNotiInfoBefore(int days) {
        synchronized (this) {
            try {
                String sql = "DELETE FROM noti_info WHERE strftime('%s','now', '-" + days
                        + " days')*1000 - posted_date >= 0";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Ages rows out on created_at; SQLite column names are case-insensitive, so created_At matches
     * it. Since created_at is filled with the insert time, this removes debug lines stored more
     * than days ago.
     */
    public void deleteDebugLogsBefore(int days) {
        synchronized (this) {
            try {
                String sql = "DELETE FROM debug_log_info WHERE strftime('%s','now', '-" + days
                        + " days')*1000 - created_At >= 0";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Records one analysis run with both ends as milliseconds and formatDate text, and
     * elapsed_time from the TimeSpan's count. A null start or end throws before the insert, and
     * only the error is logged.
     */
    public void addAnalysisInfo(LowPowerContextModels.TimeSpan timeSpan) {
        synchronized (this) {
            try {
                ContentValues values = new ContentValues();
                values.put("start_time", timeSpan.getStartTime().getTime());
                values.put("start_time_string", LowPowerContextUtil.formatDate(timeSpan.getStartTime()));
                values.put("end_time", timeSpan.getEndTime().getTime());
                values.put("end_time_string", LowPowerContextUtil.formatDate(timeSpan.getEndTime()));
                values.put("elapsed_time", timeSpan.getCount());

                databaseManager.insert("analysis_info", null, values);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Same cutoff rule on start_time. Once every row is gone, getLatestAnalysisStartTime returns
     * -1.
     */
    public void deleteAnalysisInfoBefore(int days) {
        synchronized (this) {
            try {
                String sql = "DELETE FROM analysis_info WHERE strftime('%s','now', '-" + days
                        + " days')*1000 - start_time >= 0";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Has no null or size check. A null list throws inside the try and is logged, while an empty
     * list reaches insertAll, which ignores it. A log with a null posted date throws while the
     * values are built, so no row of the batch is written.
     */
    public void addNotiInfos(List<LowPowerContextModels.NotificationLog> notificationLogs) {
        synchronized (this) {
            try {
                List<ContentValues> notiInfoValues = new ArrayList<>();
                for (LowPowerContextModels.NotificationLog log : notificationLogs) {
                    ContentValues values = new ContentValues();
                    values.put("package_name", log.getPackageName());
                    values.put("posted_date", log.getPostedDate().getTime());
                    values.put("posted_date_string", LowPowerContextUtil.formatDate(log.getPostedDate()));
                    values.put("posted_count", log.getPostedCount());
                    values.put("clearable", log.getClearable());

                    notiInfoValues.add(values);
                }
                databaseManager.insertAll("noti_info", null, notiInfoValues);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, "storeNotificationLog, " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns notification rows whose posted_date lies between getStartOfDay of the date days back
     * and now. A failure is logged and the rows read so far are returned.
     */
    private List<LowPowerContextModels.NotificationLog> queryNotiInfos(int days) {
        synchronized (this) {
            List<LowPowerContextModels.NotificationLog> notificationLogs = new ArrayList<>();
            try {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, -days);

                String sql = "select * from noti_info WHERE posted_date >= " +
                        LowPowerContextUtil.getStartOfDay(cal.getTime()) +
                        " AND   posted_date <= strftime('%s','now')*1000";

                Cursor cursor = databaseManager.rawQuery(sql);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            LowPowerContextModels.NotificationLog notificationLog = new LowPowerContextModels.NotificationLog();
                            notificationLog.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                            notificationLog.setPostedDate(new Date(cursor.getLong(cursor.getColumnIndex("posted_date"))));
                            notificationLog.setPostedCount(cursor.getLong(cursor.getColumnIndex("posted_count")));
                            notificationLog.setClearable(cursor.getInt(cursor.getColumnIndex("clearable")));
                            notificationLogs.add(notificationLog);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
            return notificationLogs;
        }
    }

    /**
     * Never null, because queryNotiInfos returns a list in every case.
     */
    public List<LowPowerContextModels.NotificationLog> getNotiInfos(int days) {
        List<LowPowerContextModels.NotificationLog> notificationLogs = queryNotiInfos(days);
        return notificationLogs;
    }

    /**
     * Does nothing unless isDebugLogSavingEnabled is true. Then the line goes both to the debug
     * log and to debug_log_info, as formatDate of now, the tag and the message joined by ", ".
     * Failures are logged under the caller's tag, not under this store's.
     */
    public void addDebugLog(String tag, String log) {
        synchronized (this) {
            try {
                if (LowPowerContextUtil.LowPowerFlags.isDebugLogSavingEnabled()) {
                    LowPowerContextUtil.logDebugIfEnabled(tag, log);
                    ContentValues values = new ContentValues();
                    values.put("log", LowPowerContextUtil.formatDate(new Date()) + ", " + tag + ", " + log);
                    databaseManager.insert("debug_log_info", null, values);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(tag, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Empties the table. addSystemEnvInfo does not replace rows by name, so this step keeps names
     * from piling up when the set is rewritten.
     */
    public void clearSystemEnvInfo() {
        synchronized (this) {
            try {
                String sql = "DELETE FROM system_env_info";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Adds one name and value row. A failed insert returns -1, which DatabaseManager logs; this
     * method does not check it.
     */
    public void addSystemEnvInfo(String name, String value) {
        synchronized (this) {
            try {
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("value", value);
                databaseManager.insert("system_env_info", null, values);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, "storeNotificationLog, " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * A positive statsType or dayType becomes an equality filter; if neither is positive, null is
     * returned without a query. days > 0 adds date >= now minus days. The method returns an empty
     * list when nothing matches or the cursor is null, and null on any exception. For example, (5,
     * 0, 7) selects stats_type 5 rows of the last seven days for any day_type.
     */
    public List<LowPowerContextModels.AfpStats> getAwayFromPhoneStats(int statsType, int dayType, int days) {
        synchronized (this) {
            try {
                LowPowerContextUtil.logDebugIfEnabled(TAG, "loadAFPStats");
                long startTime = System.currentTimeMillis();

                List<LowPowerContextModels.AfpStats> result = new ArrayList<>();
                String sql = null;
                if (statsType > 0 && dayType > 0) {
                    sql = "SELECT * FROM away_from_phone_stats WHERE stats_type == " + statsType
                            + " and day_type == " + dayType;
                } else if (statsType > 0) {
                    sql = "SELECT * FROM away_from_phone_stats WHERE stats_type == " + statsType;
                } else if (dayType > 0) {
                    sql = "SELECT * FROM away_from_phone_stats WHERE day_type == " + dayType;
                } else {
                    return null;
                }

                // Each branch above already ends in a WHERE condition, so this one can be appended
                // with and.
                if (days > 0) {
                    sql += " and strftime('%s','now', '-" + days + " days')*1000 <= date";
                }

                Cursor cursor = databaseManager.rawQuery(sql);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            LowPowerContextModels.AfpStats stats = new LowPowerContextModels.AfpStats();
                            stats.setDate(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
                            stats.setStatsType(cursor.getInt(cursor.getColumnIndex("stats_type")));
                            stats.setDayType(cursor.getInt(cursor.getColumnIndex("day_type")));
                            byte[] byteArray = cursor.getBlob(cursor.getColumnIndex("afp_state"));
                            // The cast throws ClassCastException if the blob holds another type.
                            // The catch then turns the whole call into null.
                            Integer[] values = (Integer[]) LowPowerContextUtil.deserialize(byteArray);
                            stats.setValues(values);
                            stats.setAccumulation(cursor.getInt(cursor.getColumnIndex("accumulation")));

                            result.add(stats);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                LowPowerContextUtil.logInfo(TAG, "loadAFPStats elapsed time : " + (System.currentTimeMillis() - startTime));
                return result;
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
            return null;
        }
    }

    /**
     * Deletes only rows with stats_type 2101, whatever their date or day_type. Rows of every other
     * stats type stay.
     */
    public void deleteAllAwayFromPhoneStats() {
        synchronized (this) {
            try {
                LowPowerContextUtil.logDebugIfEnabled(TAG, "deleteOldAlltypeAFPStats");
                String sql = "DELETE FROM away_from_phone_stats WHERE stats_type == 2101";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }
    /**
     * Skips null and empty lists. insertAwayFromPhoneStats catches its own errors, so the elapsed
     * time is logged after it returns whether or not its insert succeeded.
     */
    public void addAwayFromPhoneStats(List<LowPowerContextModels.AfpStats> stats) {
        synchronized (this) {
            try {
                long startTime = System.currentTimeMillis();
                if (stats != null && stats.size() != 0) {
                    insertAwayFromPhoneStats(stats);
                    LowPowerContextUtil.logInfo(TAG, "storeAFPStats elapsed time : " + (System.currentTimeMillis() - startTime));
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Has no null check of its own. A null list or an entry with a null date throws inside the
     * try, so the whole batch is dropped and logged. used is not written and keeps NULL.
     */
    public void insertAwayFromPhoneStats(List<LowPowerContextModels.AfpStats> statsList) {
        synchronized (this) {
            try {
                List<ContentValues> afpStatsValues = new ArrayList<>();
                for (LowPowerContextModels.AfpStats afpStats : statsList) {
                    ContentValues values = new ContentValues();
                    values.put("date", afpStats.getDate().getTime());
                    values.put("date_string", LowPowerContextUtil.formatDate(afpStats.getDate()));
                    values.put("stats_type", afpStats.getStatsType());
                    values.put("day_type", afpStats.getDayType());
                    values.put("afp_state", LowPowerContextUtil.serialize(afpStats.getValues()));
                    values.put("accumulation", afpStats.getAccumulation());
                    afpStatsValues.add(values);
                }

                databaseManager.insertAll("away_from_phone_stats", null, afpStatsValues);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Works only on stats_type 2100 rows whose date is at or before now minus days. With query
     * true it first reads those rows and returns them. With false it returns null. Either way it
     * then deletes them. The returned stats carry date, type, day type and values but not
     * accumulation. Any exception, including one in the delete, returns null.
     */
    public List<LowPowerContextModels.AfpStats> deleteAwayFromPhoneStatsBefore(int days, boolean query) {
        synchronized (this) {
            try {
                LowPowerContextUtil.logDebugIfEnabled(TAG, "deleteDayAFPStats");
                long startTime = System.currentTimeMillis();

                List<LowPowerContextModels.AfpStats> result = new ArrayList<>();
                if (query) {
                    // Query day states
                    String sql = "SELECT * FROM away_from_phone_stats WHERE stats_type == 2100 and strftime('%s','now', '-"
                            + days + " days')*1000 - date >= 0";

                    Cursor cursor = databaseManager.rawQuery(sql);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                LowPowerContextModels.AfpStats stats = new LowPowerContextModels.AfpStats();
                                stats.setDate(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
                                stats.setStatsType(cursor.getInt(cursor.getColumnIndex("stats_type")));
                                stats.setDayType(cursor.getInt(cursor.getColumnIndex("day_type")));
                                byte[] byteArray = cursor.getBlob(cursor.getColumnIndex("afp_state"));
                                Integer[] values = (Integer[]) LowPowerContextUtil.deserialize(byteArray);
                                stats.setValues(values);

                                result.add(stats);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                }

                // Delete
                String sql = "DELETE FROM away_from_phone_stats WHERE stats_type == 2100 and strftime('%s','now', '-"
                        + days + " days')*1000 - date >= 0";

                databaseManager.execSql(sql);

                LowPowerContextUtil.logInfo(TAG, "deleteDayAFPStats elapsed time : " + (System.currentTimeMillis() - startTime));
                // With query false the result is null even on success, so null alone does not
                // signal an error.
                return query ? result : null;
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }

            return null;
        }
    }

    /**
     * Skips null and empty lists. The elapsed time is logged after insertAwayFromPhonePatterns
     * returns, since that method catches its own errors.
     */
    public void addAwayFromPhonePatterns(List<LowPowerContextModels.AfpPattern> patterns) {
        synchronized (this) {
            try {
                long startTime = System.currentTimeMillis();
                if (patterns != null && patterns.size() != 0) {
                    insertAwayFromPhonePatterns(patterns);
                    LowPowerContextUtil.logInfo(TAG, "storeAFPPatterns elapsed time : " + (System.currentTimeMillis() - startTime));
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * extra is not written and stays NULL. A null list or a failing entry throws before insertAll,
     * so nothing of the batch is stored.
     */
    public void insertAwayFromPhonePatterns(List<LowPowerContextModels.AfpPattern> patterns) {
        synchronized (this) {
            try {
                List<ContentValues> afpPatternValues = new ArrayList<>();
                for (LowPowerContextModels.AfpPattern pattern : patterns) {
                    ContentValues values = new ContentValues();
                    values.put("day_type", pattern.getDayType());
                    values.put("start_time", pattern.getStartTime());
                    values.put("end_time", pattern.getEndTime());
                    values.put("afp_type", pattern.getAfpType());
                    values.put("prob", pattern.getProb());
                    afpPatternValues.add(values);
                }

                databaseManager.insertAll("away_from_phone_pattern", null, afpPatternValues);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Drops every pattern of every day type. There is no per-day_type delete, so replacing one day
     * type's patterns means rewriting all of them.
     */
    public void clearAwayFromPhonePatterns() {
        synchronized (this) {
            try {
                String sql = "DELETE FROM away_from_phone_pattern";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns all patterns of one day_type in SQLite's row order. It returns an empty list when
     * there are none or the cursor is null, and null on an exception.
     */
    public List<LowPowerContextModels.AfpPattern> getAwayFromPhonePatterns(int dayType) {
        synchronized (this) {
            try {
                List<LowPowerContextModels.AfpPattern> result = new ArrayList<>();

                String sql = "SELECT * FROM away_from_phone_pattern WHERE day_type == " + dayType;

                Cursor cursor = databaseManager.rawQuery(sql);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            LowPowerContextModels.AfpPattern pattern = new LowPowerContextModels.AfpPattern();
                            pattern.setDayType(cursor.getInt(cursor.getColumnIndex("day_type")));
                            pattern.setStartTime(cursor.getInt(cursor.getColumnIndex("start_time")));
                            pattern.setEndTime(cursor.getInt(cursor.getColumnIndex("end_time")));
                            pattern.setAfpType(cursor.getInt(cursor.getColumnIndex("afp_type")));
                            pattern.setProb(cursor.getInt(cursor.getColumnIndex("prob")));
                            result.add(pattern);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                return result;
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }

            return null;
        }
    }

    /**
     * Changes the caller's list. removeOverlappedScreenStates may drop its head, and the rest is
     * sorted in place with RecordTimeComparator. Then every stored row at or after the first
     * remaining element's time is deleted and the batch is inserted, so the batch replaces the
     * table from that time on. An unmodifiable list throws on removal or sort, which the catch
     * logs.
     */
    public void addScreenStates(List<LowPowerContextModels.ScreenStatus> states) {
        try {
            if (states != null && states.size() > 0) {
                removeOverlappedScreenStates(states);
                if (states.size() > 0) {
                    Collections.sort(states, new RecordTimeComparator(this));
                    // Deleting from the earliest remaining time first keeps rows the batch sends
                    // again from being stored twice.
                    deleteScreenStatesFrom(states.get(0).getTime().getTime());
                    insertScreenStates(states);
                }
            }
        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, "addScreenStateLog, " + e.getLocalizedMessage());
        }
    }

    /**
     * Walks from the last element toward the first. It stops at the first earlier-listed entry
     * that is more than 60 seconds later than the entry after it, where time jumps back. That
     * entry and all before it are removed. If no such jump exists, nothing is removed. In seconds,
     * [100, 200, 50, 80] stops at 200, since 50 + 60 < 200, and [50, 80] remains.
     */
    private void removeOverlappedScreenStates(List<LowPowerContextModels.ScreenStatus> states) {
        if (states != null && states.size() > 0) {
            List<LowPowerContextModels.ScreenStatus> removedStates = new ArrayList<>();
            Date prevDate = states.get(states.size() - 1).getTime();
            int index = states.size() - 2;
            for (; index >= 0; --index) {
                Date curDate = states.get(index).getTime();
                // 60 * 1000 is one minute in milliseconds, so backward steps of up to a minute are
                // tolerated.
                if (prevDate.getTime() + 60 * 1000 < curDate.getTime()) {
                    LowPowerContextUtil.logInfo(TAG,
                            "overlapped data recentTime=" + prevDate + ", curTime=" + curDate);
                    break;
                }
                prevDate = curDate;
            }

            // index is -1 when the loop reached the start without a break, and then nothing is
            // removed. Otherwise the first index + 1 entries are taken off the front, which always
            // leaves at least the last entry.
            if (index >= 0) {
                Iterator<LowPowerContextModels.ScreenStatus> iterator = states.iterator();
                while (iterator.hasNext() && index >= 0) {
                    LowPowerContextModels.ScreenStatus state = iterator.next();
                    LowPowerContextUtil.logInfo(TAG,
                            "remove ScreenState=" + state.toString());
                    iterator.remove();
                    --index;
                }
            }
        }
    }

    /**
     * time_string is Date.toString text in the default time zone, not formatDate as in most
     * tables. The three Boolean flags are stored by SQLite as 1 or 0, which queryScreenStates
     * reads back with getInt > 0.
     */
    private void insertScreenStates(List<LowPowerContextModels.ScreenStatus> states) {
        synchronized (this) {
            try {
                if (states != null && states.size() > 0) {
                    List<ContentValues> stateLogValues = new ArrayList<>();
                    for (LowPowerContextModels.ScreenStatus state : states) {
                        ContentValues values = new ContentValues();
                        values.put("time", state.getTime().getTime());
                        values.put("time_string", state.getTime().toString());
                        values.put("screen_state", state.isScreenOn());
                        values.put("user_present", state.isUserPresent());
                        values.put("use_keyguard", state.isUseKeyGuard());
                        stateLogValues.add(values);
                    }
                    databaseManager.insertAll("screen_state_log", null, stateLogValues);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, "addScreenStateLog, " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns the earliest stored state, or null when the table is empty or the query fails.
     */
    public LowPowerContextModels.ScreenStatus getFirstScreenState() {
        List<LowPowerContextModels.ScreenStatus> states =
                queryScreenStates("select time, screen_state, user_present, use_keyguard from screen_state_log" +
                        " order by time asc limit 1");
        if (states == null || states.size() == 0) {
            return null;
        }
        return states.get(0);
    }

    /**
     * Returns the last state recorded at or before time, or null when no row is that old or the
     * query fails.
     */
    public LowPowerContextModels.ScreenStatus getScreenStateAt(long time) {
        List<LowPowerContextModels.ScreenStatus> states =
                queryScreenStates("select time, screen_state, user_present, use_keyguard from screen_state_log" +
                " where time <= " + time +
                " order by time desc limit 1");
        if (states == null || states.size() == 0) {
            return null;
        }
        return states.get(0);
    }

    /**
     * Both bounds are inclusive. The query has no order by, so a caller that needs time order must
     * sort. The result is never null, and it is empty and immutable on failure.
     */
    public List<LowPowerContextModels.ScreenStatus> getScreenStatesBetween(long from, long to) {
        return queryScreenStates("select time, screen_state, user_present, use_keyguard from screen_state_log" +
                " where time  >= " + from +
                " AND time <= " + to);
    }

    /**
     * Runs the given SELECT and maps each row to a ScreenStatus, reading only the columns present
     * in the result. It returns Collections.emptyList(), which is immutable, for a null cursor or
     * an exception, and a new ArrayList otherwise.
     */
    private List<LowPowerContextModels.ScreenStatus> queryScreenStates(String sql) {
        synchronized (this) {
            List<LowPowerContextModels.ScreenStatus> states = new ArrayList<>();
            Cursor cursor;

            try {
                cursor = databaseManager.rawQuery(sql);
                if (cursor == null) {
                    return Collections.emptyList();
                }

                if (cursor.moveToFirst()) {
                    do {
                        LowPowerContextModels.ScreenStatus state = new LowPowerContextModels.ScreenStatus();
                        int index = cursor.getColumnIndex("time");
                        if (index >= 0) {
                            state.setTime(new Date(cursor.getLong(index)));
                        }
                        index = cursor.getColumnIndex("screen_state");
                        if (index >= 0) {
                            state.setScreenOn(cursor.getInt(index) > 0);
                        }
                        index = cursor.getColumnIndex("user_present");
                        if (index >= 0) {
                            state.setUserPresent(cursor.getInt(index) > 0);
                        }
                        index = cursor.getColumnIndex("use_keyguard");
                        if (index >= 0) {
                            state.setUseKeyGuard(cursor.getInt(index) > 0);
                        }
                        states.add(state);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
                return Collections.emptyList();
            }

            return states;
        }
    }

    /**
     * The comparison is strict here, while deleteScreenStatesFrom uses >=. For the same time, the
     * two together cover every row exactly once.
     */
    public void deleteScreenStatesBefore(long time) {
        synchronized (this) {
            try {
                String sql = "DELETE FROM screen_state_log" +
                        " WHERE time" + " < " + time + ";";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * addScreenStates calls this with the earliest time of a new batch before inserting it.
     */
    public void deleteScreenStatesFrom(long time) {
        synchronized (this) {
            try {
                String sql = "DELETE FROM screen_state_log" +
                        " WHERE time" + " >= " + time + ";";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Uses a cutoff relative to now, unlike deleteScreenStatesBefore, which takes an absolute
     * time. Rows whose time is at or before now minus days are deleted.
     */
    public void deleteScreenStatesOlderThan(int days) {
        synchronized (this) {
            try {
                String sql = "DELETE FROM screen_state_log WHERE strftime('%s','now', '-" + days
                        + " days')*1000 - time >= 0";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Each stat needs its time, start and end Dates. A null one throws while the values are built,
     * so no row of the batch is written. The _string columns hold Date.toString text.
     */
    public void addSleepingTimeStats(List<LowPowerContextModels.SleepingTimeStat> stats) {
        synchronized (this) {
            try {
                if (stats != null && stats.size() > 0) {
                    List<ContentValues> sleepingTimeStatValues = new ArrayList<>();
                    for (LowPowerContextModels.SleepingTimeStat stat : stats) {
                        ContentValues values = new ContentValues();
                        values.put("time", stat.getTime().getTime());
                        values.put("time_string", stat.getTime().toString());
                        values.put("ignore_sleep", stat.isIgnoreSleep() ? 1 : 0);
                        values.put("start_time", stat.getStartTime().getTime());
                        values.put("start_time_string", stat.getStartTime().toString());
                        values.put("end_time", stat.getEndTime().getTime());
                        values.put("end_time_string", stat.getEndTime().toString());

                        sleepingTimeStatValues.add(values);
                    }
                    databaseManager.insertAll("sleeping_time_stats", null, sleepingTimeStatValues);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, "addScreenStateLog, " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Ages rows out on the row's time column, not on start_time or end_time.
     */
    public void deleteSleepingTimeStatsBefore(int days) {
        synchronized (this) {
            try {
                String sql = "DELETE FROM sleeping_time_stats WHERE strftime('%s','now', '-" + days
                        + " days')*1000 - time >= 0";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Removes every sleeping-time row regardless of age.
     */
    public void clearSleepingTimeStats() {
        synchronized (this) {
            try {
                String sql = "DELETE FROM sleeping_time_stats";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Stores the asleep and wake-up values as given, with formatTime text beside them, and
     * analyzed_time as epoch milliseconds with Date.toString text. A null analyzed time throws and
     * drops the whole batch.
     */
    public void addSleepDetectionResults(List<LowPowerContextModels.SleepDetectionResult> results) {
        synchronized (this) {
            try {
                if (results != null && results.size() > 0) {
                    List<ContentValues> values = new ArrayList<>();
                    for (LowPowerContextModels.SleepDetectionResult result : results) {
                        ContentValues value = new ContentValues();

                        value.put("is_weekend", result.isWeekend() ? 1 : 0);
                        value.put("start_time", result.getAsleepTime());
                        value.put("start_time_string",
                                LowPowerContextUtil.formatTime(result.getAsleepTime()));
                        value.put("end_time", result.getWakeupTime());
                        value.put("end_time_string",
                                LowPowerContextUtil.formatTime(result.getWakeupTime()));
                        value.put("analyzed_time", result.getAnalyzedTime().getTime());
                        value.put("analyzed_time_string", result.getAnalyzedTime().toString());
                        values.add(value);
                    }
                    databaseManager.insertAll("sleep_detection_result", null, values);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, "addScreenStateLog, " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns the weekend or the weekday results, selected by is_weekend 1 or 0, in table order. A
     * null cursor or an exception gives an immutable empty list.
     */
    public List<LowPowerContextModels.SleepDetectionResult> getSleepDetectionResults(boolean weekend) {
        synchronized (this) {
            List<LowPowerContextModels.SleepDetectionResult> results = new ArrayList<>();
            long start = System.currentTimeMillis();
            Cursor cursor;

            try {
                String sql = "select is_weekend, start_time, end_time, analyzed_time from sleep_detection_result"
                        + " where is_weekend = " + (weekend ? "1" : "0") + ";";

                cursor = databaseManager.rawQuery(sql);
                if (cursor == null) {
                    return Collections.emptyList();
                }

                if (cursor.moveToFirst()) {
                    do {
                        LowPowerContextModels.SleepDetectionResult result = new LowPowerContextModels.SleepDetectionResult();
                        int index = cursor.getColumnIndex("is_weekend");
                        if (index >= 0) {
                            result.setWeekend(cursor.getInt(index) > 0);
                        }
                        index = cursor.getColumnIndex("start_time");
                        if (index >= 0) {
                            result.setAsleepTime(cursor.getLong(index));
                        }
                        index = cursor.getColumnIndex("end_time");
                        if (index >= 0) {
                            result.setWakeupTime(cursor.getLong(index));
                        }
                        index = cursor.getColumnIndex("analyzed_time");
                        if (index >= 0) {
                            result.setAnalyzedTime(new Date(cursor.getLong(index)));
                        }
                        results.add(result);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
                return Collections.emptyList();
            }

            return results;
        }
    }

    /**
     * Ages rows out on analyzed_time, so the cutoff is when a result was produced, not the asleep
     * or wake-up values.
     */
    public void deleteSleepDetectionResultsBefore(int days) {
        synchronized (this) {
            try {
                String sql = "DELETE FROM sleep_detection_result WHERE strftime('%s','now', '-" + days
                        + " days')*1000 - analyzed_time >= 0";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Removes every sleep detection result, weekend and weekday alike.
     */
    public void clearSleepDetectionResults() {
        synchronized (this) {
            try {
                String sql = "DELETE FROM sleep_detection_result";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Writes one row per PlaceId with the time in milliseconds and as Date.toString text. A null
     * time throws and drops the whole batch.
     */
    public void addPlaceIdLogs(List<LowPowerContextModels.PlaceId> logs) {
        synchronized (this) {
            try {
                if (logs != null && logs.size() > 0) {
                    List<ContentValues> values = new ArrayList<>();
                    for (LowPowerContextModels.PlaceId log : logs) {
                        ContentValues value = new ContentValues();

                        value.put("place_id", log.getPlaceId());
                        value.put("time", log.getTime().getTime());
                        value.put("time_string", log.getTime().toString());
                        values.add(value);
                    }
                    databaseManager.insertAll("place_id_log", null, values);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, "storePlaceLog, " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * days > 0 keeps rows whose time is within the last days, measured from now rather than from
     * the start of a day. 0 or less returns every row. The finally block closes the cursor on both
     * the normal and the exception path.
     */
    public List<LowPowerContextModels.PlaceId> getPlaceIdLogs(int days) {
        synchronized (this) {
            List<LowPowerContextModels.PlaceId> logs = new ArrayList<>();
            Cursor cursor = null;

            try {
                String sql = null;

                if (days > 0) {
                    sql = "SELECT place_id, time FROM place_id_log" +
                            " WHERE strftime('%s','now', '-" + days + " days')*1000 <= time";
                } else {
                    sql = "SELECT place_id, time FROM place_id_log";
                }

                cursor = databaseManager.rawQuery(sql);
                if (cursor == null) {
                    return Collections.emptyList();
                }

                if (cursor.moveToFirst()) {
                    do {
                        LowPowerContextModels.PlaceId log = new LowPowerContextModels.PlaceId();
                        int index = cursor.getColumnIndex("place_id");
                        if (index >= 0) {
                            log.setPlaceId(cursor.getInt(index));
                        }
                        index = cursor.getColumnIndex("time");
                        if (index >= 0) {
                            log.setTime(new Date(cursor.getLong(index)));
                        }

                        logs.add(log);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
                return Collections.emptyList();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return logs;
        }
    }

    /**
     * Rewrites every place_id_log row that has oldPlaceId to newPlaceId. place_id_stats,
     * place_app_stats and place_setting_stats are not touched. If newPlaceId is already in use,
     * the two sets of rows can no longer be told apart. The statement is logged before it runs.
     */
    public void updatePlaceId(int oldPlaceId, int newPlaceId) {
        synchronized (this) {
            String sql = "UPDATE place_id_log SET place_id = " + newPlaceId +
                    " WHERE place_id = " + oldPlaceId;

            try {
                LowPowerContextUtil.logInfo(TAG, sql);
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Deletes place logs whose time is at or before now minus days.
     */
    public void deletePlaceIdLogsBefore(int days) {
        synchronized (this) {
            try {
                String sql = "DELETE FROM place_id_log WHERE strftime('%s','now', '-" + days + " days')*1000 - time >= 0";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Accepts any Collection, so a map's values can be passed directly. A stat with a null start
     * date throws and drops the whole batch.
     */
    public void addPlaceIdStats(Collection<LowPowerContextModels.PlaceStat> stats) {
        synchronized (this) {
            try {
                if (stats != null && stats.size() > 0) {
                    List<ContentValues> values = new ArrayList<>();
                    for (LowPowerContextModels.PlaceStat stat : stats) {
                        ContentValues value = new ContentValues();

                        value.put("place_id", stat.getPlaceId());
                        value.put("count", stat.getCount());
                        value.put("start_time", stat.getStartDate().getTime());
                        value.put("start_time_string", stat.getStartDate().toString());
                        values.add(value);
                    }
                    databaseManager.insertAll("place_id_stats", null, values);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, "storePlaceAppStats, " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns every stored stat in table order with no time filter. It returns an immutable empty
     * list on a null cursor or an exception.
     */
    public List<LowPowerContextModels.PlaceStat> getPlaceIdStats() {
        synchronized (this) {
            List<LowPowerContextModels.PlaceStat> stats = new ArrayList<>();
            Cursor cursor = null;

            try {
                String sql = "SELECT place_id, count, start_time FROM place_id_stats";

                cursor = databaseManager.rawQuery(sql);
                if (cursor == null) {
                    return Collections.emptyList();
                }

                if (cursor.moveToFirst()) {
                    do {
                        LowPowerContextModels.PlaceStat stat = new LowPowerContextModels.PlaceStat();
                        int index = cursor.getColumnIndex("place_id");
                        if (index >= 0) {
                            stat.setPlaceId(cursor.getInt(index));
                        }
                        index = cursor.getColumnIndex("count");
                        if (index >= 0) {
                            stat.setCount(cursor.getInt(index));
                        }
                        index = cursor.getColumnIndex("start_time");
                        if (index >= 0) {
                            stat.setStartDate(new Date(cursor.getLong(index)));
                        }
                        stats.add(stat);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
                return Collections.emptyList();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return stats;
        }
    }

    /**
     * Removes all place stats. Since rows are appended, this is how the set is replaced.
     */
    public void clearPlaceIdStats() {
        synchronized (this) {
            try {
                String sql = "DELETE FROM place_id_stats";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Appends rows; nothing merges them with existing rows for the same place and package, so
     * clearPlaceAppStats is what replaces the set.
     */
    public void addPlaceAppStats(Collection<LowPowerContextModels.PlaceAppStats> stats) {
        synchronized (this) {
            try {
                if (stats != null && stats.size() > 0) {
                    List<ContentValues> statsValues = new ArrayList<>();
                    for (LowPowerContextModels.PlaceAppStats stat : stats) {
                        ContentValues values = new ContentValues();

                        values.put("place_id", stat.getPlaceId());
                        values.put("package_name", stat.getPackageName());
                        values.put("class_name", stat.getClassName());
                        values.put("exec_count", stat.getExecCount());
                        values.put("exec_time", stat.getExecTime());
                        values.put("point", stat.getPoint());
                        statsValues.add(values);
                    }
                    databaseManager.insertAll("place_app_stats", null, statsValues);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, "storePlaceAppStats, " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns every row, reading only the columns present. It returns an immutable empty list on a
     * null cursor or an exception.
     */
    public List<LowPowerContextModels.PlaceAppStats> getPlaceAppStats() {
        synchronized (this) {
            List<LowPowerContextModels.PlaceAppStats> stats = new ArrayList<>();
            Cursor cursor = null;

            try {
                String sql = "SELECT place_id, package_name, class_name, exec_count, exec_time, point FROM place_app_stats";

                cursor = databaseManager.rawQuery(sql);
                if (cursor == null) {
                    return Collections.emptyList();
                }

                if (cursor.moveToFirst()) {
                    do {
                        LowPowerContextModels.PlaceAppStats stat = new LowPowerContextModels.PlaceAppStats();
                        int index = cursor.getColumnIndex("place_id");
                        if (index >= 0) {
                            stat.setPlaceId(cursor.getInt(index));
                        }
                        index = cursor.getColumnIndex("package_name");
                        if (index >= 0) {
                            stat.setPackageName(cursor.getString(index));
                        }
                        index = cursor.getColumnIndex("class_name");
                        if (index >= 0) {
                            stat.setClassName(cursor.getString(index));
                        }
                        index = cursor.getColumnIndex("exec_count");
                        if (index >= 0) {
                            stat.setExecCount(cursor.getLong(index));
                        }
                        index = cursor.getColumnIndex("exec_time");
                        if (index >= 0) {
                            stat.setExecTime(cursor.getLong(index));
                        }
                        index = cursor.getColumnIndex("point");
                        if (index >= 0) {
                            stat.setPoint(cursor.getDouble(index));
                        }
                        stats.add(stat);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
                return Collections.emptyList();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return stats;
        }
    }

    /**
     * Removes all place app stats.
     */
    public void clearPlaceAppStats() {
        synchronized (this) {
            try {
                String sql = "DELETE FROM place_app_stats";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Writes one row per SettingLog. time comes from a Date, and a null one throws and drops the
     * whole batch.
     */
    public void addSettingsLogs(List<LowPowerContextModels.SettingLog> logs) {
        synchronized (this) {
            try {
                if (logs != null && logs.size() > 0) {
                    List<ContentValues> values = new ArrayList<>();
                    for (LowPowerContextModels.SettingLog log : logs) {
                        ContentValues value = new ContentValues();

                        value.put("setting_id", log.getSettingId());
                        value.put("time", log.getTime().getTime());
                        value.put("value", log.getValue());
                        values.add(value);
                    }
                    databaseManager.insertAll("settings_log", null, values);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, "storeSettingsLog, " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Same window rule as getPlaceIdLogs. days > 0 counts back from now, and 0 or less returns
     * everything. The cursor is closed in finally.
     */
    public List<LowPowerContextModels.SettingLog> getSettingsLogs(int days) {
        synchronized (this) {
            List<LowPowerContextModels.SettingLog> logs = new ArrayList<>();
            Cursor cursor = null;

            try {
                String sql = null;

                if (days > 0) {
                    sql = "SELECT setting_id, time, value FROM settings_log" +
                            " WHERE strftime('%s','now', '-" + days + " days')*1000 <= time";
                } else {
                    sql = "SELECT setting_id, time, value FROM settings_log";
                }

                cursor = databaseManager.rawQuery(sql);
                if (cursor == null) {
                    return Collections.emptyList();
                }

                if (cursor.moveToFirst()) {
                    do {
                        LowPowerContextModels.SettingLog log = new LowPowerContextModels.SettingLog();
                        int index = cursor.getColumnIndex("setting_id");
                        if (index >= 0) {
                            log.setSettingId(cursor.getString(index));
                        }
                        index = cursor.getColumnIndex("time");
                        if (index >= 0) {
                            log.setTime(new Date(cursor.getLong(index)));
                        }
                        index = cursor.getColumnIndex("value");
                        if (index >= 0) {
                            log.setValue(cursor.getInt(index));
                        }

                        logs.add(log);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
                return Collections.emptyList();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return logs;
        }
    }

    /**
     * Deletes settings rows whose time is at or before now minus days.
     */
    public void deleteSettingsLogsBefore(int days) {
        synchronized (this) {
            try {
                String sql = "DELETE FROM settings_log WHERE strftime('%s','now', '-" + days + " days')*1000 - time >= 0";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Appends rows without merging them by place or setting. clearPlaceSettingStats is the only
     * delete for this table.
     */
    public void addPlaceSettingStats(List<LowPowerContextModels.PlaceSettingStats> stats) {
        synchronized (this) {
            try {
                if (stats != null && stats.size() > 0) {
                    List<ContentValues> statsValues = new ArrayList<>();
                    for (LowPowerContextModels.PlaceSettingStats stat : stats) {
                        ContentValues values = new ContentValues();

                        values.put("place_id", stat.getPlaceId());
                        values.put("setting_id", stat.getSettingId());
                        values.put("value", stat.getValue());
                        values.put("change_count", stat.getChangeCount());
                        values.put("maintenance_time", stat.getMaintenanceTime());
                        values.put("point", stat.getPoint());
                        statsValues.add(values);
                    }
                    databaseManager.insertAll("place_setting_stats", null, statsValues);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, "storePlaceSettingStats, " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns every row, reading only the columns present. It returns an immutable empty list on a
     * null cursor or an exception.
     */
    public List<LowPowerContextModels.PlaceSettingStats> getPlaceSettingStats() {
        synchronized (this) {
            List<LowPowerContextModels.PlaceSettingStats> stats = new ArrayList<>();
            Cursor cursor = null;

            try {
                String sql = "SELECT place_id, setting_id, value, change_count, maintenance_time, point FROM place_setting_stats";

                cursor = databaseManager.rawQuery(sql);
                if (cursor == null) {
                    return Collections.emptyList();
                }

                if (cursor.moveToFirst()) {
                    do {
                        LowPowerContextModels.PlaceSettingStats stat = new LowPowerContextModels.PlaceSettingStats();
                        int index = cursor.getColumnIndex("place_id");
                        if (index >= 0) {
                            stat.setPlaceId(cursor.getInt(index));
                        }
                        index = cursor.getColumnIndex("setting_id");
                        if (index >= 0) {
                            stat.setSettingId(cursor.getString(index));
                        }
                        index = cursor.getColumnIndex("value");
                        if (index >= 0) {
                            stat.setValue(cursor.getInt(index));
                        }
                        index = cursor.getColumnIndex("change_count");
                        if (index >= 0) {
                            stat.setChangeCount(cursor.getLong(index));
                        }
                        index = cursor.getColumnIndex("maintenance_time");
                        if (index >= 0) {
                            stat.setMaintenanceTime(cursor.getLong(index));
                        }
                        index = cursor.getColumnIndex("point");
                        if (index >= 0) {
                            stat.setPoint(cursor.getDouble(index));
                        }
                        stats.add(stat);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
                return Collections.emptyList();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return stats;
        }
    }

    /**
     * Removes all place setting stats.
     */
    public void clearPlaceSettingStats() {
        synchronized (this) {
            try {
                String sql = "DELETE FROM place_setting_stats";
                databaseManager.execSql(sql);
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
    }


    /**
     * Owns the one SQLiteDatabase and serializes access to it with its own lock. execSql,
     * insertAll and rawQuery lock on the manager; insert does not.
     */
    public static class DatabaseManager {
        private static final String TAG = "SQLiteDataAccessManager";

        private final static Boolean debugMode = false;
        /**
         * Created by the first getInstance call and kept for the life of the process; being
         * static, it is shared by every store.
         */
        private static DatabaseManager instance = null;
        /**
         * The Context passed to the first getInstance call; contexts from later calls are ignored.
         * SQLiteOpenHelper uses it to locate the database file.
         */
        private final Context context;
        private String password = "";
        /**
         * Assigned in open together with database. After a failed open a helper exists without a
         * database, and the next open replaces it.
         */
        private DatabaseOpenHelper openHelper;
        /**
         * Null until open succeeds. The methods below use it without a check. Before open,
         * rawQuery catches the NullPointerException and returns null, while execSql, insert and
         * insertAll pass it to their callers.
         */
        private SQLiteDatabase database;

        /**
         * Private, so instances come only from getInstance.
         */
        private DatabaseManager(Context context) {
            this.context = context;
            if (debugMode) {
            }
        }

        /**
         * Synchronized on the class, so two threads cannot both create an instance.
         */
        public static synchronized DatabaseManager getInstance(Context context) {
            try {
                if (instance == null) {
                    instance = new DatabaseManager(context);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
            return instance;
        }

        /**
         * Each call creates the helper and opens the database until an open succeeds. Later
         * calls with another name, version or callback change nothing. Opening the database is
         * what makes SQLiteOpenHelper run onCreate or onUpgrade. Exceptions are logged, not
         * rethrown.
         */
        public synchronized void open(String name, int version, SchemaCallback callback) {
            try {
                if (database == null) {
                    openHelper = new DatabaseOpenHelper(context, name, version, callback);
                    // Either branch makes SQLiteOpenHelper run onCreate or onUpgrade on the
                    // callback before database is assigned. A stored version higher than the
                    // requested one makes the default onDowngrade throw, which is logged here and
                    // leaves database null.
                    if (LowPowerContextUtil.LowPowerFlags.isDatabaseEncryptionEnabled()) {
                        database = openHelper.getEncryptedDatabase(password.getBytes());
                    } else {
                        database = openHelper.getWritableDatabase();
                    }
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }

        /**
         * Runs one statement that returns no rows. Exceptions are not caught here, so the store's
         * try blocks log them.
         */
        public void execSql(String sql) {
            synchronized (this) {
                database.execSQL(sql);
            }
        }

        /**
         * Returns the new rowid, or -1, which SQLiteDatabase.insert gives when the insert fails.
         * The failure is logged and the value is still returned.
         */
        public long insert(String table, String nullColumn, ContentValues values) {
            long rc = database.insert(table, nullColumn, values);
            if (rc < 0) {
                LowPowerContextUtil.logError(TAG,
                        "result is error, result=" + rc);
            }
            return rc;
        }

        /**
         * Inserts the whole list in one transaction, so the batch is committed once. A row that
         * yields -1 is logged and the other rows still commit. An exception thrown by insert skips
         * setTransactionSuccessful, so endTransaction rolls back every row and the exception
         * reaches the caller. Null or empty lists do nothing.
         */
        public void insertAll(String table, String nullColumn, List<ContentValues> valuesList) {
            if (valuesList != null && valuesList.size() > 0) {
                synchronized (this) {
                    long rc;

                    database.beginTransaction();
                    try {
                        for (ContentValues values : valuesList) {
                            rc = database.insert(table, nullColumn, values);
                            if (rc < 0) {
                                LowPowerContextUtil.logError(TAG,
                                        "result is error, result=" + rc);
                            }
                        }
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                }
            }
        }

        /**
         * Returns a cursor the caller must close. It returns null when the query throws or the
         * database is not open. The lock covers only running the query, not reading the cursor
         * afterwards.
         */
        public Cursor rawQuery(String sql) {
            Cursor cursor = null;

            synchronized (this) {
                try {
                    cursor = database.rawQuery(sql, null);
                } catch (Exception e) {
                    LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
                }
            }

            return cursor;
        }

        /**
         * Forwards SQLiteOpenHelper's create and upgrade hooks to the callback. Exceptions from
         * the callback are logged and swallowed, so SQLiteOpenHelper treats the step as done and
         * records the new version even if some tables were not created. Downgrades are not
         * overridden and fall to SQLiteOpenHelper's default.
         */
        private static class DatabaseOpenHelper extends SQLiteOpenHelper {
            private SchemaCallback callback;

            public DatabaseOpenHelper(Context context, String name, int version, SchemaCallback callback) {
                // No CursorFactory is passed, so SQLite's default cursors are used.
                super(context, name, null, version);
                this.callback = callback;
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // With a null callback the new database gets no tables.
                if (callback != null) {
                    try {
                        callback.onCreate(db);
                    } catch (Exception e) {
                        LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (callback != null) {
                    try {
                        callback.onUpgrade(db, oldVersion, newVersion);
                    } catch (Exception e) {
                        LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
                    }
                }
            }

            public SQLiteDatabase getEncryptedDatabase(byte[] password) {
                synchronized (this) {
                    return super.getWritableDatabase();
                }
            }
        }

    }

    /**
     * onCreate runs when the database file is new. onUpgrade runs when the stored version is lower
     * than the one given to open, and it receives both versions. SQLiteOpenHelper runs each of
     * them inside its own transaction.
     */
    public interface SchemaCallback {
        void onCreate(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

}
