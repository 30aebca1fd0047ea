/*
 * Collects Data Guard statistics for each database returned by fetchDBs. It runs one SQL*Plus
 * script as sysdba per database and turns each name/value output line into a record keyed by host,
 * SID and database. Each record is registered with TFADbUtlIndexer, and its resource key is
 * collected in resources so that keys not seen in this run can be purged. All records then go to
 * indexUniqueData and to the in-memory index under data_type, while a database whose query throws
 * gets a fixed set of -1/OFFLINE records instead. Finally, index entries naming another db_name
 * are deleted for hosts with one found database, and the shared Global flags mark the run
 * finished.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

/**
 * 
 * This DataHandler will trigger the Lucine store into populating the value
 *         of the corresponding data
 */
public class DBDataguard extends TFAQueryLucene implements TFAHandler {

	/**
	 * Shared across calls: the first call that has at least one database sleeps ten seconds before
	 * its first query, then clears this so that later runs query at once.
	 */
	public static boolean firstRun = true;
	
	public static void execute(String data_type) {
		TFAHandler.setHandlerLastHealthyRun(data_type, true);
		List<HashMap<String, String>> dbs = fetchDBs();
		TFACLogger.handlerlogger.debug("Fetched dbs :" + dbs.size());
		// If no dbinstances, then return
		if (dbs.size() == 0) {
			TFACLogger.handlerlogger.debug("Exiting as there are no databases available.");
			// With no databases, the CRS flag for this data_type is set only when a db_instance
			// entry already exists, and dbUtlHandlerHash is never marked running on this path.
			if (Global.dbUtlCrsResourceHash.containsKey("db_instance")) {
				Global.dbUtlCrsResourceHash.put(data_type, "true");
			}
			return;
		}
		
		// Fallback name/value pairs recorded for a database whose query throws: the four timing
		// statistics at -1 and STATUS OFFLINE.
		HashMap<String, String> default_records = new HashMap<String, String>();
		// data type -> resource keys found in this run
		HashMap<String, HashMap<String, String>> resources = new HashMap<String, HashMap<String, String>>();
		// db name -> host name
		HashMap<String, String> db_host = new HashMap<String, String>();
		// Keys are hostname + SID + _INT_ + db_name + _INT_ + NAME; this format must match the key
		// rebuilt on the timeout path, or the previous DATABASE_ROLE entry is not found.
		HashMap<String, HashMap> records_map = new HashMap<String, HashMap>();
		default_records.put("APPLY_LAG", "-1");
		default_records.put("TRANSPORT_LAG", "-1");
		default_records.put("APPLY_FINISH_TIME", "-1");
		default_records.put("ESTIMATED_STARTUP_TIME", "-1");
		default_records.put("STATUS", "OFFLINE");
		
		TFACLogger.handlerlogger.debug("Entering db_dataguard Handler");
		// Output is one 'name  value' line per row: the v$dataguard_stats rows, a database_role
		// row (PRIMARY DATABASE shortened to PRIMARY, or NONDG when this database has no
		// v$dataguard_config entry) and remote_arch_dest_count; headings are off, so only data
		// lines reach the parser.
		String sql = "set linesize 1000\\n" +
				"set heading off\\n" +
				"col name format a40\\n" +
				"select name, value from v\\$dataguard_stats union all "+
				"select 'database_role' as name, decode (dest_role, 'PRIMARY DATABASE', 'PRIMARY',"+
				"                                         dest_role) as value" +
				"           from v\\$dataguard_config a, v\\$database b" + 
				"           where a.db_unique_name=b.db_unique_name union all" +
				" select 'database_role' as name, 'NONDG' as value" + 
				"           from dual where not exists (" +
				"              select 'database_role' as name, dest_role as value" + 
				"              from v\\$dataguard_config a, v\\$database b" + 
				"              where a.db_unique_name=b.db_unique_name" + 
				" ) union all select 'remote_arch_dest_count' as name , to_char(count(*)) as value from v\\$archive_dest where target='REMOTE' or target='STANDBY';";

		// One timestamp is shared by every record of this run and is the identifying field passed
		// to indexUniqueData.
		String now = dateFormat.get().format(new Date());
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		
		// Marked running for the whole loop and reset to an empty string only at the end of
		// execute.
		Global.dbUtlHandlerHash.put(data_type, "running");
		
		for (HashMap<String, String> db : dbs) {
			if (firstRun) {
				try {
					TimeUnit.SECONDS.sleep(10);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
				firstRun = false;
			}
			String oracle_sid = db.get("oracle_sid");
			String oracle_owner = db.get("oracle_owner");
			String oracle_home = db.get("oracle_home");
			String hostname = db.get("hostname");
			String db_name = db.get("db_name");
			String db_u_name = db.get("db_unique_name");
			try {
				// A null oracle_home throws NullPointerException here, which, like the explicit
				// exception, lands in the catch and produces the fallback records.
				if (oracle_home.equals("") || !(new File(oracle_home)).isDirectory()) {
					throw new Exception("ORACLE_HOME " + oracle_home + " does not exist!");
				}
				String retval = TFADbUtlHelper.runSql(oracle_home, oracle_sid, sql, "sysdba", oracle_owner);
				TFACLogger.handlerlogger.debug("Retval: " + retval + "handler->" + className + db_name);
				// An empty result is treated as a timeout: the last in-memory DATABASE_ROLE entry
				// for this host, SID and database is copied into records_map so the role is kept,
				// and execution then falls through to the parsing below.
				if (retval.isEmpty()) {
					TFACLogger.handlerlogger
								.info("db_dataguard sql timed out for database: " + db_u_name);
					// keep the last known database role
					String key = hostname + oracle_sid + "_INT_" + db_name + "_INT_DATABASE_ROLE";
					HashMap<String, String> map = TelemetryHandler.getInMem(data_type, key);
					if (map != null) {
						TFACLogger.handlerlogger.debug("database role entry: " + map.toString());
						records_map.put(key, new HashMap<String, String>(map));
					} else {
						TFACLogger.handlerlogger.info("database role data not found");
					}
				} else if (retval.contains("no rows")) {
					continue;	
				}

				// Each line is split at the first run of two or more spaces; for example 'apply
				// lag     +00 00:00:02' gives name 'apply lag' and value '+00 00:00:02'.
				ArrayList<ArrayList<String>> stats = TFADbUtlHelper.getNGroups("(.+?)\\s{2,}(.+)", retval, 2);
				
				// Always add an ONLINE status row
				stats.add(new ArrayList<String>(Arrays.asList( "STATUS" , "ONLINE" )));
				for (ArrayList<String> m : stats) {
					TFACLogger.handlerlogger.debug("DBName: " + db_name + "name: " + m.get(0) + " value: " + m.get(1));
					Map<String, String> record = new HashMap<String, String>();
					record.put("data_type", data_type);
					record.put("timestamp", now);
					record.put("hostname", hostname);
					record.put("db_name", db_name);
					record.put("db_unique_name", db_u_name);
					// Spaces become underscores and letters become upper case, so 'apply lag'
					// turns into APPLY_LAG, which matches the keys used in default_records.
					record.put("name", m.get(0).replace(" ", "_").toUpperCase());
					record.put("value", m.get(1));
					// A NONDG role row marks a database outside Data Guard and is dropped; the
					// other rows, including STATUS ONLINE, are still recorded.
					if (record.get("name").equalsIgnoreCase("database_role")
							&& (record.get("value").equalsIgnoreCase("NONDG"))) {
						continue;
					}
					
					String rt = "db_name_INT_name";
					String rname = record.get("db_name") + "_INT_"  + record.get("name");

					// update the mapping of resources to hosts
				    String hostname_str = record.get("hostname"); 
					{
						/* Indexer to collect resource information for cleanup */
						HashMap<String, String> tmp = new HashMap<String, String>() ;
						if (!resources.containsKey(data_type))
							resources.put(data_type, tmp) ;
						tmp = resources.get(data_type) ;
						if (hostname_str==null)
							hostname_str="";
						// For db orcl, statistic APPLY_LAG and host h1, the collected key is
						// db_name_INT_name_SEP_orcl_INT_APPLY_LAG_SEP_hostname_SEP_h1.
						tmp.put(rt + "_SEP_" + rname + "_SEP_" + "hostname" + "_SEP_" + hostname_str, "T") ;
						db_host.put(db_name, hostname);
						resources.put(data_type, tmp) ;
					}
				    // A failed registration is only logged; the record is still added to records
				    // and records_map.
				    if (TFADbUtlIndexer.updateServerResource(record, rt, rname))
				    	TFACLogger.handlerlogger.debug("DBDataguard, updateServerResource() succeeded.");
					else
						TFACLogger.handlerlogger.error("DBDataguard, updateServerResource() failed.");
					records.add(record);
					// With host h1, SID orcl1 and db orcl, the role record is stored under
					// h1orcl1_INT_orcl_INT_DATABASE_ROLE, the same key that the timeout path
					// reads.
					records_map.put(record.get("hostname") + oracle_sid + "_INT_" + rname, 
							(HashMap)record);
				}
			} catch (Exception e) {
				
				// Any failure for this database, such as a missing ORACLE_HOME or an error from
				// runSql, adds all five default records; rows added for this database before the
				// failure stay in records.
				TFACLogger.handlerlogger.debug("Exception running " + className + " db_name " + db_name
						+ " handler " + e.getMessage());
				for (Map.Entry<String, String> entry : default_records.entrySet()) {
					Map<String, String> r = new HashMap<String, String>();
					r.put("data_type", data_type);
					r.put("timestamp", now);
					r.put("hostname", hostname);
					r.put("db_name", db_name);
					r.put("db_unique_name", db_u_name);
					r.put("name", entry.getKey());
					r.put("value", entry.getValue());
					TFACLogger.handlerlogger.debug("Unsuccessful DG Record host: " + hostname + " db_name: " + db_name + 
							" name: " + entry.getKey() + " value: " + entry.getValue());
					records.add(r);
					records_map.put(hostname + oracle_sid + "_INT_" + db_name + "_INT_" + entry.getKey(), (HashMap) r);
				}
				// The host is noted so that the cleanup below still covers a failed database, but
				// no resource keys are collected for it.
				db_host.put(db_name, hostname);
			}
		}
		
		// Purge resources that were not found in this run
	    if (TFADbUtlIndexer.purgeDeletedResources(resources))
	    	TFACLogger.handlerlogger.debug("DBDataguard, purgeDeletedResources() succeeded.");
		else
			TFACLogger.handlerlogger.error("DBDataguard, purgeDeletedResources() failed.");
	    
		List<String> identifying = new ArrayList<String>();
		identifying.add("timestamp");
		TFAHandler.indexUniqueData(records, identifying, false);
		
		// records_map keys follow the format that the timeout path looks up with
		// TelemetryHandler.getInMem.
		TFAHandler.indexInMem("DBDataguard", data_type, records_map);
		
		// Delete this host's entries whose db_name differs from the found one
		String host = null;
		HashMap<String, String> requiredj=null;
		// Example: db_host {orcl: h1, test: h1, prod: h2} skips h1, which has a count of 2, and
		// deletes the entries of h2 for this data_type whose db_name is not prod.
		for (String entry : db_host.keySet() ) {
			host = db_host.get(entry);
			// A host serving several databases found in this run keeps all of their entries.
			if (Collections.frequency(db_host.values(), host) > 1)
				continue;
			requiredj = new HashMap<String, String>();
			requiredj.put("data_type", data_type);
			requiredj.put("hostname", host);
			requiredj.put("!db_name", entry);
			try {
				// Errors from the lookup or the delete are swallowed, so one host cannot stop the
				// remaining cleanup or the flag updates below.
				if(TFADbUtlHelper.existsIndexEntry(requiredj)){
					TFADbUtlHelper.deleteDocument(requiredj);
					TFACLogger.handlerlogger.debug("DGDataguard, deleted records w/o a parent.");
				}
			} catch (Exception e) {}
		}
	
		// Set the flag so that potential CRS job can be run.
		Global.dbUtlCrsResourceHash.put(data_type, "true");
		// data run is done
		Global.dbUtlHandlerHash.put(data_type, "");
	}
}
