/*
 * Gathers the backup status of each pluggable database in every database that fetchDBs returns and
 * publishes it as records for the handler. For each database, execute runs one SQL*Plus query as
 * sysdba and parses each output line into a row. It registers each row as a server resource,
 * purges resources not seen in this run, and then indexes the rows. Two static fields persist
 * between runs. A first run that gets empty output for a database records it and schedules one
 * retry five minutes later. The retry queries only those databases and merges its rows into the
 * existing in-memory data.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

@SuppressWarnings("unchecked")
public class PluggableDBBackup extends TFAQueryLucene implements TFAHandler
{
	/**
	 * True only while the retry run scheduled at the end of execute is pending or running; that
	 * retry resets it to false before it finishes.
	 */
	static private boolean handlerRescheduled = false;
	/**
	 * Unique names of databases whose query output was empty on a normal run; only these are
	 * queried on the retry, and the set is cleared after it.
	 */
	static private Set <String> rescheduledDbs = new HashSet();
	
	
	@SuppressWarnings({ "rawtypes", "unused" })
	public static void execute(String handler)
	{
		String      retVal = null;
		
		// Marks the handler healthy before any early return below.
		TFAHandler.setHandlerLastHealthyRun(handler, true);
		
		// In an FA environment the handler reports itself done without querying anything.
		if(Properties.envType != null && Properties.envType.equals("FA")) {
			TFACLogger.handlerlogger.debug("Exiting as Environment is FA");
			Global.dbUtlCrsResourceHash.put(handler, "true");
			return;
		}
		List        databases = fetchDBs();
		TFACLogger.handlerlogger.debug("Fetched dbs :"+databases.size()+" list: "+ databases.toString());
		if (databases.size() == 0)
		{
			TFACLogger.handlerlogger.debug("Exiting as there are no databases available.");
			
			// When there are no databases, the handler is marked done only if the "db_instance"
			// key is already present.
			if (Global.dbUtlCrsResourceHash.containsKey("db_instance"))
			{
				Global.dbUtlCrsResourceHash.put(handler, "true");
			}
			return;
		}
		
		// Stays "running" for the whole loop and is set back to "" once indexing completes.
		Global.dbUtlHandlerHash.put(handler, "running");
		HashMap sourceResources = new HashMap();
		TFACLogger.handlerlogger.debug("Entering pdb_backup Handler");
		// One timestamp is shared by every row of this run, and it is the unique key used at
		// indexing.
		String timestamp = dateFormat.get().format(new Date());
		List uniqueData = new ArrayList();
		HashMap indexedData = new HashMap();
		Iterator itDb = databases.iterator();
		ArrayList query;
		while (itDb.hasNext())
		{
			HashMap db = (HashMap)itDb.next();
			String oracleSid = (String)db.get("oracle_sid");
			String oracleOwner = (String)db.get("oracle_owner");
			String oracleHome = (String)db.get("oracle_home");
			String dbUniqueName = (String)db.get("db_unique_name");
			String hostName = (String)db.get("hostname");
			long startTime = 0;
			// On a rescheduled run only the databases that timed out are queried again
			if(handlerRescheduled && !rescheduledDbs.contains(dbUniqueName)) {
				continue;
			}
			try
			{
				// A blank or missing home jumps to the catch, which builds a placeholder row with
				// "-1" values that is written only to the debug log, so the database contributes
				// no rows.
				if (oracleHome.equals("") || !new File(oracleHome).isDirectory())
					throw new Exception("ORACLE_HOME "+oracleHome+" does not exist!");
		    	String dbStatus = "";
				String tsQuery = null;
				query = null;
				// The first branch reports each PDB's latest PDB-level RMAN backup session,
				// mapping COMPLETED to 1, FAILED to 0 and any other status to 1. The union branch
				// reports 1 for PDBs with no such backup, so every PDB yields one "metric , pdb ,
				// status" line.
				String sql = "set linesize 200;\\n" + 
				             "column metric format a50;\\n" +
				             "column pdb_name format a50;\\n" +
				             "column status format a5;\\n" +
				             "select 'HEALTH.DB.PDB_BACKUP_STATUS' metric,',',\\n" +
				             "       f.pdb_name pdb_name,',',\\n" +
				             "       case\\n" +
				             "         when a.status like 'COMPLETED%' then '1'\\n" +
				             "         when a.status like 'FAILED'     then '0'\\n" +
				             "         else '1'\\n" +
				             "       end status\\n" +
				             "       from v\\$rman_status a,\\n" +
				             "            dba_pdbs f,\\n" +
				             "            (select max(d.session_recid) session_recid, c.con_id\\n" +
				             "                    from v\\$backup_piece b,\\n" +
				             "                         v\\$backup_datafile c,\\n" +
				             "                         v\\$rman_status d\\n" +
				             "                    where b.set_stamp = c.set_stamp\\n" +
				             "                          and b.set_count = c.set_count\\n" +
				             "                          and c.backed_by_pdb = 'YES'\\n" +
				             "                          and b.rman_status_recid = d.recid\\n" +
				             "                          and b.rman_status_stamp = d.stamp\\n" +
				             "                          and d.operation = 'BACKUP PLUGGABLE DATABASE'\\n" +
				             "                    group by c.con_id) e\\n" +
				             "       where a.session_recid = e.session_recid\\n" +
				             "             and e.con_id = f.pdb_id\\n" +
				             "             and operation = 'RMAN'\\n" +
				             "union\\n" +
				             "select 'HEALTH.DB.PDB_BACKUP_STATUS' metric,',', pdb_name,',', '1' status\\n" +
				             "       from dba_pdbs\\n" +
				             "       where pdb_name not in\\n" +
				             "       (\\n" +
				             "        select f.pdb_name pdb_name\\n" +
				             "               from v\\$rman_status a,\\n" +
				             "                    dba_pdbs f,\\n" +
				             "                    (select max(d.session_recid) session_recid, c.con_id\\n" +
				             "                            from v\\$backup_piece b,\\n" +
				             "                                 v\\$backup_datafile c,\\n" +
				             "                                 v\\$rman_status d\\n" +
				             "                            where b.set_stamp = c.set_stamp\\n" +
				             "                                  and b.set_count = c.set_count\\n" +
				             "                                  and c.backed_by_pdb = 'YES'\\n" +
				             "                                  and b.rman_status_recid = d.recid\\n" +
				             "                                  and b.rman_status_stamp = d.stamp\\n" +
				             "                                  and d.operation = 'BACKUP PLUGGABLE DATABASE'\\n" +
				             "                            group by c.con_id) e\\n" +
				             "               where a.session_recid = e.session_recid\\n" +
				             "                     and e.con_id = f.pdb_id\\n" +
				             "                     and operation = 'RMAN'\\n" +
				             "       );";
				startTime = System.currentTimeMillis();
				retVal = TFADbUtlHelper.runSql(oracleHome,oracleSid,sql,"sysdba",oracleOwner);
				TFACLogger.handlerlogger.debug("Retval for PDBSs Backup Status: "+retVal+" for DB: "+(String)db.get("db_unique_name"));
				TFACLogger.handlerlogger.debug("pdb_backup sql, for database: " + dbUniqueName + " time taken: " + Utilities.elapsedTime(startTime) + "seconds");
				// Empty output on a normal run queues the database for the retry; on the retry
				// itself nothing is queued, so retries never chain. Parsing empty output yields no
				// rows.
				if(retVal.isEmpty() && !handlerRescheduled) {
					TFACLogger.handlerlogger.info("pdb_backup sql timed out for database: " + dbUniqueName);
					rescheduledDbs.add(dbUniqueName);
				}
				// Groups are metric, PDB name and numeric status. A line
				// "HEALTH.DB.PDB_BACKUP_STATUS , PDB1 , 0" gives pdb_name PDB1 and backup_status 0
				// from positions 1 and 2.
				query = TFADbUtlHelper.getNGroups("([\\w\\$\\.]+)\\s+,\\s+([\\w\\$\\.]+)\\s+,\\s+(\\d+)\\s*", retVal,3);					
					
				Iterator itQuery = query .iterator();
				while(itQuery.hasNext()) {
					ArrayList qEntry = (ArrayList) itQuery.next();
					HashMap row = new HashMap();
					row.put("data_type",handler);
					row.put("timestamp", timestamp);
					row.put("hostname",hostName);
					row.put("pdb_name",qEntry.get(1));
					row.put("container_name",dbUniqueName);
					row.put("backup_status",qEntry.get(2));
		
					// Update server resource
					String sourceId = "container_name" + "_INT_" + "pdb_name";
					String resourceId = (String)row.get("container_name") + "_INT_" + (String)row.get("pdb_name");
					String source = handler;
					String host = (String)row.get("hostname");
					// All resources go under the one handler key, each as a compound key mapped to
					// "T", so sourceResources lists every resource seen in this run.
					HashMap updateResource = new HashMap();
					if (!sourceResources.containsKey(source))
						updateResource = new HashMap();
					else
						updateResource = (HashMap) sourceResources.get(source);
							
					// A null host becomes "" only in the resource key; the row itself is left
					// unchanged.
					if(host == null)
						host = "";
		
					updateResource.put(sourceId + "_SEP_" + resourceId + "_SEP_" + "hostname" + "_SEP_" + host, "T");
					sourceResources.put(source, updateResource);
		
					if (TFADbUtlIndexer.updateServerResource(row, sourceId, resourceId) == true)
					{
						TFACLogger.handlerlogger.debug("PluggableDB, updateServerResource() succeeded.");
					}
					else
					{
						TFACLogger.handlerlogger.error("PluggableDB, updateServerResource() failed.");
					}
		
					// Keyed by host, container and PDB, so a repeated PDB line for the same
					// database replaces the earlier row here, while uniqueData keeps both.
					indexedData.put((String)row.get("hostname")+"_INT_"+resourceId, row);
					uniqueData.add(row);
				}
			} catch(Exception e) {
				HashMap row = new HashMap();
				row.put("data_type",handler);
				row.put("timestamp",timestamp);
				row.put("hostname",hostName);
				row.put("pdb_name", "-1");
				row.put("container_name",dbUniqueName);
				row.put("backup_status","-1");
				TFACLogger.handlerlogger.debug("Exception running "+className+" handler "+e.getMessage()+". record : "+row.entrySet());
			}
		}
		// Remove pdbs for which there are no active pdbs
		if (handlerRescheduled)
		{
			TFACLogger.handlerlogger.debug("PluggableDB, purgeDeletedResources() skipped on a retry run.");
		}
		else if (TFADbUtlIndexer.purgeDeletedResources(sourceResources))
		{
			TFACLogger.handlerlogger.debug("PluggableDB, purgeDeletedResources() succeeded.");
		}
		else
		{
			TFACLogger.handlerlogger.error("PluggableDB, purgeDeletedResources() failed.");
		}
		/* Index Unique Data */
		List <String> uniqueKeys = new ArrayList();
		uniqueKeys.add("timestamp");
		// Every row from this run goes to indexUniqueData, keyed on the shared timestamp.
		TFAHandler.indexUniqueData(uniqueData, uniqueKeys, false);
		// The retry merges each record by key through upsertInMem, so rows from databases that
		// were not retried stay in place. A normal run hands the whole map to indexInMem. The
		// retry state is reset here.
		if(handlerRescheduled) {
			for(String key : (Set<String>) indexedData.keySet()) {
				TelemetryHandler.upsertInMem(handler, key, (HashMap) indexedData.get(key));
			}
			rescheduledDbs.clear();
			handlerRescheduled = false;
		}
		else
			TFAHandler.indexInMem("PluggableDBBackup", handler, indexedData);
		Global.dbUtlCrsResourceHash.put(handler, "true");
		Global.dbUtlHandlerHash.put(handler,"");
		// The set can be non-empty only after a normal run, because the retry clears it at 214;
		// this schedules exactly one retry after five minutes.
		if(!rescheduledDbs.isEmpty()) {
			TFACLogger.handlerlogger.info("Rescheduling pdb_backup handler for databases: " + rescheduledDbs.toString());
			handlerRescheduled = true;
			TFADbUtlRunnerThread.runHandler(handler, 5L, TimeUnit.MINUTES);
		}
	}
}
