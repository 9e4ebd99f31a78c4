/* Stand-in for Objectivity/DB (in-memory, written for Solvelor's builds and tests): cluster strategy marker. */
package com.objy.db.app;

/** Marker for a clustering strategy; a session only holds one. */
public interface ClusterStrategy {
}
