package oracle.rat.tfa;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.CollectAllDirectories;
import oracle.rat.tfa.type.CollectAllDirectoryByFile;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.GenerateUUID;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.w3c.dom.Document;

/**
 * Runnable that gathers one node's diagnostic files for a time range into a zip in the repository,
 * together with its inventory and metadata.
 */
public class DiagCollection implements Runnable {

  private Action callingAction = null;
  private boolean extraFilesCollected = false;
  private boolean isManualCollection = true;
  private String collectionId;
  private Collection collEntity;

  /**
   * A null or empty list disables pattern filtering.
   */
  private List<String> pattern = null;

  private String targetName = null;
  private String zipFileShortName;
  private ZipOutputStream out = null;
  private String additionalZipShortName = null;
  private String target = null;
  private String myHostName = null;
  private String myHostNameFull = null;
  private String replacedHostName = null;
  private String tagForZip = null;
  long totalSizeOfFilesBeforeZip = 0;
  long zipFileSize = 0;
  DiagcollectLog diaglogs = null;

  String localSummary = "";
  boolean ipsonly = false;
  String srdcEmAgentInstHome = null;
  String srdcEmAgentOrclHome = null;

  boolean srdcEmAgentFilter = false;
  /**
   * Static, so setting it stops every collection running in this JVM, not only this instance.
   */
  private static boolean stopThread = false;
  public Map<String, String> zip_txt_md = new HashMap<String, String>();
  long totalTimeTrimmingFiles = 0;
  int numTrimmedFiles = 0;
  long trimSavings = 0;

  
  /**
   * Builds this node's collection zip for the given time range. Returns "SUCCESS", an empty string
   * when stopped, or a "Failed ..." message. Dates may not be null, and host, toCollect,
   * callingAction, collEntity and diaglogs must be set.
   */
  private String zipFilesForDate(
      Date startDate,
      Date endDate,
      String uuid,
      Map<String, List<String>> toCollect,
      Map<String, List<String>> zipInfoMap,
      String tagForZip,
      String collectionNameFromUser,
      boolean del_old,
      boolean isInvoked,
      boolean selective,
      String tags,
      Date tailStartDate,
      Date tailEndDate,
      boolean addStats,
      boolean extraFiles,
      boolean opatchOnly,
      boolean addCollectAll,
      List<String> collectAllDirs,
      boolean hasManualCollection,
      boolean fromServer,
      String host,
      boolean localCollection,
      List<ComponentEntity> components,
      Document dcFilters,
      String rs,
      boolean imreq,
      boolean minimal,
      String cells) throws Exception 
  {

    // Check that both start and end dates are set.
    if((startDate == null) || (endDate == null)) {
      TFACLogger.collectionlogger.error("Failed zipFilesForDate(), startDate/endDate is(are) null ");
      // Returns before anything is created, so there is nothing to clean up.
      return "Failed startDate/endDate is(are) null";
    }

    // Record time at the start of zip collection
    long zipStartTime = System.currentTimeMillis() / 1000;
    
    Map<String, List<String>> componentsInThisNode = new HashMap<String, List<String>>();
    
    // Get the set of enabled components from toCollect to consider in this node
    for (String eachComp : toCollect.keySet()) {
      List<String> files = toCollect.get(eachComp);
      // The request host decides whether local or remote component rules apply; a null host fails
      // here.
      if(host.equals(myHostName)) {
        if (includeComponent("local", eachComp)){
          componentsInThisNode.put(eachComp, files);
        }
      } else {
        if (includeComponent("remote", eachComp)) {
          componentsInThisNode.put(eachComp, files);
        }
      }
    }

    // For an ipsonly request on this host, rdbms files are left out.
    if (ipsonly && host.equals(myHostName)) componentsInThisNode.remove("rdbms");

    TFACLogger.collectionlogger.debug("Original Components :" + toCollect + "\n Modified :" + componentsInThisNode);

    // Get the repository directory from singleton instance
    String tmp = RepositoryManager.getInstance().getDirectory();

    // Get the collection name
    target = getTargetName(replacedHostName, zipFileShortName, tagForZip);
    targetName = target;
    this.tagForZip = tagForZip;
    // Every ".zip" in the short name is removed, so "a.zip" becomes "a".
    additionalZipShortName = zipFileShortName.replace(".zip", "");
    TFACLogger.collectionlogger.debug("Target zip : " + target );
    // No separator sits between host name and collection id, so host "node1" with id "42" gives
    // "temp_node142".
    String tempDir = tmp + (File.separator) + "temp_" + replacedHostName + collectionId  ;

    // Delete temp directory and contents, if already exists
    File tfaDir = new File(tempDir);
    // mkdir below fails on an existing directory, so a leftover from an earlier run with the same
    // host and id is removed first.
    if(tfaDir.exists()) {
      deleteTempFiles(tfaDir);
    }
    
    if(!isManualCollection) {
      diaglogs.writeLog("Collection Name : " + target, true);
    }

    File tfaZipDir = new File(tempDir + (File.separator) + "collections");

    File trimDir = new File(tempDir + (File.separator) + "trimmedFiles");
    String cannotTrimDir = tempDir + (File.separator) + "others";
    File cTDir = new File(cannotTrimDir);  

    // The temp path is recorded before the directory exists.
    collEntity.setTempFile(tempDir);
    collEntity.store();

    try {
      // Create the temp directory
      if(!tfaDir.mkdir()) {
        TFACLogger.collectionlogger.error("Cannot complete diagcollection due to IOException in execution of Thread. " + tfaDir + " could not be created.");
        return "Failed IOException in Execution";
      }

      // Create the temp zip directory
      if(!tfaZipDir.mkdir()) {
        TFACLogger.collectionlogger.error("Cannot complete diagcollection due to IOException in execution of Thread. " + tfaZipDir + " could not be created.");
        deleteIncompleteZip(tfaDir, targetName);
        return "Failed IOException in Execution";
      }

      // Create the zipdir name
      String tfaZipDirName = tfaZipDir.getAbsolutePath();

      // Create the trim directory
      trimDir.mkdir();

      // Create the others directory
      if(!cTDir.mkdir()) {
        TFACLogger.collectionlogger.error("Cannot complete diagcollection due to IOException in execution of Thread. " + cTDir + " could not be created.");
        deleteIncompleteZip(tfaDir, targetName);
        return "Failed IOException in Execution";
      }

      // Set 711 - rwx--x--x permissions on temp directory
      TFACLogger.collectionlogger.debug("Setting 711 perms for : " + tempDir);
      // 711 gives the owner full access; others may pass through but not list the directory.
      FileHelper.setPermission(tempDir, "rwx--x--x");

      // Create log of skipped files with size exceeding threshold value
      int maxFileCollectMB = (int)(Global.getMaxFileCollectionSize() / (1024 * 1024));
      FileOutputStream skippedLog = null;
      try {
        skippedLog = new FileOutputStream (tempDir + (File.separator) + "skipped_files.txt");
      } catch (FileNotFoundException fne) {
        TFACLogger.collectionlogger.error("Cannot complete diagcollection due to IOException in execution of Thread. " + tempDir + (File.separator) + "skipped_files.txt" + " could not be created.");
        deleteIncompleteZip(tfaDir, targetName);
        return "Failed IOException in Execution";
      }
      skippedLog.write(("TFA Max File Collection Size : "+maxFileCollectMB+" MB\n").getBytes());

      // Register the zip as an entity
      ZipEntity ze = new ZipEntity(target, replacedHostName+"."+zipFileShortName, myHostName, myHostNameFull, startDate, endDate);
      ze.setEvents(callingAction.getMetadata());
      // The passed-in uuid replaces the generated one before the entity is stored.
      if(uuid != null) { // use the passed-in uuid
        ze.changeUuid(uuid);
      }
      ZipEntityDA da = new ZipEntityDA();
      da.pIdx.put(ze);

      // Add the zip info details
      try {
        writeZipInfo(target, ze, zipFileShortName, componentsInThisNode, zipInfoMap);
      } catch (IOException e) {
        TFACLogger.collectionlogger.error("IOException encountered while creating zip metadata file : " + e.getMessage());
      }

      // Open the Zip output stream using the target
      out = new ZipOutputStream(new FileOutputStream(target));

      // Check if EndDate is after current time
      Date currentTime = Calendar.getInstance().getTime();
      // Clamps the range end to now. The listing, trimming and checks below use the clamped value.
      if(endDate.after(currentTime)) {
        // Update end date to current time
        endDate = currentTime;
      }

      // Extra Files collection start
      if(extraFiles) {
        
        // Cell data is gathered only when the request host is this node.
        if(!host.equals(myHostName)) {
          TFACLogger.collectionlogger.info("Not collecting for cells as not TFA Master : " + host);
          cells = null;
        }
        
        if(cells != null) {
          TFACLogger.collectionlogger.info("Checking for cells Accessibility : " + cells);
          cells = checkCellAccessibility(cells);
          TFACLogger.collectionlogger.info("Cell list after Accessibility Check:" + cells);
        }
        
        if (Global.kvBool.get("chmdataapi") && zipInfoMap.containsKey("chmos"))
          getChmData(myHostName, tempDir, zipInfoMap, tailStartDate, tailEndDate, startDate, endDate);
        // Extra files are collected on a separate thread; completion is seen through
        // extraFilesCollected at the wait further down.
        CollectFilesThread collectionThread = new CollectFilesThread(myHostName, tempDir, startDate, endDate, tags, zipInfoMap,
                                         tailStartDate, tailEndDate, rs, cells, host, collectionNameFromUser, minimal, tagForZip); 
        Thread collectthread = new Thread(Thread.currentThread().getThreadGroup(), collectionThread, "CollectFiles_" + collectionId);
        collectthread.start();
      }

      // Wait for inventory
      long startInv = 0;
      long stopInv = 0;
      InventoryRunDA invDA = new InventoryRunDA();
      InventoryRun invRun = invDA.pIdx.get(myHostName);
      // Waits for a running inventory on this host. The run record is fetched again on each pass
      // so its status change is seen. A notify on this object ends the 5-second wait early.
      if(invRun != null) {
        if(invRun.isRunning()) {
          startInv = System.currentTimeMillis() / 1000;
          diaglogs.writeLog("Scanning of files for Collection in progress...", true);
          while (invRun.getStatus().equalsIgnoreCase("RUNNING")) {
            TFACLogger.collectionlogger.debug("Inside Diagcollection, waiting for inventory to complete");
            try {
              synchronized(this) {
                wait(5000);
              }
              invRun = invDA.pIdx.get(myHostName);
            } catch(InterruptedException ie) {
              TFACLogger.collectionlogger.error("DiagCollection : InterruptedException in sleep thread while waiting to check invrun status");
              throw ie;
            }
            if (stopThread){
              break;
            }
          }
          TFACLogger.collectionlogger.debug("Out of while loop, run inventory completed...");
          stopInv = System.currentTimeMillis() / 1000;
          zip_txt_md.put("INV_WAIT_TIME", String.valueOf(stopInv - startInv) + "s");
        }
      }
      // An empty result marks a stopped collection, as distinct from "SUCCESS" and the "Failed
      // ..." results.
      if(stopThread) 
        return "";

      // Notify the master that inventory has finished
      if(fromServer) {
        String msg = myHostName+":remotediagmonitor:"+collectionId+":"+"Finished Inventory";
        sendRequestToMaster(msg, host);
      }
      
      // With addStats the end moves to the time inventory finished, so files written during the
      // wait fall in range.
      if(addStats) {
        endDate = Calendar.getInstance().getTime();
        TFACLogger.collectionlogger.info("Updating endDate after inventory : " + endDate);
      }

      // Log/ print start and end time
      String timezone = Properties.timezone;
      TFACLogger.collectionlogger.debug("Session TZ : " + timezone);
      // Without a session zone the dates print with Date.toString in the JVM default zone.
      if(timezone != null) {
        DateFormat df1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
        df1.setTimeZone(TimeZone.getTimeZone(timezone));
        String startTime = df1.format(startDate);
        String endTime = df1.format(endDate);
        TFACLogger.collectionlogger.debug("startDate: " + startTime + " endDate: " + endTime);
        diaglogs.writeLog("Getting list of files satisfying time range [" + startTime + ", " + endTime + "]", true);
      } else {
        diaglogs.writeLog("Getting list of files satisfying time range [" + startDate + ", " + endDate + "]", true);
      }

      // Add the files from the bucket directory to zip
      File bucketDir = new File(Properties.getTFAHome() + File.separator + "diagnostics_to_collect");
      // GI and DB installs with an Oracle base use a per-host bucket under that base instead of
      // the one under the TFA home.
      if((Properties.installType.equals("GI") || Properties.installType.equals("DB")) && Properties.getOracleBase() != null)
        bucketDir = new File(Properties.getOracleBase() + File.separator + "tfa" + File.separator + myHostName + File.separator + "diagnostics_to_collect");
      if(bucketDir.exists() && (bucketDir.list()).length > 0) {
        TFACLogger.collectionlogger.debug("Adding all files from bucket directory : " + bucketDir.getAbsolutePath() + " to zip...");
        BufferedWriter bw = null;
        try {
          bw = new BufferedWriter(new FileWriter(target + ".txt", true));
          bw.write("\nBucket Directory: " + replacedHostName + File.separator + bucketDir.getAbsolutePath() + "\n");
          bw.write("\n");
        } finally {
          if (null != bw) {
            bw.close();
          }
        }
        addAllFilesInDirectoryToZip(bucketDir, tags, tfaDir, replacedHostName, tfaZipDirName, startDate, endDate, del_old, trimDir);
        // Bucket files are removed once zipped, so each one goes into a single collection only.
        deleteAllFilesFromBucketDirectory(bucketDir);
      } else {
        TFACLogger.collectionlogger.debug("No Files in Bucket directory");
      }

      // Handle collect all directory
      if (addCollectAll) {
        Map<String, List<String>> tocollectAll = componentsInThisNode;
        List<String> dirsToCollectAllFiles = TFADirectoryManager.getDirectoriesWithCollectAll(tocollectAll);
        TFACLogger.collectionlogger.debug("dirsToCollectAllFiles : " + dirsToCollectAllFiles);
        for (String toCollectDir : dirsToCollectAllFiles) {
          File toCollectFile = new File(toCollectDir);
          if (toCollectFile.exists()) {
            TFACLogger.collectionlogger.debug("Adding all files from " + toCollectDir + " to zip...");
            BufferedWriter br = null;
            try {
              br = new BufferedWriter(new FileWriter(target + ".txt", true));
              br.write("\n" + replacedHostName + File.separator + new File(toCollectDir).getAbsolutePath() + "\n");
              br.write("\n");
            } finally {
              if (null != br) {
                br.close();
              }
            } 
            addAllFilesInDirectoryToZip(new File(toCollectDir), tags, tfaDir, replacedHostName, tfaZipDirName, startDate, endDate, del_old, trimDir);
          }
        }
      }

      // Collect all files from the explicitly requested directories
      if (hasManualCollection) {
        List<String> dirsToCollectAllFiles = collectAllDirs;
        TFACLogger.collectionlogger.debug("collectalldirs : " + dirsToCollectAllFiles);
        for (String toCollectDir : dirsToCollectAllFiles) {
          File toCollectFile = new File(toCollectDir);
          if (toCollectFile.exists()) {
            TFACLogger.collectionlogger.debug("Adding all files from " + toCollectDir + " to zip...");
            BufferedWriter br = null;
            try {
              br = new BufferedWriter(new FileWriter(target + ".txt", true));
              br.write("\n" + replacedHostName + File.separator + new File(toCollectDir).getAbsolutePath() + "\n");
              br.write("\n");
            } finally {
              if (null != br) {
                br.close();
              }
            }
            addAllFilesInDirectoryToZip(new File(toCollectDir), tags, tfaDir, replacedHostName, tfaZipDirName, startDate, endDate, del_old, trimDir);
          }
        }
      }

      // Start thread to identify stored files to collect
      diaglogs.writeLog("Starting Thread to identify stored files to collect", false);
      // The capacity caps how many identified files wait in memory at once.
      LinkedBlockingQueue<FileEntity> queue = new LinkedBlockingQueue<FileEntity>(20000);
      Thread identifyThread = null;
      IdentifyFilesToCollect identifyFiles = null;
      // With imreq no identify thread starts, the queue stays empty, and the main file loop below
      // does no work.
      if (!imreq)
      {  
        identifyFiles = new IdentifyFilesToCollect(queue, startDate, endDate, componentsInThisNode, addCollectAll, tags, isManualCollection, tfaDir, localCollection, components,dcFilters);
        identifyThread = new Thread(Thread.currentThread().getThreadGroup(), identifyFiles, "Identifyfiles_" + collectionId);
        identifyThread.start();
      }
      // Input stream for the inventory xml
      FileInputStream xmlIn = null;

      // Build the xml filename
      String xmlFileName = tempDir + File.separator + GenerateUUID.getUUID();
      String prunedFileName = null;

      // Input stream for each file added to the zip
      FileInputStream in = null;

      int numTotalFiles = 0;
      long collectionSize = 0;

      Set<String> hierStruct = new HashSet<String>();

      String acfsPrunedFileName = null;
      String acfsfileName = null;
      Set<String> reInventoryDirs = new HashSet<String>();
      FileWriter fw = null;
      BufferedWriter fwb = null;
      try {
        fw = new FileWriter(xmlFileName);
        fwb = new BufferedWriter(fw);
        fwb.write("<files>\n");

        //write CRS timezone to the xml file
        String crsTimeZone = TimeZoneUtil.getCRSTimeZone();
        if (crsTimeZone != null) {
          fwb.write("<CRS_TZ>" + crsTimeZone + "</CRS_TZ>\n");
        }

        // write session timezone to the xml file
        if (timezone != null) {
          fwb.write("<session_TZ>" + timezone + "</session_TZ>\n");
        }

        //write system timezone to the xml file
        String sysTimeZone = TimeZone.getDefault().getDisplayName();
        fwb.write("<system_TZ>" + sysTimeZone + "</system_TZ>\n");

        FileEntity rfe = null;
        long startZipTime = System.currentTimeMillis() / 1000;
        byte[] buf = new byte[1024 * 8];
        
        if (identifyThread != null && identifyThread.isAlive()) {
          TFACLogger.collectionlogger.debug("identifyFiles is Alive : "); 
          TFACLogger.collectionlogger.debug("Size of Queue : " + queue.size()); 
        }
        
        // Runs while the identify thread is alive or entries remain. The one-second poll timeout
        // makes the loop re-check liveness, so entries queued just before the producer exits are
        // still drained.
        while(((identifyThread != null && identifyThread.isAlive()) || (!queue.isEmpty()) ) ) {
          try {
            rfe = queue.poll(1, TimeUnit.SECONDS);
            // A null result only means the poll timed out. Zero-length files are never zipped or
            // listed in the inventory xml.
            if(rfe == null || (rfe != null && rfe.getFileSize() == 0)) continue;
            TFACLogger.collectionlogger.debug("Component associated with file " + rfe.getFileName() + " : " + "component " + rfe.getComponent());
            // if file does not exist, skip.
            File f = new File(rfe.getFileName());
            if(!f.exists()) {
              TFACLogger.collectionlogger.debug("File not exists : " + rfe.getFileName());
              continue;
            }
            // EM agent files are kept only if their path contains one of the SRDC homes. If both
            // homes are null or empty, every EMAGENT file is dropped.
            if (srdcEmAgentFilter && rfe.getComponent().equalsIgnoreCase("EMAGENT")){
               if ((srdcEmAgentInstHome != null && srdcEmAgentInstHome.length() > 0 && rfe.getFileName().contains(srdcEmAgentInstHome)) || 
                   (srdcEmAgentOrclHome != null && srdcEmAgentOrclHome.length() > 0 && rfe.getFileName().contains(srdcEmAgentOrclHome))){
                   TFACLogger.collectionlogger.debug("File does match srdcEmAgent filter  : " + rfe.getFileName());
               } else {
                   TFACLogger.collectionlogger.debug("File does not match srdcEmAgent filter  : " + rfe.getFileName());
                   continue;
               }
            }
            
            // Check for pattern in the file before collection
            boolean patternFound = false;
            if(pattern != null && pattern.size() > 0) {
              patternFound = isFileMatchingPattern(rfe);

            }

            // A non-empty pattern list admits only files that match; a null or empty list admits
            // all.
            if(pattern != null && pattern.size() > 0 && !patternFound) {
              continue;
            }

            // Stop if the repository has been closed for lack of space
            if (!RepositoryManager.getInstance().isRepositoryOpen()) {
              TFACLogger.collectionlogger.error("Cannot complete diagcollection due to insufficient space in repository");
              deleteIncompleteZip(tfaDir, target);
              return "Failed Repository is full and closed in node " + myHostName;
            } else {
              
              // avoid partial collection of crs trace files
              if (rfe.getComponent().equalsIgnoreCase("CRS") && (new File(rfe.getFileName())).length() < rfe.getFileSize()) {
                reInventoryDirs.add(rfe.getBaseDirectory());
                TFACLogger.collectionlogger.debug("Adding :" + rfe.getBaseDirectory() + " to reINventoryDirs");
                continue;
              }
            }

            // write the file entity to the xml file
            fwb.write(rfe.dumpXML());
            numTotalFiles++;
            collectionSize = collectionSize + rfe.getFileSize();

            long startSingleFileZipTime = System.currentTimeMillis() / 1000;
            TFACLogger.collectionlogger.debug("Zipping File: " + rfe.getFileName());

            // Progress is logged every 100 files.
            if(numTotalFiles%100 == 0) {
              diaglogs.writeLog(replacedHostName + ": Zipped " + numTotalFiles + " Files so Far", false);
            }
            
            FileEntity preTailfe = null;            
            // Files over the maximum size are replaced by a copy of their last 1000 lines in
            // tempDir and logged to skipped_files.txt. The MB figure is truncated, so
            // 1,610,612,736 bytes is logged as 1536 MB.
            if ((rfe.getFileSize() > Global.getMaxFileCollectionSize())){
              preTailfe = rfe.getLastLines(1000, tempDir, maxFileCollectMB);  
              if (preTailfe != null) {
                long currentSize = rfe.getFileSize() / (1024 * 1024);
                int fileSize = (int)currentSize;
                skippedLog.write((rfe.getFileName()+", Current Size : "+fileSize+" MB\n").getBytes());  
                diaglogs.writeLog("MaxFileCollectionSize - Skipped File : "+rfe.getShortName()+", Size : "+fileSize+" MB", false);
              }
            }

            boolean isACFSConsolFile = isAcfsConsolidationFile(rfe);

            boolean isExcessiveFize = false;
            // Excess is checked only for non-ACFS, untailed files, so a tailed copy is never
            // trimmed as well.
            if (!isACFSConsolFile && preTailfe == null){
              isExcessiveFize = rfe.isExcessive(startDate, endDate, isManualCollection);
            }
            in = null;
            String maskedFileName = null;
            FileEntity fefortrm = null;

            boolean trimmed = false;
            String fileInZip = rfe.getFileName();
            if (preTailfe != null) {
              fileInZip = preTailfe.getFileName();
            }
            if(rfe.fileExists()) {
              // property is the entry name in the zip; null or "DONOTCOLLECT" means the file is
              // not zipped.
              String property =  getFileName(rfe.getFileName(),replacedHostName);
              if (property != null && !property.equalsIgnoreCase("DONOTCOLLECT")) {
                // generate trimmed file for excessive file 
                // Trim should not started when pre-tail 
                if(isExcessiveFize && Global.isTrimmingOn() && del_old) {
                  long bTime = System.currentTimeMillis(); 
                  TFACLogger.collectionlogger.debug("***File Is Excessive *** " + rfe.getFileName() + " " + rfe.getFileSize());
                  numTrimmedFiles++;
                  fefortrm = rfe.createTrimmedFile(startDate, endDate, trimDir, isManualCollection);
                  if (fefortrm != null ) {
                    prunedFileName = fefortrm.getFileName();
                    if (new File(prunedFileName).exists()){
                      trimmed = true;
                      fileInZip = prunedFileName;
                      TFACLogger.collectionlogger.debug("ISTRIMMED: "+trimmed+" FILEINZIP: "+fileInZip);
                    }
                  }
                  totalTimeTrimmingFiles += Utilities.elapsedTimeMs(bTime);
                }
                if (trimmed) {
                  diaglogs.writeLog("Trimming file : "+property+" with original file size : "+ numberFormat(rfe.getFileSize(),0), false);
                }

                // Split the zip if needed before adding the next file
                splitZip();
                // Masking applies to whichever file is actually zipped: trimmed, tailed or
                // original.
                if(Global.maskingOn) {// In case of trimmed, mask the trimmed file and not original one
                  maskedFileName = maskStringsInFile(fileInZip, tfaZipDirName);
                  in = new FileInputStream(maskedFileName);
                } else {
                  in = new FileInputStream(fileInZip);
                }  

                hierStruct.add(getFileName(rfe.getBaseDirectory(),replacedHostName));

                if(in != null) {
                  // File content is copied only when the entry was opened.
                  if(writeNextEntry(rfe, out, property)) {
                    IOUtils.copyLarge(in, out, buf);
                  }
                }
                
                // Appending acfs consolidation trace file to consolidated file acfs_consolidated.trc
                if (isACFSConsolFile) {
                  int lastIdx = property.lastIndexOf(File.separator);

                  if (acfsfileName == null) {
                    acfsfileName = tfaZipDirName + File.separator + "acfs_consolidated.trc";
                    TFACLogger.collectionlogger.debug("acfs_consolidated: " + acfsfileName);
                  }

                  if (acfsPrunedFileName == null) {
                    acfsPrunedFileName = property.substring(0, lastIdx) + File.separator + "acfs_consolidated.trc";
                    TFACLogger.collectionlogger.debug("acfs_prunedFileName: " + acfsPrunedFileName);
                  }

                  if (acfsfileName != null) {
                    if (maskedFileName != null) {
                      appendAcfsLog(acfsfileName, maskedFileName);
                    } else {
                      appendAcfsLog(acfsfileName, rfe.getFileName());
                    }
                  }
                } 

                if(prunedFileName != null) {
                  File tmpf = new File(prunedFileName);
                  File origf = new File(rfe.getFileName());
                  // Savings are the original length minus the trimmed length; a 500 MB file
                  // trimmed to 20 MB adds 480 MB.
                  trimSavings = trimSavings + ((origf.length()) - (tmpf.length()));
                  tmpf.delete();
                  prunedFileName = null;
                }

                // The temporary tail copy is removed once it is zipped.
                if(preTailfe != null) {
                  File pref = new File(preTailfe.getFileName());
                  pref.delete();
                }
                      
                out.closeEntry();

                try {
                  if(in != null)
                    in.close();
                } catch (IOException e) {

                }
              }
            }

            long stopSingleFileZipTime = System.currentTimeMillis() / 1000;
            TFACLogger.collectionlogger.debug("Time taken to zip in seconds : " +(stopSingleFileZipTime - startSingleFileZipTime));

            // trm file related code 
            if (Global.collectTrm && FilenameUtils.getExtension(rfe.getFileName()).equalsIgnoreCase("trc")) {
              // String.replace swaps every ".trc" in the path, not just the extension; for example
              // "/d.trc.x/a.trc" becomes "/d.trm.x/a.trm".
              String trmfilename = rfe.getFileName().replace(".trc", ".trm") ;
              
              if (new File(trmfilename).exists() ){
                writeToZip(trmfilename, tfaZipDirName);
              }
            }
            
          } catch (ZipException zex) {
            if(in != null) in.close();
            TFACLogger.collectionlogger.error("ZipException: " + zex.getMessage() + " Failed to zip file: " + rfe.getFileName());
            continue;
          } catch (InterruptedException ie) {
            if(in != null) in.close();
            TFACLogger.collectionlogger.info("Collection Interrupted...");
            throw ie;
          } catch (Exception e) {
            if(in != null) in.close();
            TFACLogger.collectionlogger.error("Exception: " + e.getMessage() + " Failed to zip file: " + rfe.getFileName());
            continue;
          }
        }
        if (identifyFiles != null)
          zip_txt_md.put("TIME_DETERMING_FILES", String.format("%.2f", (double)identifyFiles.getDuration()) + "s");

        zip_txt_md.put("TIME_TRIMMING_FILES", String.format("%.2f", (double)totalTimeTrimmingFiles/1000.0) + "s");

        if(skippedLog != null) {
          skippedLog.close();
        }

        // re-inventory files for whom partial collection needs to be avoided
        if (reInventoryDirs.size() > 0){
          for (String dirPath : reInventoryDirs){         
            TFACLogger.collectionlogger.debug("reInventoryDirs dirPath: " + dirPath);
            IOFileFilter filter = new TFAInventoryManager().inventoryByDirectory(dirPath,true);
            Iterator<File> fitr = FileUtils.iterateFiles(new File(dirPath), filter, TrueFileFilter.INSTANCE);
            while (fitr.hasNext()) {
              File nf = null;
              try{
                nf = (File) (fitr.next());
                FileEntity nfe;
                FileEntityDA fes1 = new FileEntityDA();
                nfe = fes1.pIdx.get(nf.getAbsolutePath());
                if (nfe != null &&  nfe.doesFileContainDates(startDate, endDate)) {
                  String fileName = nfe.getFileName();
                  TFACLogger.collectionlogger.debug("Collecting file: " + fileName);
                  fwb.write(nfe.dumpXML());
                  writeToZip(fileName, tfaZipDirName);
                }
              } catch (ZipException zex) {
                if(in != null) in.close();
                TFACLogger.collectionlogger.error("ZipException: " + zex.getMessage() + " Failed to zip file: " + nf);
                continue;
              } catch (Exception e) {
                if(in != null) in.close();
                e.printStackTrace();
                continue;
              }
            }
          }
        }

        long stopZipTime = System.currentTimeMillis() / 1000;
        zip_txt_md.put("TRC_COLLECT_ZIP",String.valueOf(stopZipTime- startZipTime)+"s");

        // The xml must be closed and flushed here, before it is read back into the zip below.
        fwb.write("</files>");
        fwb.close();
        fw.close();

        // Split zip if needed
        splitZip();

        // The consolidated ACFS trace is sorted and added once, after all ACFS files have been
        // appended.
        if ((acfsfileName != null) && (new File(acfsfileName)).exists() && (acfsPrunedFileName != null)){
          out.putNextEntry(new ZipEntry(acfsPrunedFileName));
          String sortedFileName = tfaZipDirName + File.separator + "acfs_sorted.trc";
          sortAcfs(acfsfileName,sortedFileName);
          if ((new File(sortedFileName)).exists()){
            FileInputStream sortedFile = new FileInputStream(sortedFileName);
            IOUtils.copy(sortedFile, out);
            out.closeEntry();
            sortedFile.close();
          }
        }

        // Files under others directory to be added directly to collection zip without trim
        Files.walk(cTDir.toPath())
        .filter(Files::isRegularFile)
        .map(file -> file.toString())
        .forEach(f -> {
          try {
            String fileName = getFileName(f,replacedHostName);
            fileName = fileName.replace(cannotTrimDir, "");
            TFACLogger.collectionlogger.debug("Adding file from other dir to zip - " + fileName);
            out.putNextEntry(new ZipEntry(fileName));
            FileInputStream otherFileInput = new FileInputStream(f); 
            IOUtils.copy(otherFileInput, out);
            out.closeEntry();
            otherFileInput.close();
          } catch (Exception e) {
            TFACLogger.collectionlogger.info("Failed to add other file to collection zip - " + f);
          }
        });

        // Collect all directories configured to be collected by file
        if(Global.isCollectAllDirsByFile() && !imreq)  {
          for (CollectAllDirectoryByFile cadEntry : CollectAllDirectories.getInstance().getExclusionDirectories()) {
            // Only entries whose lower-cased component is collected on this node are added.
            if (componentsInThisNode.containsKey(cadEntry.getComponent().toLowerCase())) {
              TFACLogger.collectionlogger.debug("Collecting all files from directory : "+cadEntry.getDirectory()+" with component: "+cadEntry.getComponent());
              addNoExclusionsDirectoryToZip(cadEntry, tags, tfaDir, replacedHostName, tfaZipDirName, dcFilters, localCollection);
            }
          }

        }

        // Add the xml to the zipfile
        File xmlFile = new File(xmlFileName);
        if(xmlFile.exists()) {
          if(Global.maskingOn) {
            // Mask the xml before adding to zip.
            String maskedXML = maskStringsInFile(xmlFileName, tfaZipDirName);
            xmlIn = new FileInputStream(maskedXML);
          } else {
            xmlIn = new FileInputStream(xmlFileName);
          }
          // The inventory is stored at the zip root as "<host>.zip_inventory.xml".
          out.putNextEntry(new ZipEntry(replacedHostName + ".zip_inventory.xml"));
          IOUtils.copy(xmlIn, out);
          out.closeEntry();
          xmlIn.close();
          xmlFile.delete();
        }else {
          TFACLogger.collectionlogger.error("Failed to create " + replacedHostName + ".zip_inventory.xml");
        }

        // A repository closed during the steps above discards the whole collection here.
        if(RepositoryManager.getInstance().isRepositoryOpen()) {

          // Add the directory structure to zip metadata file
          BufferedWriter bw1 = new BufferedWriter(new FileWriter(targetName + ".txt", true));
          bw1.write("\nDirectory Structure in zip file : \n");
          bw1.write(replacedHostName + File.separator + "\n");
          Iterator<String> itr = hierStruct.iterator();
          while(itr.hasNext()) 
            bw1.write(itr.next() + "\n");
          bw1.write("\nTo check full contents of the zip file, Please run \"unzip -l <zipfile>\"\n");
          bw1.close();

          // Add ADR incident files if applicable
          if(componentsInThisNode != null && componentsInThisNode.size() > 0) {
            if (!imreq){
              TFACLogger.collectionlogger.debug("Adding ADR incident files to zip ");
              diaglogs.writeLog("Collecting ADR incident files...", true);
              addAdrIncidentFilesToZip(componentsInThisNode, startDate, endDate, replacedHostName, tfaZipDirName, host);
            }
          }

          // Add dummy file detailing that this is TFA zip to every collection
          TFACLogger.collectionlogger.debug("Adding TFA dummy file to zip : " + targetName);
          String dummyFileName = tempDir + File.separator + "TFA.txt";

          File dummyFile = new File(dummyFileName);
          
          // The TFA.txt marker is added only if no such file already exists in tempDir.
          if(!dummyFile.exists()) {
            try (BufferedWriter dummyFileWriter = new BufferedWriter(new FileWriter(dummyFile));) {
              dummyFileWriter.write("This is a TFA collection.\n");
              dummyFileWriter.close();

              addTFADummyFileToZip(dummyFileName);
              dummyFile.delete();
            } catch (Exception e) {
              TFACLogger.collectionlogger.error("Failed to create File : " + dummyFileName + " : " + e.getMessage());
              e.printStackTrace();
            }
          } else {
            TFACLogger.collectionlogger.info("TFA.txt already exists in " + tempDir);
            diaglogs.writeLog("WARNING : TFA.txt already exists", true);
          }

          // if extraFiles collection is selected, wait for it to complete
          if(extraFiles) {
            TFACLogger.collectionlogger.debug("Checking if extra files is collected or not : " + extraFilesCollected);
            if(!extraFilesCollected) {
              diaglogs.writeLog("Waiting for collection of additional diagnostic information", false);
            }
            // This loop ends only when the extra-files thread sets extraFilesCollected; stopThread
            // is checked only after that.
            while(!extraFilesCollected) { // continue sleeping
              TFACLogger.collectionlogger.debug("Collection of additional diagnostic information is not completed...sleeping for 5 seconds");
              synchronized(this) {
                wait(5000);
              }
            }

            if(stopThread) 
              return "";
            TFACLogger.collectionlogger.debug("Collection of additional diagnostic information is completed...");
            // Archived files collection
            if (!imreq){
              TFACLogger.collectionlogger.debug("Collection of archived files...");
              addArchivedFilesToZip(startDate, endDate, replacedHostName);
              TFACLogger.collectionlogger.debug("Collection of archived files is completed...");
            }

            TFACLogger.collectionlogger.debug("Adding additional diagnostic information to zip...");
            if (!RepositoryManager.getInstance().isRepositoryOpen()) {
              TFACLogger.collectionlogger.error("Could not collect extra files due to insufficient space in repository");
              deleteIncompleteZip(tfaDir, targetName);
              return "Failed Repository is full and closed in node " + myHostName;
            }
            addExtraFilesToZip(tempDir, replacedHostName);
          }
          
          TFACLogger.collectionlogger.error("Populate zip txt metrics has");
          zip_txt_md.put("TRC_TOTAL_FILES", String.valueOf(numTotalFiles));
          zip_txt_md.put("TRC_FILES_TRIMMED", String.valueOf(numTrimmedFiles));
          zip_txt_md.put("TRC_FILES_SIZE", String.valueOf(numberFormat(collectionSize, 0)));
          long stopOverallTime = System.currentTimeMillis() / 1000;
          zip_txt_md.put("COL_TOTAL_TIME", String.valueOf(stopOverallTime - zipStartTime)+"s");
          // The metrics must be in the .txt before it is packaged on the next step.
          writeMDToZipTxt(target);

          // add zip metadata file to zip
          TFACLogger.collectionlogger.debug("Adding zip info file to " + targetName);
          addZipInfoFileToZip(targetName);
          diaglogs.writeLog("Completed Zipping of all files", false);
          // Once the stream is closed here, nothing more can be added to the zip.
          out.close();
          diaglogs.writeLog("Finalizing the Collection Zip File", false);
          diaglogs.writeLog("Finished Finalizing the Collection Zip File", false);

          diaglogs.writeLog("Number of files containing required range : " + numTotalFiles , false);
          diaglogs.writeLog("Total Size of Files containing required range : " + numberFormat(collectionSize, 0), false);
          diaglogs.writeLog("Number of files trimmed : " + numTrimmedFiles, false);

          addZipSize();
          TFACLogger.collectionlogger.debug("Total Size of data prior to zip : " + totalSizeOfFilesBeforeZip);
          TFACLogger.collectionlogger.debug("Zip file size : " + zipFileSize);
          TFACLogger.collectionlogger.debug("Total time taken : " + (System.currentTimeMillis() / 1000 - zipStartTime));

          diaglogs.writeLog("Total Size of data prior to zip : " + numberFormat(totalSizeOfFilesBeforeZip, 0), false);
          diaglogs.writeLog("Saved "+ numberFormat(trimSavings,0) +" by trimming files", false);
          String zipSz = numberFormat(zipFileSize,0);
          diaglogs.writeLog("Zip file size : " + zipSz, false);
          Long totalTime = (System.currentTimeMillis() / 1000 - zipStartTime);
          diaglogs.writeLog("Total time taken : " + (totalTime) + "s" , false);
          diaglogs.writeLog("Completed Local Collection", true);
          // Summary format is "<zip size>!<seconds>s".
          localSummary = zipSz+"!"+totalTime+"s";
          if(fromServer) {
            String msg = zipSz;
            msg = "Zip file size "+msg;
            msg = myHostName+":remotediagmonitor:"+collectionId+":"+msg;
            sendRequestToMaster(msg, host);
            msg = totalTime+"s";
            msg = "Total time taken "+msg;
            msg = myHostName+":remotediagmonitor:"+collectionId+":"+msg;
            sendRequestToMaster(msg, host);
          }
          collEntity.setFilesInRange(numTotalFiles);
          // Sizes are stored in thousands of bytes with integer division, so 2,500,999 bytes is
          // stored as 2500.
          collEntity.setSizeOfFilesInRange(collectionSize/1000);
          collEntity.setNumTrimmedFiles(numTrimmedFiles);
          collEntity.setTrimSavings(trimSavings/1000);
          // Size of everything beyond the in-range files, after trimming; for example 900 before
          // zip, 1000 in range and 300 saved gives 900 - (1000 - 300) = 200.
          long otherFiles = totalSizeOfFilesBeforeZip - (collectionSize - trimSavings);
          collEntity.setSizeOfExtraFiles(otherFiles/1000);
          collEntity.setSizeOfFilesBeforeZip(totalSizeOfFilesBeforeZip/1000);
          collEntity.setZipFileSize(zipFileSize/1000);
          collEntity.setCollectionTime(totalTime);
          collEntity.store();

          try {
            diaglogs.writeLog("Cleaning up temporary files", false);
            // Delete the temporary created files/directories
            TFACLogger.collectionlogger.debug("Deleting temp files and Directory...");
            // A failed temp cleanup still reports SUCCESS, because the zip itself is complete.
            FileUtils.deleteDirectory(tfaDir);
            diaglogs.writeLog("Finished Cleaning up temporary files", false);
            return "SUCCESS";
          } catch (IOException e) {
            // Ignore this exception, if unable to delete temp files 
            TFACLogger.collectionlogger.error("Failure deleting temp directory.");
            return "SUCCESS";
          }
        } else {
          TFACLogger.collectionlogger.error("Cannot complete diagcollection due to insufficient space in repository");
          deleteIncompleteZip(tfaDir, targetName);
          return "Failed Repository is full and closed in node " + myHostName;
        }
      } finally {
        // Close input streams and writers
        if(xmlIn != null)
          xmlIn.close();
        if(in != null)
          in.close();
        if(fw != null)
          fw.close();
        if(fwb != null)
          fwb.close();
      }

    } catch (InterruptedException ie) {
      TFACLogger.collectionlogger.error("Cannot complete diagcollection due to interruption.");
      deleteIncompleteZip(tfaDir, targetName);
      throw ie;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      TFACLogger.collectionlogger.error("Cannot complete diagcollection due to IOException in execution of Thread. " + ioe.getMessage());
      deleteIncompleteZip(tfaDir, targetName);
      return "Failed IOException in Execution";
    } catch (Exception e) {
      e.printStackTrace();
      TFACLogger.collectionlogger.error("Cannot complete diagcollection due to exception in execution of Thread. " + e.getMessage());
      deleteIncompleteZip(tfaDir, targetName);
      return "Failed Exception in Execution";
    }
  }

}
