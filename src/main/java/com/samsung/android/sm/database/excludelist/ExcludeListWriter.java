/*
 * Writes and removes per-type package lists in the excluded-app table through its forced path,
 * always with exclude_category 2. Both entry points return early, in this order, for a null or
 * empty list, for a type the current region skips, and for a type name with no code. Inserting a
 * disable-only type also updates the matching app freezer rows.
 */
package com.samsung.android.sm.database.excludelist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.secutil.Log;

import com.samsung.android.sm.database.DatabaseContract;
import com.samsung.android.sm.database.SmProviderUtils;

import java.util.ArrayList;

public class ExcludeListWriter {
    private static final String TAG = "SCPMClient-" + ExcludeListWriter.class.getSimpleName();

    private ContentResolver resolver;
    private ExcludeTypeMapper typeMapper;
    private Context context;

    public ExcludeListWriter(Context context) {
        this.context = context;
        // The resolver and mapper are created once and reused for every call.
        this.resolver = this.context.getContentResolver();
        typeMapper = new ExcludeTypeMapper();
    }

    public void insertItems(String type, ArrayList<String> packages) {
        if(packages == null) {
            return;
        }

        int size = packages.size();
        if(size <= 0) {
            Log.secW(TAG, type + " Items are empty");
            return;
        }
        if(isRegionMismatch(type)) {
            return;
        }
        // Checked after the region test; a name unknown to ExcludeTypeMapper gives -1, and nothing
        // is written.
        int typeCode = typeMapper.toTypeCode(type);
        if(typeCode < 0) {
            Log.secW(TAG, " Undefined type " + type);
            return;
        }
        Log.d(TAG, type + " data are inserting, size : " + size);
        ContentValues[] values = new ContentValues[size];
        for(int i = 0; i < size; i++) {
            String packageName = packages.get(i);
            ContentValues contentValues = new ContentValues();
            contentValues.put("package_name", packageName);
            contentValues.put("exclude_type", typeCode);
            contentValues.put("exclude_category", 2);
            values[i] = contentValues;
        }

        Uri uri = DatabaseContract.ExcludedAppColumns.EXCLUDED_APP_URI.buildUpon().appendPath("forced").build();
        int result = resolver.bulkInsert(uri, values);
        // Freezer rows are updated only when at least one row was inserted and the type is spcm or
        // onlyDisable; isSMFreezed and extras are written as the strings 0 and 9.
        if(result > 0 && typeMapper.isDisableOnlyType(type)) {
            Log.secD(TAG, type + " data are updating to AppFreezer Table ");
            // The selection becomes package_name IN (?,?,...), with one placeholder per package,
            // bound in list order.
            String selection = "package_name" + buildInClause(packages);
            String[] selectionArgs = packages.toArray(new String[size]);
            ContentValues updateValue = new ContentValues();
            updateValue.put("isSMFreezed", "0");
            updateValue.put("extras", "9");
            resolver.update(DatabaseContract.AppFreezerColumns.APP_FREEZER_URI, updateValue, selection, selectionArgs);
        }
    }

    public void deleteItems(String type, ArrayList<String> packages) {
        if(packages == null) {
            return;
        }
        int size = packages.size();
        if(size <= 0) {
            Log.secW(TAG, type + " Items are empty");
            return;
        }
        if(isRegionMismatch(type)) {
            return;
        }
        int typeCode = typeMapper.toTypeCode(type);
        if(typeCode < 0) {
            Log.secW(TAG, " Undefined type " + type);
            return;
        }
        Log.d(TAG, type + " data are deleting, size : " + size);
        // For type ram with two packages this is exclude_category = 2 AND exclude_type = 3 AND
        // package_name IN (?,?), with the packages as arguments.
        String selection = "exclude_category = " + String.valueOf(2) +
                          " AND exclude_type = " + typeCode +
                          " AND package_name" + buildInClause(packages);
        Uri uri = DatabaseContract.ExcludedAppColumns.EXCLUDED_APP_URI.buildUpon().appendPath("forced").build();
        resolver.delete(uri, selection, packages.toArray(new String[size]));
    }

    /**
     * Adds one ? per key and then drops the trailing comma, so 3 keys give IN (?,?,?). The list
     * must hold at least one key; both callers return earlier on an empty list.
     */
    private String buildInClause(ArrayList<String> keys){
        StringBuilder sb = new StringBuilder();
        sb.append(" IN (");
        int size = keys.size();
        for(int i = 0; i < size; i++){
            sb.append('?');
            sb.append(',');
        }
        sb.setLength(sb.length() - 1);
        sb.append(')');

        return sb.toString();
    }

    // China skips the disable-only types; elsewhere the auto-run type is skipped
    private boolean isRegionMismatch(final String type) {
        if(SmProviderUtils.isChinaPolicy()) {
            if(typeMapper.isDisableOnlyType(type)) {
                Log.secI(TAG, type + " is not match with China");
                return true;
            }
        } else {
            if(typeMapper.isAutoRunType(type)) {
                Log.secD(TAG, type + " is only for China");
                return true;
            }
        }

        return false;
    }
}
