/*
 * Stores a named analysis linked many-to-many to epochs; Epoch's "analysisRecords" is the inverse
 * of the link.
 */
package solvelor;

import com.objy.db.app.ManyToMany;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ooObj;

/**
 * A named analysis over a set of Epochs.
 */
public class AnalysisRecord extends EntityBase {

    private String name;

    private ToManyRelationship epochs;

    AnalysisRecord(ooObj scope, User owner, String name) {
        super(scope, owner);
        this.name = name;
    }

    /**
     * Defines the "epochs" relationship field and pairs it with its inverse field on Epoch.
     */
    private static ManyToMany epochs_Relationship() {
        return new ManyToMany(
                "epochs",
                "solvelor.Epoch",
                "analysisRecords",
                (byte) 1,
                (byte) 2,
                false, false, (byte) 0);
    }

    void addEpoch(Epoch epoch) {
        // fetch loads the persistent fields before the relationship is used.
        fetch();
        epochs.add(epoch);
    }
}
