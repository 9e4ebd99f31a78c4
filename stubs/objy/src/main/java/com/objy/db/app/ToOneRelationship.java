/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): to-one relationship field. */
package com.objy.db.app;

/** The value of a to-one relationship field: holds at most one related object. */
public class ToOneRelationship {
    private final Object owner;
    private final Relationship descriptor;
    private Object target;

    ToOneRelationship(Object owner, Relationship descriptor) {
        this.owner = owner;
        this.descriptor = descriptor;
    }

    public synchronized boolean exists() {
        return target != null;
    }

    public synchronized Object get() {
        return target;
    }

    /** Relates obj (replacing any old object) and sets the inverse side. */
    public void form(Object obj) {
        Object old;
        synchronized (this) {
            old = target;
            if (old == obj) {
                return;
            }
            target = obj;
        }
        descriptor.updateInverse(owner, old, false);
        descriptor.updateInverse(owner, obj, true);
    }

    /** Removes the related object and this owner from the inverse side. */
    public void clear() {
        Object old;
        synchronized (this) {
            old = target;
            target = null;
        }
        descriptor.updateInverse(owner, old, false);
    }

    /** Clears the relationship when it holds obj. */
    public void drop(Object obj) {
        synchronized (this) {
            if (obj == null || target != obj) {
                return;
            }
            target = null;
        }
        descriptor.updateInverse(owner, obj, false);
    }

    /**
     * Inverse-side update: set to obj, or clear when it holds obj. An object replaced by the set
     * loses this owner on its own inverse side (one step, nothing further is called).
     */
    void setRaw(Object obj, boolean add) {
        Object old;
        synchronized (this) {
            old = target;
            if (add) {
                target = obj;
            } else if (target == obj) {
                target = null;
            }
        }
        if (add && old != null && old != obj) {
            descriptor.updateInverse(owner, old, false);
        }
    }
}
