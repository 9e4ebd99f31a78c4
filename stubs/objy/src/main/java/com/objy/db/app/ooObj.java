/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): persistent base class. */
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.iapp.IooObj;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base class of persistent objects. A basic object becomes persistent when it is clustered into a
 * container; every object also has its own scope of names. The constructor fills the relationship
 * fields described by the class's private static {@code xxx_Relationship()} methods.
 */
public class ooObj implements IooObj {
    private static final AtomicLong NEXT_SEQUENCE = new AtomicLong();

    /** Creation sequence number (keys the object in its container). */
    final long sequence = NEXT_SEQUENCE.incrementAndGet();
    /** The container holding this basic object, null while transient. */
    volatile ooContObj container;
    private final Map<String, Object> names = new HashMap<String, Object>();
    private volatile boolean dead;

    public ooObj() {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                        || !m.getName().endsWith("_Relationship") || !Relationship.class.isAssignableFrom(m.getReturnType())) {
                    continue;
                }
                try {
                    m.setAccessible(true);
                    Relationship r = (Relationship) m.invoke(null);
                    Field f = c.getDeclaredField(r.name);
                    f.setAccessible(true);
                    f.set(this, r.isToMany() ? new ToManyRelationship(this, r) : new ToOneRelationship(this, r));
                } catch (Exception e) {
                    throw new ObjyRuntimeException("cannot set up relationship " + c.getName() + "." + m.getName(), e);
                }
            }
        }
    }

    /** Makes obj persistent near this object (see the class comments of ooContObj and ooDBObj). */
    public void cluster(Object obj) {
        if (!(obj instanceof ooObj)) {
            throw new ObjyRuntimeException("cannot cluster " + (obj == null ? "null" : obj.getClass().getName()) + ": not an ooObj");
        }
        if (!isPersistent()) {
            throw new ObjyRuntimeException("cannot cluster near a transient " + getClass().getName());
        }
        ooObj o = (ooObj) obj;
        if (o.isPersistent()) {
            return;
        }
        if (o instanceof ooContObj) {
            databaseNear().addContainer((ooContObj) o, 0, null, 0, 0);
        } else {
            containerNear().addObject(o);
        }
    }

    /** Binds name to obj in this object's scope, replacing an old binding. */
    public void nameObj(Object obj, String name) {
        synchronized (names) {
            names.put(name, obj);
        }
    }

    /** Removes every name bound to obj in this object's scope. */
    public void unnameObj(Object obj) {
        synchronized (names) {
            Iterator<Map.Entry<String, Object>> it = names.entrySet().iterator();
            while (it.hasNext()) {
                if (it.next().getValue() == obj) {
                    it.remove();
                }
            }
        }
    }

    public Object lookupObj(String name) {
        synchronized (names) {
            if (!names.containsKey(name)) {
                throw new ObjyRuntimeException("lookupObj: scope name not found: " + name);
            }
            return names.get(name);
        }
    }

    /**
     * The mode is ignored here; Objectivity/DB opens the found object in that mode.
     */
    public Object lookupObj(String name, int mode) {
        return lookupObj(name);
    }

    /**
     * Only checks for deletion here; Objectivity/DB also reads the object's data from the
     * database.
     */
    public void fetch() {
        checkAlive();
    }

    /**
     * Only checks for deletion here; Objectivity/DB also marks the object to be written at commit.
     */
    public void markModified() {
        checkAlive();
    }

    /** Marks the object dead and removes it from its container. */
    public void delete() {
        dead = true;
        ooContObj c = container;
        if (c != null) {
            c.removeObject(this);
        }
    }

    public boolean isDead() {
        return dead;
    }

    /** The calling thread's current session, or null. */
    public Session getSession() {
        return Session.current();
    }

    private void checkAlive() {
        if (dead) {
            throw new ObjyRuntimeException("object of class " + getClass().getName() + " has been deleted");
        }
    }

    boolean isPersistent() {
        return container != null;
    }

    /** The database a container clustered near this object goes into. */
    ooDBObj databaseNear() {
        return container.database;
    }

    /** The container a basic object clustered near this object goes into. */
    ooContObj containerNear() {
        return container;
    }

    /** Reads the field with that name declared anywhere in the object's class hierarchy. */
    static Object readField(Object obj, String fieldName) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new ObjyRuntimeException("cannot read field " + fieldName + " of " + obj.getClass().getName(), e);
            }
        }
        throw new ObjyRuntimeException("no field " + fieldName + " in " + obj.getClass().getName());
    }
}
