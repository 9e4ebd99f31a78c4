package solvelor;

import org.junit.rules.TemporaryFolder;

import solvelor.database.DatabaseManager;

/**
 * Test rule: a new local database in a temporary folder; its coordinator is closed afterwards.
 */
public class LocalDatabase extends TemporaryFolder {

    /**
     * Boot file path returned by createLocalDatabase; null until before() runs.
     */
    String file;

    @Override
    protected void before() throws Throwable {
        super.before();
        file = DatabaseManager.createLocalDatabase("test", getRoot().getPath(), "localhost", 0);
    }

    @Override
    protected void after() {
        try {
            // If the test deleted the database, closing throws and is ignored.
            DataStoreCoordinator.coordinatorWithConnectionFile(file).close();
        } catch (Exception e) {
            // the test deleted the database
        }
        super.after();
    }

    /**
     * A context authenticated as a new user whose password is the name followed by "-password".
     */
    DataContext user(String username) {
        Solvelor.connect(file).addUser(username, username + "-password");
        // The user is added over an unauthenticated connection, then a second connection
        // authenticates as that user.
        return Solvelor.connect(file, username, username + "-password");
    }
}
