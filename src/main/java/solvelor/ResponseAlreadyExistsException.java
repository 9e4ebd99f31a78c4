package solvelor;

/**
 * Thrown when an Epoch already has a Response for the device.
 */
public class ResponseAlreadyExistsException extends SolvelorException {
    /**
     * Thrown by a second insertResponse for the same device; the first Response stays.
     */
    public ResponseAlreadyExistsException(String message) {
        super(message);
    }
}
