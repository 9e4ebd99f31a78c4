/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): unchecked database error. */
package com.objy.db;

/** Unchecked error raised by the in-memory stand-in. */
public class ObjyRuntimeException extends RuntimeException {
    public ObjyRuntimeException(String message) {
        super(message);
    }

    public ObjyRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
