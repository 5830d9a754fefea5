/*
 * Exposes the app's SQLite tables through an Android ContentProvider, mapping each URI path under
 * one authority to a table, to a derived subquery or to a special update action. Queries go
 * through SQLiteQueryBuilder, whose "table" is either a plain table name or a parenthesised SELECT
 * from the build*Tables helpers; these join crash, power-consumption, exclusion and AppFreezer
 * rows and filter them by a cutoff that getTimeThreshold computes. Inserts on some paths go
 * through helpers that enrich, de-duplicate or veto the row, and bulkInsert runs repeated insert
 * calls inside one transaction with per-row notification suppressed by an ignore_notify query
 * parameter. Updates and deletes on excluded_app add a guard that leaves system-category rows
 * alone unless the forced path is used. All operations share the dbHelper set in onCreate.
 */
package com.samsung.android.sm.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.secutil.Log;

import com.samsung.android.sm.database.lowpowercontext.OptimizationTypeUpdater;

/**
 * Each public operation decodes the URI with uriMatcher, picks a table or action in a switch and
 * throws IllegalArgumentException for any code that operation has no case for.
 */
public class SmProvider extends ContentProvider {
    private static final String TAG = SmProvider.class.getSimpleName();

    /**
     * Match codes returned by uriMatcher; they are only compared with each other, so they must
     * stay distinct. Some are served by a single operation: the three PATH_ROGUE codes only by
     * query, and APPFREEZER_NOTIFIEDCOUNT, APPFREEZER_READCOUNT and SM_MODE_IN_SETTINGS only by
     * update. EXCLUDED_APPS_FORCED is accepted by insert, update and delete but not by query or
     * getType.
     */
    private static final int EXCLUDED_APPS = 1, EXCLUDED_APPS_ID = 2, EXCLUDED_APPS_FORCED = 3, CRASH_INFO = 10,
            CRASH_INFO_ID = 11, CRASH_INFO_ID_COUNT = 12, CRASH_INFO_SUMMARY = 20, SETTINGS = 30, NOTIFICATION = 40,
            APPFREEZER = 50, APPFREEZER_NOTIFIEDCOUNT = 51, APPFREEZER_READCOUNT = 52,
            APPFREEZERWHITELIST = 70, POWER_CONSUMING = 60, PATH_ROGUE_ID = 80,
            PATH_ROGUE_ID_BATT = 90, PATH_ROGUE_ID_CRASH = 100, ULTRA_DATA_SAVINGS = 110, SM_MODE_IN_SETTINGS = 120;

    /**
     * Assigned in onCreate and read by every operation, so no operation can run before onCreate
     * has stored it.
     */
    private SmDatabaseHelper dbHelper;

    private static final UriMatcher uriMatcher;
    static {
        // With NO_MATCH as the root code, any path not registered below matches -1, which falls to
        // the default branch of each switch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.samsung.android.sm", "excluded_app", EXCLUDED_APPS);
        // "#" matches only a numeric segment, so "excluded_app/forced" reaches
        // EXCLUDED_APPS_FORCED instead of being taken as an id.
        uriMatcher.addURI("com.samsung.android.sm", "excluded_app/#", EXCLUDED_APPS_ID);
        uriMatcher.addURI("com.samsung.android.sm", "excluded_app/forced", EXCLUDED_APPS_FORCED);
        uriMatcher.addURI("com.samsung.android.sm", "crash_info", CRASH_INFO);
        uriMatcher.addURI("com.samsung.android.sm", "crash_info/#", CRASH_INFO_ID);
        // Two numeric segments: for crash_info/7/count/3, segment 1 ("7") is the day window read
        // by buildCrashCountTables and the last segment ("3") is the minimum crash_count that
        // query appends.
        uriMatcher.addURI("com.samsung.android.sm", "crash_info/#/count/#", CRASH_INFO_ID_COUNT);
        uriMatcher.addURI("com.samsung.android.sm", "crash_info_summary", CRASH_INFO_SUMMARY);
        uriMatcher.addURI("com.samsung.android.sm", "settings", SETTINGS);
        uriMatcher.addURI("com.samsung.android.sm", "notification_summary", NOTIFICATION);
        uriMatcher.addURI("com.samsung.android.sm", "AppFreezer", APPFREEZER);
        // The two counter paths are handled only by update, which increments the column once per
        // id passed in selectionArgs.
        uriMatcher.addURI("com.samsung.android.sm", "AppFreezer/notifiedCount", APPFREEZER_NOTIFIEDCOUNT);
        uriMatcher.addURI("com.samsung.android.sm", "AppFreezer/readCount", APPFREEZER_READCOUNT);
        uriMatcher.addURI("com.samsung.android.sm", "AppFreezerWhiteList", APPFREEZERWHITELIST);
        uriMatcher.addURI("com.samsung.android.sm", "power_consuming_package", POWER_CONSUMING);
        uriMatcher.addURI("com.samsung.android.sm", "path_rogue_apps", PATH_ROGUE_ID);
        uriMatcher.addURI("com.samsung.android.sm", "path_rogue_apps/battery", PATH_ROGUE_ID_BATT);
        uriMatcher.addURI("com.samsung.android.sm", "path_rogue_apps/crash", PATH_ROGUE_ID_CRASH);
        uriMatcher.addURI("com.samsung.android.sm", "ultra_data_savings_package", ULTRA_DATA_SAVINGS);
        uriMatcher.addURI("com.samsung.android.sm", "sm_mode_in_setting", SM_MODE_IN_SETTINGS);
    }

    @Override
    public boolean onCreate() {
        // Returns true unconditionally; the database itself is not opened here but fetched from
        // the helper by each operation.
        dbHelper = SmDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        // Logs the raw selection only; selectionArgs are not written to the log.
        Log.secD(TAG, "Query uri = " + uri.toString() + " selection = " + selection);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // A default sort order is filled in only when the caller passes none, and only for the
        // excluded_app, crash_info and AppFreezer lists.
        String orderBy = sortOrder;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case EXCLUDED_APPS:
                queryBuilder.setTables("excluded_app");
                if (TextUtils.isEmpty(orderBy)) {
                    orderBy = "_id ASC";
                }
                break;
            case EXCLUDED_APPS_ID:
                queryBuilder.setTables("excluded_app");
                // appendWhere is ANDed by SQLiteQueryBuilder with any caller selection, so the id
                // restriction cannot be widened by the selection.
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case CRASH_INFO:
                queryBuilder.setTables("crash_info");
                if (TextUtils.isEmpty(orderBy)) {
                    orderBy = "crash_time ASC";
                }
                break;
            case CRASH_INFO_ID:
                // For crash_info/<days> the table is a grouped subquery, so the projection must
                // name its aliased columns such as crash_count and user_touched_cnt.
                buildCrashCountTables(uri, queryBuilder);
                break;
            case CRASH_INFO_ID_COUNT:
                buildCrashCountTables(uri, queryBuilder);
                // Filters the outer derived table; for crash_info/7/count/3 only packages with at
                // least 3 grouped crash rows are returned.
                queryBuilder.appendWhere("crash_count>=" + uri.getLastPathSegment());
                break;
            case CRASH_INFO_SUMMARY:
                queryBuilder.setTables("crash_info_summary");
                break;
            case SETTINGS:
                queryBuilder.setTables("settings");
                break;
            case NOTIFICATION:
                queryBuilder.setTables("notification_summary");
                break;
            case APPFREEZER:
                queryBuilder.setTables("AppFreezer");
                if (TextUtils.isEmpty(orderBy)) {
                    // The CASE yields 0 for a non-null lastUsedTime and 1 for null, so rows with a
                    // time come first in ascending order and rows without one come last.
                    orderBy = " (CASE WHEN lastUsedTime IS NULL THEN 1 ELSE 0 END) ,lastUsedTime ASC";
                }
                break;
            case APPFREEZERWHITELIST:
                queryBuilder.setTables("AppFreezerWhiteList");
                break;
            case POWER_CONSUMING:
                queryBuilder.setTables("power_consuming_package");
                break;
            case PATH_ROGUE_ID:
                buildRoguePathTables(queryBuilder);
                break;
            case PATH_ROGUE_ID_BATT:
                buildPowerConsumingTables(queryBuilder);
                break;
            case PATH_ROGUE_ID_CRASH:
                buildCrashRogueTables(queryBuilder);
                // Fixed rule for this path: at least 10 crash rows per package inside the 7-day
                // window applied by buildCrashRogueTables.
                queryBuilder.appendWhere("crash_count>=10");
                break;
            case ULTRA_DATA_SAVINGS:
                queryBuilder.setTables("ultra_data_savings_package");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // No groupBy or having is passed here because every aggregated path does its grouping
        // inside the subquery set as the table.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, orderBy);
        if (cursor != null) {
            // Registering the request URI lets this cursor be refreshed by the notifyChange calls
            // that insert, update, delete and bulkInsert make on the same URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    private void buildCrashCountTables(Uri uri, SQLiteQueryBuilder queryBuilder) {
        // Segment 1 of crash_info/<days>/... is a day count; getTimeThreshold turns it into an
        // absolute epoch-millisecond cutoff. A "0" result means the window reached before the
        // epoch, and it is replaced with the current time, so the HAVING test then keeps only rows
        // stamped at or after this moment.
        String days = getTimeThreshold(uri.getPathSegments().get(1));
        if ("0".equals(days)) {
            days = String.valueOf(System.currentTimeMillis());
        }

        StringBuilder sql = new StringBuilder();
        // Groups crash_info by package and counts its rows as crash_count; the LEFT OUTER JOIN
        // keeps packages with no crash_info_summary row, and the CASE turns their missing
        // user_touched_cnt into 0. The HAVING clause compares crash_time against the numeric
        // cutoff appended directly into the SQL text.
        sql.append(" ( SELECT ")
                .append("crash_info").append(".")
                .append("package_name").append(" AS ")
                .append("package_name").append(",")
                .append("crash_type").append(",")
                .append("crash_stopped").append(",")
                .append("crash_time").append(",")
                .append(" COUNT(").append("crash_info").append(".")
                .append("package_name").append(") AS ")
                .append("crash_count").append(",")
                .append("( CASE WHEN ").append("user_touched_cnt")
                .append(" IS NULL THEN 0 ELSE ").append("user_touched_cnt")
                .append(" END ) AS ").append("user_touched_cnt")
                .append(" FROM ").append("crash_info")
                .append(" LEFT OUTER JOIN ").append("crash_info_summary")
                .append(" ON (").append("package_name").append("=")
                .append("package_name_touched")
                .append(") ")
                .append(" GROUP BY ").append("package_name")
                .append(" HAVING ").append("crash_time").append(" >= ").append(days)
                .append(" ) ");
        // The whole parenthesised SELECT becomes the FROM target, so the outer query built in
        // query selects, filters and sorts the derived rows.
        queryBuilder.setTables(sql.toString());
    }

    private String getTimeThreshold(String days) {
        // Example: days "7" gives 7 * 1000 * 86400 = 604,800,000 ms, and the cutoff is now minus
        // that. A non-numeric segment makes Long.valueOf throw NumberFormatException, which
        // reaches the caller.
        long millitime = Long.valueOf(days) * 1000L * 86400L;
        long threshold = (System.currentTimeMillis() - millitime);
        Log.secD(TAG, "threshod : " + threshold);
        // A negative cutoff is reported as the string "0", which every caller treats as a special
        // case.
        return threshold < 0 ? "0" : String.valueOf(threshold);
    }

    /**
     * Builds a derived table of (package_name, battery) from power_consuming_package, keeping only
     * rows with stopped = 0 that pass the exclusion and AppFreezer filters chosen by
     * isChinaPolicy.
     */
    private void buildPowerConsumingTables(SQLiteQueryBuilder queryBuilder) {
        StringBuilder sql = new StringBuilder();
        // The exclusion condition sits in the ON clause, so every power row survives the LEFT
        // OUTER JOIN and exclude_type is null when the package has no exclusion of type 1, 6 or 8;
        // the WHERE below keeps those null rows through its "IS NULL" branch.
        sql.append("(SELECT ").append("power_consuming_package").append(".")
                .append("package_name").append(",")
                .append("battery")
                .append(" FROM ").append("power_consuming_package")
                .append(" LEFT OUTER JOIN ").append("excluded_app")
                .append(" ON (").append("power_consuming_package").append(".")
                .append("package_name").append("=")
                .append("excluded_app").append(".")
                .append("package_name")
                .append(" AND (").append("exclude_type").append("=")
                .append(1)
                .append(" OR ").append("exclude_type").append("=")
                .append(6)
                .append(" OR ").append("exclude_type").append("=")
                .append(8)
                .append("))")
                .append(" LEFT OUTER JOIN ").append("AppFreezer")
                .append(" ON ").append("power_consuming_package").append(".")
                .append("package_name").append("=")
                .append("AppFreezer").append(".")
                .append("package_name")
                .append(" WHERE ").append("stopped").append("=0");
        // When isChinaPolicy is false, rows are dropped if AppFreezer has isSMFreezed = 1 or the
        // package carries exclusion type 1, 6 or 8; otherwise rows are dropped only if autoRun = 0
        // or exclusion type 1 is present, so types 6 and 8 do not filter there.
        if (!SmProviderUtils.isChinaPolicy()) {
            sql.append(" AND (").append("isSMFreezed").append(" IS NULL OR ")
                    .append("isSMFreezed").append("!=1) AND (")
                    .append("exclude_type").append(" IS NULL OR (").append("exclude_type")
                    .append("!=").append(1)
                    .append(" AND ").append("exclude_type").append("!=")
                    .append(6)
                    .append(" AND ").append("exclude_type").append("!=")
                    .append(8)
                    .append("))");
        } else {
            sql.append(" AND (").append("autoRun").append(" IS NULL OR ")
                    .append("autoRun").append("!=0) AND (")
                    .append("exclude_type").append(" IS NULL OR (").append("exclude_type")
                    .append("!=").append(1)
                    .append("))");
        }
        // Closes the parenthesis opened at the start of the SELECT so the text can be used as a
        // table expression.
        sql.append(")");

        queryBuilder.setTables(sql.toString());
    }

    /**
     * Builds a derived table of (package_name, crash_time, crash_count) for crash rows with
     * crash_stopped = 0 inside a fixed 7-day window, filtered by the exclusion and AppFreezer
     * rules chosen by isChinaPolicy; query then keeps packages with crash_count >= 10.
     */
    private void buildCrashRogueTables(SQLiteQueryBuilder queryBuilder) {
        // Same cutoff handling as buildCrashCountTables, with the day count fixed at 7 instead of
        // taken from the URI.
        String days = getTimeThreshold("7");
        if ("0".equals(days)) {
            days = String.valueOf(System.currentTimeMillis());
        }

        StringBuilder sql = new StringBuilder();
        sql.append("(SELECT ")
                .append("crash_info").append(".")
                .append("package_name").append(",")
                .append("crash_time").append(",")
                .append(" COUNT(").append("crash_info").append(".")
                .append("package_name").append(") AS ")
                .append("crash_count")
                .append(" FROM ").append("crash_info")
                .append(" LEFT OUTER JOIN ").append("excluded_app")
                .append(" ON (").append("crash_info").append(".")
                .append("package_name").append("=")
                .append("excluded_app").append(".")
                .append("package_name")
                .append(" AND (").append("exclude_type").append("=")
                .append(20)
                .append(" OR ").append("exclude_type").append("=")
                .append(6)
                .append(" OR ").append("exclude_type").append("=")
                .append(8)
                .append("))")
                .append(" LEFT OUTER JOIN ").append("AppFreezer")
                .append(" ON ").append("crash_info").append(".")
                .append("package_name").append("=")
                .append("AppFreezer").append(".")
                .append("package_name")
                .append(" WHERE ").append("crash_stopped").append("=0");
        // Branch order is inverted compared with buildPowerConsumingTables but the split is the
        // same: with isChinaPolicy true only autoRun = 0 and exclusion type 20 drop a row;
        // otherwise isSMFreezed = 1 and types 20, 6 and 8 do.
        if (SmProviderUtils.isChinaPolicy()) {
            sql.append(" AND (").append("autoRun").append(" IS NULL OR ")
                    .append("autoRun").append("!=0) AND (")
                    .append("exclude_type").append(" IS NULL OR (").append("exclude_type")
                    .append("!=").append(20)
                    .append("))");
        } else {
            sql.append(" AND (").append("isSMFreezed").append(" IS NULL OR ")
                    .append("isSMFreezed").append("!=1) AND (")
                    .append("exclude_type").append(" IS NULL OR (").append("exclude_type")
                    .append("!=").append(20)
                    .append(" AND ").append("exclude_type").append("!=")
                    .append(6)
                    .append(" AND ").append("exclude_type").append("!=")
                    .append(8)
                    .append("))");
        }
        // GROUP BY comes after the WHERE filters, so crash_count counts only rows that passed
        // them; HAVING then applies the 7-day cutoff.
        sql.append(" GROUP BY ").append("crash_info").append(".")
                .append("package_name")
                .append(" HAVING ").append("crash_time").append(" >= ").append(days)
                .append(")");

        queryBuilder.setTables(sql.toString());
    }

    /**
     * Builds the rogue list as a UNION ALL of two SELECTs over the two rogue views: packages with
     * at least 10 crashes in the 7-day window together with their battery value, and battery-view
     * packages that have no crash-view row at all, reported with crash_count 0.
     */
    private void buildRoguePathTables(SQLiteQueryBuilder queryBuilder) {
        // The views must exist before the SQL below references them. CREATE VIEW IF NOT EXISTS
        // leaves an existing view as it is, so editing the view definitions in createRogueViews
        // does not change views already stored in a database.
        createRogueViews();

        String days = getTimeThreshold("7");
        if ("0".equals(days)) {
            days = String.valueOf(System.currentTimeMillis());
        }

        StringBuilder sql = new StringBuilder();
        // First branch: counts crash-view rows per package and attaches battery, which the CASE
        // makes 0 when the battery view has no row for the package. Example: a package with 12
        // crash rows and no battery row yields (pkg, 12, 0); one with 9 crash rows is dropped by
        // the outer crash_count >= 10 filter.
        sql.append("SELECT * FROM (").append("SELECT ")
                .append("crash_view_for_rogue").append(".")
                .append("package_name").append(" AS ")
                .append("package_name").append(",")
                .append("COUNT(").append("crash_view_for_rogue").append(".")
                .append("package_name").append(") AS ")
                .append("crash_count").append(",")
                .append("( CASE WHEN ").append("battery").append(" IS NULL")
                .append(" THEN 0 ELSE ")
                .append("battery").append(" END ) AS ").append("battery")
                .append(" FROM ").append("crash_view_for_rogue")
                .append(" LEFT OUTER JOIN ").append("battery_view_for_rogue")
                .append(" ON (").append("crash_view_for_rogue").append(".")
                .append("package_name").append("=")
                .append("battery_view_for_rogue").append(".")
                .append("package_name")
                .append(")")
                .append(" GROUP BY ").append("crash_view_for_rogue").append(".")
                .append("package_name")
                .append(" HAVING ").append("crash_time").append(" >= ").append(days)
                .append(") WHERE ").append("crash_count").append(">=")
                .append("10");

        // Second branch: the correlated scalar subquery is NULL only when the crash view has no
        // row for the package, so each such battery-view package appears once with crash_count 0.
        // A package with some crash rows but fewer than 10 appears in neither branch.
        StringBuilder leftCondition = new StringBuilder();
        leftCondition.append("SELECT ")
            .append("battery_view_for_rogue").append(".")
            .append("package_name").append(" AS ")
            .append("package_name").append(",")
            .append("0 AS ").append("crash_count").append(",")
            .append("battery")
            .append(" FROM ")
            .append("battery_view_for_rogue")
            .append(" WHERE (SELECT ")
            .append("crash_view_for_rogue").append(".")
            .append("package_name")
            .append(" FROM ").append("crash_view_for_rogue")
            .append(" WHERE ").append("battery_view_for_rogue").append(".")
            .append("package_name").append("=")
            .append("crash_view_for_rogue").append(".")
            .append("package_name").append(") IS NULL");

        StringBuilder roguePath = new StringBuilder();
        // UNION ALL requires both SELECTs to produce the same columns in the same order:
        // package_name, crash_count, battery.
        roguePath.append("(")
            .append(sql).append(" UNION ALL ").append(leftCondition)
            .append(")");

        queryBuilder.setTables(roguePath.toString());
    }

    /**
     * Creates the two views read by buildRoguePathTables; it takes the writable database because
     * CREATE VIEW is a schema change even though it runs during a query.
     */
    private void createRogueViews() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        // crash_view_for_rogue keeps crash_info rows with crash_stopped = 0 whose package is not
        // frozen by isSMFreezed and has no exclusion of type 20. Unlike buildCrashRogueTables it
        // has no isChinaPolicy branch and ignores types 6 and 8.
        builder.append("CREATE VIEW IF NOT EXISTS ")
                .append("crash_view_for_rogue")
                .append(" AS ")

                .append("SELECT ")
                .append("crash_info").append(".")
                .append("package_name").append(" AS ")
                .append("package_name").append(",")
                .append("crash_time")
                .append(" FROM ").append("crash_info")
                .append(" LEFT OUTER JOIN ").append("excluded_app")
                .append(" ON (").append("crash_info").append(".")
                .append("package_name").append("=")
                .append("excluded_app").append(".")
                .append("package_name")
                .append(" AND ").append("exclude_type").append("=")
                .append(20)
                .append(")")
                .append(" LEFT OUTER JOIN ").append("AppFreezer")
                .append(" ON ").append("crash_info").append(".")
                .append("package_name").append("=")
                .append("AppFreezer").append(".")
                .append("package_name")
                .append(" WHERE ").append("crash_stopped").append("=0")
                .append(" AND (")
                .append("isSMFreezed").append(" IS NULL OR ")
                .append("isSMFreezed").append("!=1) AND (")
                .append("exclude_type").append(" IS NULL OR ")
                .append("exclude_type").append("!=").append(20)
                .append(")");
        db.execSQL(builder.toString());

        builder = new StringBuilder();
        // battery_view_for_rogue applies the same filters to power_consuming_package, using
        // stopped = 0 and exclusion type 1.
        builder.append("CREATE VIEW IF NOT EXISTS ")
                .append("battery_view_for_rogue")
                .append(" AS ")

                .append("SELECT ")
                .append("power_consuming_package").append(".")
                .append("package_name").append(",")
                .append("battery")
                .append(" FROM ").append("power_consuming_package")
                .append(" LEFT OUTER JOIN ").append("excluded_app")
                .append(" ON (").append("power_consuming_package").append(".")
                .append("package_name").append("=")
                .append("excluded_app").append(".")
                .append("package_name")
                .append(" AND ").append("exclude_type").append("=")
                .append(1)
                .append(")")
                .append(" LEFT OUTER JOIN ").append("AppFreezer")
                .append(" ON ").append("power_consuming_package").append(".")
                .append("package_name").append("=")
                .append("AppFreezer").append(".")
                .append("package_name")
                .append(" WHERE ").append("stopped").append("=0")
                .append(" AND (")
                .append("isSMFreezed").append(" IS NULL OR ")
                .append("isSMFreezed").append("!=1) AND (")
                .append("exclude_type").append(" IS NULL OR ")
                .append("exclude_type").append("!=").append(1)
                .append(")");
        db.execSQL(builder.toString());
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        // Paths with no case here, such as the forced, counter, rogue and sm_mode paths, throw
        // IllegalArgumentException rather than returning null.
        switch (uriMatcher.match(uri)) {
            case EXCLUDED_APPS:
                type = "vnd.android.cursor.dir/excluded_apps";
                break;
            case EXCLUDED_APPS_ID:
                type = "vnd.android.cursor.item/excluded_app";
                break;
            case CRASH_INFO:
                type = "vnd.android.cursor.dir/crash_info";
                break;
            case CRASH_INFO_ID:
            // Both crash_info/<days> forms return the item type even though their query yields one
            // grouped row per package.
            case CRASH_INFO_ID_COUNT:
                type = "vnd.android.cursor.item/crash_info";
                break;
            case CRASH_INFO_SUMMARY:
                type = "vnd.android.cursor.dir/crash_info_summary";
                break;
            case SETTINGS:
                type = "vnd.android.cursor.dir/Settings";
                break;
            case NOTIFICATION:
                type = "vnd.android.cursor.dir/notification_summary";
                break;
            case APPFREEZER:
                type = "vnd.android.cursor.dir/AppFreezer";
                break;
            case APPFREEZERWHITELIST:
                type = "vnd.android.cursor.dir/AppFreezerWhiteList";
                break;
            case POWER_CONSUMING:
                type = "vnd.android.cursor.dir/power_consuming_package";
                break;
            case ULTRA_DATA_SAVINGS:
                type = "vnd.android.cursor.dir/ultra_data_savings_package";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return type;
    }

    private void checkNotSystemCategory(ContentValues values) {
        // The cast and unboxing require exclude_category to be present as an Integer; an absent
        // key throws NullPointerException and another value type throws ClassCastException before
        // the category 2 check runs.
        int excludeCategory = (Integer) values.get("exclude_category");
        if (excludeCategory == 2) {
            throw new IllegalArgumentException("Cannot insert to system app table ");
        }
    }

    private String excludeSystemSelection(String selection) {
        // Builds the guard that keeps category 2 rows out of reach. Example: selection
        // "package_name=?" becomes "exclude_category != 2 AND ( package_name=? ) "; a null
        // selection leaves the guard alone.
        String category = "exclude_category" + " != " + String.valueOf(2);
        if (selection != null) {
            category += " AND ( " + selection + " ) ";
        }
        return category;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.secD(TAG, "Insert uri = " + uri + ", caller : " + getCallingPackage());
        Uri result = null;
        // -1 is the failure value from SQLiteDatabase.insert and is also returned by
        // insertCrashInfo when a crash is skipped; both leave result null.
        long id = -1;

        int match = uriMatcher.match(uri);
        // Notifications are sent unless the URI query carries ignore_notify with a value other
        // than 0 or false; bulkInsert sets it so each row does not notify.
        boolean ignoreNotifications = getIgnoreNotifyFlag(uri, "ignore_notify", false);

        switch (match) {
            case EXCLUDED_APPS:
                id = insertExcludedApp(values, false);
                break;
            case EXCLUDED_APPS_FORCED:
                id = insertExcludedApp(values, true);
                break;
            case CRASH_INFO:
                id = insertCrashInfo(values);
                break;
            case CRASH_INFO_SUMMARY:
                id = dbHelper.getWritableDatabase().insert(
                        "crash_info_summary", null, values);
                break;
            case SETTINGS:
                id = dbHelper.getWritableDatabase().insert("settings",
                        null, values);
                break;
            case NOTIFICATION:
                id = dbHelper.getWritableDatabase().insert(
                        "notification_summary", null, values);
                break;
            case APPFREEZER:
                id = insertAppFreezer(values);
                break;
            case APPFREEZERWHITELIST:
                id = dbHelper.getWritableDatabase().insert("AppFreezerWhiteList",
                        null, values);
                break;
            case POWER_CONSUMING:
                id = dbHelper.getWritableDatabase().insert("power_consuming_package",
                        null, values);
                break;
            case ULTRA_DATA_SAVINGS:
                id = dbHelper.getWritableDatabase().insert(
                        "ultra_data_savings_package", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // insertExcludedApp returns 0 for a duplicate, so a duplicate still counts as success
        // here: the result ends in /0 and observers are notified.
        if (id >= 0) {
            result = ContentUris.withAppendedId(uri, id);
            if (!ignoreNotifications) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return result;
    }

    /**
     * Adds an exclusion row unless the same (package_name, exclude_type) pair is already present.
     * The non-forced path first rejects category 2; forced callers, including resolveMetaData,
     * skip that check. exclude_type must be an Integer in values or the unboxing throws. Returns 0
     * for a duplicate, which callers cannot tell from a real row id 0.
     */
    private long insertExcludedApp(ContentValues values, boolean forced) {
        long id;
        if (!forced) {
            checkNotSystemCategory(values);
        }
        String packageName = (String) values.get("package_name");
        int excludeType = (Integer) values.get("exclude_type");
        if (dbHelper.isExcluded("excluded_app", packageName, excludeType)) {
            Log.secD(TAG, packageName + " already present for type " + excludeType);
            id = 0;
        } else {
            id = dbHelper.getWritableDatabase().insert("excluded_app", null,
                    values);
        }
        return id;
    }

    private long insertAppFreezer(ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Works on a copy so the enrichment steps below do not change the caller's ContentValues.
        ContentValues contentvalues = new ContentValues(values);
        String packageName = contentvalues.getAsString("package_name");

        // A caller-supplied isSMFreezed is kept; only a missing one defaults to 0.
        if (!contentvalues.containsKey("isSMFreezed")) {
            contentvalues.put("isSMFreezed", 0);
        }

        // Resolve whether the app is an app-opt target or not.
        resolveAppOptTarget(contentvalues, packageName);
        // applyExtrasFlag runs before resolveMetaData, so an exclusion that resolveMetaData adds
        // for this package does not affect extras until a later insert of the same package.
        applyExtrasFlag(contentvalues, packageName);
        if (SmProviderUtils.isChinaOwner()) {
            applyAutoRun(contentvalues, packageName);
        }
        // Must follow resolveAppOptTarget because it reads the isAppOptTarget value that step may
        // have just replaced.
        resolveMetaData(packageName, contentvalues);

        // Returns the new row id, or -1 if the insert fails; metadata failures do not stop the
        // insert because resolveMetaData catches them.
        return db.insert("AppFreezer", null, contentvalues);
    }

    /**
     * Runs only when packageType is supplied; then any isAppOptTarget from the caller is discarded
     * and replaced by the value SmProviderUtils.resolveAppType computes from the type and package
     * name.
     */
    private void resolveAppOptTarget(ContentValues values, String packageName) {
        if (values.containsKey("packageType")) {
            // getAsInteger can return null for an unconvertible value, which would make this
            // unboxing throw NullPointerException.
            int pkgType = values.getAsInteger("packageType");
            if (values.containsKey("isAppOptTarget")) {
                values.remove("isAppOptTarget");
            }
            int appOptTarget = SmProviderUtils.resolveAppType(pkgType, packageName);
            Log.secD(TAG, " " + packageName + " pkgType : " + pkgType + " appOpt Target ? " + appOptTarget);
            values.put("isAppOptTarget", appOptTarget);
        }
    }

    /**
     * When isChinaPolicy is false and the package has exclusion type 4 or 8 or isGearPackage is
     * true, extras is set to "9" whatever the caller passed; in all other cases extras is left as
     * given.
     */
    private void applyExtrasFlag(ContentValues values, String packageName) {
        if (!SmProviderUtils.isChinaPolicy()
                && (dbHelper.isExcluded("excluded_app", packageName, 4)
                        || dbHelper.isExcluded("excluded_app", packageName, 8)
                        || SmProviderUtils.isGearPackage(packageName))) {
            if (values.containsKey("extras")) {
                values.remove("extras");
            }
            values.put("extras", "9");
        }
    }

    /**
     * Writes autoRun "1" only when the caller gave no autoRun and shouldAutoRun agrees; it never
     * writes "0". insertAppFreezer calls it only when isChinaOwner is true.
     */
    private void applyAutoRun(ContentValues values, String packageName) {
        if (!values.containsKey("autoRun") && shouldAutoRun(values, packageName)) {
            values.put("autoRun", "1");
        }
    }

    /**
     * True when any one holds: isGearPackage, isFlagSet on the packageType value, or an exclusion
     * of type 30. Because of short-circuiting, the database lookup runs only when the first two
     * are false.
     */
    private boolean shouldAutoRun(ContentValues values, String packageName) {
        boolean autorun = false;
        if (values.containsKey("packageType")) {
            autorun = SmProviderUtils.isFlagSet(values.getAsInteger("packageType"));
        }
        return SmProviderUtils.isGearPackage(packageName) || autorun
                || dbHelper.isExcluded("excluded_app", packageName, 30);
    }

    /**
     * Skips packages whose isAppOptTarget is present and not 1; a missing value does not skip.
     * Otherwise it reads the package's manifest metadata, asks OptimizationTypeUpdater for a type,
     * lets it fill values, and for types 5 and 6 also adds a forced exclusion. Any exception,
     * including NameNotFoundException for a package not installed, is logged and swallowed, so the
     * AppFreezer row is still inserted with the values as they stood when the exception occurred.
     */
    private void resolveMetaData(String packageName, ContentValues values) {
        try {
            Integer isAppOptTarget = values.getAsInteger("isAppOptTarget");
            if (isAppOptTarget != null && isAppOptTarget != 1) {
                Log.secD(TAG, packageName + " is not app opt target. Skip resolve meta");
                return;
            }

            Context appContext = getContext().getApplicationContext();
            ApplicationInfo app = appContext.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            OptimizationTypeUpdater optimizationUpdater = new OptimizationTypeUpdater();
            int itemType = optimizationUpdater.resolveOptimizationType(appContext, app);
            Log.secI(TAG, "pkg : " + packageName + ", meta data type : " + itemType);

            // fillValuesByOptType writes into the same copy that insertAppFreezer later inserts.
            optimizationUpdater.fillValuesByOptType(packageName, itemType, values);

            // Some meta data types also add a forced exclusion entry for the package.
            switch (itemType) {
                // Category 2 is rejected by checkNotSystemCategory, so this must use the forced
                // insert; its duplicate check keeps repeated AppFreezer inserts from adding the
                // same exclusion twice. Type 6 added here is one of the types
                // buildPowerConsumingTables filters on when isChinaPolicy is false.
                case 5: {
                    ContentValues packageExcluded = new ContentValues();
                    packageExcluded.put("package_name", packageName);
                    packageExcluded.put("exclude_category", 2);
                    packageExcluded.put("exclude_type", 6);
                    insertExcludedApp(packageExcluded, true);
                }
                    break;
                // Adds exclusion type 8, which is also one of the types that make applyExtrasFlag
                // set extras on a later insert of the package.
                case 6: {
                    ContentValues packageExcluded = new ContentValues();
                    packageExcluded.put("package_name", packageName);
                    packageExcluded.put("exclude_category", 2);
                    packageExcluded.put("exclude_type", 8);
                    insertExcludedApp(packageExcluded, true);
                }
                    break;
                default:
                    Log.secI(TAG, "type : " + packageName);
            }
        } catch (Exception e) {
            Log.secE(TAG, "resolve metadata fail : " + packageName, e);
        }
    }

    /**
     * Returns -1 for a skipped package, so insert gives a null Uri and sends no notification.
     * crash_time is always stamped with the current time, overriding any caller value. After a
     * successful insert, crash_stopped is reset to 0 on every row of that package, so one new
     * crash makes all its older rows visible again to the crash_stopped = 0 filters.
     */
    private long insertCrashInfo(ContentValues values) {
        long id = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentvalues = new ContentValues();
        contentvalues.putAll(values);

        String packageName = contentvalues.getAsString("package_name");
        if (!isCrashExcluded(packageName)) {
            contentvalues.put("crash_time", System.currentTimeMillis());
            id = db.insert("crash_info", null, contentvalues);
            if (id != -1) {
                contentvalues.clear();
                contentvalues.put("crash_stopped", 0);
                db.update("crash_info", contentvalues,
                        "package_name" + "=?", new String[] {
                                packageName});
            }
        }
        return id;
    }

    /**
     * Skips crashes from "system", from the launcher package, from packages with exclusion type 3,
     * and from packages isDownloadedApp rejects; the PackageManager lookup is last, so it runs
     * only when the cheaper checks pass.
     */
    private boolean isCrashExcluded(String packageName) {
        return "system".equals(packageName)
                || "com.sec.android.app.launcher".equals(packageName)
                || dbHelper.isExcluded("excluded_app", packageName, 3)
                || !isDownloadedApp(getContext().getPackageManager(), packageName);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.secD(TAG, "delete uri = " + uri + ", caller : " + getCallingPackage());
        int rowCount;
        // Only AppFreezerWhiteList deletes clear this; every other path may notify.
        boolean notify = true;
        String table;
        int match = uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (match) {
            case EXCLUDED_APPS:
                // The guard keeps category 2 rows; only the forced path below deletes without it.
                selection = excludeSystemSelection(selection);
                rowCount = db.delete("excluded_app", selection, selectionArgs);
                break;
            case EXCLUDED_APPS_ID:
                selection = excludeSystemSelection(selection);
                // The matcher accepts only a numeric last segment here, so the id concatenated
                // into the clause is a number.
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowCount = db.delete("excluded_app", "_id" + "=" + id,
                            null);
                } else {
                    rowCount = db.delete("excluded_app", "_id" + "=" + id
                            + " and " + selection, selectionArgs);
                }
                break;
            case EXCLUDED_APPS_FORCED:
                rowCount = db.delete("excluded_app", selection, selectionArgs);
                break;
            case CRASH_INFO:
                rowCount = db.delete("crash_info", selection, selectionArgs);
                break;
            case CRASH_INFO_ID:
                // crash_info/<days> deletes crash rows older than the window; see
                // deleteOldCrashInfo for its -1 result.
                rowCount = deleteOldCrashInfo(uri, selection, selectionArgs, db);
                break;
            case CRASH_INFO_SUMMARY:
                rowCount = db.delete("crash_info_summary", selection,
                        selectionArgs);
                break;
            case SETTINGS:
                rowCount = db.delete("settings", selection, selectionArgs);
                break;
            case NOTIFICATION:
                rowCount = db.delete("notification_summary", selection,
                        selectionArgs);
                break;
            case APPFREEZER:
                rowCount = db.delete("AppFreezer", selection, selectionArgs);
                break;
            case APPFREEZERWHITELIST:
                notify = false;
                rowCount = db.delete("AppFreezerWhiteList", selection, selectionArgs);
                break;
            case POWER_CONSUMING:
                rowCount = db.delete("power_consuming_package", selection, selectionArgs);
                break;
            case ULTRA_DATA_SAVINGS:
                table = "ultra_data_savings_package";
                rowCount = db.delete(table, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notification is sent only when rows were removed, so the -1 from deleteOldCrashInfo and
        // a 0 count send nothing.
        if (notify && rowCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowCount;
    }

    /**
     * Deletes crash_info rows older than a day window given as the last URI segment, combined with
     * any caller selection. Returns -1 when the cutoff resolves to "0" or when nothing matches,
     * instead of 0.
     */
    private int deleteOldCrashInfo(Uri uri, String selection, String[] selectionArgs,
            SQLiteDatabase db) {
        // Example: crash_info/30 gives a cutoff of now minus 2,592,000,000 ms; a window reaching
        // before the epoch yields "0" and stops here.
        String days = getTimeThreshold(uri.getLastPathSegment());
        if ("0".equals(days)) {
            return -1;
        }

        // The caller's selection is wrapped in parentheses so an OR inside it cannot escape the
        // age condition.
        selection = "crash_time" + " < " + days + " "
                + (selection == null ? "" : " AND (" + selection + ")");
        // The LIMIT is appended to the order-by text to probe cheaply for one matching row; the
        // delete runs only when the probe finds one.
        Cursor cursor = db.query("crash_info", new String[] {"_id"},
                selection, selectionArgs, null,
                null, "crash_time ASC" + " LIMIT 1");
        int rowCount = -1;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                rowCount = db.delete("crash_info", selection, selectionArgs);
            }
            cursor.close();
        }
        return rowCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.secD(TAG, "update uri = " + uri + ", caller : " + getCallingPackage());
        int rowCount = 0;
        String table;
        int match = uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        boolean ignoreNotifications = getIgnoreNotifyFlag(uri,
                "ignore_notify", false);
        switch (match) {
            case EXCLUDED_APPS:
                // The category check applies only when the update changes exclude_category; the
                // guard in the selection separately keeps existing category 2 rows from being
                // matched.
                if (values.containsKey("exclude_category")) {
                    checkNotSystemCategory(values);
                }
                table = "excluded_app";
                selection = excludeSystemSelection(selection);
                rowCount = db.update(table, values, selection, selectionArgs);
                break;
            case EXCLUDED_APPS_ID:
                if (values.containsKey("exclude_category")) {
                    checkNotSystemCategory(values);
                }
                table = "excluded_app";
                selection = excludeSystemSelection(selection);
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowCount = db.update(table, values, "_id" + "=" + id, null);
                } else {
                    rowCount = db.update(table, values, "_id" + "=" + id + " and " + selection,
                            selectionArgs);
                }
                break;
            case EXCLUDED_APPS_FORCED:
                // The forced path skips both the category check and the guard, so it can modify
                // system-category rows.
                table = "excluded_app";
                rowCount = db.update(table, values, selection, selectionArgs);
                break;
            case CRASH_INFO:
                table = "crash_info";
                rowCount = db.update(table, values, selection, selectionArgs);
                break;
            case CRASH_INFO_SUMMARY:
                table = "crash_info_summary";
                rowCount = db.update(table, values, selection, selectionArgs);
                break;
            case SETTINGS:
                table = "settings";
                rowCount = db.update(table, values, selection, selectionArgs);
                break;
            case NOTIFICATION:
                table = "notification_summary";
                rowCount = db.update(table, values, selection, selectionArgs);
                break;
            case APPFREEZER:
                table = "AppFreezer";
                if (values != null) {
                    String extras = values.getAsString("extras");
                    if (!TextUtils.isEmpty(extras)) {
                        // Setting extras to "0" also resets notifiedCount to 0 in the same update.
                        if ("0".equals(extras)) {
                            values.put("notifiedCount", 0);
                        }
                    }
                }
                rowCount = db.update(table, values, selection, selectionArgs);
                break;
            case APPFREEZER_NOTIFIEDCOUNT:
            case APPFREEZER_READCOUNT:
                // selectionArgs are _id values and values and selection are ignored; each id gets
                // its own UPDATE that adds 1 to the column, with ifnull treating a null count as
                // 0. Example: args {"3", "5"} run two statements and report rowCount 2 whether or
                // not those ids exist. A null selectionArgs throws NullPointerException here.
                String column = match == APPFREEZER_READCOUNT ? "readCount" : "notifiedCount";
                int count = selectionArgs.length;
                for (int index = 0; index < count; index++) {
                    String sql = "UPDATE AppFreezer SET " + column + "= ifnull(" + column + ",0)+1 WHERE _id=?";
                    db.execSQL(sql, new String[] {
                            selectionArgs[index]
                    });
                }
                rowCount = selectionArgs.length;
                break;
            case APPFREEZERWHITELIST:
                table = "AppFreezerWhiteList";
                rowCount = db.update(table, values, selection, selectionArgs);
                break;
            case POWER_CONSUMING:
                table = "power_consuming_package";
                rowCount = db.update(table, values, selection, selectionArgs);
                break;
            case ULTRA_DATA_SAVINGS:
                table = "ultra_data_savings_package";
                rowCount = db.update(table, values, selection, selectionArgs);
                break;
            case SM_MODE_IN_SETTINGS:
                // No database work: the row count is 1 when syncSmModeProperty reports success and
                // 0 otherwise.
                if (!SmProviderUtils.syncSmModeProperty(getContext())) {
                    rowCount = 0;
                } else {
                    rowCount = 1;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (!ignoreNotifications) {
            // AppFreezer changes notify a URI carrying MARs=true, so that notification is sent to
            // a URI that differs from the plain AppFreezer path.
            if (match == APPFREEZER) {
                uri = uri.buildUpon().appendQueryParameter("MARs", "true").build();
            }
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowCount;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int count = 0;
        Log.secI(TAG, "Uri : " + uri + ", caller : " + getCallingPackage());
        // Example: the AppFreezer path becomes AppFreezer?ignore_notify=true, which
        // getIgnoreNotifyFlag reads as true.
        Uri insertUri = uri.buildUpon().appendQueryParameter("ignore_notify", "true")
                .build();

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            for (ContentValues value : values) {
                if (insert(insertUri, value) != null) {
                    ++count;
                }
            }
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Treats a package as downloaded unless it has FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP or
     * cannot be found; any of those returns false, which makes isCrashExcluded skip the crash.
     */
    private boolean isDownloadedApp(PackageManager packageManager, String packageName) {
        boolean isDownloaded = true;
        try {
            ApplicationInfo packageInfo = packageManager.getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA);
            if (((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    || ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                Log.secE(TAG, "system app, skipp Bug record");
                isDownloaded = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.secE(TAG, "Skip unnamed package", e);
            isDownloaded = false;
        }
        Log.secE(TAG, "App : " + packageName + ", isDownlaoded : " + isDownloaded);
        return isDownloaded;
    }

    /**
     * Searches the raw encoded query for the first occurrence of param: absent gives defaultValue,
     * present gives true unless it is immediately followed by "=0", or "=false" in any case,
     * ending at the end of the query or at '&'. Examples: "ignore_notify=true" gives true,
     * "ignore_notify=FALSE&x=1" gives false, "ignore_notify=00" gives true.
     */
    static boolean getIgnoreNotifyFlag(Uri uri, String param, boolean defaultValue) {
        boolean notifyFlag = defaultValue;
        String query = uri.getEncodedQuery();
        if (query != null) {
            int index = query.indexOf(param);
            if (index != -1) {
                notifyFlag = true;
                int notifyIndex = index + param.length();
                if (matchesQueryParam(query, notifyIndex, "=0", false)
                        || matchesQueryParam(query, notifyIndex, "=false", true)) {
                    notifyFlag = false;
                }
            }
        }
        return notifyFlag;
    }

    /**
     * regionMatches returns false instead of throwing when the region runs past the end, and the
     * end check ensures "=0" does not match the start of a longer value such as "=01".
     */
    private static boolean matchesQueryParam(
            String query, int pos, String str, boolean ignoreCase) {
        int flagLength = str.length();
        return query.regionMatches(ignoreCase, pos, str, 0, flagLength) &&
                (query.length() == pos + flagLength || query.charAt(pos + flagLength) == '&');
    }
}
