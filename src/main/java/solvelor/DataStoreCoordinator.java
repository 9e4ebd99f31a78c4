/*
 * Keeps one coordinator per canonical bootfile path in a static, lock-guarded map, each owning an
 * Objectivity Connection opened with fixed schema and thread settings. Each thread gets its own
 * DataContext with its own Session, held weakly in sessionMap and reused while it is open. The
 * first licensed context after open or reset rejects the datastore if the upgrade flag preference
 * is set, checks the schema version and registers a "uuid/host" entry in a colon-separated
 * connection list preference. Upgrade mode sets the flag and uses a separate list; upgradeFinished
 * clears both and re-registers. close deregisters this coordinator, asks every context to close,
 * waits for them, closes the connection and drops the map entry.
 */
package solvelor;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.objy.db.DatabaseClosedException;
import com.objy.db.DatabaseNotFoundException;
import com.objy.db.DatabaseOpenException;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;
import com.objy.db.app.ooDBObj;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import solvelor.database.DatabaseManager;
import solvelor.license.LicenseException;
import solvelor.license.LicenseUtilities;
import solvelor.license.LicenseVerificationException;

/**
 * Manages the Objectivity Session and Database Connection for an Solvelor Datastore.
 * <p>
 * A {@link DataStoreCoordinator} object is used to access a collection of related
 * Objectivity databases as represented by a bootfile.
 * Call {@link #close()} on the <code>DataStoreCoordinator</code> to release the
 * Objectivity resources.
 */
public final class DataStoreCoordinator implements IDataStoreCoordinator {
    
    /**
     * The body is empty, so the constructor's call registers nothing.
     */
    private static void registerPackage(Connection connection) {
    }
    
    private Connection connection;
    private String uuid;
    /**
     * Contexts are held weakly, so a context nobody else references can be collected; the next
     * request on that thread then creates a new one.
     */
    private ConcurrentHashMap<Thread, WeakReference<DataContext>> sessionMap;
    
    /**
     * This flag is static and therefore shared by every coordinator; the instance setter and
     * getter read and write the same value.
     */
    private static boolean missingCentralPartitionErrorDisplayed = true;
    
    /**
     * These four strings are keys into the federated database preferences: the upgrade flag, the
     * stored schema version, and the normal and upgrade connection lists.
     */
    private static String UPGRADE_FLAG = "SOLVELOR_UPGRADE_FLAG";
    private static String SOLVELOR_SCHEMA_VERSION = "SOLVELOR_SCHEMA_VERSION";
    public static String SOLVELOR_CONNECTION_LIST = "SOLVELOR_CONNECTION_LIST";
    public static String SOLVELOR_UPGRADE_CONNECTION_LIST = "SOLVELOR_UPGRADE_CONNECTION_LIST";
    
    /**
     * Keys are canonical bootfile paths. The map is accessed only while coordinatorMapLock is
     * held, and closeOpenContexts removes entries by the connection's boot file path.
     */
    private static Map<String, DataStoreCoordinator> coordinatorMap = new HashMap<>();
    private static Lock coordinatorMapLock = new ReentrantLock();
    /**
     * While this is true, the next getContext runs the upgrade-flag check, the schema check and
     * registration. Both closeOpenContexts and upgradeFinished set it back to true.
     */
    private boolean firstContext = true;
    private boolean isRunningUpgrade = false;
    
    /**
     * Create a new DataStoreCoordinator to access to a collection of related
     * Objectivity databases as represented by a bootfile
     *
     * @param connectionFilePath the bootfile URL or file path.
     * @return The DataStoreCoordinator
     */
    public static DataStoreCoordinator coordinatorWithConnectionFile(String connectionFilePath) throws DatabaseOpenException, DatabaseNotFoundException {
        // Canonicalizing lets different spellings of the same bootfile share one coordinator.
        String connectionCanonicalPath = DatabaseManager.getCanonicalConnectionPath(connectionFilePath);
        DataStoreCoordinator result = null;
        coordinatorMapLock.lock();
        try {
            if (coordinatorMap.containsKey(connectionCanonicalPath)) {
                return coordinatorMap.get(connectionCanonicalPath);
            }
            // The connection is opened and configured while the lock is held, so two threads
            // asking for the same path cannot both create a coordinator.
            Connection connection = Connection.open(connectionCanonicalPath, 2);
            connection.getSchemaPolicy().setCreateClassAllowed(false);
            connection.getSchemaPolicy().setChangeClassAllowed(false);
            connection.getSchemaPolicy().setFieldAccessControlEnforced(true);
            connection.setThreadPolicy(0);
            connection.setAMSUsage(1);
            connection.setPermitReadAhead(false);
            
            // This assertion runs only when assertions are enabled.
            assert (connectionCanonicalPath.equals(connection.getBootFilePath()));
            result = new DataStoreCoordinator(connection);
            coordinatorMap.put(connectionCanonicalPath, result);
            return result;
        } finally {
            coordinatorMapLock.unlock();
        }
    }
    
    /**
     * Opens a datastore. When upgrade is "UPGRADE", marks the datastore as being upgraded.
     *
     * @param {String} [connectionFilePath] Filepath for the bootfile to open
     *
     * @param {String} [upgrade] "UPGRADE" to start an upgrade
     *
     * @return The opened or existing DataStoreCoordinator
     */
    public static DataStoreCoordinator coordinatorWithConnectionFile(String connectionFilePath, String upgrade) throws DatabaseOpenException, DatabaseNotFoundException {
        DataStoreCoordinator dsc = coordinatorWithConnectionFile(connectionFilePath);
        // A null upgrade argument throws NullPointerException here.
        if (upgrade.equals("UPGRADE")) {
            // Synchronizing on the coordinator means concurrent upgrade requests set the flag and
            // register in the upgrade list only once.
            synchronized (dsc) {
                if (!dsc.isRunningUpgrade) {
                    // Passing false skips the first-time upgrade-flag and schema checks, which
                    // would otherwise reject this very upgrade.
                    DataContext c = dsc.getContextForLicensedDB(false);
                    c.beginTransaction();
                    try {
                        dsc.setDatabasePreference(UPGRADE_FLAG, "true");
                        dsc.isRunningUpgrade = true;
                        dsc.addToConnectionList(c, SOLVELOR_UPGRADE_CONNECTION_LIST);
                        c.commitTransaction();
                    } catch (Exception e) {
                        // On failure the flag is reset, so a later call can retry the upgrade.
                        c.abortTransaction();
                        dsc.isRunningUpgrade = false;
                        throw new SolvelorException(e.getMessage(), e);
                    }
                    return dsc;
                }
            }
            return dsc;
        }
        return dsc;
    }
    
    private void createAndSetUUID() {
        if (uuid != null) {
            // The constructor calls this once; a second call would replace the identity used in
            // the connection list entries.
            throw new SolvelorException("Should only create UUID for DataStoreCoordinator once!");
        }
        uuid = UUID.randomUUID().toString();
    }
    
    protected String getUUID() {
        return uuid;
    }
    
    protected void checkSchemaVersion(DataContext ctx) {
        String apiSchemaVersion = Solvelor.getSchemaVersion();
        // A missing API schema version is compared as "0". If no version is stored, the current
        // one is written; a mismatch, such as stored "3" against API "4", throws
        // SchemaVersionException.
        if (apiSchemaVersion == null) {
            apiSchemaVersion = "0";
        }
        
        String currentSchemaVersion = Preferences.federatedDatabasePreferences(ctx).getStringForKey(SOLVELOR_SCHEMA_VERSION);
        
        if (currentSchemaVersion == null) {
            Solvelor.getLogger().info("Setting database schema version = " + apiSchemaVersion + " (assuming database schema is up-to-date)");
            currentSchemaVersion = apiSchemaVersion;
            Preferences.federatedDatabasePreferences(ctx).setStringForKey(SOLVELOR_SCHEMA_VERSION, currentSchemaVersion);
        } else if (!currentSchemaVersion.equals(apiSchemaVersion)) {
            throw new SchemaVersionException(currentSchemaVersion, apiSchemaVersion);
        }
    }
    
    DataStoreCoordinator(Connection connection) throws DatabaseOpenException, DatabaseNotFoundException {
        // The session map is created before any context can be requested, because every context
        // lookup reads it.
        setConnection(connection);
        createAndSetUUID();
        setSessionMap(new ConcurrentHashMap<Thread, WeakReference<DataContext>>());
        registerPackage(this.connection);
    }
    
    void setMissingCentralPartitionErrorDisplayed(boolean displayed) {
        missingCentralPartitionErrorDisplayed = displayed;
    }
    
    private synchronized Connection getConnection() {
        return connection;
    }
    
    private synchronized void setConnection(Connection connection) {
        this.connection = connection;
    }
    
    private ConcurrentHashMap<Thread, WeakReference<DataContext>> getSessionMap() {
        return sessionMap;
    }
    
    private void setSessionMap(ConcurrentHashMap<Thread, WeakReference<DataContext>> sessionMap) {
        this.sessionMap = sessionMap;
    }
    
    @Override
    public synchronized DataContext getContext() {
        // Passes firstContext, so only the first call after open or reset runs the startup checks.
        return getContextForLicensedDB(firstContext);
    }
    
    /**
     * Remove the upgrade flag from the federated database preferences.
     *
     * @param {String} [remove] Flag to remove
     */
    public void removeUpgradeLock(String remove) {
        // Any string other than the upgrade flag key is ignored. The context is closed even if
        // removal throws.
        if (remove.equals(UPGRADE_FLAG)) {
            DataContext c = getContextForLicensedDB(false);
            try {
                this.removeDatabasePreference(UPGRADE_FLAG);
            } finally {
                c.close();
            }
        }
    }
    
    /**
     * Reuses this thread's context only if it has not been collected and is not closed, joining it
     * first. Otherwise the method reopens the connection if needed and builds a new context on a
     * new Session.
     */
    private synchronized DataContext getContextForLicensedDB(boolean firstTime) {
        if (getSessionMap().containsKey(Thread.currentThread())) {
            DataContext dc = getSessionMap().get(Thread.currentThread()).get();
            if (dc != null && !dc.isClosed()) {
                dc.join();
                return dc;
            }
        }
        
        Connection conn = getConnection();
        
        if (!conn.isOpen()) {
            conn.setOpenMode(2);
            try {
                conn.reopen();
            } catch (DatabaseOpenException e) {
                throw new SolvelorException(e.getLocalizedMessage());
            } catch (DatabaseNotFoundException e) {
                throw new SolvelorException(e.getLocalizedMessage());
            }
        }
        
        Session session = this.createSession();
        DataContext ctx = DataContext.getContextForLicensedDB(session, this, false);
        getSessionMap().put(Thread.currentThread(), new WeakReference<>(ctx));
        // A coordinator that is itself running an upgrade skips these checks, since the upgrade
        // flag it set would reject it.
        if (firstTime && !isRunningUpgrade) {
            if (isBeingUpgraded(ctx)) {
                ctx.close();
                this.close();
                // Both the context and the whole coordinator are closed before throwing, so a
                // rejected datastore does not keep its connection open.
                throw new DatabaseIsUpgradingException();
            }
            
            try {
                checkSchemaVersion(ctx);
                addToConnectionList(ctx, SOLVELOR_CONNECTION_LIST);
            } catch (SchemaVersionException e) {
                ctx.close();
                this.close();
                throw e;
            }
            catch (Exception e) {
                ctx.close();
                this.close();
                throw new SolvelorException("Error checking schema: " + e.getMessage(), e);
            }
            // This is cleared only after both checks succeed, so a failed first attempt reruns
            // them on the next getContext.
            firstContext = false;
        }
        
        return ctx;
    }
    
    /**
     * Return whether this DataStore is being upgraded.
     *
     * @return True if the DataStore is being upgraded, False otherwise
     */
    public boolean isBeingUpgraded() {
        return isBeingUpgraded(getContextForLicensedDB(false));
    }
    
    private boolean isBeingUpgraded(DataContext ctx) {
        // The ctx argument is not read. The preference is read through the thread's current
        // context, and any stored value, even "false", counts as upgrading.
        String flag = getStringDatabasePreference(UPGRADE_FLAG);
        if (flag == null) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Clears the upgrade flag and the upgrade connection list from the federated database preferences.
     */
    public synchronized void upgradeFinished() {
        // This does nothing unless this coordinator started the upgrade.
        if (isRunningUpgrade) {
            DataContext c = this.getContext();
            c.beginTransaction();
            try {
                this.removeDatabasePreference(SOLVELOR_UPGRADE_CONNECTION_LIST);
                this.removeDatabasePreference(UPGRADE_FLAG);
                isRunningUpgrade = false;
                // Resetting firstContext makes the getContext() after close() rerun the schema
                // check and register in SOLVELOR_CONNECTION_LIST.
                firstContext = true;
                c.commitTransaction();
            } catch (Exception e) {
                c.abortTransaction();
                Solvelor.getLogger().error(e.getMessage(), e);
                throw new SolvelorException(e.getMessage(), e);
            }
            // Closing first makes the following getContext build a fresh context rather than reuse
            // this one, so the first-time checks run against it.
            c.close();
            this.getContext();
        }
    }
    
    /**
     * Adds this DataStoreCoordinator to the list of open connections in the specified connection list.
     *
     * @param {DataContext} [ctx] DataContext for accessing federated database preferences
     *
     * @param {String} [connectionListName] Name of the connection list to add this DataStoreCoordinator
     */
    private void addToConnectionList(DataContext ctx, String connectionListName) throws DatabaseIsUpgradingException {
        // Rebuilds the list by dropping empty entries and any entry carrying this uuid, then puts
        // this coordinator's entry first. For example, "a/h1:b/h2:" with uuid "b" and host "h3"
        // becomes "b/h3:a/h1:". The list is read before the write transaction begins.
        String newPreferenceList = "";
        String[] hosts = Strings.nullToEmpty(getStringDatabasePreference(connectionListName)).split(":");
        
        for (String host : hosts) {
            if (host.isEmpty())
                continue;
            
            String[] uuidAndHost = host.split("/");
            if (!this.getUUID().equals(uuidAndHost[0])) {
                newPreferenceList += (host + ":");
            }
        }
        
        ctx.beginWriteTransaction();
        
        try {
            newPreferenceList = this.getUUID() + "/" + this.getHost() + ":" + newPreferenceList;
            this.setDatabasePreference(connectionListName, newPreferenceList);
            
            ctx.commitTransaction();
        } catch (Exception e) {
            ctx.abortTransaction();
            Solvelor.getLogger().error(e.getMessage());
            throw new SolvelorException(e.getMessage(), e);
        }
    }
    
    protected String getHost() {
        Enumeration<NetworkInterface> netInterfaces = null;
        try {
            netInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            Solvelor.getLogger().error("Error getting hostname: " + e.getLocalizedMessage());
            throw new SolvelorException(e.getLocalizedMessage());
        }
        
        while (netInterfaces.hasMoreElements()) {
            NetworkInterface ni = netInterfaces.nextElement();
            Enumeration<InetAddress> address = ni.getInetAddresses();
            while (address.hasMoreElements()) {
                InetAddress addr = address.nextElement();
                if (!addr.isLoopbackAddress() && !addr.isSiteLocalAddress() && addr.getHostAddress().indexOf(":") <= -1) {
                    return addr.getHostName();
                }
            }
        }
        
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
    
    /**
     * Removes this DataStoreCoordinator from the list of open connections in the specified connection list.
     *
     * @param ctx DataContext for accessing federated database preferences
     *
     * @param connectionListName name of the connection list to remove this DataStoreCoordinator from
     */
    public void removeFromConnectionList(DataContext ctx, String connectionListName) {
        // A missing list means there is nothing to remove, so no transaction is started. For
        // example, "b/h3:a/h1:" with uuid "b" becomes "a/h1:".
        String preferenceList = getStringDatabasePreference(connectionListName);
        if (preferenceList == null) {
            return;
        }
        
        ctx.beginWriteTransaction();
        
        try {
            String[] connectedHosts = preferenceList.split(":");
            String newPreferenceList = "";
            
            for (String host : connectedHosts) {
                String[] uuidAndHost = host.split("/");
                if (!this.getUUID().equals(uuidAndHost[0])) {
                    newPreferenceList += (host + ":");
                }
            }
            
            this.setDatabasePreference(connectionListName, newPreferenceList);
            
            ctx.commitTransaction();
        } catch (Exception e) {
            ctx.abortTransaction();
            Solvelor.getLogger().error(e.getMessage());
            throw new SolvelorException(e.getMessage(), e);
        }
    }
    
    /**
     * Returns the host names of all hosts with open connections to this datastore.
     *
     * @return A set with host names
     */
    public Set<String> getConnectedHosts() {
        return getHosts(SOLVELOR_CONNECTION_LIST);
    }
    
    Set<String> getHosts(String preferenceName) {
        DataContext ctx = getContextForLicensedDB(false);
        // A write transaction wraps the read. The finally block commits it, including on the early
        // empty return.
        ctx.beginWriteTransaction();
        
        try {
            String preferenceList = getStringDatabasePreference(preferenceName);
            if (preferenceList == null || preferenceList.isEmpty()) {
                return new HashSet<>();
            }
            String[] connectedHosts = preferenceList.split(":");
            
            Set<String> hosts = new HashSet<>();
            for (String host : connectedHosts) {
                // Entries without '/' are skipped, and only the host part is kept. Two
                // coordinators on one host, such as "b/h3:a/h3:", therefore collapse to {"h3"}.
                if (host.isEmpty() || !host.contains("/"))
                    continue;
                
                String[] uuidAndHost = host.split("/");
                hosts.add(uuidAndHost[1]);
            }
            return hosts;
        } finally {
            ctx.commitTransaction();
        }
    }
    
    protected synchronized DataContext getContextForUnlicensedDB(String institution, String lab, String licenseText) {
        return getContextForUnlicensedDB(false, institution, lab, licenseText);
    }
    
    /**
     * Unlike the licensed path, this reuses a thread's context whenever it is still referenced,
     * without checking isClosed or joining it.
     */
    protected synchronized DataContext getContextForUnlicensedDB(boolean doCheckOnline, String institution, String lab, String licenseText) {
        
        if (getSessionMap().containsKey(Thread.currentThread())) {
            DataContext dc = getSessionMap().get(Thread.currentThread()).get();
            if (dc != null) {
                return dc;
            }
        }
        
        Session session = this.createSession();
        DataContext ctx = DataContext.getContextForUnlicensedDB(session, this, doCheckOnline, institution, lab, licenseText);
        getSessionMap().put(Thread.currentThread(), new WeakReference<>(ctx));
        
        return ctx;
    }
    
    protected synchronized void resetSessionOnContext(DataContext ctx) {
        // The old session is terminated before a freshly configured one is attached, so the
        // context is never left with two sessions.
        ctx.getSession().terminate();
        ctx.setSession(this.createSession());
    }
    
    /**
     * Every context gets its own Session with the same fixed settings and the encrypted cluster
     * strategy.
     */
    private Session createSession() {
        Session session = new Session();
        session.setRecoveryAutomatic(true);
        session.setSafeIteratorPolicy(true);
        session.setMrowMode(8);
        session.setOpenMode(1);
        session.setWaitOption(1);
        session.setIndexMode(2);
        session.setClusterStrategy(new EncryptedDatabaseClusterStrategy());
        return session;
    }
    
    @Override
    public synchronized void close() {
        // Getting a context here may create one for this thread. Deregistration failures are only
        // logged, so closing always proceeds to closeOpenContexts.
        DataContext ctx = getContextForLicensedDB(false);
        if (this.getUUID() != null) {
            try {
                this.removeFromConnectionList(ctx, SOLVELOR_CONNECTION_LIST);
            } catch (Exception e) {
                // as long as coordinator closes, continue
                Solvelor.getLogger().error("Error removing DataStoreCoordinator from connected host list: " + e.getMessage());
            }
        }
        
        closeOpenContexts();
    }
    
    @Override
    public synchronized void closeOpenContexts() {
        // Closing is requested from each live context first, so their owner threads can finish
        // before the wait below.
        for (WeakReference<DataContext> reference : getSessionMap().values()) {
            DataContext d = reference.get();
            if (d != null) {
                d.requestClose();
            }
        }
        
        // The calling thread's own context is closed directly, so the wait loop below does not
        // wait on a context only this thread could close.
        getContext().close();
        for (WeakReference<DataContext> ref : getOpenContexts(getSessionMap().values())) {
            DataContext c = ref.get();
            // Polls each still-open context once per second. An interrupt stops waiting on that
            // context only and moves to the next.
            while (c != null && !c.isClosed()) {
                try {
                    synchronized (c) {
                        c.wait(1000);
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        
        // Under the map lock, a DatabaseClosedException on close is ignored, and the map entry is
        // still removed so the path can be opened again.
        coordinatorMapLock.lock();
        try {
            if (getConnection() != null) {
                try {
                    getConnection().close();
                } catch (DatabaseClosedException e) {} finally {
                    coordinatorMap.remove(getConnection().getBootFilePath());
                }
            }
        } finally {
            coordinatorMapLock.unlock();
        }
        // The reset makes the next getContext after close rerun the startup checks.
        firstContext = true;
    }
    
    private Iterable<WeakReference<DataContext>> getOpenContexts(Collection<WeakReference<DataContext>> values) {
        // The filter is a lazy view, so liveness is evaluated while the wait loop iterates.
        return Iterables.filter(values, new Predicate<WeakReference<DataContext>>() {
                    @Override
                    public boolean apply(WeakReference<DataContext> ref) {
                        DataContext dataContext = ref.get();
                        return dataContext != null && !dataContext.isClosed();
                    }
                });
    }
    
    @Override
    protected void finalize() throws Throwable {
        // When the coordinator is collected without close, its connection is still closed.
        if (getConnection() != null) {
            getConnection().close();
        }
        super.finalize();
    }
    
    boolean missingCentralPartitionErrorDisplayed() {
        return missingCentralPartitionErrorDisplayed;
    }
    
    /**
     * These preference helpers take no context argument. They go through
     * DataContext.currentContextForThread, so callers obtain a context on this thread first.
     */
    public void setDatabasePreference(String key, String value) {
        getFederatedDatabasePreferences().setStringForKey(key, value);
    }
    
    public String getStringDatabasePreference(String key) {
        return getFederatedDatabasePreferences().getStringForKey(key);
    }
    
    public void removeDatabasePreference(String key) {
        getFederatedDatabasePreferences().deleteValueForKey(key);
    }
    
    private Preferences getFederatedDatabasePreferences() {
        return Preferences.federatedDatabasePreferences(DataContext.currentContextForThread());
    }
    
    @Override
    public synchronized void licenseDatabase(String institution, String group, String licenseText, boolean existingDatabases) {
        // Uses the unlicensed context path, because the database has no license preferences yet.
        // The context is closed in the outer finally.
        DataContext ctx = getContextForUnlicensedDB(false, institution, group, licenseText);
        
        try {
        
        String licenseName = LicenseUtilities.generateLicenseName(institution, group);
        
        try {
            // The default key name comes from institution and group. When existingDatabases is
            // true, the same key name is also applied to every contained database in one
            // transaction, which is aborted on failure.
            ctx.setDefaultEncryptionKey(licenseName);
            if (existingDatabases) {
                ctx.beginTransaction();
                try {
                    Iterator<ooDBObj> iter = ctx.getFD().containedDBs();
                    while (iter.hasNext()) {
                        ooDBObj db = iter.next();
                        EncryptionKeyUtilities.setDefaultEncryptionKey(db, licenseName);
                    }
                    
                    ctx.commitTransaction();
                } catch (Exception e) {
                    ctx.abortTransaction();
                    throw new SolvelorException("Unable to update key ID for all databases", e);
                }
                
            }
            
            try {
                // Verification happens after the encryption keys are changed, and a failure here
                // leaves those keys as set.
                boolean verified = LicenseUtilities.verifyLicense(institution, group, licenseText);
                if (!verified) {
                    throw new LicenseVerificationException("Verification failed.");
                }
            } catch (Exception e) {
                throw new LicenseException(e.getMessage(), e);
            }
            
            // The lab, institution and license text are stored only after verification succeeds.
            setDatabasePreference(LicenseUtilities.SOLVELOR_LAB_NAME_KEY, group);
            setDatabasePreference(LicenseUtilities.SOLVELOR_INSTITUTION_NAME_KEY, institution);
            setDatabasePreference(LicenseUtilities.SOLVELOR_LICENSE_KEY, licenseText);
        } catch (Exception ex) {
            // Any failure above, including a LicenseException, is rethrown as an SolvelorException
            // carrying only the message.
            throw new SolvelorException("Unable to license database: " + ex.getMessage());
        }
        
        } finally {
        	ctx.close();
        }
        
    }
    
    @Override
    public void activate() {
        // Joins the calling thread to the shared connection.
        getConnection().join();
    }
}
