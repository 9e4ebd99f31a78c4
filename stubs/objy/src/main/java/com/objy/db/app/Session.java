/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): session with transactions. */
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;

/**
 * A session on the connection that the creating thread had joined. Transactions only flip a
 * flag: nothing is loaded, flushed, locked or undone.
 */
public class Session {
    private static final ThreadLocal<Session> CURRENT = new ThreadLocal<Session>();

    private final Connection connection;
    private volatile ClusterStrategy clusterStrategy;
    private volatile boolean inTransaction;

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
        this.clusterStrategy = strategy;
    }

    /** Starts a transaction and makes this the calling thread's current session. */
    public void begin() {
        inTransaction = true;
        join();
    }

    public void commit() {
        inTransaction = false;
    }

    public void abort() {
        inTransaction = false;
    }

    /** True while in a transaction. */
    public boolean isOpen() {
        return inTransaction;
    }

    /** Makes this the calling thread's current session. */
    public void join() {
        CURRENT.set(this);
    }

    /** Ends the session; it stops being the calling thread's current session. */
    public void terminate() {
        inTransaction = false;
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
