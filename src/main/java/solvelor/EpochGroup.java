/*
 * Persists a group of epochs clustered in its experiment, keeping references to that experiment
 * and to the source it was recorded from, plus a one-to-many link to its epochs whose inverse on
 * Epoch is "epochGroup". Reads run in read transactions. insertEpoch opens a write transaction and
 * hands creation over to Epoch.insertEpoch with this group.
 */
package solvelor;

import com.objy.db.app.OneToMany;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ooObj;

import java.util.Map;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

/**
 * A group of Epochs of an Experiment, recorded from one Source.
 */
public class EpochGroup extends TimelineElement {

    private Experiment experiment;
    private Source source;

    private ToManyRelationship epochs;

    EpochGroup(Experiment experiment, User owner, Source source, DateTime start) {
        // A group starts with no end time.
        super(experiment, owner, start, null);
        this.experiment = experiment;
        this.source = source;
    }

    private static OneToMany epochs_Relationship() {
        return new OneToMany(
                "epochs",
                "solvelor.Epoch",
                "epochGroup",
                (byte) 1,
                (byte) 2,
                false, false, (byte) 0);
    }

    public Experiment getExperiment() {
        return transactionWrapped(new Callable<Experiment>() {
            @Override
            public Experiment call() {
                fetch();
                return experiment;
            }
        });
    }

    public Source getSource() {
        return transactionWrapped(new Callable<Source>() {
            @Override
            public Source call() {
                fetch();
                return source;
            }
        });
    }

    @Override
    public String getSerializedLocation() {
        // Nests the path under the experiment's path: an experiment at /Experiment_e and a group
        // with UUID g give /Experiment_e/EpochGroup_g.
        return getExperiment().getSerializedLocation() + "/EpochGroup_" + getUuid();
    }

    /**
     * Inserts an Epoch owned by the authenticated user.
     */
    public Epoch insertEpoch(final DateTime start, final DateTime end, final String protocolID, final Map<String, Object> parameters) {
        return writeTransactionWrapped(new Callable<Epoch>() {
            @Override
            public Epoch call() {
                // The owner is the context's authenticated user at the time of the call; it stays
                // null if authenticateUser never succeeded.
                return Epoch.insertEpoch(getContext().currentAuthenticatedUser(), start, end, protocolID, EpochGroup.this, parameters);
            }
        });
    }
}
