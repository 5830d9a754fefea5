/*
 * Drives SmProvider through the content resolver and checks the rules each URI keeps. Category-2
 * exclude rows can be reached only through the forced path. Crash records are stored only for
 * downloaded, non-excluded apps and counted over a window of days. ignore_notify suppresses change
 * notifications. AppFreezer resolves targets, extras and counters, with China-policy variants.
 * Rogue-app lists and the sm_mode switch are covered too. Packages are registered through
 * AppTestCase.installPackage, and system properties are set before the calls that should see China
 * policy.
 */
package com.samsung.android.sm.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

public class SmProviderTest extends AppTestCase {
    private static final Uri EXCLUDED = DatabaseContract.ExcludedAppColumns.EXCLUDED_APP_URI;
    /**
     * The forced path accepts and changes category-2 (system) rows, which the plain excluded_app
     * path refuses or skips.
     */
    private static final Uri FORCED = Uri.withAppendedPath(EXCLUDED, "forced");
    private static final Uri CRASH = Uri.withAppendedPath(DatabaseContract.CONTENT_URI, "crash_info");
    private static final Uri APP_FREEZER = DatabaseContract.AppFreezerColumns.APP_FREEZER_URI;
    private static final Uri POWER = Uri.withAppendedPath(DatabaseContract.CONTENT_URI, "power_consuming_package");
    /**
     * Rogue apps are listed combined at this path, or split by its /crash and /battery sub-paths.
     */
    private static final Uri ROGUE = Uri.withAppendedPath(DatabaseContract.CONTENT_URI, "path_rogue_apps");

    @Test
    public void excludeListKeepsSystemRowsBehindTheForcedPath() {
        Uri user = resolver.insert(EXCLUDED, values("package_name", "com.example.a", "exclude_category", 1, "exclude_type", 3));
        assertNotNull(user);
        try {
            // The provider's IllegalArgumentException reaches the client, so the test fails if no
            // exception arrives.
            resolver.insert(EXCLUDED, values("package_name", "com.example.b", "exclude_category", 2, "exclude_type", 3));
            fail("category 2 must be refused through excluded_app");
        } catch (IllegalArgumentException expected) {
        }
        long systemId = ContentUris.parseId(resolver.insert(FORCED,
                values("package_name", "com.example.b", "exclude_category", 2, "exclude_type", 3)));
        // Inserting the same user row again must not add a duplicate, so the count stays 1.
        resolver.insert(EXCLUDED, values("package_name", "com.example.a", "exclude_category", 1, "exclude_type", 3));
        assertEquals(1, count(EXCLUDED, "package_name=?", "com.example.a"));

        ContentValues retype = values("exclude_category", 1, "exclude_type", 5);
        // The selection names both packages, yet only the category-1 row a is changed; the system
        // row b is skipped.
        assertEquals(1, resolver.update(EXCLUDED, retype, "package_name IN (?,?)", args("com.example.a", "com.example.b")));
        // Even addressed by its id, the system row cannot be updated or deleted through the plain
        // path.
        assertEquals(0, resolver.update(ContentUris.withAppendedId(EXCLUDED, systemId), retype, null, null));
        assertEquals(0, resolver.delete(ContentUris.withAppendedId(EXCLUDED, systemId), null, null));
        assertEquals("5", column(EXCLUDED, "exclude_type", "package_name=?", "com.example.a"));
        assertEquals(1, resolver.update(user, values("exclude_type", 6), null, null));
        assertEquals("6", column(EXCLUDED, "exclude_type", "package_name=?", "com.example.a"));
        assertEquals("3", column(EXCLUDED, "exclude_type", "package_name=?", "com.example.b"));
        // The forced path reaches the system row that the plain path left untouched.
        assertEquals(1, resolver.update(FORCED, values("exclude_type", 4), "_id=?", args(String.valueOf(systemId))));
        assertEquals(1, resolver.delete(EXCLUDED, "package_name IN (?,?)", args("com.example.a", "com.example.b")));
        assertEquals(1, resolver.delete(FORCED, "package_name=?", args("com.example.b")));

        assertEquals(2, resolver.bulkInsert(FORCED, new ContentValues[]{
                values("package_name", "com.example.c", "exclude_category", 2, "exclude_type", 1),
                values("package_name", "com.example.d", "exclude_category", 2, "exclude_type", 1)}));
        // a and b were deleted above, so only the two bulk-inserted rows remain among com.example
        // packages.
        assertEquals("com.example.c,com.example.d", column(EXCLUDED, "package_name", "package_name LIKE 'com.example.%'"));
    }

    @Test
    public void crashRecordsAreKeptForDownloadedAppsOnlyAndCountedByDays() {
        installPackage("com.example.game", 0);
        installPackage("com.example.chat", 0);
        installPackage("com.example.preloaded", ApplicationInfo.FLAG_SYSTEM);
        installPackage("com.example.updated", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        installPackage("system", 0);
        installPackage("com.sec.android.app.launcher", 0);
        installPackage("com.example.heavy", 0);
        resolver.insert(FORCED, values("package_name", "com.example.heavy", "exclude_category", 2, "exclude_type", 3));

        long before = System.currentTimeMillis();
        // No crash_time is passed; the provider stamps the current time, which must fall between
        // before and now.
        Uri stored = resolver.insert(CRASH, values("package_name", "com.example.game", "crash_type", 1));
        assertNotNull(stored);
        long crashTime = Long.parseLong(column(CRASH, "crash_time", "_id=?", stored.getLastPathSegment()));
        assertTrue(crashTime >= before && crashTime <= System.currentTimeMillis());
        // Each insert returns null: preinstalled, updated system app, "system", the launcher, a
        // package excluded with type 3 and a package not installed.
        for (String dropped : new String[]{"com.example.preloaded", "com.example.updated", "system",
                "com.sec.android.app.launcher", "com.example.heavy", "com.example.gone"}) {
            assertNull(dropped, resolver.insert(CRASH, values("package_name", dropped, "crash_type", 1)));
        }

        resolver.insert(CRASH, values("package_name", "com.example.game", "crash_type", 1));
        resolver.insert(CRASH, values("package_name", "com.example.chat", "crash_type", 1));
        resolver.insert(Uri.withAppendedPath(DatabaseContract.CONTENT_URI, "crash_info_summary"),
                values("package_name_touched", "com.example.game", "user_touched_cnt", 4));
        // crash_info/7 groups crashes per package: game has 2 and chat 1, with user_touched_cnt
        // taken from crash_info_summary, or 0 when it has no row.
        Cursor counts = resolver.query(Uri.withAppendedPath(CRASH, "7"), new String[]{"package_name", "crash_count", "user_touched_cnt"},
                null, null, "package_name");
        assertEquals(2, counts.getCount());
        counts.moveToFirst();
        assertEquals("com.example.chat", counts.getString(0));
        assertEquals(1, counts.getInt(1));
        assertEquals(0, counts.getInt(2));
        counts.moveToNext();
        assertEquals("com.example.game", counts.getString(0));
        assertEquals(2, counts.getInt(1));
        assertEquals(4, counts.getInt(2));
        counts.close();
        // A threshold of 2 in the path keeps game (2 crashes) and drops chat (1).
        assertEquals("com.example.game", column(Uri.withAppendedPath(CRASH, "7/count/2"), "package_name", null));

        // Moves the first crash 10 days back (86400000 ms a day), so deleting through /7 removes
        // just that row; a repeat finds nothing and returns -1, leaving 2 of the 3 crashes.
        resolver.update(CRASH, values("crash_time", before - 10 * 86400000L), "_id=?", args(stored.getLastPathSegment()));
        assertEquals(1, resolver.delete(Uri.withAppendedPath(CRASH, "7"), null, null));
        assertEquals(-1, resolver.delete(Uri.withAppendedPath(CRASH, "7"), null, null));
        assertEquals(2, count(CRASH, null));
    }

    @Test
    public void plainTablesTakeEveryOperationAndNotifyUnlessToldNot() {
        ShadowContentResolver shadowResolver = shadowOf(resolver);
        Object[][] tables = {
                {"settings", values("key", "k", "value", "v")},
                {"notification_summary", values("package_name", "p", "dismiss_cnt", 1)},
                {"crash_info_summary", values("package_name_touched", "p", "user_touched_cnt", 1)},
                {"AppFreezerWhiteList", values("package_name", "p", "extras_0", "x")},
                {"power_consuming_package", values("package_name", "p", "battery", "1.5")},
                {"ultra_data_savings_package", values("start_time", 1L, "end_time", 2L)}};
        for (Object[] table : tables) {
            Uri uri = Uri.withAppendedPath(DatabaseContract.CONTENT_URI, (String) table[0]);
            ContentValues row = (ContentValues) table[1];
            int rows = count(uri, null);
            // Snapshot of the notified URIs, so the quiet insert can be shown to add none.
            int notified = shadowResolver.getNotifiedUris().size();
            Uri quiet = resolver.insert(uri.buildUpon().appendQueryParameter("ignore_notify", "true").build(), row);
            assertEquals(uri + " notified", notified, shadowResolver.getNotifiedUris().size());
            Uri inserted = resolver.insert(uri, row);
            // The plain insert adds a notification for exactly the table URI, at the next index.
            assertEquals(uri, shadowResolver.getNotifiedUris().get(notified).uri);
            assertEquals(rows + 2, count(uri, null));
            String id = inserted.getLastPathSegment();
            assertEquals(1, resolver.update(uri, row, "_id=?", args(id)));
            assertEquals(1, resolver.delete(uri, "_id=?", args(quiet.getLastPathSegment())));
            // Two inserts and one delete leave a net gain of one row.
            assertEquals(rows + 1, count(uri, null));
        }
        // "false" and "0" read as false; "1" reads as true even when it is not the first
        // parameter.
        assertFalse(SmProvider.getIgnoreNotifyFlag(Uri.parse("content://a/b?ignore_notify=false"), "ignore_notify", false));
        assertFalse(SmProvider.getIgnoreNotifyFlag(Uri.parse("content://a/b?ignore_notify=0"), "ignore_notify", false));
        assertTrue(SmProvider.getIgnoreNotifyFlag(Uri.parse("content://a/b?x=1&ignore_notify=1"), "ignore_notify", false));
    }

    @Test
    public void appFreezerResolvesTargetsExtrasAndCounters() {
        long full = ContentUris.parseId(resolver.insert(APP_FREEZER, values("package_name", "com.example.full", "packageType", 7)));
        resolver.insert(APP_FREEZER, values("package_name", "com.example.partial", "packageType", 22));
        resolver.insert(APP_FREEZER, values("package_name", "com.samsung.android.sm.widget", "packageType", 7));
        // packageType 7 gives a target, 22 does not, and a package under com.samsung.android.sm.
        // is never a target, even with packageType 7.
        assertEquals("1", column(APP_FREEZER, "isAppOptTarget", "package_name=?", "com.example.full"));
        assertEquals("0", column(APP_FREEZER, "isAppOptTarget", "package_name=?", "com.example.partial"));
        assertEquals("0", column(APP_FREEZER, "isAppOptTarget", "package_name=?", "com.samsung.android.sm.widget"));

        // The seeded exclude lists hold com.android.contacts (type 4) and com.android.email (type 8).
        resolver.insert(APP_FREEZER, values("package_name", "com.android.contacts", "extras", "1"));
        resolver.insert(APP_FREEZER, values("package_name", "com.android.email"));
        resolver.insert(APP_FREEZER, values("package_name", "com.samsung.android.gear.watch"));
        // All three end up with extras "9", even contacts, whose insert passed "1".
        assertEquals("9,9,9", column(APP_FREEZER, "extras", "package_name IN (?,?,?)",
                "com.android.contacts", "com.android.email", "com.samsung.android.gear.watch"));
        assertEquals("", column(APP_FREEZER, "extras", "package_name=? AND extras IS NOT NULL", "com.example.full"));
        assertEquals("0", column(APP_FREEZER, "autoRun", "package_name=?", "com.samsung.android.gear.watch"));

        String[] id = {String.valueOf(full)};
        // Counter URIs take the row id in selectionArgs and no values; each call adds one, so two
        // notified calls give 2 and one read call gives 1.
        assertEquals(1, resolver.update(DatabaseContract.AppFreezerColumns.NOTIFIED_COUNT_URI, null, null, id));
        resolver.update(DatabaseContract.AppFreezerColumns.NOTIFIED_COUNT_URI, null, null, id);
        assertEquals(1, resolver.update(DatabaseContract.AppFreezerColumns.READ_COUNT_URI, null, null, id));
        assertEquals("2", column(APP_FREEZER, "notifiedCount", "_id=?", id));
        assertEquals("1", column(APP_FREEZER, "readCount", "_id=?", id));
        // Setting extras to "1" keeps notifiedCount at 2, while setting it to "0" resets it to 0.
        resolver.update(APP_FREEZER, values("extras", "1"), "_id=?", id);
        assertEquals("2", column(APP_FREEZER, "notifiedCount", "_id=?", id));
        resolver.update(APP_FREEZER, values("extras", "0"), "_id=?", id);
        assertEquals("0", column(APP_FREEZER, "notifiedCount", "_id=?", id));
    }

    @Test
    public void appFreezerUnderChinaPolicyForTheOwner() {
        setChinaPolicy();
        // Under China policy the forced rows put spcm on exclude type 4 and listed on type 30.
        resolver.insert(FORCED, values("package_name", "com.example.spcm", "exclude_category", 2, "exclude_type", 4));
        resolver.insert(FORCED, values("package_name", "com.example.listed", "exclude_category", 2, "exclude_type", 30));
        resolver.insert(APP_FREEZER, values("package_name", "com.example.partial", "packageType", 22));
        resolver.insert(APP_FREEZER, values("package_name", "com.example.flagged", "packageType", 0x20000));
        resolver.insert(APP_FREEZER, values("package_name", "com.example.listed", "packageType", 0));
        resolver.insert(APP_FREEZER, values("package_name", "com.example.plain", "packageType", 1));
        resolver.insert(APP_FREEZER, values("package_name", "com.example.spcm"));
        // Under China policy packageType 22 becomes a target, unlike in the default case above.
        assertEquals("1", column(APP_FREEZER, "isAppOptTarget", "package_name=?", "com.example.partial"));
        // autoRun is 1 for the packageType 0x20000 row and for the type-30 listed package, and 0
        // for plain.
        assertEquals("1,1,0", column(APP_FREEZER, "autoRun", "package_name IN (?,?,?)",
                "com.example.flagged", "com.example.listed", "com.example.plain"));
        // Unlike contacts in the default case, a type-4 package gets no extras under China policy.
        assertEquals("", column(APP_FREEZER, "extras", "package_name=? AND extras IS NOT NULL", "com.example.spcm"));
    }

    @Test
    public void resolveAppTypeAndChinaPolicyRules() {
        assertEquals(1, SmProviderUtils.resolveAppType(7, "com.example.a"));
        assertEquals(1, SmProviderUtils.resolveAppType(23, "com.example.a"));
        assertEquals(0, SmProviderUtils.resolveAppType(22, "com.example.a"));
        assertEquals(0, SmProviderUtils.resolveAppType(7, "com.samsung.android.sm.x"));
        assertFalse(SmProviderUtils.isChinaPolicy());
        // Country "China" with the lower-case sales code "pap" still gives no China policy, so the
        // code comparison is case-sensitive.
        SystemProperties.set("ro.csc.country_code", "China");
        SystemProperties.set("ro.csc.sales_code", "pap");
        assertFalse(SmProviderUtils.isChinaPolicy());
        SystemProperties.set("ro.csc.sales_code", "PAP");
        assertTrue(SmProviderUtils.isChinaOwner());
        // As China owner, packageType 22 resolves to 1, while 6 still resolves to 0.
        assertEquals(1, SmProviderUtils.resolveAppType(22, "com.example.a"));
        assertEquals(0, SmProviderUtils.resolveAppType(6, "com.example.a"));
    }

    @Test
    public void rogueAppsListHeavyCrashersAndUnstoppedPowerConsumers() {
        installPackage("com.example.crashy", 0);
        installPackage("com.example.rare", 0);
        // Ten crashes for crashy and one for rare, so only crashy reaches the crash list below.
        for (int i = 0; i < 10; i++) {
            resolver.insert(CRASH, values("package_name", "com.example.crashy", "crash_type", 1));
        }
        resolver.insert(CRASH, values("package_name", "com.example.rare", "crash_type", 1));
        for (String pkg : new String[]{"com.example.hungry", "com.example.rare", "com.example.frozen", "com.example.excluded"}) {
            resolver.insert(POWER, values("package_name", pkg, "battery", "3.5", "stopped", 0));
        }
        resolver.insert(POWER, values("package_name", "com.example.stopped", "battery", "3.5", "stopped", 1));
        resolver.insert(APP_FREEZER, values("package_name", "com.example.frozen", "isSMFreezed", 1));
        resolver.insert(FORCED, values("package_name", "com.example.excluded", "exclude_category", 2, "exclude_type", 1));

        assertEquals("com.example.crashy", column(Uri.withAppendedPath(ROGUE, "crash"), "package_name", null));
        // frozen (isSMFreezed 1), excluded (a category-2 row) and stopped (stopped 1) are kept out
        // of the battery list.
        assertEquals("com.example.hungry,com.example.rare",
                column(Uri.withAppendedPath(ROGUE, "battery"), "package_name", null));
        Cursor rogue = resolver.query(ROGUE, new String[]{"package_name", "crash_count", "battery"}, null, null, "package_name");
        // The combined list holds crashy (10 crashes) and hungry (battery 3.5, crash_count 0);
        // rare is absent, though it appears in the battery list.
        assertEquals(2, rogue.getCount());
        rogue.moveToFirst();
        assertEquals("com.example.crashy", rogue.getString(0));
        assertEquals(10, rogue.getInt(1));
        rogue.moveToNext();
        assertEquals("com.example.hungry", rogue.getString(0));
        assertEquals(0, rogue.getInt(1));
        assertEquals(3.5, rogue.getDouble(2), 0.001);
        rogue.close();
    }

    @Test
    public void smModeFollowsTheDashboardOfTheSystemApp() {
        Uri smMode = Uri.withAppendedPath(DatabaseContract.CONTENT_URI, "sm_mode_in_setting");
        // Opens the provider before the system app and its dashboard are installed.
        count(DatabaseContract.SettingsColumns.SETTINGS_URI, null);
        installSmAppWithDashboard();

        // The first update returns 1 and sets persist.sys.sm_mode to "1"; a repeat returns 0;
        // under China policy the update returns 1 and sets it to "0".
        assertEquals(1, resolver.update(smMode, new ContentValues(), null, null));
        assertEquals("1", SystemProperties.get("persist.sys.sm_mode"));
        assertEquals(0, resolver.update(smMode, new ContentValues(), null, null));
        setChinaPolicy();
        assertEquals(1, resolver.update(smMode, new ContentValues(), null, null));
        assertEquals("0", SystemProperties.get("persist.sys.sm_mode"));
    }
}
