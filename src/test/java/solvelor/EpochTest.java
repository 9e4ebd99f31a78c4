/*
 * Tests of Epoch: how inserts reach experiments, groups and analysis records, and protocol
 * parameters. They also cover one response and one stimulus per device, derived responses kept per
 * user, links between epochs, validation of overlapping neighbours, and the text and HDF5 forms.
 * Every test starts from a single 1.5 s epoch for alice, with gain 2.0, inside one group of one
 * experiment.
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
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class EpochTest {

    @Rule
    public LocalDatabase db = new LocalDatabase();

    /**
     * A fixed start keeps the durations and offsets below exact.
     */
    private final DateTime start = new DateTime(2026, 12, 1, 10, 0, 0, 0);
    private DataContext context;
    private Experiment experiment;
    private EpochGroup group;
    private ExternalDevice amp;
    /**
     * The same map is given to the epoch and later compared with what it returns.
     */
    private Map<String, Object> parameters = new HashMap<>();
    private Epoch epoch;

    @Before
    public void insertAnEpoch() {
        context = db.user("alice");
        experiment = context.insertExperiment("purpose", start);
        group = experiment.insertEpochGroup(context.insertSource("cell"), start);
        amp = experiment.externalDevice("amp");
        parameters.put("gain", 2.0);
        epoch = group.insertEpoch(start, start.plusMillis(1500), "protocol", parameters);
    }

    /**
     * Each extra epoch lasts one second from startMillis after the shared start. For example, 2000
     * gives 2 s to 3 s, clear of the first epoch's 0 to 1.5 s.
     */
    private Epoch nextEpoch(int startMillis) {
        return group.insertEpoch(start.plusMillis(startMillis), start.plusMillis(startMillis + 1000), "protocol", null);
    }

    @Test
    public void insertsReachTheEpoch() {
        assertSame(group, epoch.getEpochGroup());
        assertSame(experiment, group.getExperiment());
        assertSame(amp, experiment.externalDevice("amp"));
        Epoch second = nextEpoch(2000);
        // Both epochs share the protocol ID, so the container for "protocol" holds both.
        assertEquals(ImmutableSet.of(epoch, second), ImmutableSet.copyOf(
                experiment.epochContainerForProtocolID("protocol").<Epoch>scan(Epoch.class.getName(), null)));
        AnalysisRecord record = experiment.insertAnalysisRecord("record", new Epoch[] {epoch, second});
        // An analysis record shows up on each epoch it was made from.
        assertArrayEquals(new AnalysisRecord[] {record}, second.getAnalysisRecords());
    }

    @Test
    public void protocolParameters() {
        assertEquals(parameters, epoch.getProtocolParameters());
        assertEquals(2.0, epoch.getProtocolParameter("gain"));
        try {
            epoch.getProtocolParameter("offset");
            fail();
        } catch (SolvelorException e) {
            // Reading an absent parameter throws rather than returning null.
            assertTrue(e.getMessage().contains("does not have a protocol parameter \"offset\""));
        }
        epoch.addProtocolParameter("offset", 1);
        assertEquals(1, epoch.getProtocolParameter("offset"));
        try {
            // Adding a key that already exists throws ExistingParameterException and keeps the old
            // value.
            epoch.addProtocolParameter("gain", 3.0);
            fail();
        } catch (ExistingParameterException e) {
            assertEquals(2.0, epoch.getProtocolParameter("gain"));
        }
        // An epoch inserted with null parameters returns null, not an empty map.
        assertNull(nextEpoch(2000).getProtocolParameters());
    }

    @Test
    public void responsesOnePerDevice() {
        NumericData data = new NumericData(new double[] {1, 2});
        Response r = epoch.insertResponse(amp, null, data, "mV", "time", 10000, "Hz", "public.data");
        try {
            // A second response for the same device is refused, and the first one stays in place.
            epoch.insertResponse(amp, null, data, "mV", "time", 10000, "Hz", "public.data");
            fail();
        } catch (ResponseAlreadyExistsException e) {
            assertSame(r, epoch.getResponse("amp"));
        }
        Response labelled = epoch.insertResponse(experiment.externalDevice("led"), null, data, "V", new String[] {"x", "y"},
                new double[] {1, 1}, new String[] {"px", "px"}, "public.data");
        // URL responses take the URL, shape and element type; the overload with indices 0 and 1
        // returns the indexed subclass.
        URLResponse url = epoch.insertURLResponse(experiment.externalDevice("cam"), null, "file:///a.h5", new long[] {2},
                NumericDataType.FLOAT64, "V", null, new double[] {1}, new String[] {"Hz"}, "public.data");
        IndexedURLResponse indexed = epoch.insertURLResponse(experiment.externalDevice("cam2"), null, "file:///a.h5",
                new long[] {2}, NumericDataType.FLOAT64, 0, 1, "V", null, new double[] {1}, new String[] {"Hz"}, "public.data");
        Response tiff = epoch.insertTIFFImageResponse(experiment.externalDevice("tiff"), null, data, "counts",
                new double[] {1}, new String[] {"px"});
        // Names come back sorted, while the insertion order was amp, led, cam, cam2, tiff.
        assertArrayEquals(new String[] {"amp", "cam", "cam2", "led", "tiff"}, epoch.getResponseNames());
        assertEquals(ImmutableSet.of(r, labelled, url, indexed, tiff), ImmutableSet.copyOf(epoch.getResponseIterable()));
    }

    @Test
    public void stimuliOnePerDevice() {
        Stimulus s = epoch.insertStimulus(amp, null, "pulse", parameters, "mV", null);
        try {
            epoch.insertStimulus(amp, null, "pulse", parameters, "mV", null);
            fail();
        } catch (StimulusAlreadyExistsException e) {
            assertSame(s, epoch.getStimulus("amp"));
        }
        Stimulus led = epoch.insertStimulus(experiment.externalDevice("led"), null, "ramp", null, "V", new String[] {"t"});
        // Stimulus names are sorted the same way, and an unknown device gives null.
        assertArrayEquals(new String[] {"amp", "led"}, epoch.getStimuliNames());
        assertEquals(ImmutableSet.of(s, led), ImmutableSet.copyOf(epoch.getStimulusIterable()));
        assertNull(epoch.getStimulus("none"));
    }

    @Test
    public void derivedResponsesAreNamedPerUser() {
        NumericData data = new NumericData(new double[] {1});
        DerivedResponse alices = epoch.insertDerivedResponse("mean", data, "mV", parameters, new String[] {"t"});
        try {
            // alice cannot reuse a name she has already used.
            epoch.insertDerivedResponse("mean", data, "mV", parameters, null);
            fail();
        } catch (SolvelorException e) {
            assertTrue(e.getMessage().contains("already exists for the current user"));
        }
        User alice = context.currentAuthenticatedUser();
        context.addUser("bob", "bob-password");
        context.authenticateUser("bob", "bob-password");
        // bob starts with none of his own, since derived responses are kept per user.
        assertEquals(0, epoch.getMyDerivedResponseNames().length);
        DerivedResponse bobs = epoch.insertDerivedResponse("mean", data, "mV", null, null);
        DerivedResponse peak = epoch.insertDerivedResponse("peak", data, "mV", null, null);

        assertSame(bobs, epoch.getMyDerivedResponse("mean"));
        assertNull(epoch.getMyDerivedResponse("max"));
        assertEquals(ImmutableSet.of(bobs, peak), ImmutableSet.copyOf(epoch.getMyDerivedResponses()));
        assertArrayEquals(new String[] {"mean", "peak"}, epoch.getMyDerivedResponseNames());
        // getDerivedResponses(name) spans users, so it returns both alice's and bob's "mean".
        assertEquals(ImmutableSet.of(alices, bobs), ImmutableSet.copyOf(epoch.getDerivedResponses("mean")));
        // All users' names are listed once each: "mean" appears a single time though two users
        // used it.
        assertArrayEquals(new String[] {"mean", "peak"}, epoch.getDerivedResponseNames());
        // Three in all: alice's mean, plus bob's mean and peak.
        assertEquals(3, Iterables.size(epoch.getDerivedResponseIterable()));
        // Restricting to alice gives only her response.
        assertEquals(ImmutableSet.of(alices), ImmutableSet.copyOf(epoch.getDerivedResponseIterable(alice)));
    }

    @Test
    public void linksFlagsAndDuration() {
        Epoch next = nextEpoch(2000);
        epoch.setNextEpoch(next);
        assertSame(next, epoch.getNextEpoch());
        assertSame(epoch, next.getPreviousEpoch());
        Epoch later = nextEpoch(4000);
        epoch.setNextEpoch(later);
        // Pointing next at another epoch clears the old neighbour's back-link.
        assertNull(next.getPreviousEpoch());
        assertSame(epoch, later.getPreviousEpoch());

        assertFalse(epoch.getExcludeFromAnalysis());
        epoch.setExcludeFromAnalysis(true);
        assertTrue(epoch.getExcludeFromAnalysis());
        // Duration is in seconds: 1500 ms between start and end gives 1.5.
        assertEquals(1.5, epoch.getDuration(), 0);
    }

    @Test
    public void validationReportsAnOverlappingNextEpoch() {
        assertTrue(epoch.validate().isValid());
        // Starting at 1000 ms overlaps the first epoch, which ends at 1500 ms, and each side
        // reports it under its own key.
        Epoch overlapping = nextEpoch(1000);
        epoch.setNextEpoch(overlapping);
        assertEquals(ImmutableSet.of("Next Epoch"), epoch.validate().getMessages().keySet());
        assertEquals(ImmutableSet.of("Previous Epoch"), overlapping.validate().getMessages().keySet());
    }

    @Test
    public void descriptionAndSerialization() {
        epoch.insertStimulus(amp, null, "pulse", null, "mV", null);
        // The description ends with the protocol and one tab-indented line per stimulus device.
        assertTrue(epoch.toString().endsWith("Protocol: protocol\nStimuli: \n\tamp\n"));
        // The serialized location nests the experiment, group and epoch, each by type and UUID.
        String location = "/Experiment_" + experiment.getUuid() + "/EpochGroup_" + group.getUuid() + "/Epoch_" + epoch.getUuid();
        assertEquals(location, epoch.getSerializedLocation());
        SerializedObject s = epoch.tohdf5();
        assertEquals(location, s.getLocation());
        assertEquals("protocol", s.getObjectDataset().get("protocolID"));
        // Protocol parameters become an attribute, and the single stimulus inserted above is the
        // one entry under "stimuli".
        assertEquals(parameters, s.getAttributes().get("protocol_parameters"));
        assertEquals(1, Iterators.size(((Iterable<?>) s.getAttributes().get("stimuli")).iterator()));
    }
}
