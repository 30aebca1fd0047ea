package oracle.tfa.crs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Stand-in for the cluster software's resource query client. It reads the resources from
 * "crsctl stat res -f" (profiles) or "-v" (runtime state, one block per instance): blocks of
 * KEY=VALUE lines split by blank lines, each with NAME and TYPE. Profiles go to
 * Global.dbUtlCrsProfileHash (by name) and dbUtlCrsProfileList (by type), runtime states to
 * Global.dbUtlCrsRuntimeList (by type).
 */
public class SrvmHelperWrapper {

  public void queryCrs(String crsHome, String flag) throws Exception {
    Process p = new ProcessBuilder(crsHome + File.separator + "bin" + File.separator + "crsctl", "stat", "res", flag)
        .redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
      throw new Exception("crsctl stat res " + flag + " failed: " + out);
    }
    HashMap<String, HashMap<String, String>> byName = new HashMap<String, HashMap<String, String>>();
    HashMap<String, List<HashMap<String, String>>> byType = new HashMap<String, List<HashMap<String, String>>>();
    for (String block : out.split("\\n\\s*\\n")) {
      HashMap<String, String> attrs = new HashMap<String, String>();
      for (String line : block.split("\\n")) {
        int eq = line.indexOf('=');
        if (eq > 0) {
          attrs.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
      }
      if (attrs.get("NAME") == null || attrs.get("TYPE") == null) {
        continue;
      }
      byName.put(attrs.get("NAME"), attrs);
      byType.computeIfAbsent(attrs.get("TYPE"), t -> new ArrayList<HashMap<String, String>>()).add(attrs);
    }
    if (flag.equals("-f")) {
      Global.dbUtlCrsProfileHash = byName;
      Global.dbUtlCrsProfileList = byType;
    } else {
      Global.dbUtlCrsRuntimeList = byType;
    }
  }
}
