/*
 * Wraps one app broadcast as a Runnable that passes it to handleAppIntent; any exception thrown
 * while handling is logged under the LowpowerContextReceiver tag and not rethrown.
 */
package com.samsung.android.sm.database.lowpowercontext;

import android.content.Context;
import android.content.Intent;

class AppsReceiverTask implements Runnable {

    final LowpowerContextReceiver.AppsBroadcastReceiver receiver;
    final Context context;
    final Intent intent;

    AppsReceiverTask(LowpowerContextReceiver.AppsBroadcastReceiver receiver,
                     Context context, Intent intent) {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
    }

    public void run() {
        try {
            receiver.handleAppIntent(context, intent);
        } catch (Exception e) {
            LowPowerContextUtil.logError("LowpowerContextReceiver", e.getLocalizedMessage());
        }
    }
}
