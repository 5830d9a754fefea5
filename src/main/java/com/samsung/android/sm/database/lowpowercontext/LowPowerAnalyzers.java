/*
 * Turns raw device logs read from LowPowerDataStore into derived statistics and writes them back
 * to the same store. Four analyzers share one contract: callers hand each one a store and a
 * Context, then call analyze to build results and cleanUp to prune old rows. One scores recently
 * used apps from running-service, usage and notification logs and can cache a filtered list in a
 * static map. One builds minute-by-minute maps of idle time and cuts them into idle and active
 * segments. One finds sleep intervals from screen on/off logs, and one relates app usage and
 * setting changes to place-change logs.
 */
package com.samsung.android.sm.database.lowpowercontext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.Pair;

import com.samsung.android.sm.database.lowpowercontext.LowPowerContextModels.AfpPattern;
import com.samsung.android.sm.database.lowpowercontext.LowPowerContextModels.AfpStats;
import com.samsung.android.sm.database.lowpowercontext.LowPowerContextModels.AppInfo;
import com.samsung.android.sm.database.lowpowercontext.LowPowerContextModels.AppUsage;
import com.samsung.android.sm.database.lowpowercontext.LowPowerContextModels.AppUsageStats;
import com.samsung.android.sm.database.lowpowercontext.LowPowerContextModels.NotificationLog;
import com.samsung.android.sm.database.lowpowercontext.LowPowerContextModels.PlaceAppStats;
import com.samsung.android.sm.database.lowpowercontext.LowPowerContextModels.PlaceId;
import com.samsung.android.sm.database.lowpowercontext.LowPowerContextModels.PlaceSettingStats;
import com.samsung.android.sm.database.lowpowercontext.LowPowerContextModels.PlaceStat;
import com.samsung.android.sm.database.lowpowercontext.LowPowerContextModels.RunningService;
import com.samsung.android.sm.database.lowpowercontext.LowPowerContextModels.SettingLog;
import com.samsung.android.sm.database.lowpowercontext.LowPowerContextModels.SleepDetectionResult;
import com.samsung.android.sm.database.lowpowercontext.LowPowerContextModels.SleepingTimeStat;
import com.samsung.android.sm.database.lowpowercontext.LowPowerContextModels.ScreenStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Pure holder of nested static analyzer classes; it keeps no state of its own, so all state lives
 * in the analyzer instances and the one static cache.
 */
public class LowPowerAnalyzers {

    /**
     * Callers set the store, and the Context where it is used, before calling analyze. In analyze,
     * each implementation skips its work when no store has been set. cleanUp only deletes stored
     * rows and never reads the results of analyze.
     */
    public interface Analyzer {
        public void setDao(LowPowerDataStore dao);
        public void setContext(Context context);
        public void analyze();
        public void cleanUp();
    }
    
    /**
     * Scores apps seen in running-service logs by how recently they were used or posted
     * notifications. Each score starts at 0 and grows toward 1 as exponentially decayed
     * contributions are added. Scores are written as AppUsageStats rows. storeInactiveApps later
     * reads them back, filters them and places them in InactiveAppCache.
     */
    public static class PackageUsageAnalyzer implements Analyzer {
        private static final String TAG = "InactiveAppAnalyzer";
        private static Set<String> systemPackageNames = new HashSet<String>();
        
        static {
            systemPackageNames.add("com.google.android.setupwizard");
            systemPackageNames.add("com.osp.app.signin");
            systemPackageNames.add("com.sds.smb");
            systemPackageNames.add("com.sds.mobile.mdm.client.MDMService");
            systemPackageNames.add("com.sds.mobile.mdm.client.MDMServiceMonitor");
            systemPackageNames.add("com.sds.mobile.mdm.client.MDMManager");
            systemPackageNames.add("com.android.settings");
            systemPackageNames.add("com.sec.spp.push");
            systemPackageNames.add("com.google.android.gms");
            systemPackageNames.add("com.android.ahnmobilesecurity");
            systemPackageNames.add("com.android.ahnlabv3mobileplus");
            systemPackageNames.add("com.ahnlab.v3mobilestd");
            systemPackageNames.add("com.adobe.air");
        }
        /**
         * Package names that filterInactiveApps strips from its result after the two filters have
         * run. setFilteredPackageNames replaces the whole set.
         */
        private Set<String> filteredPackageNames = new HashSet<String>();
        private Context context;
        private LowPowerDataStore dao = null;
        
        @Override
        public void setContext(Context context) {
            this.context = context;
        }
        @Override
        public void setDao(LowPowerDataStore dao) {
            this.dao = dao;
        }
        /**
         * Both filters hold no state. filterInactiveApps applies them in a fixed order:
         * uninstalled apps first, then non-user apps.
         */
        private UninstalledAppFilter uninstalledAppFilter = new UninstalledAppFilter();
        private SystemAppFilter systemAppFilter = new SystemAppFilter();
        
        /**
         * Steps run in a fixed order. Installed-app info is refreshed first. Running-service logs
         * then give day counts and first-run times, and only those packages are seeded with a
         * score of 0. Usage logs and notification logs then add decayed points to the seeded
         * packages. Finally one stats row per scored package is written. Any exception is logged
         * and swallowed, so stats may be only partly written.
         */
        @Override
        public void analyze() {
            
            try {
                if(dao != null) {
                    dao.addDebugLog(TAG, "Start analyzing");
                    
                    // One reference time serves as the decay origin for every score. It is also
                    // the base of every timing log, so each logged figure is the total
                    // milliseconds since start, not the time of that single step.
                    long now = new Date().getTime();
        
                    Map<String, AppInfo> appInfos;
                    List<RunningService> runningServiceLogs;
                    List<AppUsage> usageLogs;
                    // ranDays counts distinct calendar days on which a package appears in
                    // running-service logs. firstRunnings keeps its earliest capture time.
                    // lastUsed keeps the latest usage end time, but only for packages that appear
                    // in ranDays.
                    Map<String, Long> ranDays = new HashMap<String, Long>();
                    Map<String, Date> firstRunnings = new HashMap<String, Date>();
                    Map<String, Date> lastUsed = new HashMap<String, Date>();
                    
                    // Only packages that get a key here produce a stored stats row. The keys are
                    // fixed by the seeding loop below, and later loops only update existing keys.
                    Map<String, Double> inactivePoints = new HashMap<String, Double>();
        
                    // This must run before getAppInfoByPackage below, so packages installed since
                    // the last run already have stored AppInfo rows when the map is read.
                    updateInstalledAppInfo();
        
                    // load running services and usage logs.
                    runningServiceLogs = dao.getRunningServiceLogs(40);
                    dao.addDebugLog(TAG, "loadRawRunningService : " + (System.currentTimeMillis() - now));
                    
                    // appInfos is changed in place from here on: extractRunningServiceFeatures and
                    // the two log loops add any AppInfo they have to load.
                    appInfos = dao.getAppInfoByPackage();
        
                    // Fills ranDays and firstRunnings. It may also add loaded AppInfo entries to
                    // appInfos and to the store.
                    extractRunningServiceFeatures(runningServiceLogs, appInfos, ranDays, firstRunnings);
                    dao.addDebugLog(TAG, "extractRunningServiceFeatures : " + (System.currentTimeMillis() - now));
                    
                    usageLogs = dao.getUsageLogs(40);
                    dao.addDebugLog(TAG, "loadRawUsage : " + (System.currentTimeMillis() - now));
        
                    // Seeding: a package that ran gets a starting score only if it has AppInfo, is
                    // not in the excluded list and has a launch intent. Packages that ran but fail
                    // any test get no score and no stats row.
                    for (String packageName : ranDays.keySet()) {
                        AppInfo appInfo = appInfos.get(packageName);
                        if (appInfo != null
                                && !LowPowerContextUtil.LowPowerExcludedPackages.excludedPackages
                                        .contains(appInfo.getPackageName())
                                && appInfo.isHasLaunchIntent()) {
                            inactivePoints.put(packageName, 0d);
                        }
                    }
                    dao.addDebugLog(TAG, "except system applications : " + (System.currentTimeMillis() - now));
        
        
                    // Each usage log also makes sure AppInfo exists for its package, even for
                    // packages that will not be scored. The AppInfo is loaded once and added both
                    // to the map and to the store.
                    for (AppUsage appUsage : usageLogs) {
        
                        String packageName = appUsage.getPackageName();
        
                        if (!appInfos.containsKey(packageName)) {
        
                            AppInfo loaded = loadAppInfo(context, packageName);
                            if (loaded != null) {
                                appInfos.put(packageName, loaded);
                                dao.addAppInfo(loaded);
                            } else {
                                LowPowerContextUtil.logInfo(TAG, "AppInfo is null, " + packageName);
                            }
                        }
        
                        // lastUsed keeps the maximum end time across all usage logs of the
                        // package, whatever order the logs arrive in.
                        if (ranDays.containsKey(packageName)) {
                            if (lastUsed.containsKey(packageName)) {
                                if (lastUsed.get(packageName).getTime() < appUsage.getEndTime().getTime()) {
                                    lastUsed.put(packageName, appUsage.getEndTime());
                                }
                            } else {
                                lastUsed.put(packageName, appUsage.getEndTime());
                            }
        
                            // A null score means the package ran but was excluded during seeding,
                            // so its usage adds nothing.
                            Double oldPoint = inactivePoints.get(packageName);
                            if (oldPoint != null) {
                                // Example: two uses that ended one day before now add about 0.373
                                // each. The score becomes about 0.746, and addPoints caps any
                                // total at 1.
                                inactivePoints.put(packageName, addPoints(oldPoint,
                                        (inactivePointValue(now, appUsage.getEndTime().getTime()))));
                            }
                        }
                    }
                    dao.addDebugLog(TAG, "getInactivePointValue : " + (System.currentTimeMillis() - now));
        
                    List<NotificationLog> notiInfos = dao.getNotiInfos(40);
                    dao.addDebugLog(TAG, "loadNotificationLog : " + (System.currentTimeMillis() - now));
        
                    for (NotificationLog noti : notiInfos) {
                        String packageName = noti.getPackageName();
                        if (!appInfos.containsKey(packageName)) {
                            AppInfo loaded = loadAppInfo(context, packageName);
                            if (loaded != null) {
                                appInfos.put(packageName, loaded);
                                dao.addAppInfo(loaded);
                            } else {
                                LowPowerContextUtil.logInfo(TAG, "AppInfo is null, " + packageName);
                            }
                        }
        
                        if (ranDays.containsKey(packageName)) {
                            Double oldPoint = inactivePoints.get(packageName);
                            if (oldPoint != null) {
        
                                // A notification's weight decays from its posted time in the same
                                // way as a usage. Non-clearable notifications add the full decayed
                                // value once, whatever their posted count.
                                double point = inactivePointValue(now, noti.getPostedDate().getTime());
                                if (noti.isClearable()) {
                                    // clearable notifications only count when enabled, weighted by post count
                                    if (LowPowerContextUtil.LowPowerFlags.isNotificationWeightEnabled()) {
                                        inactivePoints.put(packageName, addPoints(oldPoint,
                                                (point / 10 * noti.getPostedCount())));
                                    }
                                } else {
                                    inactivePoints.put(packageName, addPoints(oldPoint, point));
                                }
        
                            }
                        }
                    }
        
                    dao.addDebugLog(TAG, "notification weight : " + (System.currentTimeMillis() - now));
        
                    // store
                    List<AppUsageStats> appUsageStatsList = new ArrayList<AppUsageStats>();
        
                    // Builds one row per scored package that has AppInfo. The row is dated at the
                    // start of today. lastUsed may be null for a package that ran but has no usage
                    // log in range.
                    Set<String> keySet = inactivePoints.keySet();
        
                    for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
        
                        String key = it.next();
        
                        if (appInfos.containsKey(key)) {
                            double point = inactivePoints.get(key);
                            appUsageStatsList.add(new AppUsageStats(appInfos.get(key), new Date(
                                    LowPowerContextUtil.getStartOfDayMillis(now)), firstRunnings.get(key), ranDays
                                    .get(key), point, lastUsed.get(key)));
                        }
        
                    }
                    // The whole batch is handed to the store in one call, after every score is
                    // final.
                    dao.addUsageStats(appUsageStatsList);
                    dao.addDebugLog(TAG, "storeUsageStatsPerInactiveApp : " + (System.currentTimeMillis() - now));
                    dao.addDebugLog(TAG, "Finish Analyzing");
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
        
        /**
         * Sum clamped at 1. Inputs come from inactivePointValue, which never returns a negative
         * value, so no lower bound is needed. The first argument is unboxed, so callers check it
         * for null first.
         */
        private Double addPoints(Double a, Double b) {
            double result = a+b;
            if(result > 1) {
                result = 1d;
            }
            return result;
        }
        
        /**
         * Reads the stored stats rows. Any package that also appears in the store's usage-log map
         * has its score forced to 1.0 in memory. Without a store it returns an empty immutable
         * list. If the first store call throws, the method returns null, so callers must handle
         * null.
         */
        public List<AppUsageStats> loadStoredInactiveApps() {
            
            List<AppUsageStats> inactiveAppUsageStatsList = null;
            
            try {
                
                if (dao == null) {
                    inactiveAppUsageStatsList = Collections.emptyList();
                } else {
                    
                    inactiveAppUsageStatsList = dao.getUsageStats(1101);
                    Hashtable<String, AppUsage> usageLogMap = dao.getUsageLogMap();
                    for(AppUsageStats ausStats : inactiveAppUsageStatsList) {
                        
                        // The override changes only the in-memory object; the stored row keeps the
                        // score computed by analyze.
                        if(usageLogMap.containsKey(ausStats.getAppInfo().getPackageName())) {
                            
                            ausStats.setPointForInactive(1.0);
                        }
                    }
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
            return inactiveAppUsageStatsList;
        }
        
        /**
         * Walks running-service logs once. For each package it tracks the earliest capture time.
         * It also counts calendar days by putting a day-plus-package key in a local set. Example:
         * logs for one package at Mon 09:00, Mon 18:00 and Tue 08:00 give two distinct keys, so
         * ranDays is 2 and firstRunnings is Mon 09:00. Days are counted even when no AppInfo can
         * be loaded.
         */
        private void extractRunningServiceFeatures(List<RunningService> runningLogs, Map<String, AppInfo> appInfoMap,
                Map<String, Long> ranDays, Map<String, Date> firstRunnings) {
            // Any null argument leaves all maps untouched.
            if (runningLogs == null || appInfoMap == null || ranDays == null || firstRunnings == null)
                return;
        
            // extract features
            Set<String> dedup = new HashSet<String>();
            for (RunningService raw : runningLogs) {
                String packageName = raw.getPackageName();
                AppInfo appInfo = appInfoMap.get(packageName);
        
                if (appInfo == null) {
                    AppInfo loaded = loadAppInfo(context, packageName);
                    if (loaded != null) {
                        appInfoMap.put(packageName, loaded);
                        dao.addAppInfo(loaded);
                    } else {
                        LowPowerContextUtil.logInfo(TAG, "AppInfo is null, " + packageName);
                    }
                }
        
                // Concatenating the start-of-day value with the package name gives one key per
                // package per day. Repeated logs on the same day do not raise the count.
                String key = LowPowerContextUtil.getStartOfDay(raw.getCapturedTime()) + packageName;
        
                if (!firstRunnings.containsKey(packageName)
                        || firstRunnings.get(packageName).getTime() > raw.getCapturedTime().getTime()) {
                    firstRunnings.put(packageName, raw.getCapturedTime());
                }
        
                if (!dedup.contains(key)) {
                    dedup.add(key);
                    long ranDay = 0;
                    if (ranDays.containsKey(packageName))
                        ranDay = ranDays.get(packageName);
                    ranDays.put(packageName, ranDay + 1);
                }
            }
        }

        /**
         * Adds stored AppInfo rows for installed packages that have none yet. It uses the store
         * without a null check, so it relies on analyze having checked it first. An empty or null
         * installed-package list returns before the store is touched.
         */
        private void updateInstalledAppInfo() {
            LowPowerContextUtil.logInfo(TAG, "updateInstalledAppInfo start");
            
            List<String> prevInstalledPackageNames = LowPowerContextUtil.getInstalledPackageNames(context);
        
            if (prevInstalledPackageNames == null || prevInstalledPackageNames.isEmpty())
                return;
            
            // update app info.
            Map<String,AppInfo> appInfoMap = dao.getAppInfoByPackage();
            // A null map from the store is replaced by an empty one so containsKey works. Every
            // new entry is also persisted, because analyze reads the map again from the store
            // rather than using this local copy.
            if(appInfoMap == null) {
                appInfoMap = new HashMap<String, AppInfo>();
            }
            
            for (String packageName : prevInstalledPackageNames) {
                if (!appInfoMap.containsKey(packageName)) {
                    AppInfo applicationInfo = loadAppInfo(context, packageName);
                    if (applicationInfo != null) {
                        appInfoMap.put(packageName, applicationInfo);
                        dao.addAppInfo(applicationInfo);
                    }
                }
            }
            LowPowerContextUtil.logInfo(TAG, "updateInstalledAppInfo end");
            
        }
        
        /**
         * Maps the age of a use to a weight. The same day gives 1. Later days d give
         * e^(-d/1.0134): about 0.373 at 1 day and about 0.052 at 3 days. At 17 days the weight is
         * about 5e-8, below the 1e-7 cutoff, so it becomes exactly 0. At 16 days it is still about
         * 1.4e-7.
         */
        private static double inactivePointValue(long now, long usedDate) {
    
            // Integer division truncates, so any gap shorter than a full day counts as 0 days and
            // gets the full weight of 1.
            long diffDays = LowPowerContextUtil.getMillisBetweenDays(usedDate, now) / DateUtils.DAY_IN_MILLIS;
            double inactivePoint = 1; 
           
            if(diffDays < 1) {
                inactivePoint = 1;
            } else {
                inactivePoint = Math.pow(Math.E, -diffDays / 1.0134);
                if(inactivePoint < 0.0000001) {
                    inactivePoint = 0;
                }
            }
    
            return inactivePoint;
        }

        /**
         * Prunes stats and debug logs through the store. Exceptions are logged and not rethrown,
         * so a failed prune does not stop the caller.
         */
        @Override
        public void cleanUp() {
            try {
                if(dao != null) {
                    dao.deleteInvalidUsageStats();
                    dao.deleteDebugLogsBefore(10);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
        
        /**
         * A filter may remove entries from the list it is given and return that same list. Callers
         * therefore treat the returned reference as the current list.
         */
        private interface InactiveAppFilter {
            List<AppUsageStats> filter(Context context, List<AppUsageStats> appUsageStats);
        }
        
        /**
         * Drops stats whose package is no longer in the installed-package list. Matches are
         * collected first and removed with removeAll afterwards, because removing inside the
         * for-each loop would throw ConcurrentModificationException. If any step throws, the error
         * is logged and the list is returned as it stands.
         */
        private static class UninstalledAppFilter implements InactiveAppFilter {
            private static final String FILTER_TAG = "UsageStatsFilterForUninstalledApp";

            @Override
            public List<AppUsageStats> filter(Context context, List<AppUsageStats> cachedInactiveApps) {

                try {

                    List<String> installedPackageNames = LowPowerContextUtil.getInstalledPackageNames(context);
                    
                    // remove stale stats.
                    List<AppUsageStats> removed = new ArrayList<AppUsageStats>();
                    for (AppUsageStats stats : cachedInactiveApps) {
                        if (!installedPackageNames.contains(stats.getAppInfo().getPackageName())) {
                            removed.add(stats);
                            LowPowerContextUtil.logDebugIfEnabled(FILTER_TAG,
                                    "remove=" + stats.getAppInfo().getApplicationLabel());
                        } 
                    }
                    cachedInactiveApps.removeAll(removed);

                } catch (Exception e) {
                    LowPowerContextUtil.logError(FILTER_TAG, e.getLocalizedMessage());
                }

                return cachedInactiveApps;
            }
        }

        /**
         * Drops stats whose AppInfo says the app is not a user application. It removes in two
         * phases for the same reason as UninstalledAppFilter. Failures are logged under this
         * filter's own tag.
         */
        private static class SystemAppFilter implements InactiveAppFilter {

            @Override
            public List<AppUsageStats> filter(Context context, List<AppUsageStats> cachedInactiveApps) {

                try {
                    List<AppUsageStats> systemAppStats = new ArrayList<AppUsageStats>();

                    // remove system apps
                    for (AppUsageStats stats : cachedInactiveApps) {
                        if (!stats.getAppInfo().isUserApplication()) {
                            systemAppStats.add(stats);
                        }
                    }
                    cachedInactiveApps.removeAll(systemAppStats);
                } catch (Exception e) {
                    LowPowerContextUtil.logError("UsageStatsFilterForSystemApp", e.getLocalizedMessage());
                }
                return cachedInactiveApps;
            }
        }

        /**
         * Replaces the whole static cache with the filtered list. A null or empty result leaves
         * the cache empty, because store clears the cache before filling it.
         */
        public void storeInactiveApps() {
            try {
                InactiveAppCache.store(filterInactiveApps());
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
            
        }

        /**
         * Loads the stored stats and applies the filters in order, stopping early once the list is
         * empty. It then removes any package named in filteredPackageNames. The list it returns is
         * the loaded list changed in place, so the store's list must support removal. An exception
         * partway through returns whatever has been filtered so far.
         */
        private List<AppUsageStats> filterInactiveApps() {

            List<AppUsageStats> cachedInactiveApps = null;
            try {

                InactiveAppFilter[] filters = new InactiveAppFilter[] { uninstalledAppFilter, systemAppFilter };

                long now = System.currentTimeMillis();

                cachedInactiveApps = loadStoredInactiveApps();

                // When nothing is stored, an immutable empty list is returned at once. The
                // in-place removal below therefore never touches an immutable list.
                if(cachedInactiveApps != null && cachedInactiveApps.size() > 0) {
                    for (InactiveAppFilter filter : filters) {
                        cachedInactiveApps = filter.filter(context, cachedInactiveApps);
                    
                        // A filter that returns null ends filtering and yields an empty list, not
                        // null.
                        if (cachedInactiveApps == null) {
                            return Collections.emptyList();
                        }
    
                        // Once the list is empty, later filters are skipped. The package-name pass
                        // below then has nothing to remove.
                        if (cachedInactiveApps.size() <= 0) {
                            break;
                        }
                    }
                } else {
                    return Collections.emptyList();
                }
                
                if(filteredPackageNames != null && !filteredPackageNames.isEmpty()) {
                    // Iterator.remove is used so entries can be dropped while the list is being
                    // iterated.
                    Iterator<AppUsageStats> itor = cachedInactiveApps.iterator();
                    while(itor.hasNext()) {
                        AppUsageStats stats = itor.next();
                        if(filteredPackageNames.contains(stats.getAppInfo().getPackageName())) {
                            itor.remove();
                        }
                    }
                }

                LowPowerContextUtil.logInfo(TAG, "getInactiveApps elapsed time : "
                        + (System.currentTimeMillis() - now));

            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }

            return cachedInactiveApps;
        }

        /**
         * Process-wide map from package name to its latest filtered stats. It is shared by every
         * PackageUsageAnalyzer instance and is rebuilt in full on each store call.
         */
        public static class InactiveAppCache {

            @SuppressLint("UseSparseArrays")
            private static Map<String, AppUsageStats> inactiveApps = new HashMap<String, AppUsageStats>();

            /**
             * Clears the map, then refills it. Entries without AppInfo are skipped. When two
             * entries share a package name, the later one in the list wins.
             */
            public static void store(List<AppUsageStats> cachedInactiveApps) {
                try {

                    inactiveApps.clear();

                    if (cachedInactiveApps != null && cachedInactiveApps.size() > 0) {
                        // store
                        for (AppUsageStats data : cachedInactiveApps) {
                            if (data.getAppInfo() != null) {
                                inactiveApps.put(data.getAppInfo().getPackageName(), data);
                            }
                        }
                    }
                } catch (Exception e) {
                        LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
                }
            }
        }

        /**
         * Builds an AppInfo from the platform's installed-application data. It returns null when
         * the package cannot be found, and callers log that case and keep going.
         */
        private AppInfo loadAppInfo(Context context, String packageName) {
            LowPowerContextUtil.InstalledApplicationInfo installedAppInfo = LowPowerContextUtil.getInstalledAppInfo(context, packageName);
            if (installedAppInfo == null)
                return null;
            else {
                return new AppInfo(installedAppInfo.applicationLabel.toString(), installedAppInfo.packageName,
                        installedAppInfo.isUserApplication, installedAppInfo.hasUserIntent,
                        installedAppInfo.installedTime);
            }
        }
        
        /**
         * Copies the given names into the set instead of keeping the caller's set, so later
         * changes by the caller have no effect. Passing null clears the filter.
         */
        public void setFilteredPackageNames(Set<String> packageNames) {

            filteredPackageNames.clear();
            if(packageNames != null) {
                filteredPackageNames.addAll(packageNames);
            }
            LowPowerContextUtil.logDebugIfEnabled(TAG, "setFilteredPackageNames=" + packageNames);
        }

    }
    
    /**
     * Once per calendar day, builds a 1440-slot map of yesterday in which each minute with no
     * recorded app usage holds 1. It sums such maps by day type, together with stored history, and
     * rolls them up into weekday, weekend and total maps. analyzePattern then cuts each summed map
     * into runs of mostly idle minutes and mostly active minutes. The day types are numeric codes:
     * 2002 to 2006 feed the weekday roll-up 1001, 2001 and 2007 feed the weekend roll-up 1002, and
     * 1003 is the total.
     */
    public static class AfpAnalyzer implements Analyzer {
        private static final String TAG = "AwayFromPhoneAnalyzer";

        private LowPowerDataStore dao = null;
        
        @Override
        public void setContext(Context context) {
        }
        
        @Override
        public void setDao(LowPowerDataStore dao) {
            this.dao = dao;
        }
       
        /**
         * Returns true when no analysis start time is stored (a negative value) or when at least
         * one day lies between that start's day and today. Otherwise, including when no store is
         * set, it logs a cancel message and returns false.
         */
        private boolean needsAnalysis() {
            if(dao != null) {
                long timeStart = dao.getLatestAnalysisStartTime();
                if(timeStart < 0 || LowPowerContextUtil.getDaysBetween(LowPowerContextUtil.getStartOfDayMillis(timeStart), LowPowerContextUtil.getStartOfDay(new Date())) >= 1) {
                    return true;
                }
            } 
            LowPowerContextUtil.logInfo(TAG, "Already Analyze AFP Pattern... cancel");
            return false;
        }
        
        /**
         * Order matters here. cleanUp prunes old stats first. analyzeStats then writes the 2101
         * rows, and analyzePattern reads back exactly those rows.
         */
        @Override
        public void analyze() {
            long now = System.currentTimeMillis();
            LowPowerContextUtil.logInfo(TAG, "analyze ");

            if(needsAnalysis()) {
                cleanUp();
                
                analyzeStats();
                analyzePattern();
                LowPowerContextUtil.logInfo(TAG,
                        "analyze elapsed time " + (System.currentTimeMillis() - now));
            } 
        }
        
        /**
         * Builds yesterday's minute map from usage logs and appends it as a 2100 row to the stored
         * 2100 history. It then sums the history per day type into 2101 rows and derives the
         * weekday, weekend and total roll-ups. All of these are written in a single replace at the
         * end. No usage at all means nothing is written.
         */
        public void analyzeStats() {
            try {
                LowPowerContextUtil.logInfo(TAG, "analyzeAFPStat ");
                
                List<AfpStats> afpStatsList = new ArrayList<AfpStats>();
                
                Map<Integer, AfpStats> statsMap = new HashMap<Integer, AfpStats>();
                
                Calendar calendar = Calendar.getInstance();
                // The calendar now points one day back and serves as "yesterday" for the query
                // bounds and for the dates of the new rows.
                calendar.add(Calendar.DATE, -1);
                
                Date currentDate = new Date();
                
                LowPowerContextUtil.logInfo(TAG, "Target Data's from date : " + calendar.getTime().toString() + " W/O Time : " + LowPowerContextUtil.getStartOfDay(calendar.getTime()));
                LowPowerContextUtil.logInfo(TAG, "Target Data's to date : " + currentDate.toString() + " W/O Time : " + LowPowerContextUtil.getStartOfDay(currentDate));
                // The query runs from the start of yesterday to the start of today. Usages that
                // overlap the day's edges can still arrive, and the clipping below handles them.
                List<AppUsage> usages = dao.getUsageLogsBetween(LowPowerContextUtil.getStartOfDay(calendar.getTime()), LowPowerContextUtil.getStartOfDay(currentDate));
                
                if(usages == null || usages.size() <= 0) {
                    return;
                }
                
                //Init for yesterday
                Integer[] values = new Integer[MAX_MINUTE];
                // Every minute starts at 1. Each usage then clears the minutes it covers, so a 1
                // marks a minute in which no usage was recorded.
                Arrays.fill(values, 1);
                
                Calendar startCalendar = Calendar.getInstance();
                Calendar endCalendar = Calendar.getInstance();
                
                for (AppUsage usage : usages) {

                    startCalendar.setTime(usage.getStartTime());
                    endCalendar.setTime(usage.getEndTime());
                    
                    //for yesterday
                    int startIndex = startCalendar.get(Calendar.HOUR_OF_DAY) * 60 + startCalendar.get(Calendar.MINUTE);
                    
                    //Check for yesterday's end time should be 24hour
                    int endIndex = endCalendar.get(Calendar.HOUR_OF_DAY) * 60 + endCalendar.get(Calendar.MINUTE);
                    // A usage that ends today or later is clipped to the last minute of yesterday,
                    // 23:59, index 1439.
                    if(LowPowerContextUtil.getStartOfDay(usage.getEndTime()) >= LowPowerContextUtil.getStartOfDay(currentDate)) {
                        endIndex = MAX_MINUTE - 1;
                    }
                    
                    //Check for yesterday's start time
                    if(LowPowerContextUtil.getStartOfDay(usage.getStartTime()) < LowPowerContextUtil.getStartOfDay(calendar.getTime())) {
                        // A usage that began before yesterday is clipped to start at minute 0.
                        startIndex = 0;
                    }
                   
                    // The loop clears minutes startIndex to endIndex inclusive. Example: a use
                    // from 23:50 yesterday to 00:10 today gives 1430 to 1439, so 10 minutes are
                    // cleared. If endIndex is below startIndex, the span is negative and nothing
                    // is cleared. The modulo keeps every index inside the array.
                    int span = endIndex - startIndex;
                    for(int i=startIndex; i<=startIndex+span; i++) {

                        values[i % MAX_MINUTE] = 0;
                    }
                }
                // Yesterday's raw map is stored as a 2100 row dated at the start of yesterday.
                // This row is also the newest entry of the accumulation history.
                AfpStats yesterdayStats = new AfpStats(new Date(LowPowerContextUtil.getStartOfDay(calendar.getTime())), 2100, values);
                afpStatsList.add(yesterdayStats);
                
                // Loads up to MAX_PATTERN_COUNT stored 2100 rows and appends yesterday's row last,
                // so yesterday is the final row summed for its day type.
                List<AfpStats> afpStatsListForAccumulation = dao.getAwayFromPhoneStats(2100, -1, MAX_PATTERN_COUNT);
                afpStatsListForAccumulation.add(yesterdayStats);
                
                // Groups rows by getDayType. The first row of a type is wrapped as a 2101 row.
                // Each later row of that type adds its values minute by minute, moves the date to
                // its own date and raises the accumulation by one. Example: three rows of one type
                // with minute 300 at 1, 1 and 0 sum to 2 at that minute.
                for(AfpStats stats : afpStatsListForAccumulation) {
                    
                    AfpStats accumulatedAfpStats = statsMap.get(stats.getDayType());
                    
                    if(accumulatedAfpStats == null) {
                        accumulatedAfpStats = new AfpStats(stats.getDate(), 2101, stats.getValues());
                    } else {
                        
                        Integer[] newValues = new Integer[MAX_MINUTE];
                        for(int i=0; i < MAX_MINUTE; i++ ) {
                            
                            newValues[i] = stats.getValues()[i] + accumulatedAfpStats.getValues()[i];
                        }
                        
                        accumulatedAfpStats.setDate(stats.getDate());
                        accumulatedAfpStats.setValues(newValues);
                        accumulatedAfpStats.incrementAccumulation();
                    }
                    
                    statsMap.put(accumulatedAfpStats.getDayType(), accumulatedAfpStats);      
                }
                
                
                // Every per-type sum goes into the output list. Types 2002 to 2006 are then merged
                // into one weekday roll-up and 2001 and 2007 into one weekend roll-up. The first
                // member seeds a roll-up and skips the merge. Any other type is stored but joins
                // neither roll-up.
                Set<Map.Entry<Integer, AfpStats>> entries = statsMap.entrySet();
                AfpStats weekdaysAfpStats = null;
                AfpStats weekendAfpStats = null;
                for(Map.Entry<Integer, AfpStats> entry : entries) {
                   AfpStats accumulatedStats = entry.getValue();
                   LowPowerContextUtil.logDebugIfEnabled(TAG, accumulatedStats.toString());
                   afpStatsList.add(accumulatedStats);
                   
                   AfpStats aggregateStats = null;
                   if(accumulatedStats.getDayType() >= 2002 && accumulatedStats.getDayType() <= 2006) {
                       
                       if(weekdaysAfpStats == null) {
                           
                           weekdaysAfpStats = new AfpStats(accumulatedStats.getDate(), 2101, accumulatedStats.getValues());
                           weekdaysAfpStats.setDayType(1001);
                           weekdaysAfpStats.setAccumulation(accumulatedStats.getAccumulation());
                           continue;
                       }
                       
                       aggregateStats = weekdaysAfpStats;
                       
                   } else if(accumulatedStats.getDayType() == 2001 || accumulatedStats.getDayType() == 2007) {
                       
                       if(weekendAfpStats == null) {
                           
                           weekendAfpStats = new AfpStats(accumulatedStats.getDate(), 2101, accumulatedStats.getValues());
                           weekendAfpStats.setDayType(1002);
                           weekendAfpStats.setAccumulation(accumulatedStats.getAccumulation());
                           continue;
                       }
                       
                       aggregateStats = weekendAfpStats;
                   }
                   
                   // Merging adds the minute values and the accumulations together, so a roll-up's
                   // accumulation counts every day summed into it.
                   Integer newValues[] = new Integer[MAX_MINUTE];
                   if(aggregateStats != null) {
                       for(int i=0; i < MAX_MINUTE; i++ ) {
                           
                           newValues[i] = aggregateStats.getValues()[i]+accumulatedStats.getValues()[i];
                       }
                       
                       aggregateStats.setDate(accumulatedStats.getDate());
                       aggregateStats.setValues(newValues);
                       aggregateStats.setAccumulation(aggregateStats.getAccumulation()+accumulatedStats.getAccumulation()); 
                   }
                   
                }
                
                if(weekdaysAfpStats != null) {
                    afpStatsList.add(weekdaysAfpStats);
                }
                
                if(weekendAfpStats != null) {
                    afpStatsList.add(weekendAfpStats);
                }
                
                // The total row, type 1003, is the minute-by-minute sum of the weekday and weekend
                // roll-ups, with their accumulations added. It is dated at the start of yesterday.
                Integer accumulatedValues[] = new Integer[MAX_MINUTE];
                Arrays.fill(accumulatedValues, 0);
                int totalAccumulation = 0;
                for(AfpStats afpStats : afpStatsList) {
                    if(afpStats.getDayType() == 1001 || afpStats.getDayType() == 1002){
                        for(int i=0; i< MAX_MINUTE; i++) {
                            accumulatedValues[i] = accumulatedValues[i] + afpStats.getValues()[i];
                        }
                        totalAccumulation += afpStats.getAccumulation();
                    }
                }
                
                AfpStats totalAfpStats = new AfpStats(new Date(LowPowerContextUtil.getStartOfDay(calendar.getTime())), 2101, accumulatedValues);
                totalAfpStats.setDayType(1003);
                totalAfpStats.setAccumulation(totalAccumulation);
                afpStatsList.add(totalAfpStats);
                
                // Stored stats are deleted and the newly built list is written in their place.
                // This runs only after the whole list has been built, so an earlier exception
                // leaves the previous rows in place.
                dao.deleteAllAwayFromPhoneStats();
                dao.addAwayFromPhoneStats(afpStatsList);
  
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }

        /**
         * One slot per minute of a day. A time maps to the index hour*60+minute, for example 07:30
         * gives 450.
         */
        private static final int MAX_MINUTE = 24 * 60;
        /**
         * Caps how many stored 2100 rows are read for accumulation. It is also the value cleanUp
         * passes when pruning.
         */
        private static final int MAX_PATTERN_COUNT = 100;
        private static final int MIN_PATTERN_LENGTH = 40;
        /**
         * A minute counts as idle (status 1) when at least this percentage of the summed days had
         * no usage in that minute.
         */
        private static final int ACTIVE_THRESHOLD = 80;
        /**
         * An idle run shorter than this many minutes is absorbed into the surrounding active run.
         */
        private static final int MIN_SEGMENT_LENGTH = 30;
        
        /**
         * Reads every 2101 row, which includes the roll-ups. Each extracted triple becomes a
         * pattern that covers consecutive minutes. Example: [0,420,0, 1,600,92, 0,420,0] gives
         * ranges 0–420, 420–1020 and 1020–1440. Stored patterns are replaced only when at least
         * one pattern was produced.
         */
        public void analyzePattern() {
            
            try {
                LowPowerContextUtil.logInfo(TAG, "analyzeAFPPattern ");
                
                List<AfpStats> afpTotalStatsList = dao.getAwayFromPhoneStats(2101, -1, -1);
                
                List<AfpPattern> pattern = new ArrayList<AfpPattern>();
                
                for(AfpStats afpStats : afpTotalStatsList) {
                    List<Integer> values = extractPatterns(afpStats);
                    if(values != null && values.size() > 0) {
                        
                        // from and to both start at 0 and then advance by each triple's length, so
                        // the ranges follow one another without gaps.
                        for (int i = 0, from = 0, to = 0; i < values.size();) {

                            if (i == 0) {
                                to = from;
                            }
                            int status = values.get(i++);
                            from = to;
                            to = from + values.get(i++);
                            int averageRatio = values.get(i++);
                            AfpPattern afpPattern = new AfpPattern(afpStats.getDayType(), from, to, status, averageRatio);
                            
                            if(afpPattern != null) {
                                pattern.add(afpPattern);
                            }
                        }
                    }
                }
    
                if(pattern != null && pattern.size() > 0) {
                    dao.clearAwayFromPhonePatterns();
                    dao.addAwayFromPhonePatterns(pattern);    
                }
    
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
        

        /**
         * it returns a list like [status length ratio status length ratio ...]
         */
        public List<Integer> extractPatterns(AfpStats afpStats) {

            int status = -1;
            int length = 0;
            int totalRatio = 0;
            
            List<Integer> result = new ArrayList<Integer>();
            
            try {
                for (int i = 0; i < MAX_MINUTE; i++) {

                    int percentRatio = (int) ((afpStats.getValues()[i] / (double) afpStats.getAccumulation() * 100));
                    int currentStatus = (percentRatio >= ACTIVE_THRESHOLD) ? 1 : 0;

                    
                    // The first minute opens the first run with its own status and percentage.
                    if (status == -1) {
                        totalRatio = percentRatio;
                        length++;
                        status = currentStatus;
                        continue;
                    }

                    if (status != currentStatus) {
                        // A short idle run that ends is relabelled as active and continues with
                        // the current minute, so its minutes count toward the active run now
                        // forming.
                        if (status == 1 && length < MIN_SEGMENT_LENGTH) {
                            status = 0;
                            totalRatio += percentRatio;
                            length++;
                            continue;
                        }

                        int preStatus = -1;
                        // Example: active minutes 0–99 are emitted when idle starts at 100. That
                        // idle run lasts only 20 minutes and is relabelled active. When a real
                        // idle run starts later, the run being closed is active like the previous
                        // triple, so its length and percentage sum are added to that triple
                        // instead of starting a new one.
                        if (result.size() > 1) {
                            preStatus = result.get(result.size() - 3);
                        }

                        if (preStatus != -1 && preStatus == status) {
                            int preLength = result.get(result.size() - 2);
                            int preRatio = result.get(result.size() - 1);
                            result.set(result.size() - 2, preLength + length);
                            result.set(result.size() - 1, preRatio + totalRatio);

                        } else {
                            result.add(status);
                            result.add(length);
                            result.add(totalRatio);
                        }
                        // The minute that changed the status opens the next run with a length of
                        // 1.
                        totalRatio = percentRatio;
                        status = currentStatus;
                        length = 1;
                    } else {
                        length++;
                        totalRatio += percentRatio;

                        // When the last minute continues the current run, the run is closed here,
                        // because no later status change would emit it. The same short-idle
                        // relabel and merge rules apply.
                        if (i == MAX_MINUTE - 1) {

                            if (status == 1 && length < MIN_SEGMENT_LENGTH) {
                                status = 0;
                            }

                            int preStatus = -1;
                            if (result.size() > 1) {
                                preStatus = result.get(result.size() - 3);
                            }

                            if (preStatus != -1 && preStatus == status) {
                                int preLength = result.get(result.size() - 2);
                                int preRatio = result.get(result.size() - 1);
                                result.set(result.size() - 2, preLength + length);
                                result.set(result.size() - 1, preRatio + totalRatio);

                            } else {
                                result.add(status);
                                result.add(length);
                                result.add(totalRatio);
                            }
                        }
                    }

                }

                // Example: an idle run of 40 minutes whose percentages sum to 3600 is stored with
                // an average of 90, using integer division. Active runs always report 0.
                for (int i = 0; i < result.size(); i += 3) {

                    if(result.get(i) == 0) {
                        result.set(i + 2, 0);
                    } else {
                        
                        int value = result.get(i + 2);
                        int len = result.get(i + 1);
                        result.set(i + 2, value / len);
                    }
                }

            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }

            return result;
        }
        
        /**
         * Prunes stored stats through the store, passing MAX_PATTERN_COUNT. Any error is logged
         * and not rethrown.
         */
        @Override
        public void cleanUp() {
            try {
                if(dao != null) {
                    dao.deleteAwayFromPhoneStatsBefore(MAX_PATTERN_COUNT, false);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }          
        }
    }
    
    /**
     * Reads screen on/off logs from a 14-day window and turns each screen-off stretch into a sleep
     * candidate. Candidates less than five minutes apart may be merged, and only stretches of 4 to
     * 16 hours are kept. For weekdays and weekends separately it keeps sleeps near the median
     * bedtime and wake time and averages them into a result. Candidates far from the median are
     * flagged as ignored on the shared objects, and that flag decides whether there are enough
     * valid sleeps to store results.
     */
    public static class SleepDetectionAnalyzer implements Analyzer {
        private static final String TAG = "SleepDetectionAnalyzer";
        
        private Context context;
        
        /**
         * Retention value that cleanUp passes to each of the three deletions.
         */
        private final int sleepQueryDays = 21;
        
        private LowPowerDataStore dao = null;
        
        @Override
        public void setContext(Context context) {
            
            this.context = context;
        }
        
        @Override
        public void setDao(LowPowerDataStore dao) {
            
            this.dao = dao;
        }

        /**
         * When debug logging is on, the minimum sleep count drops to 2 for this instance. The
         * field is never reset, so later calls on the same instance keep the lower value.
         */
        @Override
        public void analyze() {

            try {
                if (LowPowerContextUtil.LowPowerFlags.isDebugLogEnabled()) {
                    SLEEP_DETECTION_MIN_COUNT = 2;
                }

                Date now = new Date();
                long nowTime = now.getTime();
                LowPowerContextUtil.logInfo(TAG, "analyze ");
                analyzeSleep(now);
                LowPowerContextUtil.logInfo(TAG, "analyze elapsed time "
                        + (System.currentTimeMillis() - nowTime));
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }

        }
        
        /**
         * Stops at once when no screen state has ever been stored. Otherwise it queries the
         * window, deletes screen states older than the window start, builds candidates, then
         * filters and merges them, and finally builds and stores results.
         */
        private void analyzeSleep(Date currentDate) {

            // 1. get all pertinent screen state logs.
            
            if(currentDate == null || dao == null || dao.getFirstScreenState() == null) return;

            long currentTime = currentDate.getTime();
            
            //Get Previous Analyzed Sleeping Times...
            List<SleepingTimeStat> prevSleepList = null;
            
            if (prevSleepList != null && prevSleepList.size() > 0) {
                // delete out of date sleeping times
                int count = prevSleepList.size();
                for (int i = 0, j = 0; i < count; i++) {
                    if (currentTime - prevSleepList.get(j).getEndTime().getTime() > DAY_MILLIS * 14) {
                        prevSleepList.remove(j);
                    } else {
                        j++;
                    }
                }
            }
            
            // The window starts at the end of the last earlier sleep when one exists, and
            // otherwise 14 days before now.
            long from = 0l;
            if (prevSleepList != null && prevSleepList.size() > 0) {
                from = prevSleepList.get(prevSleepList.size() - 1).getEndTime().getTime();
            } else {
                from = currentTime - DAY_MILLIS * 14;
            }

            // 1. get screen states to detect when user sleep and wake up.
            List<ScreenStatus> screenStates = getScreenStates(from, currentTime);
            
            
            // With no screen states in the window, nothing is deleted or written.
            if (screenStates == null) return;
            
            LowPowerContextUtil.logInfo(TAG, "SleepDetectionAnalyzer:: ScreenStateVO size : "+ screenStates.size());
            
            //remove old screenstate...
            dao.deleteScreenStatesBefore(from);

            // 2. build sleeping time stat
            List<SleepingTimeStat> candidateSleepList = buildSleepCandidates(screenStates, currentTime);
            // buildSleepCandidates returns null only for an empty input, which the check above has
            // already excluded.
            if (candidateSleepList == null) return;

            LowPowerContextUtil.logInfo(TAG, "SleepDetectionAnalyzer:: candidateSleepList size : "+ candidateSleepList.size());
            
            // Earlier sleeps are put first so the list stays in time order for the merge and
            // median steps.
            if(prevSleepList != null && prevSleepList.size() > 0){
                candidateSleepList.addAll(0, prevSleepList);
                LowPowerContextUtil.logInfo(TAG, "SleepDetectionAnalyzer:: prevSleepList has added to candidateSleepList. new size : "+ candidateSleepList.size());

            }
            
            // Candidates must be in time order here, because merging compares each stretch only
            // with the one just before it.
            List<SleepingTimeStat> sleepList = filterSleepingTimes(candidateSleepList);
            
            // 3. build sleep detection result.
                        
            if (sleepList != null) {
                LowPowerContextUtil.logInfo(TAG, "SleepDetectionAnalyzer:: filteredSleepList size : "+ sleepList.size());  
                // This must run before the count below and before the stats are written to the
                // store. buildDayTypeResult marks outlier sleeps as ignored on these same objects,
                // so the stored stats and the count both reflect those flags.
                List<SleepDetectionResult> sleepDetectionResults = buildSleepDetectionResults(sleepList, currentDate);
                if(sleepDetectionResults != null) {
                    
                    LowPowerContextUtil.logInfo(TAG, "SleepDetectionAnalyzer:: sleepDetectionResults size : "+ sleepDetectionResults.size());
                    
                    for (SleepDetectionResult sleepDetectionResult : sleepDetectionResults) {
                        LowPowerContextUtil.logDebugIfEnabled(TAG, "SleepDetectionAnalyzer:: sleepDetectionResult : " + sleepDetectionResult.toString());
                    }
                }
                
                // Stored stats are replaced by the new list. Stored results are cleared even when
                // no new results meet the minimum count, so outdated results do not remain.
                dao.clearSleepingTimeStats();
                
                if(sleepList != null) {
                    dao.addSleepingTimeStats(sleepList);
                }
                dao.clearSleepDetectionResults();
                
                int validSleepingTimeStatCount = 0;
                for(SleepingTimeStat prevSleep : sleepList) {
                    if(!prevSleep.isIgnoreSleep()) {
                        validSleepingTimeStatCount++;
                    }
                }
                
                LowPowerContextUtil.logInfo(TAG, "SleepDetectionAnalyzer:: validSleepingTimeStatCount :  "+ validSleepingTimeStatCount);
                
                // Results are stored only when at least SLEEP_DETECTION_MIN_COUNT non-ignored
                // sleeps remain: 7 by default, or 2 in debug mode.
                if (validSleepingTimeStatCount >= SLEEP_DETECTION_MIN_COUNT) {
                    if (sleepDetectionResults != null && sleepDetectionResults.size() > 0) {
                        dao.addSleepDetectionResults(sleepDetectionResults);
                    }
                }
            }
        }
        
        /**
         * Fetches the screen states in the window and puts in front of them the state that was in
         * effect at from, re-timed to from, so the first interval starts from a known state. It
         * returns null when the window holds no states, so callers stop early.
         */
        private List<ScreenStatus> getScreenStates(long from, long to) {

            if (dao == null)
                return null;

            List<ScreenStatus> list = dao.getScreenStatesBetween(from, to);

            if (list == null || list.size() == 0)
                return null;

            // A from of 0 means no lower bound, so the first record's time is used as the window
            // start.
            if (from == 0) {
                from = list.get(0).getTime().getTime();
            }
            ScreenStatus earliest = dao.getScreenStateAt(from);

            if (earliest != null) {
                earliest.setTime(new Date(from));
                list.add(0,earliest);
                
                if(list.size() == 1) {
                    list.add(new ScreenStatus(new Date(to), earliest.isScreenOn(), earliest.isUserPresent(), earliest.isUseKeyGuard()));
                }
            }

            int count = list.size();
            if (count > 0) {
                // Removes screen-on records where the keyguard is in use and the user is not
                // present. With these dropped, a screen that lights at the lock screen without an
                // unlock does not split a screen-off stretch. Removing at index j while i counts
                // the original entries avoids skipping the element that shifts into the removed
                // slot.
                for (int i = 0, j = 0; i < count; i++) {
                    ScreenStatus screenState = list.get(j);
                    if (screenState.isScreenOn() && !screenState.isUserPresent() && screenState.isUseKeyGuard()) {
                        list.remove(j);
                    } else {
                        j++;
                    }
                }
            }

            return list;
        }
        
        /**
         * Scans screen states in order and tracks the current on/off state and when it began.
         * Records that repeat the current state are skipped, so a stretch keeps its earliest off
         * time. Each off-to-on change yields a candidate that ends 1 ms before the on record.
         * Example: off at 23:10 and on at 06:45 give 23:10:00.000 to 06:44:59.999. A trailing off
         * stretch with no later on record yields no candidate.
         */
        private List<SleepingTimeStat> buildSleepCandidates(List<ScreenStatus> screenStates, long current) {
            if (screenStates == null || screenStates.size() == 0)
                return null;

            List<SleepingTimeStat> candidates = new ArrayList<SleepingTimeStat>();

            boolean on = screenStates.get(0).isScreenOn();
            long time = screenStates.get(0).getTime().getTime();

            for (ScreenStatus data : screenStates) {
                
                if(on == data.isScreenOn()){
                    continue;
                } else if(data == screenStates.get(screenStates.size() - 1) && !data.isScreenOn()) { // a last element turning the screen off is skipped
                    continue;
                }
                
                if (!on) {
                    // The second argument is the flag the merged-sleep code fills from
                    // isIgnoreSleep. It is false here because this branch runs only while on is
                    // false, so new candidates start as not ignored.
                    candidates.add(new SleepingTimeStat(new Date(current), on, new Date(time), new Date(data.getTime().getTime() - 1)));
                }
                on = data.isScreenOn();
                time = data.getTime().getTime();
            }

            return candidates;
        }
        /**
         * Produces weekday and weekend results only when the candidates' end days span at least
         * SLEEP_DETECTION_MIN_COUNT-1 days. With the default of 7, first and last end days six
         * days apart, such as Monday to Sunday, pass the check. The first and last candidates
         * serve as earliest and latest, so the list must be in time order.
         */
        private List<SleepDetectionResult> buildSleepDetectionResults(List<SleepingTimeStat> candidates, Date current) {

            if (candidates == null || candidates.size() == 0 || current == null)
                return Collections.emptyList();

            List<SleepDetectionResult> results = new ArrayList<SleepDetectionResult>();

            SleepDetectionResult resultWeekday = null;
            SleepDetectionResult resultWeekend = null;

            long from = dayStartMillis(candidates.get(0).getEndTime().getTime());
            long to = dayStartMillis(candidates.get(candidates.size() - 1).getEndTime().getTime());
            if (to - from >= DAY_MILLIS * (SLEEP_DETECTION_MIN_COUNT - 1)) {
                resultWeekday = buildDayTypeResult(candidates, DayType.WEEKDAY, current);
                if (resultWeekday != null) results.add(resultWeekday);
                resultWeekend = buildDayTypeResult(candidates, DayType.WEEKEND, current);
                if (resultWeekend != null) results.add(resultWeekend);
            }

            return results;
        }

        /**
         * Builds a reference bedtime and wake time from the median start and median end taken over
         * all candidates, including those of the other day type and those already ignored. Then,
         * in list order, it keeps at most one candidate per calendar day of this day type whose
         * start and end each fall within GAP_TIME minutes of the reference. Every other candidate
         * of this day type is flagged as ignored. The kept candidates are averaged.
         */
        private SleepDetectionResult buildDayTypeResult(List<SleepingTimeStat> candidates, DayType dayType,
                Date current) {

            if (candidates == null || candidates.size() == 0 || current == null)
                return null;

            SleepDetectionResult result = null;

            Calendar calendar = Calendar.getInstance();

            int median_start = findMedianIndex(candidates, true);
            int median_end = findMedianIndex(candidates, false);

            if (median_start < 0 || median_end < 0)
                return null;

            // check morning asleep has problem or not.
            calendar.setTimeInMillis(candidates.get(median_start).getStartTime().getTime());
            // Times are converted to minutes past midnight, and times before noon get 1440 added.
            // Example: 23:00 becomes 1380 and 01:30 becomes 1530, so a night that crosses midnight
            // stays on one increasing scale from 720 to 2159.
            int time_start = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
                time_start += 60 * 24;
            }

            calendar.setTimeInMillis(candidates.get(median_end).getEndTime().getTime());
            int time_end = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

            if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
                time_end += 60 * 24;
            }

            // morning asleep problem
            if (Math.abs(time_end - time_start) < 4 * 60) {
                // 18:00 ~ 06:00
                if (time_start > 18 * 60 && time_start < 30 * 60) {

                    calendar.setTimeInMillis(candidates.get(median_start).getEndTime().getTime());
                    time_end = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                    if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
                        time_end += 60 * 24;
                    }
                } else {
                    calendar.setTimeInMillis(candidates.get(median_end).getStartTime().getTime());
                    time_start = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                    if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
                        time_start += 60 * 24;
                    }
                }
            }

            // Example: a reference start of 1410 (23:30) and a candidate start of 1500 (01:00)
            // differ by 90 minutes, which is within the 360-minute weekday gap, so the start
            // passes.
            int GAP_TIME = 360; // 6hours for weekday

            if (dayType == DayType.WEEKEND) {
                GAP_TIME = 480; // 8hours for weekend
            }

            // 1. Adjusting sleeping hour for odd cases.
            ArrayList<SleepingTimeStat> adjust = new ArrayList<SleepingTimeStat>();
            int date = 0;
            for (SleepingTimeStat candidate : candidates) {

                if (candidate.isIgnoreSleep()) {
                    continue;
                }

                if (dayType == DayType.WEEKDAY && dayTypeOf(candidate.getEndTime().getTime()) != DayType.WEEKDAY) {
                    continue;
                } else if (dayType == DayType.WEEKEND && dayTypeOf(candidate.getEndTime().getTime()) != DayType.WEEKEND) {
                    continue;
                }

                // For the TOTAL type, the gap follows each candidate's own day type: 480 minutes
                // for weekend candidates and 360 for the others.
                if (dayType == DayType.TOTAL) {
                    if (dayTypeOf(candidate.getEndTime().getTime()) == DayType.WEEKEND)
                        GAP_TIME = 480;
                    else
                        GAP_TIME = 360;
                }

                calendar.setTimeInMillis(candidate.getStartTime().getTime());
                int start = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
                    start += 60 * 24;
                }

                calendar.setTimeInMillis(candidate.getEndTime().getTime());
                int end = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

                if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
                    end += 60 * 24;
                }

                boolean newDate = true;

                // Days are compared by day of year, and only against the last candidate that was
                // kept, so for each calendar day the first passing candidate in list order wins.
                // date stays 0 until a candidate is kept, and day of year starts at 1, so the
                // first candidate is never rejected as a repeat.
                int curDate = dayOfYearOf(candidate.getEndTime().getTime());
                if (date != 0 && date == curDate) {
                    // there can be only 1 sleep.
                    newDate = false;
                }

                // a sleep that differs from the median sleep by GAP_TIME or more is ignored.
                if (newDate && (Math.abs(start - time_start) < GAP_TIME)
                        && (Math.abs(end - time_end) < GAP_TIME)) {
                    adjust.add(candidate);
                    date = curDate;
                } else {
                    // This flag is set on the shared object, so analyzeSleep's valid count and the
                    // stats written to the store both see the candidate as ignored.
                    candidate.setIgnoreSleep(true);
                }
            } // for

            result = buildAverageResult(adjust, dayType, current);

            return result;
        }
        
        /**
         * Converts each start or end time to seconds since midnight, adding a day to times before
         * noon, and sorts the values to pick the median. It then returns the index of the first
         * candidate whose converted time equals that median, so ties resolve to the earliest one
         * in list order. It returns -1 for an empty list.
         */
        private int findMedianIndex(List<SleepingTimeStat> candidates, boolean isStart) {

            Calendar calendar = Calendar.getInstance();
            List<Integer> times = new ArrayList<Integer>();
            for (SleepingTimeStat candidate : candidates) {

                if (isStart)
                    calendar.setTimeInMillis(candidate.getStartTime().getTime());
                else
                    calendar.setTimeInMillis(candidate.getEndTime().getTime());

                int time = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60
                        + calendar.get(Calendar.SECOND);

                // normalizing, ex. 23 ~ 4.
                if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
                    time += 60 * 60 * 24;
                }

                times.add(time);
            }

            if (times.size() <= 0)
                return -1;

            // find(select) the median timestamp
            int median_time = 0;
            if (times.size() > 1) {

                Object[] arrayTime = times.toArray();
                // Sorting the boxed Integer values uses their natural numeric order.
                Arrays.sort(arrayTime);
                if (isStart) {
                    // For starts the lower middle of the sorted times is taken: index 1 of 4, or
                    // index 1 of 3. For ends the pick is index 2 of 4, or index 1 of 3.
                    median_time = (Integer) arrayTime[(arrayTime.length - 1) / 2];
                } else {
                    if (times.size() % 2 == 0) {
                        median_time = (Integer) arrayTime[arrayTime.length / 2];
                    } else {
                        median_time = (Integer) arrayTime[(arrayTime.length - 1) / 2];
                    }
                }
            } else {
                median_time = times.get(0);
            }

            // find timestamp element position from raw data set.
            for (int i = 0; i < candidates.size(); i++) {

                SleepingTimeStat candidate = candidates.get(i);

                if (isStart)
                    calendar.setTimeInMillis(candidate.getStartTime().getTime());
                else
                    calendar.setTimeInMillis(candidate.getEndTime().getTime());

                int time = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60
                        + calendar.get(Calendar.SECOND);
                // normalizing, ex. 23 ~ 4.
                if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
                    time += 60 * 60 * 24;
                }

                if (time == median_time) {
                    return i;
                }
            }
            return -1;
        }
        
        /**
         * 
         * @param adjustedCandidates
         *            : sleepingtimestats are sorted by date.
         * @param dayType
         * @param current
         * @return
         */
        private SleepDetectionResult buildAverageResult(ArrayList<SleepingTimeStat> adjustedCandidates, DayType dayType,
                Date current) {

            if (adjustedCandidates == null || adjustedCandidates.size() == 0 || current == null)
                return null;

            Calendar calendar = Calendar.getInstance();

            // find average asleep time and wakeup time.
            int total_asleepTime = 0;
            int total_wakeupTime = 0;
            for (SleepingTimeStat candidate : adjustedCandidates) {

                // get every start, finish time from staring time.
                calendar.setTimeInMillis(candidate.getStartTime().getTime());
                int time_start = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
                    time_start += 60 * 24; // extend
                }
                total_asleepTime += time_start;

                // finish time
                calendar.setTimeInMillis(candidate.getEndTime().getTime());
                int time_end = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
                    time_end += 60 * 24; // extend
                }
                total_wakeupTime += time_end;
            }

            // 23:00 ~ 31:00
            int average_asleepTime = total_asleepTime / adjustedCandidates.size();
            int average_wakeupTime = total_wakeupTime / adjustedCandidates.size();

            if (average_asleepTime >= 60 * 24) { // if asleep time is late than
                                                 // 24 hours
                average_asleepTime -= 60 * 24; // shrink
            }

            if (average_wakeupTime >= 60 * 24) { // if wakeup time is late than
                                                 // 24 hours
                average_wakeupTime -= 60 * 24; // shrink
            }

            SleepDetectionResult result = new SleepDetectionResult();

            // For TOTAL neither branch runs, so the weekend flag keeps the default value of
            // SleepDetectionResult.
            if (dayType == DayType.WEEKDAY)
                result.setWeekend(false);
            else if (dayType == DayType.WEEKEND)
                result.setWeekend(true);

            result.setAsleepTime(average_asleepTime);
            result.setWakeupTime(average_wakeupTime);
            result.setAnalyzedTime(current);

            return result;
        }
        
        /**
         * 
         * @param time
         *            : millisec. A date time.
         * @return DayType
         */
        private DayType dayTypeOf(long time) {
            DayType dayType = DayType.WEEKDAY;
            if (isWeekend(time)) {
                dayType = DayType.WEEKEND;
            }
            return dayType;
        }
        
        
        /**
         * 
         * @param time
         * @return true if calendar dayofweek is SAT or SUN.
         */
        private boolean isWeekend(long time) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            int dayofweek = calendar.get(Calendar.DAY_OF_WEEK);
            return (dayofweek == Calendar.SATURDAY) || (dayofweek == Calendar.SUNDAY);
        }
        
        
        
        /**
         * Day of year in the default time zone. Two dates exactly a year apart return the same
         * value.
         */
        private int dayOfYearOf(long time) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            return calendar.get(Calendar.DAY_OF_YEAR);
        }

        /**
         * Midnight of the given instant's day in the default time zone. buildSleepDetectionResults
         * uses it to measure the span between candidates' end days.
         */
        private long dayStartMillis(long time) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTimeInMillis();
        }
        
        /**
         * Walks candidates in time order. Two stretches less than five minutes apart merge when
         * both last at least one hour and at least one lasts four hours. A merge runs from the
         * earlier start, or from the start of the latest merged entry when merges chain, to the
         * later end. Example: 23:00–03:00 and 03:02–07:00 become 23:00–07:00. Stretches that are
         * not merged are kept only if isValidSleep accepts them.
         */
        private List<SleepingTimeStat> filterSleepingTimes(List<SleepingTimeStat> sleeps) {
            if (sleeps == null)
                return Collections.emptyList();

            ArrayList<SleepingTimeStat> filtered_sleepingTimes = new ArrayList<SleepingTimeStat>();

            SleepingTimeStat prev = null;

            boolean isMergedSleep = false;
            for (SleepingTimeStat sleep : sleeps) {

                if (prev != null && (sleep.getStartTime().getTime() - prev.getEndTime().getTime()) < 5 * 60 * 1000) { // less than 5 minutes apart

                    // condition to merging (some criteria)
                    if ((sleep.getDuration() >= MINIMUM_SLEEPING_TIME || prev.getDuration() >= MINIMUM_SLEEPING_TIME)
                            && (sleep.getDuration() >= 1 * 60 * 60 * 1000 && prev.getDuration() >= 1 * 60 * 60 * 1000)) {

                        long asleepTime = prev.getStartTime().getTime();
                        if (isMergedSleep && filtered_sleepingTimes.size() > 0) {
                            // get prev sleep asleep time is filtered stats's
                            // asleep time.
                            SleepingTimeStat merged_prev = filtered_sleepingTimes.get(filtered_sleepingTimes.size() - 1);
                            asleepTime = merged_prev.getStartTime().getTime();
                        }
                        SleepingTimeStat merged = new SleepingTimeStat(sleep.getTime(), sleep.isIgnoreSleep(),
                                new Date(asleepTime), sleep.getEndTime());

                        // remove(filter) the previous since two sleepingTimeStat
                        // is merged. A previous merged sleep is the last filtered entry too.
                        if (filtered_sleepingTimes.size() > 0 && (isMergedSleep || isValidSleep(prev))) {
                            filtered_sleepingTimes.remove(filtered_sleepingTimes.size() - 1);
                        }

                        // A merge longer than 16 hours is dropped, and the next stretch then
                        // starts a fresh chain.
                        if (isValidSleep(merged)) {
                            filtered_sleepingTimes.add(merged);
                            isMergedSleep = true;
                        } else {
                            isMergedSleep = false;
                        }

                    } else {
                        if (isValidSleep(sleep)) {
                            filtered_sleepingTimes.add(sleep);
                        }
                        isMergedSleep = false;
                    }
                } else { // adjust min 4 sleep hour.

                    if (isValidSleep(sleep)) {
                        filtered_sleepingTimes.add(sleep);
                    }
                    isMergedSleep = false;
                }
                // prev always holds the raw previous stretch, not the merged one. The gap is
                // therefore measured from where the last raw stretch ended.
                prev = sleep;
            }

            return filtered_sleepingTimes;
        }

        /**
         * Four hours in milliseconds. It is the lower bound in isValidSleep and also the merge
         * rule's test that at least one piece is a full sleep.
         */
        private static final long MINIMUM_SLEEPING_TIME = 4 * 60 * 60 * 1000;
        
        /**
         * Accepts durations from 4 hours inclusive to 16 hours exclusive. A null stretch is never
         * valid.
         */
        private boolean isValidSleep(SleepingTimeStat sleep) {
            if (sleep == null) {
                return false;
            }

            // consider min 4 ~ 16 hours sleeps
            if (sleep.getDuration() >= MINIMUM_SLEEPING_TIME && sleep.getDuration() < 16 * 60 * 60 * 1000) {
                return true;
            }
            return false;
        }

        

        /**
         * Prunes stored screen states, sleep stats and sleep results, each with the same
         * sleepQueryDays value. Any error is logged and not rethrown.
         */
        @Override
        public void cleanUp() {
            try {
                if(dao != null) {
                    dao.deleteScreenStatesOlderThan(sleepQueryDays);
                    dao.deleteSleepingTimeStatsBefore(sleepQueryDays);
                    dao.deleteSleepDetectionResultsBefore(sleepQueryDays);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
            
        }
        
        /**
         * Milliseconds in one day. Used for the 14-day window and for the day-span check in
         * buildSleepDetectionResults.
         */
        private static final long DAY_MILLIS = 1000L * 60 * 60 * 24;

        private enum DayType {
            TOTAL, WEEKDAY, WEEKEND
        }
        
        /**
         * Minimum number of non-ignored sleeps needed before results are stored. The same value
         * sets the day span buildSleepDetectionResults requires. It is an instance field, so the
         * debug override in analyze affects only this instance.
         */
        private int SLEEP_DETECTION_MIN_COUNT = 7;

    }
    
    /**
     * Place logs mark the moments the current place id changes, so each log opens an interval that
     * lasts until the next one. Launcher-activity usage is grouped into these intervals and scored
     * per place. Setting changes are timed inside each interval to find, for every place and
     * setting, the value held longest and for how many recent visits it held. Place stats, app
     * stats and setting stats each replace their stored versions.
     */
    public static class RecommendationByPlaceAnalyzer implements Analyzer {
        private static final String TAG = "RecommendationByPlaceAnalyzer";
        
        private Context context;
        
        @Override
        public void setContext(Context context) { 
            this.context = context;
        }
        
        private LowPowerDataStore dao = null;
        
        @Override
        public void setDao(LowPowerDataStore dao) {
            this.dao = dao;
        }

        @Override
        public void analyze() {
            try {
                if (dao != null) {

                    Date now = new Date();
                    long nowTime = now.getTime();
                    // Lower bound for the 45-day analysis window. Place logs older than this are
                    // removed, but the last of them still names the place in effect when the
                    // window starts.
                    long queryTime = now.getTime() - 1000L * 60 * 60 * 24 * 45;


                    LowPowerContextUtil.logInfo(TAG, "analyze ");
                    LowPowerContextUtil.logInfo(TAG, "currentTime=" + now.toString());

                    List<PlaceId> rawPlaceIds = dao.getPlaceIdLogs(46);

                    if (LowPowerContextUtil.LowPowerFlags.isDebugLogEnabled()) {
                        if (rawPlaceIds != null) {
                            for (PlaceId raw : rawPlaceIds) {
                                LowPowerContextUtil.logDebugIfEnabled(TAG, raw.toString());
                            }
                        }
                    }

                    // Uses the full list of place logs, so this must run before removeOldPlaceLogs
                    // removes the oldest entries.
                    Map<Integer, PlaceStat> placeStats = collectPlaceStats(rawPlaceIds, now, 15L);

                    // Stored place stats are replaced only when at least one place qualified, so
                    // an empty run keeps the earlier rows.
                    if (placeStats != null && placeStats.size() > 0) {
                        dao.clearPlaceIdStats();
                        dao.addPlaceIdStats(placeStats.values());
                    }


                    LowPowerContextUtil.logDebugIfEnabled(TAG, "PlaceStats");

                    if (placeStats != null && LowPowerContextUtil.LowPowerFlags.isDebugLogEnabled()) {
                        for (PlaceStat data : placeStats.values()) {
                            LowPowerContextUtil.logInfo(TAG, data.toString());
                        }
                    }

                    // Maps each qualified place to its earliest chained start. App usage and
                    // settings at a place count only from this time on, and places missing from
                    // the map are never counted.
                    Map<Integer, Date> start = new HashMap<Integer, Date>();
                    if (placeStats != null) {
                        for (PlaceStat data : placeStats.values()) {
                            start.put(data.getPlaceId(), data.getStartDate());
                        }
                    }

                    // Changes rawPlaceIds in place. The grouping steps below must see only logs
                    // inside the window, with lastPlace as the place before the first remaining
                    // log.
                    int lastPlace = removeOldPlaceLogs(rawPlaceIds, queryTime);

                    LowPowerContextUtil.logDebugIfEnabled(TAG, "lastPlaceId=" + lastPlace);
                    LowPowerContextUtil.logDebugIfEnabled(TAG, "removed last day log");

                    if (LowPowerContextUtil.LowPowerFlags.isDebugLogEnabled()) {
                        if (rawPlaceIds != null) {
                            for (PlaceId raw : rawPlaceIds) {
                                LowPowerContextUtil.logDebugIfEnabled(TAG, raw.toString());
                            }
                        }
                    }

                    /**
                     * Analyzing applications per place
                     */
                    List<AppUsage> rawUsageLogs = dao.getUsageLogs(45);

                    if (rawUsageLogs != null) {

                        //remove applications which are not launcher activities.
                        filterLauncherActivities(rawUsageLogs);

                        if (LowPowerContextUtil.LowPowerFlags.isDebugLogEnabled()) {
                            for (AppUsage raw : rawUsageLogs) {
                                LowPowerContextUtil.logDebugIfEnabled(TAG, raw.toString());
                            }
                        }

                        // The usage logs must be in start-time order, because grouping walks them
                        // in step with the place logs.
                        List<PlaceAppStats> placeAppStatsesRaw = buildPlaceAppStats(lastPlace, rawPlaceIds, rawUsageLogs, start);

                        if (LowPowerContextUtil.LowPowerFlags.isDebugLogEnabled()) {
                            for (PlaceAppStats appStats : placeAppStatsesRaw) {
                                LowPowerContextUtil.logDebugIfEnabled(TAG, appStats.toString());
                            }
                        }

                        // buildPlaceAppStats returns a new list in every case, so stored app stats
                        // are replaced on each run that has usage logs, even when the list is
                        // empty.
                        if (placeAppStatsesRaw != null) {
                            dao.clearPlaceAppStats();
                            dao.addPlaceAppStats(placeAppStatsesRaw);

                            LowPowerContextUtil.logDebugIfEnabled(TAG, placeAppStatsesRaw.toString());
                        }
                    }

                    /**
                     * Setting analysis per place
                     */
                    List<SettingLog> rawSettingLogs = dao.getSettingsLogs(46);

                    if (rawSettingLogs != null) {

                        if (LowPowerContextUtil.LowPowerFlags.isDebugLogEnabled()) {
                            for (SettingLog raw : rawSettingLogs) {
                                LowPowerContextUtil.logDebugIfEnabled(TAG, raw.toString());
                            }
                        }

                        // The setting logs must be in time order. An empty place list or empty
                        // setting list gives an empty result, which clears the stored setting
                        // stats.
                        List<PlaceSettingStats> placeSettingStatsRaw = buildSettingSequences(lastPlace, rawPlaceIds, rawSettingLogs, start);

                        if (LowPowerContextUtil.LowPowerFlags.isDebugLogEnabled()) {
                            for (PlaceSettingStats stat : placeSettingStatsRaw) {
                                LowPowerContextUtil.logDebugIfEnabled(TAG, stat.toString());
                            }
                        }

                        if (placeSettingStatsRaw != null) {
                            dao.clearPlaceSettingStats();
                            dao.addPlaceSettingStats(placeSettingStatsRaw);

                            LowPowerContextUtil.logDebugIfEnabled(TAG, placeSettingStatsRaw.toString());
                        }
                    }


                    LowPowerContextUtil.logInfo(TAG,
                            "analyze elapsed time " + (System.currentTimeMillis() - nowTime));
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }

        }

        /**
         * Walks place logs from newest to oldest. A place qualifies only if its newest log is at
         * most usableDay days before now. Each older log of that place is counted while it lies
         * within usableDay days of the last accepted start, which then moves back to it. Example
         * with 15 days: logs at −2, −10, −20 and −40 days accept −2, −10 and −20, since each step
         * is 15 days or less. The −40 log is 20 days from −20, so it is skipped.
         */
        private Map<Integer, PlaceStat> collectPlaceStats(List<PlaceId> rawPlaceIds, Date currentDate,
            long usableDay) {

            Map<Integer, PlaceStat> placeStats = Collections.emptyMap();

            if (rawPlaceIds != null && rawPlaceIds.size() > 0 && currentDate != null) {
                placeStats = new HashMap<Integer, PlaceStat>();
                // Starting the ListIterator at the list's size and calling previous gives
                // newest-first order, as long as the list is in ascending time order.
                for (ListIterator<PlaceId> it = rawPlaceIds.listIterator(rawPlaceIds.size()); it.hasPrevious();) {
                    PlaceId rawPlaceId = it.previous();
                    int placeId = rawPlaceId.getPlaceId();
                    Date startDate = rawPlaceId.getTime();
                    if (!placeStats.containsKey(placeId)) {
                        long daysBetween = LowPowerContextUtil.getDaysBetween(startDate.getTime(), currentDate.getTime());
                        if (daysBetween <= usableDay) {
                            placeStats.put(placeId, new PlaceStat(placeId, startDate));
                        }
                    } else {
                        PlaceStat data = placeStats.get(placeId);
                        long daysBetween = LowPowerContextUtil.getDaysBetween(startDate.getTime(), data.getStartDate().getTime());
                        // A skipped log leaves the start unchanged, so every older log is still
                        // checked against the same start.
                        if (daysBetween > usableDay)
                            continue;
                        data.setCount(data.getCount() + 1);
                        data.setStartDate(startDate);
                    }
                }
            } else {
                placeStats = Collections.emptyMap();
            }

            return placeStats;
        }

        /**
         * Groups usage by place, scores each place's apps, flattens all places into one list and
         * sorts it with PlaceIdPointComparator. The list returned is new and is never null.
         */
        private List<PlaceAppStats> buildPlaceAppStats(int lastPlace, List<PlaceId> rawPlaceIds,
                List<AppUsage> rawUsageLogs, Map<Integer, Date> placeStart) {

            List<PlaceAppStats> placeAppStats = null;

            Map<Integer, Map<String, PlaceAppStats>> placedApps = groupAppUsage(lastPlace, rawPlaceIds, rawUsageLogs, placeStart);

            computeAppPoints(placedApps);

            placeAppStats = new ArrayList<PlaceAppStats>();

            for (Map<String, PlaceAppStats> value : placedApps.values()) {
                placeAppStats.addAll(value.values());
            }

            if (LowPowerContextUtil.LowPowerFlags.isDebugLogEnabled()) {
                for (PlaceAppStats raw : placeAppStats) {
                    LowPowerContextUtil.logDebugIfEnabled(TAG,
                            "before ordering, " + raw.toString());
                }
            }

            Collections.sort(placeAppStats, new PlaceIdPointComparator(this));

            if (LowPowerContextUtil.LowPowerFlags.isDebugLogEnabled()) {
                for (PlaceAppStats ordered : placeAppStats) {
                    LowPowerContextUtil.logDebugIfEnabled(TAG,
                            "after ordering, " + ordered.toString());
                }

            }
            return placeAppStats;
        }

        /**
         * Removes logs older than queryTime from the front of the list, which must be in ascending
         * time order, and returns the place id of the last one removed. Example: logs for place 2
         * at −50 days, place 5 at −47 days and place 2 at −30 days leave only the last log and
         * return 5. It returns -1 when nothing is removed.
         */
        private int removeOldPlaceLogs(List<PlaceId> rawPlaceIds, long queryTime) {
            int lastPlace = -1;

            if (rawPlaceIds != null && rawPlaceIds.size() > 0) {
                for (Iterator<PlaceId> it = rawPlaceIds.iterator(); it.hasNext();) {
                    PlaceId raw = it.next();
                    if (raw.getTime().getTime() >= queryTime) {
                        break;
                    } else {
                        lastPlace = raw.getPlaceId();
                        it.remove();
                    }
                }
            }

            return lastPlace;
        }

        /**
         * Keeps only usage logs whose class name is a launcher activity. If no launcher activities
         * are found, every usage log is removed. Without a Context the list is left unchanged.
         */
        private void filterLauncherActivities(List<AppUsage> rawUsagesLogs) {

            if (context == null || rawUsagesLogs == null || rawUsagesLogs.size() <= 0)
                return;

            List<String> activityNames = LowPowerContextUtil.getLauncherActivityNames(context);

            if (activityNames != null && activityNames.size() > 0) {
                for (Iterator<AppUsage> it = rawUsagesLogs.iterator(); it.hasNext();) {
                    AppUsage appUsage = it.next();
                    if (!activityNames.contains(appUsage.getClassName())) {
                        LowPowerContextUtil.logDebugIfEnabled(TAG,
                                "deleted, not launcher activity=" + appUsage.toString());
                        it.remove();
                    }
                }
            } else {
                rawUsagesLogs.clear();
            }
        }

        /**
         * Merge-walks two lists in time order. Every usage starting before the next place log's
         * time belongs to the current place, and the last place takes everything after the final
         * log. Example: lastPlaceId 5, place logs (t10, place 2) and (t20, place 7), and usages
         * starting at 5, 12 and 25 are assigned to places 5, 2 and 7. Missing inputs give an
         * immutable empty map.
         */
        private Map<Integer, Map<String, PlaceAppStats>> groupAppUsage(int lastPlaceId,
                List<PlaceId> rawPlaceIds, List<AppUsage> rawAppUsage, Map<Integer, Date> placeStarts) {
            Map<Integer, Map<String, PlaceAppStats>> placedApps = new HashMap<Integer, Map<String, PlaceAppStats>>();
            if(rawPlaceIds == null || rawAppUsage == null || rawAppUsage.size() <= 0 || placeStarts == null) {
                return Collections.emptyMap();
            }
            
            Iterator<PlaceId> placeItor = rawPlaceIds.iterator();
            Iterator<AppUsage> appItor = rawAppUsage.iterator();

            PlaceId current = null;
            AppUsage app = null;
            long nextPlaceTime = -1;
            int placeId = lastPlaceId;

            if (placeItor.hasNext())
                current = placeItor.next();
            if (appItor.hasNext())
                app = appItor.next();

            while (app != null) {
                // Once the place logs run out, Long.MAX_VALUE as the bound sends every remaining
                // usage to the last place.
                nextPlaceTime = (current != null ? current.getTime().getTime() : Long.MAX_VALUE);

                while (app.getStartTime().getTime() < nextPlaceTime) {

                    // started from !!after first setting log (start)!!
                    if (placeStarts.containsKey(placeId)
                            && (app.getStartTime().getTime() >= placeStarts.get(placeId).getTime())) {

                        accumulateAppUsage(placeId, app.getPackageName(), app.getClassName(), 1, app.getEndTime()
                                .getTime() - app.getStartTime().getTime(), placedApps);
                    }

                    if (appItor.hasNext()) {
                        app = appItor.next();
                    } else {
                        app = null;
                        break;
                    }
                }

                // After the place logs run out, placeId becomes -1 and current stays null. Usages
                // attributed to -1 are counted only if the start map holds that key.
                placeId = (current != null ? current.getPlaceId() : -1);

                if (placeItor.hasNext())
                    current = placeItor.next();
                else
                    current = null;
            }
            return placedApps;
        }

        /**
         * Package name plus class name form the key within one place, so two activities of the
         * same package are counted separately. Count and duration add onto any existing entry.
         */
        private void accumulateAppUsage(int placeId, String appPackageName, String appClassName, long execCount, long execTime,
                Map<Integer, Map<String, PlaceAppStats>> placedApps) {
            if (placedApps == null || appPackageName == null)
                return;

            if (!placedApps.containsKey(placeId)) {
                placedApps.put(placeId, new HashMap<String, PlaceAppStats>());
            }

            Map<String, PlaceAppStats> placeApps = placedApps.get(placeId);

            String key = appPackageName + appClassName;
            if (!placeApps.containsKey(key)) {
                PlaceAppStats placeApp = new PlaceAppStats();
                placeApp.setPlaceId(placeId);
                placeApp.setPackageName(appPackageName);
                placeApp.setClassName(appClassName);
                placeApp.setExecCount(execCount);
                placeApp.setExecTime(execTime);
                placeApps.put(key, placeApp);
            } else {
                PlaceAppStats placeApp = placeApps.get(key);
                placeApp.setExecCount(placeApp.getExecCount() + execCount);
                placeApp.setExecTime(placeApp.getExecTime() + execTime);
            }

            LowPowerContextUtil.logDebugIfEnabled(TAG,
                    "added place=" + placeId + ", appPackageName=" + appPackageName + ", appClassName=" + appClassName);

        }

        /**
         * Normalizes scores within each place on its own, so scores compare apps at one place, not
         * across places.
         */
        private void computeAppPoints(Map<Integer, Map<String, PlaceAppStats>> placedApps) {
            if (placedApps == null || placedApps.size() <= 0)
                return;

            for (Map<String, PlaceAppStats> value : placedApps.values()) {
                normalizePoints(value.values());
            }
        }

        /**
         * Min-max scales each app's count and duration within one place, and a zero range becomes
         * 1, so every app then gets 0 for that part. Example: counts 2, 5 and 8 with durations 10,
         * 40 and 70 minutes give the middle app 0.5 and 0.5, for a score of 2.0. Collections.min
         * and max throw on an empty collection, and each place map holds at least one entry.
         */
        private void normalizePoints(Collection<PlaceAppStats> apps) {

            if (apps == null || apps.size() < 0)
                return;


           ExecCountComparator countComparator = new ExecCountComparator(this);
           ExecTimeComparator timeComparator = new ExecTimeComparator(this);

            final long minCount = Collections.min(apps, countComparator).getExecCount();
            final long maxCount = Collections.max(apps, countComparator).getExecCount();
            final long minTime = Collections.min(apps, timeComparator).getExecTime();
            final long maxTime = Collections.max(apps, timeComparator).getExecTime();
            
            for(PlaceAppStats app : apps) {
                
                double countRange = maxCount - minCount;
                if (countRange <= 0) {
                    countRange = 1;
                }
                double pointCount = (app.getExecCount() - minCount) / countRange;
                double timeRange = maxTime - minTime;
                if (timeRange <= 0) {
                    timeRange = 1;
                }
                double pointTime = (app.getExecTime() - minTime) / timeRange;
                
                app.setPoint(combinePoints(pointCount, pointTime));
            }
            
        }

        /**
         * Weights count three times as much as duration, so scores range from 0 to 4. Any input
         * outside [0,1] returns -1 instead.
         */
        private double combinePoints(double countPoint, double timePoint) {

            if (countPoint < 0 || countPoint > 1 || timePoint < 0 || timePoint > 1) {
                return -1;
            }

            final double countValue = 3.0;

            return countValue * countPoint + timePoint;
        }

        private List<PlaceSettingStats> buildSettingSequences(int lastPlaceId, List<PlaceId> rawPlaceId,
                List<SettingLog> rawSetting, Map<Integer, Date> placeStart) {
            return buildSettingSequencesInternal(lastPlaceId, rawPlaceId, rawSetting, placeStart);
        }

        /**
         * Builds one settings map per place visit, in order, starting with the visit to
         * lastPlaceId. Inside a visit, each setting log is credited with the time until the next
         * log of any setting. The last log before a place change is credited up to that change.
         * Logs before a place's start date, and the time between arriving and the first log of a
         * visit, are not counted. Setting logs after the last place log are not attributed.
         */
        private List<PlaceSettingStats> buildSettingSequencesInternal(int lastPlaceId, List<PlaceId> rawPlaceId,
                List<SettingLog> rawSetting, Map<Integer, Date> placeStart) {
            List<Pair<Integer, Map<String, Map<Integer, Long>>>> placeSettingMapSeq = null;

            if (rawPlaceId == null || rawPlaceId.size() <= 0 || rawSetting == null || rawSetting.size() <= 0)
                return Collections.emptyList();

            placeSettingMapSeq = new ArrayList<Pair<Integer, Map<String, Map<Integer, Long>>>>();

            int placeId = lastPlaceId;
            Iterator<PlaceId> placeItor = rawPlaceId.iterator();
            // Calling next without a check is allowed because the empty-list check above
            // guarantees at least one place log.
            PlaceId current = placeItor.next();

            Iterator<SettingLog> itor = rawSetting.iterator();

            SettingLog prev = null;
            SettingLog setting = null;

            Map<String, Map<Integer, Long>> settingMap = new HashMap<String, Map<Integer, Long>>();
            placeSettingMapSeq.add(new Pair<Integer, Map<String, Map<Integer, Long>>>(placeId, settingMap));

            if (itor.hasNext()) {
                setting = itor.next();
            }

            long nextPlaceTime = -1;

            while (setting != null) {
                nextPlaceTime = current.getTime().getTime();

                while (setting.getTime().getTime() < nextPlaceTime) {

                    if (prev != null) {
                        if (placeStart.containsKey(placeId) && (prev.getTime().getTime() >= placeStart.get(placeId).getTime())) {

                            long time = setting.getTime().getTime() - prev.getTime().getTime();

                            // logs of the same setting within 5 secs are duplicates.
                            if (time > 5 * 1000 || !setting.getSettingId().equals(prev.getSettingId())) {
                                // only last setting value duration is used
                                accumulateSettingTime(prev.getSettingId(), prev.getValue(), time, settingMap);
                            }

                        }
                    }

                    if (itor.hasNext()) {
                        prev = setting;
                        setting = itor.next();
                    } else {
                        prev = setting;
                        setting = null;
                        break;
                    }
                }

                // end
                if (prev != null && nextPlaceTime != Long.MAX_VALUE) {

                    if (placeStart.containsKey(placeId) && (prev.getTime().getTime() >= placeStart.get(placeId).getTime())) {
                        long time = nextPlaceTime - prev.getTime().getTime();
                        accumulateSettingTime(prev.getSettingId(), prev.getValue(), time, settingMap);
                    }
                    // Resetting prev means the first log of the next visit is not credited with
                    // time carried over from the previous place.
                    prev = null;
                }

                placeId = current.getPlaceId();
                if (placeItor.hasNext()) {
                    current = placeItor.next();
                    // Each place log opens a new map even when the place id repeats, so every
                    // visit keeps its own totals for the later consecutive-visit count.
                    settingMap = new HashMap<String, Map<Integer, Long>>();
                    placeSettingMapSeq.add(new Pair<Integer, Map<String, Map<Integer, Long>>>(placeId, settingMap));
                } else {
                    break;
                }
            }

            logSettingSequences("PlaceSettingMapSeq", placeSettingMapSeq);

            List<PlaceSettingStats> stats = buildPlaceSettingStats(placeSettingMapSeq);

            return stats;
        }

        /**
         * Debug dump of each visit's totals. Durations are printed in hours by dividing
         * milliseconds by 3.6e6.
         */
        private void logSettingSequences(String desc, List<Pair<Integer, Map<String, Map<Integer, Long>>>> placeSettingMapSeq) {
            if (LowPowerContextUtil.LowPowerFlags.isDebugLogEnabled()) {
                LowPowerContextUtil.logDebugIfEnabled(TAG, desc);
                int i = 0;
                for (Pair<Integer, Map<String, Map<Integer, Long>>> pair : placeSettingMapSeq) {
                    LowPowerContextUtil.logDebugIfEnabled(TAG, "count=" + i + ", placeId=" + pair.first);

                    Map<String, Map<Integer, Long>> setting = pair.second;

                    for (Map.Entry<String, Map<Integer, Long>> set : setting.entrySet()) {
                        String key = set.getKey();
                        LowPowerContextUtil.logDebugIfEnabled(TAG, "\t settingId=" + key);

                        Map<Integer, Long> info = set.getValue();
                        for (Map.Entry<Integer, Long> each : info.entrySet()) {
                            int value = each.getKey();
                            long time = each.getValue();
                            LowPowerContextUtil.logDebugIfEnabled(TAG, "\t\t value=" + value + ", time="
                                     + time/3.6e6+ "h");
                        }
                    }
                    i++;
                }
            }

        }

        /**
         * Returns the value with the largest total duration together with that total, or null for
         * an empty or null map. On equal totals the later entry in HashMap iteration order wins,
         * and that order is not defined. Because the test is >=, an entry with zero time can still
         * be picked.
         */
        private Pair<Integer, Long> findLongestHeldValue(Map<Integer, Long> valueTimes) {

            if (valueTimes == null || valueTimes.size() <= 0)
                return null;

            int maxValue = -1;
            long maxTime = 0;
            for (Map.Entry<Integer, Long> eachDetail : valueTimes.entrySet()) {
                int value = eachDetail.getKey();
                long timeDuration = eachDetail.getValue();

                if (timeDuration >= maxTime) {
                    maxValue = value;
                    maxTime = timeDuration;
                }
            }
            return new Pair<Integer, Long>(maxValue, maxTime);
        }

        /**
         * Walks visits newest first. The first visit seen for a place records the longest-held
         * value of each of its settings, with a count of 1. Each older visit of that place adds 1
         * while it shows the same longest value. The first mismatch or absence stops counting for
         * that setting. Example: longest values 1, 1, 0, 1 from newest to oldest give a count of
         * 2. Settings seen only in older visits are not added.
         */
        private List<PlaceSettingStats> buildPlaceSettingStats(List<Pair<Integer, Map<String, Map<Integer, Long>>>> placeSettingMapSeq) {

            if (placeSettingMapSeq == null || placeSettingMapSeq.size() <= 0) {
                return Collections.emptyList();
            }

            List<Pair<Integer, Map<String, Map<Integer, Long>>>> reverseList = new ArrayList<Pair<Integer, Map<String, Map<Integer, Long>>>>(placeSettingMapSeq);
            Collections.reverse(reverseList);

            Map<Integer, Map<String, Pair<Integer, Long>>> settingStats = new HashMap<Integer, Map<String, Pair<Integer, Long>>>();
            Set<String> placeAndSettingIdSet = new HashSet<String>();

            for (Pair<Integer, Map<String, Map<Integer, Long>>> placeSetting : reverseList) {
                int placeId = placeSetting.first;
                Map<String, Map<Integer, Long>> setting = placeSetting.second;

                if (!settingStats.containsKey(placeId)) {
                    Map<String, Pair<Integer, Long>> settingValue = new HashMap<String, Pair<Integer, Long>>();
                    for (String settingId : setting.keySet()) {
                        Pair<Integer, Long> maxPair = findLongestHeldValue(setting.get(settingId));
                        settingValue.put(settingId, new Pair<Integer, Long>(maxPair.first, 1L));
                    }
                    settingStats.put(placeId, settingValue);
                } else {

                    Map<String, Pair<Integer, Long>> prevStat = settingStats.get(placeId);

                    if (prevStat != null) {
                        for (String settingId : prevStat.keySet()) {
                            if (placeAndSettingIdSet.contains(placeId + settingId))
                                continue;

                            // A setting missing from this visit gives null, which counts as a
                            // mismatch and stops its count.
                            Pair<Integer, Long> maxPair = findLongestHeldValue(setting.get(settingId));

                            if (maxPair != null && prevStat.get(settingId).first.equals(maxPair.first)) {
                                prevStat.put(settingId,
                                        new Pair<Integer, Long>(prevStat.get(settingId).first, prevStat.get(settingId).second + 1L));
                            } else {
                                placeAndSettingIdSet.add(placeId + settingId);
                            }
                        }
                    }

                }
            }

            List<PlaceSettingStats> stats = new ArrayList<PlaceSettingStats>();
            for (Map.Entry<Integer, Map<String, Pair<Integer, Long>>> placeSetting : settingStats.entrySet()) {
                if (placeSetting.getValue() != null) {
                    int placeId = placeSetting.getKey();
                    Map<String, Pair<Integer, Long>> settings = placeSetting.getValue();

                    for (Map.Entry<String, Pair<Integer, Long>> setting : settings.entrySet()) {
                        String settingId = setting.getKey();
                        Pair<Integer, Long> content = setting.getValue();

                        int value = content.first;
                        long timeCount = content.second;
                        // The last two fields are written as 0 and 0.0; nothing here derives them.
                        stats.add(new PlaceSettingStats(placeId, settingId, value, timeCount, 0L, 0.0));
                    }
                }
            }
            return stats;
        }

        /**
         * Adds time to a nested map keyed by setting id and then by value, creating the inner map
         * and the entry when missing. A null map or null setting id changes nothing.
         */
        private void accumulateSettingTime(String settingId, int settingValue, long time,
                Map<String, Map<Integer, Long>> settingMap) {
            if (settingMap == null || settingId == null)
                return;

            if (!settingMap.containsKey(settingId)) {
                settingMap.put(settingId, new HashMap<Integer, Long>());
                settingMap.get(settingId).put(settingValue, time);
                
                LowPowerContextUtil.logDebugIfEnabled(TAG, "new setting, settingId=" + settingId + ", value=" + settingValue + ", time=" + time);

                return;
            } else if (!settingMap.get(settingId).containsKey(settingValue)) {
                settingMap.get(settingId).put(settingValue, time);
                LowPowerContextUtil.logDebugIfEnabled(TAG, "new setting, settingId=" + settingId + ", value=" + settingValue + ", time=" + time);

            } else {
                settingMap.get(settingId).put(settingValue, settingMap.get(settingId).get(settingValue) + time);
                LowPowerContextUtil.logDebugIfEnabled(TAG, "add setting, settingId=" + settingId + ", value=" + settingValue + ", time=" + time);
            }
        }

        /**
         * Prunes stored place logs and setting logs, each with the argument 46. Any error is
         * logged and not rethrown.
         */
        @Override
        public void cleanUp() {
            try {
                if (dao != null) {
                    dao.deletePlaceIdLogsBefore(46);
                    
                    dao.deleteSettingsLogsBefore(46);
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
            }
        }
        
    }
}
