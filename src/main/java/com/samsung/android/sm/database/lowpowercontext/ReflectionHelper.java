/*
 * Wraps class loading, method lookup and invocation so that failures come back as null or a
 * default value instead of exceptions. This lets callers chain the three steps and test only the
 * final result.
 */
package com.samsung.android.sm.database.lowpowercontext;

import android.text.TextUtils;
import android.util.secutil.Log;

import java.lang.reflect.Method;

public final class ReflectionHelper {
    private static final String logTag = ReflectionHelper.class.getSimpleName();

    public static Class<?> loadClass(String className) {
        Class<?> target = null;
        if (!TextUtils.isEmpty(className)) {
            try {
                // Only ClassNotFoundException is absorbed; linkage or initializer errors still
                // propagate.
                target = Class.forName(className);
            } catch (ClassNotFoundException e) {
            }
        }
        return target;
    }

    /**
     * getMethod finds public methods, including inherited ones. The getDeclaredMethod fallback
     * finds non-public methods declared on the target class itself.
     */
    public static Method findMethod(Class<?> target, String methodName, Class<?>... paramClass) {
        Method method = null;
        if (target == null || TextUtils.isEmpty(methodName)) {
            Log.secI(logTag, "Target class : " + target + ", name : " + methodName);
        } else {
            try {
                method = target.getMethod(methodName, paramClass);
            } catch (NoSuchMethodException e) {
                try {
                    method = target.getDeclaredMethod(methodName, paramClass);
                } catch (NoSuchMethodException e1) {
                    Log.secI(logTag, "NoSuchMethod", e1);
                }
            }
        }
        return method;
    }

    public static <T> T invokeMethod(Object target, T defaultResult, Method method, Object... args) {
        if (method != null) {
            try {
                method.setAccessible(true);
                // The cast to T is unchecked and erased, so a wrong result type surfaces as
                // ClassCastException at the caller, outside this catch.
                return (T) method.invoke(target, args);
            } catch (Exception e) {
                return defaultResult;
            }
        }
        return defaultResult;
    }

    private ReflectionHelper() {
    }
}
