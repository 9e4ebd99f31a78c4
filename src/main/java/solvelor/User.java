/*
 * A persistent user holding a name, a SHA-256 hex digest of the password, and a map from each
 * Epoch to the DerivedResponses this user made. Getters go through transactionWrapped after
 * fetch(). getUserDB uses a write transaction because it may create the per-user database named
 * from this user's UUID.
 */
package solvelor;

import com.objy.db.app.ooDBObj;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooHashMapX;

import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A user of the database. Only a SHA-256 digest of the password is kept.
 */
public class User extends EntityBase {

    private String username;
    private String passwordDigest;
    private ooHashMapX<Epoch, Set<DerivedResponse>> derivedResponsesAssociationMap;

    User(ooObj scope, String username, String password) {
        // The owner is null: a User is not owned by another user.
        super(scope, null);
        this.username = username;
        // Only the hex digest is kept. hasPassword hashes the candidate the same way and compares
        // the strings, so "bob-password" matches bob's digest and "alice-password" does not.
        this.passwordDigest = DigestUtils.sha256Hex(password);
        derivedResponsesAssociationMap = new ooHashMapX<>();
        cluster(derivedResponsesAssociationMap);
    }

    public String getUsername() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() {
                fetch();
                return username;
            }
        });
    }

    boolean hasPassword(final String password) {
        return transactionWrapped(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                fetch();
                return passwordDigest.equals(DigestUtils.sha256Hex(password));
            }
        });
    }

    /**
     * The user's own database, made on first use.
     */
    public ooDBObj getUserDB() {
        return writeTransactionWrapped(new Callable<ooDBObj>() {
            @Override
            public ooDBObj call() {
                // The database name is "OVUser_" followed by this user's UUID; ConnectTest checks
                // that the federated database has this name once the user exists.
                return new DatabaseUtilities(getContext()).getDB("OVUser_" + getUuid(), null);
            }
        });
    }

    /**
     * For each Epoch, the DerivedResponses this user made from it.
     */
    ooHashMapX<Epoch, Set<DerivedResponse>> getDerivedResponsesAssociationMap() {
        // Unlike the public getters, this opens no transaction, so the caller must already be
        // inside one.
        fetch();
        return derivedResponsesAssociationMap;
    }
}
