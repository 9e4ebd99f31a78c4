/*
 * Records which encryption key a database uses by storing an EncryptionKeyIdentifier object, named
 * "EncryptionKeyIdentifier", in that database's container number 1000. setDefaultEncryptionKey
 * creates that container when it is missing, then builds a new identifier and moves the name onto
 * it. The getters find the container by its number and the identifier by its name, all inside
 * EntityBase.transactionWrappedReturn on the database's session. A null key ID is resolved from
 * the federation's preferences under DefaultEncryptionKey.
 */
package solvelor;

import com.objy.db.ObjectNotFoundException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Session;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooDBObj;

import java.util.concurrent.Callable;

/**
 * Utilities for managing database encryption key identifiers.
 * 
 */
class EncryptionKeyUtilities {
    /**
     * Preference key whose value supplies the key ID when the caller passes none.
     */
    static final String DefaultEncryptionKey = "SOLVELOR_DEFAULT_ENCRYPTION_KEY_ID";
    /**
     * Fixed container number reserved in each database to hold the key identifier.
     */
    static final int UNENCRYPTED_CONTAINER_NUMBER = 1000;
    
    /**
     * Retrieve the encryption key identifier for a database.
     */
    public static String getEncryptionKeyID(final ooDBObj db) {
        return getEncryptionKeyIdentifier(db).getKeyIdentifier();
    }
    
    /**
     * Retrieve the EncryptionKeyIdentifier object corresponding to the key on the named database.
     * @param db Database for encryption key
     * @return EncryptionKeyIdentifier
     */
    public static EncryptionKeyIdentifier getEncryptionKeyIdentifier(final ooDBObj db) {
        return EntityBase.transactionWrappedReturn(db.getSession(), new Callable<EncryptionKeyIdentifier>() {
            @Override
            public EncryptionKeyIdentifier call() {
                // Throws SolvelorException when the database has no container with the reserved
                // number.
                ooContObj c = getUnencryptedContainer(db);
                EncryptionKeyIdentifier keyIdentifier = (EncryptionKeyIdentifier) c.lookupObj("EncryptionKeyIdentifier", 0x0000000a);
                return keyIdentifier;
            }
        }, false);
    }
    
    /**
     * A missing container is turned into an SolvelorException naming the database.
     */
    private static ooContObj getUnencryptedContainer(final ooDBObj db) {
        return EntityBase.transactionWrappedReturn(db.getSession(),
                new Callable<ooContObj>() {
                    @Override
                    public ooContObj call() throws Exception {
                        ooContObj c;
                        try {
                            c = db.lookupContainer(UNENCRYPTED_CONTAINER_NUMBER,
                                    0x0000000a);
                        } catch (ObjectNotFoundException e) {
                            throw new SolvelorException("Database '"
                                    + db.getName()
                                    + "' does not have an "
                                    + "unencrypted container.");
                        }
                        return c;
                    }
                }, false);
    }

    private static boolean hasUnencryptedContainer(final ooDBObj db) {
        return EntityBase.transactionWrappedReturn(db.getSession(),
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        try {
                            // An ObjectNotFoundException counts as absence, so the method logs it
                            // at debug level and returns false.
                            return db.hasContainer(UNENCRYPTED_CONTAINER_NUMBER);
                        } catch (ObjectNotFoundException e) {
                            Solvelor.getLogger().debug(e.getMessage());
                            return false;
                        }
                    }
                }, false);

    }

    private static ooContObj createUnencryptedContainer(ooDBObj db, String keyID){
        db.getSession().setOpenMode(2);
        ooContObj unencryptedContainer =  new ooContObj();
        // Added under the reserved number so that getUnencryptedContainer can find it later by
        // number.
        db.addContainer(unencryptedContainer, UNENCRYPTED_CONTAINER_NUMBER, null, 0, 0);
        return unencryptedContainer;
    }

    private static void createEncryptionKeyIdentifier(Session session, String keyID, ooContObj unencryptedContainer) {
        if (keyID == null) {
            // Without federation preferences there is nowhere to read a default key, so the call
            // fails before anything in the database is changed.
            if (!Preferences.hasFederatedDatabasePreferences(DataContext.getContextForSession(session))) {
                throw new SolvelorException("Database has no default encryption key");
            }
                
            Preferences p = Preferences.federatedDatabasePreferences(DataContext.getContextForSession(session));
            keyID = p.getStringForKey(DefaultEncryptionKey);
        }

        unencryptedContainer.getSession().setOpenMode(2);
        EncryptionKeyIdentifier keyIdentifier = new EncryptionKeyIdentifier(unencryptedContainer, keyID);
        
        try {
            // An earlier identifier is only unnamed, not deleted, so the name can be bound to the
            // new one. When no earlier identifier exists, the lookup error is logged at debug
            // level and ignored.
            EncryptionKeyIdentifier existing = (EncryptionKeyIdentifier) unencryptedContainer.lookupObj("EncryptionKeyIdentifier");
            unencryptedContainer.unnameObj(existing);
        } catch (ObjyRuntimeException e) {
            Solvelor.getLogger().debug(e.getMessage());
        }
        unencryptedContainer.nameObj(keyIdentifier, "EncryptionKeyIdentifier");
    }

    static void setDefaultEncryptionKey(ooDBObj db) {
        setDefaultEncryptionKey(db, null);
    }

    static void setDefaultEncryptionKey(ooDBObj db, String keyID) {
        // The container is created only once per database, while the identifier below is replaced
        // on every call.
        if (!hasUnencryptedContainer(db)) {
            createUnencryptedContainer(db, keyID);
        }

        // The container is looked up again by number rather than reusing the one just created.
        createEncryptionKeyIdentifier(db.getSession(), keyID, getUnencryptedContainer(db));
    }

}
