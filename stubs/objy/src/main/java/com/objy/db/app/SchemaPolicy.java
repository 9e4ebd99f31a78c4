/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): schema policy of a connection. */
package com.objy.db.app;

/** Schema policy of a connection; only the create-class switch has an effect. */
public class SchemaPolicy {
    private volatile boolean createClassAllowed = true;

    SchemaPolicy() {
    }

    public void setCreateClassAllowed(boolean allowed) {
        this.createClassAllowed = allowed;
    }

    public void setChangeClassAllowed(boolean allowed) {
    }

    public void setFieldAccessControlEnforced(boolean enforced) {
    }

    boolean isCreateClassAllowed() {
        return createClassAllowed;
    }
}
