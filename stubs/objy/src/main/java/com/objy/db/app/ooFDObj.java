/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): a federation. */
package com.objy.db.app;

import com.objy.db.ObjectNotFoundException;
import com.objy.db.ObjyRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A federation: named databases (one called {@code default}) and a single boot partition. */
public class ooFDObj {
    private final ooAPObj bootAP;
    private final Map<String, ooDBObj> databases = new LinkedHashMap<String, ooDBObj>();
    private final ooDBObj defaultDB;
    /** The connection that last opened this federation; its schema rule applies. */
    volatile Connection connection;

    ooFDObj(String partitionName, long number) {
        bootAP = new ooAPObj(partitionName, number);
        defaultDB = newDB("default");
    }

    public ooDBObj getDefaultDB() {
        return defaultDB;
    }

    public synchronized boolean hasDB(String name) {
        return databases.containsKey(name);
    }

    public synchronized ooDBObj newDB(String name) {
        if (databases.containsKey(name)) {
            throw new ObjyRuntimeException("database " + name + " already exists");
        }
        ooDBObj db = new ooDBObj(this, name);
        databases.put(name, db);
        return db;
    }

    public synchronized ooDBObj lookupDB(String name) {
        ooDBObj db = databases.get(name);
        if (db == null) {
            throw new ObjectNotFoundException("database " + name + " not found");
        }
        return db;
    }

    /** A snapshot of the databases, the default database included. */
    public synchronized Iterator<ooDBObj> containedDBs() {
        return new ArrayList<ooDBObj>(databases.values()).iterator();
    }

    public ooAPObj getBootAP() {
        return bootAP;
    }

    public ooAPObj lookupAP(String name) {
        return bootAP.getName().equals(name) ? bootAP : null;
    }

    public ooAPObj lookupAP(long number) {
        return bootAP.getNumber() == number ? bootAP : null;
    }

    /** Applies the schema rule of the connection that last opened this federation. */
    void checkSchema(ooObj obj) {
        Connection c = connection;
        if (c != null) {
            c.checkSchema(obj.getClass().getName());
        }
    }
}
