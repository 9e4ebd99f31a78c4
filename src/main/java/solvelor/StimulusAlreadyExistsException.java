package solvelor;

/**
 * Thrown when an Epoch already has a Stimulus for the device.
 */
public class StimulusAlreadyExistsException extends SolvelorException {
    /**
     * Thrown by a second insertStimulus for the same device; the first Stimulus stays.
     */
    public StimulusAlreadyExistsException(String message) {
        super(message);
    }
}
