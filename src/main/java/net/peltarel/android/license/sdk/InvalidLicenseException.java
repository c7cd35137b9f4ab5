/*
 * A LicenseException subtype that only hands its message on to the caller.
 */
package net.peltarel.android.license.sdk;

/**
 * 沒有可用或合法的授權檔
 */
public class InvalidLicenseException extends LicenseException {
    private static final long serialVersionUID = 1L;

    public InvalidLicenseException(String message) {
        super(message);
    }
}
