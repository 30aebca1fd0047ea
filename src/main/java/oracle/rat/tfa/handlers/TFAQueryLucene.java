/*
 * Builds the list of running database instances on this host from the in-memory db_instance
 * entries. An entry is kept when its hostname equals Global.myhostname, its state is online (or
 * intermediate with an online target) and its SID is non-empty; the owner is taken from the acl
 * and missing database names default to empty. A failing entry is logged and skipped.
 */
package oracle.rat.tfa.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

public class TFAQueryLucene {

  public static List<HashMap<String, String>> fetchDBs() {
    String oracleSID = "";
    List<HashMap<String, String>> blocksList = new ArrayList<HashMap<String, String>>();
    HashMap cmd = new HashMap();
    
    List<HashMap<String, String>> dbInHashList = new ArrayList<HashMap<String, String>>();
    
    // Get host
    cmd.put("hostnamelong", HandlersUtil.getCommandLocation("hostname"));
    HashMap hostHash = HandlersUtil.execCmds(cmd);
    String hostname = (String)hostHash.get("hostnamelong");
    hostname = hostname.split("\\.")[0];

    try {
      // Go through the in-memory db_instance entries
      HashMap tsFullHash = TelemetryHandler.getAllInMemCopy("db_instance");
                  
      for(String k : (Set<String>)tsFullHash.keySet()) {                      
        try {
        HashMap dbHash = (HashMap)tsFullHash.get(k);
        String sid= (String) dbHash.get("oracle_sid");
        String acl= (String) dbHash.get("acl");
        String state= (String) dbHash.get("state");
        String target= (String) dbHash.get("target");
        TFACLogger.handlerlogger.debug("Fetching dbs, entry : " + dbHash.entrySet());
        
        // An entry without a hostname throws here. The catch below then logs and skips that entry,
        // and the scan goes on with the rest.
        if(!((String)dbHash.get("hostname")).equals(Global.myhostname)) { 
          continue; 
        }             
        
        // && binds tighter than ||: "ONLINE on node1" passes, "INTERMEDIATE" passes only with an
        // ONLINE target, and "OFFLINE" is skipped; an intermediate state with a null target throws
        // and the entry is skipped.
        if(state != null && (Pattern.compile("^online", Pattern.CASE_INSENSITIVE).matcher(state).find() ||
            Pattern.compile("INTERMEDIATE", Pattern.CASE_INSENSITIVE).matcher(state).find() && 
            Pattern.compile("ONLINE", Pattern.CASE_INSENSITIVE).matcher(target).find())) {
         
          try {
            // An acl such as "owner:oracle:rwx,pgrp:dba:r-x" yields "oracle"; with no match the
            // full acl string stays, and a null acl throws and becomes "".
            Pattern p = Pattern.compile("owner:(\\w+):.*");
            Matcher m = p.matcher(acl);
            if(m.find()) {
              acl = m.group(1);
            }
          }catch (Exception e) {
            acl = "";
          }
          // Entries with a null or empty SID are dropped without a log line.
          if(sid != null && !sid.equals("")) {
            if(!dbHash.containsKey("db_unique_name")) {dbHash.put("db_unique_name", "");}
            if(!dbHash.containsKey("db_name")) {dbHash.put("db_name", "");}
            dbHash.put("oracle_sid", sid);
            dbHash.put("oracle_owner", acl);
            TFACLogger.handlerlogger.debug("Fetching dbs, added db for oracle_sid: " + sid);
            dbInHashList.add(dbHash);
          }
        }else {
          TFACLogger.handlerlogger.debug("Fetching dbs, ignoring oracle_sid : " + sid + " as DB is not running. state=" + state);
        }                                                
        } catch (Exception ex) {
          TFACLogger.handlerlogger.error("Exception while fetching dbs, skipping entry " + k + ": " + ex);
        }
      } // for loop                                          
    } catch (Exception e) {                     
      // The exception is logged, and the list gathered so far is returned.
      TFACLogger.handlerlogger.error("Exception while fetching dbs: " + e);
    }
    // Returns an empty list when no entry qualifies.
    return dbInHashList;
  }
  
}
