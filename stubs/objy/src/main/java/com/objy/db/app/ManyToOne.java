/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): many-to-one relationship descriptor. */
package com.objy.db.app;

/** Describes a many-to-one relationship field. */
public class ManyToOne extends Relationship {
    public ManyToOne(String name, String otherClass, String inverse, byte a, byte b, boolean c, boolean d, byte e) {
        super(name, otherClass, inverse, a, b, c, d, e);
    }

    @Override
    boolean isToMany() {
        return false;
    }
}
