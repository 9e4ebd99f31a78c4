/*
 * Tests licensing of a local database through LicenseUtilities and DataStoreCoordinator. A license
 * call with a signature the code refuses must fail, close the context it used and leave the lab
 * name, institution name and license preferences unset. Before refusing, the coordinator's own
 * licenseDatabase still tags every contained database with a key ID built from institution and
 * lab. Databases made after setDefaultEncryptionKey carry that key ID while earlier ones carry
 * none, and verifyLicense reports the first missing preference, which is set one at a time.
 */
package solvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.objy.db.app.ooDBObj;

import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;

import solvelor.license.LicenseUtilities;

public class LicenseTest {

    @Rule
    public LocalDatabase db = new LocalDatabase();

    private DataStoreCoordinator coordinator() throws Exception {
        return DataStoreCoordinator.coordinatorWithConnectionFile(db.file);
    }

    /**
     * getContext is called before reading, since the failing license calls leave the earlier
     * context closed.
     */
    private void assertNotLicensed(DataStoreCoordinator dsc) {
        dsc.getContext();
        assertNull(dsc.getStringDatabasePreference(LicenseUtilities.SOLVELOR_LAB_NAME_KEY));
        assertNull(dsc.getStringDatabasePreference(LicenseUtilities.SOLVELOR_INSTITUTION_NAME_KEY));
        assertNull(dsc.getStringDatabasePreference(LicenseUtilities.SOLVELOR_LICENSE_KEY));
    }

    @Test
    public void licensingIsRefusedWithoutTheMakersKey() throws Exception {
        DataStoreCoordinator dsc = coordinator();
        // Kept so its closed state can be checked after the refused call.
        DataContext context = dsc.getContext();
        try {
            LicenseUtilities.licenseDatabase(dsc, "Uni", "Lab", "c2lnbmF0dXJl");
            fail();
        } catch (SolvelorException e) {
            assertTrue(e.getMessage().startsWith("Unable to license database: "));
        }
        // A refused license closes the context it ran in.
        assertTrue(context.isClosed());
        assertNotLicensed(dsc);
    }

    @Test
    public void existingDatabasesTakeTheLicenseKeyBeforeTheRefusal() throws Exception {
        DataStoreCoordinator dsc = coordinator();
        db.user("alice");
        try {
            // The key ID is written to each existing database before this call throws, as the loop
            // below checks.
            dsc.licenseDatabase("Uni", "Lab", "c2lnbmF0dXJl", true);
            fail();
        } catch (SolvelorException e) {
            assertTrue(e.getMessage().startsWith("Unable to license database: "));
        }
        Iterator<ooDBObj> dbs = dsc.getContext().getFD().containedDBs();
        int count = 0;
        for (; dbs.hasNext(); count++) {
            // Expected ID joins institution "Uni", lab "Lab" and "Solvelor" with "::".
            assertEquals("Uni::Lab::Solvelor", EncryptionKeyUtilities.getEncryptionKeyID(dbs.next()));
        }
        // More than two databases must have been checked, so the loop cannot pass without
        // examining any.
        assertTrue(count > 2);
        assertNotLicensed(dsc);
    }

    @Test
    public void newDatabasesCarryTheDefaultKey() throws Exception {
        DataContext context = Solvelor.connect(db.file);
        DatabaseUtilities utilities = new DatabaseUtilities(context);
        context.beginTransaction();
        // Made before any default key is set, so it carries no key ID, while "after" below gets
        // "key-1"; both are made in one transaction.
        ooDBObj before = utilities.getDB("before", null);
        context.setDefaultEncryptionKey("key-1");
        ooDBObj after = utilities.getDB("after", null);
        context.commitTransaction();
        assertNull(EncryptionKeyUtilities.getEncryptionKeyID(before));
        assertEquals("key-1", EncryptionKeyUtilities.getEncryptionKeyID(after));
    }

    @Test
    public void verificationNamesTheFirstMissingPreference() throws Exception {
        DataStoreCoordinator dsc = coordinator();
        dsc.getContext();
        // Each step pairs the preference to set after the failure with the expected message
        // prefix, in the order lab, institution, license; once all three are set, the failure
        // comes from a null input stream.
        String[][] steps = {
                {LicenseUtilities.SOLVELOR_LAB_NAME_KEY, "No lab name"},
                {LicenseUtilities.SOLVELOR_INSTITUTION_NAME_KEY, "No institution name"},
                {LicenseUtilities.SOLVELOR_LICENSE_KEY, "No solvelor.license set"},
                {null, "InputStream is null"}};
        for (String[] step : steps) {
            try {
                LicenseUtilities.verifyLicense(dsc);
                fail();
            } catch (SolvelorException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(step[1]));
            }
            // The final step has no preference, so nothing is set after the last failure.
            if (step[0] != null) {
                dsc.setDatabasePreference(step[0], "value");
            }
        }
    }
}
