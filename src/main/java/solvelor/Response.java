/*
 * Records one device's numeric data for an Epoch, with a sampling rate per dimension, the units of
 * those rates and a UTI, and links back to that Epoch through a many-to-one relationship.
 * insertResponse is the package-level entry point and only calls the constructor. Each
 * coordinate-system method runs inside a transaction wrapper from the base class, with inserts in
 * a write transaction. Each one hands the work to CoordinateSystem's static helpers, passing this
 * Response as the object the systems belong to.
 */
package solvelor;

import com.objy.db.app.ManyToOne;
import com.objy.db.app.ToOneRelationship;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Data recorded from an ExternalDevice during an Epoch. Coordinate systems can be attached to it.
 */
public class Response extends IOBase implements ImageAnnotatable {

    /**
     * Link to the owning Epoch; epoch_Relationship below gives its shape, and the constructor
     * forms it.
     */
    private ToOneRelationship epoch;

    private NumericData data;
    private double[] samplingRates;
    private String samplingRateUnits;
    private String uti;

    protected Response(Epoch epoch, User owner, ExternalDevice device, Map<String, Object> deviceParameters,
            NumericData data, String units, String[] dimensionLabels, double[] samplingRates,
            String[] samplingRateUnits, String uti) {
        super(epoch, owner, device, deviceParameters, units, dimensionLabels);
        this.data = data;
        this.samplingRates = samplingRates;
        // The inherited convertUnits turns the array of units into the single String this field
        // holds.
        this.samplingRateUnits = convertUnits(samplingRateUnits);
        this.uti = uti;
        // The Epoch link is formed only after the superclass constructor has run with the same
        // epoch.
        this.epoch.form(epoch);
    }

    static Response insertResponse(User owner, Epoch epoch, ExternalDevice device, Map<String, Object> deviceParameters,
            NumericData data, String units, String[] dimensionLabels, double[] samplingRates,
            String[] samplingRateUnits, String uti) {
        return new Response(epoch, owner, device, deviceParameters, data, units, dimensionLabels, samplingRates,
                samplingRateUnits, uti);
    }

    /**
     * Describes the epoch link: it is named "epoch", points at solvelor.Epoch, and its inverse is
     * Epoch's "responses". The remaining bytes and flags go to ManyToOne as they stand.
     */
    private static ManyToOne epoch_Relationship() {
        return new ManyToOne(
                "epoch",
                "solvelor.Epoch",
                "responses",
                (byte) 1,
                (byte) 2,
                false, false, (byte) 0);
    }

    public CoordinateSystem insertCoordinateSystem(final String name, final double[] origin, final String[] units,
            final double[] scaleFactors) {
        // Runs in a write transaction for the authenticated user; CoordinateSystemTest expects a
        // second insert of the same name by the same owner to be refused.
        return writeTransactionWrapped(new Callable<CoordinateSystem>() {
            @Override
            public CoordinateSystem call() {
                return CoordinateSystem.insertCoordinateSystem(Response.this, getContext().currentAuthenticatedUser(),
                        name, origin, units, scaleFactors);
            }
        });
    }

    public Set<CoordinateSystem> getCoordinateSystems() {
        return transactionWrapped(new Callable<Set<CoordinateSystem>>() {
            @Override
            public Set<CoordinateSystem> call() {
                // A null filter returns the systems of every owner; CoordinateSystemTest expects
                // both alice's and bob's.
                return CoordinateSystem.getCoordinateSystems(Response.this, null);
            }
        });
    }

    @Override
    public CoordinateSystem getMyCoordinateSystem(final String name) {
        return transactionWrapped(new Callable<CoordinateSystem>() {
            @Override
            public CoordinateSystem call() {
                User me = getContext().currentAuthenticatedUser();
                // Selects by name, then keeps the first one whose owner is the very User object
                // now authenticated; returns null when that user has none by this name.
                for (CoordinateSystem cs : CoordinateSystem.getCoordinateSystems(Response.this, "name == \"" + name + "\"")) {
                    if (cs.getOwner() == me) {
                        return cs;
                    }
                }
                return null;
            }
        });
    }
}
