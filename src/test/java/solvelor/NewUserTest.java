package solvelor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solvelor.database.DatabaseManager;

public class NewUserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createsConnectsAndCloses() throws Exception {
        String file = DatabaseManager.createLocalDatabase("lab", folder.getRoot().getPath(), "localhost", 0);
        assertTrue(Files.exists(folder.getRoot().toPath().resolve("lab.connection")));

        DataContext context = Solvelor.connect(file);
        assertFalse(context.isClosed());

        DataStoreCoordinator.coordinatorWithConnectionFile(file).close();
        assertTrue(context.isClosed());
    }
}
