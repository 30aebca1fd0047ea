/*
 * Reads the latest RMAN database and archivelog backup rows for each fetched database and indexes
 * them as records of this resource. Each query runs as sysdba from the database's oracle_home with
 * a 10-second limit. A failure yields a placeholder record with -1 fields. Keys of successful rows
 * are gathered in rcv for purgeDeletedResources. Afterwards the records are indexed uniquely by
 * timestamp and in memory, and matching documents are deleted for each host that had one database
 * in this run.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/*
 * Backup status for databases
 */
public class DBBackUp extends TFAQueryLucene implements TFAHandler {
  
  public static boolean firstRun = true;
  
  public static void execute(String resource) {
    TFAHandler.setHandlerLastHealthyRun(resource, true);
    
    // FA environments mark the resource done and return without querying.
    if (Properties.envType != null && Properties.envType.equals("FA")) {
      TFACLogger.handlerlogger.debug("Exiting as Environment is FA");
      Global.dbUtlCrsResourceHash.put(resource, "true");
      return;
    }

    List dbs = fetchDBs();
    TFACLogger.handlerlogger.debug("Fetched dbs :" + dbs.size());

    // With no databases, the resource is marked done only once db_instance data exists.
    if (dbs.size() == 0) {
        TFACLogger.handlerlogger.debug("Exiting as there are no databases available.");
        if (Global.dbUtlCrsResourceHash.containsKey("db_instance"))
            Global.dbUtlCrsResourceHash.put(resource, "true");
        return;
    }

    Global.dbUtlHandlerHash.put(resource, "running");
    String key = "";
    HashMap<String, HashMap<String, String>> rcv = new HashMap<String, HashMap<String, String>>();
    HashMap dbhosts = new HashMap();
    
    TFACLogger.handlerlogger.debug("Entering db_backup Handler");
    // The highest recid picks one backup whose object type starts with DB and one ARCHIVELOG
    // backup, so there are up to two rows per database. The ' | ' separator is what the regex
    // below splits on.
    String sql = "set linesize 500 \\n" + 
                 "set colsep \' | \'\\n" + 
                 "select status, to_char(start_time,\'yyyy-MM-dd HH24:mi:ss\'), " + 
                 "      to_char(end_time,\'yyyy-MM-dd HH24:mi:ss\'), object_type, operation from v\\$rman_status where recid = " +
                 "(select max(recid) from v\\$rman_status where operation = \'BACKUP\' and object_type like \'DB%\') " +
                 "or recid = " +
                 "(select max(recid) from v\\$rman_status where operation = \'BACKUP\' and object_type = \'ARCHIVELOG\');";
    
    TFACLogger.handlerlogger.debug("SQL to Execute :" + sql);

    String timestamp = dateFormat.get().format(new Date());
    List backupEntries = new ArrayList();
    HashMap indexData = new HashMap();

    for (Iterator dbIterator = dbs.iterator(); dbIterator.hasNext();) {
      HashMap db = (HashMap) dbIterator.next();
      
      if(firstRun) {
          firstRun = false;
      }

      String sid = (String) db.get("oracle_sid");
      String owner = (String) db.get("oracle_owner");
      String home = (String) db.get("oracle_home");
      String dbname = (String) db.get("db_name");
      String db_unique_name = (String) db.get("db_unique_name");
      String hostname = (String) db.get("hostname");

      try {
        TFACLogger.handlerlogger.debug("SID:" + sid + " Owner:" + owner + " HOME:" + home + " dbname:" + dbname);
        // An empty or missing home is thrown so that the catch records a -1 placeholder for this
        // database.
        if (home.equals("") || !(new File(home)).isDirectory()) {
          throw new Exception("ORACLE_HOME " + home + " does not exist!");
        }

        String retVal = TFADbUtlHelper.runSql(home, sid, sql, "sysdba", owner, 10L, TimeUnit.SECONDS);
        TFACLogger.handlerlogger.debug("Retval :" + retVal);
        // The five groups are status, start, end, object type and operation. The operation is not
        // stored.
        ArrayList<ArrayList<String>> groups = TFADbUtlHelper.getNGroups("(.+?)\\s+\\|(.+)\\s+\\|(.+)\\s+\\|(.+?)\\s+\\|(.+?)", retVal, 5);

        for (ArrayList<String> g : groups) {
          HashMap backup = new HashMap();
          backup.put("data_type", resource);
          backup.put("timestamp",timestamp);
          backup.put("hostname", hostname);
          backup.put("db_name", dbname);
          backup.put("db_unique_name", db_unique_name);
          backup.put("status", g.get(0).trim());
          backup.put("start_time", g.get(1).trim());
          backup.put("end_time", g.get(2).trim());
          backup.put("type", g.get(3).trim());

          String keyName = "db_name_INT_type";
          // For example, db name SALES and type ARCHIVELOG give SALES_INT_ARCHIVELOG. rs then gets
          // keyName_SEP_key_SEP_hostname_SEP_<host>, with a null host as empty.
          key = (String) backup.get("db_name") + "_INT_" + (String) backup.get("type");
            if (!rcv.containsKey(resource))
                rcv.put(resource, new HashMap());
            HashMap rs = rcv.get(resource);
            String kname = "hostname";
            String kvalue = (String) backup.get("hostname");
            if (kvalue == null)
                kvalue = "";
            rs.put(keyName + "_SEP_" + key + "_SEP_" + kname + "_SEP_" + kvalue, "T");
            dbhosts.put(dbname,hostname);

            rcv.put(resource, rs);

          if (TFADbUtlIndexer.updateServerResource(backup, keyName, key)) {
            TFACLogger.handlerlogger.debug("DBBackUp, updateServerResource() succeeded.");
          } else {
            TFACLogger.handlerlogger.debug("DBBackUp, updateServerResource() failed.");
          }
          
          // The key is hostname, sid and key run together. Placeholders from the catch never enter
          // indexData, so they reach only the unique index.
          indexData.put((String) backup.get("hostname") + sid + "_INT_" + key, backup);
          
          backupEntries.add(backup);
        }
        
      } catch (Exception e) {
        TFACLogger.handlerlogger.debug("Exception running " + className + " handler " + e.getMessage());
        HashMap backup = new HashMap();
        backup.put("data_type", resource);
        backup.put("timestamp",timestamp);
        backup.put("hostname",hostname);
        backup.put("db_name",dbname);
        backup.put("db_unique_name",db_unique_name);
        backup.put("status","-1");
        backup.put("start_time","-1");
        backup.put("end_time","-1");
        backup.put("type","-1");
        backupEntries.add(backup);
        dbhosts.put(dbname,hostname);
      }
    }
    // rcv holds keys only from rows of successful queries.
    if(TFADbUtlIndexer.purgeDeletedResources(rcv)) {
          TFACLogger.handlerlogger.debug("DBBackUp, purgeDeletedResources() succeeded.");
    } else {
          TFACLogger.handlerlogger.debug("DBBackUp, purgeDeletedResources() failed.");
    }

    List keyFields = new ArrayList();
    keyFields.add("timestamp");
    TFAHandler.indexUniqueData(backupEntries, keyFields, false);
    TFAHandler.indexInMem("DBBackUp", resource, indexData);
    
    // Remove any records without a parent
    for (Iterator i = dbhosts.keySet().iterator(); i.hasNext();) {
      String dbname = (String) i.next();
      String hostname = (String) dbhosts.get(dbname);
      // A host with several databases in this run keeps the entries of all of them.
      if (Collections.frequency(dbhosts.values(), hostname) > 1)
        continue;
      
      // The document is matched on data_type, hostname and a !db_name field holding this run's
      // database name. Lookup and delete errors are ignored.
      HashMap dbdocid = new HashMap();
      dbdocid.put("data_type", resource);
      dbdocid.put("hostname", hostname);
      dbdocid.put("!db_name", dbname);
      try {
        if(TFADbUtlHelper.existsIndexEntry(dbdocid)) {
          TFADbUtlHelper.deleteDocument(dbdocid);
          TFACLogger.handlerlogger.debug("DBBackUp, deleted records w/o a parent.");
        }
      } catch (Exception e) {}
    }
    // Marks the resource done and clears the running flag set above.
    Global.dbUtlCrsResourceHash.put(resource, "true");
    Global.dbUtlHandlerHash.put(resource, "");
  }
}
