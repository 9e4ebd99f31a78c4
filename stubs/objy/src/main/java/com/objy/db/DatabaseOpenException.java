/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): a boot file could not be opened. */
package com.objy.db;

/** Checked error: the boot file exists but does not describe a federation. */
public class DatabaseOpenException extends Exception {
    public DatabaseOpenException(String message) {
        super(message);
    }

    public DatabaseOpenException(String message, Throwable cause) {
        super(message, cause);
    }
}
