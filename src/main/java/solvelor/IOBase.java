/*
 * Holds what Stimulus and Response share: the device the data passed through, a copy of the device
 * parameters, units, and the dimension labels stored as a single string. The device is read back
 * in a read transaction.
 */
package solvelor;

import com.objy.db.app.ooObj;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base of the data of an Epoch that passes through an ExternalDevice: Stimulus and Response.
 */
public abstract class IOBase extends EntityBase {

    private ExternalDevice device;
    private Map<String, Object> deviceParameters;
    private String units;
    private String dimensionLabels;

    protected IOBase(ooObj scope, User owner, ExternalDevice device, Map<String, Object> deviceParameters,
            String units, String[] dimensionLabels) {
        super(scope, owner);
        this.device = device;
        // The parameters are copied so the caller's map stays separate; null stays null.
        this.deviceParameters = deviceParameters == null ? null : new HashMap<>(deviceParameters);
        this.units = units;
        // The labels are kept joined: {"time", "x"} is stored as "time;x".
        this.dimensionLabels = convertUnits(dimensionLabels);
    }

    /**
     * Joins the values with ';'; null for null.
     */
    static String convertUnits(String[] units) {
        // An empty array gives the empty string, while null gives null.
        return units == null ? null : String.join(";", units);
    }

    public ExternalDevice getExternalDevice() {
        return transactionWrapped(new Callable<ExternalDevice>() {
            @Override
            public ExternalDevice call() {
                fetch();
                return device;
            }
        });
    }
}
