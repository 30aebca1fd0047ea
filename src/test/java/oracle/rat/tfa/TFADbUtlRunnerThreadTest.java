/*
 * Schedules the server_memory handler with a profile entry the test puts into the shared globals,
 * waits for it, then reads the in-memory telemetry record and checks that its index entry exists.
 * runHandler returns before the handler finishes, so the test polls until the handler reports
 * done.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.handlers.TelemetryHandler;
import oracle.rat.tfa.util.Properties;

class TFADbUtlRunnerThreadTest {

    @TempDir
    Path output;

    @Test
    void aScheduledOsHandlerStoresItsRecord() throws Exception {
        Properties.outputDir = output.toString();
        HashMap<String, String> member = new HashMap<String, String>();
        member.put("mode", "auto");
        member.put("language", "java");
        member.put("mapping", "");
        member.put("indexunique", "true");
        Global.dbUtlProfAllMembersHash.put("server_memory", member);
        Global.kvBool.put("collection.isa", true);

        TFADbUtlRunnerThread.runHandler("server_memory", "");
        // Polls at most 300 times, 100 ms apart (about 30 s), for "true" in dbUtlCrsResourceHash;
        // on timeout it goes on to the asserts anyway.
        for (int i = 0; i < 300 && !"true".equals(Global.dbUtlCrsResourceHash.get("server_memory")); i++) {
            Thread.sleep(100);
        }

        HashMap<String, String> record = TelemetryHandler.getInMem("server_memory", Global.myhostname);
        assertEquals("server_memory", record.get("data_type"));
        // The value must be digits followed by " kB", for example "16318412 kB".
        assertTrue(record.get("total_memory").matches("\\d+ kB"), record.toString());
        // The lookup key uses the record's own timestamp, so it matches only the entry for the
        // record just read.
        HashMap<String, String> stored = new HashMap<String, String>();
        stored.put("data_type", "server_memory");
        stored.put("hostname", Global.myhostname);
        stored.put("timestamp", record.get("timestamp"));
        assertTrue(TFADbUtlHelper.existsIndexEntry(stored));
    }
}
