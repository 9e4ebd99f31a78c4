/*
 * Checks a license by verifying an RSA signature over the institution and lab names. The overloads
 * form a chain: the DataStoreCoordinator version reads the three preference values, the string
 * version opens the DER public key, the InputStream version turns those bytes into a PublicKey,
 * and the PublicKey version does the SHA256withRSA check. The checked crypto and I/O exceptions
 * are wrapped into LicenseVerificationException at the string overload. No state is shared apart
 * from the static preference key names.
 */
package solvelor.license;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

import solvelor.DataStoreCoordinator;
import solvelor.Solvelor;
import solvelor.SolvelorException;
import solvelor.util.StreamUtilities;

/**
 * Methods to verify an Solvelor (administrative) license file.
 * <p>
 * Stand-alone verification may be useful in certain settings.
 * </p>
 */
public final class LicenseUtilities implements LicenseVerifier {

    /**
     * Preference key names read by verifyLicense(DataStoreCoordinator); they are public and not
     * final, so other code can reassign them.
     */
    public static String SOLVELOR_LAB_NAME_KEY = "SOLVELOR_LAB_NAME";
    public static String SOLVELOR_INSTITUTION_NAME_KEY = "SOLVELOR_INSTITUTION_NAME";
    public static String SOLVELOR_LICENSE_KEY = "SOLVELOR_LICENSE";

    /**
     * Reads lab, institution and license text from the database preferences in that order, and
     * throws SolvelorException at the first one that is missing.
     */
    public static boolean verifyLicense(DataStoreCoordinator dsc) throws LicenseVerificationException {
        String lab = null;
        String institution = null;
        String licenseText = null;

        lab = dsc.getStringDatabasePreference(SOLVELOR_LAB_NAME_KEY);
        if (lab == null) {
            throw new SolvelorException("No lab name set in preferences! Please solvelor.license the database with the proper lab name");
        }

        institution = dsc.getStringDatabasePreference(SOLVELOR_INSTITUTION_NAME_KEY);

        if (institution == null) {
            throw new SolvelorException("No institution name set in preferences! Please solvelor.license the database with the proper institution name");
        }

        licenseText = dsc.getStringDatabasePreference(SOLVELOR_LICENSE_KEY);
         if (licenseText == null) {
             throw new SolvelorException("No solvelor.license set in preferences! Please solvelor.license the database with the proper solvelor.license file");
         }
        // Note the argument order: institution comes before lab here, although the preferences
        // were read lab first.
        return verifyLicense(institution, lab, licenseText);
    }

    /**
     * Check an Solvelor license file.
     *
     * @param licenseCode the Solvelor license
     * @return {@code true} if the license is valid for the given institution and lab
     */
    public static boolean verifyLicense(String institution, String lab, String licenseCode) throws LicenseVerificationException {
        InputStream is = null;

    // When running from the IDE, read the public key from the resources directory instead of the classpath
        if (System.getProperty("RUNNING_FROM_INTELLIJ") != null) {
            try {
                // This relative path resolves against the process working directory, not against
                // the classpath.
                String resourcesPath = "../resources";
                is = new FileInputStream(resourcesPath + "/solvelor-production-public-key.der");
            } catch (FileNotFoundException e) {
                throw new LicenseVerificationException("Unable to read public key", e);
            }
        } else {
            String license =  "solvelor-production-public-key.der";
            is = LicenseUtilities.class.getClassLoader().getResourceAsStream(license);
            // A missing resource is only logged here; the null stream then fails in getByteOutput
            // with an SolvelorException rather than a LicenseVerificationException.
            if (is == null) {
                Solvelor.getLogger().debug("Couldn't load public key");
            } else {
                Solvelor.getLogger().debug("Successfully loaded public key");
            }
        }
        // A SolvelorException from reading a null or unreadable stream is not caught here and
        // reaches the caller unwrapped.
        try {
            return verifyLicense(institution, lab, licenseCode, is);
        } catch (SignatureException e) {
            // Every checked failure gets the same message, so only the cause tells them apart.
            throw new LicenseVerificationException("Unable to verify database license", e);
        } catch (IOException e) {
            throw new LicenseVerificationException("Unable to verify database license", e);
        } catch (NoSuchProviderException e) {
            throw new LicenseVerificationException("Unable to verify database license", e);
        } catch (InvalidKeyException e) {
            throw new LicenseVerificationException("Unable to verify database license", e);
        } catch (InvalidKeySpecException e) {
            throw new LicenseVerificationException("Unable to verify database license", e);
        } catch (NoSuchAlgorithmException e) {
            throw new LicenseVerificationException("Unable to verify database license", e);
        }
    }

    protected static boolean verifyLicense(String institution, String lab, String licenseText, InputStream is) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException, InvalidKeyException, NoSuchProviderException {
        // getByteOutput closes the stream, so the caller must not reuse it afterwards.
        ByteArrayOutputStream bais = StreamUtilities.getByteOutput(is, 4096);
        byte[] buf = bais.toByteArray();
        KeyFactory kf = KeyFactory.getInstance("RSA");
        // The bytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA key, otherwise
        // generatePublic throws InvalidKeySpecException.
        X509EncodedKeySpec spec = new X509EncodedKeySpec(buf);
        PublicKey key = kf.generatePublic(spec);
        return verifyLicense(institution, lab, licenseText, key);
    }

    protected static boolean verifyLicense(String institution, String lab, String licenseText, PublicKey pubk) throws NoSuchProviderException, NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        byte[] seed = generateSeed(institution, lab);
        // The license text is Base64 of the raw signature bytes; a signature that simply does not
        // match returns false instead of throwing.
        byte[] licenseBytes = Base64.decodeBase64(StringUtils.getBytesUtf8(licenseText));

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(pubk);
        // Only the seed is signed. For institution "Uni" and lab "Lab", the verified message is
        // the UTF-8 bytes of "Uni::Lab::Solvelor", so any change to either name or to the
        // separators makes verify return false.
        signature.update(seed);
        return signature.verify(licenseBytes);
    }

    /**
     * Uses the same format as generateSeed, e.g. "Uni::Lab::Solvelor"; keep the two in step.
     */
    public static String generateLicenseName(String institution, String lab) {
        return institution + "::" + lab + "::Solvelor";
    }

    protected static byte[] generateSeed(String institution, String lab) {
        String s = institution + "::" + lab + "::Solvelor";
        byte[] bytes = s.getBytes(Charset.forName("UTF-8"));
        return bytes;
    }

    /**
     * Delegates storage to the coordinator and passes a fixed false flag; nothing here verifies
     * the license text before it is stored.
     */
    public static void licenseDatabase(DataStoreCoordinator dataStoreCoordinator, String institution, String group, String licenseText) {
        dataStoreCoordinator.licenseDatabase(institution, group, licenseText, false);
    }

    /**
     * The instance method lets this class serve as a LicenseVerifier. It declares no checked
     * exceptions, so LicenseVerificationException must be unchecked, and it propagates to callers
     * of the interface method.
     */
    @Override
    public boolean verifySolvelorLicense(String institution, String lab, String licenseText) {
        return verifyLicense(institution, lab, licenseText);
    }
}
