/*
 * Runs an external command with stderr merged into stdout, and drains that one stream on a
 * separate handler thread. It waits for the process and then for the reader, logs the captured
 * text, and turns a failure to start, an interruption or a non-zero exit into a SolvelorException.
 */
package solvelor.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import solvelor.Solvelor;
import solvelor.SolvelorException;
import solvelor.database.DatabaseManager;

/**
 * Runs command-line tools.
 */
public class CommandUtilities {

    /**
     * Runs the command and waits for it; its output (stdout and stderr) is logged. A non-zero exit
     * throws SolvelorException carrying the output.
     */
    public static void runCommand(String[] command) {
        Process process;
        try {
            // With the streams merged, one reader drains all output, so the process cannot block
            // on a full, unread error pipe.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new SolvelorException("Unable to run " + Arrays.toString(command) + ": " + e.getMessage(), e);
        }
        DatabaseManager.InputStreamHandler output = new DatabaseManager.InputStreamHandler(
                new InputStreamReader(process.getInputStream()));
        output.start();
        int exitValue;
        try {
            exitValue = process.waitFor();
            // The reader is joined after waitFor so that the buffer holds the whole output before
            // it is logged or put into the exception.
            output.join();
        } catch (InterruptedException e) {
            throw new SolvelorException("Interrupted while running " + command[0], e);
        }
        Solvelor.getLogger().info(command[0] + ": " + output.getCaptureBuffer());
        if (exitValue != 0) {
            throw new SolvelorException(command[0] + " failed (exit " + exitValue + "): " + output.getCaptureBuffer());
        }
    }
}
