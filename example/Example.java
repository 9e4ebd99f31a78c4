/*
 * Creates a local database in a new temporary directory, adds a user through a first connection,
 * then reconnects as that user to record an experiment with one source, epoch group and epoch. It
 * attaches a response with a coordinate system, a stimulus and a derived response to the epoch,
 * prints what the epoch, a coordinator and the library report, and finally closes the coordinator
 * and deletes the database. Each step needs the object made by the step before it.
 */
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

import solvelor.DataContext;
import solvelor.DataStoreCoordinator;
import solvelor.Epoch;
import solvelor.Experiment;
import solvelor.NumericData;
import solvelor.Response;
import solvelor.Solvelor;
import solvelor.database.DatabaseManager;

/**
 * Records one epoch in a new local database, prints what it reads back, and deletes the database.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String file = DatabaseManager.createLocalDatabase("example",
                Files.createTempDirectory("solvelor-example").toString(), "localhost", 0);
        // The user "ada" has to exist before the next line connects with that name and password,
        // so it is added through a connection made without credentials.
        Solvelor.connect(file).addUser("ada", "secret");
        DataContext context = Solvelor.connect(file, "ada", "secret");

        // The same instant starts the experiment, the epoch group and the epoch; the epoch ends
        // 2500 ms after it.
        DateTime start = new DateTime();
        Experiment experiment = context.insertExperiment("Example recording", start);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("amplitude", 10.0);
        Epoch epoch = experiment.insertEpochGroup(context.insertSource("cell 1"), start)
                .insertEpoch(start, start.plusMillis(2500), "pulse", parameters);
        Response response = epoch.insertResponse(experiment.externalDevice("amplifier"), null,
                new NumericData(new double[] {0.1, 0.2}), "mV", "time", 10000, "Hz", "public.data");
        response.insertCoordinateSystem("stage", null, new String[] {"um"}, new double[] {0.5});
        // externalDevice makes a device on first use of a name, so "amplifier" and "led" become
        // two devices of this experiment.
        epoch.insertStimulus(experiment.externalDevice("led"), null, "pulse-generator", parameters, "V", null);
        epoch.insertDerivedResponse("mean", new NumericData(new double[] {0.15}), "mV", null, null);

        // print rather than println, because EntityBase.toString already ends with a newline.
        System.out.print(epoch);
        System.out.println("Protocol parameters: " + epoch.getProtocolParameters());
        System.out.println("Responses: " + Arrays.toString(epoch.getResponseNames()));
        System.out.println("Stimuli: " + Arrays.toString(epoch.getStimuliNames()));
        System.out.println("My derived responses: " + Arrays.toString(epoch.getMyDerivedResponseNames()));
        System.out.println("Coordinate system: " + response.getMyCoordinateSystem("stage").getName());
        System.out.println("Valid: " + epoch.validate().isValid());
        System.out.println("Duration: " + epoch.getDuration() + " s");
        System.out.println("Serialized location: " + epoch.getSerializedLocation());
        DataStoreCoordinator coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(file);
        System.out.println("Connected hosts: " + coordinator.getConnectedHosts());
        System.out.println("Version " + Solvelor.getVersion() + ", build " + Solvelor.getBuildNumber()
                + ", schema " + Solvelor.getSchemaVersion());

        // The coordinator closes before the database is deleted, so its connection ends before the
        // database goes.
        coordinator.close();
        DatabaseManager.deleteLocalDatabase(file);
    }
}
