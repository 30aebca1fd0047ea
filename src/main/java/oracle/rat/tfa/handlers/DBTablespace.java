/*
 * Collects tablespace usage for each container of each database returned by fetchDBs. It runs one
 * SQL*Plus query as sysdba per database and turns each output line into a record keyed by host,
 * SID, tablespace, db_unique_name and container. Each record is registered with TFADbUtlIndexer,
 * and its resource key is collected in resources so that keys not seen in this run can be purged.
 * All records then go to indexUniqueData and to the in-memory index. For hosts with a single found
 * database, index entries naming another db_name are deleted, and the shared Global flags mark the
 * run as running and then finished.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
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

public class DBTablespace extends TFAQueryLucene implements TFAHandler {


        /**
         * Shared across calls: the first run that finds databases sleeps ten seconds once, before
         * the loop and any query, then clears this.
         */
        public static boolean firstRun = true;

	public static void execute(String data_type) {
		List<HashMap<String, String>> dbs = fetchDBs();
		TFAHandler.setHandlerLastHealthyRun(data_type, true);
		TFACLogger.handlerlogger.debug("Fetched dbs :" + dbs.size());
		// If no dbinstances, then return
		if (dbs.size() == 0) {
			TFACLogger.handlerlogger.debug("Exiting as there are no databases "
					+ "available.");
			// With no databases, the CRS flag is set only if a db_instance entry exists, and the
			// handler state is never marked running.
			if (Global.dbUtlCrsResourceHash.containsKey("db_instance")) {
				Global.dbUtlCrsResourceHash.put(data_type, "true");
			}
			return;
		}		
		Global.dbUtlHandlerHash.put(data_type, "running");
		
		// data type -> resource keys found in this run
		HashMap<String, HashMap<String, String>> resources = new HashMap<String, HashMap<String, String>>();	
		// hold the host names of the corresponding db names
		HashMap<String, String> db_host = new HashMap<String, String>();

		TFACLogger.handlerlogger.debug("Entering db_tablespace Handler");
		if (firstRun) {
			try {
				TimeUnit.SECONDS.sleep(10);
			} catch(InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
			firstRun = false;
		}

		/* Columns :- container name, tablespace name, current size, used space,
		 * max size, percent used, pdb or cdb
		 */
		final String sql = "set linesize 1000\\n"+
			     "set heading off\\n" +
			     "col max_size format 999,999 heading 'MAX SIZE(GB)'\\n" +
			     "col pct format 999.999 heading 'TOTAL|PCT USED'\\n" +
			     "col used_space format 999,999.99 heading 'USED|SPACE(GB)'\\n" +
			     "col current_size format 999,999.99 heading 'CURRENT|SIZE(GB)'\\n" +
			     "col name format a30\\n"+
		 		 "select a.name, b.tablespace_name, (b.tablespace_size*d.block_size)/(1024*1024*1024) CURRENT_SIZE, (b.used_space*d.block_size)/(1024*1024*1024) used_space," +
		 		 "c.max_size/(1024*1024*1024) max_size, 100*(b.used_space*d.block_size/c.max_size) pct, (case when a.name in (select name from v\\$pdbs) then 'pdb' else 'cdb' END) TYPE" +
		 		 " from v\\$containers a,cdb_tablespace_usage_metrics b, (select con_id, tablespace_name, sum(decode(maxbytes,0,bytes,maxbytes)) max_size" +
		 		 "  from cdb_data_files group by con_id, tablespace_name) c,  cdb_tablespaces d" +
		 		 "  where a.con_id = b.con_id and b.con_id = c.con_id" +
		 		 "  and b.con_id = d.con_id" +
		 		 "  and b.tablespace_name = c.tablespace_name" +
		 		 "  and b.tablespace_name = d.tablespace_name" +
		 		 "  and d.contents != 'UNDO'" +
		 		 "  order by a.name, b.tablespace_name;";

		String now = dateFormat.get().format(new Date());
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		HashMap<String, HashMap> records_map = new HashMap<String, HashMap>() ;
		
		for (HashMap<String, String> db : dbs) {
			String oracle_sid = db.get("oracle_sid");
			String oracle_owner = db.get("oracle_owner");
			String oracle_home = db.get("oracle_home");
			String hostname = db.get("hostname");
			String db_name = db.get("db_name");
			String db_u_name = db.get("db_unique_name");
			try {
				// A null oracle_home throws NullPointerException here, which the catch also turns
				// into a fallback record.
				if (oracle_home.equals("") || !(new File(oracle_home)).isDirectory()) {
					throw new Exception("ORACLE_HOME " + oracle_home + " does not exist!");
				}
		 		String retval = TFADbUtlHelper.runSql(oracle_home, oracle_sid, sql, "sysdba", oracle_owner);
				TFACLogger.handlerlogger.debug("Query for oracle_sid " + oracle_sid + " => " + sql);
				TFACLogger.handlerlogger.debug("Retval: " + retval + "handler->" + className + db_name);
				// The first six columns are split at runs of two or more spaces and the last at
				// any whitespace, so the one-word pdb/cdb type forms the final group.
				ArrayList<ArrayList<String>> space_usage = TFADbUtlHelper
						.getNGroups("(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s+(.+)",
								retval, 7);
				for (ArrayList<String> m : space_usage) {
					Map<String, String> record = new HashMap<String, String>();
					record.put("data_type", data_type);
					record.put("timestamp", now);
					record.put("hostname", hostname);
					record.put("db_name", db_name);
					record.put("db_unique_name", db_u_name);
					record.put("pdb_name", m.get(0));
					record.put("tablespace", m.get(1));
					// size_gb takes the fourth column, used space in GB, and used_pct takes the
					// sixth, the percentage of the maximum size.
					record.put("size_gb", m.get(3));
					record.put("used_pct", m.get(5));
					record.put("type", m.get(6));

					// One resource per container: for db_unique_name orcl_u, container PDB1 and
					// host h1, the collected key is
					// db_unique_name_INT_pdb_name_SEP_orcl_u_INT_PDB1_SEP_hostname_SEP_h1, which
					// recurs for each tablespace of that container while the map keeps one copy.
					String rt = "db_unique_name_INT_pdb_name";
					String rname = record.get("db_unique_name") + "_INT_" 
							+ record.get("pdb_name");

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
						tmp.put(rt + "_SEP_" + rname + "_SEP_" + "hostname" + "_SEP_" + hostname_str, "T") ;
						db_host.put(db_name, hostname);
						resources.put(data_type, tmp) ;
					}
					/* add discovered resource */
				    if (TFADbUtlIndexer.updateServerResource(record, rt, rname))
				    	TFACLogger.handlerlogger.debug("DBTablespace, updateServerResource() succeeded.");
					else
						TFACLogger.handlerlogger.debug("DBTablespace, updateServerResource() failed.");

					// The key includes the tablespace, so each tablespace of each container gets
					// its own in-memory entry, for example h1orcl1_INT_SYSTEM_INT_orcl_u_INT_PDB1.
					records_map.put(
							record.get("hostname") + oracle_sid
									+ "_INT_"
									+ record.get("tablespace")
									+ "_INT_" + rname,
							(HashMap) record);
					TFACLogger.handlerlogger.debug("DBTablespace, recordsMap added key = " + record
							.get("hostname") + "_INT_"
							+ record.get("tablespace")
							+ "_INT_" + rname 
							+ ". entrySet => " + record.entrySet());
					records.add(record);
				}
			} catch (Exception e) {
				// The fallback record with -1 values goes to records only, not to records_map or
				// resources, but the host is noted for the cleanup below; rows parsed for this
				// database before the failure stay in records.
				TFACLogger.handlerlogger.debug("Exception running " + className
						+ " db_name " + db_name + " handler " + e.getMessage());
				Map<String, String> r = new HashMap<String, String>();
				r.put("data_type", data_type);
				r.put("timestamp", now);
				r.put("hostname", hostname);
				r.put("db_name", db_name);
				r.put("db_unique_name", db_u_name);
				r.put("pdb_name", "-1");
				r.put("tablespace", "-1");
				r.put("size_gb", "-1");
				r.put("used_pct", "-1");
				r.put("type", "-1");
				records.add(r);
				db_host.put(db_name, hostname);
			}
		}
		
		// Purge resources that were not found in this run
	    if (TFADbUtlIndexer.purgeDeletedResources(resources))
	    	TFACLogger.handlerlogger.debug("DBTablespace, purgeDeletedResources() succeeded.");
		else
			TFACLogger.handlerlogger.debug("DBTablespace, purgeDeletedResources() failed.");

		List<String> identifying = new ArrayList<String>();
		identifying.add("timestamp");
		TFAHandler.indexUniqueData(records, identifying, false);

		TFAHandler.indexInMem("DBTablespace", data_type, records_map);
		TFACLogger.handlerlogger.debug("DBTablespace, total recordsMap  => " + records_map.size());

		// For a host with one found db, delete its entries whose db_name differs from that db
		String host = null;
		HashMap<String, String> requiredj=null;
		// Example: db_host {orcl: h1, test: h1, prod: h2} skips h1, which serves two databases,
		// and removes the entries of h2 for this data_type whose db_name is not prod.
		for (String entry: db_host.keySet()) {
			host = db_host.get(entry);
			if (Collections.frequency(db_host.values(), host) > 1)
				continue;
			requiredj = new HashMap<String, String>();
			requiredj.put("data_type", data_type);
			requiredj.put("hostname", host);
			requiredj.put("!db_name", entry);
			// Errors here are ignored, so cleanup moves on to the next host and the flags below
			// are still set.
			try {
				if(TFADbUtlHelper.existsIndexEntry(requiredj)){
					TFADbUtlHelper.deleteDocument(requiredj);
					TFACLogger.handlerlogger.debug("DBBackUp, deleted records w/o a parent.");
				}
			} catch (Exception e) {}
		}
		
		// Set the flag so that potential CRS job can be run.
		Global.dbUtlCrsResourceHash.put(data_type, "true");
		// data run is done
		Global.dbUtlHandlerHash.put(data_type, "");
	}

}
