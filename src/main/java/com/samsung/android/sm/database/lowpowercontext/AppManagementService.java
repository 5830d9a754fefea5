/*
 * Refreshes the optimization type of one package away from the main thread. startUpdate sends an
 * explicit intent that carries the action and the package name. IntentService then delivers that
 * intent to onHandleIntent on its worker thread. onHandleIntent checks the action and passes the
 * package, with the application context, to OptimizationTypeUpdater.
 */
package com.samsung.android.sm.database.lowpowercontext;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class AppManagementService extends IntentService {

    private static final String ACTION_UPDATE_APPOPTIMIZATION_TYPE =
            "com.samsung.android.sm.action.UPDATE_APPOPTIMIZATION_TYPE";

    private static final String EXTRA_PACKAGE_NAME = "PACKAGE_NAME";

    public AppManagementService() {
        super(AppManagementService.class.getSimpleName());
    }

    public static void startUpdate(Context context, String packageName) {
        Intent i = new Intent(context, AppManagementService.class);
        i.setAction(ACTION_UPDATE_APPOPTIMIZATION_TYPE);
        i.putExtra(EXTRA_PACKAGE_NAME, packageName);
        context.startService(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only this service's own action does anything; a null intent or any other action is
            // ignored, so startUpdate must keep setting this exact action.
            if (ACTION_UPDATE_APPOPTIMIZATION_TYPE.equals(action)) {
                final String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
                updateAppOptimization(packageName);
            }
        }
    }

    private void updateAppOptimization(String packageName) {
        final Context context = getApplicationContext();
        new OptimizationTypeUpdater().refreshPackageOptimization(context, packageName);
    }

}
