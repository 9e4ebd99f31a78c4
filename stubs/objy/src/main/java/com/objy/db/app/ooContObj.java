/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): container. */
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A container: holds basic objects in the order they were clustered into it, and scans them by
 * class name and a simple predicate (one {@code field == "value"} term, or none).
 */
public class ooContObj extends ooObj {
    private static final Pattern TERM = Pattern.compile("\\s*([A-Za-z_$][A-Za-z0-9_$]*)\\s*==\\s*\"([^\"]*)\"\\s*");

    private final Map<Long, ooObj> objects = new LinkedHashMap<Long, ooObj>();
    /** The database holding this container, null while transient. */
    volatile ooDBObj database;
    int number;

    public ooContObj() {
    }

    /** Iterates over a snapshot of the objects of class className (or a subclass) matching predicate. */
    @SuppressWarnings("unchecked")
    public <T> Iterator<T> scan(String className, String predicate) {
        // Only one field == "value" term is understood here; Objectivity/DB's predicate language
        // also has other operators and combinations.
        String[] term = parse(predicate);
        List<ooObj> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<ooObj>(objects.values());
        }
        List<Object> result = new ArrayList<Object>();
        for (ooObj o : snapshot) {
            if (isA(o, className) && (term == null || String.valueOf(readField(o, term[0])).equals(term[1]))) {
                result.add(o);
            }
        }
        return (Iterator<T>) result.iterator();
    }

    synchronized void addObject(ooObj o) {
        database.fd.checkSchema(o);
        o.container = this;
        objects.put(o.sequence, o);
    }

    synchronized void removeObject(ooObj o) {
        if (objects.get(o.sequence) == o) {
            objects.remove(o.sequence);
        }
    }

    @Override
    boolean isPersistent() {
        return database != null;
    }

    @Override
    ooDBObj databaseNear() {
        return database;
    }

    @Override
    ooContObj containerNear() {
        return this;
    }

    private static boolean isA(Object o, String className) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /** Splits a predicate into {field, value}; null or blank gives null. */
    private static String[] parse(String predicate) {
        if (predicate == null || predicate.trim().isEmpty()) {
            return null;
        }
        Matcher m = TERM.matcher(predicate);
        if (!m.matches()) {
            throw new ObjyRuntimeException("malformed predicate: " + predicate);
        }
        return new String[] {m.group(1), m.group(2)};
    }
}
