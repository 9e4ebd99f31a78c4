package solvelor;

import java.util.Iterator;

/**
 * Iterates the objects with the given names, looking each up when it is reached.
 */
public class NamedAssociationIterator<T> implements Iterator<T> {

    private final Iterator<String> names;
    private final NamedAssociationGetter<T> getter;

    public NamedAssociationIterator(Iterator<String> names, NamedAssociationGetter<T> getter) {
        this.names = names;
        this.getter = getter;
    }

    @Override
    public boolean hasNext() {
        return names.hasNext();
    }

    @Override
    public T next() {
        // Each lookup happens only when next is called. The getter's result is returned as is,
        // even null.
        return getter.get(names.next());
    }
}
