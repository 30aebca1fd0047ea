/*
 * Seeds an in-memory db_instance record for database orcl, with oracle_home set to the stubs
 * directory, and marks pdb_backup as running. It then runs PluggableDB.execute("pdb") and reads
 * back the pdb record for PDB1. The check is on the state and container name that the record
 * carries.
 */
package oracle.rat.tfa.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;

class PluggableDBTest {

    @TempDir
    Path output;

    @Test
    void theHandlerRecordsThePdbsTheDatabaseClientReports() {
        Properties.outputDir = output.toString();
        HashMap<String, String> db = new HashMap<String, String>();
        db.put("hostname", Global.myhostname);
        db.put("state", "ONLINE");
        db.put("target", "ONLINE");
        // The acl grants the current OS user rwx.
        db.put("acl", "owner:" + System.getProperty("user.name") + ":rwx");
        db.put("oracle_sid", "orcl1");
        // The stand-in client stubs/bin/sqlplus answers from stubs/dbs/tables.txt.
        db.put("oracle_home", new File("stubs").getAbsolutePath());
        db.put("db_name", "orcl");
        db.put("db_unique_name", "orcl");
        // The key joins host, resource type and resource name with "|".
        TelemetryHandler.upsertInMem("db_instance", Global.myhostname + "|ora.database.type|ora.orcl.db", db);
        // A new PDB starts pdb_backup unless it is running already.
        Global.dbUtlHandlerHash.put("pdb_backup", "running");

        PluggableDB.execute("pdb");

        // The key joins host, database name and PDB name with "_INT_", for example
        // "node1_INT_orcl_INT_PDB1".
        HashMap<String, String> pdb = TelemetryHandler.getInMem("pdb", Global.myhostname + "_INT_orcl_INT_PDB1");
        assertEquals("READ WRITE", pdb.get("state_details"));
        assertEquals("orcl", pdb.get("container_name"));
    }
}
