/*
 * Exposes the low-power context database as a ContentProvider, where a UriMatcher turns each path
 * into a code from 1 to 13. Inserts turn each ContentValues entry into a model object, collect the
 * objects in a list and hand the list to the LowPowerDataStore in one call. Queries read lists
 * from the same store and copy them into a MatrixCursor, and update changes a place id. onCreate
 * must run first, since it creates and opens the store that every other method uses. Codes a
 * method does not handle fall to its default branch, which logs or throws.
 */
package com.samsung.android.sm.database.lowpowercontext;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LowpowerContextProvider extends ContentProvider {
    /**
     * Shared by getType, bulkInsert, insert, query and update; a URI that matches no registered
     * path returns UriMatcher.NO_MATCH and so reaches each switch's default branch.
     */
    private static final UriMatcher URI_MATCHER;
    private static final Uri BASE_URI;
    /**
     * Observers registered on this URI are told of changes by notifyUsageStatsChanged.
     */
    public static final Uri USAGE_STATS_URI;
    private static final Uri APP_USAGE_URI;
    private static final Uri SERVICE_RUNNING_URI;
    private static final Uri SERVICE_RUNNING_LAST_URI;
    private static final Uri NOTIFICATION_URI;
    public static final Uri AFP_RESULT_URI;
    public static final Uri SCREEN_STATE_URI;
    public static final Uri SLEEP_DETECTION_RESULT_URI;
    public static final Uri PLACE_ID_LOG_URI;
    private static final Uri SETTINGS_LOG_URI;
    private static final Uri PLACE_APP_STATS_URI;
    private static final Uri PLACE_SETTING_STATS_URI;
    private static final Uri PLACE_ID_STATS_URI;
    /**
     * Created and opened in onCreate; all reads and writes go through it.
     */
    private LowPowerDataStore store;

    public LowpowerContextProvider() {
    }

    /**
     * A null context or content resolver skips the notification, and any exception is logged
     * rather than thrown, so callers never fail from here.
     */
    public static void notifyUsageStatsChanged(Context context) {
        try {
            if (context != null && context.getContentResolver() != null) {
                context.getContentResolver().notifyChange(USAGE_STATS_URI, null);
            }
        } catch (Exception e) {
            LowPowerContextUtil.logError("LowpowerContextProvider", e.getLocalizedMessage());
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is removed for any URI, and the result is always 0 rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Each matched code maps to a dir MIME type named after its contract class, except code 3,
        // which is a single Long item; an unmatched URI throws IllegalArgumentException.
        switch(URI_MATCHER.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/com.samsung.android.sm.database.lowpowercontext.LowPowerContextContract.LogAppUsage";
            case 2:
                return "vnd.android.cursor.dir/com.samsung.android.sm.database.lowpowercontext.LowPowerContextContract.LogServiceRunning";
            case 3:
                return "vnd.android.cursor.item/java.lang.Long";
            case 4:
                return "vnd.android.cursor.dir/com.samsung.android.sm.database.lowpowercontext.LowPowerContextContract.LogNotification";
            case 5:
                return "vnd.android.cursor.dir/com.samsung.android.sm.database.lowpowercontext.LowPowerContextContract.LogUsageStats";
            case 6:
                return "vnd.android.cursor.dir/com.samsung.android.sm.database.lowpowercontext.LowPowerContextContract.LogAFPResult";
            case 7:
                return "vnd.android.cursor.dir/com.samsung.android.sm.database.lowpowercontext.LowPowerContextContract.ScreenState";
            case 8:
                return "vnd.android.cursor.dir/com.samsung.android.sm.database.lowpowercontext.LowPowerContextContract.SleepDetectionResult";
            case 9:
                return "vnd.android.cursor.dir/com.samsung.android.sm.database.lowpowercontext.LowPowerContextContract.PlaceIdLog";
            case 10:
                return "vnd.android.cursor.dir/com.samsung.android.sm.database.lowpowercontext.LowPowerContextContract.SettingsLog";
            case 11:
                return "vnd.android.cursor.dir/com.samsung.android.sm.database.lowpowercontext.LowPowerContextContract.PlaceAppStats";
            case 12:
                return "vnd.android.cursor.dir/com.samsung.android.sm.database.lowpowercontext.LowPowerContextContract.PlaceSettingStats";
            case 13:
                return "vnd.android.cursor.dir/com.samsung.android.sm.database.lowpowercontext.LowPowerContextContract.PlaceIdStats";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        LowPowerContextUtil.logDebugIfEnabled("LowpowerContextProvider", "bulkInsert uri=" + uri.toSafeString());
        int rc;
        // The returned count is the number of entries the chosen helper processed, or 0 for codes
        // that are not stored.
        switch(URI_MATCHER.match(uri)) {
            case 1:
                rc = this.insertAppUsageLogs(values);
                break;
            case 2:
                rc = this.insertServiceRunningLogs(values);
                break;
            case 3:
            case 5:
            case 6:
            case 8:
            case 11:
            case 12:
            case 13:
            // Codes 3, 5, 6, 8 and 11 to 13 are read-only here: they are logged as unknown,
            // nothing is written and 0 rows are reported.
            default:
                LowPowerContextUtil.logError("LowpowerContextProvider", "unknown uri=" + uri.toSafeString());
                rc = 0;
                break;
            case 4:
                rc = this.insertNotificationLogs(values);
                break;
            case 7:
                rc = this.insertScreenStateLogs(values);
                break;
            case 9:
                rc = this.insertPlaceIdLogs(values);
                break;
            case 10:
                rc = this.insertSettingsLogs(values);
        }

        return rc;
    }

    @Override
    public Uri insert(Uri uri, ContentValues value) {
        LowPowerContextUtil.logDebugIfEnabled("LowpowerContextProvider", "insert uri=" + uri.toSafeString());
        // Wraps the single value so that the bulk helpers can be reused; their counts are
        // discarded.
        ContentValues[] values = new ContentValues[]{value};
        switch(URI_MATCHER.match(uri)) {
            case 1:
                this.insertAppUsageLogs(values);
                break;
            case 2:
                this.insertServiceRunningLogs(values);
                break;
            case 3:
            case 6:
            case 8:
            // Codes 9 and 11 to 13 are not listed, so they also reach this branch; place id logs
            // can only be written through bulkInsert.
            default:
                LowPowerContextUtil.logError("LowpowerContextProvider", "unknown uri=" + uri.toSafeString());
                break;
            case 4:
                this.insertNotificationLogs(values);
                break;
            case 5:
                // Code 5 stores nothing; it only notifies observers of the usage stats URI.
                notifyUsageStatsChanged(this.getContext());
                break;
            case 7:
                this.insertScreenStateLogs(values);
                break;
            case 10:
                this.insertSettingsLogs(values);
        }

        // No row URI is built; null is returned for every code, including unknown ones.
        return null;
    }

    /**
     * Builds one NotificationLog per value and hands the whole list to the store in a single call;
     * the return value is the number of values, which equals the list size.
     */
    private int insertNotificationLogs(ContentValues[] values) {
        List<LowPowerContextModels.NotificationLog> logs = new ArrayList<>();
        int rc = 0;
        int length = values.length;

        for(int index = 0; index < length; ++index) {
            ContentValues value = values[index];
            LowPowerContextModels.NotificationLog log = new LowPowerContextModels.NotificationLog();

            try {
                log.setPackageName(value.getAsString("packageName"));
                log.setPostedDate(new Date(value.getAsLong("postedDate")));
                log.setPostedCount(value.getAsLong("postedCount"));
                log.setClearableFlag(value.getAsInteger("clearable"));
            } catch (ClassCastException e) {
                // A ClassCastException is only logged here: the entry keeps the fields that were
                // set before the failure, and it is still added and counted below.
                LowPowerContextUtil.logError("LowpowerContextProvider", "Cannot insert data");
            }

            logs.add(log);
            ++rc;
        }

        this.store.addNotiInfos(logs);
        return rc;
    }

    /**
     * Follows the same pattern for running-service entries: a ClassCastException is logged, and
     * the partly filled entry is still stored and counted.
     */
    private int insertServiceRunningLogs(ContentValues[] values) {
        List<LowPowerContextModels.RunningService> logs = new ArrayList<>();
        int rc = 0;
        int length = values.length;

        for(int index = 0; index < length; ++index) {
            ContentValues value = values[index];
            LowPowerContextModels.RunningService log = new LowPowerContextModels.RunningService();

            try {
                log.setPackageName(value.getAsString("packageName"));
                log.setCapturedTime(new Date(value.getAsLong("capturedTime")));
                log.setUploaded(value.getAsInteger("uploaded"));
                log.setTotalPss(value.getAsInteger("totalPss"));
            } catch (ClassCastException e) {
                LowPowerContextUtil.logError("LowpowerContextProvider", "Cannot insert data");
            }

            logs.add(log);
            ++rc;
        }

        this.store.addRunningServiceLogs(logs);
        return rc;
    }

    /**
     * Converts each value into an AppUsage with start and end times as Dates plus a location id,
     * then stores the batch with one addUsageLogs call.
     */
    private int insertAppUsageLogs(ContentValues[] values) {
        List<LowPowerContextModels.AppUsage> logs = new ArrayList<>();
        int rc = 0;
        int length = values.length;

        for(int index = 0; index < length; ++index) {
            ContentValues value = values[index];
            LowPowerContextUtil.logDebugIfEnabled("LowpowerContextProvider", "value =" + value.toString());
            LowPowerContextModels.AppUsage log = new LowPowerContextModels.AppUsage();

            try {
                log.setPackageName(value.getAsString("packageName"));
                log.setClassName(value.getAsString("className"));
                log.setStartTime(new Date(value.getAsLong("startTime")));
                log.setEndTime(new Date(value.getAsLong("endTime")));
                log.setUploaded(value.getAsInteger("uploaded"));
                log.setLocationId(value.getAsString("locationId"));
            } catch (ClassCastException e) {
                LowPowerContextUtil.logError("LowpowerContextProvider", "Cannot insert data");
                // Unlike the notification and service helpers, this rethrows after logging, so the
                // store call below is never reached and no entry of the batch is stored.
                throw e;
            }

            logs.add(log);
            ++rc;
        }

        this.store.addUsageLogs(logs);
        return rc;
    }

    private int insertScreenStateLogs(ContentValues[] values) {
        int rc = 0;
        // When isSupportedE returns false, nothing is read or stored and 0 is returned, so
        // bulkInsert reports 0 rows for screen states.
        if (LowPowerContextUtil.LowPowerFlags.isSupportedE()) {
            List<LowPowerContextModels.ScreenStatus> logs = new ArrayList<>();
            int length = values.length;

            for(int index = 0; index < length; ++index) {
                ContentValues value = values[index];
                LowPowerContextModels.ScreenStatus log = new LowPowerContextModels.ScreenStatus();

                try {
                    log.setTime(new Date(value.getAsLong("time")));
                    log.setScreenOn(value.getAsBoolean("screenState"));
                    log.setUserPresent(value.getAsBoolean("userPresent"));
                    log.setUseKeyGuard(value.getAsBoolean("useKeyGuard"));
                } catch (ClassCastException e) {
                    LowPowerContextUtil.logError("LowpowerContextProvider", "Cannot insert data");
                    // Rethrown, so one bad value drops the whole batch before addScreenStates
                    // runs.
                    throw e;
                }

                logs.add(log);
                ++rc;
            }

            this.store.addScreenStates(logs);
        }

        return rc;
    }

    @Override
    public boolean onCreate() {
        // Connects the store to the shared DatabaseManager for this context and opens it before
        // any request is served; returning true reports that the provider loaded.
        this.store = new LowPowerDataStore();
        this.store.setDatabaseManager(LowPowerDataStore.DatabaseManager.getInstance(this.getContext()));
        this.store.open();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        LowPowerContextUtil.logDebugIfEnabled("LowpowerContextProvider", "uri=" + uri + ", selection=" + selection);
        MatrixCursor cursor;
        // Builds a MatrixCursor for the read codes 3, 5, 6, 8 and 11 to 13. Projection, selection,
        // selectionArgs and sortOrder are not applied, so callers always get every column listed
        // for the code. Write-only codes and unmatched URIs throw IllegalArgumentException.
        switch(URI_MATCHER.match(uri)) {
            case 3:
                // One row with one column named Value, holding the store's latest captured time.
                cursor = new MatrixCursor(new String[]{"Value"}, 1);
                cursor.addRow(new Object[]{this.store.getLatestCapturedTime()});
                break;
            case 4:
            case 7:
            case 9:
            case 10:
            default:
                throw new IllegalArgumentException("Unknown uri " + uri.toString());
            case 5:
                cursor = new MatrixCursor(new String[]{"packageName", "date", "app_start_date", "last_used_time", "running_days", "point"}, 1);
                List<LowPowerContextModels.AppUsageStats> stats = this.store.getUsageStats(1101);
                for (LowPowerContextModels.AppUsageStats stat : stats) {
                    // A null date is written as -1 rather than as milliseconds, and the package
                    // name goes through String.valueOf, so a null name becomes the text null.
                    cursor.addRow(new Object[]{String.valueOf(stat.getAppInfo().getPackageName()), stat.getDate() == null ? -1L : stat.getDate().getTime(), stat.getStartDate() == null ? -1L : stat.getStartDate().getTime(), stat.getLastUsedTime() == null ? -1L : stat.getLastUsedTime().getTime(), stat.getRunningDays(), stat.getPointForInactive()});
                }
                break;
            case 6:
                cursor = new MatrixCursor(new String[]{"dayType", "startTime", "endTime", "afpType", "prob"}, 1);

                int dayType;
                try {
                    // The last path segment is the day type; if parsing fails, the cursor is
                    // closed and the method returns null instead of a cursor.
                    dayType = Integer.parseInt(uri.getLastPathSegment());
                } catch (NumberFormatException e) {
                    cursor.close();
                    LowPowerContextUtil.logError("LowpowerContextProvider", e.getLocalizedMessage());
                    cursor = null;
                    break;
                }

                List<LowPowerContextModels.AfpPattern> patterns = this.store.getAwayFromPhonePatterns(dayType);
                // A null pattern list leaves the cursor empty, and it is returned without rows.
                if (patterns != null) {
                    // Sets the minimum accumulation needed before patterns are returned: day type
                    // 1002 needs 2, 1001 needs 5 and any other value needs 7.
                    int totalAfpCaseCount = dayType == 1002?2:(dayType == 1001?5:7);
                    List<LowPowerContextModels.AfpStats> afpStats = this.store.getAwayFromPhoneStats(2101, dayType, -1);
                    if (afpStats != null && afpStats.size() > 0) {
                        // Only the first stats entry is checked. For day type 1001 with an
                        // accumulation of 3, 3 < 5, so an empty cursor is returned early; with 5
                        // or more, every pattern is copied.
                        if (afpStats.get(0).getAccumulation() < totalAfpCaseCount) {
                            LowPowerContextUtil.logInfo("LowpowerContextProvider", "afpStats size is not enough, size=" + afpStats.get(0).getAccumulation());
                            return cursor;
                        }

                        for (LowPowerContextModels.AfpPattern pattern : patterns) {
                            cursor.addRow(new Object[]{pattern.getDayType(), pattern.getStartTime(), pattern.getEndTime(), pattern.getAfpType(), pattern.getProb()});
                        }
                    } else {
                        // No stats means no rows, even when patterns exist.
                        LowPowerContextUtil.logInfo("LowpowerContextProvider", "afpStats is null or size is zero");
                        return cursor;
                    }
                }
                break;
            case 8:
                cursor = new MatrixCursor(new String[]{"isWeekend", "startTime", "endTime", "analyzedTime"}, 1);

                boolean isWeekend;
                try {
                    // Any positive number selects the weekend results, so segment 1 gives true and
                    // 0 gives false. A parse failure closes the cursor and returns null, as for
                    // code 6.
                    isWeekend = Integer.parseInt(uri.getLastPathSegment()) > 0;
                } catch (NumberFormatException e) {
                    cursor.close();
                    LowPowerContextUtil.logError("LowpowerContextProvider", e.getLocalizedMessage());
                    cursor = null;
                    break;
                }

                List<LowPowerContextModels.SleepDetectionResult> results = this.store.getSleepDetectionResults(isWeekend);
                if (results == null) {
                    break;
                }

                for (LowPowerContextModels.SleepDetectionResult result : results) {
                    // The boolean is written back as 1 or 0, matching the number form used in the
                    // request path.
                    cursor.addRow(new Object[]{result.isWeekend() ? 1 : 0, result.getAsleepTime(), result.getWakeupTime(), result.getAnalyzedTime().getTime()});
                }
                break;
            case 11:
                cursor = new MatrixCursor(new String[]{"placeId", "packageName", "className", "execCount", "execTime", "point"}, 1);
                List<LowPowerContextModels.PlaceAppStats> appStats = this.store.getPlaceAppStats();
                // For codes 11, 12 and 13, a null or empty list from the store returns the cursor
                // with its columns but no rows.
                if (appStats == null) {
                    break;
                }

                if (appStats.size() <= 0) {
                    break;
                }

                for (LowPowerContextModels.PlaceAppStats appStat : appStats) {
                    cursor.addRow(new Object[]{appStat.getPlaceId(), appStat.getPackageName(), appStat.getClassName(), appStat.getExecCount(), appStat.getExecTime(), appStat.getPoint()});
                }
                break;
            case 12:
                cursor = new MatrixCursor(new String[]{"placeId", "settingId", "value", "changeCount", "maintenanceTime", "point"}, 1);
                List<LowPowerContextModels.PlaceSettingStats> settingStats = this.store.getPlaceSettingStats();
                if (settingStats == null) {
                    break;
                }

                if (settingStats.size() <= 0) {
                    break;
                }

                for (LowPowerContextModels.PlaceSettingStats settingStat : settingStats) {
                    cursor.addRow(new Object[]{settingStat.getPlaceId(), settingStat.getSettingId(), settingStat.getValue(), settingStat.getChangeCount(), settingStat.getMaintenanceTime(), settingStat.getPoint()});
                }
                break;
            case 13:
                cursor = new MatrixCursor(new String[]{"placeId", "count", "startTime"}, 1);
                List<LowPowerContextModels.PlaceStat> placeStats = this.store.getPlaceIdStats();
                if (placeStats == null) {
                    break;
                }

                if (placeStats.size() <= 0) {
                    break;
                }

                for (LowPowerContextModels.PlaceStat placeStat : placeStats) {
                    // The start date is written as epoch milliseconds.
                    cursor.addRow(new Object[]{placeStat.getPlaceId(), placeStat.getCount(), placeStat.getStartDate().getTime()});
                }
        }

        // Null only when the day-type or weekend segment failed to parse.
        return cursor;
    }

    /**
     * Stores place id and time pairs and is reachable only through bulkInsert; a
     * ClassCastException is rethrown, so the batch is not stored.
     */
    private int insertPlaceIdLogs(ContentValues[] values) {
        List<LowPowerContextModels.PlaceId> placeIds = new ArrayList<>();
        int rc = 0;
        int length = values.length;

        for(int index = 0; index < length; ++index) {
            ContentValues value = values[index];
            LowPowerContextModels.PlaceId placeId = new LowPowerContextModels.PlaceId();

            try {
                placeId.setPlaceId(value.getAsInteger("placeId"));
                placeId.setTime(new Date(value.getAsLong("time")));
            } catch (ClassCastException e) {
                LowPowerContextUtil.logError("LowpowerContextProvider", "Cannot insert data");
                throw e;
            }

            placeIds.add(placeId);
            ++rc;
        }

        this.store.addPlaceIdLogs(placeIds);
        return rc;
    }

    /**
     * Setting logs read the key setting_id, with an underscore, unlike the camelCase keys the
     * other helpers use; a ClassCastException is rethrown and the batch is dropped.
     */
    private int insertSettingsLogs(ContentValues[] values) {
        List<LowPowerContextModels.SettingLog> logs = new ArrayList<>();
        int rc = 0;
        int length = values.length;

        for(int index = 0; index < length; ++index) {
            ContentValues value = values[index];
            LowPowerContextModels.SettingLog log = new LowPowerContextModels.SettingLog();

            try {
                log.setSettingId(value.getAsString("setting_id"));
                log.setTime(new Date(value.getAsLong("time")));
                log.setValue(value.getAsInteger("value"));
            } catch (ClassCastException e) {
                LowPowerContextUtil.logError("LowpowerContextProvider", "Cannot insert data");
                throw e;
            }

            logs.add(log);
            ++rc;
        }

        this.store.addSettingsLogs(logs);
        return rc;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LowPowerContextUtil.logInfo("LowpowerContextProvider", "update uri=" + uri.toSafeString());
        // Only code 9 is handled: it asks the store to change the place id given in
        // selectionArgs[0] to the placeId in values. For example, selectionArgs {"3"} with placeId
        // 7 calls updatePlaceId(3, 7).
        switch(URI_MATCHER.match(uri)) {
            case 9:
                try {
                    // Without a selection argument there is no source id, so nothing is changed
                    // and 0 is returned.
                    if (selectionArgs == null || selectionArgs.length <= 0) {
                        return 0;
                    }

                    int selectedPlaceId = Integer.parseInt(selectionArgs[0]);
                    int placeId = values.getAsInteger("placeId");
                    this.store.updatePlaceId(selectedPlaceId, placeId);
                    // The store reports no row count, so the one renumbering counts as 1 row.
                    return 1;
                } catch (NumberFormatException e) {
                    LowPowerContextUtil.logError("LowpowerContextProvider", e.getLocalizedMessage());
                    // A non-numeric source id is logged and rethrown to the caller.
                    throw e;
                }
            default:
                break;
        }

        // Reached for every code other than 9.
        LowPowerContextUtil.logError("LowpowerContextProvider", "unknown uri=" + uri.toSafeString());
        return 0;
    }

    static {
        // An unmatched URI lands in the default branch of every switch. These paths must stay in
        // step with the Uri constants above. The # in codes 6 and 8 matches the numeric last
        // segment that query reads back.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // Most URIs below are built by appending a path to this base, so the authority is written
        // once; USAGE_STATS_URI spells it out in full.
        BASE_URI = Uri.parse("content://com.samsung.android.sm.lowpowercontext");
        USAGE_STATS_URI = Uri.parse("content://com.samsung.android.sm.lowpowercontext/log/usage/stats");
        APP_USAGE_URI = Uri.parse(BASE_URI + "/log/app/usage");
        SERVICE_RUNNING_URI = Uri.parse(BASE_URI + "/log/service/running");
        SERVICE_RUNNING_LAST_URI = Uri.parse(BASE_URI + "/log/service/running/last");
        NOTIFICATION_URI = Uri.parse(BASE_URI + "/log/notification");
        AFP_RESULT_URI = Uri.parse(BASE_URI + "/log/afp/result");
        SCREEN_STATE_URI = Uri.parse(BASE_URI + "/log/screenstate");
        SLEEP_DETECTION_RESULT_URI = Uri.parse(BASE_URI + "/log/sleepdetection/result");
        PLACE_ID_LOG_URI = Uri.parse(BASE_URI + "/log/place/id/log");
        SETTINGS_LOG_URI = Uri.parse(BASE_URI + "/log/settings/log");
        PLACE_APP_STATS_URI = Uri.parse(BASE_URI + "/log/place/stats/app");
        PLACE_SETTING_STATS_URI = Uri.parse(BASE_URI + "/log/place/stats/setting");
        PLACE_ID_STATS_URI = Uri.parse(BASE_URI + "/log/place/stats/id");
        // Codes 6 and 8 are registered only with a trailing number, so the bare AFP_RESULT_URI and
        // SLEEP_DETECTION_RESULT_URI constants match nothing until a number is appended.
        URI_MATCHER.addURI("com.samsung.android.sm.lowpowercontext", "/log/app/usage", 1);
        URI_MATCHER.addURI("com.samsung.android.sm.lowpowercontext", "/log/service/running", 2);
        URI_MATCHER.addURI("com.samsung.android.sm.lowpowercontext", "/log/service/running/last", 3);
        URI_MATCHER.addURI("com.samsung.android.sm.lowpowercontext", "/log/notification", 4);
        URI_MATCHER.addURI("com.samsung.android.sm.lowpowercontext", "/log/usage/stats", 5);
        URI_MATCHER.addURI("com.samsung.android.sm.lowpowercontext", "/log/afp/result/#", 6);
        URI_MATCHER.addURI("com.samsung.android.sm.lowpowercontext", "/log/screenstate", 7);
        URI_MATCHER.addURI("com.samsung.android.sm.lowpowercontext", "/log/sleepdetection/result/#", 8);
        URI_MATCHER.addURI("com.samsung.android.sm.lowpowercontext", "/log/place/id/log", 9);
        URI_MATCHER.addURI("com.samsung.android.sm.lowpowercontext", "/log/settings/log", 10);
        URI_MATCHER.addURI("com.samsung.android.sm.lowpowercontext", "/log/place/stats/app", 11);
        URI_MATCHER.addURI("com.samsung.android.sm.lowpowercontext", "/log/place/stats/setting", 12);
        URI_MATCHER.addURI("com.samsung.android.sm.lowpowercontext", "/log/place/stats/id", 13);
    }
}
