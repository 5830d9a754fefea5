/*
 * Creates, upgrades and downgrades the SQLite database file sm.db, and keeps one shared helper per
 * process through getInstance. On a fresh install, onCreate builds every table, imports data from
 * LegacyDatabaseHelper, syncs the excluded_app table with string-array resources, and writes
 * default settings before broadcasting. On an upgrade, onUpgrade runs cumulative steps keyed on
 * the stored version, and on a downgrade, onDowngrade rebuilds everything from scratch. Many
 * helpers write through the database field rather than a parameter, so each lifecycle callback
 * assigns that field before calling them. A static flag links addColumnIfMissing to the later
 * upgrade steps: it records whether the isAppOptTarget column was added during the current
 * upgrade.
 */
package com.samsung.android.sm.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.secutil.Log;

import com.samsung.android.sm.database.excludelist.ExcludeListUpdateService;
import com.samsung.android.sm.provider.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens sm.db in its constructor, so creating an instance may run a full create, upgrade or
 * downgrade on the calling thread.
 */
public class SmDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sm.db";
    /**
     * The last step in onUpgrade tests oldVersion <= 208, so a database already at 209 gets only
     * the unconditional sync and no schema step; a new step for a later version needs a threshold
     * of 209 or above.
     */
    private static final int DATABASE_VERSION = 209;

    /**
     * Static, so it is shared by all instances. onUpgrade sets it to false first,
     * addColumnIfMissing sets it to true when it actually adds the isAppOptTarget column, and the
     * version-199 step reads it.
     */
    private static boolean appOptTargetAdded = false;

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance
     * published by another thread.
     */
    private static volatile SmDatabaseHelper instance;

    /**
     * Used by the helpers that take no database argument (insertExcludedApp, updateSetting,
     * setAppOptTarget, isExcluded, the exclude-list sync and migrateLegacyData). The constructor
     * assigns it only after getWritableDatabase returns, but the lifecycle callbacks run inside
     * that call, so they assign it themselves first.
     */
    private SQLiteDatabase database;
    private Context context;

    /**
     * Takes two bound parameters, exclude_category and then exclude_type. Every caller in this
     * class passes category 2.
     */
    private final String excludedAppQuery = "SELECT package_name FROM excluded_app WHERE exclude_category=? AND exclude_type=?;";

    /**
     * getWritableDatabase runs onCreate, onUpgrade or onDowngrade synchronously when needed, and
     * those callbacks read the context field, which is why context is assigned first.
     */
    public SmDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        database = getWritableDatabase();
    }

    /**
     * Double-checked locking creates the helper at most once. The application context is stored,
     * so the singleton does not keep the caller's shorter-lived context alive. The context passed
     * on later calls is ignored.
     */
    public static SmDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (SmDatabaseHelper.class) {
                if (instance == null) {
                    instance = new SmDatabaseHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    // Syncs the excluded_app table with the exclude lists from resources, adding new entries and removing stale ones.
    private void seedExcludeLists(Context context) {
        // Each block pairs one resource array with one exclude_type number: it inserts missing
        // packages, then deletes category-2 rows of that type that are not in the array. For
        // example, if the array for type 3 holds {a, b} and the table holds {b, c}, a is inserted,
        // c is deleted and b is left unchanged.
        String[] dbExclude = context.getResources().getStringArray(R.array.exclude_from_drained_list);
        for (String packageName : dbExclude) {
            addSystemExclude(packageName, 1);
        }
        removeStaleExcludes(dbExclude, 1);

        String[] dbExcludeCrashed = context.getResources().getStringArray(R.array.exclude_from_crashed_list);
        for (String packageName : dbExcludeCrashed) {
            addSystemExclude(packageName, 20);
        }
        removeStaleExcludes(dbExcludeCrashed, 20);

        String[] dbExcludeDownloaded = context.getResources().getStringArray(R.array.exclude_from_downloaded_apps);
        for (String packageName : dbExcludeDownloaded) {
            addSystemExclude(packageName, 2);
        }
        removeStaleExcludes(dbExcludeDownloaded, 2);

        String[] dbExcludeRAM = context.getResources().getStringArray(R.array.exclude_from_ram);
        for (String packageName : dbExcludeRAM) {
            addSystemExclude(packageName, 3);
        }
        removeStaleExcludes(dbExcludeRAM, 3);

        String[] dbExcludeAppLockingAutoAdding = context.getResources().getStringArray(R.array.exclude_from_applocking_allow_auto_app);
        for (String packageName : dbExcludeAppLockingAutoAdding) {
            addSystemExclude(packageName, 6);
        }
        removeStaleExcludes(dbExcludeAppLockingAutoAdding, 6);

        String[] dbExcludeAppLockingByPkg = context.getResources().getStringArray(R.array.exclude_from_applocking_allow_auto_intent);
        for (String packageName : dbExcludeAppLockingByPkg) {
            addSystemExclude(packageName, 7);
        }
        removeStaleExcludes(dbExcludeAppLockingByPkg, 7);

        // Outside China policy, types 4 and 8 go through addExcludesForList, which also resets
        // AppFreezer rows for newly added packages. Under China policy, those types are neither
        // added nor pruned, and type 30 is synced instead.
        if (!SmProviderUtils.isChinaPolicy()) {
            String[] spcmExcludes = context.getResources().getStringArray(R.array.exclude_from_spcm);
            addExcludesForList(spcmExcludes, 4);
            removeStaleExcludes(spcmExcludes, 4);

            String[] dbExcludeAppLockingOnlyDisablingAdding = context.getResources().getStringArray(R.array.exclude_from_applocking_only_disable_app);
            addExcludesForList(dbExcludeAppLockingOnlyDisablingAdding, 8);
            removeStaleExcludes(dbExcludeAppLockingOnlyDisablingAdding, 8);
        }

        if (SmProviderUtils.isChinaPolicy()) {
            String[] dbExcludeAutoRunBlock = context.getResources().getStringArray(R.array.exclude_from_auto_run_block);
            for (String packageName : dbExcludeAutoRunBlock) {
                addSystemExclude(packageName, 30);
            }
            removeStaleExcludes(dbExcludeAutoRunBlock, 30);
        }
    }

    /**
     * Reads the package names already stored for category 2 and this type, inserts each array
     * entry not found among them, and collects those entries. Unlike addSystemExclude, it does not
     * skip null or empty names. Because the lookup list is not updated inside the loop, a name
     * listed twice in the array is inserted twice. For example, with {a} stored and {a, b, c}
     * given, b and c are inserted and passed to resetFreezeState.
     */
    private void addExcludesForList(String[] excludes, int type) {
        List<String> existingExcludes = new ArrayList<String>();
        List<String> excludesToBeAdded = new ArrayList<String>();
        String[] queryParams = {String.valueOf(2), String.valueOf(type)};
        Cursor cursor = database.rawQuery(excludedAppQuery, queryParams);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(0);
                existingExcludes.add(packageName);
            }
            cursor.close();
        }
        for (String packageName : excludes) {
            if (!existingExcludes.contains(packageName)) {
                excludesToBeAdded.add(packageName);
                insertExcludedApp(packageName, 2, type);
            }
        }
        // The guard is needed because buildInClause on an empty list yields " IN )", which is not
        // valid SQL.
        if (excludesToBeAdded != null && excludesToBeAdded.size() > 0) {
            resetFreezeState(excludesToBeAdded);
        }
    }

    /**
     * Runs one UPDATE with one bound placeholder per package, setting isSMFreezed to 0 and extras
     * to 9 on matching AppFreezer rows. Packages that have no AppFreezer row are unaffected.
     */
    private void resetFreezeState(List<String> freezedApps) {
        String sql = " UPDATE AppFreezer SET isSMFreezed=0, extras=9 " +
                "WHERE package_name" + buildInClause(freezedApps).toString();
        String[] selectionArg = new String[freezedApps.size()];
        freezedApps.toArray(selectionArg);
        database.execSQL(sql, selectionArg);
    }

    // crash_info
    private void migrateCrashInfo(SQLiteDatabase db) {
        String crash_info_old = "old_crash_info";
        db.execSQL("ALTER TABLE crash_info RENAME TO " + crash_info_old + ";");
        createCrashInfoTable(db);
        db.execSQL("INSERT INTO crash_info(" +
                "package_name," +
                "crash_type," +
                "crash_time) " +
                "SELECT package_name," +
                "crash_type," +
                "crash_time " +
                "FROM " + crash_info_old + ";");
        db.execSQL("DROP TABLE " + crash_info_old);
    }

    // AppFreezer
    private void migrateAppFreezer(SQLiteDatabase db) {
        String AppFreezer_old = "old_AppFreezer";
        db.execSQL("ALTER TABLE AppFreezer RENAME TO " + AppFreezer_old + ";");
        createAppFreezerTable(db);

        String columns = "package_name," +
                "isDefaultFreezed," +
                "isSMFreezed," +
                "isUserForceStopped," +
                "lastUsedTime," +
                "extras";
        boolean hasResetTime = false;
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + AppFreezer_old + ")", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                if ("resetTime".equals(name)) {
                    hasResetTime = true;
                    break;
                }
            }
            cursor.close();
        }
        if (hasResetTime) {
            columns += ("," + "resetTime");
        }
        db.execSQL("INSERT INTO AppFreezer(" +
                columns + ") " + "SELECT " + columns + " FROM " + AppFreezer_old + ";");
        db.execSQL("DROP TABLE " + AppFreezer_old);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.secI("SmartManager/SmDatabaseHelper", "onCreate : sm");

        // This must come before the helpers below, because the constructor has not yet assigned
        // the field while this callback runs.
        database = db;

        createExcludedAppTable(db);
        createCrashInfoTable(db);
        createCrashInfoSummaryTable(db);
        createNotificationSummaryTable(db);
        createSettingsTable(db);
        createAppFreezerTable(db);
        createAppFreezerWhiteListTable(db);
        createPowerConsumingTable(db);
        createUltraDataSavingsTable(db);

        // The tables must exist first because the legacy import writes into them. Seeding runs
        // afterwards, so the resource lists are reconciled against whatever the import stored in
        // excluded_app.
        boolean isAppFreezerUpdated = migrateLegacyData();
        seedExcludeLists(context);
        // The settings table is empty unless the legacy import filled it. The threshold helper
        // then inserts defaults if neither key is present, and with isCreation true the two init
        // calls only insert missing keys, never overwriting imported values.
        updateBatteryThresholds(db);
        initSpcmLockingTime(db, true);
        initSpcmSwitch(db, true);

        installLpnetConfig();

        deleteForceEnableFile(database);

        ExcludeListUpdateService.startUpdate(context);
        SmProviderUtils.syncSmModeProperty(context);

        // If the legacy import reports AppFreezer data, the extra is "update"; otherwise it is
        // "create".
        String extra = isAppFreezerUpdated ? "update" : "create";
        SmProviderUtils.sendBroadcastExtra(context, "MARS_REQUEST_PKG_INFO", "MARS_EXTRA", extra);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.secI("SmartManager/SmDatabaseHelper", "Downgrading from version " + oldVersion + " to " + newVersion);

        // The field can still be null here because the constructor has not returned yet.
        if (database == null) {
            database = db;
        }

        if (oldVersion > newVersion) {
            createExcludedAppTable(db);
            createCrashInfoTable(db);
            createCrashInfoSummaryTable(db);
            createNotificationSummaryTable(db);
            createSettingsTable(db);
            createAppFreezerTable(db);
            createAppFreezerWhiteListTable(db);
            createPowerConsumingTable(db);
            createUltraDataSavingsTable(db);

            seedExcludeLists(context);
            updateBatteryThresholds(db);
            initSpcmLockingTime(db, true);
            initSpcmSwitch(db, true);

            installLpnetConfig();

            deleteForceEnableFile(database);
        }

        SmProviderUtils.syncSmModeProperty(context);

        SmProviderUtils.sendBroadcastExtra(context, "MARS_REQUEST_PKG_INFO", "MARS_EXTRA", "create");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.secI("SmartManager/SmDatabaseHelper", "Upgrading from version " + oldVersion + " to " + newVersion);

        // This clears any value left by an earlier upgrade in the same process, so the version-199
        // step reacts only to a column added in this run.
        setAppOptTargetAdded(false);

        if (database == null) {
            database = db;
        }

        // Every step uses <=, so the steps apply cumulatively, in order, for any older version.
        if (oldVersion <= 1) {
            // Each create helper drops its table before creating it, so any step that calls one
            // also empties that table.
            createCrashInfoTable(db);
        }

        if (oldVersion <= 2) {
            createCrashInfoSummaryTable(db);
        }

        if (oldVersion <= 3) {
            createNotificationSummaryTable(db);
            createSettingsTable(db);
            createAppFreezerTable(db);
        }

        if (oldVersion <= 19) {
            createPowerConsumingTable(db);
        }

        if (oldVersion <= 23) {
            // Rebuilds crash_info and forces the two battery thresholds to 2.0 and 20.0.
            migrateCrashInfo(db);
            updateBatteryThresholds(db);
        }

        if (oldVersion <= 24) {
            // Drops and recreates excluded_app, so excluded rows from versions up to 24 are lost
            // until the version-208 step reseeds them.
            createExcludedAppTable(db);
        }

        if (oldVersion <= 25) {
            deleteForceEnableFile(db);
        }

        if (oldVersion <= 26) {
            // The column name and the type clause are passed separately, and addColumnIfMissing
            // always alters the AppFreezer table.
            addColumnIfMissing(db, "resetTime", " TEXT ;");
        }

        if (oldVersion <= 28) {
            addColumnIfMissing(db, "notifiedCount", " INTEGER ;");
            // This also recreates power_consuming_package, emptying it even when it was created by
            // the version-19 step in the same run.
            createPowerConsumingTable(db);
        }

        if (oldVersion <= 29) {
            // After this rebuild, columns added by the earlier steps, such as notifiedCount and
            // userChanged, start at their defaults.
            migrateAppFreezer(db);
            initSpcmSwitch(db, false);
        }

        if (oldVersion <= 34) {
            initSpcmLockingTime(db, false);
        }

        if (oldVersion <= 37) {
            createAppFreezerWhiteListTable(db);
        }

        if (oldVersion <= 38) {
            // With isCreation false, an existing spcm_switch value is overwritten with the
            // resource default, not kept.
            initSpcmSwitch(db, false);
        }

        if (oldVersion <= 40 && SmProviderUtils.isChinaPolicy()) {
            // Under China policy, a database at version 34 or below passes both this step and the
            // version-34 step, writing the same default twice.
            initSpcmLockingTime(db, false);
        }

        if (oldVersion <= 41) {
            createUltraDataSavingsTable(db);
        }

        if (oldVersion <= 46) {
            addColumnIfMissing(db, "userChanged", " INTEGER DEFAULT 0;");
        }

        // Records whether the closing "update" broadcast should be sent.
        boolean isAppOptTargetAdded = false;

        if (oldVersion <= 47) {
            addAppFreezerColumns(db);
            // Outside China policy, every AppFreezer row is marked as a target. The local flag is
            // set under either policy.
            if (!SmProviderUtils.isChinaPolicy()) {
                setAppOptTarget(true);
            }
            isAppOptTargetAdded = true;
        }

        if (oldVersion <= 48 && SmProviderUtils.isChinaPolicy()) {
            resetFreezerExtras(db);
        }

        if (oldVersion <= 51) {
            installLpnetConfig();
        }

        if (oldVersion <= 199) {
            // For databases at version 47 or below, the columns already exist by now, so this adds
            // nothing. The static flag is then true only if the version-47 step added
            // isAppOptTarget, which repeats the marking or the extras reset. For example, a
            // version-100 database without the column gets it here, sets the flag and triggers the
            // "update" broadcast.
            addAppFreezerColumns(db);
            if (isAppOptTargetAdded()) {
                isAppOptTargetAdded = true;
                if (!SmProviderUtils.isChinaPolicy()) {
                    setAppOptTarget(true);
                }
                if (SmProviderUtils.isChinaPolicy()) {
                    resetFreezerExtras(db);
                }
            }
        }

        if (oldVersion <= 208) {
            // Also refills excluded_app after the version-24 step emptied it.
            seedExcludeLists(context); // Refresh excluded list in database
        }

        SmProviderUtils.syncSmModeProperty(context);

        if (isAppOptTargetAdded) {
            SmProviderUtils.sendBroadcastExtra(context, "MARS_REQUEST_PKG_INFO", "MARS_EXTRA", "update");
        }
    }

    /**
     * Adds each column only when it is missing. Adding isAppOptTarget raises the static flag that
     * onUpgrade checks.
     */
    private void addAppFreezerColumns(SQLiteDatabase db) {
        addColumnIfMissing(db, "packageType", " INTEGER DEFAULT 0 ;");
        addColumnIfMissing(db, "autoRun", " INTEGER DEFAULT 0 ;");
        addColumnIfMissing(db, "isAppOptTarget", " INTEGER DEFAULT 0 ;");
    }

    /**
     * Passing false does nothing. Passing true sets isAppOptTarget to 1 on every AppFreezer row
     * through the database field, which must already be assigned.
     */
    private void setAppOptTarget(boolean isTarget) {
        if (isTarget) {
            String args[] = {String.valueOf(1)};
            String query = " UPDATE AppFreezer SET " +
                    "isAppOptTarget =? ;";
            database.execSQL(query, args);
        }
    }

    private void addColumnIfMissing(SQLiteDatabase db, String column, String query) {
        boolean columnExists = false;

        Cursor cursor = db.rawQuery("PRAGMA table_info(AppFreezer)", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                if (column.equals(name)) {
                    columnExists = true;
                    break;
                }
            }
            cursor.close();
        }

        if (!columnExists) {
            if ("isAppOptTarget".equals(column)) {
                setAppOptTargetAdded(true);
            }
            db.execSQL("ALTER TABLE AppFreezer ADD " + column + query);
        }
    }

    private void setAppOptTargetAdded(boolean isAdded) {
        appOptTargetAdded = isAdded;
    }

    private boolean isAppOptTargetAdded() {
        return appOptTargetAdded;
    }

    /**
     * Matches on package name and exclude_type only, so a row of any exclude_category counts. The
     * table name is a parameter, so any table with those two columns works.
     */
    public boolean isExcluded(String table, String packageName, int excludeType) {
        boolean toReturn = false;
        String selection = String.format("%s=? AND %s=?", "package_name", "exclude_type");
        String[] selectionArg = {packageName, Integer.toString(excludeType)};
        Cursor cursor = database.query(table, new String[]{"package_name"}, selection, selectionArg, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                Log.secV("SmartManager/SmDatabaseHelper", packageName + " is in exclude list ");
                toReturn = true;
            }
            cursor.close();
        }
        return toReturn;
    }

    /**
     * Null or empty names are skipped, and each remaining name costs one lookup before its insert.
     */
    private void addSystemExclude(String packageName, int excludeType) {
        if (packageName != null && !packageName.isEmpty()) {
            if (!isExcluded("excluded_app", packageName, excludeType)) {
                Log.secV("SmartManager/SmDatabaseHelper", "Adding system exclude app " + packageName + " for type " + excludeType);
                insertExcludedApp(packageName, 2, excludeType);
            }
        }
    }

    /**
     * The insert result, which is -1 on failure, is only logged, so a failed insert does not stop
     * the sync.
     */
    private void insertExcludedApp(String packageName, int category, int type) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("exclude_category", category);
        values.put("exclude_type", type);
        long ret = database.insert("excluded_app", null, values);
        Log.secV("SmartManager/SmDatabaseHelper", "Adding " + packageName + ". insert result " + ret);
    }

    /**
     * Complements the add step: it deletes every category-2 row of this type whose package is
     * absent from the array. An empty array therefore removes all such rows. For example, with the
     * array {a} and stored {a, b, c}, rows b and c are deleted.
     */
    private void removeStaleExcludes(String[] excludes, int type) {
        String[] queryParams = {String.valueOf(2), String.valueOf(type)};
        List<String> freshList = new ArrayList<String>();
        for (String packageName : excludes) {
            freshList.add(packageName);
        }
        List<String> toBeRemoved = new ArrayList<String>();
        Cursor cursor = database.rawQuery(excludedAppQuery, queryParams);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(0);
                if (!freshList.contains(packageName)) {
                    toBeRemoved.add(packageName);
                }
            }
            cursor.close();
        }
        if (toBeRemoved != null && toBeRemoved.size() > 0) {
            StringBuilder builder = buildInClause(toBeRemoved);
            // Category and type are written into the SQL as quoted literals, while the package
            // names are bound through the IN placeholders.
            String sql = "DELETE FROM excluded_app WHERE exclude_category='" + String.valueOf(2) + "' AND exclude_type='" + String.valueOf(type) + "' AND package_name" + builder.toString();
            database.execSQL(sql, toBeRemoved.toArray());
        }
    }

    /**
     * Emits one placeholder per element and trims the final comma. For example, three names give "
     * IN (?,?,?)". The list must not be empty.
     */
    private StringBuilder buildInClause(List<String> appList) {
        StringBuilder builder = new StringBuilder();
        builder.append(" IN (");
        int size = appList.size();
        for (int i = 0; i < size; i++) {
            builder.append('?');
            builder.append(',');
        }
        builder.setLength(builder.length() - 1);
        builder.append(')');
        return builder;
    }

    /**
     * Drops any existing table first, so calling this on a populated database erases its excluded
     * entries.
     */
    private void createExcludedAppTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS excluded_app");
        String sql = "create table excluded_app (" +
                "_id integer primary key autoincrement, ";
        sql += ("package_name text, ");
        sql += ("exclude_category integer, ");
        sql += ("exclude_type integer);");
        db.execSQL(sql);
    }

    /**
     * Turns back the extras value of 9 that resetFreezeState writes, setting it to 0.
     */
    private void resetFreezerExtras(SQLiteDatabase db) {
        String query = " UPDATE AppFreezer SET " +
                "extras=0 " +
                "WHERE extras=9;";
        db.execSQL(query);
    }

    // Crash info
    private void createCrashInfoTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS crash_info");

        String sql = "CREATE TABLE crash_info ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + "package_name TEXT NOT NULL" + ", "
                + "crash_type INTEGER NOT NULL DEFAULT 0" + ", "
                + "crash_time INTEGER" + ", "
                + "crash_stopped INTEGER NOT NULL DEFAULT 0"
                + " );";
        db.execSQL(sql);
    }

    private void createCrashInfoSummaryTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS crash_info_summary");

        String sql = "CREATE TABLE crash_info_summary ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + "package_name_touched TEXT NOT NULL" + ", "
                + "user_touched_cnt INTEGER NOT NULL DEFAULT 0"
                + " ); ";
        db.execSQL(sql);
    }

    private void createAppFreezerTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS AppFreezer");

        // Holds the full current column set. Older databases reach the same names through
        // addColumnIfMissing and migrateAppFreezer.
        String sql = "CREATE TABLE AppFreezer ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + "package_name TEXT NOT NULL" + ", "
                + "isDefaultFreezed INTEGER" + ", "
                + "isSMFreezed INTEGER" + ", "
                + "isUserForceStopped INTEGER" + ", "
                + "lastUsedTime LONG" + ", "
                + "versionMgmt TEXT" + ", "
                + "extras TEXT" + ", "
                + "resetTime TEXT" + ", "
                + "notifiedCount INTEGER DEFAULT 0" + ", "
                + "readCount INTEGER DEFAULT 0" + ", "
                + "userChanged INTEGER DEFAULT 0" + ", "
                + "packageType INTEGER DEFAULT 0" + ", "
                + "autoRun INTEGER DEFAULT 0" + ", "
                + "isAppOptTarget INTEGER DEFAULT 0"
                + " ); ";

        db.execSQL(sql);
    }

    private void createAppFreezerWhiteListTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS AppFreezerWhiteList");

        String sql = "CREATE TABLE AppFreezerWhiteList ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + "package_name TEXT NOT NULL" + ", "
                + "extras_0 TEXT" + ", "
                + "extras_1 TEXT" + ", "
                + "extras_2 TEXT" + ", "
                + "extras_3 TEXT" + ", "
                + "extras_4 TEXT"
                + " ); ";

        db.execSQL(sql);
    }

    private void createSettingsTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS settings");

        String sql = "CREATE TABLE settings ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + "key TEXT NOT NULL" + ", "
                + "value TEXT NOT NULL"
                + " ); ";

        db.execSQL(sql);
    }

    private void createNotificationSummaryTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS notification_summary");

        String sql = "CREATE TABLE notification_summary ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + "package_name TEXT NOT NULL" + ", "
                + "dismiss_cnt INTEGER" + ", "
                + "threshold_cnt INTEGER" + ", "
                + "notification_type INTEGER" + ", "
                + "last_time_notified INTEGER"
                + " ); ";

        db.execSQL(sql);
    }

    private void createPowerConsumingTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS power_consuming_package");

        String sql = "CREATE TABLE power_consuming_package ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + "time LONG" + ", "
                + "package_name TEXT NOT NULL" + ", "
                + "battery DOUBLE" + ", "
                + "noti_time LONG" + ", "
                + "read INTEGER DEFAULT 0" + ", "
                + "stopped INTEGER NOT NULL DEFAULT 0"
                + " ); ";

        db.execSQL(sql);
    }

    private void createUltraDataSavingsTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS ultra_data_savings_package");

        String sql = "CREATE TABLE ultra_data_savings_package ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + "start_time LONG" + ", "
                + "end_time LONG" + ", "
                + "bg_data_consumed LONG NOT NULL DEFAULT 0"
                + " ); ";

        db.execSQL(sql);
    }

    /**
     * If neither threshold key exists, both defaults are inserted and observers are notified.
     * Otherwise each stored value is compared with "2.0" and "20.0" and updated when it differs.
     * If only one key exists, the other compares as "" and its UPDATE matches no row, so the
     * missing key is not inserted, although observers are still notified.
     */
    private void updateBatteryThresholds(SQLiteDatabase db) {
        String ONE_HOUR_BATTERY_THRESHOLD = "one_hr_battery_threshold";
        String ONE_DAY_BATTERY_THRESHOLD = "one_day_battery_threshold";
        boolean updated = false;

        String args[] = {ONE_HOUR_BATTERY_THRESHOLD, ONE_DAY_BATTERY_THRESHOLD};
        String query = " SELECT key,value" +
                " FROM settings WHERE " +
                "key IN (?,?);";
        Cursor cursor = db.rawQuery(query, args);
        String key1Value = "";
        String key2Value = "";
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                // no value
                insertDefaultSettings(db);
                notifySettingsChanged();
                cursor.close();
                return;
            }

            while (cursor.moveToNext()) {
                String key = cursor.getString(0);
                if (ONE_HOUR_BATTERY_THRESHOLD.equals(key)) {
                    key1Value = cursor.getString(1);
                } else if (ONE_DAY_BATTERY_THRESHOLD.equals(key)) {
                    key2Value = cursor.getString(1);
                }
            }

            if (!"2.0".equals(key1Value)) {
                updated = true;
                updateSetting("2.0", ONE_HOUR_BATTERY_THRESHOLD);
            }
            if (!"20.0".equals(key2Value)) {
                updated = true;
                updateSetting("20.0", ONE_DAY_BATTERY_THRESHOLD);
            }
            cursor.close();
            if (updated) {
                notifySettingsChanged();
            }
        }
    }

    /**
     * A missing key gets the default inserted. An existing key is overwritten with the default
     * only when isCreation is false, so values imported during onCreate survive.
     */
    private void initSpcmLockingTime(SQLiteDatabase db, boolean isCreation) {
        String args[] = {"spcm_locking_time"};
        String query = " SELECT key,value" +
                " FROM settings WHERE " +
                "key IN (?);";
        Cursor cursor = db.rawQuery(query, args);

        // The default depends on isChinaPolicy: "168" under China policy, otherwise "72".
        String defaultLockingTime = defaultSpcmLockingTime();

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                // no value
                insertSetting(db, "spcm_locking_time", defaultLockingTime);
                Log.secI("SmartManager/SmDatabaseHelper", "insert " +
                        "spcm_locking_time" + " value : " + defaultLockingTime);
            } else {
                if (!isCreation) {
                    updateSetting(defaultLockingTime, "spcm_locking_time");
                    Log.secI("SmartManager/SmDatabaseHelper", "update " +
                            "spcm_locking_time" + " value : " + defaultLockingTime);
                }
            }
            cursor.close();
        }
    }

    private String defaultSpcmLockingTime() {
        return SmProviderUtils.isChinaPolicy() ?
                "168" :
                "72";
    }

    /**
     * This follows the same insert-or-overwrite rule as initSpcmLockingTime. The default falls
     * back to 1 when the integer resource cannot be found.
     */
    private void initSpcmSwitch(SQLiteDatabase db, boolean isCreation) {
        String args[] = {"spcm_switch"};
        String query = " SELECT key,value" +
                " FROM settings WHERE " +
                "key IN (?);";
        Cursor cursor = db.rawQuery(query, args);

        int defaultInt = 1;
        try {
            defaultInt = context.getResources().getInteger(R.integer.spcm_default_switch_value);
        } catch (Resources.NotFoundException e) {
            Log.secE("SmartManager/SmDatabaseHelper", " Resource NotFoundException ");
        }
        String defaultValue = String.valueOf(defaultInt);

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                // no value
                insertSetting(db, "spcm_switch", defaultValue);
                Log.secI("SmartManager/SmDatabaseHelper", "insert spcm default switch value : " + defaultValue);
            } else {
                if (!isCreation) {
                    updateSetting(defaultValue, "spcm_switch");
                    Log.secI("SmartManager/SmDatabaseHelper", "update spcm default switch value : " + defaultValue);
                }
            }
            cursor.close();
        }
    }

    /**
     * Passes a null observer and syncToNetwork false, notifying only on the battery policy URI.
     */
    private void notifySettingsChanged() {
        context.getContentResolver()
                .notifyChange(DatabaseContract.SettingsColumns.BATTERY_POLICY_URI, null, false);
    }

    /**
     * The arguments are bound in value-then-key order to match the placeholders. Every row with
     * that key is updated, since nothing in the settings schema makes key unique.
     */
    private void updateSetting(String value, String key) {
        String args[] = {value, key};
        String query = " UPDATE settings SET " +
                "value =? WHERE " +
                "key=? ;";
        database.execSQL(query, args);
    }

    /**
     * Inserts both rows without checking for existing ones; updateBatteryThresholds calls it only
     * after finding neither key.
     */
    private void insertDefaultSettings(SQLiteDatabase db) {
        String[] key1 = {"one_hr_battery_threshold", "2.0"};
        String[] key2 = {"one_day_battery_threshold", "20.0"};
        String queryKey1 = " INSERT INTO settings" +
                " (key,value)" + " VALUES (?,?);";
        String queryKey2 = " INSERT INTO settings" +
                " (key,value)" + " VALUES (?,?);";

        db.execSQL(queryKey1, key1);
        db.execSQL(queryKey2, key2);
    }

    private void insertSetting(SQLiteDatabase db, String key, String value) {
        String arg[] = {key, value};
        String queryInit = " INSERT INTO settings" +
                " (key,value)" + " VALUES (?,?);";
        db.execSQL(queryInit, arg);
    }

    /**
     * Exceptions are caught and printed so that a config install failure does not abort table
     * creation or an upgrade.
     */
    private void installLpnetConfig() {
        try {
            SmProviderUtils.installLpnetConfig(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions are caught and printed so that the rest of the create, upgrade or downgrade still
     * runs.
     */
    private void deleteForceEnableFile(SQLiteDatabase db) {
        try {
            SmProviderUtils.deleteForceEnableFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes through the database field, so it must run after that field is assigned and the
     * tables exist. If the legacy database opens at version 25 or below, it is closed and nothing
     * is imported. Otherwise settings and excluded apps are always imported, AppFreezer rows only
     * outside China policy, and ultra data savings only from version 42. For example, a version-30
     * legacy database under China policy contributes only settings and excluded apps. The return
     * value is the legacy helper's own report.
     */
    private boolean migrateLegacyData() {
        boolean isAppFreezerUpdated = false;

        long start = System.currentTimeMillis();
        Log.secD("SmartManager/SmDatabaseHelper", " Migration Start !!! ");
        LegacyDatabaseHelper legacyDBHelper = LegacyDatabaseHelper.getInstance();
        if (legacyDBHelper.open()) {
            int oldVersion = legacyDBHelper.getVersion();
            if (oldVersion <= 25) {
                Log.secD("SmartManager/SmDatabaseHelper", " Skip Migration - legacy db is too old :  " + oldVersion);
                legacyDBHelper.close();
                return isAppFreezerUpdated;
            }

            if (!SmProviderUtils.isChinaPolicy()) {
                legacyDBHelper.migrateAppFreezer(database);
            }

            legacyDBHelper.migrateSettings(database);
            legacyDBHelper.migrateExcludedApps(database);

            if (oldVersion >= 42) {
                Log.secD("SmartManager/SmDatabaseHelper", " UDS migration : " + oldVersion);
                legacyDBHelper.migrateUltraDataSavings(database);
            }

            isAppFreezerUpdated = legacyDBHelper.isAppFreezerUpdated();

            legacyDBHelper.close();
        }
        Log.secD("SmartManager/SmDatabaseHelper", " Migration End !!! : " + (System.currentTimeMillis() - start) + " millis");
        Log.secD("SmartManager/SmDatabaseHelper", " Is legacy AppFreezer Data imported ? : " + isAppFreezerUpdated);
        return isAppFreezerUpdated;
    }
}
