/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): one-to-many relationship descriptor. */
package com.objy.db.app;

/** Describes a one-to-many relationship field. */
public class OneToMany extends Relationship {
    public OneToMany(String name, String otherClass, String inverse, byte a, byte b, boolean c, boolean d, byte e) {
        super(name, otherClass, inverse, a, b, c, d, e);
    }

    @Override
    boolean isToMany() {
        return true;
    }
}
