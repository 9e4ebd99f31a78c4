package solvelor;

/**
 * Thrown when a user name and password do not match a user of the database.
 */
public class UserAuthenticationException extends SolvelorException {
    /**
     * A failed connect throws this; ConnectTest shows the earlier context on that file is closed
     * as well.
     */
    public UserAuthenticationException(String message) {
        super(message);
    }
}
