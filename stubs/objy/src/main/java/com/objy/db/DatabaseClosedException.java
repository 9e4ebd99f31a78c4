/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): a closed connection was used. */
package com.objy.db;

/** Thrown when a connection that is already closed is closed again. */
public class DatabaseClosedException extends ObjyRuntimeException {
    public DatabaseClosedException(String message) {
        super(message);
    }
}
