/*
 * Tests the service that copies a policy provider's exclude lists into the local excluded-app
 * table, through Robolectric content providers and an intent service. Each sync test first touches
 * the excluded-app provider, which queues the sync intent, and then installs a fake policy
 * provider carrying a server version and category/item pairs. It then runs the service and reads
 * the outcome back: the rows for each exclude type, the app-freezer row and the stored syncVersion
 * setting. The last test checks the mapping between type names and numeric codes on its own.
 */
package com.samsung.android.sm.database.excludelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.samsung.android.sm.database.AppTestCase;
import com.samsung.android.sm.database.DatabaseContract;
import com.samsung.android.sm.policy.PolicyProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ExcludeListUpdateServiceTest extends AppTestCase {
    private static final Uri EXCLUDED = DatabaseContract.ExcludedAppColumns.EXCLUDED_APP_URI;
    private static final Uri FORCED = Uri.withAppendedPath(EXCLUDED, "forced");
    /**
     * Items go under the smartmanager path, the same policy name the list row inserted below
     * carries.
     */
    private static final Uri POLICY_ITEMS = Uri.withAppendedPath(PolicyContract.PolicyItem.CONTENT_URI, "smartmanager");

    /** Installs the policy app's provider as the device would have it, at the given server version. */
    private void installPolicyServer(long version, String... categoryAndItems) {
        ProviderInfo info = new ProviderInfo();
        info.authority = PolicyProvider.AUTHORITY;
        info.packageName = "com.samsung.android.sm.policy";
        info.name = PolicyProvider.class.getName();
        // The provider needs both steps: the shadow package manager must know the authority, and
        // the built provider must exist, before resolver calls reach it.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        Robolectric.buildContentProvider(PolicyProvider.class).create(info);
        resolver.insert(PolicyContract.PolicyList.CONTENT_URI, values("policyName", "smartmanager", "policyVersion", version));
        // Arguments come in category/item pairs; an odd count would throw at i + 1.
        for (int i = 0; i < categoryAndItems.length; i += 2) {
            resolver.insert(POLICY_ITEMS, values("category", categoryAndItems[i], "item", categoryAndItems[i + 1]));
        }
    }

    /** Runs the sync on the intent that sm.db's creation queued. */
    private void runQueuedSync() {
        Intent queued = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(ExcludeListUpdateService.class, queued).create().handleIntent();
    }

    private String excluded(int type) {
        // The category 2 filter matches what addSystemExclude writes, so only those rows are
        // compared. The assertions read the result as a comma-joined list.
        return column(EXCLUDED, "package_name", "exclude_category=2 AND exclude_type=" + type);
    }

    private void addSystemExclude(String packageName, int type) {
        resolver.insert(FORCED, values("package_name", packageName, "exclude_category", 2, "exclude_type", type));
    }

    @Test
    public void newerServerListReplacesTheSystemExcludeLists() {
        // The count only forces the provider to create the database, which queues the intent that
        // runQueuedSync takes; without it getNextStartedService returns nothing.
        count(EXCLUDED, null);
        addSystemExclude("com.example.localauto", 30);
        resolver.insert(DatabaseContract.AppFreezerColumns.APP_FREEZER_URI,
                values("package_name", "com.example.newspcm", "isSMFreezed", 1, "extras", "1"));
        installPolicyServer(5, "battery", "com.android.phone", "battery", "com.example.newbattery",
                "ram", "com.android.phone", "spcm", "com.example.newspcm", "autoRun", "com.example.auto");

        runQueuedSync();

        // With the codes from the mapper test, the battery (1), ram (3) and spcm (4) lists are
        // replaced by the server items, but autoRun (30) keeps its local entry even though the
        // server sent com.example.auto.
        assertEquals("com.android.phone,com.example.newbattery", excluded(1));
        assertEquals("com.android.phone", excluded(3));
        assertEquals("com.example.newspcm", excluded(4));
        assertEquals("com.example.localauto", excluded(30));
        // The freezer row for the app that joined the spcm list changes from 1 and "1" to 0 and 9.
        assertEquals("0,9", column(DatabaseContract.AppFreezerColumns.APP_FREEZER_URI, "isSMFreezed || ',' || extras",
                "package_name=?", "com.example.newspcm"));
        assertEquals("5", column(DatabaseContract.SettingsColumns.SETTINGS_URI, "value", "key=?", "syncVersion"));

        // A run at the same server version keeps a type 1 entry added locally after the sync, so
        // it does not replace the list again.
        addSystemExclude("com.example.manual", 1);
        Robolectric.buildIntentService(ExcludeListUpdateService.class,
                new Intent("com.samsung.android.sm.action.UPDATE_EXCLUDE_LIST")).create().handleIntent();
        assertEquals("com.android.phone,com.example.newbattery,com.example.manual", excluded(1));
    }

    @Test
    public void chinaPolicySkipsDisableOnlyTypes() {
        setChinaPolicy();
        count(EXCLUDED, null);
        addSystemExclude("com.example.localspcm", 4);
        installPolicyServer(5, "spcm", "com.example.serverspcm", "autoRun", "com.example.serverauto");
        runQueuedSync();
        // Under the China policy the reverse holds: the local spcm entry survives and the server
        // autoRun item replaces the local list.
        assertEquals("com.example.localspcm", excluded(4));
        assertEquals("com.example.serverauto", excluded(30));
    }

    @Test
    public void serverNotNewerOrAbsentChangesNothing() {
        count(EXCLUDED, null);
        String battery = excluded(1);
        // The same queued intent is reused: first with no policy provider, then with one at
        // version 1, and a third run uses an unrelated action.
        Intent queued = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(ExcludeListUpdateService.class, queued).create().handleIntent();
        installPolicyServer(1, "battery", "com.example.newbattery");
        Robolectric.buildIntentService(ExcludeListUpdateService.class, queued).create().handleIntent();
        Robolectric.buildIntentService(ExcludeListUpdateService.class, new Intent("other")).create().handleIntent();
        assertEquals(battery, excluded(1));
        // None of the three runs stored a sync version.
        assertEquals("", column(DatabaseContract.SettingsColumns.SETTINGS_URI, "value", "key=?", "syncVersion"));
    }

    @Test
    public void typeNamesAndCodesMapBothWays() {
        ExcludeTypeMapper mapper = new ExcludeTypeMapper();
        String[] names = {"battery", "download", "ram", "spcm", "uds", "allowAuto", "allowIntent", "onlyDisable", "autoRun"};
        int[] codes = {1, 2, 3, 4, 5, 6, 7, 8, 30};
        for (int i = 0; i < names.length; i++) {
            assertEquals(codes[i], mapper.toTypeCode(names[i]));
            assertEquals(names[i], mapper.toTypeName(codes[i]));
        }
        // Unknown names map to -1 and unknown codes to null, rather than throwing.
        assertEquals(-1, mapper.toTypeCode("crash"));
        assertNull(mapper.toTypeName(20));
    }
}
