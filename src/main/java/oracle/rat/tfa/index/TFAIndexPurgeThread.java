/*
 * Background thread that, about once an hour, reads each data type's purge policy from the index
 * schema and deletes that type's documents older than the policy through TFAIndexManager.delete.
 * Each cycle it loads the schema if needed and sets TFAIndexManager's shared tfa_home and indexLoc
 * to the data index. It then builds one JSON query per type, whose from bound is 99 years ago and
 * whose to bound is now minus the policy. stopThread ends the loop by setting the flag and waking
 * the wait.
 */
package oracle.rat.tfa.index;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import oracle.rat.tfa.type.Schema;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.IndexSchemaXMLReader;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFAIndexPurgeThread extends Thread {
	private boolean stopThread = false;
	/**
	 * Set each time the thread wakes, before the purge pass, and readable through getLastRun.
	 */
	private Date lastRun = null;
	private int frequency = 30;

	public TFAIndexPurgeThread() {
		HsJvmHeapDumper.installDumper(this);
	}

	public void setFrequency(int freq) {
		frequency = freq;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setLastRun(Date date) {
		lastRun = date;
	}

	public Date getLastRun() {
		return lastRun;
	}

	/**
	 * The flag is checked only at the top of the loop, so waking the wait this way still lets one
	 * more purge pass run.
	 */
	public synchronized void stopThread() {
		stopThread = true;
		notifyAll();
	}

	public void run() {
		HashMap<String, String> purgeDataTypes = null;

		try {
			Thread.currentThread().setName("TFAIndexPurgeThread");
			TFACLogger.indexlogger.info("Starting TFAIndexPurgeThread...");

			while (!stopThread) {
				TFACLogger.indexlogger.info("Waiting for 60 mins...");

				synchronized (this) {
					// 1000 * 3600 ms is 60 minutes; the notifyAll in stopThread ends the wait
					// early.
					this.wait(1000 * 3600);
				}

				TFACLogger.indexlogger.info("TFAIndexPurgeThread: Waking up...");
				lastRun = new Date();

				if (null == IndexGlobals.indexSchema) {
					IndexGlobals.indexSchema = new HashMap<String, Schema>();
					IndexSchemaXMLReader.processXML(
							Properties.getTFAHome() + File.separator + "resources" + File.separator + "indexSchema.xml",
							IndexGlobals.indexSchema);
				}

				purgeDataTypes = populateSchemaPurgePolicy();

				Iterator<String> datatypeItr = purgeDataTypes.keySet().iterator();
				String _dataTypeKey = null;
				String _dataTypePolicy = null;
				String indexDir = Properties.outputDir + File.separator + "index";
				TFAIndexManager.tfa_home = Properties.getTFAHome();
				TFAIndexManager.indexLoc = indexDir;

				while (datatypeItr.hasNext()) {

					_dataTypeKey = datatypeItr.next();
					_dataTypePolicy = purgeDataTypes.get(_dataTypeKey);
					// Types whose policy is null stay in the map and are skipped here.
					if (null != _dataTypePolicy) {
						try {
						// A policy of 30d gives 2592000 seconds, so toDate is now minus 30 days;
						// the 99-year fromDate makes the range open-ended in practice.
						int toTime = 0 - convertToSeconds(_dataTypePolicy);
						// to and from dates
						Calendar toDate = Calendar.getInstance();
						toDate.setTime(new Date());
						toDate.add(Calendar.SECOND, toTime);

						Calendar fromDate = Calendar.getInstance();
						fromDate.setTime(new Date());
						fromDate.add(Calendar.YEAR, -99);

						SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						String fromStr = dateFormat.format(fromDate.getTime());
						String toStr = dateFormat.format(toDate.getTime());

						// Dates use MM/dd/yyyy HH:mm:ss, and the query goes through the
						// one-argument delete to the data index set above.
						String _toJson = "{\"data_type\":\"" + _dataTypeKey + "\",\"from\":\"" + fromStr + "\",\"to\":\""
								+ toStr + "\"}";
						TFACLogger.indexlogger.info("Purge JSON query - " + _toJson);

						// Execute Delete
						TFAIndexManager.delete(_toJson);
						} catch (RuntimeException e) {
							TFACLogger.indexlogger.info("Purge skipped for data type " + _dataTypeKey + " - " + e);
						}
					}

				}
			}
		} catch (InterruptedException e) {
			TFACLogger.indexlogger.info("TFAIndexPurgeThread thread interrupted");
		}

		TFACLogger.indexlogger.info("TFAIndexPurgeThread run is over");
		TFACLogger.alertlogger.info("Thread Completed");

	}

	public HashMap<String, String> populateSchemaPurgePolicy() {
		HashMap<String, String> purgePolicies = new HashMap<String, String>();
		// Reads the shared schema, which must be non-null; run loads it first. A null policy is
		// stored as null.
		Iterator<String> dataTypeItr = IndexGlobals.indexSchema.keySet().iterator();
		String dataType = null;
		String purgePolicy = null;

		while (dataTypeItr.hasNext()) {

			dataType = dataTypeItr.next();
			purgePolicy = IndexGlobals.indexSchema.get(dataType).getPurgePolicy();
			TFACLogger.indexlogger.info("Purge policy for data type " + dataType + " - " + purgePolicy);
			purgePolicies.put(dataType, purgePolicy);
		}
		return purgePolicies;
	}

	/**
	 * Units are tested in the order d, h, m, s, and the first letter found wins. For example,
	 * "30m" gives 1800. A policy with none of these letters throws IllegalArgumentException. A
	 * non-numeric prefix throws NumberFormatException. run logs either and skips that data type.
	 * Day counts above 24855
	 * overflow int.
	 */
	public int convertToSeconds(String purgePolicy) {
		// Only the text before the first unit letter is parsed, so 1h30m gives 3600 and the
		// minutes are ignored.
		int seconds = 0;

		if (purgePolicy.contains("d")) {
			seconds = Integer.parseInt(purgePolicy.split("d")[0]) * 24 * 60 * 60;
		} else if (purgePolicy.contains("h")) {
			seconds = Integer.parseInt(purgePolicy.split("h")[0]) * 60 * 60;
		} else if (purgePolicy.contains("m")) {
			seconds = Integer.parseInt(purgePolicy.split("m")[0]) * 60;
		} else if (purgePolicy.contains("s")) {
			seconds = Integer.parseInt(purgePolicy.split("s")[0]);
		} else {
			throw new IllegalArgumentException("Unknown purge policy unit: " + purgePolicy);
		}
		return seconds;
	}

}
