/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): persistent string-keyed map. */
package com.objy.db.util;

import com.objy.db.app.ooObj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A persistent map from string keys to objects, in insertion order. */
public class ooMap extends ooObj {
    private final Map<String, Object> entries = new LinkedHashMap<String, Object>();

    public ooMap() {
    }

    /** Binds key to value, replacing an old value. */
    public synchronized void add(Object value, String key) {
        entries.put(key, value);
    }

    /** The value bound to key, or null. */
    public synchronized Object lookup(String key) {
        return entries.get(key);
    }

    public synchronized boolean isMember(String key) {
        return entries.containsKey(key);
    }

    /** A snapshot of the keys. */
    public synchronized Iterator<String> keys() {
        return new ArrayList<String>(entries.keySet()).iterator();
    }
}
