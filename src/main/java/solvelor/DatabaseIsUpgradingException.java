package solvelor;

/**
 * Exception thrown when a datastore is upgrading.
 */
public class DatabaseIsUpgradingException extends SolvelorException {
    /**
     * Thrown when a first context finds the upgrade flag; the coordinator is already closed.
     */
    public DatabaseIsUpgradingException() {
        super("Database is currently upgrading! Please wait for the upgrade to complete");
    }
}
