/*
 * Builds the content URIs under one provider authority. Each nested class appends a path segment
 * to a parent URI, so paths nest, for example battery_policy sits under settings and both count
 * URIs sit under AppFreezer. The column classes inherit the _ID and _COUNT names from BaseColumns.
 */
package com.samsung.android.sm.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DatabaseContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.samsung.android.sm");

    public static final class SettingsColumns implements BaseColumns {

        public static final Uri SETTINGS_URI = Uri.withAppendedPath(CONTENT_URI, "settings");
        public static final Uri BATTERY_POLICY_URI = Uri.withAppendedPath(SETTINGS_URI, "battery_policy");
    }

    public static final class AppFreezerColumns implements BaseColumns {

        // URIs
        public static final Uri APP_FREEZER_URI = Uri.withAppendedPath(CONTENT_URI, "AppFreezer");
        public static final Uri NOTIFIED_COUNT_URI = Uri.withAppendedPath(APP_FREEZER_URI, "notifiedCount");
        public static final Uri READ_COUNT_URI = Uri.withAppendedPath(APP_FREEZER_URI, "readCount");
    }

    /**
     * Adds no members of its own, so ExcludedAppColumns gets only the BaseColumns names through
     * it.
     */
    public interface CommonColumns extends BaseColumns {
    }

    public static final class ExcludedAppColumns implements CommonColumns {

        public static final Uri EXCLUDED_APP_URI = Uri.withAppendedPath(CONTENT_URI, "excluded_app");
    }
}
