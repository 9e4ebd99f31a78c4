package solvelor;

/**
 * Element type of numeric data stored outside the database.
 */
public enum NumericDataType {
    /**
     * Signed and unsigned integers of 8 to 64 bits, and 32- and 64-bit floats.
     */
    INT8, INT16, INT32, INT64, UINT8, UINT16, UINT32, UINT64, FLOAT32, FLOAT64
}
