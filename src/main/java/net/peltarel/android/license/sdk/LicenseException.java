/*
 * Common checked base of the licence exceptions; it only passes its message to Exception.
 */
package net.peltarel.android.license.sdk;

/**
 * 授權檢查失敗的共同例外
 */
public class LicenseException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
