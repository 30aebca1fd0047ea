/*
 * Runs as a background scheduler thread that first waits for a "readtfactldbutlschedule" Action to
 * reach COMPLETE, then loops about every 30 seconds. On each pass it fires matching cron entries
 * from Global.cronList and launches tfactl.pl runs through TFADbUtlRunnerThread for each due
 * schedule record from TFADbUtlScheduleManager. Before launching, it writes each record's new
 * last-run time back to the database, so the next pass sees the command as not yet due. The Global
 * maps dbUtlSchedList, dbUtlProfilesList, dbUtlProfAllMembersHash and dbUtlHandlerHash are shared
 * state it reads, and it clears the Global category and command once a genJsonNow pass ends.
 * stopThread() sets the stop flag and wakes every wait on this object's monitor so the loops can
 * exit.
 */
package oracle.rat.tfa;

import com.sleepycat.je.DatabaseException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFADbUtlThread extends Thread {

	/**
	 * Checked by every loop in run(); set by stopThread(), by interrupts and by caught exceptions,
	 * after which run() leaves its loops.
	 */
	private boolean stopThread = false;
    /**
     * Stamped with the current time at the start of each main-loop tick and also settable from
     * outside through setLastRun.
     */
    private Date lastRun = null;
    /**
     * Poll interval in seconds for the catalog-wait loops; each wait is freq * 1000 ms, so the
     * default 30 gives 30000 ms.
     */
    private int freq = 30; //seconds
    /**
     * One-pass flag: when true, the next tick treats every record matching Global's category or
     * command as due, then run() resets it to false.
     */
    private boolean genJsonNow = false;
    
    /**
     * Registers this thread with HsJvmHeapDumper when the object is built, before start() is
     * called.
     */
    public TFADbUtlThread() {
        HsJvmHeapDumper.installDumper(this);
    }

    public void run() {
        Thread.currentThread().setName("TFADbUtlThread");

        long waitTime = 30000;
        long waitTimeMain = 30000;
        int sleepCount = 1;

        Date currentTime;
        Calendar cal;
        Date nextRefreshTime = null;        
        Calendar calNextRefresh;
        boolean catalogsFound = false;
        boolean firstRun = true;
        
        Date now;

        // The default zone's ID is passed as the last argument of every tfactl.pl command built
        // below.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        
        String tzID = tz.getID();
        
        // Formats only the seconds field, so parsing its output gives 0 to 59 within the current
        // minute.
        SimpleDateFormat sdf = new SimpleDateFormat("ss"); 
        int minutes = 0;
        TFACLogger.logger.info("TFADbUtlThread : initial setup ...");
        TFACLogger.logger.debug("TFADbUtlThread timezone displayName:"+tz.getDisplayName()+", ID:"+tzID+",short:"+tz.getDisplayName(false,TimeZone.SHORT));

		// The same environment check comes before each database read or write below; an invalid
		// environment ends the thread without the completion log at the end.
		if(!DbManager.getInstance().isEnvironmentValid()) {
	        TFACLogger.logger.info("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
	        return;
		}
		
		// Polls every freq seconds until the schedule-reading action is complete and fresh, or
		// until a stop is requested.
		while((!catalogsFound)&&(!stopThread)) {
	        List<Action> requestedActionsList = Action.getAction("readtfactldbutlschedule", "REQUESTED", false);
	        List<Action> completedActionsList = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
	        List<Action> failedActionsList = Action.getAction("readtfactldbutlschedule", "FAILED-Error when reading catalog", false);

	        TFACLogger.logger.debug("TFADbUtlThread : Actions requested " + requestedActionsList.size());
	        TFACLogger.logger.debug("TFADbUtlThread : Actions completed " + completedActionsList.size());
	        TFACLogger.logger.debug("TFADbUtlThread : Actions failed " + failedActionsList.size());
	        
	        // If there is neither a REQUESTED nor a COMPLETE action, a new one is stored, even
	        // when FAILED ones exist, because this branch is tested before the failure branch.
	        if((requestedActionsList.size() == 0 ) && (completedActionsList.size() == 0)) {
	            //Add new action
	            Action newAction = new Action("readtfactldbutlschedule", "localhost", "TFADbUtlThread", "");
	            newAction.store();
	            TFACLogger.logger.debug("TFADbUtlThread : Creating new action readtfactldbutlschedule, waiting for completion...");
	        }
	        else if (failedActionsList.size() >= 1) {
	        	TFACLogger.logger.info("TFADbUtlThread : Error when reading isa catalogs, exiting thread ...");
	            return;
	        }
	        else if (completedActionsList.size() >= 1) {
	            //Action already completed
	            Action completedAction = completedActionsList.get(0);
	            Date actionCompleteTime = completedAction.getActionCompleteTime();
	            cal = Calendar.getInstance();
	            cal.setTime(actionCompleteTime);
	            // A completed action counts as fresh for ten years after it completed. For
	            // example, one completed now has a check time ten years ahead, so only the
	            // firstRun case re-requests it.
	            cal.add(Calendar.YEAR, 10);
	            Date actionCompleteTimeCheck = cal.getTime();
	            currentTime = new Date();
	            TFACLogger.logger.debug("TFADbUtlThread : current time " + currentTime.toString());
	            TFACLogger.logger.debug("TFADbUtlThread : actionCompleteTime " + actionCompleteTime.toString());
	            TFACLogger.logger.debug("TFADbUtlThread : actionCompleteTimeCheck " + actionCompleteTimeCheck.toString());
	            // On the first pass a completed action is always set back to REQUESTED, so the
	            // schedule is read once more after the thread starts; later passes accept it as
	            // found.
	            if((actionCompleteTimeCheck.compareTo(currentTime) <= 0) || (firstRun)){
	                TFACLogger.logger.info("TFADbUtlThread : Action readtfactldbutlschedule needs to be refreshed (initial task).");                
	                completedAction.setActionStatus("REQUESTED");
	                completedAction.store();
	                firstRun = false;
	            } 
	            else if (actionCompleteTimeCheck.compareTo(currentTime) > 0) {
	                catalogsFound = true;
	                TFACLogger.logger.info("TFADbUtlThread : Action readtfactldbutlschedule completed (initial task).");
	                // Only logs the current schedule records; it loads nothing into this thread's
	                // state.
	                getTFADbUtlScheduleList();
	                // Skips the wait so the loop condition, now false, ends the loop at once.
	                continue;
	            }
	        }
	        
	        // Wait or break ...
	        try {
	            synchronized (this) {
	                this.wait(freq * 1000);
	            }
	        } catch (InterruptedException ie) {
	            TFACLogger.logger.error("Caught Interrupt Signal in TFADbUtlThread");
	            if (ie.getMessage() != null) {
	            	TFACLogger.logger.error("Exception in TFADbUtlThread : " + ie.getMessage());
	            }
	            stopThread = true;
	        }
		}// end while(action not complete ...)

		// Stop requested while waiting for the catalogs, so return without starting the checker.
		if(stopThread) {
	        return;
		}
        TFACLogger.logger.info("TFADbUtlThread : Action readtfactldbutlschedule completed.");
        
        //set next refresh
        currentTime = new Date();
        calNextRefresh = Calendar.getInstance();
        calNextRefresh.setTime(currentTime);
        // The next catalog refresh is set ten years after now; the main loop compares each tick's
        // time against it.
        calNextRefresh.add(Calendar.YEAR, 10);
        nextRefreshTime =calNextRefresh.getTime();
		
        // Wait a bit before starting the checker ...
        TFACLogger.logger.info("TFADbUtlThread : Sleeping for 60 seconds before starting TFA DBA Utilities Checker.");
        TFACLogger.logger.debug("TFADbUtlThread sleep begin");
		Calendar calSched = null;
		try {
	        synchronized (this) {
	            // Waits waitTime * sleepCount = 30000 * 1 ms, that is 30 seconds; stopThread() can
	            // cut this short through notifyAll.
	            this.wait(waitTime*sleepCount);
	        }
		} catch (InterruptedException ie) {
	        TFACLogger.logger.error("Caught Interrupt Signal in TFADbUtlThread");
	        if (ie.getMessage() != null) {
	        	TFACLogger.logger.error("Exception in TFADbUtlThread : " + ie.getMessage());
	        }
	        stopThread = true;
		}
		catch (Exception ex) {
	        if (ex.getMessage() != null) {
	        	TFACLogger.logger.error("Exception in TFADbUtlThread" + ex.getMessage());
	        }
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			String stackTrace = sw.toString();
			TFACLogger.logger.error("TFADbUtlThread stacktrace " + stackTrace);
			stopThread = true;
		}
        TFACLogger.logger.debug("TFADbUtlThread sleep end");
        
        // Each iteration is one tick: optional catalog refresh, cron entries, scheduled commands,
        // then a wait of waitTimeMain ms.
        while (!stopThread) {
            now = new Date();
    		String secondsStr = sdf.format(now); 
    		// The seconds of this tick's time, used for the cron window check below.
    		int nowseconds = Integer.parseInt(secondsStr);
            
            try {
            	lastRun = new Date();
            	TFACLogger.logger.debug("TFADbUtlThread Ticker begin");
            	
            	try {  
                    //Catalog refresh check ...
                    if(nextRefreshTime.compareTo(now) <= 0) {
                        boolean catalogsFoundBC = false;
                        
                        List<Action> completedActionsList = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
                    	
                        if((completedActionsList != null)&&(completedActionsList.size() >= 1)) {
	                        TFACLogger.logger.info("TFADbUtlThread tfaDbUtlScheduleList needs to be refreshed (main loop).");
	                        
	                        Action completedAction = completedActionsList.get(0);
	                        completedAction.setActionStatus("REQUESTED");
	                        completedAction.store();
                        }
                        
                        // Even after the action is found complete, the loop still waits freq
                        // seconds before it tests its condition and exits.
                        while((!catalogsFoundBC)&&(!stopThread)){
	                        completedActionsList = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
	                        
	                        TFACLogger.logger.debug("TFADbUtlThread : Actions completed " + completedActionsList.size());

	                        if (completedActionsList.size() >= 1) {
	                            //Action already completed
	                            catalogsFoundBC = true;
	                            
	                            TFACLogger.logger.info("TFADbUtlThread : Action readtfactldbutlschedule completed refresh (main loop).");
	                            getTFADbUtlScheduleList();
	                        }
	                        // Wait or break ...
	                        try {
	                            synchronized (this) {
	                                this.wait(freq * 1000);
	                            }
	                        } catch (InterruptedException ie) {
	                            TFACLogger.logger.error("Caught Interrupt Signal in TFADbUtlThread");
	                            if (ie.getMessage() != null) {
	                            	TFACLogger.logger.error("Exception in TFADbUtlThread : " + ie.getMessage());
	                            }
	                            stopThread = true;
	                        }
                        }
                		// A stop during the refresh wait returns directly, so the completion log
                		// at the end of run() is skipped.
                		if(stopThread) {
               	       		return;
                		}

            			//set next refresh
            	        currentTime = new Date();
            	        calNextRefresh = Calendar.getInstance();
            	        calNextRefresh.setTime(currentTime);
            	        calNextRefresh.add(Calendar.YEAR, 10);
            	        nextRefreshTime =calNextRefresh.getTime();
                    }
            	
                    
                    // During the first half of each minute, run the cron entries of Global.cronList that trigger now.

                    if((nowseconds >= 0) && (nowseconds < 30) ) {
                        if((Global.cronList != null) && (Global.cronList.size() > 0)) {
                            Iterator<String[]> cronListIter = Global.cronList.iterator(); 

                            while(cronListIter.hasNext()){
                            	String cronListArray[] = cronListIter.next();
                                // An entry is used only with exactly four non-empty fields. Index
                                // 1 is the cron expression tested against now, index 3 goes to
                                // runCronHandler, and indexes 0 and 2 are only logged.
                                if((cronListArray.length == 4)&&(cronListArray[0] != null)&&(cronListArray[0].length()>0)&&(cronListArray[1] != null)&&
                                     (cronListArray[1].length()>0)&&(cronListArray[2] != null)&&(cronListArray[2].length()>0)&&
                                     (cronListArray[3] != null)&&(cronListArray[3].length()>0)) {
                                	
                            		TFACLogger.logger.debug("TFADbUtlThread Global.cronList item => " + cronListArray[0]+" : " + cronListArray[1]+ " : " + cronListArray[2] + " : " +cronListArray[3]);
                            		
                                    if (HandlersUtil.isTriggeringCron(cronListArray[1], now)) {
                                		TFACLogger.logger.info("TFADbUtlThread scheduler before cron runner, date => " + new Date() + ", command => " + cronListArray[2]);
                                        TFADbUtlRunnerThread.runCronHandler(cronListArray[3]);
                                		TFACLogger.logger.info("TFADbUtlThread scheduler after cron runner, date => " + new Date());
                                    }
                                }//cron item
                            }//while
                        }//cron list exists
                    }//00:30
                

            		if(!DbManager.getInstance().isEnvironmentValid()) {
        		        TFACLogger.logger.info("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
        		        return;
            		}

            		// The schedule list is re-read from the database on every tick, so records
            		// added by other code are picked up on the next pass.
            		List <TFADbUtlSchedule> tfaDbUtlScheduleList = TFADbUtlScheduleManager.getAllTFADbUtlSchedule();
                
            		if(isGenJsonNow()){
            			TFACLogger.logger.debug("TFADbUtlThread genJsonNow mode enabled.");
            		}

            		// command scheduling check and execution
            		for(int i=0;i<tfaDbUtlScheduleList.size();i++) {
            			TFADbUtlSchedule record = tfaDbUtlScheduleList.get(i);
            			String typeRecord = record.getType();
            			String categoryIdRecord = record.getCategoryId();
            			String commandIdRecord = record.getCommandId();
            			String timeCategoryRecord = record.getTimeCategory();
            			String purgeTimeCategoryRecord = record.getPurgeTimeCategory();
            			TFACLogger.logger.debug("TFADbUtlThread schedule entity " + typeRecord + ":" + categoryIdRecord +":" + commandIdRecord +":" + timeCategoryRecord +":"+ purgeTimeCategoryRecord);

            			// in genJsonNow mode, skip records that match neither the requested category nor command ...
            			if(isGenJsonNow()&&(!Global.getTfaDbUtlThreadCat().equalsIgnoreCase(categoryIdRecord))&&(!Global.getTfaDbUtlThreadCmd().equalsIgnoreCase(commandIdRecord))){
                			TFACLogger.logger.debug("TFADbUtlThread genJsonNow mode enabled. Generating JSON records for ("+Global.getTfaDbUtlThreadCat()+","+Global.getTfaDbUtlThreadCmd()+"). Skipping ("+categoryIdRecord+","+commandIdRecord+").");
            				continue;
            			}

            			//check the time scheduler record for the schedule entity ...
            			Calendar calSchedLastRunCheck = null;
            			Date scheduleLastRun = null;
            			Date scheduleLastRunCheck = null;	            			

            			// Each record's time category must be a key of Global.dbUtlSchedList. A
            			// missing key gives null here, and the next call throws into the outer
            			// catch, which stops the thread.
            			TFADbUtlTimeList timeScheduler = Global.dbUtlSchedList.get(timeCategoryRecord);

            			// This is the number of units we have to wait before the scheduler records are no longer valid
		    	        double freq = (Double) timeScheduler.getFrequency();
		    	        String freqUnits = (String) timeScheduler.getFreqUnits();
            			Integer seconds = (Integer) timeScheduler.getSeconds();
	            
	            		// Check the most recent entry in the DB
            			scheduleLastRun = record.getLastRun();

            			// If there are no sched time stamps - reset them to current time
            			if(scheduleLastRun == null) {
                			scheduleLastRun = new Date();
            				if(!DbManager.getInstance().isEnvironmentValid()) {
            			        TFACLogger.logger.info("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
            			        return;
            		    	}
            				TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(typeRecord, categoryIdRecord, commandIdRecord, timeCategoryRecord, purgeTimeCategoryRecord, scheduleLastRun);
	    				}

            			// Base this off of lastRun*, from the Db
			            calSchedLastRunCheck = Calendar.getInstance();
            			calSchedLastRunCheck.setTime(scheduleLastRun);
		    			// Due time = last run + seconds. For example, a last run at 10:00:05 with
		    			// 3600 seconds gives 11:00:05.
		    			calSchedLastRunCheck.add(Calendar.SECOND, seconds);

			    		// This is our calculated point in time if lastRun* from the DB + the freq 
			    		scheduleLastRunCheck = calSchedLastRunCheck.getTime();
	            	
	            		TFACLogger.logger.debug("TFADbUtlThread scheduler record : " + categoryIdRecord + " " + commandIdRecord + " " + freq + " " + freqUnits + " " + scheduleLastRun.toString());
	            		TFACLogger.logger.debug("TFADbUtlThread scheduler scheduleLastRunCheck       : " + scheduleLastRunCheck.toString());
	            		TFACLogger.logger.debug("TFADbUtlThread scheduler currentTime               : " + now.toString());
			    		
			    		// Command requires refresh, so lets refresh
			    		if(((now.compareTo(scheduleLastRunCheck) > 00) || isGenJsonNow())) {
			    			String profilesMembersString = "";
			    			String tfaCommandString = "";
                
			    			String perlPath = Properties.getPerlPath();
			    			List<String> profMembers = null;
        				
			    			//////////////////////////////////////////////
			    			// Setup the command for perl tfactl call ...
			    			//    perl     TFA_HOME/bin/tfactl.pl   categoryId   profMember  timeZoneID
			    			//////////////////////////////////////////////

			    			// setup scheduleLastRun for each new run aligned to the current minute
    	    				Calendar calSchedTemp = Calendar.getInstance();
			            	// The new last-run value is the current minute at second 05 with zero
			            	// milliseconds, for example 10:17:05.000 for a tick at 10:17:42.
			            	calSchedTemp.set(Calendar.SECOND, 05);
			            	calSchedTemp.set(Calendar.MILLISECOND, 0);
		    				Date scheduleLastRunTemp = calSchedTemp.getTime(); 
			            	scheduleLastRun = scheduleLastRunTemp;
			            	TFACLogger.logger.debug("TFADbUtlThread scheduler setting scheduleLastRun : " + scheduleLastRun.toString());
	            			
			    			if(!DbManager.getInstance().isEnvironmentValid()) {
	   			        		TFACLogger.logger.info("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
	   			        		return;
	   	            		}

	    					// Update scheduler record *before* executing the run ...
			    			TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(typeRecord, categoryIdRecord, commandIdRecord, timeCategoryRecord, purgeTimeCategoryRecord, scheduleLastRun);

			    			// check if this run has any valid profiles , if not, go to next command in list ...
				    		profMembers = new ArrayList<String>();
	
				    		// For "profile" records the members come from dbUtlProfilesList under
				    		// "category:command" and may be null. Any other type runs the command
				    		// ID as its only member.
				    		if(typeRecord.equalsIgnoreCase("profile")) {
				    			profMembers = Global.dbUtlProfilesList.get(categoryIdRecord+":"+commandIdRecord);
				    		}
				    		else {
						 		profMembers.add(commandIdRecord);
				    		}

			    			if(profMembers != null) {
					    		Iterator<String> profIter1 = profMembers.iterator();
					    		while(profIter1.hasNext()) {
					       			String profMembersStr = profIter1.next();

						    		TFACLogger.logger.debug("TFADbUtlThread, profile for loop "+profMembersStr);
						    		
						    		// Builds "<perl> <TFA_HOME>/bin/tfactl.pl <category> <member>
						    		// <zone ID>" with single spaces, for example "perl
						    		// /opt/tfa/bin/tfactl.pl CAT1 member1 UTC".
						    		tfaCommandString=""+perlPath+" "+Properties.getTFAHome()+File.separator+"bin"+File.separator+"tfactl.pl "+categoryIdRecord+" "+ profMembersStr +" "+tzID+"";

	        			    		TFACLogger.logger.debug("TFADbUtlThread, tfactlCommand : "+tfaCommandString);
	        			    		TFACLogger.logger.debug("TFADbUtlThread Record "+categoryIdRecord+" "+commandIdRecord+" needs to be refreshed ");
	            			        	
	            					if(!DbManager.getInstance().isEnvironmentValid()) {
	            				        TFACLogger.logger.info("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
	            				        return;
	            		        	}
            			    		// Setup the Db record with latest minute now
            			    		Calendar calSched1 = Calendar.getInstance();
            			    		calSched1.setTime(new Date());
		    	    	            calSched1.set(Calendar.SECOND, 0);
		    	    	            calSched1.set(Calendar.MILLISECOND, 0);
	        			            // Each member overwrites the stored last run with the current
	        			            // minute at second 0, so after any member is reached the
	        			            // record holds :00 rather than the :05 written above.
	        			            TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(typeRecord, categoryIdRecord, commandIdRecord, timeCategoryRecord, purgeTimeCategoryRecord, calSched1.getTime());
	        			            
				            		TFACLogger.logger.debug("TFADbUtlThread scheduler before runner (" + profMembersStr +  ") " + new Date());
				            		// Expects an entry in dbUtlProfAllMembersHash for every
				            		// member; without one, this line throws and the outer catch
				            		// stops the thread.
				            		TFACLogger.logger.debug("TFADbUtlThread scheduler before runner "+profMembersStr+" ("+Global.dbUtlProfAllMembersHash.get(profMembersStr).get("mode")+","+Global.dbUtlProfAllMembersHash.get(profMembersStr).get("language")+","+Global.dbUtlProfAllMembersHash.get(profMembersStr).get("mapping")+","+Global.dbUtlProfAllMembersHash.get(profMembersStr).get("indexunique")+") "+tfaCommandString);

				            		// Skip the member if it is already running ...
				            		if((Global.dbUtlHandlerHash.containsKey(profMembersStr))&&(Global.dbUtlHandlerHash.get(profMembersStr).equalsIgnoreCase("running"))) {
					            		TFACLogger.logger.debug("TFADbUtlThread scheduler skipping  (" + profMembersStr +  ") " + new Date() + " -> Already running.");
					            		continue;
				            		}

				            		TFADbUtlRunnerThread.runHandler(profMembersStr, tfaCommandString);
				    				
				            		TFACLogger.logger.debug("TFADbUtlThread scheduler after runner (" + profMembersStr +  ") " + new Date());
				        		}
				    		}
				    		else {
					        	TFACLogger.logger.debug("TFADbUtlThread, Trying next tfaDbUtlScheduleList element as there are no profMembers for (" + categoryIdRecord +  ":" + commandIdRecord + ")");
				    		}
			    		} //action needs to be performed
			    	} //for ref list tfaDbUtlScheduleList

            		// Reset global variable to stop the genJsonNow mode
                	if(isGenJsonNow()) {
                		setGenJsonNow(false);
        			   	Global.setTfaDbUtlThreadCat("");
        		    	Global.setTfaDbUtlThreadCmd("");
            			TFACLogger.logger.debug("TFADbUtlThread disable genJsonNow, Global.tfaDbUtlThreadCat = " + Global.getTfaDbUtlThreadCat());
            			TFACLogger.logger.debug("TFADbUtlThread disable genJsonNow, Global.tfaDbUtlThreadCmd = " + Global.getTfaDbUtlThreadCmd());
            			TFACLogger.logger.debug("TFADbUtlThread disable genJsonNow, genJsonNow = " + isGenJsonNow());
        				TFACLogger.logger.debug("TFADbUtlThread genJsonNow disabling the generation of JSON records for ("+Global.getTfaDbUtlThreadCat()+","+Global.getTfaDbUtlThreadCmd()+").");
                	}
            	} 
            	catch (DatabaseException de) { 
                	TFACLogger.logger.error("Caught DatabaseException in TFADbUtlThread");
                    if (de.getMessage() != null) {
                    	TFACLogger.logger.error("Exception in TFADbUtlThread : " + de.getMessage());
                    }
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					de.printStackTrace(pw);
					String stackTrace = sw.toString();
					TFACLogger.logger.error("TFADbUtlThread stacktrace " + stackTrace);
					// A database error ends the main loop, but only after the wait below, which
					// stopThread() can cut short.
					stopThread = true;
                }				
				
                // Wait or break ...
                synchronized (this) {
                	// waitTimeMain is 30000 ms; stopThread() wakes this wait early through
                	// notifyAll on the same monitor.
                	this.wait(waitTimeMain);
                }
                
            	TFACLogger.logger.debug("TFADbUtlThread Ticker end");
            }
            catch (InterruptedException ie) {
            	TFACLogger.logger.error("Caught Interrupt Signal in TFADbUtlThread");
            	TFACLogger.logger.error("TFADbUtlThread InterruptedException, Global.tfaDbUtlThreadCat = " + Global.getTfaDbUtlThreadCat());
            	TFACLogger.logger.error("TFADbUtlThread InterruptedException, Global.tfaDbUtlThreadCmd = " + Global.getTfaDbUtlThreadCmd());
            	TFACLogger.logger.error("TFADbUtlThread InterruptedException, genJsonNow = " + isGenJsonNow());
                stopThread = true;
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                	TFACLogger.logger.error("Exception in TFADbUtlThread : " + ex.getMessage());
                }
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				String stackTrace = sw.toString();
				TFACLogger.logger.debug("TFADbUtlThread stacktrace " + stackTrace);
                stopThread = true;
            }
        }

        // Reached only when the main loop ends through stopThread; each early return skips this
        // log.
        TFACLogger.alertlogger.info("Thread Completed");
        return;
    }

    /**
     * Stop execution of this thread and notify all its objects waiting on this thread's monitor.
     */
    public synchronized void stopThread() {
        // Setting the flag while holding the monitor, then calling notifyAll, wakes any wait in
        // run() so its loop sees the flag on its next check.
        this.stopThread = true;
        this.notifyAll();
    }

    /**
     * Set the frequency in seconds used while waiting for the schedule catalogs
     * @param freq Frequency in seconds
     */
    public void setFreq(int freq) {
        // Takes effect at the next catalog-wait call; it does not change the main tick interval,
        // waitTimeMain.
        this.freq = freq;
    }

    public void setGenJsonNow(boolean value) {
        // Callers are expected to set Global's thread category and command along with this flag,
        // since the filter in run() compares records against them.
        this.genJsonNow = value;
    }

    public boolean isGenJsonNow() {
        return this.genJsonNow;
    }

    public int getFreq() {
        return this.freq;
    }

    /**
     * Set the time of the last run
     * @param lastRun Date of the last run
     */
    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }

    public Date getLastRun() {
        return this.lastRun;
    }

    /**
     * Reads all schedule records and writes each one's type, category, command, time category and
     * purge time category to the debug log; it changes no state.
     */
    private void getTFADbUtlScheduleList() {
        List <TFADbUtlSchedule> tfaDbUtlScheduleList = null;

    	tfaDbUtlScheduleList = TFADbUtlScheduleManager.getAllTFADbUtlSchedule();
    	TFACLogger.logger.debug("TFADbUtlThread TFADbUtlSchedule, complete list: ");
                
        for(int i=0;i<tfaDbUtlScheduleList.size();i++) {
        	TFADbUtlSchedule record = tfaDbUtlScheduleList.get(i);
        	String typeRecord = record.getType();
        	String categoryIdRecord = record.getCategoryId();
        	String commandIdRecord = record.getCommandId();
        	String timeCategoryRecord = record.getTimeCategory();
        	String purgeTimeCategoryRecord = record.getPurgeTimeCategory();
        	TFACLogger.logger.debug("TFADbUtlThread TFADbUtlSchedule, schedule entity " + typeRecord + ":" + categoryIdRecord +":" + commandIdRecord +":" + timeCategoryRecord +":"+ purgeTimeCategoryRecord);
        }
    }

    /**
     * Starts the thread on its own; run() returns at once if the database environment is not
     * valid.
     */
    public static void main(String[] args) {
        TFADbUtlThread scheduler = new TFADbUtlThread();
        scheduler.start();
    }
}
