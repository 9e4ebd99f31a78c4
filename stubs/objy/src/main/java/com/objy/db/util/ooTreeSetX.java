/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): persistent ordered set. */
package com.objy.db.util;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ooObj;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/** A persistent Set of ooObj elements, ordered by their creation sequence number. */
public class ooTreeSetX<E> extends ooObj implements Set<E> {
    private static final Field SEQUENCE = sequenceField();

    private final TreeSet<E> set = new TreeSet<E>(new Comparator<Object>() {
        @Override
        public int compare(Object a, Object b) {
            long x = sequenceOf(a);
            long y = sequenceOf(b);
            return x < y ? -1 : (x == y ? 0 : 1);
        }
    });

    public ooTreeSetX() {
    }

    private static Field sequenceField() {
        try {
            Field f = ooObj.class.getDeclaredField("sequence");
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static long sequenceOf(Object o) {
        try {
            return SEQUENCE.getLong(o);
        } catch (IllegalAccessException e) {
            throw new ObjyRuntimeException("cannot read the sequence number of " + o, e);
        }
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
