/*
 * Drives the cstate handler through TFADbUtlRunnerThread the way the scheduler does: it asks twice
 * and expects only one extra runner thread. It then drops failed-transaction XML files into
 * /var/opt/oracle/cstate, one a second, until the index holds a cstate entry with the test's
 * unique id. Creating that folder needs write access. Cleanup removes only this test's files and
 * any folders it made itself.
 */
package oracle.rat.tfa.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;

class CstateTest {

    @TempDir
    Path output;

    @Test
    void theWatcherHoldsOneRunnerAndIndexesFailedRecords() throws Exception {
        Properties.outputDir = output.toString();
        Global.kvBool.put("collection.isa", true);
        Global.dbUtlProfAllMembersHash.put("cstate", new HashMap<String, String>(Map.of("mode", "auto", "language", "java", "mapping", "", "indexunique", "true")));
        File dir = new File("/var/opt/oracle/cstate");
        // made ends up as the topmost of cstate and its parent that this run creates. It is null
        // when cstate already existed, so cleanup leaves existing folders in place.
        File made = dir.getParentFile().exists() ? dir : dir.getParentFile();
        made = made.exists() ? null : made;
        dir.mkdirs();
        assertTrue(dir.isDirectory());
        // Taking the count first lets the check count only threads added by this test.
        int active = TFADbUtlRunnerThread.activeThreads;
        // nanoTime makes the id unique, so index entries from earlier runs cannot satisfy the
        // query.
        String id = "cstate" + System.nanoTime();
        try {
            // The scheduler asks for it every minute.
            for (int minute = 0; minute < 2; minute++) {
                TFADbUtlRunnerThread.runHandler("cstate", "");
                // Waits up to 60 s, in 600 steps of 100 ms, for the handler to report running.
                for (int i = 0; i < 600 && !"running".equals(Global.dbUtlHandlerHash.get("cstate")); i++) {
                    Thread.sleep(100);
                }
            }
            // Two requests yield exactly one extra thread, so the second request must reuse the
            // running watcher.
            assertEquals(active + 1, TFADbUtlRunnerThread.activeThreads);

            // The handler reports "running" before its watch is registered: a new record each second until one is indexed.
            HashMap<String, String> query = new HashMap<String, String>(Map.of("data_type", "cstate", "id", id));
            // Up to 60 tries, one a second. The counter in each name makes every write a new file
            // for the watcher to see.
            for (int i = 0; i < 60 && !TFADbUtlHelper.existsIndexEntry(query); i++) {
                Files.writeString(new File(dir, id + "_" + i + ".fail.xml").toPath(), "<cstate><txn id=\"" + id + "\" ts=\""
                        + System.currentTimeMillis() / 1000 + "\" status=\"Failed\" msg=\"patch failed\" object=\"db\"/></cstate>");
                Thread.sleep(1000);
            }
            assertTrue(TFADbUtlHelper.existsIndexEntry(query));
        } finally {
            // Only files whose names start with this run's id are deleted.
            for (File record : dir.listFiles((d, name) -> name.startsWith(id))) {
                record.delete();
            }
            if (made != null) {
                dir.delete();
                made.delete();
            }
        }
    }
}
