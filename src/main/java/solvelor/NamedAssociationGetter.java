package solvelor;

/**
 * Looks up the associated object with a name.
 */
public interface NamedAssociationGetter<T> {
    /**
     * Called once for each name, as the iterator reaches it.
     */
    T get(String name);
}
