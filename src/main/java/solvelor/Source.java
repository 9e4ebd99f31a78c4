package solvelor;

import com.objy.db.app.ooObj;

/**
 * The subject that data was recorded from, e.g. a cell or an animal.
 */
public class Source extends EntityBase {

    private String label;

    /**
     * The label is fixed here; this class shows no accessor for it.
     */
    Source(ooObj scope, User owner, String label) {
        super(scope, owner);
        this.label = label;
    }
}
