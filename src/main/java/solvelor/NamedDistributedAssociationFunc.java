package solvelor;

/**
 * Looks up all associated objects with a name.
 */
public interface NamedDistributedAssociationFunc<T> {
    /**
     * Called each time the outer iteration reaches name.
     */
    Iterable<T> get(String name);
}
