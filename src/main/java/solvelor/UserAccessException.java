package solvelor;

/**
 * Thrown when the authenticated user may not read or write an object.
 */
public class UserAccessException extends SolvelorException {
    /**
     * One type covers both read and write refusals.
     */
    public UserAccessException(String message) {
        super(message);
    }
}
