/*
 * Exercises Solvelor's log4j setup: logging to a file path, console logging, configuration from an
 * XML file, and the schema version read outside a jar. A file log is reached through getLogger
 * with the same path. Enabling twice keeps one appender and takes the later level, output is
 * appended to existing content as each message plus a newline, and disabling stops further writes.
 * log4j loggers are shared across the JVM, so the console test ends by enabling INFO again.
 */
package solvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fileLoggingAppendsThroughOneAppender() throws Exception {
        File log = new File(folder.getRoot(), "solvelor.log");
        Files.write(log.toPath(), "earlier\n".getBytes(StandardCharsets.UTF_8));
        Solvelor.enableLogging(Solvelor.LogLevel.INFO, log.getPath());
        // The second enable on the same path switches the level to WARN without adding an
        // appender, as asserted next.
        Solvelor.enableLogging(Solvelor.LogLevel.WARN, log.getPath());
        Logger logger = Solvelor.getLogger(log.getPath());
        assertEquals(1, Collections.list(logger.getAllAppenders()).size());
        logger.info("hidden");
        logger.warn("shown");
        Solvelor.disableLoggingToFile(log.getPath());
        logger.error("after");
        // "earlier" shows the file was appended to; "hidden" was below WARN and "after" came after
        // disabling.
        assertEquals("earlier\nshown\n", read(log));

        File created = new File(folder.getRoot(), "new.log");
        // The file does not exist yet and is created; ALL lets the debug message through.
        Solvelor.enableLogging(Solvelor.LogLevel.ALL, created.getPath());
        Solvelor.getLogger(created.getPath()).debug("made");
        assertEquals("made\n", read(created));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void consoleLogging() {
        Solvelor.enableLogging(Solvelor.LogLevel.WARN);
        // Enabling with no level after WARN keeps WARN and still one appender.
        Solvelor.enableLogging();
        assertSame(Level.WARN, Solvelor.getLogger().getLevel());
        assertEquals(1, Collections.list(Solvelor.getLogger().getAllAppenders()).size());
        Solvelor.disableLoggingToConsole();
        // Disabling console logging sets the level to OFF instead of removing the appender.
        assertSame(Level.OFF, Solvelor.getLogger().getLevel());
        Solvelor.enableLogging(Solvelor.LogLevel.INFO);
    }

    @Test
    public void xmlConfiguration() throws Exception {
        File xml = folder.newFile("log4j.xml");
        Files.write(xml.toPath(), ("<?xml version=\"1.0\"?><!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\">"
                + "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
                + "<logger name=\"solvelor.xml\"><level value=\"error\"/></logger></log4j:configuration>")
                .getBytes(StandardCharsets.UTF_8));
        Solvelor.enableLoggingFromXmlFile(xml.getPath());
        // The XML configures only the logger "solvelor.xml", so its level is read straight from
        // log4j.
        assertSame(Level.ERROR, Logger.getLogger("solvelor.xml").getLevel());
    }

    @Test
    public void theSchemaVersionIsNullOutsideTheJar() {
        // Run from the build folder, there is no jar manifest to supply the schema version.
        assertNull(Solvelor.getSchemaVersion());
    }
}
