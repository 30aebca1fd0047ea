/*
 * Collects basic operating system facts about the local host and stores them as one "server"
 * record. Shell commands are chosen by the lowercased os.name property, run together through
 * HandlersUtil.exec2Cmds, and their outputs come back in a map keyed by the same names. Host name,
 * data type, timestamp and time zone are then added to that map. The record is indexed both
 * through TFADbUtlHelper and into LuceneCache, unique on its timestamp.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

public class ServerHandler extends TFAQueryLucene implements TFAHandler{

  public static void execute(String state) {
    try {
      // Lowercasing lets the plain contains checks below match however the JVM capitalises the OS
      // name.
      String os = System.getProperty("os.name").toLowerCase();
      
      HashMap cmd = new HashMap();   
      
     
      // dateFormat is the per-thread yyyyMMddHHmmssSSS formatter from TFAHandler, so the value is
      // a 17-digit string down to milliseconds.
      String timestamp = dateFormat.get().format(new Date());

      // Get Timezone as well
      String connectionTimezone = Calendar.getInstance().getTimeZone().getID();
      
      // The Windows and AIX branches add no commands, so on those systems the record holds only
      // the fields added after the commands run.
      if (os.contains("windows")) {                   
      }
      else if (os.contains("solaris") || os.contains("sunos")) {
        cmd.put("domainname", HandlersUtil.getCommandLocation("domainname"));
        cmd.put("osname", HandlersUtil.getCommandLocation("uname") + " -s");
        cmd.put("down", HandlersUtil.getCommandLocation("last") + " reboot -n 10 | " + HandlersUtil.getCommandLocation("grep") + " down");
        cmd.put("boot", HandlersUtil.getCommandLocation("last") + " reboot -n 10 | " + HandlersUtil.getCommandLocation("grep") + " \"system boot\"");
        cmd.put("osversion", HandlersUtil.getCommandLocation("uname") + " -r");
      }
      else if (os.contains("aix")) {
      }
      else {
        // Linux and any other OS not matched above
        cmd.put("domainname", HandlersUtil.getCommandLocation("hostname") + " -d");
        cmd.put("osname", HandlersUtil.getCommandLocation("uname") + " -o");
        cmd.put("down", HandlersUtil.getCommandLocation("last") + " -x shutdown -n 10 | " + HandlersUtil.getCommandLocation("grep") + " shutdown");
        cmd.put("boot", HandlersUtil.getCommandLocation("last") + " -x reboot -n 10 | " + HandlersUtil.getCommandLocation("grep") + " reboot");
        // This value is an argument array for sh -c rather than a single string, because the glob
        // and the pipes need a shell to expand them.
        cmd.put("osversion", new String[] {HandlersUtil.getCommandLocation("sh"), "-c", (HandlersUtil.getCommandLocation("cat") + " /etc/*-release | " + HandlersUtil.getCommandLocation("grep")
            + " -E \"(^VERSION=|release)\" | " + HandlersUtil.getCommandLocation("tail") + " -1")});
      }   

      HashMap cmdOutputHash = HandlersUtil.exec2Cmds(cmd);
    
      // Add additional info      

      cmdOutputHash.put("hostname", Global.myhostname);      
      cmdOutputHash.put("data_type", "server");
      cmdOutputHash.put("timestamp", timestamp);
      cmdOutputHash.put("timezone", connectionTimezone);
      
      // Remove these counters for the server cmds
      cmdOutputHash.remove("down");
      // "down" and "boot" are still run as commands, but they are dropped here so the server
      // record keeps only the descriptive fields.
      cmdOutputHash.remove("boot");
               
      // Index uniquely on the timestamp field
      List<String> indexFields = new ArrayList<String>();
      indexFields.add("timestamp");  
      // The timestamp is the unique field, so runs in different milliseconds each produce a
      // separate record rather than replacing the previous one.
      TFADbUtlHelper.indexUniqueFields(cmdOutputHash, indexFields, false, null, null);            
      LuceneCache.indexUniqueFields (cmdOutputHash, indexFields, false);
    }catch(Exception e) {
      // When the exception has no message, only a generic line is logged and the stack trace is
      // not recorded.
      if(e.getMessage() != null) {
        TFACLogger.handlerlogger.error("Exception in ServerHandler : " + e.getMessage());
        
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String errMsg = sw.toString();
        TFACLogger.handlerlogger.debug("ServerHandler stacktrace " + errMsg);
      }else {
        TFACLogger.handlerlogger.error("Exception in ServerHandler.");
      }
    }
  }
  
  
}
