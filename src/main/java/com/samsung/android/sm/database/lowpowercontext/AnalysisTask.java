/*
 * Runs one posted analysis for the engine: when onlyIfDue is false, or the engine reports analysis
 * is due, it calls runAnalysis with the given package set. Failures are logged, then the callback
 * (if any) is notified.
 */
package com.samsung.android.sm.database.lowpowercontext;

import android.util.secutil.Log;

import java.util.Set;

class AnalysisTask implements Runnable {

    final boolean onlyIfDue;
    final Set packages;
    final LowpowerContextEngine.Callback callback;
    final LowpowerContextEngine engine;

    AnalysisTask(LowpowerContextEngine engine, boolean onlyIfDue, Set packages, LowpowerContextEngine.Callback callback) {
        this.engine = engine;
        this.onlyIfDue = onlyIfDue;
        this.packages = packages;
        this.callback = callback;
    }

    public void run() {
        try {
            if (!this.onlyIfDue || engine.isAnalysisDue()) {
                engine.runAnalysis(this.packages);
            }
        } catch (Exception e) {
            LowPowerContextUtil.logError("LowpowerContextEngine", e.getLocalizedMessage());
        } finally {
            try {
                if(this.callback != null) {
                    this.callback.onFinished(true);
                }
            } catch (Exception e) {
                Log.secE("LowpowerContextEngine", "" + e);
                e.printStackTrace();
            }
            // Cleared in finally even when analysis or the callback threw; otherwise
            // scheduleAnalysis would turn away every later request.
            synchronized (LowpowerContextEngine.lock){
                engine.analysisRunning = false;
            }
        }
    }
}
