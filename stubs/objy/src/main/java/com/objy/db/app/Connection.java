/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): connection to a federation named by a boot file. */
package com.objy.db.app;

import com.objy.db.DatabaseClosedException;
import com.objy.db.DatabaseNotFoundException;
import com.objy.db.DatabaseOpenException;
import com.objy.db.ObjyRuntimeException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A connection to the in-memory federation named by a boot file ({@code key=value} lines).
 * Federations are kept in a static map keyed by the boot file path as given and the id in the
 * federation file, so their data outlives closing and reopening within one JVM, and a federation
 * made again at the same path starts empty.
 */
public class Connection {
    private static final Map<String, ooFDObj> FEDERATIONS = new HashMap<String, ooFDObj>();
    private static final ThreadLocal<Connection> JOINED = new ThreadLocal<Connection>();

    private final String bootFilePath;
    private final SchemaPolicy schemaPolicy = new SchemaPolicy();
    private volatile boolean open;
    private volatile Set<String> schemaClasses = new HashSet<String>();
    private volatile ooFDObj fd;

    private Connection(String bootFilePath) {
        this.bootFilePath = bootFilePath;
    }

    /** Reads the boot file, opens (creating on first use) its federation and joins the calling thread. */
    public static Connection open(String bootFilePath, int openMode) throws DatabaseNotFoundException, DatabaseOpenException {
        Connection connection = new Connection(bootFilePath);
        connection.openBootFile();
        return connection;
    }

    private void openBootFile() throws DatabaseNotFoundException, DatabaseOpenException {
        File file = new File(bootFilePath);
        if (!file.isFile()) {
            throw new DatabaseNotFoundException("boot file not found: " + bootFilePath);
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DatabaseOpenException("cannot read boot file " + bootFilePath, e);
        }
        Map<String, String> values = new HashMap<String, String>();
        Set<String> classes = new HashSet<String>();
        for (String line : lines) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (key.equals("ooSchemaClass")) {
                classes.add(value);
            } else {
                values.put(key, value);
            }
        }
        if (!values.containsKey("ooFDDBFileName")) {
            throw new DatabaseOpenException("boot file " + bootFilePath + " has no ooFDDBFileName line");
        }
        long number = 1;
        if (values.containsKey("ooFDNumber")) {
            try {
                number = Long.parseLong(values.get("ooFDNumber"));
            } catch (NumberFormatException e) {
                throw new DatabaseOpenException("bad ooFDNumber in boot file " + bootFilePath, e);
            }
        }
        String partitionName = file.getName();
        if (partitionName.endsWith(".connection")) {
            partitionName = partitionName.substring(0, partitionName.length() - ".connection".length());
        }
        String fdFile = values.get("ooFDDBFileName");
        String key;
        try {
            key = bootFilePath + "\n" + new String(Files.readAllBytes(new File(fdFile).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DatabaseOpenException("cannot read federation file " + fdFile, e);
        }
        schemaClasses = classes;
        synchronized (FEDERATIONS) {
            ooFDObj federation = FEDERATIONS.get(key);
            if (federation == null) {
                federation = new ooFDObj(partitionName, number);
                FEDERATIONS.put(key, federation);
            }
            federation.connection = this;
            fd = federation;
        }
        open = true;
        join();
    }

    public SchemaPolicy getSchemaPolicy() {
        return schemaPolicy;
    }

    public void setThreadPolicy(int policy) {
    }

    public void setAMSUsage(int usage) {
    }

    public void setPermitReadAhead(boolean permit) {
    }

    public void setOpenMode(int openMode) {
    }

    public String getBootFilePath() {
        return bootFilePath;
    }

    public boolean isOpen() {
        return open;
    }

    /** Reads the boot file again, opens again and joins the calling thread. */
    public void reopen() throws DatabaseOpenException, DatabaseNotFoundException {
        openBootFile();
    }

    public void close() {
        if (!open) {
            throw new DatabaseClosedException("connection to " + bootFilePath + " is already closed");
        }
        open = false;
    }

    /** Makes this the connection that the calling thread's new sessions use. */
    public void join() {
        JOINED.set(this);
    }

    static Connection joined() {
        return JOINED.get();
    }

    ooFDObj getFD() {
        return fd;
    }

    /** Throws unless objects of the class may be made persistent through this connection. */
    void checkSchema(String className) {
        if (!schemaPolicy.isCreateClassAllowed() && !className.startsWith("com.objy") && !schemaClasses.contains(className)) {
            throw new ObjyRuntimeException("class " + className + " is not in the schema of " + bootFilePath
                    + " and creating classes is not allowed");
        }
    }
}
