package com.samsung.android.sm.database;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemProperties;

import com.samsung.android.sm.database.excludelist.ExcludeListUpdateService;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: boots the app from its manifest under Robolectric, as Android does at boot, and
 * prints what it set going. Run with `mvn -B -q test -Dtest=Boot` (not part of the test suite).
 */
public class Boot extends AppTestCase {
    @Test
    public void boot() throws Exception {
        SystemProperties.set("dev.ssrm.lpc_ver", "1");

        // The first client call makes the host create SmProvider, which creates and seeds sm.db.
        Cursor settings = resolver.query(DatabaseContract.SettingsColumns.SETTINGS_URI,
                new String[]{"key", "value"}, null, null, null);
        while (settings.moveToNext()) {
            System.out.println("settings: " + settings.getString(0) + " = " + settings.getString(1));
        }
        settings.close();
        Map<Integer, Integer> excludedByType = new TreeMap<>();
        Cursor excluded = resolver.query(DatabaseContract.ExcludedAppColumns.EXCLUDED_APP_URI,
                new String[]{"exclude_type"}, null, null, null);
        while (excluded.moveToNext()) {
            excludedByType.merge(excluded.getInt(0), 1, Integer::sum);
        }
        excluded.close();
        System.out.println("excluded_app rows by exclude_type: " + excludedByType);

        // Run what onCreate queued: the exclude-list sync.
        Intent queued = shadowOf(app).getNextStartedService();
        System.out.println("queued service: " + queued.getComponent().getClassName() + " " + queued.getAction());
        Robolectric.buildIntentService(ExcludeListUpdateService.class, queued).create().handleIntent();

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        SQLiteDatabase lowPowerDb = SQLiteDatabase.openDatabase(
                app.getDatabasePath("lowpowercontext-system-db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor env = lowPowerDb.rawQuery("SELECT name, value FROM system_env_info", null);
        while (env.moveToNext()) {
            System.out.println("engine system_env_info: " + env.getString(0) + " = " + env.getString(1));
        }
        env.close();
        lowPowerDb.close();
        Cursor last = resolver.query(
                Uri.parse("content://com.samsung.android.sm.lowpowercontext/log/service/running/last"), null, null, null, null);
        last.moveToFirst();
        System.out.println("low-power provider up, last captured time: " + last.getLong(0));
        last.close();
        System.out.println("persist.sys.sm_mode = " + SystemProperties.get("persist.sys.sm_mode", "0"));
    }
}
