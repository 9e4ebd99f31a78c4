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
 * class name and a simple predicate ({@code field == "value"} terms joined by {@code &&}).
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
        List<String[]> terms = parse(predicate);
        List<ooObj> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<ooObj>(objects.values());
        }
        List<Object> result = new ArrayList<Object>();
        for (ooObj o : snapshot) {
            if (isA(o, className) && matches(o, terms)) {
                result.add(o);
            }
        }
        return (Iterator<T>) result.iterator();
    }

    /** Deletes the container and removes it from its database. */
    @Override
    public void delete() {
        super.delete();
        ooDBObj db = database;
        if (db != null) {
            db.removeContainer(this);
        }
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

    private static boolean matches(Object o, List<String[]> terms) {
        for (String[] term : terms) {
            if (!String.valueOf(readField(o, term[0])).equals(term[1])) {
                return false;
            }
        }
        return true;
    }

    /** Splits a predicate into {field, value} pairs; null or blank gives none. */
    private static List<String[]> parse(String predicate) {
        List<String[]> terms = new ArrayList<String[]>();
        if (predicate == null || predicate.trim().isEmpty()) {
            return terms;
        }
        Matcher m = TERM.matcher(predicate);
        int pos = 0;
        while (true) {
            m.region(pos, predicate.length());
            if (!m.lookingAt()) {
                throw new ObjyRuntimeException("malformed predicate: " + predicate);
            }
            terms.add(new String[] {m.group(1), m.group(2)});
            pos = m.end();
            if (pos == predicate.length()) {
                return terms;
            }
            if (!predicate.startsWith("&&", pos)) {
                throw new ObjyRuntimeException("malformed predicate: " + predicate);
            }
            pos += 2;
        }
    }
}
