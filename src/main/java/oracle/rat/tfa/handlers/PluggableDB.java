/*
 * Polls each database returned by fetchDBs for its pluggable databases by running a query on
 * v$pdbs as sysdba, and turns each parsed output line into a row keyed by container and PDB name
 * that is registered as a server resource. After the loop, the collected sourceResources map goes
 * to purgeDeletedResources, the rows are indexed, and the in-memory index for this handler is
 * rebuilt from indexedData. The static discoveredPdbs set holds the PDB keys seen on the previous
 * run, and any key missing from it starts the pdb_backup handler unless that handler is already
 * marked running.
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
import oracle.rat.tfa.util.TFACLogger;

@SuppressWarnings("unchecked")
public class PluggableDB extends TFAQueryLucene implements TFAHandler
{
	/**
	 * Holds keys of the form db_unique_name_pdbname from the previous run; it starts empty, so the
	 * first run that finds any PDB always triggers pdb_backup.
	 */
	static private Set <String> discoveredPdbs = new HashSet();
	
	@SuppressWarnings({ "rawtypes", "unused" })
	public static void execute(String handler)
	{
		String      retVal = null;
		// Fixed value written into every row as dbtimezone; it is never read from the database.
		String      timezone = "+00:00";
		List        databases = fetchDBs();
		TFAHandler.setHandlerLastHealthyRun(handler, true);
		
		TFACLogger.handlerlogger.debug("Fetched dbs :"+databases.size());
		if (databases.size() == 0)
		{
			TFACLogger.handlerlogger.debug("Exiting as there are no databases available.");
			// With no databases, the handler is only marked complete if db_instance already has an
			// entry in dbUtlCrsResourceHash.
			if (Global.dbUtlCrsResourceHash.containsKey("db_instance"))
			{
				Global.dbUtlCrsResourceHash.put(handler, "true");
			}
			return;
		}
		Global.dbUtlHandlerHash.put(handler, "running");
		HashMap sourceResources = new HashMap();
		Set tempSourceResources = new HashSet();
		TFACLogger.handlerlogger.debug("Entering pdb Handler");
		String timestamp = dateFormat.get().format(new Date());
		List uniqueData = new ArrayList();
		HashMap indexedData = new HashMap();
		Iterator itDb = databases.iterator();
		ArrayList query;
		int newPdbFound = 0;
		
		while (itDb.hasNext())
		{
			HashMap db = (HashMap)itDb.next();
			String oracleSid = (String)db.get("oracle_sid");
			String oracleOwner = (String)db.get("oracle_owner");
			String oracleHome = (String)db.get("oracle_home");
			String dbUniqueName = (String)db.get("db_name");
			try
			{
				// A missing or empty ORACLE_HOME throws into the catch below, which logs a
				// placeholder record, so this database adds no rows and the loop moves on.
				if (oracleHome.equals("") || !new File(oracleHome).isDirectory())
					throw new Exception("ORACLE_HOME "+oracleHome+" does not exist!");
		    	String dbStatus = "";
				String tsQuery = null;
				query = null;
				// The query is capped at 10 seconds.
				retVal = TFADbUtlHelper.runSql(oracleHome,oracleSid,"set linesize 200;\\n" +
				                          "column name format a30;\\n" +
				                          "column open_mode format a30;\\n" +
				                          "column open_time format a50;\\n" +
				                          "select name,open_mode, open_time from v\\$pdbs;","sysdba",oracleOwner,10L,TimeUnit.SECONDS);
					
				TFACLogger.handlerlogger.debug("Retval for PDBSs General Info: "+retVal+" DB: "+(String)db.get("db_unique_name"));
				// The pattern splits a line on runs of two or more spaces into three groups, read
				// below as name (index 0), open mode (1) and open time (2).
				query = TFADbUtlHelper.getNGroups("(.+?)\\s{2,}(.+?)\\s{2,}(.+)", retVal,3);
					
				Iterator itQuery = query .iterator();
				while(itQuery.hasNext()) {
					ArrayList qEntry = (ArrayList) itQuery.next();
					String name = (String)qEntry.get(0);
					TFACLogger.handlerlogger.debug("Processing pdbName "+name);
					HashMap row = new HashMap();
					row.put("data_type",handler);
					row.put("timestamp", timestamp);
					row.put("hostname",db.get("hostname"));
					row.put("name",name);
					row.put("db_name",dbUniqueName);
					row.put("container_name",(String)db.get("db_unique_name"));
					// When the third group reads MOUNTED there is no usable open time, so the
					// state is fixed to MOUNTED and last_open to the literal string NULL.
					if(((String)qEntry.get(2)).contentEquals("MOUNTED")) {
						row.put("state_details","MOUNTED");
						row.put("last_open","NULL");
					}
					else {
						row.put("state_details",qEntry.get(1));
						row.put("last_open",qEntry.get(2));
					}
					row.put("dbtimezone",timezone);
		
					// Update server resource
					String sourceId = "container_name" + "_INT_" + "name";
					// For example, container CDB1 with PDB PDB1 gives CDB1_INT_PDB1, while
					// sourceId names the two columns joined the same way.
					String resourceId = (String)row.get("container_name") + "_INT_" + (String)row.get("name");
					String source = handler;
					String host = (String)row.get("hostname");
					HashMap updateResource = new HashMap();
					if (!sourceResources.containsKey(source))
						updateResource = new HashMap();
					else
						updateResource = (HashMap) sourceResources.get(source);
							
					if(host == null)
						host = "";
		
					// All keys for this handler build up in one inner map stored under the handler
					// name, e.g. container_name_INT_name_SEP_CDB1_INT_PDB1_SEP_hostname_SEP_host1
					// mapped to T.
					updateResource.put(sourceId + "_SEP_" + resourceId + "_SEP_" + "hostname" + "_SEP_" + host, "T");
					sourceResources.put(source, updateResource);
		
					if (TFADbUtlIndexer.updateServerResource(row, sourceId, resourceId) == true)
					{
						TFACLogger.handlerlogger.debug("PluggableDB, updateServerResource() succeeded.");
					}
					else
					{
						TFACLogger.handlerlogger.debug("PluggableDB, updateServerResource() failed.");
					}
		
					// This key uses db_unique_name, while the row's db_name field comes from
					// db_name.
					String pdb = (String)db.get("db_unique_name")+"_"+name;
					tempSourceResources.add(pdb);
					if(!discoveredPdbs.contains(pdb))
					{
						TFACLogger.handlerlogger.debug("New pdb discovered - DB:"+(String)db.get("db_unique_name")+" pdb name: "+name);
						newPdbFound = 1;
					}
					// Rows with the same hostname and resource overwrite each other here, but
					// uniqueData keeps every one.
					indexedData.put((String)row.get("hostname")+"_INT_"+resourceId, row);
					uniqueData.add(row);
				}
			} catch(Exception e) {
				HashMap row = new HashMap();
				row.put("data_type",handler);
				row.put("timestamp",timestamp);
				row.put("hostname",db.get("hostname"));
				row.put("name", "-1");
				row.put("db_name",db.get("db_name"));
				row.put("container_name",db.get("db_unique_name"));
				row.put("state_details", "-1");
				row.put("last_open","-1");
				TFACLogger.handlerlogger.debug("Exception running "+className+" handler "+e.getMessage()+". record : "+row.entrySet());
			}
		}
		// Remove pdbs for which there are no active pdbs
		if (TFADbUtlIndexer.purgeDeletedResources(sourceResources))
		{
			TFACLogger.handlerlogger.debug("PluggableDB, purgeDeletedResources() succeeded.");
		}
		else
		{
			TFACLogger.handlerlogger.debug("PluggableDB, purgeDeletedResources() failed.");
		}
		/* Index Unique Data */
		List <String> uniqueKeys = new ArrayList();
		uniqueKeys.add("timestamp");
		TFAHandler.indexUniqueData(uniqueData, uniqueKeys, false);
		TFAHandler.indexInMem("PluggableDB", handler, indexedData);
		if (!(Global.dbUtlHandlerHash.containsKey("pdb_backup") && Global.dbUtlHandlerHash.get("pdb_backup").equalsIgnoreCase("running"))  && newPdbFound != 0 ) {
			TFACLogger.handlerlogger.info("New pdbs discovered, about to run pdb_backup handler.");
			TFADbUtlRunnerThread.runHandler("pdb_backup");
		}
		// The set is replaced only after the trigger check, so the check compares against the
		// previous run; PDBs of a database that failed this run are left out and will count as new
		// next time.
		discoveredPdbs = tempSourceResources;
		Global.dbUtlCrsResourceHash.put(handler, "true");
		Global.dbUtlHandlerHash.put(handler,"");
	}
}
