/*
 * Runs in two phases on one thread. It first polls every freq seconds until the
 * readtfactldbutlschedule action is recorded as COMPLETE, and gives up if it is recorded as
 * failed. After one more pause it indexes a purgethread_ping record for this host. Each purge pass
 * then deletes, for every selected data type, this host's index records dated between six months
 * ago and a cutoff set by the purge mode, records the pass time on each affected schedule, and
 * waits the configured number of minutes. All waits use this object's monitor, so stopThread's
 * notifyAll ends any of them early, and the ping record is deleted once the purge loop stops.
 */
package oracle.rat.tfa;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 *
 * Waits until the readtfactldbutlschedule action has completed, then
 * periodically purges old records of the TFA DBA Utilities data types
 * from the index and records the time of the last purge in the schedules.
 *
 */
public class TFADbUtlPurgeThread extends Thread {


	/**
	 * Set by stopThread() and by errors or interrupts inside run; each loop in run tests it, so
	 * once set the thread ends at its next check.
	 */
	private boolean stopThread = false;
	private boolean purgeNow = false;
	/**
	 * Set to the current time at the start of each purge pass.
	 */
	private Date lastRun = null;
	/**
	 * Seconds between action status polls in the first phase; a setFreq call changes the length of
	 * the next poll wait.
	 */
	private int freq = 30; //wait 30 seconds

	public TFADbUtlPurgeThread() {
		HsJvmHeapDumper.installDumper(this);
	}

	public void run() {

		Thread.currentThread().setName("TFADbUtlPurgeThread");
		List<Action> actions_complete;
		List<Action> actions_failed;

		boolean actionsComplete = false;
		// Length of the single pause between the action check and the ping record.
		long sleepTime = 30 * 1000;	//default to 30 seconds
		long schedDelay = Global.getTfaDbUtlPurgeThreadDelay();
		Date now;
		String from = "";
		String to = "";

		Host host = new Host();
		String hostname = host.getHostname().trim();
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmssSSS");
		// Computed once, so the ping record inserted here and the one deleted at the end carry the
		// same field values.
		String startStamp = formatter.format(new Date());

		TFACLogger.isalogger.info("TFADbUtlPurgeThread : initial setup ...");
		DbManager manager = DbManager.getInstance();

		// check environemnt before enter run loop
		if (!manager.isEnvironmentValid()) {
			TFACLogger.isalogger.info("TFADbUtlPurgeThread : BDB Environment is invalid, exiting thread ...");
			return;
		}

		// Polling stops as soon as one COMPLETE action exists; a failed action ends the thread
		// before any purge, and an interrupt sets stopThread.
		while (!actionsComplete && !stopThread) {
			actions_complete = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
			actions_failed = Action.getAction("readtfactldbutlschedule", "FAILED-Error when reading catalog", false);

			TFACLogger.isalogger.debug("TFADbUtlPurgeThread : Actions completed " + actions_complete.size());
			TFACLogger.isalogger.debug("TFADbUtlThread : Actions failed " + actions_failed.size());

			if (actions_complete.size() >= 1) {
				actionsComplete = true;
				TFACLogger.isalogger.debug("TFADbUtlPurgeThread : Action readtfactldbutlschedule completed.");
			} else if (actions_failed.size() >= 1) {
				TFACLogger.isalogger.info("TFADbUtlPurgeThread : Error when reading isa catalogs, exiting thread ...");
				return;
			} else {
				try {
					synchronized(this) {
						wait(freq*1000);
					}
				} catch (InterruptedException e) {
					TFACLogger.isalogger.debug("Caught Interrupt Signal in TFADbUtlPurgeThread");
					stopThread=true;
				}
			}
		}

		TFACLogger.isalogger.info("TFADbUtlPurgeThread : Action readtfactldbutlschedule completed.");

		// A stop or interrupt during polling ends here, before the ping record is written, so
		// nothing needs deleting.
		if (stopThread) {
			return;
		}

		TFACLogger.isalogger.info("TFADbUtlPurgeThread : Sleeping for 60 seconds before starting TFA DBA Utilities Purge Checker.");

		TFACLogger.isalogger.debug("TFADbUtlPurgeThread sleep begin");
		try {
			synchronized(this) {
				wait(sleepTime);
			}
		} catch(InterruptedException e){
			TFACLogger.isalogger.debug("Caught Interrupt Signal in TFADbUtlPurgeThread");
			stopThread=true;
		}  catch (Exception e) {
			if (e.getMessage() != null) {
				TFACLogger.isalogger.error("Exception in TFADbUtlPurgeThread" + e.getMessage());
				e.printStackTrace();
			}
			stopThread=true;
		}

		TFACLogger.isalogger.debug("TFADbUtlPurgeThread sleep end");

		if (stopThread) {
			return;
		}

		/* insert a ping record */
		try {
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("data_type", "purgethread_ping");
			fields.put("hostname", hostname);
			fields.put("timestamp", startStamp);
			// A failure to index the ping sets stopThread, which skips the purge loop, but the
			// delete after the loop is still attempted.
			TFADbUtlHelper.indexFields(fields);
		} catch (Exception e) {
			TFACLogger.isalogger.info("TFADbUtlPurgeThread exception raised " + e.getMessage() + " when inserting purgethread_ping record");
			stopThread = true;
		}


		while (!stopThread) {
			try {
				lastRun = new Date();
				formatter = new SimpleDateFormat ("yyyyMMddHHmmssSSS");
				now = Calendar.getInstance().getTime();
				from = "";
				to = "";
				String pType = "";
				String shepherdId = "";
				HashMap<String, TFADbUtlResourceList> masterList = new HashMap<String, TFADbUtlResourceList>();
				Map.Entry pairs;
				// Mode and age are read from Global again on each pass, so a change takes effect
				// from the next pass.
				String tfaDbUtlPurgeMode = Global.tfaDbUtlPurgeMode;
				int tfaDbUtlPurgeAge = Global.tfaDbUtlPurgeAge;

				TFACLogger.isalogger.debug("TFADbUtlPurgeThread Ticker begin");
				TFACLogger.isalogger.debug("TFADbUtlPurgeThread tfaDbUtlPurgeMode:" + tfaDbUtlPurgeMode + ", tfaDbUtlPurgeAge:" + tfaDbUtlPurgeAge );
				
				Calendar calendar2 = Calendar.getInstance();
				calendar2.setTime(new Date());
				calendar2.add(Calendar.MONTH, -6);
				// Lower bound of the purge window is the current time minus six calendar months,
				// formatted as a 17-digit yyyyMMddHHmmssSSS string like the upper bound.
				from = formatter.format(calendar2.getTime());

				TFACLogger.isalogger.debug("TFADbUtlPurgeThread running in " + tfaDbUtlPurgeMode + " mode.");
				for (String data_type : Global.tfaDbUtlDataTypesList) {

					// In resource mode only data types listed in dbUtlResourcesList are purged; in
					// any other mode every configured type is considered.
					if (tfaDbUtlPurgeMode.equalsIgnoreCase("resource")) {
						if (!Global.dbUtlResourcesList.contains(data_type))
						{
							continue;  /* only purges resourcecheck data if purgemode = resource */
						}
					}

					TFACLogger.isalogger.debug("TFADbUtlPurgeThread : data_type " + data_type);

					TFADbUtlResourceList<String, String, String, Integer, Integer> rl = Global.dbUtlResTimeCatHash.get(data_type);

					// In simple mode, or for a type with no resource entry, the upper bound is now
					// minus the global purge age in seconds: an age of 86400 puts it one day back,
					// so records between six months and one day old are deleted; otherwise the
					// type's own purgeSeconds sets the bound.
					if (tfaDbUtlPurgeMode.equalsIgnoreCase("simple") || rl == null) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(now);
						calendar.add(Calendar.SECOND, tfaDbUtlPurgeAge * -1 );
						to = formatter.format(calendar.getTime());
					} else {							
						pType = rl.getPType();
						shepherdId = rl.getCategoryId(); 
						String commandId = rl.getCommandId();
						int time = rl.getSeconds();
						int purgeSeconds = rl.getPurgeSeconds();

						Calendar calendar = Calendar.getInstance();
						calendar.setTime(now);
						calendar.add(Calendar.SECOND, purgeSeconds * -1 );
						to = formatter.format(calendar.getTime());

						// Keyed by pType:categoryId:commandId, so a schedule shared by several
						// data types is updated once per pass.
						if (!masterList.containsKey(pType+":"+shepherdId+":"+commandId)) {
							TFADbUtlResourceList<String, String, String, Integer, Integer> tempRL = new TFADbUtlResourceList(pType, shepherdId, commandId, time, purgeSeconds);
							masterList.put(pType+":"+shepherdId+":"+commandId, tempRL);
						}


						TFACLogger.isalogger.debug("TFADbUtlPurgeThread : pType:" + pType + " categoryId:" + shepherdId + " commandId:" + commandId + " seconds:" + time + " purgeSeconds:" + purgeSeconds);
						
					}
					

					TFACLogger.isalogger.debug("TFADbUtlPurgeThread trying to drop data_type " + data_type + ".");

					HashMap<String, String> queryFields = new HashMap<String, String>();
					queryFields.put("data_type", data_type);
					queryFields.put("hostname", hostname);
					queryFields.put("from", from);
					queryFields.put("to", to);
					TFACLogger.isalogger.debug("TFADbUtlPurgeThread queryFields : " + queryFields.entrySet());

					TFACLogger.isalogger.debug("TFADbUtlPurgeThread, trying to purge ["+ data_type +"] period from-to: "+from + " - " + to);

					// The delete is issued only after a matching record is found for the window.
					if (TFADbUtlHelper.existsIndexEntry(queryFields)) {
						TFACLogger.isalogger.debug("TFADbUtlPurgeThread existsIndexEntry() succeeded [" + data_type + "] for purge period "+from + " - " + to);
						TFADbUtlHelper.deleteDocument(queryFields);
						TFACLogger.isalogger.debug("TFADbUtlPurgeThread deleteDocument() succeeded [" + data_type + "] for purge period "+from + " - " + to);
					} else {
						TFACLogger.isalogger.debug("TFADbUtlPurgeThread no records were found ["+ data_type +"] for purge period "+from + " - " + to);
					}

				}

				TFACLogger.isalogger.debug("TFADbUtlPurgeThread setting new scheduleLastPurge");
				
				// Just checking environment before enter in BDB critical region /
				if (!manager.isEnvironmentValid()) {
					TFACLogger.isalogger.info("TFADbUtlPurgeThread : BDB Environment is invalid, exiting thread ...");
					return;
				}

				Set l = masterList.entrySet();
				Iterator it = l.iterator();
				while (it.hasNext()) {
					pairs = (Map.Entry)it.next();
					TFADbUtlResourceList aResource = (TFADbUtlResourceList)pairs.getValue();
					pType = (String)aResource.getPType();
					shepherdId = (String)aResource.getCategoryId();
					String commandId = (String)aResource.getCommandId();

					TFADbUtlSchedule schedule = TFADbUtlScheduleManager.getSchedule(pType, shepherdId, commandId);
					String timecategory = schedule.getTimeCategory();
					String purgetimecategory = schedule.getPurgeTimeCategory();

					// Stores now, the time taken at the start of this pass, as the schedule's last
					// purge and keeps its current time categories.
					TFADbUtlScheduleManager.addTFADbUtlSchedulePurgeTimeCategory(pType, shepherdId, commandId, timecategory, purgetimecategory, now);			

					TFACLogger.isalogger.debug("TFADbUtlPurgeThread, set new scheduleLastPurge to "+now+" ("+pType+","+shepherdId+","+commandId+","+timecategory+","+purgetimecategory+")");

				}
				synchronized(this) {
					// The delay is read on each pass and converted from minutes to milliseconds in
					// long arithmetic, so 60 gives 3,600,000 ms; stopThread's notifyAll ends this
					// wait, and the loop test then sees the flag.
					wait(Global.getTfaDbUtlPurgeThreadDelay()*60L*1000L);
				}
				TFACLogger.isalogger.debug("TFADbUtlPurgeThread Ticker end");

			} catch (InterruptedException e) {
				TFACLogger.isalogger.debug("Caught Interrupt Signal in TFADbUtlPurgeThread");
				TFACLogger.isalogger.debug("TFADbUtlPurgeThread InterruptedException, stopThread:" + stopThread);
				TFACLogger.isalogger.debug("TFADbUtlPurgeThread InterruptedException, sampleNow:" + isPurgeNow());
				stopThread=true;
			} catch (Exception e) {
				TFACLogger.isalogger.error("Exception in TFADbUtlPurgeThread : " + e);
				e.printStackTrace();
				stopThread=true;
			}
		}

		/* delete the ping record */
		try {
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("data_type", "purgethread_ping");
			fields.put("hostname", hostname);
			fields.put("timestamp", startStamp);
			// Removes the ping record using the same data type, hostname and start timestamp it
			// was inserted with.
			TFADbUtlHelper.deleteDocument(fields);
		} catch (Exception e) {
			TFACLogger.isalogger.info("TFADbUtlPurgeThread exception raised " + e.getMessage() + " when deleting purgethread_ping record");
			stopThread = true;
		}

		TFACLogger.alertlogger.info("Thread Completed");
	}

	/**
	 * 
	 * Sets the purgeNow flag.
	 * 
	 */
	public void purgeNow() {
		this.purgeNow = true;
	}

	/**
	 * 
	 * Clears the purgeNow flag.
	 * 
	 */
	public void cancelPurgeNow() {
		this.purgeNow = false;
	}

	/**
	 * 
	 * Returns the purgeNow flag.
	 * 
	 */
	public boolean isPurgeNow() {
		return this.purgeNow;
	}


	/**
	 * Synchronized because notifyAll needs this object's monitor, the same one every wait in run
	 * holds.
	 */
	public synchronized void stopThread() {
		stopThread = true;
		/* wake this thread on stop, in case it is currently waiting */
		notifyAll();
	}

	public void setFreq(int freq) {
		this.freq = freq;
	}

	public int getFreq() {
		return freq;
	}

	public void setLastRun(Date last) {
		this.lastRun = last;
	}

	public Date getLastRun() {
		return lastRun;
	}

	/**
	 * Starts one purge thread directly from the command line.
	 */
	public static void main(String[] args) {
		new TFADbUtlPurgeThread().start();
	}

}
