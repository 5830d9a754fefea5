/*
 * Static helpers with no shared state: installing a bundled config asset with set file modes,
 * plain text file I/O, region policy checks from CSC features and system properties, package and
 * flag-bit classification, and keeping persist.sys.sm_mode in line with whether the dashboard
 * activity exists. installLpnetConfig chains readStream, writeFile and setFilePermissions, while
 * isChinaOwner, resolveAppType and syncSmModeProperty build on isChinaPolicy.
 */
package com.samsung.android.sm.database;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.secutil.Log;

import com.sec.android.app.CscFeature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

public class SmProviderUtils {
    /**
     * Copies the bundled lpnetConfig asset into /data/misc/lpnet and creates the directory when
     * the file is absent. If the file is absent and the directory is missing and can't be
     * created, nothing is written.
     */
    public static void installLpnetConfig(Context context) throws Exception {
        boolean configExists = new File("/data/misc/lpnet/lpnetConfig").exists();
        // When the file already exists, the directory checks are short-circuited and the file is
        // overwritten. mkdir returns false for a directory that already exists, so isDirectory is
        // what lets a pre-existing directory pass.
        if(configExists || new File("/data/misc/lpnet/").mkdir() || new File("/data/misc/lpnet/").isDirectory()){
            try {
                InputStream configStream = context.getAssets().open("lpnetConfig");
                try {
                    writeFile("/data/misc/lpnet/lpnetConfig", readStream(configStream));
                    // Modes are decimal: 508 is octal 0774 for the directory and 436 is octal 0664
                    // for the file. They are applied only after the write has succeeded.
                    setFilePermissions(new File("/data/misc/lpnet/"), 508);
                    setFilePermissions(new File("/data/misc/lpnet/lpnetConfig"), 436);
                } finally {
                    if (configStream != null) {
                        configStream.close();
                    }
                }
            } catch (IOException e) {
                // Reflection and I/O failures are only printed; any other exception from
                // setFilePermissions propagates to the caller.
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites any existing file using the platform default charset; the writer is closed even
     * when write throws.
     */
    public static void writeFile(String path, String content) throws IOException {
        FileWriter file = new FileWriter(path);
        try {
            file.write(content);
        } finally {
            file.close();
        }
    }

    // Calls the hidden android.os.FileUtils.setPermissions, leaving uid and gid unchanged
    public static int setFilePermissions(File file, int mode) throws Exception {
        // Reflection failures surface as ClassNotFoundException, NoSuchMethodException or
        // InvocationTargetException, which are the ones installLpnetConfig catches; the boxed
        // Integer result is unboxed on return.
        return (Integer) Class.forName("android.os.FileUtils")
                .getMethod("setPermissions", String.class, int.class, int.class, int.class)
                .invoke(null, file.getAbsolutePath(), mode, -1, -1);
    }

    /**
     * Appends a newline after every line, so the result ends with one whether or not the stream
     * did, and an empty stream gives an empty string. Closing the reader also closes the given
     * stream.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        StringBuilder sb = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            sb = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            // A read error is printed, and the text read so far is returned instead of being
            // thrown.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return sb.toString();
    }

    public static void deleteForceEnableFile() {
        File file = new File("/data/data/com.samsung.android.sm/force_enable_lpc");
        if (file != null && file.exists() && file.canWrite()) {
            try {
                file.delete();
            } catch (Exception e) {
                Log.secE("SmProviderUtils", "/data/data/com.samsung.android.sm/force_enable_lpcdelete fail", e);
            }
        }
    }

    /**
     * True when the CSC local security policy is ChinaNalSecurity, or when the country code is
     * CHINA in any letter case and the sales code is exactly PAP.
     */
    public static boolean isChinaPolicy() {
        return "ChinaNalSecurity".equals(CscFeature.getInstance().getString("CscFeature_Common_ConfigLocalSecurityPolicy")) || ("CHINA".equalsIgnoreCase(SystemProperties.get("ro.csc.country_code")) && "PAP".equals(SystemProperties.get("ro.csc.sales_code")));
    }

    /**
     * Matches the marker anywhere in the name, not only as a prefix; null or empty names give
     * false.
     */
    public static boolean isGearPackage(String packageName) {
        if (TextUtils.isEmpty(packageName) || !packageName.contains("com.samsung.android.gear")) {
            return false;
        }
        return true;
    }

    public static boolean hasLpcVersion() {
        String lpcVersion = SystemProperties.get("dev.ssrm.lpc_ver");
        Log.secI("SmProviderUtils", "LPC System Version : " + lpcVersion);
        return !TextUtils.isEmpty(lpcVersion);
    }

    public static boolean isChinaOwner() {
        return UserHandle.myUserId() == 0 && isChinaPolicy();
    }

    /**
     * Tests only bit 17 (value 131072, hex 0x20000) of f; all other bits are ignored.
     */
    public static boolean isFlagSet(int f) {
        if ((f & 131072) == 131072) {
            return true;
        }
        return false;
    }

    /**
     * Resolution order: names containing com.samsung.android.sm give 0 first; then an old value
     * with all of bits 0 to 2 set (mask 7) gives 1; under the China policy, bits 1, 2 and 4 all
     * set (mask 22) also give 1; anything else gives 0. For example, 7 or 15 give 1 anywhere,
     * while 22 gives 1 only under the China policy.
     */
    public static int resolveAppType(int oldValue, String packageName) {
        if (!TextUtils.isEmpty(packageName) && packageName.contains("com.samsung.android.sm")) {
            return 0;
        }
        if ((oldValue & 7) == 7) {
            return 1;
        }
        if (!SmProviderUtils.isChinaPolicy() || (oldValue & 22) != 22) {
            return 0;
        }
        return 1;
    }

    // Returns true only when the property had to be changed and was written
    public static boolean syncSmModeProperty(Context context) {
        // Stays false on the early exit and on exceptions, including when getApplicationInfo
        // throws because the package is not installed.
        boolean isSucceed = false;
        try {
            Context appContext = context.getApplicationContext();
            String oldValue = SystemProperties.get("persist.sys.sm_mode", "0");
            String newValue = "0";
            boolean skipMenu = false;

            PackageManager pm = appContext.getPackageManager();
            Intent intent = new Intent("com.samsung.android.sm.ACTION_DASHBOARD").setPackage("com.samsung.android.sm");
            String subFeature = CscFeature.getInstance().getString("CscFeature_SmartManager_ConfigSubFeatures", "");
            // The China policy or a NoSettingMenu sub-feature forces the value 0 even when the
            // dashboard activity resolves.
            if (isChinaPolicy() || (subFeature != null && subFeature.contains("NoSettingMenu"))) {
                skipMenu = true;
            }
            ApplicationInfo appInfo = pm.getApplicationInfo("com.samsung.android.sm", 0);
            // Without either flag the property is left as is.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                Log.secI("SmProviderUtils", "SmartManager is not system application");
                return false;
            }
            if (pm.resolveActivity(intent, 0) != null && !skipMenu) {
                newValue = "1";
            }
            Log.w("SmProviderUtils", "SM mode prop : " + newValue + ", caller : " + UserHandle.getCallingUserId());

            // Writes only on a change, so repeated calls in the same state return false and leave
            // the property alone.
            if (!newValue.equals(oldValue)) {
                SystemProperties.set("persist.sys.sm_mode", newValue);
                try {
                    Log.w("SmProviderUtils", "update prop : " + SystemProperties.get("persist.sys.sm_mode", "0"));
                } catch (Exception e) {
                    Log.w("SmProviderUtils", "Prop mismatch : " + SystemProperties.get("persist.sys.sm_mode", "0"));
                }
                isSucceed = true;
            }
            return isSucceed;
        } catch (Exception e) {
            Log.w("SmProviderUtils", "Prop mismatch : " + SystemProperties.get("persist.sys.sm_mode", "0"));
            return isSucceed;
        }
    }

    /**
     * The extra is attached only when its key is non-empty; extraVal itself may be null.
     */
    public static void sendBroadcastExtra(Context context, String action, String extra, String extraVal) {
        Intent intent = new Intent(action);
        if (!TextUtils.isEmpty(extra)) {
            intent.putExtra(extra, extraVal);
        }
        context.sendBroadcast(intent);
    }
}
