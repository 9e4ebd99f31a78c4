/*
 * Gives every persistent entity a scope to be clustered in, an owner and a random UUID, and routes
 * all its reads and writes through transactionWrappedReturn. That method finds the DataContext
 * that owns the session, opens a nested read or write transaction, runs the work and commits it,
 * or aborts it on failure. Because transactions nest, an accessor called inside another wrapped
 * call only changes the depth counter. The remaining helpers copy relationships and ooMaps into
 * Java collections and write key/value properties into ooMaps.
 */
package solvelor;

import com.objy.db.app.Session;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Base of the persistent Solvelor entities: an owner, a UUID, and helpers that run work inside the
 * current context's (nested) transactions.
 */
public abstract class EntityBase extends ooObj {

    private User owner;
    private String uuid;

    /**
     * Makes the entity persistent near scope.
     */
    protected EntityBase(ooObj scope, User owner) {
        // Clustering with scope makes the new entity persistent next to scope, for example a
        // DerivedResponse next to its Epoch.
        scope.cluster(this);
        this.owner = owner;
        // The random UUID is the identity that getURIString and getSerializedLocation build on.
        this.uuid = UUID.randomUUID().toString();
    }

    /**
     * Runs callable in a transaction of the session's context. On failure the transaction is
     * aborted and the failure rethrown as an SolvelorException.
     */
    static <T> T transactionWrappedReturn(Session session, Callable<T> callable, boolean write) {
        // The session must be registered to a DataContext through setSession, which is how a
        // context is found for an entity's session.
        DataContext context = DataContext.getContextForSession(session);
        if (write) {
            // A write transaction also switches the session to read-write mode, even when it is
            // nested inside a read transaction.
            context.beginWriteTransaction();
        } else {
            context.beginTransaction();
        }
        try {
            T result = callable.call();
            // Only the outermost commit reaches the session. For example, getUuid called inside
            // insertEpoch raises the depth from 1 to 2, and its commit brings it back to 1 without
            // committing.
            context.commitTransaction();
            return result;
        } catch (SolvelorException e) {
            context.abortTransaction();
            throw e;
        } catch (Exception e) {
            context.abortTransaction();
            throw new SolvelorException(e.getMessage(), e);
        }
    }

    protected <T> T transactionWrapped(Callable<T> callable) {
        return transactionWrappedReturn(getSession(), callable, false);
    }

    protected <T> T writeTransactionWrapped(Callable<T> callable) {
        return transactionWrappedReturn(getSession(), callable, true);
    }

    protected void transactionWrapped(Runnable runnable) {
        transactionWrappedReturn(getSession(), callableFor(runnable), false);
    }

    protected void writeTransactionWrapped(Runnable runnable) {
        transactionWrappedReturn(getSession(), callableFor(runnable), true);
    }

    /**
     * Adapts void work to the same path, with null as the result.
     */
    private static Callable<Void> callableFor(final Runnable runnable) {
        return new Callable<Void>() {
            @Override
            public Void call() {
                runnable.run();
                return null;
            }
        };
    }

    public DataContext getContext() {
        return DataContext.getContextForSession(getSession());
    }

    public User getOwner() {
        return transactionWrapped(new Callable<User>() {
            @Override
            public User call() {
                // fetch loads the stored fields before owner is read; the same pattern holds in
                // every getter.
                fetch();
                return owner;
            }
        });
    }

    public String getUuid() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() {
                fetch();
                return uuid;
            }
        });
    }

    public String getURIString() {
        return "ov://" + getUuid();
    }

    public ValidationResult validate() {
        return new ValidationResult();
    }

    public boolean isValid() {
        return validate().isValid();
    }

    @Override
    public String toString() {
        // Ends with a newline, and it reads the UUID in a read transaction each time it runs.
        return getClass().getSimpleName() + " " + getURIString() + "\n";
    }

    public String getSerializedLocation() {
        // An entity of class Foo with UUID u gives "/Foo_u". EpochGroup overrides this to nest its
        // path under its experiment's path.
        return "/" + getClass().getSimpleName() + "_" + getUuid();
    }

    public SerializedObject tohdf5() {
        return new SerializedObject(getSerializedLocation());
    }

    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
    }

    /**
     * Takes a snapshot of the relationship in a HashSet, so later changes to the link do not show
     * in it.
     */
    protected Set<?> setFromToManyRelationship(ToManyRelationship relationship) {
        Set<Object> result = new HashSet<>();
        Iterator<?> i = relationship.scan();
        while (i.hasNext()) {
            result.add(i.next());
        }
        return result;
    }

    protected void writeProperties(Map<String, Object> properties, ToOneRelationship mapRelationship) {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            writeProperty(entry.getKey(), entry.getValue(), mapRelationship);
        }
    }

    /**
     * Stores value under key in the map that mapRelationship leads to, making the map on first write.
     */
    protected void writeProperty(String key, Object value, ToOneRelationship mapRelationship) {
        // The map is made on the first write only, clustered next to this entity and linked by the
        // relationship; later writes add to the same map. Note that ooMap.add takes the value
        // before the key.
        if (!mapRelationship.exists()) {
            ooMap m = new ooMap();
            cluster(m);
            mapRelationship.form(m);
        }
        ((ooMap) mapRelationship.get()).add(value, key);
    }

    /**
     * Copies the ooMap into a HashMap so callers get a plain Java map.
     */
    protected Map<String, Object> mapFromooMap(ooMap m) {
        Map<String, Object> result = new HashMap<>();
        Iterator<String> keys = m.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, m.lookup(key));
        }
        return result;
    }

    protected void addObjectToMap(ooMap m, String key, Object value) {
        // A duplicate key throws before anything is added. writeProperty and
        // addObjectToMapWithoutIntegrity add without this membership check.
        if (m.isMember(key)) {
            throw new SolvelorException("An object already exists with key '" + key + "'");
        }
        m.add(value, key);
    }

    protected void addObjectToMapWithoutIntegrity(final ooMap m, final String key, final Object value) {
        // The add runs in its own write transaction, nested if one is already open.
        writeTransactionWrapped(new Runnable() {
            @Override
            public void run() {
                m.add(value, key);
            }
        });
    }

    protected ooContObj getMapContainer(String name) {
        // The container is looked up by name in this entity's scope through DatabaseUtilities.
        return DatabaseUtilities.getContainerStatic(this, name);
    }
}
