package solvelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import solvelor.Solvelor;

/**
 * Runs against the packaged jar (failsafe), whose manifest carries the version figures. Kept out of
 * package solvelor, whose test classes would define that package without the manifest.
 */
public class VersionIT {

    @Test
    public void versionFiguresComeFromTheJarManifest() {
        // Fails at once if the class came from a folder, where the manifest figures are absent.
        assertTrue(Solvelor.class.getResource("Solvelor.class").toString().startsWith("jar:"));
        // The expected figures arrive as system properties set for this run.
        assertEquals(System.getProperty("expected.version"), Solvelor.getVersion());
        assertEquals(System.getProperty("expected.build.number"), Solvelor.getBuildNumber());
        assertEquals(System.getProperty("expected.schema.version"), Solvelor.getSchemaVersion());
    }
}
