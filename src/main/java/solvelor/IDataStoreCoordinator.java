package solvelor;

/**
 * Access to an Solvelor datastore: contexts, licensing and the connection's lifetime.
 */
public interface IDataStoreCoordinator {
    /**
     * The calling thread's DataContext, made when it has none that is open.
     */
    DataContext getContext();

    /**
     * Closes every context handed out and the connection.
     */
    void close();

    void closeOpenContexts();

    /**
     * Part of every coordinator's contract, alongside context handling.
     */
    void licenseDatabase(String institution, String group, String licenseText, boolean existingDatabases);

    /**
     * Joins the calling thread to this datastore's connection.
     */
    void activate();
}
