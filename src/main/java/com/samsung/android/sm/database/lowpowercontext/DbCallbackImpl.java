/*
 * Builds and migrates the SQLite schema by handing each table's creation to the owning store. A
 * fresh database gets eighteen tables in a fixed order. An upgrade from a known old version, 2000
 * to 2003, adds only the tables and columns that came after it and keeps existing rows. Any other
 * old version drops the tables and rebuilds the schema through onCreate, so its rows are lost.
 */
package com.samsung.android.sm.database.lowpowercontext;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates and upgrades the low-power context tables through the owner's create methods.
 */
class DbCallbackImpl implements LowPowerDataStore.SchemaCallback {
    final LowPowerDataStore owner;

    DbCallbackImpl(LowPowerDataStore owner) {
        this.owner = owner;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.owner.createUsageLogTable(db);
        this.owner.createRunningServiceLogTable(db);
        this.owner.createNotiInfoTable(db);
        this.owner.createAppInfoTable(db);
        this.owner.createAnalysisInfoTable(db);
        this.owner.createUsageStatsTable(db);
        this.owner.createSystemEnvInfoTable(db);
        this.owner.createDebugLogInfoTable(db);
        this.owner.createAwayFromPhoneStatsTable(db);
        this.owner.createAwayFromPhonePatternTable(db);
        this.owner.createScreenStateLogTable(db);
        this.owner.createSleepingTimeStatsTable(db);
        this.owner.createSleepDetectionResultTable(db);
        this.owner.createPlaceIdLogTable(db);
        this.owner.createPlaceIdStatsTable(db);
        this.owner.createPlaceAppStatsTable(db);
        this.owner.createSettingsLogTable(db);
        this.owner.createPlaceSettingStatsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // newVersion is only logged; the steps chosen depend solely on oldVersion.
        LowPowerContextUtil.logInfo("DataStore", "onUpgrade> oldversion=" + oldVersion + ", newVersion=" + newVersion);
        // Each known version falls through to apply every later upgrade step
        switch (oldVersion) {
            // Example: oldVersion 2001 skips this line, then runs the 2001, 2002 and 2003 steps,
            // ending with the column additions and the break.
            case 2000:
                this.owner.createSystemEnvInfoTable(db);
            case 2001:
                this.owner.createAwayFromPhoneStatsTable(db);
                this.owner.createAwayFromPhonePatternTable(db);
            case 2002:
                this.owner.createScreenStateLogTable(db);
                this.owner.createSleepingTimeStatsTable(db);
                this.owner.createSleepDetectionResultTable(db);
            case 2003:
                this.owner.createPlaceIdLogTable(db);
                this.owner.createPlaceAppStatsTable(db);
                this.owner.createSettingsLogTable(db);
                this.owner.createPlaceSettingStatsTable(db);
                this.owner.createPlaceIdStatsTable(db);
                // SQLite rejects ADD COLUMN for a column that already exists. Any such failure is
                // ignored, and a failure in the first statement also skips the second.
                try {
                    db.execSQL("ALTER TABLE usage_log ADD COLUMN '" + "class_name" + "' STRING DEFAULT NULL;");
                    db.execSQL("ALTER TABLE place_app_stats ADD COLUMN '" + "class_name" + "' STRING DEFAULT NULL;");
                } catch (Exception e) {
                }
                break;
            // Reached by every old version outside 2000 to 2003, whether older or newer.
            default:
                // Drops seventeen tables and the usage_log end-time index before rebuilding; IF
                // EXISTS lets this run on a partly built schema.
                db.execSQL("DROP TABLE IF EXISTS app_info");
                db.execSQL("DROP TABLE IF EXISTS usage_log");
                db.execSQL("DROP INDEX IF EXISTS end_time_idx_usage_log");
                db.execSQL("DROP TABLE IF EXISTS running_service_log");
                db.execSQL("DROP TABLE IF EXISTS usage_stats");
                db.execSQL("DROP TABLE IF EXISTS analysis_info");
                db.execSQL("DROP TABLE IF EXISTS noti_info");
                db.execSQL("DROP TABLE IF EXISTS system_env_info");
                db.execSQL("DROP TABLE IF EXISTS away_from_phone_stats");
                db.execSQL("DROP TABLE IF EXISTS away_from_phone_pattern");
                db.execSQL("DROP TABLE IF EXISTS screen_state_log");
                db.execSQL("DROP TABLE IF EXISTS sleeping_time_stats");
                db.execSQL("DROP TABLE IF EXISTS sleep_detection_result");
                db.execSQL("DROP TABLE IF EXISTS place_id_log");
                db.execSQL("DROP TABLE IF EXISTS place_id_stats");
                db.execSQL("DROP TABLE IF EXISTS place_app_stats");
                db.execSQL("DROP TABLE IF EXISTS settings_log");
                db.execSQL("DROP TABLE IF EXISTS place_setting_stats");
                // Recreates the tables on the same connection, so the rebuilt tables start empty.
                onCreate(db);
                break;
        }
    }
}
