package com.samsung.android.sm.database;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.SystemProperties;

import com.samsung.android.sm.database.lowpowercontext.CertificateVerifier;
import com.samsung.android.sm.database.lowpowercontext.LowPowerDataStore;
import com.samsung.android.sm.database.lowpowercontext.LowpowerContextEngine;
import com.samsung.android.sm.database.lowpowercontext.LowpowerContextReceiver;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Runs each test on a fresh application: the app's static singletons, which outlive a test in one
 * JVM, are cleared first, so the host creates the providers and their databases anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;
    protected ContentResolver resolver;

    @Before
    public void freshApplication() throws Exception {
        clearStatic(SmDatabaseHelper.class, "instance");
        clearStatic(LegacyDatabaseHelper.class, "instance");
        clearStatic(LowpowerContextEngine.class, "instance");
        clearStatic(LowpowerContextReceiver.class, "handler");
        clearStatic(LowPowerDataStore.DatabaseManager.class, "instance");
        clearStatic(CertificateVerifier.class, "instance");
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what is due on the named background HandlerThread, as its looper would. */
    protected static void idleThread(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && name.equals(thread.getName()) && thread.isAlive()) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    /**
     * Delivers a broadcast to the manifest receivers of its action and runs the work they post.
     * Robolectric registers manifest receivers by their actions alone, so it would not match an
     * intent with data (package:...) to them; the host hands it over here as Android does.
     */
    protected void broadcast(Intent intent) {
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(intent.getAction()))) {
            receiver.onReceive(app, intent);
        }
        idleThread("LowpowerContextReceiver Thread");
    }

    protected static void setChinaPolicy() {
        SystemProperties.set("CscFeature_Common_ConfigLocalSecurityPolicy", "ChinaNalSecurity");
    }

    /** Installs a package; flags such as ApplicationInfo.FLAG_SYSTEM mark preinstalled apps. */
    protected PackageInfo installPackage(String packageName, int flags) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        return packageInfo;
    }

    /** Installs the main app com.samsung.android.sm as a system app with its dashboard activity. */
    protected void installSmAppWithDashboard() {
        installPackage("com.samsung.android.sm", ApplicationInfo.FLAG_SYSTEM);
        ComponentName dashboard = new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.Dashboard");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dashboard);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dashboard,
                new IntentFilter("com.samsung.android.sm.ACTION_DASHBOARD"));
    }

    protected static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Integer) {
                values.put((String) pairs[i], (Integer) value);
            } else if (value instanceof Long) {
                values.put((String) pairs[i], (Long) value);
            } else if (value instanceof Boolean) {
                values.put((String) pairs[i], (Boolean) value);
            } else {
                values.put((String) pairs[i], (String) value);
            }
        }
        return values;
    }

    protected static String[] args(String... args) {
        return args;
    }

    protected int count(Uri uri, String selection, String... args) {
        Cursor cursor = resolver.query(uri, null, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The first column of each row, in the order the query gives. */
    protected String column(Uri uri, String column, String selection, String... args) {
        Cursor cursor = resolver.query(uri, new String[]{column}, selection, args, null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            rows.append(rows.length() == 0 ? "" : ",").append(cursor.getString(0));
        }
        cursor.close();
        return rows.toString();
    }
}
