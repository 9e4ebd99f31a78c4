/*
 * Tests of coordinate systems attached to a Response: names unique per user, validation of
 * dimension counts, and conversion of values to and from a system. Each test starts from a single
 * Response inserted for alice on a one-second epoch.
 */
package solvelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableSet;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class CoordinateSystemTest {

    @Rule
    public LocalDatabase db = new LocalDatabase();

    private DataContext context;
    private Response response;

    @Before
    public void insertAResponse() {
        context = db.user("alice");
        DateTime start = new DateTime(2026, 12, 1, 10, 0);
        Experiment experiment = context.insertExperiment("imaging", start);
        Epoch epoch = experiment.insertEpochGroup(context.insertSource("slice"), start).insertEpoch(start, start.plusSeconds(1), "scan", null);
        response = epoch.insertResponse(experiment.externalDevice("camera"), null, new NumericData(new double[] {0}),
                "counts", "x", 1, "px", "public.tiff");
    }

    /**
     * Shared fixture: origin (4, 0), units um and um, scale factors 0.5 and 2.
     */
    private CoordinateSystem stage() {
        return response.insertCoordinateSystem("stage", new double[] {4, 0}, new String[] {"um", "um"}, new double[] {0.5, 2});
    }

    @Test
    public void namesAreUniquePerUser() {
        CoordinateSystem alices = stage();
        try {
            // The same name for the same owner is refused with a message naming both.
            stage();
            fail();
        } catch (SolvelorException e) {
            assertEquals("CoordinateSystem exists with name 'stage' and owner 'alice'!", e.getMessage());
        }
        context.addUser("bob", "bob-password");
        context.authenticateUser("bob", "bob-password");
        // bob does not see alice's system through getMyCoordinateSystem, and he may still reuse
        // the name.
        assertNull(response.getMyCoordinateSystem("stage"));
        CoordinateSystem bobs = stage();
        assertSame(bobs, response.getMyCoordinateSystem("stage"));
        // getCoordinateSystems returns the systems of both owners.
        assertEquals(ImmutableSet.of(alices, bobs), response.getCoordinateSystems());
    }

    @Test
    public void validationReportsMismatchedDimensions() {
        // A null origin gives a reference point of zeros, one for each of the two units.
        assertArrayEquals(new double[] {0, 0},
                response.insertCoordinateSystem("origin", null, new String[] {"um", "um"}, new double[] {1, 1}).getReferencePoint(), 0);
        CoordinateSystem cs = stage();
        assertTrue(cs.validate().isValid());
        // One unit against a two-value reference point is reported under "referencePoint
        // dimensions".
        cs.setUnits(new String[] {"um"});
        assertFalse(cs.validate().isValid());
        assertTrue(cs.validate().getMessages().containsKey("referencePoint dimensions"));
        cs.setUnits((String[]) null);
        // With units null, "units" is the only key reported.
        assertEquals(ImmutableSet.of("units"), cs.validate().getMessages().keySet());
    }

    @Test
    public void conversionsAndMissingDimensions() {
        CoordinateSystem cs = stage();
        // Dimension 0 has origin 4 and scale 0.5, so (10 - 4) x 0.5 = 3, and back again 3 / 0.5 +
        // 4 = 10.
        assertEquals(3, cs.toCoordinateSystem(10, 0), 0);
        assertEquals(10, cs.fromCoordinateSystem(3, 0), 0);
        // The array form converts every value in the given dimension: dimension 1 has origin 0 and
        // scale 2, so {1, 2} becomes {2, 4}.
        assertArrayEquals(new double[] {2, 4}, cs.toCoordinateSystem(new double[] {1, 2}, 1), 0);
        assertArrayEquals(new double[] {1, 2}, cs.fromCoordinateSystem(new double[] {2, 4}, 1), 0);
        try {
            // The system has only dimensions 0 and 1, so dimension 2 throws in both directions.
            cs.toCoordinateSystem(new double[] {1}, 2);
            fail();
        } catch (SolvelorException e) {
            assertEquals("Invalid coordinate system for coordinates!", e.getMessage());
        }
        try {
            cs.fromCoordinateSystem(new double[] {1}, 2);
            fail();
        } catch (SolvelorException e) {
            assertEquals("Invalid coordinate system for coordinates!", e.getMessage());
        }
    }
}
