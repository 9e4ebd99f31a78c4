package solvelor;

/**
 * Base of every exception the Solvelor API throws. Unchecked.
 */
public class SolvelorException extends RuntimeException {
    /**
     * Unchecked, so no caller has to declare it. One catch covers every subclass.
     */
    public SolvelorException(String message) {
        super(message);
    }

    public SolvelorException(String message, Throwable cause) {
        super(message, cause);
    }
}
