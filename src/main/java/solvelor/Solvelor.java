package solvelor;

import com.objy.db.DatabaseNotFoundException;
import com.objy.db.DatabaseOpenException;
import com.objy.db.app.Session;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.xml.DOMConfigurator;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

/**
 * Entry point to Solvelor API functionality.
 * 
 */
public class Solvelor {
    /**
     * Created once by getConsoleAppender() and reused, so the appender-name check in enableLogging
     * finds it.
     */
    static ConsoleAppender consoleAppender;
    public enum LogLevel {
        OFF, DEBUG, INFO, WARN, ERROR, FATAL, ALL
    }
    
    /**
     * Logger used when no file name is given. The appender name below is what duplicate checks
     * look for.
     */
    static String SOLVELOR_CONSOLE_LOGGER_NAME = "SOLVELOR_CONSOLE_LOGGER";
    static String SOLVELOR_CONSOLE_APPENDER_NAME = "SOLVELOR_CONSOLE_APPENDER";
    
    /**
     * Help the Solvelor subsystems running inside Matlab get their class loader set appropriately.
     * @param t
     */
    public static void configureMatlabClassLoaderForThread(Thread t) {
        t.setContextClassLoader(Solvelor.class.getClassLoader());
    }
    
    /**
     * The whole file is read into memory at once and decoded as UTF-8. The file is closed even if
     * the read fails.
     */
    protected static String readFile(String licenseFile) throws IOException{
        RandomAccessFile f = new RandomAccessFile(licenseFile, "r");
        byte[] buf = null;
        try{
            buf = new byte[(int)f.length()];
            f.readFully(buf);
        }finally {
            f.close();
        }
        return new String(buf, Charset.forName("Utf-8"));
        
    }
    
    /**
     * Connect to an Solvelor database
     * @param connectionFile Path of connection file
     * @return DataContext used to access data (must be closed)
     * @throws UserAuthenticationException 
     * @throws SolvelorException If unable to open database
     */
    public static DataContext connect(String connectionFile) throws UserAuthenticationException, SolvelorException{
        return connect(connectionFile, null, null);        
    }
    
    /**
     * Connect to an Solvelor database and authenticate a user
     * @param connectionFilePath Path of connection file
     * @param username User name
     * @param password User password
     * @return DataContext used to access data (must be closed)
     * @throws UserAuthenticationException If username or password are not valid
     * @throws SolvelorException If unable to open database
     */
    public static DataContext connect(String connectionFilePath, String username, String password) throws UserAuthenticationException, SolvelorException{
        // Every connect attaches the console appender and sets the console logger to INFO,
        // replacing any level chosen earlier.
        enableLogging(LogLevel.INFO);
               
        DataStoreCoordinator coordinator = null;
        try {
            coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(connectionFilePath);
        } catch (DatabaseOpenException e) {
            throw new SolvelorException("Unable to open Solvelor database at " + connectionFilePath, e);
        } catch (DatabaseNotFoundException e) {
            throw new SolvelorException("Unable to find Solvelor database at " + connectionFilePath, e);
        }
        
        DataContext result = coordinator.getContext();
        
        // Authentication happens only when both username and password are given; otherwise the
        // context is returned unauthenticated. On failure the context is closed before throwing,
        // so the caller never receives it.
        if (username != null && password != null) {
            
            if (!result.authenticateUser(username, password)) {
                result.close();
                throw new UserAuthenticationException("Unable to authenticate user " + username +
                        " with given password.");
            }
            
            // The return value is discarded; the call is made only for what getUserDB does.
            result.currentAuthenticatedUser().getUserDB();
        }
     
        return result;
    }

    /**
     * The context is not closed here; the returned session belongs to it.
     */
    protected Session createSession(String connectionFilePath) {
        DataStoreCoordinator coordinator = null;
        try {
            coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(connectionFilePath);
        } catch (DatabaseOpenException e) {
            throw new SolvelorException("Unable to open Solvelor database at " + connectionFilePath, e);
        } catch (DatabaseNotFoundException e) {
            throw new SolvelorException("Unable to find Solvelor database at " + connectionFilePath, e);
        }
        DataContext result = coordinator.getContext();
        return result.getSession();
    }
    
    /**
     * Set the 'central' or 'default' partition of the federated database by name.
     * 
     * @param connectionFilePath
     * @param name
     */
    public static void setCentralPartition(String connectionFilePath, String name) {
        DataStoreCoordinator coordinator = null;
        try {
            coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(connectionFilePath);
        } catch (DatabaseOpenException e) {
            throw new SolvelorException("Unable to open Solvelor database at " + connectionFilePath, e);
        } catch (DatabaseNotFoundException e) {
            throw new SolvelorException("Unable to find Solvelor database at " + connectionFilePath, e);
        }
        DataContext result = coordinator.getContext();
        
        // Opens a context only for this change and closes it afterwards.
        try {
            result.setCentralPartition(name);
        } finally {
            result.close();
        }
    }
    
    /**
     * Set the 'central' or 'default' partition of the federated database by number.
     */
    public static void setCentralPartition(String connectionFilePath, long number) {
        DataStoreCoordinator coordinator = null;
        try {
            coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(connectionFilePath);
        } catch (DatabaseOpenException e) {
            throw new SolvelorException("Unable to open Solvelor database at " + connectionFilePath, e);
        } catch (DatabaseNotFoundException e) {
            throw new SolvelorException("Unable to find Solvelor database at " + connectionFilePath, e);
        }
        DataContext result = coordinator.getContext();
        
        try {
            result.setCentralPartition(number);
        } finally {
            result.close();
        }
    }
    
    /**
     * A new instance is made per call because SimpleDateFormat is not thread-safe. It uses a
     * 12-hour clock, milliseconds after a colon and UTC, e.g. "03/05/2011 02:07:09:045 PM".
     */
    static DateFormat PQLDateFormat(){
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss:SSS a");
        dateFormat.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        return dateFormat;
    }
    
    /**
     * Short date-time in the date's own zone, followed by the zone ID, e.g. " UTC".
     */
    static String formatDate(DateTime date) {
        return date.toString(DateTimeFormat.shortDateTime()) + " " + date.getZone().getID();
    }
    
    /**
     * The sign is dropped. Example: 3725 s gives minutes = 125, so the output is "1:2:5". 125 s
     * gives "2:5". Fields are not zero-padded.
     */
    static String getDurationString(Duration d) {
        String s = "";
        long duration = Math.abs(d.getStandardSeconds());

        long minutes = duration % 3600;

        if(duration >= 3600) {
            s += duration/3600 + ":" + minutes/60 + ":" + minutes % 60;
        }else {
            s += duration/60 + ":" + duration % 60;
        }

        return s;
    }
    
    /**
     * Same format as the Duration version, but takes seconds directly and keeps the sign.
     */
    static String getDurationString(long duration) {
        String s = "";

        long minutes = duration % 3600;

        if(duration >= 3600) {
            s += duration/3600 + ":" + minutes/60 + ":" + minutes % 60;
        }else {
            s += duration/60 + ":" + duration % 60;
        }

        return s;
    }
    
    /**
     * Enable logging as defined by an log4j XML configuration file
     * @param xmlPath Path of the log4j configuration file
     */
    public static void enableLoggingFromXmlFile(String xmlPath){
        DOMConfigurator.configure(xmlPath);
    }
    
    /**
     * Enable logging for all modules with default level (INFO) to the console.
     */
    @Deprecated // Use enableLogging(LogLevel.INFO)
    public static void enableLogging(){
        // Acts only when the console appender is not yet attached, so a level set earlier is not
        // reset.
        if (Solvelor.getLogger().getAppender(SOLVELOR_CONSOLE_APPENDER_NAME) == null)
            Solvelor.enableLogging(LogLevel.INFO, null);
    }
    
    /**
     * Enable logging for all modules at level to console
     * @param level LogLevel for modules
     */
    public static void enableLogging(LogLevel level){
        enableLogging(level, null);
    }
    
    /**
     * Enable logging for all modules at level to the specified file
     * @param level LogLevel for modules
     */
    public static void enableLogging(LogLevel level, String filename){
        // A null filename means the console logger. Otherwise each file path gets its own logger.
        // Appenders are looked up by name, so repeated calls never attach a second one.
        Logger l = getLogger(filename);
        
        if (filename == null) {
            if (l.getAppender(SOLVELOR_CONSOLE_APPENDER_NAME) == null)
                l.addAppender(getConsoleAppender());
        } else if (l.getAppender(filename) == null) {
            l.addAppender(getFileAppender(filename));
        }
        l.setLevel(getLevel(level));
    }
    
    /**
     * Only the level is changed. The appender stays attached and its file stays open.
     */
    public static void disableLoggingToFile(String filename){
        getLogger(filename).setLevel(Level.OFF);
    }
    
    public static void disableLoggingToConsole(){
        getLogger(null).setLevel(Level.OFF);
    }

    public static Logger getLogger() {
        return getLogger(null);
    }
    
    public static Logger getLogger(String filename) {
        if (filename == null) {
            return Logger.getLogger(SOLVELOR_CONSOLE_LOGGER_NAME);
        } else {
            return Logger.getLogger(filename);
        }
    }
    
    protected static ConsoleAppender getConsoleAppender() {
        if (consoleAppender == null) {
            consoleAppender = new ConsoleAppender(new SimpleLayout(), ConsoleAppender.SYSTEM_OUT);
            consoleAppender.setName(SOLVELOR_CONSOLE_APPENDER_NAME);
        }
        return consoleAppender;
    }
    
    protected static FileAppender getFileAppender(String filename) {
        FileAppender fileAppender = null;
        File f = new File(filename);
        try {
            // Creates the file if it is missing. The appender opens it in append mode, so existing
            // contents are kept.
            f.createNewFile();
        } catch (IOException e1) {
            throw new SolvelorException("Error creating file", e1);
        }
        
        try {
            fileAppender = new FileAppender(new PatternLayout(), filename, true);
        } catch (IOException e) {
            throw new SolvelorException("File " + filename + " doesn't exist", e);
        }
        fileAppender.setName(filename);
        return fileAppender;
    }
    
    protected static Level getLevel(LogLevel l) {
        switch(l){
        case OFF:   return Level.OFF;
        case FATAL: return Level.FATAL;
        case ERROR: return Level.ERROR;
        case WARN:  return Level.WARN;
        case INFO:  return Level.INFO;
        case DEBUG: return Level.DEBUG;
        case ALL:   return Level.ALL;
        }
        // A null l throws NullPointerException at the switch.
        return null;
    }
    
    /**
     * Read from the jar manifest; null when the manifest does not provide it.
     */
    public static String getVersion() {
        return Solvelor.class.getPackage().getSpecificationVersion();
    }
    
    public static String getBuildNumber() {
        return Solvelor.class.getPackage().getImplementationVersion();
    }
    
    /**
     * The class resource URL for a jar has a path like "file:/x/a.jar!/solvelor/Solvelor.class". The
     * path is URL-decoded, then "file:" and everything from the last "!" are stripped, leaving
     * "/x/a.jar". Any failure, such as running from a class directory, is logged and null is
     * returned.
     */
    public static String getSchemaVersion() {

        Class cls = Solvelor.class;
        URL location = cls.getResource('/' + cls.getName().replace(".", "/") + ".class");
        String jarPath = location.getPath();

        try {
            jarPath = URLDecoder.decode(jarPath, "UTF-8");
            try (JarFile f = new JarFile(jarPath.substring("file:".length(),jarPath.lastIndexOf("!")))) {
                Attributes attr = f.getManifest().getMainAttributes();
                return attr.getValue("Schema-Version");
            }
        } catch (Exception e) {
            Solvelor.getLogger().error("Unable to retrieve API schema version: " + e.getLocalizedMessage());
        }

        return null;
    }
}
