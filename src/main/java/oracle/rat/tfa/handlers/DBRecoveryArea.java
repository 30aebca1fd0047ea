/*
 * Reports fast recovery area usage for each database returned by fetchDBs. One SQL*Plus query as
 * sysdba per database returns a row per file type, and each row becomes a record. The net used
 * percentages of those rows are summed into one fra_used record per database. Both record lists
 * are passed to indexUniqueData and to the in-memory index, under data_type and fra_used
 * respectively. A database whose query or parsing throws gets one record with every value -1 and
 * no fra_used record, and the shared Global flags mark the run as running and then finished.
 */
package oracle.rat.tfa.handlers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

/**
 * 
 * This DataHandler will trigger the Lucine store into populating the value
 *         of the corresponding data
 */
public class DBRecoveryArea extends TFAQueryLucene implements TFAHandler {

        public static void execute(String data_type) {
		List<HashMap<String, String>> dbs = fetchDBs();
		TFAHandler.setHandlerLastHealthyRun(data_type, true);

		TFACLogger.handlerlogger.debug("Fetched dbs :" + dbs.size());

		// If no dbinstances, then return
		if (dbs.size() == 0) {
			TFACLogger.handlerlogger.debug("Exiting as there are no databases"
					+ " available.");
			// Without databases, the CRS flag is set only when a db_instance entry exists, and
			// dbUtlHandlerHash is never touched.
			if (Global.dbUtlCrsResourceHash.containsKey("db_instance")) {
				Global.dbUtlCrsResourceHash.put(data_type, "true");
			}
			return;
		}

		Global.dbUtlHandlerHash.put(data_type, "running");		

		// Columns are separated by ' | ' and sizes are converted from bytes to MB; the nine output
		// columns are FRA name, limit, file type, used MB, used %, reclaimable MB, reclaimable %,
		// net used MB and net used % (used minus reclaimable).
		String sql = "set linesize 1000\\n" 
		           + "set colsep ' | '\\n"
				+ "select a.name, (a.space_limit)/(1024*1024)" 
				+ "SPACE_LIMIT" +
				", b.file_type,((b.PERCENT_SPACE_USED/100)*a.SPACE_LIMIT)/(1024*1024) "
				+ " TOTAL_SPACE_USED" + ", b.PERCENT_SPACE_USED "
				+ "TOTAL_PERCENT_SPACE_USED" + ", ((b.PERCENT_SPACE_RECLAIMABLE/100)*a.SPACE_LIMIT)/(1024*1024) "
				+ "space_reclaimable"
				+ ",b.PERCENT_SPACE_RECLAIMABLE, "
				+ "(((b.PERCENT_SPACE_USED-b.PERCENT_SPACE_RECLAIMABLE)/100)*a.SPACE_LIMIT)/(1024*1024), b.PERCENT_SPACE_USED-b.PERCENT_SPACE_RECLAIMABLE "
				+ "PERCENT_SPACE_USED"
				+ " from V\\$RECOVERY_FILE_DEST a, V\\$FLASH_RECOVERY_AREA_USAGE b order by b.file_type;";

		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		HashMap<String, HashMap> records_map = new HashMap<String, HashMap>();
		Map<String, String> record;
		List<Map<String, String>> recordsFRA_used = new ArrayList<Map<String, String>>();
		Map<String, String> recordFRA_used;
		HashMap<String, HashMap> recordsFRA_used_map = new HashMap<String, HashMap>();
		double percFRAused = 0;

		String now = dateFormat.get().format(new Date());
		for (HashMap<String, String> db : dbs) {
			String oracle_sid = db.get("oracle_sid");
			String oracle_owner = db.get("oracle_owner");
			String oracle_home = db.get("oracle_home");
			String hostname = db.get("hostname");
			String db_name = db.get("db_name");
			String db_u_name = db.get("db_unique_name");
			try {
				String retval = TFADbUtlHelper.runSql(oracle_home, oracle_sid, sql, "sysdba", oracle_owner);
				TFACLogger.isalogger.debug("Reval: " + retval + "handler->" + className);
				// Nine groups, one per column, are split at each '|' separator; the values are
				// trimmed when they are stored below.
				ArrayList<ArrayList<String>> recovery_files = TFADbUtlHelper
						.getNGroups(
								"(.+?)\\s+\\|(.+)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+)",
								retval, 9);
				percFRAused = 0; // total FRA used percentage of this database
				for (ArrayList<String> m : recovery_files) {
					// One record per FRA file type
					record = new HashMap<String, String>();
					record.put("data_type", data_type);
					record.put("timestamp", now);
					record.put("hostname", hostname);
					record.put("db_name",  db_name);
					record.put("db_unique_name", db_u_name);
					record.put("name", m.get(0).trim());
					record.put("space_limit_mb", m.get(1)
							.trim());
					record.put("file_type", m.get(2).trim()
							.replace(" ", "_")); // No
													// space
													// in
													// compound
													// names
					record.put("total_used", m.get(3).trim());
					// reclaimable takes the sixth column in MB, and used_pct takes the ninth, the
					// net percentage after reclaimable space is subtracted.
					record.put("reclaimable", m.get(5)
							.trim());
					record.put("used_pct", m.get(8).trim());
					// The key omits file_type, so within one database each file-type record
					// overwrites the previous one here, while records keeps them all.
					records_map.put(
							record.get("hostname")
									+ oracle_sid
									+ "_INT_"
									+ record.get("name") + "_INT_"
									+ record.get("db_unique_name") + "_INT_"
									+ record.get("db_name")
							, (HashMap)record);
					records.add(record);
					// Sums net percentages across file types; for example ARCHIVED_LOG at 15 and
					// BACKUP_PIECE at 10 give 25.0. A non-numeric value throws
					// NumberFormatException into the catch.
					percFRAused += Double.parseDouble(m.get(8).trim());
				}
			
				//Building one general record
				recordFRA_used = new HashMap<String, String>();
				// The summary always uses the data type fra_used, whatever data_type is, and its
				// key leaves out the FRA name, giving one entry per host, SID and database.
				recordFRA_used.put("data_type", "fra_used");
				recordFRA_used.put("timestamp", now);
				recordFRA_used.put("hostname", hostname);
				recordFRA_used.put("db_name", db_name);
				recordFRA_used.put("db_unique_name", db_u_name);
				recordFRA_used.put("fra_used_pct", String.valueOf(percFRAused));
				recordsFRA_used_map.put(
						recordFRA_used.get("hostname") + oracle_sid
								+ "_INT_"
								+ recordFRA_used
										.get("db_unique_name")
								+ "_INT_"
								+ recordFRA_used.get("db_name")
						, (HashMap)recordFRA_used);
				recordsFRA_used.add(recordFRA_used);
				
				

			} catch (Exception e) {
				// On failure, one record with every field at -1 is added under name -1; file-type
				// rows already added for this database stay, and no fra_used record is built for
				// it.
				TFACLogger.handlerlogger.debug("Exception running " + className
						+ " handler " + e.getMessage());
					record = new HashMap<String, String>();
					record.put("data_type", data_type);
					record.put("timestamp", now);
					record.put("hostname", hostname);
					record.put("db_name", db_name);
					record.put("db_unique_name", db_u_name);
					record.put("name", "-1");
					record.put("space_limit_mb", "-1");
					record.put("file_type", "-1");
					record.put("total_used", "-1");
					record.put("reclaimable", "-1");
					record.put("used_pct", "-1");
					records_map.put(
							record.get("hostname")
									+ oracle_sid
									+ "_INT_"
									+ record.get("name") + "_INT_"
									+ record.get("db_unique_name") + "_INT_"
									+ record.get("db_name")
							, (HashMap)record);
					records.add(record);
			}
		}

		List<String> identifying = new ArrayList<String>();
		identifying.add("timestamp");
		TFAHandler.indexUniqueData(records, identifying, false);
		TFAHandler.indexUniqueData(recordsFRA_used, identifying, false);
		
		TFAHandler.indexInMem("DBRecoveryArea", data_type, records_map);
		// The per-database totals go to their own in-memory store under fra_used, separate from
		// the per-file-type map.
		TFAHandler.indexInMem("DBRecoveryAreaFraUsed",
				"fra_used", recordsFRA_used_map);
		// Set the flag so that potential CRS job can be run.
		Global.dbUtlCrsResourceHash.put(data_type, "true");
		// data run is done
		Global.dbUtlHandlerHash.put(data_type, "");
	}
}
