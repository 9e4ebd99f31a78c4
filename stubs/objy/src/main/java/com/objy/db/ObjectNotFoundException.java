/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): a looked-up object is absent. */
package com.objy.db;

/** Thrown when a database, container or other object that was looked up does not exist. */
public class ObjectNotFoundException extends ObjyRuntimeException {
    public ObjectNotFoundException(String message) {
        super(message);
    }
}
