/*
 * Queries ASM diskgroup space figures over SQL and upserts one in-memory record per diskgroup for
 * the local host. execute waits for asm_diskgroup data in the shared resource hash, then takes the
 * ASM sid and owner cached in Global or derives them from this host's asm_instance record, caching
 * them on success. getDgSpaceInfo runs the query from the CRS home and parses each row into a
 * field map keyed by diskgroup name.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/*
 * Collects ASM diskgroup space usage and indexes it in memory
 */

public class ASMDgSpaceHandler extends TFAQueryLucene implements TFAHandler {
  
  /**
   * Returns diskgroup name mapped to its fields; any exception is swallowed and the entries parsed
   * so far are returned, possibly none.
   */
  public static HashMap<String, HashMap<String, String>> getDgSpaceInfo(String oracleHomeAsm, String oracleSidAsm, String oracleOwnerAsm) {
    
    HashMap dgSpaceInfo = new HashMap();
    
    // The settings make each row one comma-separated line without headings, which the regex
    // depends on. pct_used is the used share of total_mb, e.g. total 1000 and free 250 give 75.
    String sql = "set heading off;\\n" +
    "set tab off;\\n" +
    "set colsep ',';\\n" +
    "set pagesize 0;\\n" +
    "set linesize 32767;\n" +
    "\n" +
    "set trimout on;\\n" +
    "select " +
    "group_number, " +
    "\'ora.\' || name || \'.dg\' , " +
    "state, " +
    "type, " +
    "total_mb, " +
    "free_mb, " +
    "required_mirror_free_mb, " +
    "usable_file_mb, " +
    "voting_files, " +
    "round((1- (free_mb / total_mb))*100, 2) pct_used " +
    "from v\\$asm_diskgroup order by 1;";
    
    try {
      Object pars = null;
      String retVal = TFADbUtlHelper.runSql(oracleHomeAsm, oracleSidAsm, sql, "sysasm", oracleOwnerAsm);
      TFACLogger.handlerlogger.debug("Processing ASMDiskgroupHandler, retVal = " + retVal);
      
      // The ten groups match the selected columns in order, and only usable_file_mb may be
      // negative. A row whose name has characters other than word characters and dots does not
      // match and is dropped.
      ArrayList<ArrayList<String>> groups = TFADbUtlHelper.getNGroups("(\\d+)\\s*,\\s*([\\w\\.]+)\\s*,\\s*(\\w+)\\s*,\\s*(\\w+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*"+
                                                                      ",\\s*(\\d+)\\s*,\\s*(-?\\d+)\\s*,\\s*(\\w+)\\s*,\\s*(\\d*\\.?\\d*)", retVal,
                                                                      10);
      for (ArrayList<String> g : groups) {
        HashMap dgFields = new HashMap();
        // Index 1, the ora.<name>.dg string, is kept out of the field map and becomes the outer
        // key, so a repeated name overwrites the earlier entry.
        dgFields.put( "group_number", g.get(0));
        dgFields.put( "state", g.get(2));
        dgFields.put( "type", g.get(3));
        dgFields.put( "total_mb", g.get(4));
        dgFields.put( "free_mb", g.get(5));
        dgFields.put( "required_mirror_free_mb", g.get(6));
        dgFields.put( "usable_file_mb", g.get(7));
        dgFields.put( "voting_files", g.get(8));
        dgFields.put( "pct_used", g.get(9));
        TFACLogger.handlerlogger.debug("Processing ASMDiskgroupHandler, dg = " + g.get(1) + " = " + dgFields.entrySet());
        dgSpaceInfo.put( g.get(1), dgFields);
      }
    } catch (Exception e) {
    }
    return dgSpaceInfo;
  } 
  
  public static void execute(String resource) {
    TFACLogger.handlerlogger.debug("Entering handler: " + resource);
    
    TFAHandler.setHandlerLastHealthyRun(resource, true);
    
    // This early exit happens before the running mark is set and leaves the resource not marked
    // done.
    if (!Global.dbUtlCrsResourceHash.containsKey("asm_diskgroup")) {
      TFACLogger.handlerlogger.debug("No ASM Diskgroup data to consume yet. Exiting: " + resource);
      return;
    }
    
    HashMap dgSpaceInfo = new HashMap();
    
    // Start collecting diskgroup information
    Global.dbUtlHandlerHash.put(resource, "running");
    
    String myhostname = Global.myhostname;
    String sid = "";
    String oracleOwner = "";
    boolean haveContext = false;
    String crsHome = Properties.getCRSHome();
        
    if (Global.dbUtlAsmDiskgroupSetup) {
      
      oracleOwner = Global.dbUtlOracleOwnerAsm;
      sid = Global.dbUtlOracleSidAsm;
      
      if (oracleOwner != null && !oracleOwner.isEmpty() && !oracleOwner.equalsIgnoreCase("error") && 
          sid != null && !sid.isEmpty() && !sid.equalsIgnoreCase("error"))
           haveContext = true;
    }
    
    if (!haveContext) {
        // Takes the first asm_instance record whose last_server is this host. If none matches,
        // asmRecords stays empty: sid becomes error, and the null acl makes the matcher throw,
        // which sets the owner to error.
        List asmList = TelemetryHandler.popLocalList("asm_instance");
        TFACLogger.handlerlogger.debug("Fetched asmList :" + asmList.size());
        HashMap asmRecords = new HashMap();
        
        for (int i = 0; i < asmList.size(); i++) {
          HashMap rec = (HashMap) asmList.get(i);
          if (((String) rec.get("last_server")).equals(myhostname)) {
            asmRecords = rec;
            break;
          }
        }
        
        // Is there an existing crsHome
        boolean hasOracleHomes = false;
        // Without a CRS home directory, sid and owner stay empty and no query is run.
        if ((new File(crsHome)).isDirectory())
          hasOracleHomes = true;
        try {
          if (hasOracleHomes && asmRecords != null) {
            
            TFACLogger.handlerlogger.debug("Processing ASMDiskgroupHandler, asmRecords = " + asmRecords.toString());
            sid = (String) asmRecords.get("oracle_sid");
            if (sid == null || (sid != null && sid.length() == 0))
              sid = "error";
            
            oracleOwner = (String) asmRecords.get("acl");
            try {
              // The owner is the word after owner: in the acl, e.g. owner:grid:rwx gives grid. An
              // acl without that prefix is kept whole.
              Pattern p = Pattern.compile("owner:(\\w+):.*");
              Matcher m = p.matcher(oracleOwner);
              if (m.find())
                oracleOwner = m.group(1);
            } catch (Exception e) {
              oracleOwner ="error";
            }              
          }             
        } catch (Exception e) {
          sid = "error";
          oracleOwner ="error";
        }
      
        if ((oracleOwner != null && !oracleOwner.isEmpty()) && !oracleOwner.equalsIgnoreCase("error") &&                  
            (sid != null && !sid.isEmpty()) && !sid.equalsIgnoreCase("error")) {
            // Caching the pair lets later runs skip the asm_instance lookup.
            Global.dbUtlOracleOwnerAsm = oracleOwner;
            Global.dbUtlOracleSidAsm = sid;
            Global.dbUtlAsmDiskgroupSetup = true;
            haveContext = true;
        }
    }
   
    TFACLogger.handlerlogger.debug("ASM - oracle_sid : " + sid + " asm_owner : " + oracleOwner);
    
    if (haveContext) {
      // Load diskgroup information
      dgSpaceInfo =  getDgSpaceInfo(crsHome, sid, oracleOwner);
    }
    
    // Index diskgroup information
    String resKey = "ora.diskgroup.type";
    // With no context the map is empty and nothing is indexed.
    for (String dgKey : (Set<String>) dgSpaceInfo.keySet()) {
      
      HashMap dgData = (HashMap) dgSpaceInfo.get(dgKey);
      
      for (String hierKey : CrsResource.getLoopKeys(resKey)) {
        // The record key is host|ora.diskgroup.type|ora.<name>.dg, and the same key is used under
        // every loop key.
        String key = myhostname + "|" + resKey + "|" + dgKey;
        
        if (TelemetryHandler.upsertInMem(hierKey, key, dgData))
          TFACLogger.handlerlogger.debug("ASMDgSpaceHandler Record indexed. loopKey = " + hierKey + ". recordKey =  " + key + 
                                         ".entrySet() : " + dgData.entrySet());
        else
          TFACLogger.handlerlogger.debug("ASMDgSpaceHandler Record not indexed. loopKey = " + hierKey + ". recordKey = " + key + 
                                         ".entrySet() : " + dgData.entrySet());         
      }
    }
    
    Global.dbUtlCrsResourceHash.put(resource, "true");
    Global.dbUtlHandlerHash.put(resource, "");
  }
}
