/*
 * Tests DatabaseManager's creation and deletion of local databases in a temporary folder.
 * createLocalDatabase returns the connection file path, writes a federation file beside it and
 * lists schema classes in the connection file, either the default list or the one named by the
 * SOLVELOR_SCHEMA_FILE system property. Because one test sets that property, system properties are
 * copied when each test instance is built and put back after every test. A database deleted and
 * made again under the same name starts empty, and connecting to a deleted one fails with a fixed
 * message.
 */
package solvelor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solvelor.DataStoreCoordinator;
import solvelor.Solvelor;
import solvelor.SolvelorException;
import solvelor.UserAuthenticationException;

public class DatabaseManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance per test, so this copy holds the properties as they were before
     * that test.
     */
    private final Properties saved = (Properties) System.getProperties().clone();

    @After
    public void restoreSystemProperties() {
        System.setProperties(saved);
    }

    /**
     * The name may hold "/", as in "new/folder", which then names nested folders.
     */
    private String dir(String name) {
        return folder.getRoot().getPath() + File.separator + name;
    }

    @Test
    public void createsTheDatabaseAndItsFolder() throws Exception {
        // "new/folder" does not exist yet; creation makes both levels.
        String file = DatabaseManager.createLocalDatabase("lab", dir("new/folder"), "localhost", 0);
        // Name "lab" gives "lab.connection" for the returned file and "lab.fdb" for the federation
        // file.
        assertEquals(dir("new/folder/lab.connection"), file);
        assertTrue(new File(dir("new/folder/lab.fdb")).exists());
        String boot = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        assertTrue(boot.contains("ooSchemaClass=solvelor.Epoch"));
        assertFalse(Solvelor.connect(file).isClosed());
        DataStoreCoordinator.coordinatorWithConnectionFile(file).close();
        try {
            // Same name and folder a second time is refused with "already exists".
            DatabaseManager.createLocalDatabase("lab", dir("new/folder"), "localhost", 0);
            fail();
        } catch (SolvelorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
        }
    }

    @Test
    public void namesWithADotAndFederationNumbers() throws Exception {
        // A name with a dot is kept whole as the connection file, while the federation file uses
        // the part before the dot, "lab.fdb"; 42 is read back through getAP().getNumber().
        String file = DatabaseManager.createLocalDatabase("lab.boot", folder.getRoot().getPath(), "localhost", 42);
        assertEquals(dir("lab.boot"), file);
        assertTrue(new File(dir("lab.fdb")).exists());
        assertEquals(42, Solvelor.connect(file).getAP().getNumber());
        DataStoreCoordinator.coordinatorWithConnectionFile(file).close();
    }

    @Test
    public void theSchemaFileSettingReplacesTheDefault() throws Exception {
        File schema = folder.newFile("custom.schema");
        Files.write(schema.toPath(), "custom.Entity\n".getBytes(StandardCharsets.UTF_8));
        // Set only for this test; the @After method restores the earlier properties.
        System.setProperty("SOLVELOR_SCHEMA_FILE", schema.getPath());
        String file = DatabaseManager.createLocalDatabase("custom", folder.getRoot().getPath(), "localhost", 0);
        String boot = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        assertTrue(boot.contains("ooSchemaClass=custom.Entity"));
        // The custom list replaces the default instead of adding to it.
        assertFalse(boot.contains("ooSchemaClass=solvelor.Epoch"));
    }

    @Test
    public void deletedDatabasesCannotBeConnected() throws Exception {
        String first = DatabaseManager.createLocalDatabase("first", folder.getRoot().getPath(), "localhost", 0);
        String second = DatabaseManager.createLocalDatabase("second", folder.getRoot().getPath(), "localhost", 0);
        Solvelor.connect(first).addUser("ada", "secret");
        DataStoreCoordinator.coordinatorWithConnectionFile(first).close();
        DatabaseManager.deleteLocalDatabase("first", folder.getRoot().getPath());
        // Recreated at the same path, "first" is empty, so ada's account is gone and login fails
        // with UserAuthenticationException.
        DatabaseManager.createLocalDatabase("first", folder.getRoot().getPath(), "localhost", 0);
        try {
            Solvelor.connect(first, "ada", "secret");
            fail();
        } catch (UserAuthenticationException e) {
            DataStoreCoordinator.coordinatorWithConnectionFile(first).close();
        }
        DatabaseManager.deleteLocalDatabase("first", folder.getRoot().getPath());
        // The first database is deleted by name and folder, the second by its connection file
        // path, covering both forms.
        DatabaseManager.deleteLocalDatabase(second);
        for (String file : new String[] {first, second}) {
            assertFalse(new File(file).exists());
            try {
                Solvelor.connect(file);
                fail();
            } catch (SolvelorException e) {
                // Message is the fixed text followed by the path as given.
                assertEquals("Unable to find Solvelor database at " + file, e.getMessage());
            }
        }
        assertFalse(new File(dir("first.fdb")).exists());
    }

    @Test
    public void objectivityURLsAreLeftAsGiven() {
        // A path with a "host::" prefix comes back unchanged instead of being resolved against the
        // local file system.
        assertEquals("host::/data/lab.connection", DatabaseManager.getCanonicalConnectionPath("host::/data/lab.connection"));
    }
}
