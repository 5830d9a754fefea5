/*
 * Turns a signed optimization_key value from a package's manifest metadata into an optimization
 * type and applies it to that package's row in the app freezer provider.
 * refreshPackageOptimization reads the metadata. resolveOptimizationType maps it to a type from 0
 * to 6 by trying signatures in a fixed order. updatePackageOptType then writes the matching
 * isSMFreezed, extras and isAppOptTarget values. Types 3 to 6 also ask the lpnet system service,
 * reached through reflection, to unfreeze the package when it is installed and not stopped, and
 * types 5 and 6 first insert an exclusion rule.
 */
package com.samsung.android.sm.database.lowpowercontext;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.secutil.Log;

import com.samsung.android.sm.database.DatabaseContract;
import com.samsung.android.sm.database.SmProviderUtils;

import java.lang.reflect.Method;

public class OptimizationTypeUpdater {
    private static final String logTag = OptimizationTypeUpdater.class.getSimpleName();

    /**
     * A package that is not installed only prints a stack trace and nothing is written.
     * GET_META_DATA is requested because resolveOptimizationType reads applicationInfo.metaData.
     */
    public void refreshPackageOptimization(Context appContext, String pkgName) {
        try {
            ApplicationInfo applicationInfo = appContext.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            int newOptimizationType = resolveOptimizationType(appContext.getApplicationContext(), applicationInfo);
            updatePackageOptType(appContext.getApplicationContext(), pkgName, newOptimizationType);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the same per-type columns as updatePackageOptType, without where clauses, exclusion
     * rules or unfreezing. Types 3 and 5 give equal values, as do 4 and 6; an unknown type leaves
     * values untouched.
     */
    public void fillValuesByOptType(String pkgName, int optType, ContentValues values) {
        Log.secI(logTag, "package name " + pkgName + ", optmization type : " + optType);

        switch (optType) {
            case 1:
                values.put("isAppOptTarget", 0);
                values.put("isSMFreezed", 0);
                values.put("extras", "9");
                break;
            case 2:
                values.put("isSMFreezed", 1);
                values.put("extras", "9");
                break;
            case 3:
                values.put("isSMFreezed", 0);
                values.put("extras", "2");
                break;
            case 4:
                values.put("isSMFreezed", 0);
                values.put("extras", "9");
                break;
            case 5:
                values.put("isSMFreezed", 0);
                values.put("extras", "2");
                break;
            case 6:
                values.put("isSMFreezed", 0);
                values.put("extras", "9");
                break;
            default:
                Log.secI(logTag, "no matched type : " + pkgName);
                break;
        }
    }

    /**
     * The where clause always matches package_name and is narrowed per type, so an update may
     * touch no row. Example: type 3 gives package_name = ? AND userChanged = 0 AND extras = 9, so
     * only rows the user has not changed and whose extras is 9 move to extras 2.
     */
    public void updatePackageOptType(Context appContext, String pkgName, int newOptType) {
        Log.secI(logTag, "package name " + pkgName + ", optmization type : " + newOptType);

        ContentResolver cr = appContext.getContentResolver();
        if (cr != null) {
            StringBuilder condition = new StringBuilder();
            condition.append("package_name").append(" = ?");
            ContentValues values = new ContentValues();

            // Runs before the switch so type 1 can overwrite a recalculated isAppOptTarget with 0,
            // since ContentValues keeps the last value put for a key.
            boolean needUpdate = syncOptTargetValue(cr, pkgName, values);

            switch (newOptType) {
                case 1:
                    values.put("isAppOptTarget", 0);
                    values.put("isSMFreezed", 0);
                    values.put("extras", "9");
                    break;
                case 2:
                    // userChanged = 0 leaves rows the user has set alone; types 1 and 6 omit this
                    // test and apply regardless.
                    condition.append(" AND ").append("userChanged").append(" = 0");
                    values.put("isSMFreezed", 1);
                    values.put("extras", "9");
                    break;
                case 3:
                    condition.append(" AND ").append("userChanged").append(" = 0");
                    condition.append(" AND ").append("extras").append(" = ").append("9");
                    values.put("isSMFreezed", 0);
                    values.put("extras", "2");
                    // The unfreeze request goes out before the provider update and does not depend
                    // on whether that update matches a row.
                    if (isPackageInstalled(appContext, pkgName)) {
                        requestUnfreezeApps(new String[]{pkgName});
                    }
                    break;
                case 4:
                    condition.append(" AND ").append("userChanged").append(" = 0");
                    values.put("isSMFreezed", 0);
                    values.put("extras", "9");
                    if (isPackageInstalled(appContext, pkgName)) {
                        requestUnfreezeApps(new String[]{pkgName});
                    }
                    break;
                case 5:
                    insertExcludeRule(appContext.getContentResolver(), 6, pkgName);

                    condition.append(" AND ").append("userChanged").append(" = 0");
                    condition.append(" AND ").append("extras").append(" = ").append("9");
                    values.put("isSMFreezed", 0);
                    values.put("extras", "2");
                    if (isPackageInstalled(appContext, pkgName)) {
                        requestUnfreezeApps(new String[]{pkgName});
                    }
                    break;
                case 6:
                    insertExcludeRule(appContext.getContentResolver(), 8, pkgName);

                    values.put("isSMFreezed", 0);
                    values.put("extras", "9");
                    if (isPackageInstalled(appContext, pkgName)) {
                        requestUnfreezeApps(new String[]{pkgName});
                    }

                    break;
                // Type 0 and any unknown type write only a changed isAppOptTarget; with nothing
                // changed the method returns without updating.
                default:
                    if (!needUpdate) {
                        Log.secI(logTag, "Skip update : " + newOptType + ", pkg :" + pkgName);
                        return;
                    }
                    break;
            }
            Log.secI(logTag, condition.toString());

            // The single selection argument fills the package_name placeholder; the other
            // conditions are literal text.
            cr.update(DatabaseContract.AppFreezerColumns.APP_FREEZER_URI, values, condition.toString(), new String[]{pkgName});
        }
    }

    // Puts the recalculated isAppOptTarget into values when it differs from the stored one
    private boolean syncOptTargetValue(ContentResolver cr, String pkgName, ContentValues values) {
        boolean needUpdate = false;
        // Only the first matching row is read. With no row or a null cursor the result is false
        // and values is untouched.
        Cursor cursor = cr.query(DatabaseContract.AppFreezerColumns.APP_FREEZER_URI, new String[]{"packageType", "isAppOptTarget"}, "package_name = ?", new String[]{pkgName}, null);
        if (cursor != null && cursor.moveToNext()) {
            int curPackageType = cursor.getInt(cursor.getColumnIndex("packageType"));
            int curAppOptTarget = cursor.getInt(cursor.getColumnIndex("isAppOptTarget"));
            // resolveAppType derives the expected isAppOptTarget from the stored packageType and
            // the package name.
            int newOptTarget = SmProviderUtils.resolveAppType(curPackageType, pkgName);
            if (curAppOptTarget != newOptTarget) {
                Log.secI(logTag, pkgName + " isAppOptTarget values change detected");
                values.put("isAppOptTarget", newOptTarget);
                needUpdate = true;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return needUpdate;
    }

    /**
     * Tries the key as a signature over the package name plus each suffix in turn (hidden, always,
     * auto, disable, semiauto, unchangable), giving types 1 to 6, and the first match wins.
     * Example: a key that verifies for pkg.auto but not pkg.hidden or pkg.always gives 3. A null
     * applicationInfo, empty or absent metadata, or any exception gives 0.
     */
    public int resolveOptimizationType(Context appContext, ApplicationInfo applicationInfo) {
        String enc_string;
        int optimizationType = 0;
        try {
            if (applicationInfo != null) {
                enc_string = applicationInfo.metaData.getString("optimization_key");
                if (TextUtils.isEmpty(enc_string)) {
                    Log.secI(logTag, "no metadata : " + applicationInfo.packageName);
                } else if (CertificateVerifier.getInstance(appContext).verifySignature(applicationInfo.packageName + ".hidden", enc_string)) {
                    optimizationType = 1;
                } else if (CertificateVerifier.getInstance(appContext).verifySignature(applicationInfo.packageName + ".always", enc_string)) {
                    optimizationType = 2;
                } else if (CertificateVerifier.getInstance(appContext).verifySignature(applicationInfo.packageName + ".auto", enc_string)) {
                    optimizationType = 3;
                } else if (CertificateVerifier.getInstance(appContext).verifySignature(applicationInfo.packageName + ".disable", enc_string)) {
                    optimizationType = 4;
                } else if (CertificateVerifier.getInstance(appContext).verifySignature(applicationInfo.packageName + ".semiauto", enc_string)) {
                    optimizationType = 5;
                } else if (CertificateVerifier.getInstance(appContext).verifySignature(applicationInfo.packageName + ".unchangable", enc_string)) {
                    optimizationType = 6;
                } else {
                    Log.secI(logTag, "no matched metadata");
                }
            }
            return optimizationType;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * exclude_category is always 2, so the row goes through the forced path. The callers in this
     * class pass 6 for type 5 and 8 for type 6.
     */
    public void insertExcludeRule(ContentResolver cr, int excludeType, String pkgName) {
        ContentValues values = new ContentValues();
        values.put("package_name", pkgName);
        values.put("exclude_category", 2);
        values.put("exclude_type", excludeType);
        cr.insert(DatabaseContract.ExcludedAppColumns.EXCLUDED_APP_URI.buildUpon().appendPath("forced").build(), values);
    }

    /**
     * Returns false both for an unknown package and for one whose FLAG_STOPPED bit is set, so a
     * stopped app gets no unfreeze request.
     */
    public boolean isPackageInstalled(Context appContext, String pkgName) {
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = appContext.getPackageManager().getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (applicationInfo == null || (applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) {
            return false;
        }
        return true;
    }

    public void requestUnfreezeApps(String[] pkgNames) {
        // Calls the static ServiceManager.getService reflectively with a null target. Any failure
        // yields the null default and the method does nothing.
        IBinder binder = ReflectionHelper.invokeMethod(null, null, ReflectionHelper.findMethod(ReflectionHelper.loadClass("android.os.ServiceManager"), "getService", String.class), "lpnet");
        if (binder != null) {
            try {
                // The binder's interface descriptor is used as the interface class name, and its
                // nested Stub class supplies asInterface to wrap the binder.
                Class<?> interfaceClass = ReflectionHelper.loadClass(binder.getInterfaceDescriptor());
                Class<?> stubClass = ReflectionHelper.loadClass(binder.getInterfaceDescriptor() + "$Stub");
                Method method = ReflectionHelper.findMethod(stubClass, "asInterface", IBinder.class);
                Object lpnet = null;
                if (method != null) {
                    lpnet = method.invoke(stubClass, binder);
                }
                Method unFreezeApps = ReflectionHelper.findMethod(interfaceClass, "unFreezeApps", String[].class);
                if (unFreezeApps != null) {
                    unFreezeApps.setAccessible(true);
                    // The array is wrapped in Object[] so invoke passes it as the single String[]
                    // argument instead of spreading it as varargs. If asInterface was not found,
                    // lpnet is null and the call throws; the exception is caught and logged.
                    unFreezeApps.invoke(lpnet, new Object[]{pkgNames});
                    Log.secD(logTag, "Success!!! unFreezeApps");
                }
            } catch (Exception e) {
                Log.secD(logTag, "unFreezeApps fail", e);
            }
        }
    }
}
