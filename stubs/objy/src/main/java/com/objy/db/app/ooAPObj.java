/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): an autonomous partition. */
package com.objy.db.app;

/** A partition of a federation; the stand-in has only the boot partition. */
public class ooAPObj {
    private final String name;
    private final long number;

    ooAPObj(String name, long number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public long getNumber() {
        return number;
    }
}
