/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): session with transactions. */
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;

/**
 * A session on the connection that the creating thread had joined. Transactions do nothing
 * in memory: nothing is loaded, flushed, locked or undone.
 */
public class Session {
    private static final ThreadLocal<Session> CURRENT = new ThreadLocal<Session>();

    private final Connection connection;

    public Session() {
        connection = Connection.joined();
        if (connection == null) {
            throw new ObjyRuntimeException("no connection has been joined by thread " + Thread.currentThread().getName());
        }
    }

    public void setRecoveryAutomatic(boolean automatic) {
    }

    public void setSafeIteratorPolicy(boolean safe) {
    }

    public void setMrowMode(int mode) {
    }

    public void setOpenMode(int mode) {
    }

    public void setWaitOption(int option) {
    }

    public void setIndexMode(int mode) {
    }

    public void setClusterStrategy(ClusterStrategy strategy) {
    }

    /** Starts a transaction and makes this the calling thread's current session. */
    public void begin() {
        join();
    }

    /**
     * Nothing is saved here, unlike Objectivity/DB's commit.
     */
    public void commit() {
    }

    /**
     * Nothing is rolled back here, unlike Objectivity/DB's abort.
     */
    public void abort() {
    }

    /** Makes this the calling thread's current session. */
    public void join() {
        CURRENT.set(this);
    }

    /** Ends the session; it stops being the calling thread's current session. */
    public void terminate() {
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }

    public ooFDObj getFD() {
        return connection.getFD();
    }

    static Session current() {
        return CURRENT.get();
    }
}
