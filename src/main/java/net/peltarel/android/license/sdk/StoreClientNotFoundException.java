/*
 * A LicenseException subtype carrying only a message, so callers can catch a missing store client
 * apart from other licence failures.
 */
package net.peltarel.android.license.sdk;

/**
 * App Store Client 未安裝
 */
public class StoreClientNotFoundException extends LicenseException {
    private static final long serialVersionUID = 1L;

    public StoreClientNotFoundException(String message) {
        super(message);
    }
}
