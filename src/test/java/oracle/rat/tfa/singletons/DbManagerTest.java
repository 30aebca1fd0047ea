/*
 * Opens the store once for the class in a fresh home, and all tests share it. One test checks the
 * upgrade list against the entity class versions and looks hosts up by name. Another follows an
 * Action's status through the status index and through setActionsInterrupted. A third reads a
 * FileEntity back by absolute path.
 */
package oracle.rat.tfa.singletons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityIndex;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.evolve.Mutation;
import com.sleepycat.persist.evolve.Mutations;
import com.sleepycat.persist.model.ClassMetadata;

import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;

/**
 * The store opened through DbManager (DbGet.setup with its upgrade list) in a temporary home.
 */
class DbManagerTest {

    @BeforeAll
    static void openStore() throws Exception {
        // Not a @TempDir: the environment stays open for the rest of the JVM.
        Properties.dbHome = new File(Files.createTempDirectory("tfadb").toFile(), "db");
        // dbHome must be set before this first getInstance, which opens the environment.
        assertTrue(DbManager.getInstance().isEnvironmentValid());
    }

    @Test
    void upgradeListMatchesTheEntityVersionsAndHostsAreFoundByName() {
        // A renamer or deleter applies only to stored versions below the class's own, and a
        // deleted class must not come back.
        EntityStore store = DbManager.getInstance().getEntityStore();
        Mutations mutations = store.getConfig().getMutations();
        List<Mutation> all = new ArrayList<Mutation>(mutations.getRenamers());
        all.addAll(mutations.getDeleters());
        for (Mutation m : all) {
            ClassMetadata meta = store.getModel().getClassMetadata(m.getClassName());
            // With a null field name, the mutation targets a whole class, which must be absent
            // from the model. A field mutation on a class that still exists needs its version to
            // exceed the mutation's: class version 3 with a mutation at 2 passes, one at 3 fails.
            if (m.getFieldName() == null) {
                assertNull(meta, m.getClassName());
            } else if (meta != null) {
                assertTrue(meta.getVersion() > m.getClassVersion(), m.toString());
            }
        }
        new TFAHost("node1", "", "", "/tfa").store();
        assertEquals("/tfa", DbManager.getInstance().getDbGet().lookupHost("node1").getTfaHomeDir());
        // An unknown host name gives null, not an exception.
        assertNull(DbManager.getInstance().getDbGet().lookupHost("node2"));
        assertTrue(TFAHost.getHostsInTFA().contains("node1"));
    }

    @Test
    void requestedActionIsFoundByStatusAndLeavesItWhenStatusChanges() {
        Action action = new Action("diagcollect", "node1", "client1", "-all");
        action.store();
        // A new Action is expected under REQUESTED without setting a status.
        assertTrue(names(new ActionDA().sIdx.subIndex("REQUESTED")).contains("diagcollect"));

        action.setActionStatus("RUNNING");
        action.store();
        // Storing again with RUNNING moves the entry out of the REQUESTED subindex.
        assertFalse(names(new ActionDA().sIdx.subIndex("REQUESTED")).contains("diagcollect"));
        // setActionsInterrupted must turn this RUNNING action into FAILED-INTERRUPTED in the
        // store.
        Action.setActionsInterrupted();
        Action stored = new ActionDA().pIdx.get(action.getKey());
        assertEquals("FAILED-INTERRUPTED", stored.getActionStatus());
    }

    @Test
    void fileEntityIsFoundAgainByItsPath() throws Exception {
        File log = Files.writeString(Files.createTempFile("alert_", ".log"), "line\n").toFile();
        new FileEntity(log).store();
        FileEntity stored = new FileEntityDA().pIdx.get(log.getAbsolutePath());
        assertEquals(new FileEntity(log), stored);
        // "line\n" is 5 bytes.
        assertEquals(5, stored.getFileSize());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<String> names(EntityIndex index) {
        List<String> names = new ArrayList<String>();
        EntityCursor<Action> cursor = index.entities();
        try {
            for (Action a : cursor) {
                names.add(a.getActionName());
            }
        } finally {
            // Closed in finally, so the cursor is released even if iteration throws; Berkeley DB
            // cursors hold resources until closed.
            cursor.close();
        }
        return names;
    }
}
