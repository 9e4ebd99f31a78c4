/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): persistent hash map. */
package com.objy.db.util;

import com.objy.db.app.ooObj;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A persistent Map that delegates to a HashMap. */
public class ooHashMapX<K, V> extends ooObj implements Map<K, V> {
    /**
     * Entries live only in this in-memory HashMap, while the library's ooHashMapX is a persistent
     * map whose contents are stored in the federation.
     */
    private final HashMap<K, V> map = new HashMap<K, V>();

    public ooHashMapX() {
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    public V get(Object key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public V remove(Object key) {
        return map.remove(key);
    }

    public void putAll(Map<? extends K, ? extends V> m) {
        map.putAll(m);
    }

    public void clear() {
        map.clear();
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public Collection<V> values() {
        return map.values();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
