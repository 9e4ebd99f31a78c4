package solvelor.database;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import solvelor.DataStoreCoordinator;
import solvelor.Solvelor;
import solvelor.SolvelorException;
import solvelor.util.CommandUtilities;

public class DatabaseManager {

    private static DataStoreCoordinator existing = null;

    /**
     * Create a new, empty database in a local directory
     *
     * @param name      Database name, can be a file path or an Objectivity URL
     * @param directory Directory
     * @param fdid Objy FDID
     * @return the connection file path
     */
    public static String createLocalDatabase(final String name, final String directory, String lockserver, int fdid) {
        String connectionFile = getConnectionFile(name, directory);
        createLocalDatabase(connectionFile, lockserver, fdid);
        return connectionFile;
    }

    protected static String getConnectionFile(final String name, final String directory) {
        String connectionFile = directory + File.separator + name;
        // Any dot in the name counts as an extension, so "lab.v2" is used as is and gets no
        // ".connection" suffix.
        if (!name.contains(".")) {
            connectionFile = directory + File.separator + name + ".connection";
        }
        return connectionFile;
    }

    /**
     * Create a new, empty database
     *
     * @param connectionFile Database connection
     */
    public static void createLocalDatabase(String connectionFile, String lockserver, int fdid) {
        // A path containing "::" comes back unchanged, so the parent and ".fdb" derivation below
        // work on it as a plain string.
        String connectionCanonicalPath = getCanonicalConnectionPath(connectionFile);

        // Make sure containing directory exists
        File dir = new File((new File(connectionCanonicalPath)).getParent());
        if (!dir.exists()) {
            // A false return from mkdirs is not checked; a directory that cannot be created
            // surfaces only when oonewfd fails.
            dir.mkdirs();
        }

        PlatformDescription pd = new PlatformDescription();
        String objyDir = pd.getObjectivityDirectory();
        String solvelorDir = pd.getSolvelorDirectory();

        // The license file location depends on the OS: on macOS it sits in the Objectivity
        // directory, elsewhere in the Solvelor directory.
        String uname = System.getProperty("os.name").toLowerCase();

        String oolicense = null;
        if (uname.contains("darwin") || uname.contains("mac")) {
            oolicense = objyDir + File.separator + "oolicense.txt";
        } else {
            oolicense = solvelorDir + File.separator + "oolicense.txt";
        }

        // The federated database file takes the connection file's path with its extension replaced by .fdb
        String fdbPath = connectionCanonicalPath.substring(0, connectionCanonicalPath.lastIndexOf('.')) + ".fdb";

        String[] oonewfd;
        // Zero or a negative value leaves the FD number to oonewfd; only a positive value is
        // passed as "-fdnumber".
        if (fdid <= 0) {
            oonewfd = new String[] { objyDir + File.separator + "bin" + File.separator + "oonewfd",
                    "-fdfilepath", fdbPath, "-lockserverhost", lockserver, "-licensefile", oolicense,
                    connectionCanonicalPath };
        } else {
            oonewfd = new String[] {objyDir + File.separator + "bin" + File.separator + "oonewfd",
                    "-fdfilepath", fdbPath, "-lockserverhost", lockserver, "-licensefile", oolicense, "-fdnumber", Integer.toString(fdid),
                    connectionCanonicalPath };
        }
        // The federation must exist before the schema is loaded into it, so this runs before
        // ooschemaupgrade.
        CommandUtilities.runCommand(oonewfd);

        // The system property wins over the environment variable, and an empty value in either
        // falls through to the next source.
        String  schemafile = System.getProperty("SOLVELOR_SCHEMA_FILE");
        if (schemafile == null || schemafile.isEmpty()) {
            schemafile = System.getenv("SOLVELOR_SCHEMA_FILE");
        }

        if (schemafile == null || schemafile.isEmpty()) {
            schemafile = solvelorDir + File.separator + "solvelor.schema";
        }

        String[] ooschemaupgrade = {objyDir + File.separator + "bin" + File.separator + "ooschemaupgrade",
                "-infile", schemafile, connectionCanonicalPath };
        CommandUtilities.runCommand(ooschemaupgrade);
    }

    /**
     * Delete a local database
     *
     * @param dbName the name of the database to delete
     * @param dbPath Directory where the database file (e.g., my_solvelor_database.connection) is located
     */
    public static void deleteLocalDatabase(String dbName, String dbPath) {
        deleteLocalDatabase(getConnectionFile(dbName, dbPath));
    }

    /**
     * Delete a local database
     *
     * @param connectionFile the full path of the database to delete
     */
    public static void deleteLocalDatabase(String connectionFile) {
        PlatformDescription pd = new PlatformDescription();
        // "-force" is always passed, and the path is handed over as given, without canonicalising
        // it first.
        String[] oodeletefd = {pd.getObjectivityDirectory() + File.separator + "bin" + File.separator + "oodeletefd",
                "-force", connectionFile};
        CommandUtilities.runCommand(oodeletefd);
    }

    /**
     * Determines the OS Canonical path for a connection file
     * @param path URL or file path; must end in '.connection'
     * @return OS Canonical path for the connection file, or {@code path} unchanged if it contains "::"
     * @throws SolvelorException if the canonical path cannot be determined
     */
    public static String getCanonicalConnectionPath(String path) {
        String connectionCanonicalPath = null;
        try {
            if (path.contains("::")) {
                connectionCanonicalPath = path;
            } else {
                connectionCanonicalPath = new File(path).getCanonicalPath();
            }
        } catch (IOException e) {
            throw new SolvelorException("Unable to find connection file.", e);
        }
        return connectionCanonicalPath;
    }

    /**
     * Drains a reader on its own thread so a child process cannot block on a full output pipe; the
     * buffer is complete only once the thread has ended.
     */
    public static class InputStreamHandler extends Thread {
        private StringBuffer captureBuffer;

        private InputStreamReader stream;

        public InputStreamReader getStream() {
            return stream;
        }

        public StringBuffer getCaptureBuffer() {
            return captureBuffer;
        }

        public InputStreamHandler(final InputStreamReader inputStream) {
            this.stream = inputStream;
            this.captureBuffer = new StringBuffer();
        }

        @Override
        public void run() {
            try {
                int nextChar;
                while ((nextChar = getStream().read()) >= 0) {
                    // Each read returns one UTF-16 code unit, so appending casts keeps surrogate
                    // pairs intact.
                    getCaptureBuffer().append((char) nextChar);
                }
            } catch (IOException e) {
                // A read failure is logged and ends the thread, leaving whatever was captured so
                // far in the buffer.
                Solvelor.getLogger().error(e.getLocalizedMessage());
            }
        }
    }
}
