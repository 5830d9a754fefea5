/*
 * Stand-in for the vendor framework class android.app.enterprise.EnterpriseDeviceManager, which
 * stock Android lacks. No device administrator exists off-device, so every package is removable.
 * The method is static because off-device getSystemService("enterprise_policy") is null and the
 * project invokes it reflectively on that null.
 */
package android.app.enterprise;

public class EnterpriseDeviceManager {
    public static boolean getAdminRemovable(String packageName) {
        return true;
    }
}
