package solvelor.license;

/**
 * Verifies an Solvelor license for an institution and lab.
 */
public interface LicenseVerifier {
    /**
     * True when licenseText verifies for that institution and lab.
     */
    boolean verifySolvelorLicense(String institution, String lab, String licenseText);
}
