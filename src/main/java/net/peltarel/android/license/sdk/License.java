package net.peltarel.android.license.sdk;

/**
 * One licence read from the signed XML data. It names its package and may bind a user id, an
 * IMEI, an ICCID and a usage limit; a value that is not given binds nothing.
 */
public class License {
    String packageName;
    String userId;
    String imei;
    String iccid;
    int usageLimit = -1;

    /**
     * Valid for the calling package when every bound value equals the device's and the usage is
     * under the limit.
     */
    public boolean isValid(String packageName, String userId, String imei,
            String iccid, int usage) {
        return this.packageName != null && this.packageName.equals(packageName)
                && bound(this.userId, userId) && bound(this.imei, imei)
                && bound(this.iccid, iccid)
                && (usageLimit < 0 || usage < usageLimit);
    }

    private static boolean bound(String licensed, String device) {
        return licensed == null || licensed.equals(device);
    }
}
