package solvelor.license;

/**
 * Thrown when a license cannot be verified.
 */
public class LicenseVerificationException extends LicenseException {
    public LicenseVerificationException(String message) {
        // No underlying cause, so null is passed on.
        super(message, null);
    }

    public LicenseVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
