package solvelor;

/**
 * Numeric samples of a response.
 */
public class NumericData {

    private final double[] data;

    public NumericData(double[] data) {
        // The array is kept by reference, so later writes to it show through.
        this.data = data;
    }
}
