/*
 * Puts two database instances on this host into TelemetryHandler's in-memory db_instance table,
 * with the same SID and home under stubs but different db_name values. It runs DBTablespace once
 * and expects a separate indexed db_tablespace entry for each name.
 */
package oracle.rat.tfa.handlers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;

class DBTablespaceTest {

    @TempDir
    Path output;

    @Test
    void eachDatabaseOfAHostKeepsItsTablespaces() {
        Properties.outputDir = output.toString();
        // Cleared before the run so that execute does not take its first-run path.
        DBTablespace.firstRun = false;
        for (String name : new String[] {"orcl", "sales"}) {
            HashMap<String, String> db = new HashMap<String, String>();
            db.put("hostname", Global.myhostname);
            db.put("state", "ONLINE");
            db.put("target", "ONLINE");
            db.put("acl", "owner:" + System.getProperty("user.name") + ":rwx");
            // Both answer from the rows of orcl1 in stubs/dbs/tables.txt.
            db.put("oracle_sid", "orcl1");
            db.put("oracle_home", new File("stubs").getAbsolutePath());
            db.put("db_name", name);
            db.put("db_unique_name", name);
            // The key ends in ora.<name>.db, so the two databases occupy separate rows even though
            // they share a SID.
            TelemetryHandler.upsertInMem("db_instance", Global.myhostname + "|ora.database.type|ora." + name + ".db", db);
        }

        DBTablespace.execute("db_tablespace");

        for (String name : new String[] {"orcl", "sales"}) {
            HashMap<String, String> query = new HashMap<String, String>();
            query.put("data_type", "db_tablespace");
            query.put("db_name", name);
            // The name is passed as the failure message, so a failure shows which database lacks
            // its entry.
            assertTrue(TFADbUtlHelper.existsIndexEntry(query), name);
        }
    }
}
