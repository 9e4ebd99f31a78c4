/*
 * Stores data that a user derived from an Epoch under a name, clustered next to that epoch and
 * tied to it by a many-to-one link whose inverse on Epoch is "derivedResponses". The name is read
 * back inside a read transaction.
 */
package solvelor;

import com.objy.db.app.ManyToOne;
import com.objy.db.app.ToOneRelationship;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Data a user derived from an Epoch's responses, named uniquely per user and Epoch.
 */
public class DerivedResponse extends EntityBase {

    private ToOneRelationship epoch;

    private String name;
    private String units;
    private NumericData data;
    private Map<String, Object> derivationParameters;
    private String dimensionLabels;

    protected DerivedResponse(Epoch epoch, User owner, String name, String units, NumericData data,
            Map<String, Object> derivationParameters, String dimensionLabels) {
        super(epoch, owner);
        this.name = name;
        this.units = units;
        this.data = data;
        // The parameters are copied, so later changes the caller makes to its map do not reach the
        // stored object; null stays null.
        this.derivationParameters = derivationParameters == null ? null : new HashMap<>(derivationParameters);
        this.dimensionLabels = dimensionLabels;
        // Forms the link only after the fields are set, and this ties the new object to the epoch
        // it was clustered beside.
        this.epoch.form(epoch);
    }

    /**
     * Owned by the context's authenticated user.
     */
    static DerivedResponse insertDerivedResponse(Epoch epoch, String units, NumericData data, String name,
            Map<String, Object> derivationParameters, DataContext context, String dimensionLabels) {
        // The factory takes units, data and name in a different order than the constructor; here
        // they are passed on by position.
        return new DerivedResponse(epoch, context.currentAuthenticatedUser(), name, units, data, derivationParameters,
                dimensionLabels);
    }

    private static ManyToOne epoch_Relationship() {
        return new ManyToOne(
                "epoch",
                "solvelor.Epoch",
                "derivedResponses",
                (byte) 1,
                (byte) 2,
                false, false, (byte) 0);
    }

    public String getName() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() {
                // fetch loads the stored fields before name is read.
                fetch();
                return name;
            }
        });
    }
}
