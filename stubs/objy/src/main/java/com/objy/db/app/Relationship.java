/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): relationship descriptor base class. */
package com.objy.db.app;

/**
 * Base of the relationship descriptors returned by a persistent class's private static
 * {@code xxx_Relationship()} methods. Only the field name and the inverse name are used.
 */
public abstract class Relationship {
    final String name;
    final String inverse;

    Relationship(String name, String otherClass, String inverse, byte a, byte b, boolean c, boolean d, byte e) {
        this.name = name;
        this.inverse = inverse;
    }

    /** True when the field of this relationship holds many objects. */
    abstract boolean isToMany();

    /** Adds (or, when add is false, removes) owner on the inverse side held by other; never calls back. */
    void updateInverse(Object owner, Object other, boolean add) {
        if (inverse == null || other == null) {
            return;
        }
        Object side = ooObj.readField(other, inverse);
        if (side instanceof ToOneRelationship) {
            ((ToOneRelationship) side).setRaw(owner, add);
        } else if (side instanceof ToManyRelationship) {
            ((ToManyRelationship) side).setRaw(owner, add);
        }
    }
}
