package solvelor;

/**
 * Thrown when a parameter is added under a key that already holds a value.
 */
public class ExistingParameterException extends SolvelorException {
    public ExistingParameterException(String message, String key) {
        // For example ("Parameter exists", "amplitude") gives the message: Parameter exists
        // "amplitude".
        super(message + " \"" + key + "\"");
    }
}
