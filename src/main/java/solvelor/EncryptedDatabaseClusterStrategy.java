package solvelor;

import com.objy.db.app.ClusterStrategy;

/**
 * Cluster strategy of every Solvelor session: objects are placed where the code clusters them.
 */
public class EncryptedDatabaseClusterStrategy implements ClusterStrategy {
}
