package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Runs one DriverClassMT tailing thread per instance alert log and polls them until every one has
 * died. run() does all the work; stopRTScanner() or an interrupt asks it to finish.
 */
public class TFAScanningMainRT extends Thread {
	
	// Global kill switch for Real Time Scanner
	private boolean stopThreads = false;
	
	// Define RTFlag
	// This flag identifies if RT or Scan are used
	private String RTFlag = "RT";
	private boolean isRT = false;
	private Integer numthreads;	// Number of threads needed 
	private Thread[] RTThreads;
	
	private Vector<SearchString> allSearchStrings;
	private MatchDates dateMatcher;
		
	public TFAScanningMainRT() {
		HsJvmHeapDumper.installDumper(this);
	}
	
	public TFAScanningMainRT(String RTArg){
		this.RTFlag = RTArg;
		HsJvmHeapDumper.installDumper(this);
		TFACLogger.scanlogger.info("RT SCAN : Received RT Flag : "+this.RTFlag);
	}
	

	/**
	 * The argument is ignored, so RTFlag stays "RT" and the scanner runs in real time mode.
	 */
	public TFAScanningMainRT(String[] makeThreadSelfAware) {
		HsJvmHeapDumper.installDumper(this);
	}

	
	/**************************************************************************************
	 * 
	 *  Add a new group of threads
	 * 
	 * ************************************************************************************/ 
	private Thread[] expandThreads(Thread[] myThreads, int myNewSize){
		// Slots past the old length stay null, and the slot search treats a null slot as free.
		Thread[] tmp = new Thread[myNewSize];
		System.arraycopy(myThreads, 0, tmp, 0, myThreads.length);
		return tmp;
	}
	
	@Override
	public void run() {
		// Only the exact flag "RT" enables real time mode. Any other flag skips the wait for a
		// running instance and the running-instance check on each alert log.
		this.isRT = this.RTFlag.contentEquals("RT");
		// Default size to 5
		this.numthreads = 5;
		this.RTThreads = new Thread[this.numthreads];
		TFACLogger.scanlogger.debug("RT SCAN: Loading All Seach Strings");
		this.allSearchStrings = AllSearchStrings.getInstance().getSearchStrings();
		TFACLogger.scanlogger.debug("RT SCAN: Completed Loading All Seach Strings");
		this.dateMatcher = MatchDates.getInstance();
		try
		{
			TFACLogger.scanlogger.info("RT Scanner start - " + Utilities.getDateTime());
			
			/**************************************************************************************
			 * 
			 *  In real time mode wait until at least one instance is running
			 *  or the scanner is asked to stop
			 * 
			 **************************************************************************************/ 
			
			if (isRT){
				// Polls every 3 seconds. The notifyAll in stopRTScanner wakes the wait early, an
				// interrupt stops the scanner, and any other exception only causes another poll.
				while (InstanceMonitor.instances.size()==0) {
					try {
						if (stopThreads) {
							break;
						}
						TFACLogger.scanlogger.debug("RT SCAN : Waiting for instance size to be at least 1");
						synchronized(this) {
							this.wait(3000);
						}
					} catch (InterruptedException e) {
						stopThreads = true;
					} catch (Exception e) {

					}
				}
			}
			
			// Get Out if stopThreads
			if (stopThreads) {
				return;
			}
			
			/**************************************************************************************
			 * 
			 *  Set up the index writer before starting the tailing threads
			 * 
			 **************************************************************************************/ 
			
			TFACLogger.scanlogger.debug("RT SCAN: Setting Index writer");
			String outPath = Properties.outputDir + File.separator + "index";
			TFAIndexer.setInstance(Properties.getTFAHome(),outPath);
			TFACLogger.scanlogger.debug("RT SCAN: Completed Setting Index writer");
			
			// Cleared so the one-thread-per-instance check in addNewTailingThreads does not see
			// threads from an earlier run.
			Global.alertLogThreadMap.clear();
			
			//Create all the threads for each alert log
			addNewTailingThreads();
			
			//Created all the threads so loop while threads are running
			Boolean isTailing = true;
			Integer numAlive = 0;	
			// A stop request does not leave this loop directly. Each pass interrupts every tailing
			// thread again until none is alive.
			while (isTailing)
			{
				try 
				{
					//loop through all the threads and determine if they are still running
					for (Thread thr : RTThreads) 
					{
						if (this.stopThreads && thr != null) 
						{
							TFACLogger.scanlogger.info("Waiting for Real Time Scanner to stop...");
							((DriverClassMT) thr).interruptRTScan();
						}
						
						//Add to numAlive count if thread is Alive
						if( thr != null && thr.isAlive())
						{
							TFACLogger.scanlogger.debug("Thread " + thr.getName() + " is Alive");
							numAlive++;
						}	
					}
					
					// If addNewTailingThreads started nothing, this is true on the first pass and
					// the loop ends after one wait.
					if (numAlive == 0)
					{
						//If all threads are dead then set tailing to false so loop stops
						isTailing = false;
					}
					
					TFACLogger.scanlogger.debug("Threads Still runnning");
					// Needed because numAlive is declared outside the loop and would otherwise
					// accumulate across passes.
					numAlive = 0; // reset count
					
					//After checking status of threads wait 1 second in offline mode, otherwise 5 seconds
					synchronized(this) {
						// stopRTScanner's notifyAll ends this wait early, so a stop is handled
						// without waiting out the timeout.
						if (Global.offlineMode) {
							this.wait(1000);
						} else {
							this.wait(5000);
						}
					}
				} 
				catch (InterruptedException e) 
				{
					TFACLogger.scanlogger.info("Received Message to shutdown through Interrupt - waiting for Threads to stop");
					// Stays in the loop so the tailing threads are interrupted and awaited rather
					// than left running.
					stopThreads = true;
				}
			}
		} catch (Exception e) {
			TFACLogger.scanlogger.error("Exception in RT scan");
			e.printStackTrace();
		} finally {
			TFACLogger.scanlogger.info("RT scanner finish - " + Utilities.getDateTime());
					
			// Clear map
			Global.alertLogThreadMap.clear();
			
			// Also reached through the early return on stop, so the running flag and thread are
			// cleared on every exit.
			Global.setRtScanRunning(false);
			Global.setRtScanThread(null);
			
			// The index thread is stopped only in offline mode; otherwise it keeps running after
			// the scanner ends.
			if ((Global.offlineMode )&& !Global.queue_indexer_thread_hash.isEmpty() && Global.queue_indexer_thread_hash.get("index") != null && Global.queue_indexer_thread_hash.get("index").isAlive()) {
				
				TFACLogger.alertlogger.info("Stopping TFA Index Thread because TFA running in offline mode");
				Global.queue_indexer_thread_hash.get("index").stopThread();
			}
		}
		
		TFACLogger.alertlogger.info("Thread Completed");
		
	}
	

	//Method for killing Real Time Scanner 
	public synchronized void stopRTScanner() {
	    TFACLogger.scanlogger.debug("Stopping Real Time Scanner");
	    // set this to true to stop the rt scanner
	    stopThreads = true;
	    //Notify this object to actually stop the thread that is waiting
	    this.notifyAll();
	}
	
	/**
	 * Holds the same monitor as stopRTScanner, so a stop request waits until this method returns.
	 * The stopThreads checks in here only see a stop set before the call.
	 */
	public synchronized void addNewTailingThreads() {
		CursorConfig cConfig = new CursorConfig();
    	// Reads without taking read locks, so records being written by other threads can be seen
    	// before they commit.
    	cConfig.setReadUncommitted(true);
    	
		PrimaryIndex<String, ScanFileEntity> primaryIndex = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, ScanFileEntity.class);
		EntityCursor<ScanFileEntity> cursor = primaryIndex.entities(null, cConfig);
		
		HashMap<String, Date> fileDatesHash = new HashMap<String, Date>();
		HashMap<String, String> activeLogsHash = new HashMap<String, String>();
		
		//Loop through the scan files and map each rdbms short file name
		//to its most recent full file name
		for (ScanFileEntity scanFileEntity : cursor)
		{
			
			// Stop early if the scanner is being shut down
			if (stopThreads) {
				break;
			}
			
			//Get the FileEntity
			String fName = scanFileEntity.getFileName();
			TFACLogger.scanlogger.debug("RT SCAN : Checking multiple alert for same instance "+ fName);
			FileEntity fileEntity = new FileEntityDA().pIdx.get(fName);
			TFACLogger.scanlogger.debug("RT SCAN : Checking if scanFileEntity : File: "+ fName + " Is still in TFA");
			if (null == fileEntity) {
				TFACLogger.scanlogger.debug("RT SCAN : scanFileEntity : File: "+ fName + " Is no longer still in TFA");
				continue;
			}
			String fileKey = fileEntity.getShortName();

			// Check component = rdbms
			if (null != fileEntity.getComponent()) {
				if (!fileEntity.getComponent().equalsIgnoreCase("rdbms")) {
					continue;
				}
			}
			// if we got here we are "rdbms" so may be alert log
			TFACLogger.scanlogger.debug("RT SCAN : Processing RDBMS - File : "+ fileKey);
			
			//If file already in hash
			if(activeLogsHash.containsKey(fileKey))
			{
				TFACLogger.scanlogger.debug("RT SCAN : Already in Active Logs - File : "+ fileKey);
				// A duplicate with no last time on either side keeps the first file chosen and
				// skips the date update.
				if ((fileEntity.getLastTime() != null) && (fileDatesHash.get(fileKey) != null))
				{
					if (fileEntity.getLastTime().after(fileDatesHash.get(fileKey)))
					{
						//Newer FileEntity found so remove the old one and put in new
						TFACLogger.scanlogger.info("Not Scanning old base file - " + activeLogsHash.get(fileKey));
						activeLogsHash.put(fileKey, fName);
					}
					else
					{
						TFACLogger.scanlogger.info("Not Scanning old base File - " + fName);
					}
				}
				else
				{
					TFACLogger.scanlogger.debug("RT SCAN : Null Last_ts or fileDateHash - File : "+ fileKey);
					continue;
				}
			}
			else
			{
				TFACLogger.scanlogger.debug("RT SCAN : Adding to active logs - File : "+ fName + " Short : "+ fileKey);
				activeLogsHash.put(fileKey, fName);
			}
			TFACLogger.scanlogger.debug("RT SCAN : Adding lastTime to fileDateHash - File : "+ fileKey + " Time : "+ fileEntity.getLastTime());
			fileDatesHash.put(fileKey, fileEntity.getLastTime());
		}
		cursor.close();
		
		/**************************************************************************************
		 * 
		 *  Loop through FileEntity getting Alert Log files.
		 *   1. Make sure file isn't already being tailed
		 *   2. Find next available thread in threads array
		 *   3. If no threads available expand the array and create new thread
		 * 
		 **************************************************************************************/ 
		EntityCursor<ScanFileEntity> cleanUp = null;
		// A second pass over the same index. The first pass has decided which full path wins for
		// each short name.
		cursor = primaryIndex.entities(null, cConfig);

		try 
		{
			// Deletions are collected and applied only after the cursor is closed, not while
			// iterating.
			Vector<String> scanFilesToDelete = new Vector<String>();
			// Loop through all the scan files
			TFACLogger.scanlogger.debug("RT SCAN : About to Loop through Scan File Entities");
			for (ScanFileEntity scanFile : cursor) {

				if (this.stopThreads) {
					break;
				}

				String scanFileName = scanFile.getFileName();
				FileEntity fd = new FileEntityDA().pIdx.get(scanFileName);
				boolean foundInFD = false;
				if (fd == null) {
					foundInFD = false;
					scanFilesToDelete.add(scanFile.getFileName());
					TFACLogger.scanlogger.info("RT SCAN : File Entity Not Found for ScanFile - Added to scanFilesToDelete, File : "+scanFile.getFileName());
				} 
				else
				{
					foundInFD = true;
				}

				if (foundInFD)
				{
					boolean isTrimFile = fd.isTrimFile;
					boolean started = false;

					TFACLogger.scanlogger.debug("Found File in database: " + fd.getFileName() + " -- Size: " + fd.getFileSize() + " -- Last Modified: " + fd.getLastModified().toString()
					            + " -- Lines: " + fd.getNumberOfLines() + " -- Type: " + fd.getType() + " -- Component: " + fd.getComponent() + " -- Instance: " + fd.getInstance());
					TFACLogger.scanlogger.debug("Check if we want to Tail this file" + fd.getFileName());

					// Instance name used to key the tailing thread; diskmon trace files get their own
					String fInstance = (fd.getInstance() == null) ? "" : fd.getInstance();

					if (Global.kvBool.get("scandiskmon").booleanValue()) {
						// A diskmon trace with an empty instance gets its own "DISKMON" thread
						// key.
						if (fInstance.equals("")
								&& ((fd.getFileName().contains("diskmon.trc")))) {
							fInstance = "DISKMON";

							TFACLogger.scanlogger.info("Added instance for diskmon trc file");
						}
					}
					if (fd.getFileName().contains("asmcmd") || fd.getFileName().contains("asmtool")
							|| !new File(scanFile.getFileName()).exists()) {
						scanFilesToDelete.add(scanFile.getFileName());
						TFACLogger.scanlogger
								.info("Not tailing alert log " + fd.getFileName() + " "
										+ "file doesn't exist or belong to asmcmd/asmtool. Added to scanFilesToDelete");
						continue;
					} 
					else if (fd.getComponent() != null && !fd.getComponent().equalsIgnoreCase("crs")){
						if (fd.getInstance() == null || fd.getInstance().isEmpty()){
							scanFilesToDelete.add(scanFile.getFileName());
							TFACLogger.scanlogger.info("Not tailing alert log " + fd.getFileName() + " file is not associated to an instance. Added to scanFilesToDelete");
							continue;
						}
						else if ((isRT) && (((Properties.isWindows() && !InstanceMonitor.instances.contains(fd.getInstance().toLowerCase())) ||
								(!Properties.isWindows() && !InstanceMonitor.instances.contains(fd.getInstance()))))) {
							TFACLogger.scanlogger.info(
									"Not tailing alert log " + fd.getFileName() + " since instance " + fd.getInstance()
											+ " is not running");
							continue;
						}
						else
						{
							// For instance orcl1 only a file whose short name is alert_orcl1.log
							// is tailed. Every other rdbms file is dropped from the scan list.
							String alertLogPattern = "alert_" + fd.getInstance() + ".log";
							if ( !fd.getShortName().equals(alertLogPattern)) {
								TFACLogger.scanlogger.info("Not tailing alert log " + fd.getFileName() + " since inactive. Added to scanFilesToDelete");
								scanFilesToDelete.add(scanFile.getFileName());
								continue;
							}
							else if (activeLogsHash.containsKey(alertLogPattern) && !activeLogsHash.get(alertLogPattern).equals(scanFile.getFileName())){
								TFACLogger.scanlogger.info("Not tailing alert log " + fd.getFileName() + " from old base. Added to scanFilesToDelete");
								scanFilesToDelete.add(scanFile.getFileName());
								continue;
							}
						} /*else process */
					} /* Check for instance not running or old base file */ 
					// A crs file with an empty instance is keyed as "CRS-SCAN".
					if (fInstance.equals(""))
					{
						if ("crs".equalsIgnoreCase(fd.getComponent())) 
						{
							fInstance = "CRS-SCAN";
						}
					}

					// Finding an alert log again takes its instance off the ignore set.
					if (InstanceMonitor.ignoreInstances.contains(fInstance))
					{
						InstanceMonitor.ignoreInstances.remove(fInstance);
						TFACLogger.scanlogger.info("TFAC found the alert log : "+fd.getFileName()+" for instance : "+fInstance+" stop being ignored.");
					}
                   
					if(this.stopThreads)
					{
						break;
					}
					// Trim files are never tailed but stay in the scan list.
					if ( !isTrimFile ) 
					{
						// One very last check to see if we have stream for fInstance
						if (!Global.alertLogThreadMap.containsKey(fInstance)) {

							TFACLogger.scanlogger.info("SCAN : File to process : "+fd.getFileName()+" : "+fInstance);
							// Reuses the first null or dead slot. Only one thread is started per
							// instance key.
							int i = 0;
							for (i = 0; i < RTThreads.length; i++) {
								if (RTThreads[i] == null || !RTThreads[i].isAlive()) {
									RTThreads[i] = new DriverClassMT(fd, allSearchStrings, dateMatcher, this.RTFlag);
									RTThreads[i].setName("Tailing " + fInstance);

									Global.alertLogThreadMap.put(fInstance, RTThreads[i]);

									//Start the thread running and set started to true
									RTThreads[i].start();
									TFACLogger.scanlogger.debug("Started New Thread : "+RTThreads[i].getName() + " at index thr "+i);
									started = true;

									// The crash count starts at 0 only the first time, so it
									// survives thread restarts.
									if (!Global.rtScannerFileCrashCountHash.containsKey(fd.getShortName())) {
										Global.rtScannerFileCrashCountHash.put(fd.getShortName(), 0);
									}
									
									/* If we just getting started, set to 1 for now */
									Global.rtScannerFileHash.put(fd.getShortName(), 1);
										
									break;
								}
							}
							// With 5 live threads the array grows to 10, and index 5 is then the
							// first free slot. The array only grows.
							if (!started) {
									// Thread array filled up, expand and try again
									numthreads = (RTThreads.length + 5);
									TFACLogger.scanlogger.debug("All threads were started :: Expanding array to : " + numthreads);
									RTThreads = expandThreads(RTThreads, numthreads);

									for (i = 0; i < RTThreads.length; i++) {
										if (RTThreads[i] == null || !RTThreads[i].isAlive()) {
											RTThreads[i] = new DriverClassMT(fd, allSearchStrings, dateMatcher, this.RTFlag);

											RTThreads[i].setName("Tailing " + fInstance);
											Global.alertLogThreadMap.put(fInstance, RTThreads[i]);

											//Start the thread running and set started to true
											RTThreads[i].start();
											TFACLogger.scanlogger.debug("Started New Thread : "+RTThreads[i].getName());
											started = true;
											if (!Global.rtScannerFileCrashCountHash.containsKey(fd.getShortName())) {
												Global.rtScannerFileCrashCountHash.put(fd.getShortName(), 0);
											}
											
											/* If we just getting started, set to 1 for now */
											Global.rtScannerFileHash.put(fd.getShortName(), 1);
											break;
										}
									}

									TFACLogger.scanlogger.debug("In TFAScanningMainRT for increasing the sizeof thread array. New Size : " + RTThreads.length,
													Integer.valueOf(1));
							}
						} /* Instance is not already running (only one stream per instance) */
					}
				}
			}

			// Nulled so the finally block does not close it a second time.
			cursor.close();
			cursor = null;
			if (scanFilesToDelete.size() > 0) {
				ScanFileEntity.deleteScanEntities(scanFilesToDelete);
			}

		} catch (Exception ex) {
				// An exception ends the pass; if it comes before the delete, no scan files are
				// removed.
				ex.printStackTrace();
			} finally {
					if (null != cursor) {
						cursor.close();
					}
					if (null != cleanUp) {
						cleanUp.close();
					}
			}//end try
	}
	
	public static void main(String[] args) {
		// Create Anon Object and Kick off thread
		(new Thread(new TFAScanningMainRT(args))).start();
	}

}
