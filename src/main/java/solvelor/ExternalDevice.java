package solvelor;

import com.objy.db.app.ooObj;

import java.util.concurrent.Callable;

/**
 * A device of an experiment that stimuli are presented through and responses recorded from.
 */
public class ExternalDevice extends EntityBase {

    private String name;

    ExternalDevice(ooObj scope, User owner, String name) {
        // Clustered near the scope, which is the experiment when created through
        // Experiment.externalDevice.
        super(scope, owner);
        this.name = name;
    }

    public String getName() {
        // Read in its own read transaction, nested in any that is already open.
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() {
                fetch();
                return name;
            }
        });
    }
}
