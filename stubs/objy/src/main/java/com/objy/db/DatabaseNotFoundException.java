/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): a boot file is missing. */
package com.objy.db;

/** Checked error: the boot file does not exist. */
public class DatabaseNotFoundException extends Exception {
    public DatabaseNotFoundException(String message) {
        super(message);
    }
}
