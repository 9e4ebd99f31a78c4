package solvelor.license;

import solvelor.SolvelorException;

/**
 * Thrown when a database cannot be licensed.
 */
public class LicenseException extends SolvelorException {
    /**
     * cause may be null; LicenseVerificationException passes null.
     */
    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
