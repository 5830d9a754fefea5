/*
 * Static helpers for the low-power analyzer: formatting dates and minute counts, day arithmetic
 * based on local midnights, tagged logging, package queries through PackageManager, and Java
 * object serialization to byte arrays. Nested classes hold fixed feature flags, a set of package
 * names, and a per-package record that buildAppInfo fills from PackageInfo. Logging goes from the
 * public log methods through log to addCallerInfo, which relies on that fixed call depth to find
 * the caller's stack frame. Most methods catch their own exceptions and return null, 0, an empty
 * list or a default instead of throwing. The only shared state is the two static package sets,
 * each filled once when its class loads.
 */
package com.samsung.android.sm.database.lowpowercontext;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.SystemProperties;
import android.text.format.DateUtils;
import android.util.secutil.Log;

import com.samsung.android.sm.database.SmProviderUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static android.util.Log.ASSERT;
import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;

public class LowPowerContextUtil {
    /**
     * Per-package record filled by buildAppInfo; fields keep their Java defaults (null or false)
     * when a lookup fails partway, so readers must allow for a null label or installedTime.
     */
    public static class InstalledApplicationInfo {
        public CharSequence applicationLabel;
        public Drawable applicationIcon;
        public Intent launchIntent;
        /**
         * True when PackageManager reports a launch intent for the package, so it can be started
         * from a launcher.
         */
        public boolean hasUserIntent;
        public boolean isUserApplication;
        /**
         * Result of isEdmRemovable, which falls back to true when the device policy cannot be
         * queried.
         */
        public boolean isEdmRemovable;
        /**
         * Built from PackageInfo.firstInstallTime, in milliseconds since the epoch.
         */
        public Date installedTime;
        public String packageName;

        @Override
        public String toString() {
            return "InstalledApplicationInfo [packageName=" + this.packageName +
                ", launchIntentForPackage=" + this.launchIntent +
                ", applicationLabel=" + this.applicationLabel +
                ", applicationIcon=" + this.applicationIcon +
                ", isUserApplication=" + this.isUserApplication +
                ", hasUserIntent=" + this.hasUserIntent +
                ", installedTime=" + this.installedTime + "]";
        }
    }

    /**
     * A public, mutable HashSet filled once when this class first loads; concurrent changes from
     * several threads would need outside locking.
     */
    public static class LowPowerExcludedPackages {
        public static Set<String> excludedPackages = new HashSet<>();

        static {
            excludedPackages.add("com.sec.lowpowercontext.inactiveappfinder");
            excludedPackages.add("com.sec.android.app.clockpackage");
            excludedPackages.add("com.sec.android.app.launcher");
            excludedPackages.add("com.sec.android.app.easylauncher");
            excludedPackages.add("com.android.systemui");
        }
    }

    /**
     * Each flag here returns a constant, so the behavior it gates is fixed for the build; only
     * getLpcVersion and isDatabaseEnabled read device state.
     */
    public static class LowPowerFlags {
        public static boolean isTestModeEnabled() {
            return false;
        }

        /**
         * Because this returns false, logDebugIfEnabled writes nothing.
         */
        public static boolean isDebugLogEnabled() {
            return false;
        }

        public static boolean isVerboseLogEnabled() {
            return false;
        }

        public static boolean isAnalyzerEnabled() {
            return true;
        }

        public static boolean isPackageUsageAnalysisEnabled() {
            return true;
        }

        public static boolean isAfpEnabled() {
            return true;
        }

        public static boolean isSleepDetectionEnabled() {
            return true;
        }

        public static boolean isFlagAnalysisEnabled() {
            return true;
        }

        public static boolean isSupportedE() {
            return true;
        }

        public static boolean isNotificationWeightEnabled() {
            return true;
        }

        public static boolean isSystemBuild() {
            return true;
        }

        public static boolean isDebugLogSavingEnabled() {
            return false;
        }

        public static boolean isDatabaseEncryptionEnabled() {
            return false;
        }

        public static boolean isDemoModeEnabled() {
            return false;
        }

        public static boolean isPolicyEnabled() {
            return true;
        }

        public static boolean isSimulationEnabled() {
            return false;
        }

        /**
         * SystemProperties.get returns an empty string for an unset property, so null comes back
         * only when the read throws.
         */
        public static String getLpcVersion() {
            String ver = null;
            try {
                ver = SystemProperties.get("dev.ssrm.lpc_ver");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ver;
        }

        /**
         * The answer rests only on SmProviderUtils.hasLpcVersion; if that throws, the stack trace
         * is printed and false is returned.
         */
        public static boolean isDatabaseEnabled(Context context) {
            boolean enabled = false;
            try {
                if (SmProviderUtils.hasLpcVersion()) {
                    enabled = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return enabled;
        }
    }

    /**
     * Private static set, filled once when the outer class loads.
     */
    private static Set<String> whitelistedPackages = new HashSet<>();

    static {
        whitelistedPackages.add("com.google.android.gms");
        whitelistedPackages.add("com.android.vending");
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe; output
     * uses the default time zone, and a null date gives an empty string.
     */
    public static String formatDate(Date d) {
        return d == null ? "" : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(d);
    }

    /**
     * Hours are not wrapped at 24: 125 gives "02:05" and 1500 gives "25:00"; any negative count
     * gives "invalid".
     */
    public static String formatDuration(long mins) {
        return mins < 0 ? "invalid" : String.format("%02d:%02d", mins / 60, mins % 60);
    }

    public static String formatTime(long minsOfDay) {
        // Minutes since midnight as a clock time, e.g. 1390 becomes "23:10".
        return formatDuration(minsOfDay);
    }

    public static int getDayOfWeekCode(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so codes run from 2001 for Sunday to
        // 2007 for Saturday.
        return c.get(Calendar.DAY_OF_WEEK) + 2000;
    }

    public static long getStartOfDay(Date d) {
        long startOfDay = 0;
        if (d != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            // Clearing the time fields gives local midnight in the default time zone. A null date
            // gives 0.
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            startOfDay = c.getTime().getTime();
        }
        return startOfDay;
    }

    /**
     * Zero or negative input, including the epoch itself, gives 0 instead of a midnight.
     */
    public static long getStartOfDayMillis(long millisFromEpoch) {
        return millisFromEpoch > 0 ? getStartOfDay(new Date(millisFromEpoch)) : 0;
    }

    /**
     * Measures between the two local midnights, not the raw times, and gives 0 when start is after
     * end. For 23:59 one day and 00:01 the next it returns one full day of millis though two
     * minutes passed. If only start is 0 or negative its midnight is 0, so the result equals the
     * end's midnight in epoch millis.
     */
    public static long getMillisBetweenDays(long millisFromEpochStart, long millisFromEpochEnd) {
        if (millisFromEpochStart > millisFromEpochEnd) {
            return 0;
        }
        return getStartOfDayMillis(millisFromEpochEnd) - getStartOfDayMillis(millisFromEpochStart);
    }

    /**
     * Unlike getMillisBetweenDays there is no order check, so a start after the end gives a
     * negative count.
     */
    public static int getDaysBetween(long millisFromEpochStart, long millisFromEpochEnd) {
        // Local midnights can be 23 or 25 hours apart across a DST change, so the difference is
        // rounded to the nearest day rather than divided exactly. For example, 23:59 one day and
        // 00:01 the next give 1 day.
        return (int) Math.round((getStartOfDayMillis(millisFromEpochEnd) - getStartOfDayMillis(millisFromEpochStart)) / (double) DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Writes at DEBUG priority, the same level logDebugIfEnabled uses, but without checking any
     * flag.
     */
    public static void logInfo(String tag, String str) {
        log(DEBUG, tag, str);
    }

    public static void logDebugIfEnabled(String tag, String str) {
        if (LowPowerFlags.isDebugLogEnabled()) {
            log(DEBUG, tag, str);
        }
    }

    public static void logError(String tag, String str) {
        log(ERROR, tag, str);
    }

    /**
     * Any exception while building or writing the entry is caught and written under the tag
     * "Util", so logging never throws to its caller.
     */
    private static void log(int type, String tag, String str) {
        try {
            // A null and an empty message both become "Null" before the caller prefix is added.
            if (str == null || str.length() <= 0) {
                str = "Null";
            }
            str = addCallerInfo(str);
            String logTag = "LPE_ANALYZER:" + tag;
            // Types are android.util.Log priorities, with ASSERT logged as an error. Any other value
            // is dropped without output.
            switch (type) {
                case VERBOSE:
                    Log.secV(logTag, str);
                    return;
                case DEBUG:
                    Log.secD(logTag, str);
                    return;
                case INFO:
                    Log.secI(logTag, str);
                    return;
                case WARN:
                    Log.secW(logTag, str);
                    return;
                case ERROR:
                case ASSERT:
                    Log.secE(logTag, str);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            Log.secE("Util", "" + e);
            e.printStackTrace();
        }
    }

    // Prefixes the message with the simple class name and line number of the original caller.
    private static String addCallerInfo(String str) {
        try {
            // The fixed index 5 ties the result to the path logInfo, logDebugIfEnabled or
            // logError, then log, then this method; reaching it by another path would name a
            // different frame. Any exception, such as a shorter stack, leaves the message without
            // a prefix.
            String className = Thread.currentThread().getStackTrace()[5].getClassName();
            // For "a.b.Foo" this gives "Foo"; with no dot, lastIndexOf gives -1, so the whole name
            // is kept.
            String simpleClassName = className.substring(className.lastIndexOf(".") + 1);
            str = simpleClassName + ":" + Thread.currentThread().getStackTrace()[5].getLineNumber() + ">  " + str;
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Returns null only when the package is not installed; other failures inside buildAppInfo
     * still yield a partly filled record.
     */
    public static InstalledApplicationInfo getInstalledAppInfo(Context context, String pkg) {
        PackageManager packageManager = context.getPackageManager();
        InstalledApplicationInfo appInfo = null;
        try {
            // Flags 0 request no extra PackageInfo data; only applicationInfo and firstInstallTime
            // are read from it.
            appInfo = buildAppInfo(context, packageManager.getPackageInfo(pkg, 0));
        } catch (PackageManager.NameNotFoundException ex) {
            if (ex.getLocalizedMessage() != null) {
                logError("Util", ex.getLocalizedMessage());
            }
        }
        return appInfo;
    }

    /**
     * Fields are set in order, so an exception partway leaves the later ones at their defaults;
     * the error is logged and the partial record is returned rather than null.
     */
    public static InstalledApplicationInfo buildAppInfo(Context context, PackageInfo packageInfo) {
        InstalledApplicationInfo appInfo = new InstalledApplicationInfo();
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo aInfo = packageInfo.applicationInfo;
            appInfo.packageName = aInfo.packageName;
            appInfo.applicationLabel = packageManager.getApplicationLabel(aInfo);
            appInfo.isUserApplication = isUserApplication(aInfo);
            // Can be true by default when the policy query fails, and that value then appears in
            // the info log below.
            appInfo.isEdmRemovable = isEdmRemovable(context, appInfo.packageName);
            Log.secI("Util", "Util, isEDMRemovable=" + appInfo.isEdmRemovable + ", pkg=" + appInfo.packageName);
            if (packageManager.getLaunchIntentForPackage(aInfo.packageName) != null) {
                appInfo.hasUserIntent = true;
            } else {
                appInfo.hasUserIntent = false;
            }
            appInfo.installedTime = new Date(packageInfo.firstInstallTime);
        } catch (Exception ex) {
            logError("Util", ex.getLocalizedMessage());
        }
        return appInfo;
    }

    /**
     * Calls getAdminRemovable reflectively on the "enterprise_policy" system service. It answers
     * true whenever the method cannot be found or the call fails with an access or invocation
     * error, so packages count as removable by default.
     */
    public static boolean isEdmRemovable(Context context, String pkg) {
        Object enterpriseDeviceManager = context.getSystemService("enterprise_policy");
        Method getAdminRemovable = ReflectionHelper.findMethod(EnterpriseDeviceManager.class, "getAdminRemovable", String.class);
        if (getAdminRemovable != null) {
            try {
                // Lets the reflective call go through even when the method is not public.
                getAdminRemovable.setAccessible(true);
                return (Boolean) getAdminRemovable.invoke(enterpriseDeviceManager, pkg);
            } catch (IllegalAccessException ex) {
                Log.secI("Util", "isEDMRemovable", ex);
            } catch (InvocationTargetException ex) {
                Log.secI("Util", "isEDMRemovable", ex);
            }
        }
        return true;
    }

    public static boolean isUserApplication(ApplicationInfo applicationInfo) {
        // Updated preinstalled apps also count as system. A null input gives false.
        return applicationInfo != null
                && (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0;
    }

    public static List<String> getInstalledPackageNames(Context context) {
        List<String> packageNames = null;
        try {
            // Any failure returns null, not an empty list.
            List<ApplicationInfo> installedApplications = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            // Sized to the installed count; entries with a null package name are skipped, so the
            // list can be shorter.
            packageNames = new ArrayList<>(installedApplications.size());
            for (ApplicationInfo installedApplication : installedApplications) {
                if (installedApplication.packageName != null) {
                    packageNames.add(installedApplication.packageName);
                }
            }
        } catch (Exception ex) {
            logError("Util", ex.getLocalizedMessage());
        }
        return packageNames;
    }

    /**
     * Returns null when writing fails, for example when obj or anything it refers to is not
     * Serializable, since NotSerializableException is an IOException. Both streams are closed in
     * the finally block whether or not the write succeeded.
     */
    public static byte[] serialize(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        byte[] array = null;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            array = bos.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Log.secE("Util", "" + ex);
                    ex.printStackTrace();
                }
            }
            try {
                bos.close();
            } catch (IOException ex) {
                Log.secE("Util", "" + ex);
                ex.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Any failure, including corrupt bytes or a class that cannot be found, prints the trace and
     * gives null; the result must be cast by the caller to the expected type.
     */
    public static Object deserialize(byte[] bytes) {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInput in = null;
        Object object = null;
        try {
            in = new ObjectInputStream(bis);
            object = in.readObject();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Close errors are ignored, since the object has already been read or the failure
            // already printed.
            try {
                bis.close();
            } catch (IOException e) {
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return object;
    }

    /**
     * Returns activity class names, not package names, ordered by the label shown to the user
     * through DisplayNameComparator. A null context or any failure gives Collections.emptyList(),
     * which cannot be modified, while success gives a modifiable ArrayList.
     */
    public static List<String> getLauncherActivityNames(Context context) {
        List<String> appNames = new ArrayList<>();
        try {
            if (context == null) {
                appNames = Collections.emptyList();
            } else {
                PackageManager packageManager = context.getPackageManager();
                // MAIN together with LAUNCHER matches the activities that appear in the app
                // launcher.
                Intent i = new Intent("android.intent.action.MAIN", null);
                i.addCategory("android.intent.category.LAUNCHER");
                List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(i, 0);
                Collections.sort(availableActivities, new ResolveInfo.DisplayNameComparator(packageManager));
                for (ResolveInfo ri : availableActivities) {
                    // Resolve entries without activity info are skipped, so the list may be
                    // shorter than the query result.
                    if (ri.activityInfo != null) {
                        appNames.add(ri.activityInfo.name);
                    }
                }
            }
        } catch (Exception ex) {
            appNames = Collections.emptyList();
        }
        return appNames;
    }
}
