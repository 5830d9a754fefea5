/*
 * Tests how sm.db is created, imported, upgraded and downgraded, seen through the content
 * provider. Each test opens the provider with one settings query. Before that, a test may write an
 * older-version file at the app's database path or at a fixed legacy path. After it, the test
 * checks the tables, seeded exclude rows, settings, the MARS_EXTRA of the package-info request
 * broadcast and the queued exclude-list sync. databaseFile builds the older files.
 * withLegacyDatabase, topmostMissing and deleteUpTo place the legacy file and remove it again,
 * together with any folders the test had to create.
 */
package com.samsung.android.sm.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.samsung.android.sm.database.excludelist.ExcludeListUpdateService;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

public class SmDatabaseHelperTest extends AppTestCase {
    private static final Uri EXCLUDED = DatabaseContract.ExcludedAppColumns.EXCLUDED_APP_URI;
    private static final Uri SETTINGS = DatabaseContract.SettingsColumns.SETTINGS_URI;
    private static final Uri APP_FREEZER = DatabaseContract.AppFreezerColumns.APP_FREEZER_URI;
    /**
     * An absolute path outside Robolectric's database folder; the tests create it and must remove
     * it themselves.
     */
    private static final String LEGACY_PATH = "/data/data/com.samsung.android.sm/databases/sm.db";
    /**
     * Schemas as older releases wrote them; the tests combine them to build files of a chosen
     * version.
     */
    private static final String EXCLUDED_TABLE = "CREATE TABLE excluded_app (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "package_name TEXT, exclude_category INTEGER, exclude_type INTEGER)";
    private static final String SETTINGS_TABLE = "CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "key TEXT NOT NULL, value TEXT NOT NULL)";
    /**
     * Three CREATE statements joined by semicolons; databaseFile splits them apart because execSQL
     * runs a single statement.
     */
    private static final String SUMMARY_TABLES = "CREATE TABLE crash_info_summary (_id INTEGER PRIMARY KEY, "
            + "package_name_touched TEXT NOT NULL, user_touched_cnt INTEGER NOT NULL DEFAULT 0);"
            + "CREATE TABLE notification_summary (_id INTEGER PRIMARY KEY, package_name TEXT NOT NULL, "
            + "dismiss_cnt INTEGER, threshold_cnt INTEGER, notification_type INTEGER, last_time_notified INTEGER);"
            + "CREATE TABLE power_consuming_package (_id INTEGER PRIMARY KEY, time LONG, package_name TEXT NOT NULL, "
            + "battery DOUBLE, noti_time LONG, read INTEGER DEFAULT 0, stopped INTEGER NOT NULL DEFAULT 0)";
    /**
     * Left without its closing parenthesis: each caller appends the later columns of its version,
     * or just ")" for version 22.
     */
    private static final String APP_FREEZER_V22 = "CREATE TABLE AppFreezer (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "package_name TEXT NOT NULL, isDefaultFreezed INTEGER, isSMFreezed INTEGER, isUserForceStopped INTEGER, "
            + "lastUsedTime LONG, extras TEXT";
    private static final String UDS_TABLE = "CREATE TABLE ultra_data_savings_package (_id INTEGER PRIMARY KEY, "
            + "start_time LONG, end_time LONG, bg_data_consumed LONG NOT NULL DEFAULT 0)";

    /** Writes a database file of an older version, as an earlier release left it. */
    private void databaseFile(File file, int version, String... statements) {
        // The legacy path's folders may not exist yet, and the database open needs its parent
        // folder in place.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : statements) {
            // A plain split, so no statement given here may hold a semicolon inside a string
            // literal.
            for (String sql : statement.split(";")) {
                db.execSQL(sql);
            }
        }
        db.setVersion(version);
        db.close();
    }

    private File smDb() {
        return app.getDatabasePath("sm.db");
    }

    /**
     * Any settings query makes the host create SmProvider and open sm.db; the returned count is
     * discarded.
     */
    private void openProvider() {
        count(SETTINGS, null);
    }

    /** MARS_EXTRA of the package-info request broadcast, or null when none was sent. */
    private String packageInfoRequest() {
        // Scans every broadcast sent so far and keeps the last matching one, so a later request
        // overrides an earlier one.
        String extra = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("MARS_REQUEST_PKG_INFO".equals(intent.getAction())) {
                extra = intent.getStringExtra("MARS_EXTRA");
            }
        }
        return extra;
    }

    private String setting(String key) {
        return column(SETTINGS, "value", "key=?", key);
    }

    /**
     * Distinct exclude_type values of category-2 rows, sorted by the TreeSet and formatted like
     * "[1, 2]"; "[]" when there are none.
     */
    private String excludedTypes() {
        Cursor cursor = resolver.query(EXCLUDED, new String[]{"exclude_type"}, "exclude_category=2", null, null);
        Set<Integer> types = new TreeSet<>();
        while (cursor.moveToNext()) {
            types.add(cursor.getInt(0));
        }
        cursor.close();
        return types.toString();
    }

    @Test
    public void creationBuildsTablesSeedsListsAndSettingsAndStartsTheSync() {
        openProvider();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(smDb().getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Counts nine table names in sqlite_master; a result of 9 means every one of them was
        // created.
        Cursor tables = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name IN ('excluded_app',"
                + "'crash_info','crash_info_summary','notification_summary','settings','AppFreezer','AppFreezerWhiteList',"
                + "'power_consuming_package','ultra_data_savings_package')", null);
        tables.moveToFirst();
        assertEquals(9, tables.getInt(0));
        tables.close();
        db.close();

        assertEquals("[1, 2, 3, 4, 6, 7, 8, 20]", excludedTypes());
        assertEquals("com.android.phone,com.android.systemui", column(EXCLUDED, "package_name", "exclude_type=1"));
        assertEquals("2.0", setting("one_hr_battery_threshold"));
        assertEquals("20.0", setting("one_day_battery_threshold"));
        assertEquals("72", setting("spcm_locking_time"));
        assertEquals("1", setting("spcm_switch"));
        // "create" marks a fresh database; the upgrade and import tests below expect "update"
        // instead.
        assertEquals("create", packageInfoRequest());
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(ExcludeListUpdateService.class.getName(), sync.getComponent().getClassName());
        assertEquals("com.samsung.android.sm.action.UPDATE_EXCLUDE_LIST", sync.getAction());
        // No lpnet folder is written here; the lpnet test below covers the case where /data/misc
        // exists.
        assertFalse(new File("/data/misc/lpnet").exists());
    }

    @Test
    public void creationUnderChinaPolicySeedsAutoRunInsteadOfDisableLists() {
        // The policy is set before the provider opens, because the seeding happens when the
        // provider opens the database.
        setChinaPolicy();
        openProvider();
        // Compared with the default seed, China policy adds type 30 and drops types 4 and 8.
        assertEquals("[1, 2, 3, 6, 7, 20, 30]", excludedTypes());
        assertEquals("168", setting("spcm_locking_time"));
    }

    @Test
    public void creationInstallsTheLpnetConfigWhereDataMiscExists() throws Exception {
        File misc = new File("/data/misc");
        // Records the topmost folder this test creates, or null if /data/misc already existed, so
        // cleanup removes only what the test made.
        File made = misc.exists() ? null : topmostMissing(misc);
        misc.mkdirs();
        try {
            openProvider();
            assertEquals("# lpnet configuration\n",
                    new String(Files.readAllBytes(new File("/data/misc/lpnet/lpnetConfig").toPath())));
        } finally {
            new File("/data/misc/lpnet/lpnetConfig").delete();
            new File("/data/misc/lpnet").delete();
            deleteUpTo(misc, made);
        }
    }

    /** Leaves an older release's database at the legacy path, opens the provider, checks, and removes it. */
    private void withLegacyDatabase(int version, Runnable check, String... statements) {
        File legacy = new File(LEGACY_PATH);
        // Computed before databaseFile creates the folders; afterwards nothing would be missing.
        File made = topmostMissing(legacy.getParentFile());
        try {
            databaseFile(legacy, version, statements);
            openProvider();
            check.run();
        } finally {
            // Runs even when an assertion fails, so no legacy file leaks into later tests.
            deleteUpTo(legacy, made);
        }
    }

    @Test
    public void legacyDatabaseIsImportedAndEmptied() {
        withLegacyDatabase(42, () -> {
            // SQL || joins several columns into one string, so one assertion checks every imported
            // AppFreezer field; readCount 3 and notifiedCount 4 carry over, and isAppOptTarget
            // comes out as 1.
            assertEquals("1,3,4,1", column(APP_FREEZER, "isSMFreezed || ',' || readCount || ',' || notifiedCount || ',' || isAppOptTarget",
                    "package_name=?", "com.example.old"));
            assertEquals("legacy", setting("legacy_key"));
            assertEquals("3", column(EXCLUDED, "exclude_type", "package_name=?", "com.example.user"));
            assertEquals("30", column(Uri.withAppendedPath(DatabaseContract.CONTENT_URI, "ultra_data_savings_package"),
                    "bg_data_consumed", null));
            assertEquals("update", packageInfoRequest());
            // The legacy file stays in place, but each imported table must be left with zero rows.
            SQLiteDatabase old = SQLiteDatabase.openDatabase(LEGACY_PATH, null, SQLiteDatabase.OPEN_READONLY);
            for (String table : new String[]{"AppFreezer", "settings", "excluded_app", "ultra_data_savings_package"}) {
                Cursor rows = old.rawQuery("SELECT * FROM " + table, null);
                assertEquals(table, 0, rows.getCount());
                rows.close();
            }
            old.close();
        }, EXCLUDED_TABLE, SETTINGS_TABLE, UDS_TABLE,
                APP_FREEZER_V22 + ", resetTime TEXT, readCount INTEGER, notifiedCount INTEGER)",
                "INSERT INTO AppFreezer (package_name, isSMFreezed, extras, readCount, notifiedCount) VALUES ('com.example.old', 1, '2', 3, 4)",
                "INSERT INTO settings (key, value) VALUES ('legacy_key', 'legacy')",
                "INSERT INTO excluded_app (package_name, exclude_category, exclude_type) VALUES ('com.example.user', 1, 3)",
                "INSERT INTO ultra_data_savings_package (start_time, end_time, bg_data_consumed) VALUES (10, 20, 30)");
    }

    @Test
    public void legacyDatabaseOfVersion25OrOlderIsSkipped() {
        // At version 25 nothing is imported: legacy_key is absent (column gives "") and the
        // request reads "create".
        withLegacyDatabase(25, () -> {
            assertEquals("", setting("legacy_key"));
            assertEquals("create", packageInfoRequest());
        }, SETTINGS_TABLE, "INSERT INTO settings (key, value) VALUES ('legacy_key', 'legacy')");
    }

    @Test
    public void upgradeFromVersionOneBuildsEveryLaterTable() {
        // Only excluded_app exists at version 1; the upgrade must add every later table and seed
        // the settings and exclude lists.
        databaseFile(smDb(), 1, EXCLUDED_TABLE);
        openProvider();
        assertEquals("2.0", setting("one_hr_battery_threshold"));
        assertEquals("72", setting("spcm_locking_time"));
        assertEquals("[1, 2, 3, 4, 6, 7, 8, 20]", excludedTypes());
        // A count of 0, rather than a failed query, shows that crash_info_summary was created.
        assertEquals(0, count(Uri.withAppendedPath(DatabaseContract.CONTENT_URI, "crash_info_summary"), null));
        assertEquals("update", packageInfoRequest());
    }

    @Test
    public void upgradeFromVersion22MigratesCrashInfoAndAppFreezer() {
        databaseFile(smDb(), 22, EXCLUDED_TABLE, SETTINGS_TABLE, SUMMARY_TABLES, APP_FREEZER_V22 + ")",
                "CREATE TABLE crash_info (_id INTEGER PRIMARY KEY, package_name TEXT NOT NULL, crash_type INTEGER, crash_time INTEGER)",
                "INSERT INTO crash_info (package_name, crash_type, crash_time) VALUES ('com.example.crashy', 1, 1000)",
                "INSERT INTO AppFreezer (package_name, isSMFreezed, extras) VALUES ('com.example.frozen', 1, '2')",
                "INSERT INTO settings (key, value) VALUES ('one_hr_battery_threshold', '5.0')",
                "INSERT INTO settings (key, value) VALUES ('spcm_switch', '0')");
        openProvider();
        // The existing crash row gains crash_stopped with the value 0.
        assertEquals("com.example.crashy,1000,0", column(Uri.withAppendedPath(DatabaseContract.CONTENT_URI, "crash_info"),
                "package_name || ',' || crash_time || ',' || crash_stopped", null));
        assertEquals("1,2,1,0", column(APP_FREEZER, "isSMFreezed || ',' || extras || ',' || isAppOptTarget || ',' || notifiedCount",
                "package_name=?", "com.example.frozen"));
        // The stored 5.0 is replaced by the default 2.0, and spcm_switch goes from 0 to 1;
        // one_day_battery_threshold is not added (column gives "" when no row matches).
        assertEquals("2.0", setting("one_hr_battery_threshold"));
        assertEquals("", setting("one_day_battery_threshold"));
        assertEquals("1", setting("spcm_switch"));
        assertEquals("update", packageInfoRequest());
    }

    @Test
    public void upgradeFromVersion47UnderChinaPolicyAddsColumnsWithoutTargets() {
        setChinaPolicy();
        databaseFile(smDb(), 47, EXCLUDED_TABLE, SETTINGS_TABLE, SUMMARY_TABLES, UDS_TABLE,
                "CREATE TABLE crash_info (_id INTEGER PRIMARY KEY, package_name TEXT NOT NULL, crash_type INTEGER, "
                        + "crash_time INTEGER, crash_stopped INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE AppFreezerWhiteList (_id INTEGER PRIMARY KEY, package_name TEXT NOT NULL)",
                APP_FREEZER_V22 + ", resetTime TEXT, notifiedCount INTEGER, readCount INTEGER DEFAULT 0, userChanged INTEGER DEFAULT 0)",
                "INSERT INTO AppFreezer (package_name, isSMFreezed, extras) VALUES ('com.example.kept', 0, '9')");
        openProvider();
        // The row's stored extras '9' comes out as 0, and packageType, autoRun and isAppOptTarget
        // are all 0.
        assertEquals("0,0,0,0", column(APP_FREEZER, "packageType || ',' || autoRun || ',' || isAppOptTarget || ',' || extras",
                "package_name=?", "com.example.kept"));
        assertEquals("update", packageInfoRequest());
    }

    @Test
    public void upgradeFromVersion200RefreshesOnlyTheSystemExcludeLists() {
        databaseFile(smDb(), 200, EXCLUDED_TABLE, SETTINGS_TABLE, APP_FREEZER_V22 + ")",
                "INSERT INTO excluded_app (package_name, exclude_category, exclude_type) VALUES ('com.example.stale', 2, 1)",
                "INSERT INTO excluded_app (package_name, exclude_category, exclude_type) VALUES ('com.example.user', 1, 1)",
                "INSERT INTO excluded_app (package_name, exclude_category, exclude_type) VALUES ('com.android.phone', 2, 1)");
        openProvider();
        // The stale category-2 row is gone, com.android.phone appears only once, systemui is added
        // and the category-1 user row is kept.
        assertEquals("com.example.user,com.android.phone,com.android.systemui", column(EXCLUDED, "package_name", "exclude_type=1"));
        // An upgrade from version 200 sends no package-info request at all.
        assertNull(packageInfoRequest());
    }

    @Test
    public void downgradeRebuildsEveryTableWithDefaults() {
        // Version 300 is newer than the provider expects: every table is rebuilt, the "future" row
        // disappears and the defaults are seeded again.
        databaseFile(smDb(), 300, SETTINGS_TABLE, "INSERT INTO settings (key, value) VALUES ('future', 'x')");
        openProvider();
        assertEquals("", setting("future"));
        assertEquals("20.0", setting("one_day_battery_threshold"));
        assertEquals("[1, 2, 3, 4, 6, 7, 8, 20]", excludedTypes());
        assertEquals(0, count(APP_FREEZER, null));
        // A rebuild counts as creation, so the request reads "create", not "update".
        assertEquals("create", packageInfoRequest());
    }

    /** The topmost folder on the way to dir that does not exist yet, or null. */
    private static File topmostMissing(File dir) {
        File missing = null;
        // Walks upward while folders are missing. For example, /a/b/c where only /a exists gives
        // /a/b; an existing dir gives null.
        for (File f = dir; f != null && !f.exists(); f = f.getParentFile()) {
            missing = f;
        }
        return missing;
    }

    /** Deletes file and then every folder above it up to and including made, which a test created. */
    private static void deleteUpTo(File file, File made) {
        // With no created folder, only the file and the -journal, -wal and -shm companions SQLite
        // may leave beside it are deleted.
        if (made == null) {
            for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
                new File(file.getPath() + suffix).delete();
            }
            return;
        }
        // For the legacy file with made = /data/data/com.samsung.android.sm: deletes sm.db, then
        // the children of databases, then databases itself, then the package folder, and stops
        // there.
        for (File f = file; f != null; f = f.getParentFile()) {
            File[] rest = f.listFiles();
            if (rest != null) {
                for (File child : rest) {
                    child.delete();
                }
            }
            f.delete();
            if (f.equals(made)) {
                break;
            }
        }
    }
}
