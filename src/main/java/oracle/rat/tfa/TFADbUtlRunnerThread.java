/*
 * Runs database-utility profile members and cron shell commands on a capped pool of reusable
 * worker threads. Callers go through the static runHandler overloads, which, under the class
 * monitor, do one of three things: reuse an idle worker from freeList, start a new one while fewer
 * than poolSize are active, or queue the request in waitingList. Each worker loops until
 * stopThread is called. It sleeps waitTime and, once startRunner is set, runs its assignment by
 * mode and language: a shell command for cron, reflective handler calls for java members, or an
 * external command whose JSON output is indexed. It then calls releaseThread, which clears the
 * assignment and returns the worker to freeList, where it polls every two seconds until
 * reassigned.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.handlers.TFAHandlerFactory;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFADbUtlRunnerThread extends Thread {
	
	
	/**
	 * Human-readable state used only in log messages: "cron", "Assigned to <id>" or "FREE".
	 */
	private String threadStatus       				= "";
	/**
	 * Assignment copied from the member's entry in Global.dbUtlProfAllMembersHash; releaseThread
	 * resets all of these to empty strings.
	 */
	private String profMemberCommandId       		= "";
	private String profMemberCmdMode				= "";
	private String profMemberCmdLanguage			= "";
	private String profMemberCmdMapping				= "";
	private String profMemberCmdIndexUnique			= "";
	private String tfactlCommand					= "";
	/**
	 * Gate for the run loop: true once an assignment is set, false after releaseThread; while
	 * false the worker only sleeps and loops.
	 */
	private volatile boolean  startRunner            = false;
	/**
	 * Delay slept at the top of each loop iteration, in timeUnit; 0 for an assignment from a
	 * constructor, 2 seconds while idle.
	 */
	private volatile long         waitTime           = 0;
	private volatile TimeUnit     timeUnit           = TimeUnit.SECONDS;
	/**
	 * Ends the run loop when set; checked only at the top of each iteration.
	 */
	private volatile boolean stopThread             = false;
	private Date         lastRun                    =  null;
	
	/**
	 * threadCount counts workers ever created; activeThreads counts workers currently holding an
	 * assignment and is compared with poolSize.
	 */
	public static volatile int            threadCount             = 0;
	public static volatile int            activeThreads           = 0;
	
	/**
	 * Upper bound on activeThreads; a request arriving while 50 workers are busy goes to
	 * waitingList instead.
	 */
	public static final int    poolSize  = 50;
	/**
	 * Idle workers ready for reuse; releaseThread appends and runHandler takes from index 0, both
	 * under the class monitor.
	 */
	public static  volatile List<TFADbUtlRunnerThread> freeList = new ArrayList<TFADbUtlRunnerThread>();
	/**
	 * Marks each created worker "running" when started and "halted" when it releases its
	 * assignment.
	 */
	public static volatile HashMap<TFADbUtlRunnerThread,String> runningList = new HashMap<TFADbUtlRunnerThread,String>();
	/**
	 * Requests that found the pool full, stored as "<id>|<command>".
	 */
	public static volatile List<String> waitingList = new ArrayList<String>();
	
	/**
	 * Builds a worker for a cron shell command with no profile member; waitTime 0 makes the first
	 * loop iteration run at once.
	 */
	public TFADbUtlRunnerThread(String tfactlCommand) {
		threadStatus = "cron";
		this.profMemberCommandId = "";
		profMemberCmdMode = "cron";
		profMemberCmdLanguage = "";
		this.profMemberCmdMapping = "";
		this.profMemberCmdIndexUnique = "";
		this.tfactlCommand = tfactlCommand;
		this.waitTime = 0;
    	this.timeUnit = TimeUnit.SECONDS;
    	startRunner = true;

		HsJvmHeapDumper.installDumper(this);
	}
	
	/**
	 * Builds a worker for a profile member, reading mode, language, mapping and indexunique from
	 * the member's entry in Global.dbUtlProfAllMembersHash, so the id must be a key there or the
	 * chained get throws NullPointerException.
	 */
	public TFADbUtlRunnerThread(String profMemberCommandId, String tfactlCommand) {
		threadStatus = "Assigned to " + profMemberCommandId;
		this.profMemberCommandId = profMemberCommandId;
		profMemberCmdMode = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("mode");
		profMemberCmdLanguage = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("language");
		this.profMemberCmdMapping = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("mapping");
		this.profMemberCmdIndexUnique = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("indexunique");
		this.tfactlCommand = tfactlCommand;
		this.waitTime = 0;
    	this.timeUnit = TimeUnit.SECONDS;
    	startRunner = true;

		HsJvmHeapDumper.installDumper(this);
	}
	
	/**
	 * Writes the new delay before the assignment so the run loop's change check, at the worker's
	 * next wake, compares it with the delay it was sleeping.
	 */
	private void initTFADbUtlRunnerThread(String profMemberCommandId, String tfactlCommand, long waitTime, TimeUnit unit) {
		this.waitTime = waitTime;
		this.timeUnit =unit;
		initTFADbUtlRunnerThread(profMemberCommandId,tfactlCommand);
	}

	/**
	 * startRunner is volatile and written last, so a worker that reads it as true also sees the
	 * fields written before it.
	 */
	private void initTFADbUtlRunnerThread(String profMemberCommandId, String tfactlCommand) {
		threadStatus = "Assigned to " + profMemberCommandId;
		this.profMemberCommandId = profMemberCommandId;
		profMemberCmdMode = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("mode");
		profMemberCmdLanguage = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("language");
		this.profMemberCmdMapping = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("mapping");
		this.profMemberCmdIndexUnique = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("indexunique");
		this.tfactlCommand = tfactlCommand;
    	startRunner = true;
	}
	
	/**
	 * Reassigns an idle worker to a cron shell command, clearing member data and removing any
	 * delay.
	 */
	public void initTFADbUtlRunnerThread(String tfactlCommand) {
		threadStatus = "cron";
		this.profMemberCommandId = "";
		profMemberCmdMode = "cron";
		profMemberCmdLanguage = "";
		this.profMemberCmdMapping = "";
		this.profMemberCmdIndexUnique = "";
		this.tfactlCommand = tfactlCommand;
		this.waitTime = 0;
    	this.timeUnit = TimeUnit.SECONDS;
    	startRunner = true;
	}
	
	public  void run() {
		long oldWaitTime = waitTime;
		TimeUnit oldTimeUnit = timeUnit;
		while (!stopThread) {
		
			try {
		   		// Captures the delay in effect for this sleep so a reassignment that changes it
		   		// mid-sleep can be detected below.
		   		oldWaitTime = waitTime;
		   		oldTimeUnit = timeUnit;
		   		// Interrupts are ignored; the loop simply moves on to the startRunner check.
		   		timeUnit.sleep(waitTime);
		    } catch (InterruptedException e) {
		    }
		   
			
			// Idle worker: go back to sleeping (2 seconds after releaseThread) until runHandler
			// reassigns it.
			if (!startRunner)
				continue;
			
			// The wait time was changed while sleeping, wait for the remaining difference
			if (oldWaitTime != waitTime || oldTimeUnit != timeUnit) {
			   // Extra seconds beyond what was already slept. Example: an idle worker sleeping 2 s
			   // and reassigned with 10 s gets 10 - 2 = 8 s more; reassigned with 1 s the
			   // difference is -1, so no extra sleep. Sub-second units convert to whole seconds,
			   // so 500 ms counts as 0.
			   long diffWaitTime = TimeUnit.SECONDS.convert(waitTime, timeUnit) - TimeUnit.SECONDS.convert(oldWaitTime, oldTimeUnit);
			   if (diffWaitTime > 0) {
				   try {
      	                TFACLogger.isalogger.info("TFADbUtlRunnerThread will start thread for " + profMemberCommandId + " after wait " + diffWaitTime + " seconds.");
				        TimeUnit.SECONDS.sleep(diffWaitTime);
				   } catch (InterruptedException e) {
				   }
			   }
			}
			
			String retVal = "";
			String rawDataFile = "none";
			File jsonFile = null;
			boolean jsonFileExists = false;
			
			// Renames the pooled thread on every run; the name is the same for all workers.
			Thread.currentThread().setName("TFADbUtlRunnerThread");
			TFACLogger.isalogger.debug("TFADbUtlRunnerThread started thread for " + profMemberCommandId + ".threadStatus=" + threadStatus);
			
			// Skips the run when Global.dbUtlHandlerHash reports this id as running, so one member
			// does not run twice at once; the worker still returns to the pool.
			if (Global.dbUtlHandlerHash.containsKey(profMemberCommandId) && Global.dbUtlHandlerHash.get(profMemberCommandId).equalsIgnoreCase("running")) {
				TFACLogger.isalogger.debug("TFADbUtlRunnerThread not running " + profMemberCommandId + " as it is already running.");
				releaseThread();
				continue;
			}

			// Nothing to run, or isa collection is turned off
			if ((profMemberCommandId == null && profMemberCmdMode == null && tfactlCommand == null && profMemberCmdLanguage == null) || (!Global.kvBool.get("collection.isa")))  {
				TFACLogger.isalogger.debug("Not Starting TFADbUtlRunner Thread");
				releaseThread();
				continue;
			}
			// CRON Mode
			if (profMemberCmdMode!=null && profMemberCmdMode.equalsIgnoreCase("cron")) {
				// Runs the cron command through the shell found by HandlersUtil with -c under the
				// key "out", and takes that key's output as the result.
				HashMap<String, String[]> cmdList = new HashMap<String, String[]>();
            	HashMap cmdMap = new HashMap();
  	        	
  	        	cmdList.put("out", new String[]{HandlersUtil.getCommandLocation("sh"),"-c",tfactlCommand});

  	        	cmdMap = HandlersUtil.exec2Cmds(cmdList, true, true);
  	        	if (cmdMap != null && cmdMap.get("out") != null) {
  	        		retVal = (String) cmdMap.get("out");
  	        		TFACLogger.isalogger.debug("TFADbUtlRunnerThread cron retVal=" + retVal);
  	        	}
		        TFACLogger.isalogger.debug("TFADbUtlRunnerThread completed for cron task " + tfactlCommand + ".threadStatus=" + threadStatus);
			    releaseThread();
				continue;
			}
			
			TFACLogger.isalogger.debug("TFADbUtlRunnerThread about to execute the command: " + tfactlCommand);
			TFACLogger.isalogger.debug("TFADbUtlRunnerThread profMemberCommandId=" + profMemberCommandId + ", profMemberCmdMode=" + profMemberCmdMode + ", profMemberCmdLanguage=" + profMemberCmdLanguage + " profMemberCmdMapping=" + profMemberCmdMapping);
			
			
			// If MANUAL Mode
			if (profMemberCmdMode.equalsIgnoreCase("manual")) {
				// Get JSON from the generateJson method of the member's handler
				if (profMemberCmdLanguage.equalsIgnoreCase("java")) {
					
					TFACLogger.isalogger.debug("TFADbUtlRunnerThread Global.dbUtlCrsResourceHash keyset : " +Global.dbUtlCrsResourceHash.keySet());
					// Telemetry needs the resource data to be collected first
					if (profMemberCommandId.equalsIgnoreCase("telemetry")) {
						// Grid Infrastructure needs all nine resource keys below; the else branch
						// needs six for a single-instance setup.
						if (Properties.isGridInfrastructure()) {
							
								boolean telemetryOk = true;
								
								if (!Global.dbUtlCrsResourceHash.containsKey("crs_resource") || 
										!Global.dbUtlCrsResourceHash.containsKey("asm_instance") || 
										!Global.dbUtlCrsResourceHash.containsKey("db_instance") ||
										!Global.dbUtlCrsResourceHash.containsKey("db_tablespace") ||
										!Global.dbUtlCrsResourceHash.containsKey("asm_diskgroup") ||
										!Global.dbUtlCrsResourceHash.containsKey("pdb") ||
										!Global.dbUtlCrsResourceHash.containsKey("server_memory") ||
										!Global.dbUtlCrsResourceHash.containsKey("server_cpu") ||
										!Global.dbUtlCrsResourceHash.containsKey("server_disk")) {
											
										telemetryOk = false;
									}
										
								// Outside a fresh restart a missing key skips telemetry. During a
								// fresh restart telemetry runs anyway, and the restart flag is
								// cleared once all keys are present and both the CRS profile and
								// runtime runs have happened.
								if (!Global.isTfaDbUtlFreshRestartInProgress()) {
									if (!telemetryOk) {
										releaseThread();
										continue;
									}
								}
								else {
									if (telemetryOk && Global.getTfaDbUtlCrsProfileRan() && Global.getTfaDbUtlCrsRuntimeRan()) {
										Global.setTfaDbUtlFreshRestartInProgress(false);
									}
								}
								
						}
						else {
						
							boolean telemetryOk = true;
							
							if (!Global.dbUtlCrsResourceHash.containsKey("si_database") || 
									!Global.dbUtlCrsResourceHash.containsKey("pdb") ||
									!Global.dbUtlCrsResourceHash.containsKey("db_tablespace") ||
									!Global.dbUtlCrsResourceHash.containsKey("server_memory") ||
									!Global.dbUtlCrsResourceHash.containsKey("server_cpu") ||
									!Global.dbUtlCrsResourceHash.containsKey("server_disk")) {
										
										telemetryOk = false;
									}
										
								// Same restart rule as the Grid Infrastructure branch, applied to
								// the single-instance keys.
								if (!Global.isTfaDbUtlFreshRestartInProgress()) {
									if (!telemetryOk) {
										releaseThread();
										continue;
									}
								}
								else {
									if (telemetryOk && Global.getTfaDbUtlCrsProfileRan() && Global.getTfaDbUtlCrsRuntimeRan()) {
										Global.setTfaDbUtlFreshRestartInProgress(false);
									}
								}
							
						}						
					}
					// Skip telemetry when it is turned off
					if (profMemberCommandId.equalsIgnoreCase("telemetry") && !Global.kvBool.get("telemetry")) {
						TFACLogger.isalogger.debug("Not running telemetry as is set OFF");
						releaseThread();
						continue;
					}

					try {
						// Builds the handler class name from the id with its first letter
						// upper-cased and the rest lower-cased, e.g. "telemetry" or "TELEMETRY"
						// becomes oracle.rat.tfa.handlers.TelemetryHandler.
						Class<?> className = Class.forName("oracle.rat.tfa.handlers." + profMemberCommandId.substring(0, 1).toUpperCase() + profMemberCommandId.substring(1).toLowerCase() + "Handler");
						try {
							// generateJson must be static and parameterless, since it is invoked
							// with a null target; its result is cast to String.
							Method m = className.getDeclaredMethod("generateJson");
							
							TFACLogger.isalogger.debug("TFADbUtlRunnerThread before calling Telemetry generateJson.");
							retVal = (String) m.invoke(null);
							TFACLogger.isalogger.debug("TFADbUtlRunnerThread after calling Telemetry generateJson.");

						} catch (NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
							e.printStackTrace();
							releaseThread();
							continue;
						}


					} catch (ClassNotFoundException | IllegalAccessException e) {
						e.printStackTrace();
						releaseThread();
						continue;
					} catch (Exception e) {
						if (e.getMessage() != null) {
							TFACLogger.isalogger.error("Exception in TFADbUtlRunnerThread : " + e.getMessage());
							StringWriter errors = new StringWriter();
							e.printStackTrace(new PrintWriter(errors));
							String stackTrace = errors.toString();
							TFACLogger.isalogger.debug("TFADbUtlRunnerThread stacktrace " + stackTrace);
						}
						releaseThread();
						continue;
					} 
				}
				else {
					// Non-java manual members run their command with a 30-second limit.
					retVal = ExecUtil.execCommand(tfactlCommand, 30, TimeUnit.SECONDS);
				}

				TFACLogger.isalogger.debug("TFADbUtlRunnerThread retVal=" + retVal);

				// For telemetry, pass on the generated json file
				if (profMemberCommandId.equalsIgnoreCase("telemetry")) {
					// The telemetry file is the path printed after "JsonFile to generate " in the
					// result; a path that is missing or names a directory becomes "null", and
					// nothing is sent.
					String outputfile = TFADbUtlHelper.getFirstGroup("JsonFile to generate (.*)",retVal);
					File tmpObj = new File(outputfile);
					if (tmpObj == null || !tmpObj.exists() || tmpObj.isDirectory())
					  outputfile = "null";

					// Upload the json to OSS, or else hand it to the telemetry adapter
					if (outputfile == null || outputfile.equals("null")== true)
						;
					else {
						// With no OSS URL configured, the file goes to the telemetry adapter only
						// if its send_dynamic_event.sh script exists under the AHF home; otherwise
						// it is uploaded to OSS.
						if ((Global.ossUrl == null ||
								Global.ossUrl.isEmpty() ||
								Global.ossUrl.equals("null")== true))
						{
							String adapterPath = Properties.getAHFHome()+File.separator+"common" +File.separator+"telemetry_adapter"+ File.separator +"oracle"+ File.separator +"send_dynamic_event.sh";
							if (new File(adapterPath).exists())
									Utilities.send_to_telemetry_adapter(outputfile);
						}
						else
							Utilities.upload_to_OSS(outputfile);
					}
				}
			}
			else if (profMemberCmdLanguage.equalsIgnoreCase("java")) {
				String jsonFileName = "";
				// TFAHandlerFactory resolves scheduled java members to a class name from the id
				// and mapping; a null name means nothing runs and the worker is released at the
				// end.
				String className = TFAHandlerFactory.getHandler(profMemberCommandId, profMemberCmdMapping);
				if (className != null) {
					try {
						Class<?> assignableClass = Class.forName(className);
						try {
							// The handler must declare a static execute(String); with the null
							// target, a non-static execute makes invoke throw the
							// NullPointerException caught below.
							Method m = assignableClass.getDeclaredMethod("execute" , new Class[]{String.class});
							m.invoke(null, profMemberCommandId);
						} catch (NullPointerException ne) {
							TFACLogger.isalogger.error("TFADbUtlRunnerThread NullPointerException, handler " + profMemberCommandId + " does not implements the execute() method.");
							releaseThread();
							continue;
						} catch (NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
							TFACLogger.isalogger.error("TFADbUtlRunnerThread " + e.getMessage() + " exception during execution of execute() method in handler " + profMemberCommandId);
							e.printStackTrace();
							releaseThread();
							continue;
						}
					}  catch (ClassNotFoundException | IllegalAccessException e) {
						TFACLogger.isalogger.error("TFADbUtlRunnerThread " + e.getMessage() + " exception during execution of execute() method in handler " + profMemberCommandId);
						releaseThread();
						continue;
					} catch (Exception e) {
						if (e.getMessage() != null) {
							TFACLogger.isalogger.error("Exception in TFADbUtlRunnerThread : " + e.getMessage());
							StringWriter errors = new StringWriter();
							e.printStackTrace(new PrintWriter(errors));
							String stackTrace = errors.toString();
							TFACLogger.isalogger.error("TFADbUtlRunnerThread stacktrace " + stackTrace);
						}
						releaseThread();
						continue;
					} 
				}
			} else {
				try {
					// Remaining members run their command with a 60-second limit, and the result
					// names the JSON file to index.
					retVal = ExecUtil.execCommand(tfactlCommand, 60, TimeUnit.SECONDS);
					TFACLogger.isalogger.debug("TFADbUtlRunnerThread callable retVal( " + profMemberCommandId + ") : " + retVal);
					rawDataFile = TFADbUtlHelper.getFirstGroup("JsonFile to generate (.*)",retVal);		
					// A file name of "none" means no output; any other path must exist and be
					// readable to be indexed.
					if (rawDataFile.equalsIgnoreCase("none")) { 
						jsonFileExists =false;
					} else {
						try {
							jsonFile = new File(rawDataFile);
							if (jsonFile.exists() && jsonFile.canRead())
								jsonFileExists = true;
						} catch(Exception e)
		  	  		    {
							jsonFileExists =false;
		  			}			
					}
					if (jsonFileExists) {
						// Members flagged indexunique use the indexJSON overload given a
						// unique-key list holding only "timestamp"; others use the single-argument
						// overload.
						if (profMemberCmdIndexUnique.equalsIgnoreCase("true")) {
								List<String> uniqueKeyList = new ArrayList<String>();
								uniqueKeyList.add("timestamp");
								if (TFADbUtlIndexer.indexJSON(rawDataFile, true, uniqueKeyList, true)) {
									TFACLogger.isalogger.debug("TFADbUtlRunnerThread JsonFile uniquely indexed.");

								} else {
									TFACLogger.isalogger.debug("TFADbUtlRunnerThread JsonFile not uniquely indexed.");
								}
						} else {
							if (TFADbUtlIndexer.indexJSON(rawDataFile)) {
								TFACLogger.isalogger.debug("TFADbUtlRunnerThread JsonFile indexed.");

							} else {
								TFACLogger.isalogger.debug("TFADbUtlRunnerThread JsonFile not indexed.");
							}
						}

					} else {
						TFACLogger.isalogger.debug("TFADbUtlRunnerThread JsonFile " + rawDataFile + " is not a valid JSON file. Not indexed.");
					}

					// Clean up the json file.
					if (jsonFileExists) {
						try {
							Files.deleteIfExists(jsonFile.toPath());
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
					if (e.getMessage() != null) {
						TFACLogger.isalogger.error("Exception in TFADbUtlRunnerThread : " + e.getMessage());
						StringWriter errors = new StringWriter();
						e.printStackTrace(new PrintWriter(errors));
						String stackTrace = errors.toString();
						TFACLogger.isalogger.debug("TFADbUtlRunnerThread stacktrace " + stackTrace);
					}
					releaseThread();
					continue;
				}
			}
			
				TFACLogger.isalogger.debug("TFADbUtlRunnerThread completed thread for " + profMemberCommandId + ".threadStatus=" + threadStatus);
			    // Normal end of a run; every earlier path calls releaseThread before continuing,
			    // so each assignment is released once.
			    releaseThread();
				
		 }
	}
	
	/**
	 * Clears the assignment, sets a 2-second idle poll and returns the worker to freeList. The
	 * pool updates run under the class monitor, the same one the static synchronized runHandler
	 * holds, so runHandler cannot take a worker from the lists while it is being put back.
	 */
	private synchronized void releaseThread() {
			threadStatus = "FREE";
			profMemberCommandId = "";
			profMemberCmdMode   = "";
			profMemberCmdLanguage = "";
			profMemberCmdMapping = "";
			profMemberCmdIndexUnique = "";
			tfactlCommand = "";
			waitTime = 2;
	    	timeUnit = TimeUnit.SECONDS;
	    	startRunner = false;
	    	
			synchronized (TFADbUtlRunnerThread.class) {
				runningList.put(this,"halted");
				freeList.add(this);
				decreaseActiveThreads();
			}
			
			TFACLogger.isalogger.debug("TFADbUtlRunnerThread activeThreads " + activeThreads + ", threadCound " + threadCount);
	}
	
	/**
	 * Both counters use the class monitor, so updates from runHandler and releaseThread do not
	 * interleave.
	 */
	public static synchronized void increaseActiveThreads() { activeThreads++;}
	public static synchronized void decreaseActiveThreads() { activeThreads--;}

	/**
	 * Cron tasks use an empty member id and no delay; the true flag selects the cron initializers.
	 */
	public static synchronized void runCronHandler(String tfactlCommand) { 
		runHandler("",tfactlCommand,0,TimeUnit.SECONDS,true);
	}
	
	
	public static synchronized void runHandler(String profMemberCommandId, String tfactlCommand, long wait,TimeUnit unit) { 
		runHandler(profMemberCommandId, tfactlCommand,wait,unit,false);
	}
	
	/**
	 * Hands one request to the pool under the class monitor. A request for an id already marked
	 * running in Global.dbUtlHandlerHash is dropped. Otherwise the first idle worker is reused, a
	 * new one is created while activeThreads is below 50, or the request is queued.
	 */
	public static synchronized void runHandler(String profMemberCommandId, String tfactlCommand, long wait,TimeUnit unit, boolean runCron) {
		
		if (Global.dbUtlHandlerHash.containsKey(profMemberCommandId) && Global.dbUtlHandlerHash.get(profMemberCommandId).equalsIgnoreCase("running")) 
			return;
				
		if (activeThreads < poolSize) {
			if (freeList.size() > 0) {
				TFADbUtlRunnerThread existingThread = freeList.get(0);
				freeList.remove(0);
				// activeThreads rises here and falls in releaseThread when the assignment ends.
				increaseActiveThreads();
				if (!runCron) {
					existingThread.initTFADbUtlRunnerThread(profMemberCommandId,tfactlCommand,wait,unit);
					TFACLogger.isalogger.debug("TFADbUtlRunnerThread reusing thread for " + profMemberCommandId + ".threadStatus=" + existingThread.threadStatus);
				}
				else {
					existingThread.initTFADbUtlRunnerThread(tfactlCommand);
					TFACLogger.isalogger.debug("TFADbUtlRunnerThread reusing thread for cron task " + tfactlCommand + ". threadStatus="+existingThread.threadStatus);
				}
			}
			else {
				String status = "";
				threadCount++;
				increaseActiveThreads();
				TFADbUtlRunnerThread newThread = null;
				if (!runCron) {
					// A new worker starts with waitTime 0 from its constructor, so the wait
					// argument applies only when an idle worker is reused.
					newThread = new TFADbUtlRunnerThread(profMemberCommandId, tfactlCommand);
					status = profMemberCommandId;
				
				}
				else {
				newThread = new TFADbUtlRunnerThread(tfactlCommand);
				status = "for cron task " + tfactlCommand;
				}
				
				newThread.start();
				runningList.put(newThread, "running");
				TFACLogger.isalogger.debug("TFADbUtlRunnerThread starting new thread for " + status + ". threadStatus="+newThread.threadStatus);
			}
		}
		else {
			waitingList.add(profMemberCommandId+"|"+tfactlCommand);
			TFACLogger.isalogger.info("TFADbUtlRunnerThread pool exhausted. Queueing " + profMemberCommandId);
		}
		TFACLogger.isalogger.debug("TFADbUtlRunnerThread activeThreads " + activeThreads + ", threadCound " + threadCount);
	}

	/**
	 * Defaults to a one-second delay and an empty command string.
	 */
	public static void runHandler(String profMemberCommandId) {
		runHandler(profMemberCommandId,1,TimeUnit.SECONDS);
	}
	
	/**
	 * Defaults to a one-second delay.
	 */
	public static void runHandler(String profMemberCommandId, String tfactlCommand) {
		runHandler(profMemberCommandId,tfactlCommand,1,TimeUnit.SECONDS);
	}
	
	public static void runHandler(String profMemberCommandId, long wait,TimeUnit unit) {
		runHandler(profMemberCommandId,"",wait,unit);
	}

	/**
	 * Takes effect only when the loop next reaches its top, after the current sleep and run; the
	 * worker stays in freeList and runningList.
	 */
	public void stopThread() {
		stopThread = true;
	}
	
	public void setLastRun(Date date) {
		lastRun = date;
	}
	
	public Date getLastRun() {
		return lastRun;
	}
	
	/**  Use This ONLY for testing/debug 
	 */
	public static void main(String[] args) {
		TFADbUtlRunnerThread t =new TFADbUtlRunnerThread(null,null);
		t.start();
	}
}
