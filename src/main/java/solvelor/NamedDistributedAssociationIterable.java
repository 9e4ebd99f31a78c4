/*
 * Gives, for each name in the collection, the Iterable that func returns for that name. No lookup
 * happens until the iterator reaches a name.
 */
package solvelor;

import java.util.Collection;
import java.util.Iterator;

/**
 * For each name, the objects with that name, looked up when reached.
 */
public class NamedDistributedAssociationIterable<T> implements Iterable<Iterable<T>> {

    private final Collection<String> names;
    private final NamedDistributedAssociationFunc<T> func;

    public NamedDistributedAssociationIterable(Collection<String> names, NamedDistributedAssociationFunc<T> func) {
        this.names = names;
        this.func = func;
    }

    @Override
    public Iterator<Iterable<T>> iterator() {
        // Each iterator call starts again from the first name and follows the collection's own
        // iteration order, calling func once for each name it reaches.
        return new NamedAssociationIterator<Iterable<T>>(names.iterator(), new NamedAssociationGetter<Iterable<T>>() {
            @Override
            public Iterable<T> get(String name) {
                return func.get(name);
            }
        });
    }
}
