package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Polls the running instance list every 30 seconds and keeps the tailing threads in
 * Global.alertLogThreadMap in step with it. It stops threads for instances that went away, asks
 * for threads for new instances, stores a scanner restart when the scanner is down, and starts a
 * MissingScanFilesSearcher for instances without a scan file.
 */
public class InstanceMonitor extends Thread {

	private boolean stopThread = false;
	/**
	 * Shared static state that run() replaces with each poll; it is sorted before comparing
	 * because the merge walk needs both lists sorted.
	 */
	public static List<String> instances = new ArrayList<String>();
	/**
	 * Instances added here are skipped by getMissingScanFiles and by the tailing thread checks,
	 * and nothing in this class removes them.
	 */
	public static Set<String> ignoreInstances = Collections.synchronizedSet(new HashSet<String>());
	MissingScanFilesSearcher missingScanFilesSearcher =  null;
	/**
	 * Minutes an alert log must stay unmodified before its diagnostic_dest is checked for a
	 * change.
	 */
	private final int DIAG_DEST_CHANGE_POLICY = 30;
	/**
	 * Minutes between diagnostic_dest checks.
	 */
	private final int CHECK_SCAN_FILE_INTEGRITY_FREQ = 10;

	public InstanceMonitor(){
		HsJvmHeapDumper.installDumper(this);
	}
	public class MissingScanFilesSearcher extends Thread {
		private HashMap<String, String> missingInstances;
		private String mode = "full";
		public MissingScanFilesSearcher( HashMap<String, String> missingInstances) {
			HsJvmHeapDumper.installDumper(this);
			this.missingInstances = missingInstances;
		}

		/**
		 * This will parse tfa_directories.txt file to find DIAGDEST for which there was no scanfileentity
		 * @param missingInstances: HashMap of instance names and subdir which have the issue
		 * @return HashMap of instance names and the diagnostic destination found for them
		 */

		public HashMap<String,String> getDiagDestForInstances(HashMap<String, String> missingInstances){

			HashMap<String, String> instance_directory = new HashMap<String, String>();
			BufferedReader reader = null;

			try{
				TFACLogger.logger.debug("Reading Directories File: " + Properties.tfaDirectoriesFile);
				reader = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile));
				String line = "";

				while ((line = reader.readLine()) != null) {
					String instanceName = "";
					String[] parts;
					if (line.contains("DIAGDEST")){
						String dirPath = "";
						// Field 1 is the directory key and field 2 holds the destination after its
						// first "=", e.g. "x%RDBMS|u|inst1%DIAGDEST=/d/diag" gives key
						// "RDBMS|u|inst1" and destination "/d/diag"; lines with fewer than three
						// fields are skipped.
						parts = line.split("%");
						if (parts.length >= 3) {
							dirPath = parts[1];
							String diagdest = parts[2].substring(parts[2].indexOf("=") + 1);
							// A CRS key is credited to CRS-SCAN when that is missing, otherwise to
							// DISKMON; unmatched keys leave instanceName empty.
							if (dirPath.startsWith("CRS")) {
								if (missingInstances.containsKey("CRS-SCAN")) {
									instanceName="CRS-SCAN";
								}else if(missingInstances.containsKey("DISKMON")){
									instanceName="DISKMON";
								}
							}else if (dirPath.startsWith("RDBMS") || dirPath.startsWith("ASMPROXY")){
								String userdir[] = dirPath.split("\\|");
                                // RDBMS and ASMPROXY keys need exactly three "|" fields and the
                                // instance is the last; ASM keys need exactly two.
                                if (userdir.length == 3) {
                                     instanceName = userdir[2];
                                 }
                            } else if(dirPath.startsWith("ASM")) {
								String userdir[] = dirPath.split("\\|");
                                 if (userdir.length == 2) {
                                     instanceName = userdir[1];
                                 }
							}

							if (missingInstances.containsKey(instanceName) ){
								String identifier = missingInstances.get(instanceName);
								//CRS-SCAN and DISKMON trace files live under the crs directory
								String traceIdentifier = instanceName;
								if(traceIdentifier.equals("CRS-SCAN") || traceIdentifier.equals("DISKMON")){
									traceIdentifier = "crs";
								}
								// "/trace" is appended so the path can end with the expected
								// subdir, e.g. ".../crs" becomes ".../crs/trace" and matches
								// "crs/trace".
								if (diagdest.endsWith(traceIdentifier)){
									diagdest = diagdest + File.separator + "trace";
								}
								// Only existing directories ending with the subdir from
								// getMissingScanFiles are kept.
								if (diagdest.endsWith(identifier) && (new File(diagdest).exists())){
									boolean commit = false;
									if (instance_directory.containsKey(instanceName)){
										//Found multiple entries for the same instance compare trace dir to determine most updated one
										File newDiagDest = new File(diagdest);
										File instDiagDestFile = new File(instance_directory.get(instanceName));
										// For duplicate entries the directory with the later
										// modification time wins; on a tie the first one stays.
										if (newDiagDest.lastModified() > instDiagDestFile.lastModified()){
											TFACLogger.alertlogger.info("TFAC found a more recient diagDest: " + diagdest + " for instance: "+instanceName + " Discarding old diagdest: "+ instance_directory.get(instanceName));
											instance_directory.put(instanceName, diagdest);
											commit = true;
										}else {
											TFACLogger.alertlogger.info("TFAC - Discarding old diagdest: " + diagdest + " for instance: "+instanceName);
										}
									}else{
										//No duplicate just new entry
										TFACLogger.alertlogger.info("TFAC found diagDest: " + diagdest + " for instance: "+instanceName);
										instance_directory.put(instanceName, diagdest);
										commit = true;
									}

									//When we find CRS-SCAN we need to also find DISKMON
									if (commit &&  instanceName.equals("CRS-SCAN") && missingInstances.containsKey("DISKMON")){
										instance_directory.put("DISKMON", diagdest);
									}
								}
							}

						}
					}

				}

			}catch (IOException e){
				TFACLogger.logger.error("IOException in reading tfa_directories.txt");
			}
			finally {
				try {
					if (null != reader) {
						reader.close();
					}
				} catch (IOException e) {
					TFACLogger.logger.error("Exception in reading tfa_directories.txt while closing resources: " + e.getMessage());
				}
			}
			// Empty when the file cannot be read; an IOException stops reading but keeps the
			// entries found so far.
			return instance_directory;
		}
		/**
		 * In "full" mode this runs a directory-specific inventory, then rediscovery for what is
		 * still missing, then adds the rest to ignoreInstances. "only-rediscover" runs just
		 * rediscovery and never ignores; any other mode does nothing.
		 */
		@Override
		public void run() {
			HashMap<String, String> instance_directory = new HashMap<String, String>();

			//is full then call inventory and rediscovery
			if (mode.equalsIgnoreCase("full")) {
				//First Run Directory Specificed inventory to find scan files
				instance_directory = getDiagDestForInstances(missingInstances);
				if (!instance_directory.isEmpty()) {
					Set<String> mdirectories = new HashSet<String>();
					for (String key : instance_directory.keySet()) {
						mdirectories.add(instance_directory.get(key));
					}
					TFACLogger.alertlogger.info("About to run inventory to find ScanFileEnities, for instances: " + instance_directory.toString());

					String host = (new Host()).getHostname().trim();
					Action action = new Action("runinventory", host, "InstanceMonitor", "dirSpecific");
					TFAInventoryManager imanager = new TFAInventoryManager(action, mdirectories);
					Thread invThread = new Thread(imanager, "TFAInventoryManager");
					invThread.start();
					try {
						// Join so that getMissingScanFiles sees what the inventory registered.
						invThread.join();
					} catch (InterruptedException e) {
						TFACLogger.alertlogger.error("Inventory has been interrupted while trying to get scan file entities back for instances : " + instance_directory.toString());
					}
					//filter results for intance
					HashMap<String, String> missingScanFiles = (HashMap<String, String>) InstanceMonitor.getMissingScanFiles();
					Set<String> removeInstances = new HashSet<String>();
					for (String key : missingInstances.keySet()) {
						if (!missingScanFiles.containsKey(key)) {
							removeInstances.add(key);
						}
					}
					TFACLogger.alertlogger.info("After inventory, discovered scan files for instances: " + removeInstances.toString());
					// The missing set is recomputed across all instances, so it can hold instances
					// not in the original request.
					missingInstances = new HashMap<String, String>(missingScanFiles);
					TFACLogger.alertlogger.info("Still missing scan file for instances: " + missingInstances.keySet().toString());
				}
				// An empty request, or an inventory that found everything, ends the search here.
				if (missingInstances.isEmpty()) {
					return;
				}
			}

			//Run rediscovery to find directories for the instances still missing scan files
			if (mode.equalsIgnoreCase("full") || mode.equalsIgnoreCase("only-rediscover") ){
				ArrayList<String> dlist = new ArrayList<String>(missingInstances.keySet());
				TFACLogger.alertlogger.info("About to run rediscover to find directories for instances: " + dlist.toString());
				RediscoveryThread rediThread = new RediscoveryThread("full");
				rediThread.setInstancesList(dlist);
				rediThread.start();

				try{
					rediThread.join();
				}catch(InterruptedException e1){
					TFACLogger.alertlogger.error("Rediscovery has been interrupted while trying to discover directories for instances: " + dlist.toString());
				}

				//filter results for intance
				HashMap<String, String> missingScanFiles = (HashMap<String, String>) InstanceMonitor.getMissingScanFiles();
				Set<String> removeInstances = new HashSet<String>();
				for (String key : missingInstances.keySet()){
					if (!missingScanFiles.containsKey(key)){
						removeInstances.add(key);
					}
				}
				TFACLogger.alertlogger.info("After Rediscovery, discovered scan files for instances: " + removeInstances.toString());
				missingInstances = new HashMap<String, String>(missingScanFiles);
				TFACLogger.alertlogger.info("Still missing scan file for instances: " + missingInstances.keySet().toString());

			}
			//We do not have scan files for instance even after rediscovery and inventory
			//Add to ingoreinstances
			if (mode.equalsIgnoreCase("full") && !missingInstances.isEmpty()) {
				for (String key : missingInstances.keySet()) {
					ignoreInstances.add(key);
				}
			}
		}

		public void setMode(String mode){
			this.mode = mode;
		}

	}

	@Override
	public void run(){
		setName("InstanceMonitor");
		List<String> oinstances = null;

		Calendar ignoreTriggerTS;
		Date dIgnoreTriggerDate;
		Calendar scanFileIntegrityTS;
		Date dscanFileIntegrityDate;

		// The first missing scan file search waits 5 minutes after start; the first integrity
		// check waits CHECK_SCAN_FILE_INTEGRITY_FREQ minutes.
		ignoreTriggerTS = Calendar.getInstance();
		ignoreTriggerTS.add(Calendar.MINUTE, 5);
		dIgnoreTriggerDate = ignoreTriggerTS.getTime();
		scanFileIntegrityTS = Calendar.getInstance();
		scanFileIntegrityTS.add(Calendar.MINUTE, CHECK_SCAN_FILE_INTEGRITY_FREQ);
		dscanFileIntegrityDate = scanFileIntegrityTS.getTime();

		//set once a searcher is started, cleared only when the last started searcher is no longer alive
		boolean searcherRunning = false;

		// Ends on stopThread, on a false "rtscan" flag, or on an interrupted wait; other
		// exceptions are printed and polling continues.
		while (!stopThread && Global.kvBool.get("rtscan").booleanValue() ){
			try{
				oinstances = Utilities.getOracleInstanceList(Properties.isWindows());

				// Sorting lets equals() ignore order and lets the merge walk find removals and
				// additions in one pass.
				if (oinstances.size() != 0) {
					Collections.sort(oinstances);
				}

				// With no previous list there is nothing to diff; the scanner is only restarted if
				// instances now exist.
				if (InstanceMonitor.instances.size() != 0){
					List<String> sortedInstances = new ArrayList<String>(InstanceMonitor.instances);
					Collections.sort(sortedInstances);
					InstanceMonitor.instances = sortedInstances;

					if (!InstanceMonitor.instances.equals(oinstances)){
						/*
						 * Compare two lists and get what was removed
						 * and what was added
						 */

						if (Global.isRtScanRunning()){
							int i=0; // old list
							int j=0; // new list
							boolean foundNew = false;

							// Merge walk over two sorted lists: equal names advance both, a
							// smaller old name is a removed instance, a smaller new name is an
							// added one. E.g. old [a,b,d] and new [a,c,d] give b removed and c
							// added.
							while( ( i<InstanceMonitor.instances.size() ) && ( j<oinstances.size() ) ){
								if((InstanceMonitor.instances.get(i)).compareTo(oinstances.get(j)) == 0){
									i++; //old list
									j++; //new list
									continue;
								}else if((InstanceMonitor.instances.get(i)).compareTo(oinstances.get(j)) < 0 ){
									String iname = InstanceMonitor.instances.get(i); // instance to be removed
									Thread th = Global.alertLogThreadMap.get(iname);
									if ((th != null) && (th.isAlive())){
										TFACLogger.logger.info("Stopping Thread : " + th.getName() + " as instance " + iname + " is not running");
										((DriverClassMT) th).interruptRTScan();
										Global.alertLogThreadMap.remove(iname);
									}
									i++;
									//j stays the same, the current new entry has not been matched yet
								}else {//new entry not present in old list
									foundNew = true;
									j++;
								}
							}

							while (i<InstanceMonitor.instances.size()){ // remaining old entries were removed
								String iname = InstanceMonitor.instances.get(i); // instance to be removed
								Thread th = Global.alertLogThreadMap.get(iname);
								if ((th != null) && th.isAlive()){
									TFACLogger.logger.info("Stopping thread: " + th.getName() + "as instance " + iname + " is not running");
									((DriverClassMT) th).interruptRTScan();
									Global.alertLogThreadMap.remove(iname);
								}
								i++; //increment
							}

							// Any addition swaps in the new list before asking for tailing
							// threads; a change with only removals is recorded at the end of the
							// poll.
							if ((j < oinstances.size()) || foundNew){ // remaining new entries were added
								TFACLogger.logger.info("New instance(s) has/have been discovered adding new threads");
								InstanceMonitor.instances = oinstances;
								Global.rtScanThread.addNewTailingThreads();
							}
						}else {	//rt scan is no more running
							// The restart is stored as a "startrtscan" action instead of being
							// started here.
							String hname = (new Host()).getHostname().trim();
							TFACLogger.logger.info("InstanceMonitor restarting scanner: " );
							Action rtScan = new Action("startrtscan", hname, "InstanceMonitor","");
							rtScan.store();
						}

					}else {
						//instances and running instances are equal, check if scan files are missing
						Calendar currentTime = Calendar.getInstance();
						Date d = currentTime.getTime();
						if (d.after(dIgnoreTriggerDate)){
							// searcherRunning clears only once the last started searcher has
							// ended, so searches do not overlap.
							if (missingScanFilesSearcher==null  || !missingScanFilesSearcher.isAlive()) {
								searcherRunning = false;
							}
							if (!this.instancesAndTailingThreadsMatch() && !searcherRunning) {

								HashMap<String,String> missingTailingThreads = (HashMap<String, String>) InstanceMonitor.getMissingScanFiles();
								if (!missingTailingThreads.isEmpty()) {
									// While an inventory runs the search is deferred to a later
									// poll.
									if (TFAInventoryManager.isInventoryRunning()) {
										TFACLogger.logger.info("MissingScanFilesSearcher not started, waiting for current inventory to complete");
									} else {
										String sinIgnoreList = "";
										String sWithTailingThreads = "";
										for (String instance : InstanceMonitor.instances) {
											if (InstanceMonitor.ignoreInstances.contains(instance)) {
												sinIgnoreList += instance + ", ";
											}
											if (Global.alertLogThreadMap.containsKey(instance)) {
												sWithTailingThreads += instance + ", ";
											}
										}
										TFACLogger.alertlogger.error("Missing Tailing Threads - IgnoreInstances: [" + sinIgnoreList + "] Tailing threads: [" + sWithTailingThreads + "] instances: " + instances.toString());

										TFACLogger.alertlogger.info("Starting MissingScanFilesSearcher thread for instances: " + missingTailingThreads.keySet().toString());
										missingScanFilesSearcher = new MissingScanFilesSearcher(missingTailingThreads);
										missingScanFilesSearcher.start();
										searcherRunning = true;
									}
								}
							}

						}
						// Even with unchanged lists, an instance with neither a thread nor an
						// ignore entry triggers addNewTailingThreads once per poll.
						if (Global.isRtScanRunning()){
							//start tailing threads if any instance has neither a thread nor is ignored
							for (String s : InstanceMonitor.instances){
								if ( !Global.alertLogThreadMap.containsKey(s) && !ignoreInstances.contains(s)) {
									//potential new instance
									Global.rtScanThread.addNewTailingThreads();
									break;
								}
							}
							
						}else {
							String hname = (new Host()).getHostname().trim();
							TFACLogger.logger.info("InstanceMonitor restarting scanner: " );
							Action rtScan = new Action("startrtscan", hname, "InstanceMonitor","");
							rtScan.store();
						}
					}
				}else {
					//InstanceMonitor.instances.size()==0
					//number of running instances
					if (oinstances.size() > 0 && !Global.isRtScanRunning() ){
						String hname = (new Host()).getHostname().trim();
						TFACLogger.logger.info("InstanceMonitor restarting scanner: " );
						Action rtScan = new Action("startrtscan", hname, "InstanceMonitor","");
						rtScan.store();
					}
				}

				// This poll's list is always recorded, including after removal-only changes.
				InstanceMonitor.instances = oinstances;
				TFACLogger.logger.debug("Instance List : " + InstanceMonitor.instances.toString());

				//Every x mins -- See if a new dia0 process took older trace file
				if (Properties.isLinux() && !searcherRunning ) {
					Calendar currentTime = Calendar.getInstance();
					Date d = currentTime.getTime();
					if (d.after(dscanFileIntegrityDate)){
						scanFileIntegrityTS = Calendar.getInstance();
						scanFileIntegrityTS.add(Calendar.MINUTE, CHECK_SCAN_FILE_INTEGRITY_FREQ);
						dscanFileIntegrityDate = scanFileIntegrityTS.getTime();

						HashMap<String,String> instDiagDestInfo  = (HashMap<String, String>) checkScanFilesIntegrity();
						if (!instDiagDestInfo.isEmpty()) {
							TFACLogger.alertlogger.info("Starting MissingScanFilesSearcher thread, diagnostic_dest has changed for instances: " + instDiagDestInfo.keySet().toString());
							// "only-rediscover" keeps instances whose destination changed out of
							// ignoreInstances.
							missingScanFilesSearcher = new MissingScanFilesSearcher(instDiagDestInfo);
							missingScanFilesSearcher.setMode("only-rediscover");
							missingScanFilesSearcher.start();
							searcherRunning = true;
						}
					}
				}

				TFACLogger.logger.debug("InstanceMonitor wait begins");
				// Waiting on this monitor lets stopThread()'s notifyAll end the 30 second pause
				// early.
				synchronized (this) {
					if (!stopThread) {
						this.wait(30 * 1000L);
					}
				}
				TFACLogger.logger.debug("InstanceMonitor wait ends");
			}catch(InterruptedException ie){
				this.stopThread = true;
			}catch (Exception e) {
				e.printStackTrace();
				try {
					synchronized (this) {
						this.wait(30 * 1000L);
					}
				} catch (InterruptedException ie) {
					this.stopThread = true;
				}
			}
		}
		TFACLogger.alertlogger.info("Thread Completed");
	}


	//iterate over instances and check if there is a tailing thread assigned, return true if found for all
	private boolean instancesAndTailingThreadsMatch() {
		for (String instance : InstanceMonitor.instances) {
			if (!ignoreInstances.contains(instance) && !Global.alertLogThreadMap.containsKey(instance)) {
				//no tailing thread for instance and not in ignore list
				return false;
			}

		}
		return true;
	}

	/**
	 * Returns HashMap of all instances for which there was no scan file entities
	 * @return HashMap instance and subdir
	 */
	public static Map<String,String> getMissingScanFiles(){
		HashMap<String, String> missingInstances = new HashMap<String, String>();

		//Go through each  instances and see if proper file has been assigned
		HashMap<String,String> instance_sfe = ScanFileEntity.getScannedFiles();
		for (String instance : InstanceMonitor.instances ){
			if (!instance_sfe.containsKey(instance) && !ignoreInstances.contains(instance)){
				String traceDir = "";
				if (instance.equalsIgnoreCase("CRS-SCAN") || (Global.kvBool.get("scandiskmon").booleanValue()==true && instance.equalsIgnoreCase("DISKMON"))){
					traceDir = "crs" + File.separator + "trace";
				}else {
					traceDir = instance + File.separator + "trace";
				}
				missingInstances.put(instance, traceDir);
			}
		}
		return missingInstances;
	}


	/**
	 * Synchronized because notifyAll requires holding the monitor.
	 */
	public synchronized void stopThread(){
		this.stopThread = true;
		this.notifyAll();
	}


	/*
	 * For every tailed instance (except CRS-SCAN) whose alert log has not been modified in the last
	 * DIAG_DEST_CHANGE_POLICY minutes, finds the trace file held open by the instance's dia0 process
	 * and compares its diagnostic_dest with the one of the tailed file. If it changed, the tailing
	 * thread is interrupted.
	 */
	// Returns Hashmap where key is instance and value is "<T>" for every instance with a changed diagnostic_dest
	private Map<String,String> checkScanFilesIntegrity(){

		HashMap<String,String> instances_diagdest = new HashMap<String,String>();
		Calendar pastTs;
		Date lastValidTS;
		pastTs = Calendar.getInstance();
		// With a policy of 30, only files last modified more than 30 minutes ago are checked.
		pastTs.add(Calendar.MINUTE, - DIAG_DEST_CHANGE_POLICY );
		lastValidTS = pastTs.getTime();

		for (String instance : InstanceMonitor.instances) {
			// CRS-SCAN is never checked, and neither are instances without a live tailing thread
			// or an existing tailed file.
			if (!Global.alertLogThreadMap.containsKey(instance) || instance.equals("CRS-SCAN") ) {
				continue;
			}
			DriverClassMT dt = (DriverClassMT) Global.alertLogThreadMap.get(instance);
			if (dt == null || !dt.isAlive()){
				continue;
			}
			FileEntity sfe = dt.getFileEntity();
			String reportTraceFile = sfe.getFileName();
			File r = new File (reportTraceFile);
			if (!r.exists()){
				continue;
			}
            if (lastValidTS.getTime() > r.lastModified()) {
				String instanceSubPath = instance + File.separator + "trace";
				//Alert log has not been modified in 30 mins
                String ps = HandlersUtil.getCommandLocation("ps");
                String grep = HandlersUtil.getCommandLocation("grep");
                String awk =  HandlersUtil.getCommandLocation("awk");
                String sh = HandlersUtil.getCommandLocation("sh");
				String lsof = HandlersUtil.getCommandLocation("lsof");

				// The pid is field 1 of a whitespace-collapsed ps line whose last field ends with
				// "dia0_<instance>", e.g. "u 1234 1 0 10:00 ? 00:00:01 x_dia0_inst1" gives "1234".
				// The command has a 2 second limit.
				String cmd = ps + " -fe | " + grep + " dia0_" + instance + " | " + grep + " -v grep";
				List<String> cmdList = new ArrayList<String>();
				cmdList.add(sh);
				cmdList.add("-c");
				cmdList.add(cmd);

				String output = ExecUtil.execCommand(cmdList.toArray(new String[0]), 2, TimeUnit.SECONDS);
				output = output.trim();
				String[] lines = output.split("\n");
				String pid = "";
				for (String pline : lines){
					//assuming last entry on the line is dia0_instance
					pline = pline.replaceAll("\\s+", " ");
					String[] linearray = pline.split(" "); //space string array
					if (linearray.length > 2 && linearray[linearray.length -1 ].endsWith("dia0_" + instance)){
						pid = linearray[1].trim();
						break;
					}
				}
				TFACLogger.logger.debug("Instance: " + instance + " pid: " +pid + " cmd: "+cmd);
				if (pid.isEmpty()){
					TFACLogger.logger.debug("Unable to determine diagnostic_dest due to dia0 is not running for instance: " + instance);
					continue;
				}

				//last column of the lsof output is the path of the dia0 trace file
				String diaTrace = "trace" + File.separator + instance + "_dia0_" + pid;
				// lsof lines containing "trace/<instance>_dia0_<pid>" and "trc" give their last
				// column as the path; only the first line is used, within 4 seconds.
				String cmd2 = lsof + " -p " + pid + " | " + grep + " " + diaTrace + " | " + grep + " trc | " + awk + " '{print $NF}'";
				cmdList = new ArrayList<String>();
				cmdList.add(sh);
				cmdList.add("-c");
				cmdList.add(cmd2);

				output = ExecUtil.execCommand(cmdList.toArray(new String[0]), 4, TimeUnit.SECONDS);
				output = output.trim();

				if (output.contains("\n")) {//cleanup any extra lines
					output = output.split("\n")[0].trim();
				}
				TFACLogger.logger.debug("Instance: " + instance + " traceDir: " +output + " cmd: "+cmd2);

				if (output.isEmpty()){
					TFACLogger.logger.debug("Unable to determine diagnostic_dest due to dia0  trace file is not open for instance: " + instance);
					continue;
				}

				String rTrace = reportTraceFile;

				//trim the file till the instance subpath (instanceSubPath) for both rtace and output
				String rTraceFile = rTrace.substring(0,rTrace.lastIndexOf(instanceSubPath) + instanceSubPath.length());
				String newTraceFile = output.substring(0,output.lastIndexOf(instanceSubPath) + instanceSubPath.length());
				TFACLogger.logger.debug("Oldtrace: " + rTraceFile + " newTrace: " + newTraceFile);
                // A change counts only if the new directory exists; the tailing thread is
                // interrupted and "<T>" marks the instance for rediscovery.
                if ((!rTraceFile.equals(newTraceFile)) && new File(newTraceFile).exists()) {
					TFACLogger.alertlogger.info("New diagnostic_dest discovered: " + newTraceFile + " for instance: " +instance);
					instances_diagdest.put(instance, "<T>");
					dt.interruptRTScan();
				} else {
					TFACLogger.logger.debug("Diagnostic_dest is the same for instance: "+ instance + " even when alert log has not been modified in last "+ DIAG_DEST_CHANGE_POLICY + " min");
				}
			}
		}
		return instances_diagdest;
	}
}
