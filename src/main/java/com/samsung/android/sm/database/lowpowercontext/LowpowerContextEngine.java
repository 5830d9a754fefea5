/*
 * Process-wide singleton that runs low-power usage analysis on its own HandlerThread. Construction
 * starts the thread, looks up an enterprise admin method by reflection, then initialize() adds
 * launcher and input-method packages to the excluded set, opens the data store and builds the
 * analyzer list from feature flags. requestAnalysis goes through scheduleAnalysis, which uses the
 * static lock and analysisRunning so at most one AnalysisTask is pending or running. That task
 * calls runAnalysis, which runs each analyzer, trims old records, stores the run's time span and
 * finally inserts into a usage-stats content URI.
 */
package com.samsung.android.sm.database.lowpowercontext;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.samsung.android.sm.database.lowpowercontext.LowPowerAnalyzers.AfpAnalyzer;
import com.samsung.android.sm.database.lowpowercontext.LowPowerAnalyzers.Analyzer;
import com.samsung.android.sm.database.lowpowercontext.LowPowerAnalyzers.RecommendationByPlaceAnalyzer;
import com.samsung.android.sm.database.lowpowercontext.LowPowerAnalyzers.PackageUsageAnalyzer;
import com.samsung.android.sm.database.lowpowercontext.LowPowerAnalyzers.SleepDetectionAnalyzer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class LowpowerContextEngine {

    private static final String TAG = "LowpowerContextEngine";

    /**
     * Created lazily by getInstance; stays null if the constructor threw, so getInstance can
     * return null.
     */
    private static LowpowerContextEngine instance = null;
    private final Context context;
    /**
     * Null when the analyzer thread gave no looper, in which case scheduleAnalysis drops every
     * request.
     */
    private final Handler handler;
    /**
     * Holds only the analyzers whose flag was on during initialize, in the order package usage,
     * AFP, sleep detection, place recommendation; runAnalysis calls them in that order.
     */
    private List<Analyzer> analyzers;
    private PackageUsageAnalyzer packageUsageAnalyzer;
    private AfpAnalyzer afpAnalyzer;
    private SleepDetectionAnalyzer sleepDetectionAnalyzer;
    private RecommendationByPlaceAnalyzer recommendationByPlaceAnalyzer;
    /**
     * Data store opened in initialize and shared with every analyzer through setDao.
     */
    private LowPowerDataStore logWriter;
    private Object enterprisePolicy;
    /**
     * Looked up reflectively in the constructor; may be null, as the constructor's own check
     * allows.
     */
    private Method adminRemovableMethod = null;
    /**
     * Start time of the last completed run in this process, in epoch millis; 0 until runAnalysis
     * first finishes, so isAnalysisDue falls back to the data store.
     */
    private long lastAnalysisTime = 0;

    /**
     * Guards analysisRunning between callers of scheduleAnalysis and the AnalysisTask running on
     * the handler thread.
     */
    static Object lock = new Object();

    /**
     * True from the moment a task is posted, including its 3000 ms delay, until that task's
     * finally block clears it.
     */
    Boolean analysisRunning = false;

    private LowpowerContextEngine(Context context) throws InvocationTargetException, IllegalAccessException {
        this.context = context;
        HandlerThread thread = new HandlerThread("Analyzer Thread");
        thread.start();
        Looper looper = thread.getLooper();
        // If getLooper returns null, handler stays null and initialize() never runs, leaving
        // analyzers and logWriter null.
        if (looper != null) {
            Class deviceManager = ReflectionHelper.loadClass("android.app.enterprise.EnterpriseDeviceManager");
            enterprisePolicy = context.getSystemService("enterprise_policy");
            adminRemovableMethod = ReflectionHelper.findMethod(deviceManager, "getAdminRemovable", String.class);
            if (adminRemovableMethod != null) {
                adminRemovableMethod.setAccessible(true);
            }
            handler = new Handler(looper);
            initialize();
        } else {
            handler = null;
        }
    }

    /**
     * Synchronized so concurrent first calls build only one engine; the context passed on later
     * calls is ignored.
     */
    public static synchronized LowpowerContextEngine getInstance(Context context) {
        try {
            if (instance == null) {
                // no instance
                instance = new LowpowerContextEngine(context);
            }
        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
        }
        return instance;
    }

    private void initialize() {
        // All steps share one try, so an exception part-way leaves every later step undone and is
        // only logged.
        try {
            collectPackageNames();

            this.logWriter = new LowPowerDataStore();
            this.logWriter.setDatabaseManager(LowPowerDataStore.DatabaseManager.getInstance(context));
            this.logWriter.open();
            this.analyzers = new ArrayList<Analyzer>();

            if (LowPowerContextUtil.LowPowerFlags.isPackageUsageAnalysisEnabled()) {
                this.packageUsageAnalyzer = new PackageUsageAnalyzer();
                this.analyzers.add(this.packageUsageAnalyzer);
            }

            if (LowPowerContextUtil.LowPowerFlags.isAfpEnabled()) {
                this.afpAnalyzer = new AfpAnalyzer();
                this.analyzers.add(this.afpAnalyzer);
            }

            if (LowPowerContextUtil.LowPowerFlags.isSleepDetectionEnabled()) {
                this.sleepDetectionAnalyzer = new SleepDetectionAnalyzer();
                this.analyzers.add(this.sleepDetectionAnalyzer);
            }

            if (LowPowerContextUtil.LowPowerFlags.isFlagAnalysisEnabled()) {
                this.recommendationByPlaceAnalyzer = new RecommendationByPlaceAnalyzer();
                this.analyzers.add(this.recommendationByPlaceAnalyzer);
            }

            for (Analyzer analyzer : this.analyzers) {
                analyzer.setContext(context);
                analyzer.setDao(logWriter);
            }

            // Refreshed only after setContext() and setDao() have run on every analyzer.
            if(packageUsageAnalyzer != null) {
                packageUsageAnalyzer.storeInactiveApps();
            }

            // Trims stored logs once at startup with the same limits used after each analysis.
            trimLogs();

            logInitialState();

            LowPowerContextUtil.logInfo(TAG,"System Build" + "=" + LowPowerContextUtil.LowPowerFlags.isSystemBuild());

        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Launcher and input-method packages are added to the shared excluded set; both queries share
     * one try, so a failure in the launcher query also skips the input methods.
     */
    private void collectPackageNames() {
        try {
            // collect launcher packages
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
            if(infos != null && !infos.isEmpty()) {
                for (ResolveInfo info : infos) {
                    String pkgName = info.activityInfo.packageName;
                    LowPowerContextUtil.logDebugIfEnabled(TAG,"Launcher found"
                            + " : " + pkgName);
                    // Checked before adding so a package already in the set, for example an app
                    // that is both launcher and IME, is not added twice.
                    if (!LowPowerContextUtil.LowPowerExcludedPackages.excludedPackages.contains(pkgName)) {
                        LowPowerContextUtil.LowPowerExcludedPackages.excludedPackages.add(pkgName);
                    }
                }
            }

            // collect input method packages
            InputMethodManager imeManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            List<InputMethodInfo> imeInfos = imeManager.getEnabledInputMethodList();
            if(imeInfos != null && !imeInfos.isEmpty()) {
                for (InputMethodInfo imeInfo : imeInfos) {
                    String pkgName = imeInfo.getPackageName();
                    LowPowerContextUtil.logDebugIfEnabled(TAG,"Input Method found"
                            + " : " + pkgName);
                    if (!LowPowerContextUtil.LowPowerExcludedPackages.excludedPackages.contains(pkgName)) {
                        LowPowerContextUtil.LowPowerExcludedPackages.excludedPackages.add(pkgName);
                    }
                }
            }

        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Replaces the stored environment info with a fresh snapshot: old rows are cleared first, then
     * one key/value row is written per item.
     */
    private void logInitialState() {
        try {
            if (this.logWriter != null) {
                logWriter.clearSystemEnvInfo();
                logWriter.addSystemEnvInfo("this", "SmartManager LowpowerContextEngine");
                logWriter.addSystemEnvInfo("now", String.valueOf(new Date()));
                logWriter.addSystemEnvInfo("isSystemBuild",
                        String.valueOf(LowPowerContextUtil.LowPowerFlags.isSystemBuild()));
                logWriter.addSystemEnvInfo("isDevelopVersion",
                        String.valueOf(LowPowerContextUtil.LowPowerFlags.isDebugLogEnabled()));
                logWriter.addSystemEnvInfo("DBVersion", String.valueOf(this.logWriter.getVersion()));
                logWriter.addSystemEnvInfo("LPCSystemVersion",
                        LowPowerContextUtil.LowPowerFlags.getLpcVersion());
                logWriter.addSystemEnvInfo("AFP Enabled",
                        String.valueOf(LowPowerContextUtil.LowPowerFlags.isAfpEnabled()));
                logWriter.addSystemEnvInfo("SleepDetection Enabled",
                        String.valueOf(LowPowerContextUtil.LowPowerFlags.isSleepDetectionEnabled()));
                logWriter.addSystemEnvInfo("System Build Version Release", String.valueOf(Build.VERSION.RELEASE));
                logWriter.addSystemEnvInfo("status", "successfully initialized");
            }
        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Always schedules with onlyIfDue false, so the due check is skipped; exceptions are logged
     * rather than thrown.
     */
    public void requestAnalysis(Set<String> whiteList, Callback callback) {
        try {
            scheduleAnalysis(false, whiteList, callback);
        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * A request is dropped without calling its callback when handler is null or another task is
     * pending or running.
     */
    protected void scheduleAnalysis(boolean onlyIfDue, Set<String> whiteList, Callback callback) {
        AnalysisTask analysisTask = new AnalysisTask(this, onlyIfDue, whiteList, callback);
        if(handler != null) {
            synchronized (lock) {
                if(!analysisRunning) {
                    analysisRunning = true;
                    // analysisRunning is set under the lock before posting, so a second caller
                    // within the 3000 ms delay is turned away.
                    handler.postDelayed(analysisTask, 3000);
                } else {
                    LowPowerContextUtil.logInfo(TAG, "already running analysis");
                }
            }
        }
    }

    /**
     * Uses lastAnalysisTime when it is positive and earlier than now, else the data store's latest
     * start time. Due when no time is known (0 or less), when that time is after now, or when
     * getDaysBetween reports at least 1. Example: right after process start lastAnalysisTime is 0,
     * so the store is read; if it also returns 0, analysis is due.
     */
    public boolean isAnalysisDue() {
        Date now = new Date();
        long nowTime = now.getTime();
        long lastTime = 0;
        if (lastAnalysisTime > 0 && lastAnalysisTime < nowTime) {
            lastTime = lastAnalysisTime;
        } else {
            lastTime = logWriter.getLatestAnalysisStartTime();
        }

        LowPowerContextUtil.logInfo(TAG, "lastLogTime=" + lastTime);
        return lastTime <= 0 || lastTime > nowTime || LowPowerContextUtil.getDaysBetween(lastTime, nowTime) >= 1;
    }

    /**
     * Synchronized on the engine and reached through AnalysisTask on the analyzer thread. An
     * exception here propagates to AnalysisTask, which logs it; lastAnalysisTime and the stored
     * analysis span are then not updated, so the next due check still sees the earlier time.
     */
    synchronized void runAnalysis(Set<String> whiteList) {
        LowPowerContextUtil.logInfo(TAG, "Start analyze");
        logWriter.addDebugLog(TAG, "Start Analyze");

        long start, end, flushStartTime, flushEndTime, analysisStartTime, analysisEndTime,
                cleaningStartTime, cleaningEndTime;

        flushStartTime = System.currentTimeMillis();
        start = System.currentTimeMillis();
        flushEndTime = System.currentTimeMillis();

        logWriter.addDebugLog(TAG, "Flush elapsed time : " + (flushEndTime - flushStartTime));
        analysisStartTime = System.currentTimeMillis();

        // The whitelist must be set before analyze() so the package-usage analyzer filters with
        // this request's set.
        if (this.packageUsageAnalyzer != null) {
            this.packageUsageAnalyzer.setFilteredPackageNames(whiteList);
        }

        for (Analyzer analyzer : this.analyzers) {
            analyzer.analyze();
        }

        analysisEndTime = System.currentTimeMillis();

        LowPowerContextUtil.logInfo(TAG, "Analyzing elapsed time : " + (analysisEndTime - analysisStartTime));
        logWriter.addDebugLog(TAG, "Analyzing elapsed time : " + (analysisEndTime - analysisStartTime));

        cleaningStartTime = System.currentTimeMillis();
        // Uses the same limit, 40, as the usage, service, notification and screen-state trims in
        // trimLogs.
        logWriter.deleteAnalysisInfoBefore(40);

        for (Analyzer analyzer : this.analyzers) {
            analyzer.cleanUp();
        }

        trimLogs();

        cleaningEndTime = System.currentTimeMillis();

        LowPowerContextUtil.logInfo(TAG, "Cleaning elapsed time : " + (cleaningEndTime - cleaningStartTime));
        logWriter.addDebugLog(TAG, "Cleaning elapsed time : " + (cleaningEndTime - cleaningStartTime));

        end = System.currentTimeMillis();
        LowPowerContextUtil.logInfo(TAG, "Total Analysis elapsed time : " + (end - start));
        logWriter.addDebugLog(TAG, "Total Analysis elapsed time : " + (end - start));

        // The span covers the whole run, from before analysis through cleanup; the third argument
        // is its length in milliseconds.
        LowPowerContextModels.TimeSpan analysisSpan =
                new LowPowerContextModels.TimeSpan(new Date(start), new Date(end), end - start);

        logWriter.addAnalysisInfo(analysisSpan);

        // Refreshes the stored inactive apps after the new analysis results are written.
        if(packageUsageAnalyzer != null) {
            packageUsageAnalyzer.storeInactiveApps();
        }
        // Records the run's start, not its end, so the next due check measures from when this run
        // began.
        lastAnalysisTime = start;

        // Done last, after every store write, so whatever handles this insert sees the finished
        // run's data.
        ContentValues values = new ContentValues();
        context.getContentResolver().insert(
                Uri.parse("content://com.samsung.android.sm.lowpowercontext/log/usage/stats"),
                values);
    }

    /**
     * Debug logs are kept to a limit of 20; the other four record types use 40. Errors are caught
     * here, so a failed trim does not abort initialize or runAnalysis.
     */
    private void trimLogs() {
        try {
            if (logWriter != null) {
                logWriter.deleteUsageLogsBefore(40);
                logWriter.deleteRunningServiceLogsBefore(40);
                logWriter.deleteNotiInfoBefore(40);
                logWriter.deleteScreenStatesOlderThan(40);
                logWriter.deleteDebugLogsBefore(20);
            }
        } catch (Exception e) {
            LowPowerContextUtil.logError(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Called by AnalysisTask after each posted task ends, whether or not analysis ran or
     * succeeded; never called for requests dropped by scheduleAnalysis.
     */
    public interface Callback {
        void onFinished(boolean success);
    }
}
