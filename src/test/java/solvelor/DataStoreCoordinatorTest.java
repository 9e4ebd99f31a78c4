/*
 * Tests DataStoreCoordinator against two local databases. They cover one coordinator per
 * connection file until it is closed, the stored schema version check, and the list of connected
 * hosts kept in a database preference. They also cover reopening after close, preferences, closing
 * the contexts of all threads, thread activation and the upgrade lock. Many tests close a
 * coordinator and then fetch a new one, to see what the database itself keeps between connections.
 */
package solvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableSet;
import com.objy.db.app.ooFDObj;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;

public class DataStoreCoordinatorTest {

    @Rule
    public LocalDatabase db = new LocalDatabase();

    /**
     * A second database, so tests can tell entries and activation of one database from the other.
     */
    @Rule
    public LocalDatabase other = new LocalDatabase();

    private DataStoreCoordinator coordinator() throws Exception {
        return DataStoreCoordinator.coordinatorWithConnectionFile(db.file);
    }

    @Test
    public void oneCoordinatorPerBootfileUntilClosed() throws Exception {
        DataStoreCoordinator first = coordinator();
        // A path with a "/./" segment that names the same file still gives the same instance.
        assertSame(first, DataStoreCoordinator.coordinatorWithConnectionFile(db.getRoot() + "/./test.connection"));
        first.close();
        // After close the cached instance is dropped and a new one is made.
        assertNotSame(first, coordinator());
    }

    @Test
    public void aDifferentStoredSchemaVersionIsRefused() throws Exception {
        DataStoreCoordinator dsc = coordinator();
        dsc.getContext();
        // Opening a context stores schema version "0" as a preference.
        assertEquals("0", dsc.getStringDatabasePreference("SOLVELOR_SCHEMA_VERSION"));
        // Storing a different version makes the next coordinator's opening fail.
        dsc.setDatabasePreference("SOLVELOR_SCHEMA_VERSION", "99");
        dsc.close();

        DataStoreCoordinator next = coordinator();
        try {
            next.getContext();
            fail();
        } catch (SchemaVersionException e) {
            // A coordinator whose opening failed is not kept, so asking again gives a new
            // instance.
            assertNotSame(next, coordinator());
        }
    }

    @Test
    public void connectedHostsFollowConnectAndClose() throws Exception {
        DataStoreCoordinator dsc = coordinator();
        Solvelor.connect(db.file);
        // A connect registers this host in the coordinator's list.
        assertTrue(dsc.getConnectedHosts().contains(dsc.getHost()));
        dsc.close();
        DataStoreCoordinator firstUsedForHosts = coordinator();
        // After close, a fresh coordinator that has opened no context sees an empty list, so close
        // removed the host.
        assertTrue(firstUsedForHosts.getConnectedHosts().isEmpty());
        firstUsedForHosts.close();
        Solvelor.connect(db.file);
        Solvelor.connect(other.file);
        DataStoreCoordinator.coordinatorWithConnectionFile(other.file).close();
        coordinator().close();
        // Both databases were connected and each coordinator was closed, so the first database's
        // list ends empty.
        assertTrue(coordinator().getConnectedHosts().isEmpty());
    }

    @Test
    public void registeringKeepsTheEntriesOfOtherCoordinators() throws Exception {
        DataStoreCoordinator dsc = coordinator();
        dsc.getContext();
        // Plants the entry "elsewhere-uuid/elsewhere:", whose host part is "elsewhere" and which
        // no live coordinator owns.
        dsc.setDatabasePreference(DataStoreCoordinator.SOLVELOR_CONNECTION_LIST, "elsewhere-uuid/elsewhere:");
        dsc.close();
        DataStoreCoordinator next = coordinator();
        next.getContext();
        // Registering adds this host beside the planted entry instead of overwriting the list.
        assertEquals(ImmutableSet.of(next.getHost(), "elsewhere"), next.getConnectedHosts());
        next.close();
        // Closing removes only this coordinator's entry and leaves the planted one.
        assertEquals(ImmutableSet.of("elsewhere"), coordinator().getConnectedHosts());
    }

    @Test
    public void aClosedCoordinatorReopens() throws Exception {
        DataStoreCoordinator dsc = coordinator();
        dsc.getContext();
        dsc.close();
        // getContext on a closed coordinator reopens it and registers the host again.
        assertFalse(dsc.getContext().isClosed());
        assertTrue(dsc.getConnectedHosts().contains(dsc.getHost()));
        assertFalse(dsc.isBeingUpgraded());
        dsc.close();
        assertTrue(coordinator().getConnectedHosts().isEmpty());
    }

    @Test
    public void preferencesRoundTripAndOutliveTheConnection() throws Exception {
        DataStoreCoordinator dsc = coordinator();
        dsc.getContext();
        dsc.setDatabasePreference("key", "value");
        dsc.close();
        // Preferences live in the database, so a new coordinator reads the value written before
        // the close.
        dsc = coordinator();
        dsc.getContext();
        assertEquals("value", dsc.getStringDatabasePreference("key"));
        dsc.removeDatabasePreference("key");
        assertNull(dsc.getStringDatabasePreference("key"));
    }

    /**
     * The timeout fails the test if close waits forever on the other thread's open transaction.
     */
    @Test(timeout = 20000)
    public void closeClosesTheContextsOfEveryThread() throws Exception {
        final DataStoreCoordinator dsc = coordinator();
        DataContext mine = dsc.getContext();
        final AtomicReference<DataContext> theirs = new AtomicReference<>();
        // The latch lets the main thread close only once the worker is inside a transaction, and
        // the 300 ms sleep keeps that transaction open during the close.
        final CountDownLatch inTransaction = new CountDownLatch(1);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker activates the coordinator before asking for its own context.
                dsc.activate();
                theirs.set(dsc.getContext());
                theirs.get().beginTransaction();
                inTransaction.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                theirs.get().commitTransaction();
            }
        });
        thread.start();
        inTransaction.await();
        dsc.close();
        // One close call closes the main thread's context and the worker's.
        assertTrue(mine.isClosed());
        assertTrue(theirs.get().isClosed());
    }

    @Test
    public void activateJoinsTheThreadToItsDatabase() throws Exception {
        final DataStoreCoordinator dsc = coordinator();
        ooFDObj first = dsc.getContext().getFD();
        // A connection to the second database is opened before the worker starts, so the check
        // below can tell the two FDs apart.
        ooFDObj second = Solvelor.connect(other.file).getFD();
        final AtomicReference<ooFDObj> seen = new AtomicReference<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                dsc.activate();
                seen.set(dsc.getContext().getFD());
            }
        });
        thread.start();
        thread.join();
        // After activation the worker sees the coordinator's own FD, not the one from the later
        // connection.
        assertSame(first, seen.get());
        assertNotSame(second, seen.get());
    }

    @Test
    public void anUpgradeHoldsTheLockUntilFinished() throws Exception {
        // Passing a lock name makes this coordinator the upgrader: it marks the database as being
        // upgraded and lists its host under the upgrade connection list.
        DataStoreCoordinator upgrader = DataStoreCoordinator.coordinatorWithConnectionFile(db.file, "UPGRADE");
        assertTrue(upgrader.isBeingUpgraded());
        assertTrue(upgrader.getHosts(DataStoreCoordinator.SOLVELOR_UPGRADE_CONNECTION_LIST).contains(upgrader.getHost()));
        upgrader.upgradeFinished();
        assertFalse(upgrader.isBeingUpgraded());
        assertTrue(upgrader.getHosts(DataStoreCoordinator.SOLVELOR_UPGRADE_CONNECTION_LIST).isEmpty());
    }

    @Test
    public void aLockLeftBehindKeepsNewCoordinatorsOutUntilRemoved() throws Exception {
        // Closing without upgradeFinished leaves the lock behind.
        DataStoreCoordinator.coordinatorWithConnectionFile(db.file, "UPGRADE").close();
        DataStoreCoordinator next = coordinator();
        try {
            next.getContext();
            fail();
        } catch (DatabaseIsUpgradingException e) {
            assertNotSame(next, coordinator());
        }
        DataStoreCoordinator cleaner = coordinator();
        // Removing the named lock alone still leaves isBeingUpgraded true. SOLVELOR_UPGRADE_FLAG
        // must also be removed before a context can open.
        cleaner.removeUpgradeLock("UPGRADE");
        assertTrue(cleaner.isBeingUpgraded());
        cleaner.removeUpgradeLock("SOLVELOR_UPGRADE_FLAG");
        assertFalse(cleaner.isBeingUpgraded());
        assertFalse(cleaner.getContext().isClosed());
    }
}
