/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): to-many relationship field. */
package com.objy.db.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The value of a to-many relationship field: related objects in the order they were added. */
public class ToManyRelationship {
    private final Object owner;
    private final Relationship descriptor;
    private final List<Object> items = new ArrayList<Object>();

    ToManyRelationship(Object owner, Relationship descriptor) {
        this.owner = owner;
        this.descriptor = descriptor;
    }

    /** Adds obj (once) and adds this owner on the inverse side. */
    public void add(Object obj) {
        if (setRaw(obj, true)) {
            descriptor.updateInverse(owner, obj, true);
        }
    }

    /** Iterates over a snapshot of the related objects. */
    public synchronized Iterator<Object> scan() {
        return new ArrayList<Object>(items).iterator();
    }

    /** Inverse-side update: adds or removes obj (by identity); true when something changed. */
    synchronized boolean setRaw(Object obj, boolean add) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == obj) {
                if (!add) {
                    items.remove(i);
                }
                return !add;
            }
        }
        if (add && obj != null) {
            items.add(obj);
            return true;
        }
        return false;
    }
}
