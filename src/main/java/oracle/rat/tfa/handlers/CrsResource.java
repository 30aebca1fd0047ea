package oracle.rat.tfa.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

/*
 * Turns the cluster's resource profiles and runtime states into in-memory records
 */

public class CrsResource extends TFAQueryLucene implements TFAHandler {

  /**
   * The in-memory data types a record of the CRS type is kept under: crs_resource, the type
   * itself, and the handler type that stands for it.
   */
  public static List<String> getLoopKeys(String crsType) {
    List<String> keys = new ArrayList<String>();
    keys.add("crs_resource");
    keys.add(crsType);
    if (crsType.equals("ora.database.type")) {
      keys.add("db_instance");
    } else if (crsType.equals("ora.asm.type")) {
      keys.add("asm_instance");
    } else if (crsType.equals("ora.diskgroup.type")) {
      keys.add("asm_diskgroup");
    }
    return keys;
  }

  /**
   * Each runtime entry, with its profile attributes, becomes a record keyed
   * "last_server|type|name" with lower-case attribute names, hostname and, for instances,
   * oracle_sid and db_name.
   */
  public static void execute(String resource) {
    Global.dbUtlHandlerHash.put(resource, "running");
    try {
      if (Global.dbUtlCrsRuntimeList != null) {
        for (String crsType : Global.dbUtlCrsRuntimeList.keySet()) {
          if (!getLoopKeys(crsType).contains(resource)) {
            continue;
          }
          for (HashMap<String, String> runtime : Global.dbUtlCrsRuntimeList.get(crsType)) {
            HashMap<String, String> record = new HashMap<String, String>();
            if (Global.dbUtlCrsProfileHash != null && Global.dbUtlCrsProfileHash.containsKey(runtime.get("NAME"))) {
              Global.dbUtlCrsProfileHash.get(runtime.get("NAME")).forEach((k, v) -> record.put(k.toLowerCase(), v));
            }
            runtime.forEach((k, v) -> record.put(k.toLowerCase(), v));
            if (crsType.equals("ora.diskgroup.type")) {
              // A disk group's state is v$asm_diskgroup's (ASMDgSpaceHandler); the cluster's is crsstate.
              record.put("crsstate", record.remove("state"));
            }
            if (record.get("last_server") == null || record.get("last_server").isEmpty()) {
              continue;
            }
            record.put("hostname", record.get("last_server"));
            if (record.containsKey("usr_ora_inst_name")) {
              record.put("oracle_sid", record.get("usr_ora_inst_name"));
            }
            if (record.containsKey("usr_ora_db_name")) {
              record.put("db_name", record.get("usr_ora_db_name"));
            }
            String key = record.get("last_server") + "|" + crsType + "|" + record.get("name");
            TelemetryHandler.upsertInMem(crsType, key, record);
            TelemetryHandler.upsertInMem(resource, key, record);
          }
        }
      }
      Global.dbUtlCrsResourceHash.put(resource, "true");
      Global.setHandlerCompleteness(resource);
    } catch (Exception e) {
      TFACLogger.handlerlogger.error("Exception in CrsResource : " + e.getMessage());
    }
    Global.dbUtlHandlerHash.put(resource, "");
  }
}
