/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): interface of persistent objects. */
package com.objy.db.iapp;

/** What every persistent object offers. */
public interface IooObj {
    void delete();
}
