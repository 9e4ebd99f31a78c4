package solvelor;

/**
 * Thrown when the schema version stored in a database differs from the API's schema version.
 */
public class SchemaVersionException extends SolvelorException {
    /**
     * The message names the database version first, then the API version.
     */
    public SchemaVersionException(String databaseVersion, String apiVersion) {
        super("Database schema version " + databaseVersion + " does not match API schema version " + apiVersion);
    }
}
