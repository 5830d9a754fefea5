/*
 * Moves broadcast handling off the main thread: each nested receiver posts a task for every
 * broadcast onto one shared Handler, whose HandlerThread getHandler starts on first use.
 * handleAppIntent reacts to analysis-request actions by asking the LowpowerContextEngine to
 * analyze the named packages. handleSystemIntent starts an AppManagementService refresh when a
 * package is replaced, and obtains the engine at boot. Both handlers do nothing unless the
 * low-power database flag is enabled, and they log any exception rather than throw it.
 */
package com.samsung.android.sm.database.lowpowercontext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.secutil.Log;

import com.samsung.android.sm.database.SmProviderUtils;

import java.util.Arrays;
import java.util.HashSet;

public class LowpowerContextReceiver {
    /**
     * Created once and shared by both receivers; it stays null if the thread's looper could not be
     * obtained, and in that case broadcasts are dropped.
     */
    private static Handler handler = null;

    public LowpowerContextReceiver() {
    }

    /**
     * Synchronized so that concurrent first calls start only one thread. HandlerThread.getLooper
     * blocks until the looper exists and returns null if the thread is not alive; null is then
     * returned, and a later call starts a new thread.
     */
    private static synchronized Handler getHandler() {
        if(handler == null) {
            HandlerThread thread = new HandlerThread("LowpowerContextReceiver Thread");
            thread.start();
            Looper looper = thread.getLooper();
            if(looper == null) {
                return handler;
            }

            handler = new Handler(looper);
        }

        return handler;
    }

    public static class AppsBroadcastReceiver extends BroadcastReceiver {
        public AppsBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(LowpowerContextReceiver.getHandler() != null) {
                    // Reads the static field directly; it is non-null here because getHandler just
                    // returned it, and the field is only ever assigned in getHandler.
                    LowpowerContextReceiver.handler.post(new AppsReceiverTask(this, context, intent));
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError("LowpowerContextReceiver", e.getLocalizedMessage());
            }

        }

        final void handleAppIntent(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                LowPowerContextUtil.logInfo("LowpowerContextReceiver", "onReceive=" + action);
                if(LowPowerContextUtil.LowPowerFlags.isDatabaseEnabled(context)) {
                    LowpowerContextEngine engine = LowpowerContextEngine.getInstance(context);
                    if(engine == null) {
                        return;
                    }

                    switch(action) {
                        case "com.samsung.android.sm.lowpowercontext.START_ANALYSIS":
                        case "com.samsung.android.sm.lowpowercontext.START_ANALYSIS_FORCED":
                            // A set, so duplicate package names in the extra collapse into one;
                            // with no extra, an empty set is passed on.
                            HashSet<String> appList = new HashSet<>();
                            String[] packageNameList = intent.getStringArrayExtra("packageNames");
                            if(packageNameList != null && packageNameList.length > 0) {
                                appList.addAll(Arrays.asList(packageNameList));
                            }

                            // The plain action runs only when the engine reports analysis due or
                            // debug logging is on, while the forced action skips this check. For
                            // example, START_ANALYSIS with analysis not due and debug off returns
                            // here.
                            if(!LowPowerContextUtil.LowPowerFlags.isDebugLogEnabled() && !engine.isAnalysisDue() && !action.equals("com.samsung.android.sm.lowpowercontext.START_ANALYSIS_FORCED")) {
                                LowPowerContextUtil.logInfo("LowpowerContextReceiver", "not executed by analysis condition");
                                return;
                            }

                            engine.requestAnalysis(appList, null);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError("LowpowerContextReceiver", e.getLocalizedMessage());
            }

        }
    }

    public static class SystemBroadcastReceiver extends BroadcastReceiver {
        public SystemBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Handler handler = LowpowerContextReceiver.getHandler();
                if(handler != null) {
                    handler.post(new SystemReceiverTask(this, context, intent));
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError("LowpowerContextReceiver", e.getLocalizedMessage());
            }

        }

        final void handleSystemIntent(Context context, Intent intent) {
            try {
                LowPowerContextUtil.logInfo("LowpowerContextReceiver", "onReceive=" + intent.getAction());
                String action = intent.getAction();
                if(LowPowerContextUtil.LowPowerFlags.isDatabaseEnabled(context)) {
                    switch(action) {
                        case "android.intent.action.PACKAGE_ADDED":
                            // A fresh install has REPLACING false and is ignored, so only a
                            // replacement triggers the refresh. The intent data is a package: URI
                            // whose scheme-specific part is the package name.
                            boolean isUpdated = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
                            String packageName = intent.getData().getSchemeSpecificPart();
                            if(isUpdated) {
                                Log.secI("LowpowerContextReceiver", "package replaced : " + packageName);
                                AppManagementService.startUpdate(context, packageName);
                            }
                            break;
                        case "android.intent.action.BOOT_COMPLETED":
                            this.startAnalyzer(context);
                            SmProviderUtils.syncSmModeProperty(context);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                LowPowerContextUtil.logError("LowpowerContextReceiver", e.getLocalizedMessage());
            }

        }

        /**
         * Only obtains the engine instance; the returned value is not kept.
         */
        private void startAnalyzer(Context context) {
            LowpowerContextEngine.getInstance(context);
        }
    }
}
