/*
 * Fills Global's CRS profile and runtime tables by hand for one ASM instance and one disk group on
 * this host, with the current OS user as owner in the ACL. It then runs the instance, disk group
 * and space handlers in that order. The disk group's in-memory row is read under the key
 * host|ora.diskgroup.type|ora.DATA.dg.
 */
package oracle.rat.tfa.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;

class CrsResourceTest {

    @Test
    void aDiskGroupKeepsItsClusterStateBesideItsAsmState() throws Exception {
        String host = Global.myhostname;
        // Fresh maps replace whatever earlier tests left in these static tables.
        Global.dbUtlCrsProfileHash = new HashMap<String, HashMap<String, String>>();
        Global.dbUtlCrsProfileHash.put("ora.asm", new HashMap<String, String>(Map.of("USR_ORA_INST_NAME", "+ASM1",
                "ACL", "owner:" + System.getProperty("user.name") + ":rwx")));
        Global.dbUtlCrsRuntimeList = new HashMap<String, List<HashMap<String, String>>>();
        Global.dbUtlCrsRuntimeList.put("ora.asm.type", List.of(new HashMap<String, String>(Map.of("NAME", "ora.asm", "STATE", "ONLINE", "LAST_SERVER", host))));
        Global.dbUtlCrsRuntimeList.put("ora.diskgroup.type", List.of(new HashMap<String, String>(Map.of("NAME", "ora.DATA.dg", "STATE", "ONLINE", "LAST_SERVER", host))));
        // The stand-in client stubs/bin/sqlplus answers v$asm_diskgroup from stubs/dbs/tables.txt.
        Properties.setCRSHome(new File("stubs").getAbsolutePath());

        // The handlers run in the same order as their telemetry names: instance, then disk groups,
        // then disk group space.
        CrsResource.execute("asm_instance");
        CrsResource.execute("asm_diskgroup");
        ASMDgSpaceHandler.execute("asm_diskgroup_space");

        HashMap<String, String> dg = TelemetryHandler.getInMem("asm_diskgroup", host + "|ora.diskgroup.type|ora.DATA.dg");
        // TelemetryHandler reports the disk group ONLINE from crsstate.
        assertEquals("ONLINE", dg.get("crsstate"));
        // The ASM-side state MOUNTED must sit beside crsstate in the same row, not replace it.
        assertEquals("MOUNTED", dg.get("state"));
    }
}
