/*
 * Tests the low-power context engine end to end: logs go in through the lowpowercontext content
 * provider, a forced analysis runs on the engine's thread, and the results are read back from
 * result URIs, the data store or the database file. Analysis is enabled only while the
 * dev.ssrm.lpc_ver property is set, which analyze() does before each broadcast. Times are built in
 * the default time zone relative to now, so usage, screen and place logs fall on known calendar
 * days and clock times. The tests cover ingestion, inactive-app scoring, away-from-phone patterns,
 * sleep detection and its outlier rules, place statistics, and the receivers' boot handling.
 */
package com.samsung.android.sm.database.lowpowercontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemProperties;

import com.samsung.android.sm.database.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class LowpowerContextTest extends AppTestCase {
    /**
     * Every log URI shares this base; rows() and the place-stats queries add further paths to it.
     */
    private static final String BASE = "content://com.samsung.android.sm.lowpowercontext/log/";
    private static final Uri USAGE = Uri.parse(BASE + "app/usage");
    private static final Uri SERVICES = Uri.parse(BASE + "service/running");
    private static final Uri NOTIFICATIONS = Uri.parse(BASE + "notification");
    private static final Uri SCREEN = Uri.parse(BASE + "screenstate");
    private static final Uri PLACES = Uri.parse(BASE + "place/id/log");
    private static final Uri SETTINGS_LOG = Uri.parse(BASE + "settings/log");

    /** Local time, the given number of days back, at hour:minute. */
    private static long daysAgoAt(int days, int hour, int minute) {
        // Going back by DAY_OF_MONTH counts calendar days in the default zone, not multiples of 24
        // hours, and then fixes the clock time to the whole minute.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static ContentValues usage(String packageName, long start, long end) {
        // The className matches the launcher activity that installLaunchable registers for the
        // same package.
        return values("packageName", packageName, "className", packageName + ".Main", "startTime", start, "endTime", end, "uploaded", 0);
    }

    private static ContentValues screen(long time, boolean on) {
        return values("time", time, "screenState", on, "userPresent", on, "useKeyGuard", true);
    }

    /** Installs a user app whose activity packageName.Main the launcher shows. */
    private void installLaunchable(String packageName) {
        installPackage(packageName, 0);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private LowPowerDataStore store() {
        LowPowerDataStore store = new LowPowerDataStore();
        // The database manager has to be set before open(); each call gives a new store over the
        // shared manager instance.
        store.setDatabaseManager(LowPowerDataStore.DatabaseManager.getInstance(app));
        store.open();
        return store;
    }

    /** Sends an analysis broadcast with the low-power parts on, and lets the engine's delayed task run. */
    private void analyze(String action) {
        SystemProperties.set("dev.ssrm.lpc_ver", "1");
        broadcast(new Intent(action));
        // The analysis runs as a delayed task, so the virtual clock is moved past the delay before
        // the thread is idled; idling first would leave the task pending.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        idleThread("Analyzer Thread");
    }

    private void analyze() {
        analyze("com.samsung.android.sm.lowpowercontext.START_ANALYSIS_FORCED");
    }

    /** Rows of a provider query, each row's columns joined with commas. */
    private List<String> rows(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Each column is read as a string, so numbers come back as text; "1,3,<time>" is
                // one row with three columns.
                row.append(i == 0 ? "" : ",").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    private int tableRows(String table, String where) {
        // Opens the engine's database file directly and read-only, for tables or columns the
        // provider URIs do not return; where is pasted into the SQL as given.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("lowpowercontext-system-db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + table + " WHERE " + where, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    @Test
    public void ingestionStoresEveryLogThroughTheProvider() {
        long morning = daysAgoAt(1, 9, 0);
        resolver.insert(USAGE, usage("com.example.a", morning, morning + 60000));
        // bulkInsert returns the number of rows stored, 2 here.
        assertEquals(2, resolver.bulkInsert(USAGE, new ContentValues[]{
                usage("com.example.b", morning, morning + 60000), usage("com.example.c", morning, morning + 60000)}));
        resolver.insert(SERVICES, values("packageName", "com.example.a", "capturedTime", morning, "uploaded", 0, "totalPss", 10));
        resolver.bulkInsert(SERVICES, new ContentValues[]{
                values("packageName", "com.example.b", "capturedTime", morning + 5000, "uploaded", 0, "totalPss", 20)});
        resolver.insert(NOTIFICATIONS, values("packageName", "com.example.a", "postedDate", morning, "postedCount", 2L, "clearable", 1));
        resolver.bulkInsert(SCREEN, new ContentValues[]{screen(morning, false), screen(morning + 60000, true)});
        assertEquals(2, resolver.bulkInsert(PLACES, new ContentValues[]{
                values("placeId", 7, "time", morning), values("placeId", 8, "time", morning + 60000)}));
        resolver.insert(SETTINGS_LOG, values("setting_id", "wifi", "time", morning, "value", 1));

        LowPowerDataStore store = store();
        // Three usage rows were stored, one by insert and two by bulk insert, so the store sees
        // all three.
        assertEquals(3, store.getUsageLogs(2).size());
        assertEquals(2, store.getRunningServiceLogs(2).size());
        assertEquals(2L, store.getNotiInfos(2).get(0).getPostedCount().longValue());
        assertEquals(2, store.getScreenStatesBetween(morning - 1, morning + 60001).size());
        assertEquals("wifi", store.getSettingsLogs(2).get(0).getSettingId());
        // service/running/last gives the newest captured time, here the bulk row taken 5 seconds
        // after the first.
        assertEquals(Arrays.asList(String.valueOf(morning + 5000)), rows(Uri.parse(BASE + "service/running/last")));

        // The update is matched by the place id argument, so placeId 7 becomes 9 and keeps its
        // earlier position in the returned logs.
        resolver.update(PLACES, values("placeId", 9), null, args("7"));
        List<LowPowerContextModels.PlaceId> places = store.getPlaceIdLogs(2);
        assertEquals(9, places.get(0).getPlaceId());
        assertEquals(8, places.get(1).getPlaceId());

        // Paths the provider does not match return null from insert and 0 from bulkInsert;
        // querying the usage log throws IllegalArgumentException.
        assertNull(resolver.insert(Uri.parse(BASE + "unknown"), values("packageName", "x")));
        assertEquals(0, resolver.bulkInsert(PLACES.buildUpon().appendPath("x").build(), new ContentValues[]{values("placeId", 1)}));
        try {
            resolver.query(USAGE, null, null, null, null);
            fail("usage logs are written, not read, through the provider");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void analysisScoresInactiveLaunchableAppsAndRecordsItsRun() {
        installLaunchable("com.example.idle");
        installLaunchable("com.example.busy");
        installLaunchable("com.example.quiet");
        // The headless app has service logs but no launcher activity, and it gets no score below.
        installPackage("com.example.headless", 0);
        long now = System.currentTimeMillis();
        List<ContentValues> services = new ArrayList<>();
        for (String pkg : new String[]{"com.example.idle", "com.example.busy", "com.example.headless"}) {
            services.add(values("packageName", pkg, "capturedTime", daysAgoAt(3, 10, 0), "uploaded", 0, "totalPss", 1));
            services.add(values("packageName", pkg, "capturedTime", daysAgoAt(2, 10, 0), "uploaded", 0, "totalPss", 1));
        }
        resolver.bulkInsert(SERVICES, services.toArray(new ContentValues[0]));
        // Busy is used within the last few minutes, idle and quiet two days back, and old fifty
        // days back; old is never installed.
        resolver.bulkInsert(USAGE, new ContentValues[]{
                usage("com.example.idle", daysAgoAt(2, 9, 0), daysAgoAt(2, 9, 10)),
                usage("com.example.busy", now - 240000, now - 180000),
                usage("com.example.busy", now - 120000, now - 60000),
                usage("com.example.quiet", daysAgoAt(2, 9, 0), daysAgoAt(2, 9, 10)),
                usage("com.example.old", daysAgoAt(50, 9, 0), daysAgoAt(50, 9, 10))});
        resolver.bulkInsert(NOTIFICATIONS, new ContentValues[]{
                values("packageName", "com.example.idle", "postedDate", daysAgoAt(3, 9, 0), "postedCount", 1L, "clearable", 0),
                values("packageName", "com.example.idle", "postedDate", daysAgoAt(2, 9, 0), "postedCount", 5L, "clearable", 1),
                values("packageName", "com.example.busy", "postedDate", now - 60000, "postedCount", 1L, "clearable", 0)});

        analyze();

        Cursor stats = resolver.query(LowpowerContextProvider.USAGE_STATS_URI, null, null, null, "packageName");
        // Only idle and busy get a row. Quiet has no running-service logs and headless is not
        // launchable; each scored app was seen running on 2 days.
        assertEquals(2, stats.getCount());
        double twoDays = Math.exp(-2 / 1.0134);
        while (stats.moveToNext()) {
            String pkg = stats.getString(stats.getColumnIndex("packageName"));
            double point = stats.getDouble(stats.getColumnIndex("point"));
            assertEquals(2, stats.getLong(stats.getColumnIndex("running_days")));
            if (pkg.equals("com.example.idle")) {
                // The expected point adds exp(-d / 1.0134) for the service logs 2 and 3 days back,
                // then adds the 2-day term times 5 / 10; busy, used minutes ago, gets exactly 1.0.
                assertEquals(twoDays + Math.exp(-3 / 1.0134) + twoDays / 10 * 5, point, 1e-9);
            } else {
                assertEquals("com.example.busy", pkg);
                assertEquals(1.0, point, 0);
            }
        }
        stats.close();

        long analyzed = store().getLatestAnalysisStartTime();
        assertTrue(analyzed >= now);
        // The analysis also removes the fifty-day-old usage row from the database.
        assertEquals(0, tableRows("usage_log", "package_name='com.example.old'"));
        // A non-forced start right after a run leaves the stored start time unchanged, so no new
        // run is recorded.
        analyze("com.samsung.android.sm.lowpowercontext.START_ANALYSIS");
        assertEquals(analyzed, store().getLatestAnalysisStartTime());
    }

    @Test
    public void awayFromPhonePatternsNeedEnoughAccumulatedDays() {
        Integer[] day = new Integer[1440];
        Arrays.fill(day, 1);
        List<LowPowerContextModels.AfpStats> daily = new ArrayList<>();
        // Days 8, 15, 22, 29, 36 and 43 share yesterday's weekday, but only days 2 and 9 share the
        // weekday of two days back. That day gets no pattern, so it has too few accumulated days.
        for (int days : new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 22, 29, 36, 43}) {
            daily.add(new LowPowerContextModels.AfpStats(new Date(daysAgoAt(days, 0, 0)), 2100, day));
        }
        store().addAwayFromPhoneStats(daily);
        resolver.insert(USAGE, usage("com.example.a", daysAgoAt(1, 9, 0), daysAgoAt(1, 9, 30)));

        analyze();

        int yesterday = LowPowerContextUtil.getDayOfWeekCode(new Date(daysAgoAt(1, 0, 0)));
        int twoDaysAgo = LowPowerContextUtil.getDayOfWeekCode(new Date(daysAgoAt(2, 0, 0)));
        // Rows must exist under the ids 1001 and 1002 as well as under the weekday codes.
        assertTrue(rows(Uri.withAppendedPath(LowpowerContextProvider.AFP_RESULT_URI, "1001")).size() > 0);
        assertTrue(rows(Uri.withAppendedPath(LowpowerContextProvider.AFP_RESULT_URI, "1002")).size() > 0);
        List<String> patterns = rows(Uri.withAppendedPath(LowpowerContextProvider.AFP_RESULT_URI, String.valueOf(yesterday)));
        // Yesterday's 31 used minutes are free on 6 of its 7 days (85%), still above the threshold.
        assertEquals(Arrays.asList(yesterday + ",0,1440,1,99"), patterns);
        assertEquals(0, rows(Uri.withAppendedPath(LowpowerContextProvider.AFP_RESULT_URI, String.valueOf(twoDaysAgo))).size());
    }

    /** Asleep at 23:00 and awake at 07:00, for count mornings from firstDaysAgo back, as off and on times. */
    private static List<Long> usualNights(int firstDaysAgo, int count) {
        List<Long> offOn = new ArrayList<>();
        // Each night adds two times: off at 23:00 the day before the morning, and on at 07:00 that
        // morning. usualNights(1, 2) gives four times, the nights ending yesterday and two days
        // back.
        for (int days = firstDaysAgo; days < firstDaysAgo + count; days++) {
            offOn.add(daysAgoAt(days + 1, 23, 0));
            offOn.add(daysAgoAt(days, 7, 0));
        }
        return offOn;
    }

    /** Screen off at the first time and on again at the second, for each night, sent oldest first as logged. */
    private void nights(List<Long> offOn) {
        List<long[]> pairs = new ArrayList<>();
        for (int i = 0; i < offOn.size(); i += 2) {
            pairs.add(new long[]{offOn.get(i), offOn.get(i + 1)});
        }
        // usualNights lists the newest nights first and callers append extra times at the end, so
        // the pairs are sorted by off time to insert the log in time order.
        pairs.sort((a, b) -> Long.compare(a[0], b[0]));
        List<ContentValues> states = new ArrayList<>();
        for (long[] pair : pairs) {
            states.add(screen(pair[0], false));
            states.add(screen(pair[1], true));
        }
        resolver.bulkInsert(SCREEN, states.toArray(new ContentValues[0]));
    }

    @Test
    public void sleepDetectionGivesWeekdayAndWeekendTimes() {
        // Ten nights end on ten consecutive mornings, so both weekday and weekend results have
        // nights to work from.
        nights(usualNights(1, 10));
        analyze();
        List<String> weekday = rows(Uri.withAppendedPath(LowpowerContextProvider.SLEEP_DETECTION_RESULT_URI, "0"));
        List<String> weekend = rows(Uri.withAppendedPath(LowpowerContextProvider.SLEEP_DETECTION_RESULT_URI, "1"));
        assertEquals(1, weekday.size());
        // Times are in minutes of the day: 23:00 is 23 * 60 = 1380, and the end is stored one unit
        // before the 07:00 wake, 6 * 60 + 59 = 419, shown as 06:59.
        assertTrue(weekday.get(0), weekday.get(0).startsWith("0,1380,419,"));
        assertEquals(1, weekend.size());
        assertTrue(weekend.get(0), weekend.get(0).startsWith("1,1380,419,"));
        assertEquals(1, tableRows("sleep_detection_result", "is_weekend=1 AND start_time_string='23:00' AND end_time_string='06:59'"));
    }

    @Test
    public void tooFewNightsGiveNoSleepResult() {
        // Two nights are not enough for a result.
        nights(usualNights(1, 2));
        analyze();
        assertEquals(0, rows(Uri.withAppendedPath(LowpowerContextProvider.SLEEP_DETECTION_RESULT_URI, "0")).size());
    }

    @Test
    public void sleepsBrokenByShortWakingsMergeIntoOne() {
        // One night from 23:00 with wakings of one and two minutes, at 03:01 and 04:30, each
        // followed by sleep again, ending at 08:40; it falls after the usual nights, which end two
        // to eight days back.
        long[] broken = {daysAgoAt(2, 23, 0), daysAgoAt(1, 3, 1), daysAgoAt(1, 3, 2), daysAgoAt(1, 4, 30),
                daysAgoAt(1, 4, 32), daysAgoAt(1, 8, 40)};
        List<Long> offOn = usualNights(2, 7);
        for (long time : broken) {
            offOn.add(time);
        }
        nights(offOn);
        analyze();
        assertEquals(1, tableRows("sleeping_time_stats", "start_time=" + broken[0]));
        // The three pieces are stored as one sleep row from the first off time to 1 ms before the
        // last on time.
        assertEquals(1, tableRows("sleeping_time_stats", "start_time=" + broken[0] + " AND end_time=" + (broken[5] - 1)));
    }

    @Test
    public void sleepOutliersAreJudgedAgainstTheLowerMiddleStart() {
        // Thirteen nights: six fall asleep at 17:00, seven at 02:30, all wake at 08:00. The lower
        // middle of the sorted starts is the first 02:30, so the 17:00 nights are the outliers
        // and seven valid nights remain.
        List<Long> offOn = new ArrayList<>();
        for (int days = 1; days <= 6; days++) {
            offOn.add(daysAgoAt(days + 1, 17, 0));
            offOn.add(daysAgoAt(days, 8, 0));
        }
        for (int days = 7; days <= 13; days++) {
            offOn.add(daysAgoAt(days, 2, 30));
            offOn.add(daysAgoAt(days, 8, 0));
        }
        nights(offOn);
        analyze();
        // The six 17:00 nights are stored but flagged with ignore_sleep=1.
        assertEquals(6, tableRows("sleeping_time_stats", "ignore_sleep=1"));
        List<String> results = rows(Uri.withAppendedPath(LowpowerContextProvider.SLEEP_DETECTION_RESULT_URI, "0"));
        results.addAll(rows(Uri.withAppendedPath(LowpowerContextProvider.SLEEP_DETECTION_RESULT_URI, "1")));
        assertEquals(2, results.size());
        for (String result : results) {
            // substring(2) skips the weekday flag and comma; 02:30 is 2 * 60 + 30 = 150 and 07:59
            // is 7 * 60 + 59 = 479.
            assertTrue(result, result.substring(2).startsWith("150,479,"));
        }
    }

    @Test
    public void sleepOutliersAreJudgedAgainstTheMiddleEnd() {
        // Thirteen nights from 22:00: seven wake at 03:00, six at 11:30. The middle of the sorted
        // ends is the last 03:00, so the 11:30 nights are the outliers.
        List<Long> offOn = new ArrayList<>();
        for (int days = 1; days <= 13; days++) {
            offOn.add(daysAgoAt(days + 1, 22, 0));
            // Odd days 1 to 13 give seven 03:00 wakes, even days six 11:30 wakes.
            offOn.add(days % 2 == 1 ? daysAgoAt(days, 3, 0) : daysAgoAt(days, 11, 30));
        }
        nights(offOn);
        analyze();
        assertEquals(6, tableRows("sleeping_time_stats", "ignore_sleep=1"));
        // The seven kept nights end at 02:59, one minute before the 03:00 wake.
        assertEquals(7, tableRows("sleeping_time_stats", "ignore_sleep=0 AND end_time_string LIKE '%02:59%'"));
    }

    @Test
    public void usageStatsWithoutAnyTimeAreStoredWithTheRest() {
        LowPowerContextModels.AppInfo bare = new LowPowerContextModels.AppInfo("Bare", "com.example.bare", false, true, new Date());
        LowPowerContextModels.AppInfo used = new LowPowerContextModels.AppInfo("Used", "com.example.used", false, true, new Date());
        store().addUsageStats(Arrays.asList(
                new LowPowerContextModels.AppUsageStats(bare, new Date(), null, 1L, 0.5, null),
                new LowPowerContextModels.AppUsageStats(used, new Date(), new Date(), 1L, 0.2, new Date())));
        // A stats entry with null time fields is stored and returned alongside the complete one.
        assertEquals(2, store().getUsageStats(1101).size());
    }

    @Test
    public void daysBetweenCountsCalendarDaysAcrossDaylightSavingChanges() {
        TimeZone saved = TimeZone.getDefault();
        // The test sets the process-wide default zone to one that changes its clocks; the finally
        // block restores it so later tests keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Calendar day = Calendar.getInstance();
            day.set(2026, Calendar.OCTOBER, 25, 12, 0);
            long autumn = day.getTimeInMillis();
            // Twenty-four hours after noon must count as one calendar day in each half of the
            // year.
            assertEquals(1, LowPowerContextUtil.getDaysBetween(autumn, autumn + 24 * 3600000L));
            day.set(2026, Calendar.MARCH, 29, 12, 0);
            long spring = day.getTimeInMillis();
            assertEquals(1, LowPowerContextUtil.getDaysBetween(spring, spring + 24 * 3600000L));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void placeStatsRankAppsAndHeldSettingsPerPlace() {
        installLaunchable("com.example.maps");
        installLaunchable("com.example.music");
        // Place 1 is entered at 08:00 on days 10, 5 and 1, and place 2 at 12:00 on days 10 and 5;
        // an app use or setting log counts toward the last place entered before it.
        resolver.bulkInsert(PLACES, new ContentValues[]{
                values("placeId", 1, "time", daysAgoAt(10, 8, 0)), values("placeId", 2, "time", daysAgoAt(10, 12, 0)),
                values("placeId", 1, "time", daysAgoAt(5, 8, 0)), values("placeId", 2, "time", daysAgoAt(5, 12, 0)),
                values("placeId", 1, "time", daysAgoAt(1, 8, 0))});
        resolver.bulkInsert(USAGE, new ContentValues[]{
                usage("com.example.maps", daysAgoAt(10, 9, 0), daysAgoAt(10, 9, 30)),
                usage("com.example.maps", daysAgoAt(5, 9, 0), daysAgoAt(5, 9, 10)),
                usage("com.example.music", daysAgoAt(5, 10, 0), daysAgoAt(5, 10, 5)),
                usage("com.example.music", daysAgoAt(5, 13, 0), daysAgoAt(5, 13, 5)),
                usage("com.example.hidden", daysAgoAt(5, 13, 0), daysAgoAt(5, 13, 5))});
        resolver.bulkInsert(SETTINGS_LOG, new ContentValues[]{
                values("setting_id", "wifi", "time", daysAgoAt(10, 12, 30), "value", 1),
                values("setting_id", "wifi", "time", daysAgoAt(10, 13, 0), "value", 0),
                values("setting_id", "wifi", "time", daysAgoAt(5, 12, 30), "value", 0)});

        analyze();

        List<String> ids = rows(Uri.parse(BASE + "place/stats/id"));
        assertEquals(2, ids.size());
        // Each place row holds its id, its visit count and its first visit time: 3 visits for
        // place 1 and 2 for place 2.
        assertTrue(ids.containsAll(Arrays.asList("1,3," + daysAgoAt(10, 8, 0), "2,2," + daysAgoAt(10, 12, 0))));
        // Maps' two morning uses, 30 + 10 minutes = 2400000 ms, fall at place 1; music's two
        // 5-minute uses split between the places. The uninstalled hidden app is left out.
        assertEquals(Arrays.asList(
                        "1,com.example.maps,com.example.maps.Main,2,2400000,4.0",
                        "1,com.example.music,com.example.music.Main,1,300000,0.0",
                        "2,com.example.music,com.example.music.Main,1,300000,0.0"),
                rows(Uri.parse(BASE + "place/stats/app")));
        // All three wifi logs come after a place 2 entry at 12:00, so wifi appears only for place
        // 2.
        assertEquals(Arrays.asList("2,wifi,0,2,0,0.0"), rows(Uri.parse(BASE + "place/stats/setting")));
    }

    @Test
    public void bootStartsTheEngineAndSyncsSmMode() {
        SystemProperties.set("dev.ssrm.lpc_ver", "1");
        installSmAppWithDashboard();

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Boot initialises the engine, records the success status in its database and sets
        // persist.sys.sm_mode to 1.
        assertEquals(1, tableRows("system_env_info", "name='status' AND value='successfully initialized'"));
        assertEquals("1", SystemProperties.get("persist.sys.sm_mode"));
    }

    @Test
    public void receiversDoNothingWithoutTheLowPowerVersion() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        broadcast(new Intent("com.samsung.android.sm.lowpowercontext.START_ANALYSIS_FORCED"));
        // Without dev.ssrm.lpc_ver, neither boot nor a forced analysis even creates the engine's
        // database file.
        assertFalse(app.getDatabasePath("lowpowercontext-system-db").exists());
    }
}
