/*
 * Finds or creates the Objectivity databases and named containers that hold projects, sources, and
 * users and groups. Each no-argument getter begins a DataContext transaction, calls getDB or
 * getContainer, and commits. On any exception it aborts and rethrows a SolvelorException that
 * carries only the message. When getDB has to create a database, newDB attaches an encryption key
 * identifier through EncryptionKeyUtilities, and a null key takes the federation's default key.
 * getProjectsContainer and getSourcesContainer fetch their database in one committed transaction
 * and the container in a second, while getUsersAndGroupsContainer does both in one.
 */
package solvelor;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ooAPObj;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooDBObj;
import com.objy.db.app.ooFDObj;
import com.objy.db.app.ooObj;

/**
 * Utilities for database and container creation.
 * 
 */
class DatabaseUtilities {
    
    private static final String UserAndGroupsDatabaseName = "OVDBUsersAndGroups";
    private static final String ProjectsDatabaseName = "OVProjects";
    private static final String SourcesDatabaseName = "OVProjects";
    private static final String ProjectsContainerName = "OVProjectsContainer";
    private static final String SourcesContainerName = "OVSourcesContainer";
    private static final String usersContainerName = "OVUsersContainerName";

    /**
     * Supplies the federation, session, partitions and transaction control that every method here
     * relies on.
     */
    private DataContext context;

    DatabaseUtilities(DataContext context) {
        this.context = context;
    }
    
    /**
     * Expects the caller's transaction to be open. keyID is used only if the database has to be
     * created.
     */
    ooDBObj getProjectsDB(String keyID){
        return this.getDB(DatabaseUtilities.ProjectsDatabaseName, keyID);
    }

    ooDBObj getProjectsDB() {
        ooDBObj db = null;
        
        this.context.beginTransaction();
        try {
            // With a null key, a newly created database gets the federation's default encryption
            // key.
            db = this.getProjectsDB(null);
            this.context.commitTransaction();

        } catch (Exception e) {
            this.context.abortTransaction();
            throw new SolvelorException("Could not get projects database. " + e.getMessage());
        }
        return db;
    }
    
    ooDBObj getSourcesDB(){
        ooDBObj db = null;

        this.context.beginTransaction();
        try {
            // This looks up the same name as getProjectsDB, so both methods return the same
            // database.
            db = this.getDB(DatabaseUtilities.ProjectsDatabaseName, null);
            this.context.commitTransaction();

        } catch (Exception e) {
            this.context.abortTransaction();
            throw new SolvelorException("Could not get sources database. " + e.getMessage());
        }
        return db;
    }

    ooContObj getProjectsContainer() {


        // Runs in its own transaction, which is committed before the container transaction below
        // begins, so a failure here aborts only that first transaction.
        ooDBObj db = this.getProjectsDB();

        ooContObj projectsContainer;
        this.context.beginTransaction();
        try {
            // Both getContainer overloads match this call. The ooDBObj one is chosen because db is
            // declared as ooDBObj.
            projectsContainer = this.getContainer(db, ProjectsContainerName);
            this.context.commitTransaction();

        } catch (Exception e) {
            this.context.abortTransaction();
            throw new SolvelorException("Could not get projects container. " + e.getMessage());
        }
        return projectsContainer;
    }

    ooContObj getSourcesContainer() {
        ooDBObj db = this.getSourcesDB();

        ooContObj sourcesContainer;
        this.context.beginTransaction();
        try {
            sourcesContainer = this.getContainer(db, SourcesContainerName);
            this.context.commitTransaction();

        } catch (Exception e) {
            this.context.abortTransaction();
            throw new SolvelorException("Could not get sources container. " + e.getMessage());
        }
        return sourcesContainer;
    }

    /**
     * Needs a transaction opened by the caller. Each call rewrites the default database's key
     * identifier from the federation preference, and it throws SolvelorException when the
     * federation has no preferences.
     */
    synchronized ooDBObj getDefaultDB() {
        ooFDObj fd = this.context.getFD();
        ooDBObj db = fd.getDefaultDB();
        EncryptionKeyUtilities.setDefaultEncryptionKey(db, null);
        return db;
    }

    /**
     * Unlike getProjectsDB(), this opens no transaction itself, so the caller must already hold
     * one that can be upgraded.
     */
    ooDBObj getUsersAndGroupsDB(){
        return this.getDB(UserAndGroupsDatabaseName, null);
    }
    
    ooContObj getUsersAndGroupsContainer(){
        ooContObj usersContainer;
        this.context.beginTransaction();
        try {
            // Database and container are fetched in one transaction, so a failure in either step
            // aborts both.
            ooDBObj db = this.getUsersAndGroupsDB();
            usersContainer = this.getContainer(db, DatabaseUtilities.usersContainerName);
            this.context.commitTransaction();

        } catch (Exception e) {
            this.context.abortTransaction();
            throw new SolvelorException("Could not get users container. " + e.getMessage());
        }
        return usersContainer;
    }

    /**
     * Requires an open transaction that can be upgraded to read-write. The database is created
     * only when the federation lacks it. An ObjyRuntimeException during creation is logged at
     * debug and swallowed, so the lookup below decides the result. Any other failure becomes an
     * SolvelorException carrying only the message, not the cause.
     */
    synchronized ooDBObj getDB(String name, String key) {
        ooDBObj db = null;

        try {
            this.context.upgradeToReadWrite();
            
            ooFDObj fd = this.context.getFD();
            if (!fd.hasDB(name)) {
                try {
                    db = this.newDB(name,key);
                    ooAPObj ap = this.context.getAP();
                    // The image weight is set only when the current partition is the central
                    // partition.
                    if (ap.equals(this.context.getCentralPartition()))
                        db.setImageWeight(ap, 16383);
                } catch (ObjyRuntimeException e) {
                    Solvelor.getLogger().debug("Getting db '" + name + "': " + e.getMessage());
                }
            }
            // Always look the database up again in the federation
            db = fd.lookupDB(name);
        
        } catch (Exception e) {
            throw new SolvelorException(e.getMessage());
        }
        return db;
    }

    /**
     * Looks up a named container and, if the name is unknown, creates one, clusters it into db and
     * names it. The "not found" case is recognised only by this message text. Any other lookup
     * error is rethrown as SolvelorException. A name bound to a non-container object fails at the
     * cast.
     */
    ooContObj getContainer(ooObj db, String name) {
        ooContObj c = null;
        try {
            c = (ooContObj) db.lookupObj(name);

        } catch (ObjyRuntimeException e) {
            if (e.getMessage().contains("scope name not found")) {
                // Creating the container needs write access, so the transaction is upgraded only
                // on this path, and a container that is found leaves the mode unchanged.
                this.context.upgradeToReadWrite();
                c = new ooContObj();
                db.cluster(c);
                db.nameObj(c, name);
            } else {
                throw new SolvelorException(e.getLocalizedMessage(),e.getCause());
            }
        }
        return c;
    }

    /**
     * Same logic as the ooObj overload. This one is picked whenever the argument's static type is
     * ooDBObj.
     */
    ooContObj getContainer(ooDBObj db, String name) {
        ooContObj c = null;
        try {
            c = (ooContObj) db.lookupObj(name);

        } catch (ObjyRuntimeException e) {
            if (e.getMessage().contains("scope name not found")) {
                this.context.upgradeToReadWrite();
                c = new ooContObj();
                db.cluster(c);
                db.nameObj(c, name);
            } else {
                throw new SolvelorException(e.getLocalizedMessage(),e.getCause());
            }
        }

        return c;
    }

    /**
     * Has no DataContext, so it never upgrades the transaction. The caller's transaction must
     * already allow writes if the container may need to be created.
     */
    static ooContObj getContainerStatic(ooObj db, String name) {
        ooContObj c = null;
        try {
            c = (ooContObj) db.lookupObj(name);
        } catch (ObjyRuntimeException e) {
            if (e.getMessage().contains("scope name not found")) {
                c = new ooContObj();
                db.cluster(c);
                db.nameObj(c, name);
            } else {
                throw new SolvelorException(e.getLocalizedMessage(),e.getCause());
            }
        }
        return c;
    }
    
    synchronized ooDBObj newDB(String dbName) {
        return this.newDB(dbName, null);
    } 
    
    /**
     * Creates the database without checking whether the name already exists, then writes its key
     * identifier. The existence check is done in getDB.
     */
    synchronized ooDBObj newDB(String dbName, String keyID){
        ooDBObj db = this.context.getFD().newDB(dbName);
        EncryptionKeyUtilities.setDefaultEncryptionKey(db, keyID);
        return db;
    }

    /**
     * Reads the federation through the session and opens no transaction of its own.
     */
    boolean hasProjectsDB() {
        return this.context.getSession().getFD().hasDB(ProjectsDatabaseName);
    }
}
