package solvelor;

import com.objy.db.app.Session;
import com.objy.db.app.ooAPObj;
import com.objy.db.app.ooFDObj;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

/**
 * A thread's access to an Solvelor datastore through one Session. Transactions nest: only the
 * outermost begin and commit reach the session. Obtain one from {@link Solvelor#connect(String)} or
 * {@link DataStoreCoordinator#getContext()}; it must be closed.
 */
public class DataContext {

    private static final String CENTRAL_PARTITION_KEY = "SOLVELOR_CENTRAL_PARTITION";

    /**
     * Entities find their context through their session with this map, so every session in use
     * must be registered by setSession.
     */
    private static final Map<Session, DataContext> contexts = new ConcurrentHashMap<>();
    private static final ThreadLocal<DataContext> currentContext = new ThreadLocal<>();

    private final DataStoreCoordinator coordinator;
    /**
     * The creating thread. requestClose never closes the context of the thread that made it.
     */
    private final Thread thread = Thread.currentThread();
    private Session session;
    /**
     * Counts nested begins. Only the step from 0 to 1 begins the session, and only the step from 1
     * to 0 commits or aborts it.
     */
    private int transactionDepth = 0;
    private boolean closed = false;
    private boolean closeRequested = false;
    private User authenticatedUser;

    private DataContext(Session session, DataStoreCoordinator coordinator) {
        this.coordinator = coordinator;
        setSession(session);
    }

    static DataContext getContextForLicensedDB(Session session, DataStoreCoordinator coordinator, boolean doCheckOnline) {
        return new DataContext(session, coordinator);
    }

    /**
     * No license is checked here; licenseDatabase verifies the license itself.
     */
    static DataContext getContextForUnlicensedDB(Session session, DataStoreCoordinator coordinator, boolean doCheckOnline,
            String institution, String lab, String licenseText) {
        return getContextForLicensedDB(session, coordinator, doCheckOnline);
    }

    /**
     * The context that the calling thread made, began a transaction with, or got from its
     * coordinator last.
     */
    public static DataContext currentContextForThread() {
        return currentContext.get();
    }

    static DataContext getContextForSession(Session session) {
        return contexts.get(session);
    }

    public Session getSession() {
        return session;
    }

    /**
     * Binds this context to session and makes it the calling thread's current context.
     */
    void setSession(Session session) {
        // Unregister the old session so it no longer resolves to this context.
        if (this.session != null) {
            contexts.remove(this.session);
        }
        this.session = session;
        contexts.put(session, this);
        join();
    }

    /**
     * Joins this context's session and makes it the calling thread's current context.
     */
    void join() {
        session.join();
        currentContext.set(this);
    }

    public synchronized void beginTransaction() {
        if (transactionDepth == 0) {
            session.begin();
        }
        transactionDepth++;
        // Every begin, nested or not, rejoins the session and makes this the calling thread's
        // current context.
        join();
    }

    public synchronized void beginWriteTransaction() {
        beginTransaction();
        upgradeToReadWrite();
    }

    public synchronized void upgradeToReadWrite() {
        // Also called inside an already open read transaction, as Preferences does when it first
        // creates its object.
        session.setOpenMode(2);
    }

    public synchronized void commitTransaction() {
        // Each commit must match one begin. The session commits only when the depth returns to
        // zero.
        if (--transactionDepth == 0) {
            session.commit();
            // A close requested while a transaction was open runs here, after the outermost
            // commit.
            closeIfRequested();
        }
    }

    public synchronized void abortTransaction() {
        // An inner abort only lowers the depth. Its work stays in the session and is committed if
        // the outermost level commits.
        if (--transactionDepth == 0) {
            session.abort();
            closeIfRequested();
        }
    }

    private void closeIfRequested() {
        if (closeRequested) {
            close();
        }
    }

    public ooFDObj getFD() {
        return session.getFD();
    }

    /**
     * The federation's boot partition.
     */
    public ooAPObj getAP() {
        return getFD().getBootAP();
    }

    /**
     * The partition named by the federation preferences, or null when none is set.
     */
    public ooAPObj getCentralPartition() {
        // Preferences access runs in its own nested transaction, so this works with or without an
        // open transaction.
        String name = Preferences.federatedDatabasePreferences(this).getStringForKey(CENTRAL_PARTITION_KEY);
        if (name == null) {
            // Logged once per coordinator, not on every lookup.
            if (!coordinator.missingCentralPartitionErrorDisplayed()) {
                Solvelor.getLogger().error("No central partition is set for this database");
                coordinator.setMissingCentralPartitionErrorDisplayed(true);
            }
            return null;
        }
        return getFD().lookupAP(name);
    }

    public void setCentralPartition(String name) {
        setCentralPartition(getFD().lookupAP(name), name);
    }

    public void setCentralPartition(long number) {
        setCentralPartition(getFD().lookupAP(number), Long.toString(number));
    }

    /**
     * Stores the partition's own name even when it was looked up by number, because
     * getCentralPartition looks it up by name.
     */
    private void setCentralPartition(ooAPObj partition, String requested) {
        if (partition == null) {
            throw new SolvelorException("No partition " + requested + " in this database");
        }
        Preferences.federatedDatabasePreferences(this).setStringForKey(CENTRAL_PARTITION_KEY, partition.getName());
    }

    /**
     * Key identifier given to databases that are made from now on.
     */
    public void setDefaultEncryptionKey(String keyID) {
        Preferences.federatedDatabasePreferences(this).setStringForKey(EncryptionKeyUtilities.DefaultEncryptionKey, keyID);
    }

    /**
     * Terminates the session and wakes the threads that wait for this context to close.
     */
    public synchronized void close() {
        // A second close does nothing.
        if (closed) {
            return;
        }
        session.terminate();
        contexts.remove(session);
        closed = true;
        // Threads waiting on this context wake only after closed is set.
        notifyAll();
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Closes a context of another thread now when no transaction is open, otherwise when the
     * outermost transaction ends. The calling thread's own context stays open: the caller closes it.
     */
    public synchronized void requestClose() {
        if (thread == Thread.currentThread()) {
            return;
        }
        if (transactionDepth == 0) {
            close();
        } else {
            closeRequested = true;
        }
    }

    /**
     * Scans every user. The first one with a matching username and password becomes the
     * authenticated user. On failure the previous one is kept.
     */
    public boolean authenticateUser(String username, String password) {
        Iterator<User> users = getUsersIterator();
        while (users.hasNext()) {
            User user = users.next();
            if (user.getUsername().equals(username) && user.hasPassword(password)) {
                authenticatedUser = user;
                return true;
            }
        }
        return false;
    }

    public User currentAuthenticatedUser() {
        return authenticatedUser;
    }

    public Iterator<User> getUsersIterator() {
        return new DatabaseUtilities(this).getUsersAndGroupsContainer().scan(User.class.getName(), null);
    }

    /**
     * Runs in its own write transaction, nested in any that is already open.
     */
    public User addUser(final String username, final String password) {
        return EntityBase.transactionWrappedReturn(session, new Callable<User>() {
            @Override
            public User call() {
                return new User(new DatabaseUtilities(DataContext.this).getUsersAndGroupsContainer(), username, password);
            }
        }, true);
    }

    public Source insertSource(final String label) {
        return EntityBase.transactionWrappedReturn(session, new Callable<Source>() {
            @Override
            public Source call() {
                // The owner is null on a context where no one has authenticated.
                return new Source(new DatabaseUtilities(DataContext.this).getSourcesContainer(), currentAuthenticatedUser(), label);
            }
        }, true);
    }

    public Experiment insertExperiment(final String purpose, final DateTime start) {
        return EntityBase.transactionWrappedReturn(session, new Callable<Experiment>() {
            @Override
            public Experiment call() {
                return new Experiment(new DatabaseUtilities(DataContext.this).getProjectsContainer(), currentAuthenticatedUser(), purpose, start);
            }
        }, true);
    }
}
