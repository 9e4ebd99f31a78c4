package solvelor;

/**
 * Visits the objects that an entity links to: accept() pushes each of them.
 */
public interface SolvelorVisitor {
    /**
     * Called once for each linked object reached by accept().
     */
    void push(Object o);
}
