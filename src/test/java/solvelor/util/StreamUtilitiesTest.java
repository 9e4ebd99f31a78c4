/*
 * Checks StreamUtilities' copying of a stream into a byte buffer, writing bytes and strings to
 * files and reading small files back, plus its refusals of a missing file and a null stream. Both
 * refusals arrive as SolvelorException with fixed message text.
 */
package solvelor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solvelor.SolvelorException;

public class StreamUtilitiesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void streamsAndFilesRoundTrip() throws Exception {
        // The cast wraps every 256, so the 10000 bytes cover every byte value many times over.
        byte[] bytes = new byte[10000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        assertArrayEquals(bytes, StreamUtilities.getByteOutputStream(new ByteArrayInputStream(bytes)).toByteArray());

        String path = new File(folder.getRoot(), "data").getPath();
        StreamUtilities.writeBytesToFile(path, bytes);
        assertArrayEquals(bytes, StreamUtilities.readSmallFile(path));
        // Writing the text to the same path replaces the 10000 bytes; the read returns only
        // "text", so the file is overwritten, not appended to.
        StreamUtilities.writeStringToFile(path, "text");
        assertEquals("text", new String(StreamUtilities.readSmallFile(path), StandardCharsets.UTF_8));
    }

    @Test
    public void missingInputsAreRefused() {
        try {
            StreamUtilities.readSmallFile(new File(folder.getRoot(), "missing").getPath());
            fail();
        } catch (SolvelorException e) {
            assertTrue(e.getMessage().startsWith("Couldn't open file"));
        }
        try {
            StreamUtilities.getByteOutputStream(null);
            fail();
        } catch (SolvelorException e) {
            // The null stream is refused with this exact message instead of failing inside the
            // copy.
            assertEquals("InputStream is null.", e.getMessage());
        }
    }
}
