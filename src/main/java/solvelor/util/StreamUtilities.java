package solvelor.util;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import solvelor.SolvelorException;

/**
 * Utilities for working with streams.
 *
 *
 * @see java.io.InputStream
 */
public class StreamUtilities {
    private static final int DEFAULT_CHUNK_SIZE = 4096;

    /**
     * Read bytes from <code>is</code> and write them to a new ByteArrayOutputStream. The {@code is}
     * will be closed before the method returns.
     *
     * @param is the input stream
     * @return the ByteArrayOutputStream
     */
    public static ByteArrayOutputStream getByteOutputStream(InputStream is) {
        return getByteOutput(is, DEFAULT_CHUNK_SIZE);
    }

    /**
     * Read bytes from <code>is</code> and write them to a new ByteArrayOutputStream. The {@code is}
     * will be closed before the method returns.
     *
     * @param is the input stream
     * @param chunkSize the buffer size
     * @return the ByteArrayOutputStream
     */
    public static ByteArrayOutputStream getByteOutput(InputStream is, int chunkSize) {
        // A null stream throws SolvelorException before anything is read, so callers are not handed
        // an empty array.
        if(is == null) {
            throw new SolvelorException("InputStream is null.");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] byteChunk = new byte[chunkSize];
            int n;

            try {
                // The loop stops on any result that is not positive, so end of stream (-1) ends
                // it; a zero-byte read would also end it early.
                while ((n = is.read(byteChunk)) > 0) {
                    baos.write(byteChunk, 0, n);
                }
            } catch (IOException e) {
                throw new SolvelorException("Failed while reading bytes from inputstream "+e.getMessage(), e);
            }
        } finally {
            try {
                is.close();
            } catch (IOException e1) {
                // An exception thrown from finally replaces one already thrown by the read, and
                // here the cause is not attached.
                throw new SolvelorException("Unable to close input stream. "+e1.getMessage());
            }
        }
        return baos;
    }

    /**
     * Read the <b>filename</b> as bytes. The
     * entire file will be read into memory. Opens the file,
     * reads into memory, then closes the file.
     *
     * @param filename the name of the file to open.
     * @return a byte array containing the data
     * @exception SolvelorException
     *           if the
     *              file cannot be opened for reading, or if it cannot be
     *              read.
     *
     */
    public static byte[] readSmallFile(String filename) {
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(filename, "r");
        } catch (FileNotFoundException e) {
            throw new SolvelorException("Couldn't open file '" + filename
                    + "' for reading.", e);
        }

        byte[] buf = null;

        try {
            // The cast truncates files of 2 GiB or more, so this only suits small files.
            buf = new byte[(int)f.length()];
            f.readFully(buf);

        } catch (IOException e) {
            throw new SolvelorException("Couldn't read file '" + filename + "'.",
                    e);
        } finally {
            try {
                f.close();
            } catch (IOException e) {
                throw new SolvelorException(
                        "Something went wrong closing file handle for '"
                                + filename + "'", e);
            }
        }

        return buf;
    }

    /**
     * Write bytes to a file.
     *
     * @throws IOException if the bytes could not be written to a file.
     */
    public static void writeBytesToFile(String filepath, byte[] toWrite)
            throws IOException {
        OutputStream out = new FileOutputStream(filepath);
        try {
            out.write(toWrite);
        } finally {
            // The stream is closed even when the write fails; an exception from close then
            // replaces the write's exception.
            out.close();
        }
    }

    /**
     * Write a String to a file.
     * @throws IOException if the String could not be written to a file.
     */
    public static void writeStringToFile(String filepath, String toWrite)
            throws IOException {
        // FileWriter encodes with the platform default charset, so the bytes written depend on the
        // JVM's locale.
        FileWriter writer = new FileWriter(filepath);
        try {
            writer.write(toWrite);
        } finally {
            writer.close();
        }
    }
}
