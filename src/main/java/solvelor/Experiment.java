/*
 * Persists an experiment and makes the objects that hang off it: epoch groups, analysis records
 * and external devices. Devices are named in the experiment's scope so that the same name returns
 * the same device. Epoch containers are found per protocol by name, also in this scope. Each
 * insert runs in a write transaction and is owned by the context's authenticated user.
 */
package solvelor;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooObj;

import java.util.concurrent.Callable;

import org.joda.time.DateTime;

/**
 * An experiment: its epoch groups, devices and analysis records, and one container per protocol
 * for its epochs.
 */
public class Experiment extends TimelineElement {

    /**
     * Protocol "pulse" maps to container "EpochsForProtocol_pulse".
     */
    private static final String PROTOCOL_CONTAINER_PREFIX = "EpochsForProtocol_";
    /**
     * Device "amplifier" is named "ExternalDevice_amplifier" in this experiment's scope.
     */
    private static final String DEVICE_NAME_PREFIX = "ExternalDevice_";

    private String purpose;
    private boolean curatedWithoutAuthentication;

    Experiment(ooObj scope, User owner, String purpose, DateTime start) {
        super(scope, owner, start, null);
        this.purpose = purpose;
    }

    /**
     * The container, named in this experiment's scope, that holds the epochs of protocolID.
     */
    ooContObj epochContainerForProtocolID(String protocolID) {
        return DatabaseUtilities.getContainerStatic(this, PROTOCOL_CONTAINER_PREFIX + protocolID);
    }

    void setCuratedWithoutAuthentication(boolean value) {
        // markModified comes before the write so the changed field is stored.
        markModified();
        curatedWithoutAuthentication = value;
    }

    public EpochGroup insertEpochGroup(final Source source, final DateTime start) {
        return writeTransactionWrapped(new Callable<EpochGroup>() {
            @Override
            public EpochGroup call() {
                return new EpochGroup(Experiment.this, getContext().currentAuthenticatedUser(), source, start);
            }
        });
    }

    /**
     * The device of this experiment with name, made on first use.
     */
    public ExternalDevice externalDevice(final String name) {
        return writeTransactionWrapped(new Callable<ExternalDevice>() {
            @Override
            public ExternalDevice call() {
                try {
                    // lookupObj throws ObjyRuntimeException when nothing has the name, and the
                    // catch takes any such exception as "not found".
                    return (ExternalDevice) lookupObj(DEVICE_NAME_PREFIX + name);
                } catch (ObjyRuntimeException e) {
                    ExternalDevice device = new ExternalDevice(Experiment.this, getContext().currentAuthenticatedUser(), name);
                    // Naming the new device lets the next call with the same name find it instead
                    // of making a second device.
                    nameObj(device, DEVICE_NAME_PREFIX + name);
                    return device;
                }
            }
        });
    }

    /**
     * Epochs are linked in array order, and an empty array gives a record with no epochs. A null
     * array fails inside call, so the transaction aborts and the failure is rethrown as a
     * SolvelorException.
     */
    public AnalysisRecord insertAnalysisRecord(final String name, final Epoch[] epochs) {
        return writeTransactionWrapped(new Callable<AnalysisRecord>() {
            @Override
            public AnalysisRecord call() {
                AnalysisRecord record = new AnalysisRecord(Experiment.this, getContext().currentAuthenticatedUser(), name);
                for (Epoch epoch : epochs) {
                    record.addEpoch(epoch);
                }
                return record;
            }
        });
    }
}
