/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): persistent set. */
package com.objy.db.util;

import com.objy.db.app.ooObj;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** A persistent Set, in insertion order (nothing reads an order). */
public class ooTreeSetX<E> extends ooObj implements Set<E> {
    /**
     * A LinkedHashSet iterates in insertion order, while the library's ooTreeSetX keeps its
     * elements in sorted order.
     */
    private final Set<E> set = new LinkedHashSet<E>();

    public ooTreeSetX() {
    }

    public int size() {
        return set.size();
    }

    public boolean isEmpty() {
        return set.isEmpty();
    }

    public boolean contains(Object o) {
        return set.contains(o);
    }

    public Iterator<E> iterator() {
        return set.iterator();
    }

    public Object[] toArray() {
        return set.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return set.toArray(a);
    }

    public boolean add(E e) {
        return set.add(e);
    }

    public boolean remove(Object o) {
        return set.remove(o);
    }

    public boolean containsAll(Collection<?> c) {
        return set.containsAll(c);
    }

    public boolean addAll(Collection<? extends E> c) {
        return set.addAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        return set.retainAll(c);
    }

    public boolean removeAll(Collection<?> c) {
        return set.removeAll(c);
    }

    public void clear() {
        set.clear();
    }
}
