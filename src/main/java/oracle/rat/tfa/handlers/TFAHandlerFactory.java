/*
 * Maps lower-case schedule member names to handler class names in this package; getHandler returns
 * the name qualified with this class's package.
 */
package oracle.rat.tfa.handlers;

import java.util.HashMap;

/**
 * Names the handler class whose static execute(String) runs a schedule member.
 */
public class TFAHandlerFactory {

  private static final HashMap<String, String> handlers = new HashMap<String, String>();

  static {
    handlers.put("server_cpu", "CpuHandler");
    handlers.put("server_memory", "MemoryHandler");
    handlers.put("server_disk", "DiskHandler");
    handlers.put("server", "ServerHandler");
    handlers.put("db_tablespace", "DBTablespace");
    handlers.put("db_backup", "DBBackUp");
    handlers.put("db_recovery_area", "DBRecoveryArea");
    handlers.put("db_dataguard", "DBDataguard");
    handlers.put("pdb", "PluggableDB");
    handlers.put("pdb_backup", "PluggableDBBackup");
    handlers.put("asm_diskgroup_space", "ASMDgSpaceHandler");
    handlers.put("cstate", "Cstate");
    handlers.put("crsmon", "SrvmHelper");
    // The four CRS keys share one class; CrsResource selects its records by the member name it is
    // given.
    handlers.put("crs_resource", "CrsResource");
    handlers.put("asm_instance", "CrsResource");
    handlers.put("db_instance", "CrsResource");
    handlers.put("asm_diskgroup", "CrsResource");
  }

  /**
   * The member's own handler, else the one its mapping names; null runs nothing.
   */
  public static String getHandler(String commandId, String mapping) {
    // Lookups lower-case the input, so "DB_INSTANCE" finds db_instance; a null commandId throws
    // NullPointerException.
    String name = handlers.get(commandId.toLowerCase());
    if (name == null && mapping != null && handlers.containsKey(mapping.toLowerCase())) {
      name = handlers.get(mapping.toLowerCase());
    }
    // For example, getHandler("x", "server_cpu") falls back to the mapping and yields
    // oracle.rat.tfa.handlers.CpuHandler.
    return name == null ? null : TFAHandlerFactory.class.getPackage().getName() + "." + name;
  }
}
