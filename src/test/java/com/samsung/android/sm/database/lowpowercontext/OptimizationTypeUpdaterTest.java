/*
 * Robolectric tests for how package-replacement broadcasts and AppManagementService refresh the
 * app freezer table through the content provider, and for what OptimizationTypeUpdater writes for
 * each optimization type. Each test first seeds rows and installed packages through the resolver
 * and helpers inherited from AppTestCase, then triggers the receiver, the service or the updater
 * directly. Service starts are only queued by Robolectric, so runQueuedServices must run before
 * any assertion on the table. Results are checked as comma-joined column strings or as counts of
 * notified URIs.
 */
package com.samsung.android.sm.database.lowpowercontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;

import com.samsung.android.sm.database.AppTestCase;
import com.samsung.android.sm.database.DatabaseContract;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OptimizationTypeUpdaterTest extends AppTestCase {
    private static final Uri APP_FREEZER = DatabaseContract.AppFreezerColumns.APP_FREEZER_URI;

    /**
     * EXTRA_REPLACING marks an update of an installed package; the first test also sends an
     * ACTION_PACKAGE_ADDED without it and expects no service to start.
     */
    private void replacePackage(String packageName) {
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        replaced.putExtra(Intent.EXTRA_REPLACING, true);
        broadcast(replaced);
    }

    /**
     * Drains the started-service queue until getNextStartedService gives null, so the queue ends
     * empty; intents for other services are dropped. handleIntent runs the service's work on the
     * test thread, so its writes are visible once this returns.
     */
    private void runQueuedServices() {
        for (Intent queued = shadowOf(app).getNextStartedService(); queued != null; queued = shadowOf(app).getNextStartedService()) {
            if (AppManagementService.class.getName().equals(queued.getComponent().getClassName())) {
                Robolectric.buildIntentService(AppManagementService.class, queued).create().handleIntent();
            }
        }
    }

    private String freezer(String packageName) {
        // SQLite's || joins the three columns, e.g. "1,1,9"; if any of them is NULL the whole
        // result is NULL.
        return column(APP_FREEZER, "isAppOptTarget || ',' || isSMFreezed || ',' || extras", "package_name=?", packageName);
    }

    @Test
    public void replacedPackageGetsItsTargetRefreshedThroughTheProvider() {
        // Without this property the receiver starts nothing, as the second test checks.
        SystemProperties.set("dev.ssrm.lpc_ver", "1");
        PackageInfo signed = installPackage("com.example.changed", 0);
        signed.applicationInfo.metaData = new Bundle();
        // Only com.example.changed gets optimization_key meta-data; reinstalling it makes the
        // shadow package manager return the metadata.
        signed.applicationInfo.metaData.putString("optimization_key", "c2lnbmVkIGJ5IG5vYm9keQ==");
        shadowOf(app.getPackageManager()).installPackage(signed);
        installPackage("com.example.same", 0);
        resolver.insert(APP_FREEZER, values("package_name", "com.example.changed", "packageType", 7, "isSMFreezed", 1, "extras", "1"));
        resolver.insert(APP_FREEZER, values("package_name", "com.example.same", "packageType", 7));
        // Clearing isAppOptTarget here means the later "1,1,1" can only pass if the replacement
        // flow writes it back to 1.
        resolver.update(APP_FREEZER, values("isAppOptTarget", 0), "package_name=?", args("com.example.changed"));
        // Drops services started during setup, so runQueuedServices handles only those the
        // broadcast queues.
        shadowOf(app).clearStartedServices();

        replacePackage("com.example.changed");
        runQueuedServices();
        assertEquals("1,1,1", freezer("com.example.changed"));

        // com.example.same has no optimization_key, so its replacement must add no change
        // notifications.
        int notified = shadowOf(resolver).getNotifiedUris().size();
        replacePackage("com.example.same");
        runQueuedServices();
        assertEquals(notified, shadowOf(resolver).getNotifiedUris().size());

        Intent fresh = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.changed"));
        broadcast(fresh);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void receiverDoesNothingWithoutTheLowPowerVersion() {
        installPackage("com.example.changed", 0);
        // dev.ssrm.lpc_ver is never set in this test, so even a replacing broadcast must start no
        // service.
        replacePackage("com.example.changed");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceIgnoresOtherIntentsAndUnknownPackages() {
        resolver.insert(APP_FREEZER, values("package_name", "com.example.gone", "packageType", 7));
        resolver.update(APP_FREEZER, values("isAppOptTarget", 0), null, null);
        int notified = shadowOf(resolver).getNotifiedUris().size();
        // A null intent, an intent with a foreign action and an update for a package that has a
        // row but was never installed must all leave the table and notifications unchanged.
        Robolectric.buildIntentService(AppManagementService.class, null).create().handleIntent();
        Robolectric.buildIntentService(AppManagementService.class, new Intent("other").putExtra("PACKAGE_NAME", "com.example.gone"))
                .create().handleIntent();
        AppManagementService.startUpdate(app, "com.example.gone");
        runQueuedServices();
        assertEquals(notified, shadowOf(resolver).getNotifiedUris().size());
        assertEquals("0", column(APP_FREEZER, "isAppOptTarget", "package_name=?", "com.example.gone"));
    }

    @Test
    public void eachOptimizationTypeWritesItsValuesUnderItsConditions() {
        OptimizationTypeUpdater updater = new OptimizationTypeUpdater();
        // Every row starts with isSMFreezed 1 and extras "9", except t3plain with extras "1" and
        // t2user with userChanged 1.
        String[] names = {"t1", "t2", "t2user", "t3", "t3plain", "t4", "t5", "t6"};
        for (String name : names) {
            resolver.insert(APP_FREEZER, values("package_name", "com.example." + name, "packageType", 7,
                    "isSMFreezed", 1, "extras", name.equals("t3plain") ? "1" : "9", "userChanged", name.equals("t2user") ? 1 : 0));
        }
        // t2 starts unfrozen, so "1,1,9" for it shows type 2 sets isSMFreezed, while t2user shows
        // it is kept when the user changed the app.
        resolver.update(APP_FREEZER, values("isSMFreezed", 0), "package_name=?", args("com.example.t2"));
        // types[i] pairs with names[i]: t1 gets type 1, both t2 rows type 2, both t3 rows type 3,
        // and so on.
        int[] types = {1, 2, 2, 3, 3, 4, 5, 6};
        for (int i = 0; i < names.length; i++) {
            updater.updatePackageOptType(app, "com.example." + names[i], types[i]);
        }
        assertEquals("0,0,9", freezer("com.example.t1"));
        assertEquals("1,1,9", freezer("com.example.t2"));
        assertEquals("1,1,9", freezer("com.example.t2user"));
        // Type 3 turns extras "9" into "2" and unfreezes, but t3plain, with extras "1", keeps
        // "1,1,1".
        assertEquals("1,0,2", freezer("com.example.t3"));
        assertEquals("1,1,1", freezer("com.example.t3plain"));
        assertEquals("1,0,9", freezer("com.example.t4"));
        assertEquals("1,0,2", freezer("com.example.t5"));
        assertEquals("1,0,9", freezer("com.example.t6"));
        Uri excluded = DatabaseContract.ExcludedAppColumns.EXCLUDED_APP_URI;
        // Types 5 and 6 also add excluded-app rows, both with category 2 but with exclude_type 6
        // and 8.
        assertEquals("2,6", column(excluded, "exclude_category || ',' || exclude_type", "package_name=?", "com.example.t5"));
        assertEquals("2,8", column(excluded, "exclude_category || ',' || exclude_type", "package_name=?", "com.example.t6"));
        // For a package with no row, types 3 and 5 both fill isSMFreezed 0 and extras 2.
        for (int type : new int[]{3, 5}) {
            ContentValues filled = new ContentValues();
            updater.fillValuesByOptType("com.example.new", type, filled);
            assertEquals("0,2", filled.getAsString("isSMFreezed") + "," + filled.getAsString("extras"));
        }
    }

    @Test
    public void stoppedOrUnknownPackagesCountAsNotInstalled() {
        OptimizationTypeUpdater updater = new OptimizationTypeUpdater();
        installPackage("com.example.running", 0);
        installPackage("com.example.stopped", ApplicationInfo.FLAG_STOPPED);
        assertTrue(updater.isPackageInstalled(app, "com.example.running"));
        // FLAG_STOPPED makes an installed package count as not installed, like an unknown one.
        assertFalse(updater.isPackageInstalled(app, "com.example.stopped"));
        assertFalse(updater.isPackageInstalled(app, "com.example.gone"));
        assertEquals(0, updater.resolveOptimizationType(app, app.getApplicationInfo()));
    }
}
