/*
 * Gathers critical events from the shared Global.criticalEvents queue and waits so that events
 * arriving close together are handled as one batch. It then agrees with the other cluster nodes on
 * a merged collection and sorts the batch into two kinds. SRDC-mapped events are grouped per
 * database and run as diagcollect -srdc commands. All other events are grouped into composite time
 * windows and stored as startdiagcollection Actions. run does the waiting and merge coordination,
 * processEvents groups the events, and processSRDCS/fireSrdcCollection and fireTrimZips build and
 * issue the commands. State shared through Global (the queue, srdcBucket, autoSrdcMetadata,
 * merged-collection variables) carries data between these steps, and a finished handler starts a
 * successor when events remain queued.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.autosrdcs.SrdcCollection;
import oracle.rat.tfa.autosrdcs.SrdcEvent;
import oracle.rat.tfa.autosrdcs.SrdcMergeManager;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.AutoSRDCMappings;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Notification;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.SrdcXMLReader;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * One instance handles one batch. isNotify and isClusterwide are only ever set to true, so an
 * instance is not reused; run starts a new handler for the next batch instead.
 */
public class TrimZipHandler extends Thread {
	/**
	 * Also the phase-1 grouping window in processEvents, in seconds. run overwrites it from Global
	 * before its first sleep.
	 */
	private long zip_min_wait_time = 5 * 60; //seconds to wait after the first event before starting event processing
	/**
	 * Raised to 300 seconds in run when the first event is already 30 minutes old. Also the
	 * phase-2 window in processEvents, in seconds.
	 */
	private long zip_event_check_time = 30; //seconds to wait between checks for more events
	/**
	 * Caps how far, in seconds from the first event (run) or from the reference event (phase 2 of
	 * processEvents), events are still grouped together.
	 */
	private long zip_max_wait_time = 10 * 60; //max seconds from the first event to keep grouping events .. default is 10 mins
	/**
	 * Becomes true once any processed event asks for notification, and then turns on the email
	 * blocks in fireSrdcCollection and fireTrimZips.
	 */
	private boolean isNotify = false;
	/**
	 * When true, fireTrimZips collects from all nodes with -copy and first checks for an
	 * overlapping running auto collection.
	 */
	private boolean isClusterwide = false;
	/**
	 * Passed as the extra argument on some collection logger calls.
	 */
	private String tracefac = "COLLECT";
	/**
	 * Snapshot of the shared ID taken at the start of run, used later as the -logid value. On the
	 * merged-collection initiating node it is replaced by the merged collection ID.
	 */
	private String criticalEventsID = "";
    public TrimZipHandler()
    {
        // Registers this thread with the heap dumper before the thread is started.
        HsJvmHeapDumper.installDumper(this);
    }


	public void run() {
		try {
                  // The value is in seconds: it is divided by 60 for the log message and
                  // multiplied by 1000 for the sleep.
                  zip_min_wait_time = Global.getMinTimeForAutoDiagCollection();
                  criticalEventsID = Global.getCriticalEventsID();
                  TFACLogger.collectionlogger.info("Starting : criticalEventsID : "+criticalEventsID);
			TFACLogger.collectionlogger.info("Sleeping for " + zip_min_wait_time/60 + " minutes to collect events");
			// The sleep lets further critical events pile up in the queue before the batch is
			// read.
			Thread.sleep(zip_min_wait_time*1000);  //wait for zip_min_wait_time seconds to collect critical events
			// Relies on the returned list holding at least one event, because element 0 is taken
			// as the first event. Later events are taken from the Global.criticalEvents queue with
			// peek/poll and appended to this local list.
			List<EventMapEntity> criticalEvents = Global.getCriticalEvents();
                  EventMapEntity firstEvent = criticalEvents.get(0);
                  TFACLogger.collectionlogger.debug("First event at : "+firstEvent.getTimestamp());
                  boolean checkForAdhocEvents = false;
		    TFACLogger.collectionlogger.info("Getting all critical events now : "+criticalEvents.size());
                  Calendar now = Calendar.getInstance();
                   // 1800000 ms is 30 minutes. When the first event is already that old, the batch
                   // is treated as a backlog: the check interval becomes 300 seconds and the ad
                   // hoc loop below is used instead of the 30-second chaining loop.
                   if(now.getTimeInMillis() - firstEvent.getTimestamp().getTime() >= 1800000) {
                 	zip_event_check_time = 300; 
                 	checkForAdhocEvents = true;
                  }
                  
			TFACLogger.collectionlogger.debug("Sleeping for " + zip_event_check_time + " seconds to check for more events");
			Thread.sleep(zip_event_check_time*1000); // keep collecting events for zip_event_check_time, once no events then trim and zip
                  boolean keepWaiting = true;
			// The grouping loops run only when the queue still holds events after the second wait;
			// otherwise the batch is whatever getCriticalEvents returned.
			if(Global.criticalEvents.size() > 0) {
                           if(checkForAdhocEvents) {
                             // Backlog mode keeps polling one queued event per pass while the
                             // newest batched event is at least 30 minutes old, sleeping 300
                             // seconds after each. Example: the newest is 10:00 and now is 10:45,
                             // so the next one (10:40) is added; on the next pass it is only 5
                             // minutes old and the loop stops.
                             while(keepWaiting) {
                           	Date lastEventDate = criticalEvents.get(criticalEvents.size() - 1).getTimestamp(); 
                             	Calendar nowTime = Calendar.getInstance(); 
                             	long diff = nowTime.getTimeInMillis() - lastEventDate.getTime();
				if(diff >= 1800000) { //keep pulling queued events only while the last event is at least 30 mins old
                                        if(Global.criticalEvents.size() > 0) {
					   EventMapEntity nextEvent = Global.criticalEvents.poll();
					   TFACLogger.collectionlogger.info("Adding this critical event : "+nextEvent.getTimestamp()); 
	                                   criticalEvents.add(nextEvent);
	                                   TFACLogger.collectionlogger.info("Sleeping for " + zip_event_check_time + " seconds to check for more events");
	                                   Thread.sleep(zip_event_check_time*1000);
                                        } else {
				         keepWaiting = false;
				        }
                                } else {
                                   keepWaiting = false;
				}
                             }
                           } else {
				// Normal mode: diff is the gap in ms between the queue head and the first event.
				// Events are absorbed while that gap stays within zip_max_wait_time (600 s,
				// compared as ms).
				EventMapEntity tmpEvent = Global.criticalEvents.peek();
                                long diff = tmpEvent.getTimestamp().getTime() - firstEvent.getTimestamp().getTime();
                                TFACLogger.collectionlogger.debug("initial diff in minutes : "+diff/60000);
                                while(keepWaiting && diff <= zip_max_wait_time*1000) {
                                    TFACLogger.collectionlogger.debug("diff in minutes : "+diff/60000);
                                    Date lastEventDate = criticalEvents.get(criticalEvents.size() - 1).getTimestamp(); 
                                    if(Global.criticalEvents.size() > 0) {
                                       tmpEvent = Global.criticalEvents.peek();
                                       // A queued event joins only if it is at most 30 s after the
                                       // newest batched event; integer division truncates, so a
                                       // 30.9 s gap counts as 30. Example: newest 12:00:20, head
                                       // 12:00:45 gives 25, so it is polled. A head at 12:01:30
                                       // gives 70, so it stays queued for a later handler.
                                       if((tmpEvent.getTimestamp().getTime() - lastEventDate.getTime())/1000 <= 30) {
				          EventMapEntity nextEvent = Global.criticalEvents.poll();
					   TFACLogger.collectionlogger.info("Adding this critical event : "+nextEvent.getTimestamp()); 
	                                   criticalEvents.add(nextEvent);
	                                   TFACLogger.collectionlogger.info("Sleeping for " + zip_event_check_time + " seconds to check for more events");
	                                   Thread.sleep(zip_event_check_time*1000);
                                          // diff is recomputed from the new queue head after the
                                          // sleep, so the 600-second cap is checked against
                                          // whatever arrived meanwhile.
                                          if(Global.criticalEvents.size() > 0) {
                                            tmpEvent = Global.criticalEvents.peek();
                                            diff = tmpEvent.getTimestamp().getTime() - firstEvent.getTimestamp().getTime();
                                          } else {
                                            keepWaiting = false;	
                                          }
                                       } else {
                                         keepWaiting = false;
                                       }
                                    } else {
				     keepWaiting = false;
				   }
                                }
                           }
			}
                  TFACLogger.collectionlogger.info("Collection wait time is done");
                  Host localhost = new Host();
                  // Trimmed so it can be compared with the initiating node name and the names read
                  // from the host table.
                  String hostName = localhost.getHostname().trim();

                  // A non-null initiating node means a merged collection is already registered for
                  // these events, either by this node or by another one.
                  if( null != Global.MCInitiatingNode)
                  {
                      TFACLogger.collectionlogger.info("Merged Collection initiating node - "+Global.MCInitiatingNode);

                      if(Global.MCComponentsNotCollected)
                      {
                        TFACLogger.collectionlogger.info("Components not yet Collected by Initiating Node");
                      }
                      else
                      {
                        TFACLogger.collectionlogger.info("Components have been Collected by Initiating Node");
                      }
                  
                      // Only a non-initiating node whose initiator has not yet collected
                      // components contacts the initiator. Requests are strings of the form
                      // host:operation[:argument].
                      if(!hostName.equals(Global.MCInitiatingNode) && Global.MCComponentsNotCollected)
                      {
                        String remoteRequest = "";
                        String processReturn = hostName+":getMergedCollection";
                        String request = Utilities.processRequestOnRemoteNode(Global.MCInitiatingNode, processReturn);

                        // A literal "NULL" reply makes this node ask the master to reset the
                        // merged-collection variables for the collection ID, then register itself
                        // again for the same ID.
                        if(request.equals("NULL"))
                        {
                          processReturn = hostName+":resetMasterNodeMCVariables:"+Global.MCCollectionID;
                          Utilities.processRequestOnRemoteNode(Global.master_node, processReturn);
                          Global.registerForMergedCollection(Global.MCCollectionID);
                        }
                        else
                        {
                            TFACLogger.collectionlogger.info("Initiating node is active");
                        }
                        TFACLogger.collectionlogger.info("Final Merged Collection Initiating node "+Global.MCInitiatingNode);
                        TFACLogger.collectionlogger.info("Final Merged Collection collection id "+Global.MCCollectionID);
                      }
                  }
                  else
                  {
                    // With no initiator known, this node registers its local events under its own
                    // criticalEventsID; the log then reports whatever initiator Global now
                    // records.
                    TFACLogger.collectionlogger.info("Check for merged collection for local events");
                    Global.registerForMergedCollection(criticalEventsID);
                    TFACLogger.collectionlogger.info("Found merged collection and initiating node is "+Global.MCInitiatingNode);
                  }

                  // Reset after the check above, so the next batch again starts by assuming
                  // components have not been collected.
                  Global.MCComponentsNotCollected = true;
                  TFACLogger.collectionlogger.info("MCComponentsNotCollected set to True");

                  if( null != Global.MCInitiatingNode  )
                  {
                    if(hostName.equals(Global.MCInitiatingNode))
                    {
                        TFACLogger.collectionlogger.info("Merged collection - Initiating node");
                        // A read-uncommitted cursor takes no read locks and may see records that
                        // are not yet committed, so scanning the host table does not wait on
                        // writers.
                        CursorConfig cursorConfig = new CursorConfig();
                        cursorConfig.setReadUncommitted(true);
                        EntityCursor<TFAHost> nodes = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cursorConfig);
                        String remoteRequest = hostName+":getComponentsForMC:"+Global.MCCollectionID;
                        String remoteComponentList = null;
                        TFACLogger.collectionlogger.info("Getting component list from remote nodes");
                        // Asks every other host for its component names, skips "NULL" replies and
                        // joins the rest with commas. Example: replies "asm,crs", "NULL" and "os"
                        // give "asm,crs,os".
                        for(TFAHost node : nodes)
                        {
                          String nodeName = node.getHostname();
                          if(!nodeName.equalsIgnoreCase(hostName))
                          {
                            String returnData = Utilities.processRequestOnRemoteNode(nodeName, remoteRequest);
                            if(!returnData.equals("NULL"))
                            {
                                if(null == remoteComponentList)
                                {
                                    remoteComponentList = returnData;
                                }
                                else
                                {
                                    remoteComponentList = remoteComponentList+","+returnData;
                                }
                            }
                          }
                        }
                        // The entity cursor has to be closed to release its database resources; it
                        // is closed only after the loop finishes.
                        nodes.close();

                        TFACLogger.collectionlogger.info("MC remote components list - "+remoteComponentList);

                        if(null != remoteComponentList)
                        {
                            if(null != criticalEvents)
                            {
                                TFACLogger.collectionlogger.info("Merging componets from all nodes for the merged collection");
                                // Remote components are attached only to the first event of the
                                // batch; fireTrimZips later turns its extraComponents into command
                                // options.
                                mergeComponentsFromAllNodes(criticalEvents.get(0), remoteComponentList);
                            }
                        }

                        TFACLogger.collectionlogger.info("Queue size on Initiating node since components are added to 1st evnt:"+ criticalEvents.size());

                        // From here on the merged collection ID is used as -logid for every
                        // collection this handler starts.
                        if( null != Global.MCCollectionID )
                            criticalEventsID = Global.MCCollectionID;
                      TFACLogger.collectionlogger.info("Reset master node variables from initiating node");
                      resetMasterNodeMCVariables(Global.MCCollectionID);
                    }
                    else
                    {
                        TFACLogger.collectionlogger.info("Merged collection - Non Initiating node. Clearnig events...");

                        // wait for events to be collected on Initiating node

                        Thread.sleep(1*10*1000);

                        // A non-initiating node keeps only SRDC-mapped events; its other events
                        // are left to the initiator's merged collection.
                        criticalEvents = removeNonSrdcEventsFromCriticalEvents(criticalEvents, Global.MCCollectionID);
                    }

                    // Merged-collection state is cleared on both initiating and non-initiating
                    // nodes once this batch's role is settled.
                    Global.resetMergedCollectionVariables(Global.MCCollectionID);
                    
                  }
                  else
                  {
                      TFACLogger.collectionlogger.info("Collection is not merged collection");
                      
                      // The two-argument reset is used when no merged collection applies, passing
                      // the local events ID and the name of the local-events map.
                      Global.resetMergedCollectionVariables(criticalEventsID, "localEventsForMC");
                  }

			TFACLogger.collectionlogger.debug("Out of while loop, now we can process events");
			TFACLogger.collectionlogger.info("Resetting CriticalEventsId prior to Starting AutoCollection");
			// Only the shared ID is cleared; this instance keeps its own copy in criticalEventsID
			// for the -logid options built later.
			Global.setCriticalEventsID("");
			TFACLogger.collectionlogger.info("No of events to process - "+criticalEvents.size());
			if(criticalEvents.size() > 0)
				processEvents(criticalEvents); 
                  TFACLogger.collectionlogger.info("Done processing events");
                  // Events that arrived during processing are picked up by a fresh handler,
                  // registered in Global. Otherwise the registration is cleared so the next event
                  // can start one.
                  if(Global.criticalEvents.size() > 0 ) {
                        TFACLogger.collectionlogger.info("Critical events still present in the queue.. Starting a new TrimZipHandler Thread.");
                        TrimZipHandler handler = new TrimZipHandler();
                        Global.setTrimzipHandlerThread(handler);
                        handler.start();
                  } else
                 	Global.setTrimzipHandlerThread(null); 
		} catch (InterruptedException e) {
			// An interrupt during any of the sleeps ends run here, skipping processing and the
			// handler re-registration steps above.
			e.printStackTrace();
		}
	}

	/**
	 * Sends host:resetMasterNodeMCVariables:id to the master node; the reply is ignored.
	 */
	public void resetMasterNodeMCVariables(String collectionID)
        {
          Host localhost = new Host();
          String hostName = localhost.getHostname().trim();
          String processReturn = hostName+":resetMasterNodeMCVariables:"+collectionID;
          TFACLogger.collectionlogger.info("Request to master "+processReturn);
          Utilities.processRequestOnRemoteNode(Global.master_node, processReturn);
        }

        /**
         * Builds a new list holding only events whose name is an auto-SRDC key; an empty mapping
         * yields an empty list. Each kept event is also removed, by equals, from this collection
         * ID's list in Global.localEventsForMC. Example: [A (SRDC), B (not SRDC)] returns [A], and
         * A leaves the local list.
         */
        public List<EventMapEntity> removeNonSrdcEventsFromCriticalEvents(List<EventMapEntity> criticalEvents, String collectionID)
        {
            List<EventMapEntity> selectedEvents = new ArrayList<>();
            List<EventMapEntity> localEvents = Global.localEventsForMC.get(collectionID);

            TFACLogger.collectionlogger.info("Events in criticalEvents before removing non srdc events - "+criticalEvents.size());
            HashMap<String, AutoSRDCType> autoSrdcs = AutoSRDCMappings.getInstance().getAutoSrdcs();
            for(EventMapEntity eventMapEntity : criticalEvents)
            {
              if(! autoSrdcs.isEmpty())
              {
                if(autoSrdcs.containsKey(eventMapEntity.getEventName())){
                
                    if(null != localEvents && localEvents.contains(eventMapEntity))
                      localEvents.remove(eventMapEntity);

                    selectedEvents.add(eventMapEntity);
                }
              }
            }

            // Stores the same list object back after editing it in place; nothing is stored when
            // the ID had no entry.
            if( null != localEvents )
              Global.localEventsForMC.put(collectionID, localEvents);
            TFACLogger.collectionlogger.info("Events in criticalEvents after removing non srdc events - "+selectedEvents.size());

            return selectedEvents;
        }

	/**
	 * Strips all spaces, splits on commas and unions the result with the event's existing extra
	 * components in a HashSet. Duplicates collapse and order is not kept. Example: "asm, crs,asm"
	 * with existing [os] gives asm, crs and os in hash order.
	 */
	public void mergeComponentsFromAllNodes(EventMapEntity event, String remoteComponentList)
	{
            Set<String> setOfComps = new HashSet<>();
            List<String> finalComps = new ArrayList<>();
            String[] remoteComps = remoteComponentList.replace(" ","").split(",");

            setOfComps.addAll(Arrays.asList(remoteComps));

            if(null != event && null != event.getExtraComponents() && !event.getExtraComponents().isEmpty())
            {
              TFACLogger.collectionlogger.info("Existing components:" + event.getExtraComponents());
              setOfComps.addAll(event.getExtraComponents());
            }

            finalComps.addAll(setOfComps);

            TFACLogger.collectionlogger.info(" final list of comps: " + finalComps);

            event.setExtraComponents(finalComps);
	}

	/**
	 * Splits the batch into per-database SRDC sets in Global.srdcBucket and into processedEvents
	 * entries. Each entry is either a single EventMapEntity or a List of events grouped into a
	 * composite by a two-phase time window. The SRDC sets are then run, followed by the trim-zip
	 * collections, but only while Global.allowZips is set.
	 */
	private void processEvents(List<EventMapEntity> criticalEvents) {
		int phase = 1;
		Date referenceEventTime = null;
		LinkedList<Object> processedEvents = null;
		HashMap<String, AutoSRDCType> autoSrdcs = AutoSRDCMappings.getInstance().getAutoSrdcs();
		// A fresh bucket map for each batch, keyed by database name and holding a set of SRDC
		// events per database.
		Global.srdcBucket = new HashMap<String, Set<SrdcEvent>>();
		// Refreshes Blackout.size, which gates the per-event blackout check below.
		Blackout.setSize();
		for(int i = 0; i < criticalEvents.size(); i++)
		{
                  TFACLogger.collectionlogger.info("Processing event "+ criticalEvents.get(i).getStr() + " at .... " + criticalEvents.get(i).getTimestamp());
                  EventMapEntity event = criticalEvents.get(i);
                 if(event == null){
                          TFACLogger.collectionlogger.error("Not Processing event as it is null."); 
                 } else if(event.getFileName() == null) { 
                          TFACLogger.collectionlogger.error("Not Processing event as FileName is null.");
                 } else if(Blackout.size > 0 && Blackout.isValidBlackout(event)) {
                              TFACLogger.collectionlogger.info("Not Processing event as Blackout is set : "+event.getStr());
				event.setProcessTime(new Date());
				event.setProcessStatus(false);
                              event.store();
		 } else {
				Date event_time = event.getTimestamp();
				// An event whose name is a key in the auto-SRDC mapping takes the SRDC path; all
				// others go through the composite windows.
				if(autoSrdcs.containsKey(event.getEventName())) 
                                { //Process SRDC separately
					FileEntity fileEntity = new FileEntityDA().pIdx.get(event.getFileName());
					if(fileEntity == null) {
						TFACLogger.collectionlogger.error("Not Processing event as FileEntity is null.");
					} else {
						String db = fileEntity.getDatabase();
						if(db == null || db.equals("")) {
							// With no database on the file, the bucket key falls back to +ASM,
							// +APX or +IOS when the instance name contains it. Otherwise the key
							// stays null or empty.
							if(fileEntity.getInstance().contains("+ASM"))
								db = "+ASM";
							else if(fileEntity.getInstance().contains("+APX"))
								db = "+APX";
							else if(fileEntity.getInstance().contains("+IOS"))
								db = "+IOS";
						}
                          TFACLogger.collectionlogger.info("Trying to add "+ event.getEventName() +" with db " + db);
						if(Global.srdcBucket.containsKey(db)) {
							 Set<SrdcEvent> eventSet =  Global.srdcBucket.get(db);
                                // add returns false when the set already holds an equal SrdcEvent,
                                // by SrdcEvent's own equality. The new event's metadata is then
                                // attached to the held event with the same name, and the new event
                                // is stored as processed.
                                if(!eventSet.add(new SrdcEvent(event))) {
                                	TFACLogger.collectionlogger.info("Event " + event.getEventName()+" db "+ db +". Failed to be added as another exists ",tracefac);
                                	for (SrdcEvent tmpevent : eventSet) {
                                		if(tmpevent.getEvent().getEventName().equals(event.getEventName())) {
                                			tmpevent.addMetadata(event);
										break;
									} 
								} 
								//Also update the DB entry
								event.setProcessTime(new Date());
								event.setProcessStatus(false);
                                event.store();
							} else {
                                TFACLogger.collectionlogger.info("Event " + event.getEventName()+" db "+ db +". Successfully added to the set",tracefac);
                                     // The set is already in the map; putting it again changes
                                     // nothing.
                                     Global.srdcBucket.put(db, eventSet);
                                }
	                     } else {
                                Set<SrdcEvent> srdcEvents = new HashSet<>();
	                         TFACLogger.collectionlogger.info("Creating first Event " + event.getEventName()+" db "+ db +" Successfully added to the set",tracefac);
                                srdcEvents.add(new SrdcEvent(event));
                                Global.srdcBucket.put(db, srdcEvents);
                           }
                            // SRDC events also move the reference time, so a later non-SRDC event
                            // is compared in phase 1 against this SRDC event's timestamp.
                            referenceEventTime = event.getTimestamp();
					}
                } else { //Phases for processing of non-SRDC critical events starts here
				// The first non-SRDC event opens processedEvents and sets the reference time; no
				// window check applies to it.
				if(processedEvents == null) {
                       TFACLogger.collectionlogger.info("Adding the first event to processedEvents : " + event.getTimestamp());
					processedEvents = new LinkedList<Object>();
					processedEvents.add(event);
                     referenceEventTime = event.getTimestamp();
				} else {
                                Date refTime = referenceEventTime;
                                long curTime = 0;
                        // Phase 1: an event no more than zip_min_wait_time seconds after the
                        // reference joins the last entry, and the reference moves to it, so a
                        // chain can keep growing. Example with 300 s: reference 10:00:00, event
                        // 10:04:00 (240 s) joins; the next event at 10:08:30 (270 s from 10:04:00)
                        // joins too.
                        if(phase == 1) {
                                refTime = referenceEventTime;
					curTime = (event_time.getTime() - refTime.getTime())/1000;
                                if(curTime <= zip_min_wait_time) {
						//Critical event came within zip_min_wait_time of the reference event. Create a composite
                        TFACLogger.collectionlogger.info("Creating a composite event at " + event_time);
							List<Object> compositeEvents = new ArrayList<Object>();
							// The last entry may be a single event or an earlier composite list;
							// both are flattened into the new list, which replaces it.
							Object o = processedEvents.removeLast();
							if(o != null) {
								if(o instanceof List<?>)
									compositeEvents.addAll((List<Object>)o);
								else
									compositeEvents.add(o);
							}
							compositeEvents.add(event);
							referenceEventTime = event.getTimestamp();
							processedEvents.add(compositeEvents);
				        } else {
                                            //Outside zip_min_wait_time. Enter the window to check if fast incoming critical events are there.
                                            phase = 2;
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTime(refTime);
                                            cal.add(Calendar.MINUTE, (int)zip_min_wait_time/60);
                                            refTime = cal.getTime();
						TFACLogger.collectionlogger.info("Added " + (int)(zip_min_wait_time/60) + " min to timestamp of last event in processedEvents : " + refTime);
                                        }
                                    }
                                // Phase 2: an event less than zip_event_check_time seconds past
                                // refTime, and at most zip_max_wait_time after the reference,
                                // joins the last entry without moving the reference. Example:
                                // 10:09:20 is 20 s past 10:09:00 and 320 s from 10:04:00, so it
                                // joins. When phase 2 carries over to the next event, refTime is
                                // reset to the plain reference time, without the window offset.
                                if(phase == 2) {
					//Window to check if fast incoming critical events are there.
                                        curTime = (event_time.getTime() - refTime.getTime())/1000;
                                        if((curTime < zip_event_check_time) && ((event_time.getTime() - referenceEventTime.getTime())/1000 <= zip_max_wait_time)) {
						//Incoming critical event is faster. Create composite.
                                TFACLogger.collectionlogger.info("Creating a composite event at : " + event_time);
						List<Object> compositeEvents = new ArrayList<Object>();
						Object o = processedEvents.removeLast();
						if(o != null) {
							if(o instanceof List<?>)
								compositeEvents.addAll((List<Object>)o);
							else
								compositeEvents.add(o);
						}
						compositeEvents.add(event);
						processedEvents.add(compositeEvents);
						Date composite_trim_time_allowed_limit = event_time;	
					}  else {
							//Incoming critical event not faster. Let it come to phase 1 window
                            phase = 1;
							processedEvents.add(event);
							referenceEventTime = event.getTimestamp();
					}
				}
				}
				}
		 }
		}
		
		if(Global.allowZips && Global.srdcBucket.size() > 0){
			processSRDCS();
		}
		
		if(null != processedEvents && Global.allowZips) {
			 fireTrimZips(processedEvents);
        } else {
        	TFACLogger.collectionlogger.debug("No auto diag collection as processedEvents is null");
        }
			
	}
	
	/**
	 * Runs one collection per database bucket. Several SRDC events for one database have their
	 * SRDC XML definitions merged into one temporary file and run as srdc autosrdc with the union
	 * of their parameters. A single event runs its own SRDC by name. Every event is stored as
	 * processed, and the bucket is cleared at the end.
	 */
	private void processSRDCS() {
		String tagname = "", logid = ""; 
		// Date pattern used inside tag names: fields joined by underscores so the tag can serve as
		// a directory name.
		SimpleDateFormat format = new SimpleDateFormat("EEE_MMM_dd_HH_mm_ss_z_YYYY");
		HashMap<String, AutoSRDCType> autoSrdcs = AutoSRDCMappings.getInstance().getAutoSrdcs();
		Host localhost = new Host();
		String hostName = localhost.getHostname().trim();
                TFACLogger.collectionlogger.info("Process SRDC function");
		for(String db : Global.srdcBucket.keySet()) {
			Set<SrdcEvent> eventSet = Global.srdcBucket.get(db);
			SrdcEvent event = null;
			String fileName = "", eventName = null;
			Date eventDate = null;
			// HashSet iteration order is not insertion order, so the date and file name taken from
			// the "first" event depend on how the set iterates. eventName ends up as the string of
			// the last event visited.
			if(eventSet.size() > 1) { //Multiple `SRDC`s for this database
				Set<String> parameters_set = new HashSet<String>();
				List<SrdcCollection> collections = new ArrayList<SrdcCollection>();
				for (SrdcEvent tmpEvent : eventSet) {
                    TFACLogger.collectionlogger.info(tmpEvent.getEvent().getEventName());
                    FileEntity fileEntity =  new FileEntityDA().pIdx.get(tmpEvent.getEvent().getFileName());
					if(eventDate == null) {
						eventDate = tmpEvent.getEvent().getTimestamp();
						fileName = fileEntity.getFileName();
					} 
					AutoSRDCType autoSrdcType = autoSrdcs.get(tmpEvent.getEvent().getEventName());
					// Metadata gathered here feeds the notification body in fireSrdcCollection,
					// which clears it after each call, so each email covers one database bucket.
					Global.autoSrdcMetadata.addAll(tmpEvent.getMetadata());
					parameters_set.addAll(autoSrdcType.getParameters());		
					SrdcCollection collection =  SrdcXMLReader.getInstance().processXML(Properties.resourcesDir+File.separator+autoSrdcType.getFileName());
					if(collection != null)
						collections.add(collection);
					else
                       TFACLogger.collectionlogger.info("Trying to get collection for "+autoSrdcType.getFileName()+ " Failed! ");	
					if(!isNotify && tmpEvent.getEvent().isNotify()) 
						isNotify = true;	
					tmpEvent.getEvent().setProcessTime(new Date());
					tmpEvent.getEvent().setProcessStatus(false);
                                tmpEvent.getEvent().store();
                                    eventName = tmpEvent.getEvent().getStr();
                                }
				SrdcCollection finalCollection = SrdcMergeManager.merge(collections);
				if(finalCollection != null) {
					String finalXMLCollectionFile = Properties.resourcesDir+ File.separator + "srdc_autosrdc.xml";

					boolean bWrite = false;
					// try-with-resources closes the writer; bWrite becomes true only when the
					// whole XML text was written without an IOException.
					try(BufferedWriter out = new BufferedWriter(new FileWriter(finalXMLCollectionFile))) {
						out.write(finalCollection.toString());
						TFACLogger.collectionlogger.info("autosrdc.xml file " + finalCollection.toString());
						bWrite = true;
					} catch (IOException e) {
						
						e.printStackTrace();
					} 

					if(bWrite) {
						String command = "-srdc autosrdc ";
						// Only the database and event_time parameters become options. event_time
						// is quoted in MMM/dd/yyyy HH:mm:ss form, and the option order follows the
						// set's iteration.
						for (String parameter : parameters_set) {
							if(parameter.equals("database")){
								command += "-database "+db+" ";			
							} else if(parameter.equalsIgnoreCase("event_time")) 
								command += "-event_time \"" + new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").format(eventDate)+"\"";
						}
						tagname = "auto_srdc" + "Composite"+format.format(eventDate)+"_node_"+hostName;
						command+=" -tag "+tagname;
						if(criticalEventsID.length() > 0) {
							command += " -logid "+ criticalEventsID;
						}
						// When the event string carries arguments, brackets are removed and only
						// the text before the first ';' is kept, then quoted. Example: "arguments
						// [p1,p2];trace" becomes "arguments p1,p2" and "trace" is only logged.
						if(eventName.contains("arguments")){
							eventName = eventName.replaceAll("\\[","").replaceAll("\\]","");
							if(eventName.indexOf(";") >= 0) {  //Is there additional  data in the string which is not an argument?
								String eventData = eventName.split(";")[1];
								TFACLogger.collectionlogger.info("Removed extra event data from string : "+ eventData );
								eventName = eventName.split(";")[0];
							}
							command+=" -eventargs " + quoteEventArgs(eventName);
							TFACLogger.collectionlogger.debug("Event name String : " + eventName);
						}
						TFACLogger.collectionlogger.debug("Args for composite srdc :" + command);
						fireSrdcCollection(command,fileName,hostName,tagname);
						// The merged XML file is deleted once fireSrdcCollection returns; a failed
						// delete is only logged.
						File f = new File(finalXMLCollectionFile);
                                        if(!f.delete()) 
                                        	TFACLogger.collectionlogger.info("File " + finalXMLCollectionFile + "was not able to be deleted",tracefac);
	                    		
	                    	}
				} else {
                                    // If the merge gives null, nothing is run, although the events
                                    // were already stored as processed above.
                                    TFACLogger.collectionlogger.info("Unable to run auto collection merge was null",tracefac);
				}
			}
			else { //only one SRDC
				// With a single event, its own SRDC definition name and parameter list drive the
				// command, so no XML file is written.
				event = eventSet.iterator().next();
                TFACLogger.collectionlogger.info(event.getEvent().getEventName());
				AutoSRDCType autoSrdcType = autoSrdcs.get(event.getEvent().getEventName());
				Global.autoSrdcMetadata.addAll(event.getMetadata());
				String eventString = event.getEvent().getStr();
				TFACLogger.collectionlogger.debug("Event name String: " + eventString);
				String command = "-srdc "+ autoSrdcType.getName()+" ";
				for (String parameter : autoSrdcType.getParameters()) {
					if(parameter.equals("database")){
						command += "-database "+db+" ";			
					} else if(parameter.equalsIgnoreCase("event_time"))
						command += "-event_time \"" + new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").format(event.getEvent().getTimestamp())+"\"";
				}
				// Spaces in the event name become underscores in the tag. Example: event "disk
				// full" on host h1 gives auto_srdcdisk_full_<formatted time>_node_h1.
				tagname = "auto_srdc"+event.getEvent().getEventName().trim().replaceAll(" ", "_")+"_"+format.format(event.getEvent().getTimestamp())+"_node_"+hostName;
				command+=" -tag "+tagname;
				if(criticalEventsID.length() > 0) {
					command += " -logid "+ criticalEventsID;
				}
				if(eventString.contains("arguments")){
					eventString = eventString.replaceAll("\\[","").replaceAll("\\]","");
					if(eventString.indexOf(";") >= 0) {  //Is there additional  data in the string which is not an argument?
						String eventData = eventString.split(";")[1];
						TFACLogger.collectionlogger.info("Removed extra event data event string : "+ eventData );
						eventString = eventString.split(";")[0];
					}
					command+=" -eventargs " + quoteEventArgs(eventString);
				}
				TFACLogger.collectionlogger.info("Args :" + command);
				if(!isNotify) {
					TFACLogger.collectionlogger.info("This was not notify");
					if(event.getEvent().isNotify()) {
						TFACLogger.collectionlogger.info("IsNotifiy set to true");
							isNotify = true; 
					}
				}	
				event.getEvent().setProcessTime(new Date());
				event.getEvent().setProcessStatus(false);
                		event.getEvent().store();
				fireSrdcCollection(command,event.getEvent().getFileName(),hostName,tagname);
			}
		}
		Global.srdcBucket.clear();
	}

	/**
	 * Runs the diagcollect command line with a 10-minute timeout, then sends notifications if
	 * isNotify is set. The body lists every metadata map and adds the collection's results.txt
	 * when present. Global.autoSrdcMetadata is cleared on every exit path except an exception.
	 */
	private void fireSrdcCollection(String command, String fileName, String hostName, String tagname) {
		String TFACTLExecutablePath = "";
		// The script name differs by platform (tfactl.bat on Windows); the trailing space
		// separates it from the diagcollect arguments.
		if(Properties.isWindows()) {
			TFACTLExecutablePath = Properties.getTFAHome()+ File.separator+"bin"+ File.separator+"tfactl.bat ";
		} else {
			TFACTLExecutablePath = Properties.getTFAHome()+ File.separator+"bin"+ File.separator+"tfactl ";
		}
		command = TFACTLExecutablePath + "diagcollect " + command;
		boolean canUserAccessTFA = false;
		String userName = "";
		TFACLogger.collectionlogger.info("Command :" + command);	
		if(Properties.isWindows()) {
			ExecUtil.execCommand(command,10*60L, TimeUnit.SECONDS);
		} else {
			// On non-Windows systems the command runs as the owner of the event's file, and only
			// when that user passes checkUserAccess. If the owner cannot be read (IOException),
			// only a log entry is made.
			Path p = Paths.get(fileName);
			try {
				userName = Files.getOwner(p).getName();
				if(TFAAccessManager.checkUserAccess(userName)) {
					canUserAccessTFA = true;
					ExecUtil.execCommand(userName,command,10*60L, TimeUnit.SECONDS);
				} else {
                	     TFACLogger.collectionlogger.info("AutoSRDC: User " + userName + " does not have access to TFA");
				}
			} catch (IOException e) {
                		TFACLogger.collectionlogger.info("Exception while executing SRDC command : " + e.getMessage());
				e.printStackTrace();
			}
		}
		//Send notification if necessary
		if(isNotify) {
			String notificationIDs = Global.notificationAddress;
			String Subject = "TFA Event Notification from " + hostName;
			String Body = "";
                  TFACLogger.collectionlogger.info("Notification from AutoSRDC's");
			for (Map<String, Object> collectionData : Global.autoSrdcMetadata) {
				Body = Body + "Event: " + collectionData.get("searchString")+ "\n";
				Body = Body + "Event time: " + collectionData.get("timestamp")+ "\n\n";
				Body = Body + "File containing event: " + collectionData.get("fileName")+ "\n\n";
				Body = Body + "String containing event: " + collectionData.get("str")+ "\n\n";
			}		
			// Path of the results file inside the collection's tag directory in the repository; it
			// is read only if it exists.
			String saveDirectory = RepositoryManager.getInstance().getDirectory()+ File.separator+ tagname + File.separator + "results.txt";
			try {
				if(new File(saveDirectory).exists()) { 
					BufferedReader reader = new BufferedReader(new FileReader(saveDirectory));
					Object obj = null;		
					String contents = "\n";
					String line = reader.readLine();
					while (line != null){
						contents = contents + line + "\n";
						line = reader.readLine();
					} 
					reader.close();	
					Body = Body + contents;
				}else {
	       			TFACLogger.collectionlogger.error("Result file not found");
				}
			} catch (Exception e) {
	       		TFACLogger.collectionlogger.error("Exception while reading result file : " + e.getMessage());
				e.printStackTrace();
			}
                  // The per-user email and the address-list emails are sent only when metadata was
                  // gathered.
                  if( Global.autoSrdcMetadata.size() > 0 ) {
                        try {
                      	   if(canUserAccessTFA)
                        		Body = Body +"Logs will be collected at: " + RepositoryManager.getInstance().getDirectory() + File.separator+ tagname;
				 else 
                               		Body = Body +"TFA was not able to generate the auto  collection. User" + userName + " does not have permissions to run TFA.";
				//adding the contents of results file to the body
				if(new File(saveDirectory).exists()) { 
					BufferedReader reader = new BufferedReader(new FileReader(saveDirectory));
					Object obj = null;		
					String contents = "\n";
					String line = reader.readLine();
					while (line != null){
						contents = contents + line + "\n";
						line = reader.readLine();
					} 
					reader.close();	
					Body = Body + contents;
				}else {
                     		TFACLogger.collectionlogger.error("Result file not found");
				}
				// The recipient is chosen by the owner of the first metadata entry's file, mapped
				// through Global.userAddresses; owners without an entry get no personal email.
				Path p = Paths.get(((String)Global.autoSrdcMetadata.get(0).get("fileName")));
                                String ownerName = Files.getOwner(p).getName();
                                String emailID = Global.userAddresses.get(ownerName);
                                TFACLogger.collectionlogger.info("File Owner: "+ ownerName + " User Address: " + emailID);
				if(emailID != null) {
                                    Notification m = new Notification("tfa", emailID, null, null, Subject, Body);
                                    m.start();
				}
                        } catch (Exception e) {
                               TFACLogger.collectionlogger.error("Exception while sending a mail : " + e.getMessage());
				e.printStackTrace();
			}
                        if (notificationIDs != null) {
                  	   // The configured addresses are comma separated, and each one gets its own
                  	   // Notification thread.
                  	   for (String notificationID : notificationIDs.split(",")) {
                        	Notification m = new Notification("tfa", notificationID, null, null, Subject, Body);
                        	m.start();
                  	   }
                       }
                 }
		}
                 Global.autoSrdcMetadata.clear();
	}
	
	/**
	 * Turns each processedEvents entry into one collection. It builds per-event metadata maps, a
	 * trim window from the events' buffers, a zip name, tag and logid, and the component options.
	 * It sends any notifications and stores a startdiagcollection Action that carries the command
	 * and metadata. The collection itself is not run in this method.
	 */
	private void fireTrimZips(LinkedList<Object> processedEvents) {
		SimpleDateFormat format = new SimpleDateFormat("EEE_MMM_dd_HH_mm_ss_z_YYYY");
		Host localhost = new Host();
		String hostName = localhost.getHostname().trim();
		for(Object post_processed_event : processedEvents) {
			List<Map<String,Object>> trimzipData = new ArrayList<>(); //Trimzip data for multiple same critical events or a composite
			long start_trim_duration = 0, end_trim_duration = 0;
			Date start_trim_time = null, end_trim_time = null, event_time = null;
			String zip_name = "", tagNameServer = "";
			String command = "";
			FileEntity fileEntity = null;
                  if( post_processed_event instanceof List ) { //Composite event created from multiple critical events
				List<EventMapEntity> compositeEvents = (List<EventMapEntity>)post_processed_event;
				for (EventMapEntity e : compositeEvents) {
                    TFACLogger.collectionlogger.info("compositeEvents: " + e.getTimestamp());
				}
				// The TreeSet visits events in EventMapEntity's natural ordering and drops any
				// that compare equal, so one metadata map is built per distinct event.
				Iterator<EventMapEntity> iter = new TreeSet<EventMapEntity>(compositeEvents).iterator();
				int i = 0;
				while(iter.hasNext()) {
					EventMapEntity event = iter.next();
					//Gather data for composite event here
					if(event!= null && event.getTimestamp() != null) {
						Map<String,Object> collectionData = new HashMap<>();
						// CHA events have no file entity: they run on the local host with fixed
						// database, instance and CHA component values, and CHA_EVENT as the
						// requesting client.
						if(event.getSearchString().contentEquals("CHA_EVENT")) //do something special for CHA_EVENT
						{
							collectionData.put("str", event.getStr());
                        			collectionData.put("timestamp", event.getTimestamp());
                        			collectionData.put("searchString", event.getSearchString());
                        			collectionData.put("fileName", "CHA_EVENT");
                        			collectionData.put("host", new Host().getHostname ().trim()); //Run on local host
						collectionData.put("database", "mydb");
						collectionData.put("instance", "mydb1");
						collectionData.put("component", "CHA"); //Run on CHA 
                        			collectionData.put("alsoCollectFor", null);//database,instance, client data if any
                        			collectionData.put("requestClient", "CHA_EVENT"); //Who asked for trimzip
                        		} else {
							fileEntity = new FileEntityDA().pIdx.get(event.getFileName());
							// Events without a file entity are skipped; the rest of the composite
							// is still collected.
							if(fileEntity == null) {
                           TFACLogger.collectionlogger.error("Not processing Composite Event as FileEntity was null. str  : "+ event.getStr());
								continue;
							}
                        		collectionData.put("str", event.getStr());
                        		collectionData.put("timestamp", event.getTimestamp());
                        		collectionData.put("searchString", event.getSearchString());
                        		collectionData.put("fileName", event.getFileName());
					collectionData.put("host", fileEntity.getHostname()); //Host where the event was found
					collectionData.put("database", fileEntity.getDatabase()); 
					collectionData.put("instance", fileEntity.getInstance());
					collectionData.put("component", fileEntity.getComponent());
                        		collectionData.put("alsoCollectFor", fileEntity.getAlsoCollectFor());
						}
						// Trim buffers are in milliseconds, and the widest start and end buffers
						// across the composite win. Example: start buffers of 600000 and 1200000
						// give 1200000.
						start_trim_duration = getMax(start_trim_duration, event.getEventStartTrimBuffer());
						end_trim_duration = getMax(end_trim_duration, event.getEventEndTrimBuffer());
					if((event.getExtraComponents() != null) && (event.getExtraComponents().size() > 0)) {
							collectionData.put("extraFilesToCollect", event.getExtraComponents());
						}
                        			collectionData.put("collectionType", "auto");
                        			if(event.getCellIdentifier() != null) 
					collectionData.put("cellip", event.getCellIdentifier());
					trimzipData.add(collectionData);
						// The flags only ever go from false to true, so one notifying or
						// cluster-wide event affects every later collection of this handler.
						if(!isNotify || !isClusterwide) {
							if(event.isNotify()) 
								isNotify = true; 
							if(event.isClusterwide()) 
								isClusterwide = true;
						}
                        		TFACLogger.collectionlogger.debug("compositeEvent "+ event.getSearchString() + " "+ event.getFileName() + " " + event.getTimestamp());
                        			TFACLogger.collectionlogger.debug("compositeEvent "+ i++ + " timestamp : "+ event.getStr());
						event.setProcessTime(new Date());
						event.setProcessStatus(false);
                        			event.store();
					}
				}
                        /*Some crafting of variables for the composite trimzip..*/
                        EventMapEntity tmpEvent = compositeEvents.get(0);
                        // The window is built around the first event in list order, not the
                        // TreeSet's first. Example: event 10:00 with a 20-minute start buffer
                        // starts the trim at 09:40.
                        event_time = tmpEvent.getTimestamp();
                        start_trim_time = new Date(event_time.getTime() - start_trim_duration);
				Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(event_time.getTime() + end_trim_duration);
                        end_trim_time = cal.getTime();
                        /*Below check is just in case the event time is close to system time*/
                        if(Global.allowZips && (event_time.getTime() > Calendar.getInstance().getTimeInMillis() - 1800000))
                          end_trim_time = Calendar.getInstance().getTime();
                        zip_name = "tfa_" + format.format(event_time) + ".zip";
                   } else {
                  //Here simple single event results in a trim and zip
                  TFACLogger.collectionlogger.info("Solitary Event : "+ ((EventMapEntity)post_processed_event).getTimestamp());
				// A single event uses its own buffers directly, with the same 30-minute cap on the
				// end time.
				long eventStartTrimDuration = ((EventMapEntity)post_processed_event).getEventStartTrimBuffer();
				long eventEndTrimDuration = ((EventMapEntity)post_processed_event).getEventEndTrimBuffer();
				event_time =  ((EventMapEntity)post_processed_event).getTimestamp();			
                        start_trim_time = new Date(event_time.getTime() - eventStartTrimDuration); 
				Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(event_time.getTime() + eventEndTrimDuration);
                        end_trim_time = cal.getTime();
                        /*Below check is just in case the event time is close to system time*/
                        if(Global.allowZips && (event_time.getTime() > Calendar.getInstance().getTimeInMillis() - 1800000)) 
                          end_trim_time = Calendar.getInstance().getTime();
				fileEntity = new FileEntityDA().pIdx.get(((EventMapEntity)post_processed_event).getFileName());
                        zip_name = "tfa_" + format.format(event_time) + ".zip";
                        Map<String,Object> collectionData = new HashMap<>();
                        if(((EventMapEntity)post_processed_event).getSearchString().contentEquals("CHA_EVENT")) //do something special for CHA_EVENT
                        {
                            collectionData.put("str", ((EventMapEntity)post_processed_event).getStr());
                            collectionData.put("timestamp", ((EventMapEntity)post_processed_event).getTimestamp());
                            collectionData.put("searchString", ((EventMapEntity)post_processed_event).getSearchString());
                            collectionData.put("fileName", "CHA_EVENT");
                            collectionData.put("host", new Host().getHostname ().trim()); //Run on local host
                            collectionData.put("database", "mydb");
                            collectionData.put("instance", "mydb1");
                            collectionData.put("component", "CHA");
                            collectionData.put("alsoCollectFor", null);//database,instance, client data if any
                            collectionData.put("requestClient", "CHA_EVENT"); //Who asked for trimzip
                        }
                        else if(((EventMapEntity)post_processed_event).getSearchString().contentEquals("BOOT_IMAGE")) //do something special for BOOT_IMAGE
                        {
                            collectionData.put("str", ((EventMapEntity)post_processed_event).getStr());
                            collectionData.put("timestamp", ((EventMapEntity)post_processed_event).getTimestamp());
                            collectionData.put("searchString", ((EventMapEntity)post_processed_event).getSearchString());
                            collectionData.put("fileName", ((EventMapEntity)post_processed_event).getFileName());
                            collectionData.put("host", new Host().getHostname ().trim()); //Run on local host
                            collectionData.put("database", "");
                            collectionData.put("instance", "");
                            collectionData.put("component", "OS");
                            collectionData.put("alsoCollectFor", null);//database,instance, client data if any
                            collectionData.put("requestClient", "SYS_REBOOT"); //Who asked for trimzip
                        }
                        else {
					if(fileEntity == null) {
                           TFACLogger.collectionlogger.error("Not processing Solitary Event as FileEntity was null. str  : "+ ((EventMapEntity)post_processed_event).getStr());
				// continue moves on to the next processedEvents entry, so no Action is stored for
				// this event.
				continue;
			}
                        collectionData.put("str", ((EventMapEntity)post_processed_event).getStr());
                        collectionData.put("timestamp", ((EventMapEntity)post_processed_event).getTimestamp());
                        collectionData.put("searchString", ((EventMapEntity)post_processed_event).getSearchString());
                        collectionData.put("fileName", ((EventMapEntity)post_processed_event).getFileName());
					collectionData.put("database", fileEntity.getDatabase()); 
					collectionData.put("instance", fileEntity.getInstance());
					collectionData.put("component", fileEntity.getComponent());
                        collectionData.put("alsoCollectFor", fileEntity.getAlsoCollectFor());//database,instance, client data if any
                        collectionData.put("requestClient", "TFAScanning"); //Who asked for trimzip
                        }
				if((((EventMapEntity)post_processed_event).getExtraComponents() != null) && (((EventMapEntity)post_processed_event).getExtraComponents().size() > 0)) {
					collectionData.put("extraFilesToCollect", ((EventMapEntity)post_processed_event).getExtraComponents());
				}
                        collectionData.put("collectionType", "auto");
                        if(((EventMapEntity)post_processed_event).getCellIdentifier() != null) 
					collectionData.put("cellip", ((EventMapEntity)post_processed_event).getCellIdentifier());
					trimzipData.add(collectionData);
					if(!isNotify || !isClusterwide) {
						if(((EventMapEntity)post_processed_event).isNotify()) 
							isNotify = true; 
						if(((EventMapEntity)post_processed_event).isClusterwide()) 
							isClusterwide = true;
					}	
					((EventMapEntity)post_processed_event).setProcessTime(new Date());
					((EventMapEntity)post_processed_event).setProcessStatus(false);
                          ((EventMapEntity)post_processed_event).store();
			}//End of else for single event
        	   
                  //Become one trim and zip
    		TFACLogger.collectionlogger.info("Starting Auto Collect with start : "+start_trim_time + " and end : "+  end_trim_time);
             String start_str = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").format(start_trim_time);
             String end_str = null;
    		if(end_trim_time != null) 
		end_str = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").format(end_trim_time);
             // The tag and the zip name both come from the event time, so two entries with the
             // same formatted time produce the same tag.
             tagNameServer = "collection_"+ format.format(event_time) + "_node_"+hostName;		
	
		String logid = "";
	        Calendar cal = Calendar.getInstance();
	        // logid is the handler's events ID, or the current time in milliseconds when that ID
	        // is empty.
	        if(criticalEventsID.length() == 0) {
				logid = logid + cal.getTimeInMillis();
	        }	 else {
				logid = criticalEventsID;
			}
			if(tagNameServer == logid) {
				cal.add(Calendar.SECOND, 1); //add 1 second
				logid = "" + cal.getTimeInMillis();
			}
               TFACLogger.collectionlogger.debug("tagName : "+tagNameServer + " logid  : "+ logid);
               Set<String> componentsToCollect = new HashSet<>();
               Set<String> dbsToCollect = new HashSet<>();
               StringBuffer cells = new StringBuffer();
			// Components are lowercased into a set. RDBMS entries add their database name, extra
			// components are added, and cell identifiers are joined with commas.
			for (Map<String, Object> collectionData : trimzipData) {
				String component = (String)collectionData.get("component");
				if(component.equalsIgnoreCase("RDBMS")) 
					dbsToCollect.add(((String)collectionData.get("database")).trim());
				componentsToCollect.add(component.toLowerCase());
			List<String> extraFiles  = (List<String>)collectionData.get("extraFilesToCollect");	
			if(extraFiles != null) {
				for(String extraFile : extraFiles)
					componentsToCollect.add(extraFile.toLowerCase());
			}	
				if(collectionData.get("cellip") != null) 
					cells.append(collectionData.get("cellip")+",");
			}
             TFACLogger.collectionlogger.debug("Components to collect : "+ componentsToCollect); 
             TFACLogger.collectionlogger.debug("dbsToCollect: "+dbsToCollect); 
	        String serversArg = " -node local";
			boolean canFireAutoCollect = true;
			// For cluster-wide collection, the collection is skipped if a running auto collection
			// already covers every component and ends at or past 80% of this window. Example: a
			// window from 10:00 to 11:00 has its cutoff at 10:48, so a running collection ending
			// at 10:50 suppresses it.
			if(isClusterwide) {
				/*Add the -copy option so that data is transferred from remote
				 * machines to local machine*/
                serversArg = " -node all -copy";
				List<String> currentCollections = Action.getRunningAutoCollections();
                TFACLogger.collectionlogger.info("RunningAutoCollections: " + currentCollections);
				for (String tmpCollection : currentCollections) {
					Collection coll = CollectionManager.getCollection(tmpCollection);
                    TFACLogger.collectionlogger.info("Current Components to collect : " + componentsToCollect);
                    TFACLogger.collectionlogger.info("Running autocollection components : " + coll.getComponentList());
					if(coll.getComponentList().containsAll(componentsToCollect)) {
                        TFACLogger.collectionlogger.debug("current end time: " + end_trim_time.getTime());
                        TFACLogger.collectionlogger.debug("current start time: " + start_trim_time.getTime());
						double cutOff = (double)(end_trim_time.getTime() - start_trim_time.getTime()) * 0.8;
                        TFACLogger.collectionlogger.debug("cutoff range: " + cutOff);
						long cutOffTime = start_trim_time.getTime() + (long)cutOff ;
                        TFACLogger.collectionlogger.info("cutoff: " + cutOffTime);
                        TFACLogger.collectionlogger.info("Previous end time: " + coll.getEndTime().getTime());
						if(coll.getEndTime().getTime() >= cutOffTime) {
							//Running collection covers >= 80% of this range... ignore this autocollection
							canFireAutoCollect = false;
                               TFACLogger.collectionlogger.info("Ignoring AutoCollect");
							break;
						}
					}
				}
			}
			if(!canFireAutoCollect) {
				// return leaves fireTrimZips entirely, so any later entries in processedEvents get
				// no Action either.
				return;
			}
			command = " -from "+ start_str+ " -to " + end_str + " -z " + zip_name 
					+ serversArg + " -tag "+ tagNameServer +" -logid " + logid;
			/*Add components to command*/
			for(String comp : componentsToCollect) {
				// The rdbms component becomes a -database option listing the gathered database
				// names, or -database all when none were gathered.
				if(comp.equalsIgnoreCase("rdbms")) {
					if(dbsToCollect.size() > 0) {
						command += " -database ";
						for(String db1 : dbsToCollect)
							command+=db1+",";
                        		TFACLogger.collectionlogger.info("Replaced rdbms component with databases "+dbsToCollect.toString());
					} else {
						command += " -database all";
                        			TFACLogger.collectionlogger.info("Replaced rdbms component with database -all");
					}
				} else
					command+=" -"+comp;
			}
			if(cells.length() > 0) {
				// Removes the trailing comma left by the loop that gathered the cells.
				cells = cells.deleteCharAt(cells.length() -1);
				command += " -cell "+ cells.toString();
			}

                  // The command ends with ':' followed by the logid plus the host's replacement
                  // string, after the options.
                  logid = logid+StringUtil.getReplacementFor(hostName);
			command += ":" + logid;
                  TFACLogger.collectionlogger.info("Args for AutoCollect : "+ command);
			// Each event's lines are appended to a growing body, so later emails include earlier
			// events. The owner of each event file gets an email when mapped in
			// Global.userAddresses. The configured address string is passed whole to a single
			// Notification.
			if(isNotify) {
				String notificationIDs = Global.notificationAddress;
				String Subject = "TFA Event Notification from " + hostName;
				String Body = "";
				Object obj = null;
				for (Map<String, Object> collectionData : trimzipData) {
					if(collectionData.get("fileName") == "CHA_EVENT") {
                               TFACLogger.collectionlogger.info("Not checking Email owner for : "+ collectionData.get("fileName"));
						continue;
					}
					Body = Body + "Event: " + collectionData.get("searchString")+ "\n";
					Body = Body + "Event time: " + collectionData.get("timestamp")+ "\n\n";
					Body = Body + "File containing event: " + collectionData.get("fileName")+ "\n\n";
					Body = Body + "String containing event: " + collectionData.get("str")+ "\n\n";
					Body = Body + "Logs will be collected at: " + RepositoryManager.getInstance().getDirectory() + File.separator+ tagNameServer;
					try {
						Path p = Paths.get(((String)collectionData.get("fileName")));
						String userName = Files.getOwner(p).getName();
                                      String emailID = Global.userAddresses.get(userName);
                                      TFACLogger.collectionlogger.info("File Owner: "+ userName + " User Address: " + emailID);
						if(emailID != null) {
                             Notification m = new Notification("tfa", emailID, null, null, Subject, Body);
                             m.start();
						}
                         } catch (NoSuchFileException e) {
                              TFACLogger.collectionlogger.error("File : "+ collectionData.get("fileName") + " does not exist to get owner to send Notification email");
                         } catch (Exception e) {
                              TFACLogger.collectionlogger.error("Exception while sending a mail : " + e.getMessage());
						e.printStackTrace();
					}
				}
				if (notificationIDs != null) {
					Notification m = new Notification("tfa", notificationIDs, null, null, Subject, Body);
                              m.start();
				}
                    }//end of isNotify
                // The stored Action carries the assembled command and the per-event metadata maps.
                Action autoCollectionAction = new Action("startdiagcollection",hostName,"TFAScanning", command);
                autoCollectionAction.setMetadata(trimzipData);
                TFACLogger.collectionlogger.info("Metadata : "+trimzipData);
                autoCollectionAction.store();
		}//end of for loop to process multiple incoming collections
	}

	/**
	 * Wraps the value in single quotes for the command line. On non-Windows systems each embedded
	 * quote becomes '\'' (close, escaped quote, reopen), so "it's" becomes 'it'\''s'. On Windows
	 * the value is wrapped unchanged.
	 */
	private static String quoteEventArgs(String value) {
		if(Properties.isWindows()) {
			return "'" + value + "'";
		}
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Returns the larger value, boxed as Long; on a tie it returns v1. Example: getMax(0, 600000)
	 * returns 600000.
	 */
	private Long getMax(long v1, long v2) {
          Long val1 = new Long(v1);
          if(val1.compareTo(new Long(v2)) >= 0) 
                return v1;
          return v2;
       }
 }
