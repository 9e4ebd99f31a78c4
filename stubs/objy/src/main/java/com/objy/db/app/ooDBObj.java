/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): database. */
package com.objy.db.app;

import com.objy.db.ObjectNotFoundException;
import com.objy.db.ObjyRuntimeException;

import java.util.TreeMap;

/**
 * A database of a federation: numbered containers, the default one (number 1) made with it.
 * A basic object clustered near a database goes into its default container; a container goes
 * into the database with the next free number.
 */
public class ooDBObj extends ooObj {
    private final String name;
    final ooFDObj fd;
    private final TreeMap<Integer, ooContObj> containers = new TreeMap<Integer, ooContObj>();
    private final ooContObj defaultContainer = new ooContObj();

    ooDBObj(ooFDObj fd, String name) {
        this.fd = fd;
        this.name = name;
        addContainer(defaultContainer, 1, null, 0, 0);
    }

    public String getName() {
        return name;
    }

    public synchronized boolean hasContainer(int number) {
        return containers.containsKey(number);
    }

    /**
     * The mode is ignored here; Objectivity/DB opens the container in that mode.
     */
    public synchronized ooContObj lookupContainer(int number, int mode) {
        ooContObj c = containers.get(number);
        if (c == null) {
            throw new ObjectNotFoundException("container " + number + " not found in database " + name);
        }
        return c;
    }

    /** Adds c with that number (0: the next free one); the name is always null here. */
    public synchronized void addContainer(ooContObj c, int number, String name, int hash, int growth) {
        if (c.isPersistent()) {
            throw new ObjyRuntimeException("container is already persistent");
        }
        int n = number != 0 ? number : (containers.isEmpty() ? 1 : containers.lastKey() + 1);
        if (containers.containsKey(n)) {
            throw new ObjyRuntimeException("container number " + n + " is already used in database " + this.name);
        }
        fd.checkSchema(c);
        c.number = n;
        c.database = this;
        containers.put(n, c);
    }

    public void setImageWeight(ooAPObj ap, int weight) {
    }

    @Override
    boolean isPersistent() {
        return true;
    }

    @Override
    ooDBObj databaseNear() {
        return this;
    }

    @Override
    ooContObj containerNear() {
        return defaultContainer;
    }
}
