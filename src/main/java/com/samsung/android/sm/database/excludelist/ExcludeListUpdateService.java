/*
 * On the update action, and only when the policy content provider is installed, compares the
 * server's smartmanager policy version with the local one. If the server is newer, it rebuilds the
 * category-2 exclusions from the server list. loadServerItems and loadLocalItems fill serverItems
 * and localItems, grouped by type name, and syncExcludeLists must run after both: for each type it
 * drops the items the two sides share, deletes the local leftovers and inserts the server
 * leftovers through ExcludeListWriter. The server version is recorded in the settings table only
 * if the whole pass completes, so a failed pass is retried on the next request.
 */
package com.samsung.android.sm.database.excludelist;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.secutil.Log;

import com.samsung.android.sm.database.DatabaseContract;
import com.samsung.android.sm.provider.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExcludeListUpdateService extends IntentService {
    private static final String TAG = "SCPMClient-" + ExcludeListUpdateService.class.getSimpleName();
    private static final Uri SMART_MANAGER_POLICY_URI = Uri.withAppendedPath(PolicyContract.PolicyItem.CONTENT_URI, "smartmanager");
    /**
     * Column order matters: loadServerItems reads item at index 0 and category at index 1.
     */
    private static final String[] ITEM_PROJECTION = {
            "item",
            "category"
    };
    /**
     * loadLocalItems reads package_name at index 0 and the numeric exclude_type at index 1.
     */
    private static final String[] EXCLUDE_PROJECTION = {
            "package_name",
            "exclude_type"
    };
    /**
     * Maps a type name to its package list; the load methods fill these maps and syncExcludeLists
     * edits the lists in place.
     */
    Map<String , ArrayList<String>> serverItems = new HashMap<String , ArrayList<String>>();
    Map<String , ArrayList<String>> localItems = new HashMap<String , ArrayList<String>>();

    /**
     * Gates the per-item debug logging in syncExcludeLists.
     */
    private static boolean DEBUG = false;

    public ExcludeListUpdateService() {
            super("AppListUpdateService");
    }

    /**
     * Queues the update action; the work runs later on the IntentService worker thread.
     */
    public static void startUpdate(Context context) {
        Intent intent = new Intent(context, ExcludeListUpdateService.class);
        intent.setAction("com.samsung.android.sm.action.UPDATE_EXCLUDE_LIST");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        // Other actions are ignored. The provider is resolved by authority first, so no policy
        // queries are made when it is absent.
        if("com.samsung.android.sm.action.UPDATE_EXCLUDE_LIST".equals(intent.getAction())) {
            Context context = getApplicationContext();
            boolean isSCPMClientExisted = context.getPackageManager().resolveContentProvider("com.samsung.android.sm.policy", 0) != null;
            Log.secD(TAG, " is SCPM Client existed ? " + isSCPMClientExisted);
            if(isSCPMClientExisted) {
                updateIfServerNewer(context);
            }
        }
    }

    private void updateIfServerNewer(Context context) {
        ContentResolver cr = context.getContentResolver();
        long localVersion = getLocalVersion(context);
        Log.secD(TAG, "local version : " + localVersion);
        long serverVersion = getServerVersion(cr);
        // Equal versions do nothing; only a strictly newer server version triggers a load and
        // sync.
        if(serverVersion > localVersion) {
            loadServerItems(cr);
            loadLocalItems(cr);
            syncExcludeLists(context, serverVersion);
        }
    }

    /**
     * A stored sync version above 0 wins. Otherwise the version bundled as a string resource is
     * parsed, so a first run compares against the shipped list's version.
     */
    private long getLocalVersion(Context context) {
        long version = getSyncVersion(context);
        if(version > 0) {
            return version;
        }

        Resources resources = context.getResources();
        String localVerString = resources.getString(R.string.app_management_whitelist_version);
        version = Long.parseLong(localVerString);

        return version;
    }

    /**
     * Returns the value of the settings row keyed syncVersion, or 0 when the query yields no
     * cursor or no row; 0 is the never-synced marker that getLocalVersion and saveSyncVersion test
     * for.
     */
    private long getSyncVersion(Context context) {
        long syncVer = 0;
        ContentResolver contentResolver = context.getContentResolver();
        String selection = "key=?";
        String key = "syncVersion";
        String[] selectionArgs = {key};
        Cursor cursor = contentResolver.query(DatabaseContract.SettingsColumns.SETTINGS_URI, new String[]{"value"}, selection, selectionArgs, null);

        if(cursor != null) {
            if(cursor.moveToFirst()) {
                String verString = cursor.getString(0);
                syncVer = Long.parseLong(verString);
            }
            cursor.close();
        }

        return syncVer;
    }

    private void syncExcludeLists(Context context, long version) {
        try {
            Iterator<String> serverKeys = serverItems.keySet().iterator();
            ExcludeListWriter dataWriter = new ExcludeListWriter(context);
            while (serverKeys.hasNext()) {
                String keyType = serverKeys.next();
                // Only types present on both sides are synced; a server category with no local
                // rows is left untouched.
                if(localItems.containsKey(keyType)) {
                    ArrayList<String> serverList = serverItems.get(keyType);
                    ArrayList<String> localList = localItems.get(keyType);
                    // Example: server [a, b, c] and local [b, d] end as server [a, c] and local
                    // [d], so d is deleted and a and c are inserted. The index steps back after
                    // each removal because later items shift down by one.
                    for (int sIndex = 0; sIndex < serverList.size(); sIndex++) {
                        String sItem = serverList.get(sIndex);
                        boolean sameItem = localList.remove(sItem);
                        if (sameItem) {
                            serverList.remove(sIndex);
                            sIndex--;
                        }
                    }
                    if (DEBUG) {
                        Log.secD(TAG, keyType + " remained local items size : " + localList.size());
                        for (String item : localList) {
                            Log.secD(TAG, " local item : " + item);
                        }
                    }

                    dataWriter.deleteItems(keyType, localList);
                    if (DEBUG) {
                        Log.secD(TAG, keyType + " remained server items size : " + serverList.size());
                        for (String item : serverList) {
                            Log.secD(TAG, " server item : " + item);
                        }
                    }
                    dataWriter.insertItems(keyType, serverList);
                }
            }
        } catch (Exception e) {
            // Any failure stops the pass before the version is saved, and types already processed
            // stay written.
            Log.secE(TAG, "Error occur during updating " + e.getMessage());
            return;
        }

        saveSyncVersion(context, version);
    }

    private void saveSyncVersion(Context context, long version) {
        // Updates the existing row when a positive sync version is stored, otherwise inserts a new
        // key/value row; the version is stored as a decimal string.
        long syncVersion = getSyncVersion(context);
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        if(syncVersion > 0) {
            String selection = "key=?";
            String[] selectionArgs = {"syncVersion"};
            contentValues.put("value", "" + version);
            resolver.update(DatabaseContract.SettingsColumns.SETTINGS_URI, contentValues, selection, selectionArgs);
        } else {
            contentValues.put("key", "syncVersion");
            contentValues.put("value", "" + version);
            resolver.insert(DatabaseContract.SettingsColumns.SETTINGS_URI, contentValues);
        }
    }

    private void loadServerItems(ContentResolver contentResolver) {
        String preCategory = "";
        ArrayList<String> items = null;
        // Rows are sorted by category, so each category forms one run. A list is flushed into
        // serverItems whenever the category changes and once more after the last row: rows (x,
        // ram), (y, ram), (z, spcm) yield ram [x, y] and spcm [z]. An empty preCategory means no
        // run has started yet.
        Cursor cursor = contentResolver.query(SMART_MANAGER_POLICY_URI, ITEM_PROJECTION, null, null, "category");
        if(cursor != null) {
            while (cursor.moveToNext()) {
                String item = cursor.getString(0);
                String category = cursor.getString(1);
                if(!preCategory.equals(category)) {
                    if(!TextUtils.isEmpty(preCategory)) {
                        serverItems.put(preCategory, items);
                    }
                    items = new ArrayList<String>();
                }
                items.add(item);
                preCategory = category;
            }
            if(!TextUtils.isEmpty(preCategory)) {
                serverItems.put(preCategory, items);
            }
            cursor.close();
        }
    }

    private void loadLocalItems(ContentResolver contentResolver) {
        // Reads only exclude_category 2, the category ExcludeListWriter writes, sorted by
        // exclude_type. Each code is mapped to its name and grouped as in loadServerItems, and
        // rows whose code has no name are skipped.
        String category = "2";
        String categorySelection = "exclude_category=?";
        String[] selectionArgs = {category};
        ExcludeTypeMapper typeMapper = new ExcludeTypeMapper();

        String preKey = "";
        Cursor cursor = contentResolver.query(DatabaseContract.ExcludedAppColumns.EXCLUDED_APP_URI, EXCLUDE_PROJECTION, categorySelection, selectionArgs, "exclude_type");
        if(cursor != null) {
            ArrayList<String> items = null;
            while(cursor.moveToNext()) {
                String packageName = cursor.getString(0);
                int type = cursor.getInt(1);
                String key = typeMapper.toTypeName(type);
                if (key != null) {
                    if (!preKey.equals(key)) {
                        if (!TextUtils.isEmpty(preKey)) {
                            localItems.put(preKey, items);
                        }
                        items = new ArrayList<String>();
                    }
                    items.add(packageName);
                    preKey = key;
                }
            }
            if(!TextUtils.isEmpty(preKey)) {
                localItems.put(preKey, items);
            }
            cursor.close();
        }
    }

    private long getServerVersion(ContentResolver contentResolver){
        // Reads the policyVersion of the smartmanager policy, or 0 when there is no such row,
        // which never exceeds a positive local version.
        String[] projection = { "policyVersion" };
        String selection = "policyName=?";
        String[] selectionArgs = { "smartmanager" };
        long version = 0;
        Cursor cursor = contentResolver.query(PolicyContract.PolicyList.CONTENT_URI, projection, selection, selectionArgs, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                version = cursor.getLong(0);
            }
            cursor.close();
        }
        Log.secD(TAG, " Server version : " + version);

        return version;
    }
}
