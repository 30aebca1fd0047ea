/*
 * Checks that a blackout on a database also covers that database's pluggable databases, but only
 * while the blackout is in effect. The test loads Properties from a shared temporary home and
 * copies the hierarchy XML from the test resources into home/resources. It records one current
 * blackout (db1) and one that has already ended (db3), then syncs them. Only after that does it
 * initialise the hierarchy and query findCascadeBlackout with hand-built PDB records.
 */
package oracle.rat.tfa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;

class BlackoutHierarchyTest {

    @TempDir
    static Path home;

    @Test
    void databaseBlackoutCoversItsPdbsOnlyWhileLive() throws Exception {
        Properties.load(home.toString());
        Files.createDirectories(home.resolve("resources"));
        Files.createDirectories(home.resolve("db"));
        try (InputStream in = getClass().getResourceAsStream("/tfactlblackouthierarchy.xml")) {
            Files.copy(in, home.resolve("resources/tfactlblackouthierarchy.xml"));
        }
        String host = Global.myhostname;
        long now = System.currentTimeMillis();
        // 3600000 ms is one hour, so db1's window runs from now until an hour from now and is live
        // at query time.
        Blackout.add(host, "database", "db1", "all", new Date(now), new Date(now + 3600000), "patching", false);
        // This window opens two hours ago and closes one hour ago, so db3 has a blackout that has
        // ended.
        Blackout.add(host, "database", "db3", "all", new Date(now - 7200000), new Date(now - 3600000), "done", false);
        Blackout.syncBlackoutInCluster();

        BlackoutHierarchy hierarchy = BlackoutHierarchy.getInstance();
        hierarchy.inizitalizeBlackoutHierarchy();
        // A PDB inside db1 inherits db1's blackout, and the result reports the blocking target
        // type in upper case.
        Blackout.BlackoutInformation info = hierarchy.findCascadeBlackout("pdb", pdb(host, "db1"));
        assertNotNull(info);
        assertEquals("DATABASE", info.getTargetType());
        // db2 never had a blackout, so no cascade is found.
        assertNull(hierarchy.findCascadeBlackout("pdb", pdb(host, "db2")));
        // db3's blackout exists but has expired, so it no longer covers its PDBs.
        assertNull(hierarchy.findCascadeBlackout("pdb", pdb(host, "db3")));
    }

    /**
     * Builds the record shape the lookup is fed: a PDB named PDB1 on the given host, with db_name
     * and container_name both set to the container database.
     */
    private static HashMap<String, String> pdb(String host, String container) {
        HashMap<String, String> record = new HashMap<>();
        record.put("hostname", host);
        record.put("name", "PDB1");
        record.put("db_name", container);
        record.put("container_name", container);
        return record;
    }
}
