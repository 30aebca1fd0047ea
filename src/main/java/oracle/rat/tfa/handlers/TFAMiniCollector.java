/*
 * Thread that builds one directory of a mini collection. It copies the files named by incident
 * sources and cstate logs, writes a context.txt of its settings, and for type "OS" saves command
 * output. Callers set the optional fields through the setters and then start the thread; run reads
 * them once, returns nothing and logs its failures.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Collects the logs of one telemetry anomaly into a directory of the mini collection: the files
 * the incidents and cstate records name, the anomaly's context, and for OS alerts a snapshot of
 * the matching OS commands.
 */
public class TFAMiniCollector extends Thread {

  private List<HashMap<String, String>> incidents;
  private String rootDir;
  private String type;
  private Set<String> osAlerts;
  private String database;
  private String oracleHome;
  private String oracleSid;
  private String oracleSidInst;
  private String dbOwner;
  private Set<String> listeners;
  private List<HashMap<String, String>> diskgroupsList;
  private Set<String> backupAlerts;
  private Set<String> fileSystems;
  private Set<String> cstateLogs;

  public TFAMiniCollector(List<HashMap<String, String>> incidents, String rootDir, String type, Set<String> osAlerts) {
    // The incident list is copied, so later changes to the caller's list do not reach run; the
    // maps inside it and osAlerts are shared.
    this.incidents = incidents == null ? null : new java.util.ArrayList<HashMap<String, String>>(incidents);
    this.rootDir = rootDir;
    this.type = type;
    this.osAlerts = osAlerts;
  }

  public void run() {
    // The thread id makes the name unique among live threads; for example, type "DB" on thread 42
    // gives db_42.
    File dir = new File(rootDir, type.toLowerCase() + "_" + getId());
    // mkdirs also returns false when the directory already exists, and in that case nothing is
    // collected.
    if (!dir.mkdirs()) {
      TFACLogger.isalogger.error("TFAMiniCollector " + type + " cannot create " + dir);
      return;
    }
    // A LinkedHashSet drops repeated paths and keeps first-seen order, with incidents before
    // cstate logs.
    Set<String> files = new LinkedHashSet<String>();
    if (incidents != null) {
      for (HashMap<String, String> incident : incidents) {
        if (incident.get("source") != null) files.add(incident.get("source"));
      }
    }
    if (cstateLogs != null) files.addAll(cstateLogs);
    for (String name : files) {
      File src = new File(name);
      try {
        // Only regular files are copied, flat under their base names, so when two sources share a
        // name the one copied last is kept; a failed copy is logged and the rest continue.
        if (src.isFile()) Files.copy(src.toPath(), new File(dir, src.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (Exception e) {
        TFACLogger.isalogger.error("TFAMiniCollector " + type + " cannot copy " + name + " : " + e.getMessage());
      }
    }
    try (PrintWriter pw = new PrintWriter(new File(dir, "context.txt"))) {
      pw.println("type=" + type);
      pw.println("database=" + database);
      pw.println("oracle_home=" + oracleHome);
      // Unset fields print as "null"; oracle_sid falls back to oracleSidInst when oracleSid is
      // unset.
      pw.println("oracle_sid=" + (oracleSid != null ? oracleSid : oracleSidInst));
      pw.println("owner=" + dbOwner);
      pw.println("listeners=" + listeners);
      pw.println("diskgroups=" + diskgroupsList);
      pw.println("backup_alerts=" + backupAlerts);
      pw.println("os_alerts=" + osAlerts);
      pw.println("file_systems=" + fileSystems);
      pw.println("files=" + files);
    } catch (Exception e) {
      TFACLogger.isalogger.error("TFAMiniCollector " + type + " : " + e.getMessage());
    }
    // The type match here is exact and case-sensitive, unlike the lower-cased directory name.
    if (type.equals("OS") && osAlerts != null) {
      HashMap<String, String> cmds = new HashMap<String, String>();
      if (osAlerts.contains("cpu")) cmds.put("vmstat", HandlersUtil.getCommandLocation("vmstat") + " 1 3");
      if (osAlerts.contains("memory")) cmds.put("meminfo", HandlersUtil.getCommandLocation("cat") + " /proc/meminfo");
      // df also runs when file systems were set, even without a disk alert.
      if (osAlerts.contains("disk") || fileSystems != null) cmds.put("df", HandlersUtil.getCommandLocation("df") + " -P");
      HashMap<String, String> out = HandlersUtil.execCmds(cmds);
      for (String name : out.keySet()) {
        try {
          // Each command key becomes the file name, for example vmstat.txt; getBytes uses the
          // platform default charset.
          Files.write(new File(dir, name + ".txt").toPath(), out.get(name).getBytes());
        } catch (Exception e) {
          TFACLogger.isalogger.error("TFAMiniCollector OS " + name + " : " + e.getMessage());
        }
      }
    }
    TFACLogger.isalogger.info("TFAMiniCollector " + type + " collected into " + dir);
  }

  /**
   * Setters take effect in run only if called before start, because start orders these writes
   * before the thread reads them.
   */
  public void setDatabase(String database) {
    this.database = database;
  }

  public void setOracleHome(String oracleHome) {
    this.oracleHome = oracleHome;
  }

  public void setOracleSid(String oracleSid) {
    this.oracleSid = oracleSid;
  }

  public void setOracleSidInst(String oracleSidInst) {
    this.oracleSidInst = oracleSidInst;
  }

  public void setDbOwner(String dbOwner) {
    this.dbOwner = dbOwner;
  }

  public void setListeners(Set<String> listeners) {
    this.listeners = listeners;
  }

  public void setDiskgroupsList(List<HashMap<String, String>> diskgroupsList) {
    this.diskgroupsList = diskgroupsList;
  }

  public void setBackupAlerts(Set<String> backupAlerts) {
    this.backupAlerts = backupAlerts;
  }

  public void setOsAlerts(Set<String> osAlerts) {
    this.osAlerts = osAlerts;
  }

  public void setFileSystems(Set<String> fileSystems) {
    this.fileSystems = fileSystems;
  }

  public void setCstateLogs(Set<String> cstateLogs) {
    this.cstateLogs = cstateLogs;
  }
}
