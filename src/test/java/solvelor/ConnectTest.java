/*
 * JUnit tests for connecting to a local database through Solvelor. They cover an anonymous
 * connect, password authentication, a connection file that does not exist, and making the boot
 * partition central by name or by number. Each test gets a fresh database, and the path to its
 * file, from the LocalDatabase rule.
 */
package solvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;

public class ConnectTest {

    @Rule
    public LocalDatabase db = new LocalDatabase();

    @Test
    public void connectGivesAnOpenUnauthenticatedContext() {
        DataContext context = Solvelor.connect(db.file);
        assertFalse(context.isClosed());
        assertNull(context.currentAuthenticatedUser());
    }

    @Test
    public void usersAuthenticateWithTheirOwnPasswordsOnly() {
        DataContext context = db.user("alice");
        // db.user gives a context already authenticated as alice, and her per-user database must
        // already exist.
        User alice = context.currentAuthenticatedUser();
        assertEquals("alice", alice.getUsername());
        assertTrue(context.getFD().hasDB("OVUser_" + alice.getUuid()));

        context.addUser("bob", "bob-password");
        assertTrue(context.authenticateUser("bob", "bob-password"));
        assertEquals("bob", context.currentAuthenticatedUser().getUsername());
        try {
            // A connect that fails authentication on the same file also leaves the earlier context
            // closed, which the catch checks.
            Solvelor.connect(db.file, "bob", "alice-password");
            fail();
        } catch (UserAuthenticationException e) {
            assertTrue(context.isClosed());
        }
        // alice's own password still opens a fresh connection afterwards.
        assertEquals("alice", Solvelor.connect(db.file, "alice", "alice-password").currentAuthenticatedUser().getUsername());
    }

    @Test
    public void connectingWhereNoDatabaseIsFails() {
        try {
            Solvelor.connect(db.getRoot().getPath() + "/missing.connection");
            fail();
        } catch (SolvelorException e) {
            assertTrue(e.getMessage().startsWith("Unable to find Solvelor database at "));
        }
    }

    @Test
    public void theBootPartitionBecomesCentralByName() {
        // Before anything is set, a new connection has no central partition.
        assertNull(Solvelor.connect(db.file).getCentralPartition());
        Solvelor.setCentralPartition(db.file, "test");
        DataContext context = Solvelor.connect(db.file);
        // Once the boot partition "test" is named, a new context reports its AP as the central
        // partition.
        assertSame(context.getAP(), context.getCentralPartition());
    }

    @Test
    public void theBootPartitionBecomesCentralByNumber() {
        // Number 1 reaches the same boot partition as the name "test" in the previous test.
        Solvelor.setCentralPartition(db.file, 1L);
        DataContext carol = db.user("carol"); // carol's database is made while the partition is central
        assertSame(carol.getAP(), carol.getCentralPartition());
        assertTrue(carol.getFD().hasDB("OVUser_" + carol.currentAuthenticatedUser().getUuid()));
    }

    @Test
    public void anUnknownPartitionIsRefused() {
        DataContext context = Solvelor.connect(db.file);
        try {
            Solvelor.setCentralPartition(db.file, "elsewhere");
            fail();
        } catch (SolvelorException e) {
            assertEquals("No partition elsewhere in this database", e.getMessage());
        }
        // Even the refused call leaves the earlier context closed.
        assertTrue(context.isClosed());
        try {
            // Numbers are checked as well; this database has no partition 7.
            Solvelor.setCentralPartition(db.file, 7L);
            fail();
        } catch (SolvelorException e) {
            assertEquals("No partition 7 in this database", e.getMessage());
        }
    }
}
