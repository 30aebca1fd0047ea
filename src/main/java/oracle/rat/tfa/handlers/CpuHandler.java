/*
 * Samples CPU count, load average and, on Linux, vmstat utilisation for the local host, and
 * indexes one server_cpu record keyed by timestamp. Commands are chosen from the os.name property
 * and run together through HandlersUtil.exec2Cmds. Their outputs are reduced in place in the
 * returned map, which is then indexed uniquely and in memory. A caught exception is logged, and
 * the resource is still marked done.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

/*
 * Collects server CPU data
 */

public class CpuHandler extends TFAQueryLucene implements TFAHandler {
  
  public static void execute(String resource) {
    try {
      Global.dbUtlHandlerHash.put(resource, "running");
      
      String userLocale = System.getProperty("os.name").toLowerCase();
      HashMap cmds = new HashMap();
      HashMap data = new HashMap();
      String timestamp = dateFormat.get().format(new Date());
      HashMap hostData = new HashMap();
      
      // Run commands
      cmds.put("load_average", HandlersUtil.getCommandLocation("uptime"));
      // On systems other than Solaris and Linux, count runs echo -1 and there is no vmstat entry,
      // so every utilisation field becomes -1.
      if (userLocale.contains("solaris") || userLocale.contains("sunos")) {
        String[] a = {HandlersUtil.getCommandLocation("sh"),"-c",HandlersUtil.getCommandLocation("psrinfo") + " | " + HandlersUtil.getCommandLocation("grep") + " \"Status.*processor\" | " + HandlersUtil.getCommandLocation("wc") + " -l"};
        cmds.put("count", a);
      }
      else {
        if (userLocale.contains("linux")) {
          String[] a = {HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("lscpu") + " | " + HandlersUtil.getCommandLocation("grep") + " \"^CPU(s)\""};
          cmds.put("count", a);
          // vmstat takes two 1-second samples; the group line is filtered out, leaving the column
          // names first. The last line, the second sample, reflects the interval rather than
          // averages since boot.
          String[] b = {HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("vmstat") + " -w 1 2 | " + HandlersUtil.getCommandLocation("grep") + " -v procs"};
          cmds.put("vmstat", b);            
        }
        else
          cmds.put("count", HandlersUtil.getCommandLocation("echo") + " -1");
      }
      HashMap output = HandlersUtil.exec2Cmds(cmds, true);
      
      // Fetch execution outputs
      output.put("load_average", TFADbUtlHelper.getFirstGroup(".*load average: (.*)", (String) output.get("load_average")));
      // The optional CPU...: prefix handles the lscpu line, e.g. CPU(s): 8 gives 8. The Solaris wc
      // -l output is a bare number.
      output.put("count", TFADbUtlHelper.getFirstGroup("^\\s*(?:CPU.*:\\s+)?(\\d+).*", (String) output.get("count")));
      
      // Collect information from vmstat
      if (output.containsKey("vmstat")){
        // Columns are found by their names in the header line: us, sy, id and wa. The first
        // column is the run queue. pct_util is 100 minus idle, e.g. idle 93 gives 7.
        String[] lines = ((String) output.get("vmstat")).split("\n");
        List<String> names = Arrays.asList(lines[0].trim().split("\\s+"));
        String[] bigStuff = lines[lines.length - 1].trim().split("\\s+");
        TFACLogger.handlerlogger.debug("CpuHandler pieces array : " + Arrays.toString(bigStuff));
        // A column name missing from the header gives index -1 and throws. Any parse failure here
        // skips indexing for this run.
        output.put("pct_user", bigStuff[names.indexOf("us")]);
        output.put("pct_sys", bigStuff[names.indexOf("sy")]);
        output.put("pct_idle", bigStuff[names.indexOf("id")]);
        output.put("pct_util", Long.toString(100 - Long.parseLong(bigStuff[names.indexOf("id")])));
        output.put("pct_wio", bigStuff[names.indexOf("wa")]);
        output.put("run_queue_size", Long.toString(Long.parseLong(bigStuff[0])));
      }
      else {
        output.put("pct_user", "-1");
        output.put("pct_sys", "-1");
        output.put("pct_idle", "-1");
        output.put("pct_wio", "-1");
        output.put("pct_util", "-1");
        output.put("run_queue_size", "-1");
      }
      // The raw vmstat text is dropped so that only the parsed fields are indexed.
      output.remove("vmstat");      
      output.put("hostname", Global.myhostname);
      output.put("data_type", "server_cpu");
      output.put("timestamp", timestamp);
      TFACLogger.handlerlogger.debug("CpuHandler server_cpu entry : " + output.entrySet());
      
      // Index server information
      List key = new ArrayList();
      key.add("timestamp");   
      // timestamp is the unique key field. The same map is then indexed in memory under this
      // host's name.
      TFADbUtlHelper.indexUniqueFields(output, key, false, null, null);
      hostData.put(Global.myhostname, output);
      TFAHandler.indexInMem("CpuHandler", resource, hostData);
    } catch (Exception e) {
      // An exception without a message is logged without its stack trace.
      if (e.getMessage() != null) {
        TFACLogger.handlerlogger.error("Exception in CpuHandler : " + e.getMessage());
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String sStackTrace = sw.toString();
        TFACLogger.handlerlogger.debug("CpuHandler stacktrace " + sStackTrace);
      } else
        TFACLogger.handlerlogger.error("Exception in CpuHandler.");
    }
  
    // Reached after both success and a caught exception, so the resource is marked done and the
    // running flag is cleared.
    Global.dbUtlCrsResourceHash.put(resource, "true");
    Global.dbUtlHandlerHash.put(resource, "");
  }
}
