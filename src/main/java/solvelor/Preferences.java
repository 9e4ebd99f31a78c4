/*
 * Keeps one string map per federation in an object named in the default database.
 * federatedDatabasePreferences returns that object, creating it on first use. Each getter and
 * setter then runs in its own nested transaction.
 */
package solvelor;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ooDBObj;
import com.objy.db.app.ooObj;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * String preferences of a federated database, named in its default database. Each access runs in
 * its own (nested) transaction.
 */
public class Preferences extends ooObj {

    private static final String FEDERATED_DATABASE_PREFERENCES_NAME = "SOLVELOR_FEDERATED_DATABASE_PREFERENCES";

    private Map<String, String> values = new HashMap<>();

    /**
     * The federation's preferences, made on first use.
     */
    static Preferences federatedDatabasePreferences(final DataContext ctx) {
        // Starts as a read transaction and upgrades it only when the object has to be created.
        return EntityBase.transactionWrappedReturn(ctx.getSession(), new Callable<Preferences>() {
            @Override
            public Preferences call() {
                ooDBObj db = ctx.getFD().getDefaultDB();
                // Absence shows up as a thrown lookup exception inside
                // hasFederatedDatabasePreferences, so the object is looked up a second time here
                // when it exists.
                if (hasFederatedDatabasePreferences(ctx)) {
                    return (Preferences) db.lookupObj(FEDERATED_DATABASE_PREFERENCES_NAME);
                }
                // Creating and naming the object is a write, so the open transaction switches to
                // read-write first.
                ctx.upgradeToReadWrite();
                Preferences p = new Preferences();
                db.cluster(p);
                // The name is what later calls find, so every context of the federation shares
                // this single object.
                db.nameObj(p, FEDERATED_DATABASE_PREFERENCES_NAME);
                return p;
            }
        }, false);
    }

    static boolean hasFederatedDatabasePreferences(DataContext ctx) {
        try {
            ctx.getFD().getDefaultDB().lookupObj(FEDERATED_DATABASE_PREFERENCES_NAME);
            return true;
        } catch (ObjyRuntimeException e) {
            return false;
        }
    }

    public String getStringForKey(final String key) {
        return EntityBase.transactionWrappedReturn(getSession(), new Callable<String>() {
            @Override
            public String call() {
                fetch();
                // Returns null both for a missing key and for a key stored with a null value;
                // getCentralPartition treats either as unset.
                return values.get(key);
            }
        }, false);
    }

    public void setStringForKey(final String key, final String value) {
        EntityBase.transactionWrappedReturn(getSession(), new Callable<Void>() {
            @Override
            public Void call() {
                // markModified comes before the change to the map so that the change is stored;
                // the same holds in deleteValueForKey.
                markModified();
                values.put(key, value);
                return null;
            }
        }, true);
    }

    public void deleteValueForKey(final String key) {
        EntityBase.transactionWrappedReturn(getSession(), new Callable<Void>() {
            @Override
            public Void call() {
                markModified();
                // Removing a key that is not there leaves the map unchanged.
                values.remove(key);
                return null;
            }
        }, true);
    }
}
