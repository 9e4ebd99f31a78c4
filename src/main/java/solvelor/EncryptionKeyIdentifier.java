package solvelor;

import com.objy.db.app.ooContObj;
import com.objy.db.app.ooObj;

/**
 * Names the encryption key of the database that holds it (see EncryptionKeyUtilities).
 */
public class EncryptionKeyIdentifier extends ooObj {

    private String keyIdentifier;

    public EncryptionKeyIdentifier(ooContObj container, String keyID) {
        // Placed in the container first, so it names the key of the database that holds that
        // container.
        container.cluster(this);
        this.keyIdentifier = keyID;
    }

    public String getKeyIdentifier() {
        fetch();
        return keyIdentifier;
    }
}
