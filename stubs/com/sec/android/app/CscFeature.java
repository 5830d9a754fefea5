/*
 * Stand-in for the vendor framework class com.sec.android.app.CscFeature (the device's CSC
 * feature table), which stock Android lacks. Each feature is read from the Android system
 * property of the same name, so a run or a test sets one with SystemProperties.set.
 */
package com.sec.android.app;

import android.os.SystemProperties;

public final class CscFeature {
    private static final CscFeature INSTANCE = new CscFeature();

    private CscFeature() {
    }

    public static CscFeature getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        return SystemProperties.get(key);
    }

    public String getString(String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }
}
