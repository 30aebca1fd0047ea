/*
 * Lists, logs, registers and stops diagnostic collections whose records are kept in a persistent
 * store. Listing methods walk every stored Collection through a cursor, or fetch one by primary
 * key, and write one '!'-separated line per collection to a PrintWriter; one variant filters by
 * user and age and takes event details from the zip metadata record whose key is tag plus
 * separator plus zip name. A cell collection is registered by reading a properties file from the
 * repository directory, storing a new Collection and deleting the file. Stopping a collection uses
 * shared state keyed by collection id: the thread group from ThreadUtilities, the runnables in
 * Global.collectThreads and the queue in Global.remoteColMessages. It also forwards the stop to
 * other nodes over SSL sockets and deletes the collection's directories.
 */
package oracle.rat.tfa;

import com.sleepycat.persist.EntityCursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.CollectionDA;
import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.nls.Omsg;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.ThreadUtilities;

import org.apache.commons.io.FileUtils;

public class CollectionManager {

  /**
   * Writes one line per stored collection with twelve '!'-separated fields: id, manual or auto
   * type, user, nodes, master host, start, end, tag, zip name, components, zip size and collection
   * time. A thirteenth field holds the events when there are any. Returns "NO COLLECTIONS TO
   * PRINT" when nothing was written. An exception is only logged, so the status stays "SUCCESS" if
   * at least one line was counted before it.
   */
  public static String printCollections(PrintWriter writer) {
      String status="SUCCESS";
	  int collectionCount = 0;
      EntityCursor<Collection> tCursor = null;
      try {
          // The cursor holds database resources until it is closed, which is why it is declared
          // outside the try and closed in the finally block.
          tCursor = DbManager.getInstance().<Collection>getAllEntities(Collection.class).entities();
           for (final Collection collection : tCursor) {
        	   collectionCount++;
        	   String collectionType = "Manual Collection";
	           // The type label is derived only from isManual(): true keeps "Manual Collection"
	           // and false gives "Auto Collection".
	           if(!collection.isManual()) collectionType = "Auto Collection";
	           StringBuilder sb=new StringBuilder();
	           sb.append(collection.getCollectionId()).append("!")
               .append(collectionType).append("!")
               .append(collection.getRequestUser()).append("!")
               .append(collection.getNodeList()).append("!")
               .append(collection.getMasterHost()).append("!")
               .append(collection.getStartTime()).append("!")
               .append(collection.getEndTime()).append("!")
               .append(collection.getTag()).append("!")
               .append(collection.getZipFileName()).append("!")
               .append(collection.getComponentList()).append("!")
               .append(collection.getZipFileSize()).append("!")
               .append(collection.getCollectionTime());
	           // The events field, with its leading separator, is added only for a non-null,
	           // non-empty list, so readers of this output must accept either 12 or 13 fields.
	           if(collection.getEvents() != null && collection.getEvents().size() > 0) {
	        	   sb.append("!").append(collection.getEvents());               
	           }
	           writer.println(sb.toString());
           }
       } catch(Exception ex) {
           TFACLogger.collectionlogger.error("Exception: in print collections");
       } finally {
           if (tCursor != null){
              tCursor.close();
           }
       }
      // A count of zero overrides the status, so an empty store and an empty iteration report the
      // same way.
      if(collectionCount == 0) status = "NO COLLECTIONS TO PRINT";
      return status;
  }

   /**
    * Prints the single collection with this primary key in the same field layout as the listing.
    * An unknown id writes "COLLECTION_ID_NOT_FOUND : " followed by the id instead. Exceptions are
    * logged and printed, and nothing is returned to the caller.
    */
   public static void printCollection(PrintWriter writer, String colID) {
      try {
         Collection collection = null;
         collection = new CollectionDA().pIdx.get(colID);
         if(collection != null) {
           String collectionType = "Manual Collection";
           if (!collection.isManual()) {
             collectionType = "Auto Collection";
           }
           StringBuilder sb = new StringBuilder();
           sb.append(collection.getCollectionId()).append("!")
             .append(collectionType).append("!")
             .append(collection.getRequestUser()).append("!")
             .append(collection.getNodeList()).append("!")
             .append(collection.getMasterHost()).append("!")
             .append(collection.getStartTime()).append("!")
             .append(collection.getEndTime()).append("!")
             .append(collection.getTag()).append("!")
             .append(collection.getZipFileName()).append("!")
             .append(collection.getComponentList()).append("!")
             .append(collection.getZipFileSize()).append("!")
             .append(collection.getCollectionTime());
           if (collection.getEvents() != null && collection.getEvents().size() > 0) {
             sb.append("!").append(collection.getEvents());
           }
           writer.println(sb.toString());
         } else {
           writer.println("COLLECTION_ID_NOT_FOUND : "+colID);
         }
      } catch (Exception e) {
        TFACLogger.collectionlogger.error("Exception in printCollection : "+e.getMessage());
        e.printStackTrace();
      }
   }

   /**
    * Filtered listing. A null user keeps every requester, and any other value is compared
    * case-insensitively with the request user. timeDiff keeps only collections that ended within
    * the given window. Unlike the other listing, the events field is built from the stored zip
    * metadata, not from the collection's own events.
    */
   public static String printCollections(PrintWriter writer, String timeDiff, String user) {
      String status="SUCCESS";
      int collectionCount = 0;
      long timeDiffInSecs = 0;
      EntityCursor<Collection> tCursor = null;
      Integer timeInHours = null;
      Integer timeInDays  = null;
      Integer timeInMinutes = null;
      // The number before the unit suffix becomes seconds: "6h" gives 6*60*60 = 21600, "2d" gives
      // 172800 and "30m" gives 1800. A null value or any other suffix leaves 0, which turns the
      // age filter off. A non-numeric prefix throws NumberFormatException before the try block, so
      // it leaves this method instead of being logged.
      if(null != timeDiff ){
        if(timeDiff.endsWith("h")){
          String inHours = timeDiff.substring(0,timeDiff.indexOf("h"));
          if(inHours != null ){
            timeInHours = new Integer(inHours);
            timeDiffInSecs = (timeInHours * 60 * 60);
            TFACLogger.logger.debug("timeInHours " + timeInHours + " diffInSecs " + timeDiffInSecs);
          }
        }else if(timeDiff.endsWith("d")){
         String inHours = timeDiff.substring(0,timeDiff.indexOf("d"));
         if(inHours != null ){
           timeInDays = new Integer(inHours);
           timeDiffInSecs = (timeInDays * 24 * 60 * 60);
           TFACLogger.logger.debug("timeInDays " + timeInDays + " diffInSecs " + timeDiffInSecs);
         }
       }else if(timeDiff.endsWith("m")){
        String inMinutes = timeDiff.substring(0,timeDiff.indexOf("m"));
        if(inMinutes != null ){
          timeInMinutes = new Integer(inMinutes);
          timeDiffInSecs = (timeInMinutes * 60);
          TFACLogger.logger.debug("timeInMinutes " + timeInMinutes + " diffInSecs " + timeDiffInSecs);
        }
    }

  }
      TFACLogger.logger.debug("Print collections: Time diff in secs - "+timeDiffInSecs);
      try {
        tCursor = DbManager.getInstance().<Collection>getAllEntities(Collection.class).entities();
          for (final Collection collection : tCursor) {
              // The user filter runs before the age check, so collections from other users are
              // skipped without any date work.
              if(user != null){
                 if(!user.equalsIgnoreCase(collection.getRequestUser())){
                    continue;
                 }
              }
                 // The age test runs only for a positive window. It compares now with the end
                 // time, or with the time read from the id when there is no end time.
                 if (timeDiffInSecs > 0) {
                    long enTime = 0;
                    if(collection.getEndTime() != null){
                      enTime = collection.getEndTime().getTime();
                    }else{
                      // A collection with no end time is dated from the first 14 characters of its
                      // id, read as yyyyMMddHHmmss. The id must have at least 14 characters.
                      String collectionIdPrefix = collection.getCollectionId().substring(0,14);
                      SimpleDateFormat colIdFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                      Date endTime = collection.getEndTime();
                      try{
                         endTime = colIdFormat.parse(collectionIdPrefix);
                      }catch(Exception e){
                      }
                      enTime = endTime.getTime();
                    }
                    // Age is now minus the end time in milliseconds, truncated to whole seconds.
                    // For example, a collection that ended 7200500 ms ago has an age of 7200 s, so
                    // a "1h" window (3600) skips it and a "3h" window (10800) keeps it.
                    long diff = Calendar.getInstance().getTimeInMillis()-enTime;
                    long diffInSecs = diff/1000;
                    TFACLogger.collectionlogger.debug("Collections diffrence in Seconds " + String.valueOf(diffInSecs));
                    // The comparison is strict, so a collection whose age equals the window
                    // exactly is still listed.
                    if(diffInSecs > timeDiffInSecs){
                      TFACLogger.collectionlogger.debug("Not including the collection " + collection.getCollectionId());
                      continue;
                    }
                   }
                   collectionCount++;
                   String collectionType = "Manual Collection";
                   if (!collection.isManual()) {
                     collectionType = "Auto Collection";
                   }
                   StringBuilder sb = new StringBuilder();
                   sb.append(collection.getCollectionId()).append("!")
                     .append(collectionType).append("!")
                     .append(collection.getRequestUser()).append("!")
                     .append(collection.getNodeList()).append("!")
                     .append(collection.getMasterHost()).append("!")
                     .append(collection.getStartTime()).append("!")
                     .append(collection.getEndTime()).append("!")
                     .append(collection.getTag()).append("!")
                     .append(collection.getZipFileName()).append("!")
                     .append(collection.getComponentList()).append("!")
                     .append(collection.getZipFileSize()).append("!")
                     .append(collection.getCollectionTime());
                   // Each metadata event becomes searchString~timestamp~fileName#, and a missing
                   // key leaves its slot empty. For example, an event with only searchString X and
                   // fileName f yields "X~~f#".
                   String type = "";
                   if (collection.getEvents() != null && collection.getEvents().size() > 0) {
                       // The lookup key is the tag, the platform separator and the zip file name,
                       // the same key that getEventfromNode builds.
                       ZipEntity metadata = getZipInfo(collection.getTag()+File.separator+collection.getZipFileName());
                       TFACLogger.collectionlogger.debug("zip name "+collection.getZipFileName());
                       List<Map> metaData=null;
                       if(null != metadata) {
                         metaData=metadata.getEvents();
                       }
                       if(null != metaData){
                       TFACLogger.collectionlogger.debug("metadata : " + metaData);
                       for (Map event : metaData) {
                           if (event.containsKey("searchString")) {
                             type += event.get("searchString").toString();
                           }
                           type += "~";
                           if (event.containsKey("timestamp")) {
                             type += event.get("timestamp").toString();
                           }
                           type += "~";
                           if (event.containsKey("fileName")) {
                             type += event.get("fileName").toString();
                           }
                           type += "#";
                         }
                         }else{
                           TFACLogger.collectionlogger.debug("metadata is null");
                       }
                       // The field is appended whenever the collection has events, so a collection
                       // with no metadata record still gets a trailing "!" with empty text.
                       sb.append("!").append(type);
                   }
                   writer.println(sb.toString());
          }
      } catch(Exception ex) {
          TFACLogger.collectionlogger.error("Exception: in print collections"+ex.toString());
          // FAILED can still be replaced below: if nothing was counted before the exception, the
          // method returns "NO COLLECTIONS TO PRINT".
          status = "FAILED";
      } finally {
          if (tCursor != null){
             tCursor.close();
          }
      }
      if(collectionCount == 0) status = "NO COLLECTIONS TO PRINT";
      return status;
  }


  /**
   * Writes every field of each stored collection to the collection log at info level, with a line
   * of hashes before each record. It writes nothing to a client and returns nothing. An exception
   * stops the dump and is only logged.
   */
  public static void printCollections() {


      EntityCursor<Collection> pCursor = null;
      try {
          pCursor = DbManager.getInstance().<Collection>getAllEntities(Collection.class).entities();
          // The explicit iterator walks the same cursor that the finally block closes, so an early
          // exception still releases it.
          Iterator<Collection> pItr = pCursor.iterator();
          while(pItr.hasNext()) {
          Collection collection = pItr.next();
          TFACLogger.collectionlogger.info("######################################");
          TFACLogger.collectionlogger.info("CollectionId: "+collection.getCollectionId());
          TFACLogger.collectionlogger.info("TFAVersion: "+collection.getTFAVersion());
          TFACLogger.collectionlogger.info("TFABuildId: "+collection.getTFABuildId());
          TFACLogger.collectionlogger.info("Manual Collection: "+collection.isManual());
          TFACLogger.collectionlogger.info("RequestUser: "+collection.getRequestUser());
          TFACLogger.collectionlogger.info("MasterHost: "+collection.getMasterHost());
          TFACLogger.collectionlogger.info("NodeList: "+collection.getNodeList());
	  TFACLogger.collectionlogger.info("Collection Name: "+collection.getTag());
	  TFACLogger.collectionlogger.info("Temp Dir: "+collection.getTempFile());
	  TFACLogger.collectionlogger.info("ZipFileName: "+collection.getZipFileName());
	  TFACLogger.collectionlogger.info("DiagcollectLog: "+collection.getDiagcollectLog());
	  TFACLogger.collectionlogger.info("ComponentList: "+collection.getComponentList());
	  TFACLogger.collectionlogger.info("StartTime: "+collection.getStartTime());
	  TFACLogger.collectionlogger.info("EndTime: "+collection.getEndTime());
	  TFACLogger.collectionlogger.info("FilesInRange: "+collection.getFilesInRange());
	  TFACLogger.collectionlogger.info("SizeOfFilesInRange: "+collection.getSizeOfFilesInRange());
	  TFACLogger.collectionlogger.info("SizeOfExtraFiles: "+collection.getSizeOfExtraFiles());
	  TFACLogger.collectionlogger.info("SizeOfFilesBeforeZip: "+collection.getSizeOfFilesBeforeZip());
	  TFACLogger.collectionlogger.info("ZipFileSize: "+collection.getZipFileSize());
	  TFACLogger.collectionlogger.info("NumTrimmedFiles: "+collection.getNumTrimmedFiles());
	  TFACLogger.collectionlogger.info("TrimSavings: "+collection.getTrimSavings());
	  TFACLogger.collectionlogger.info("CollectionTime: "+collection.getCollectionTime());
	  TFACLogger.collectionlogger.info("Collection Score: "+collection.getScore());
	  }

      } catch(Exception ex) {
          TFACLogger.collectionlogger.error("Exception: in print collections");

      } finally {
          if (pCursor != null){
              pCursor.close();
          }
      }
  }

  /**
   * Registers a collection described by a properties file that sits relative to the repository
   * directory, then deletes that file. Returns true only when the new record was stored. The
   * writer argument is not used here.
   */
  public static boolean updateCellCollection(String cellFile, PrintWriter writer){
      boolean success = false;
      File propFile = new File(RepositoryManager.getInstance().getDirectory() +File.separator+cellFile.trim());
      TFACLogger.collectionlogger.debug("Cell Collection File : "+ propFile.getAbsolutePath());
      // The canonical-path check rejects a name such as "../x.properties" that resolves outside
      // the repository. In that case the method returns false early, and that file is not deleted.
      if(!isInsideDirectory(new File(RepositoryManager.getInstance().getDirectory() +File.separator), propFile)){
         TFACLogger.collectionlogger.warn("Cell Collection File is not in repository directory : "+propFile.getAbsolutePath());
         return success;
      }
      if(propFile.exists()){
         try {
             Properties cellProperties = new Properties();
             try (FileInputStream fis = new FileInputStream(propFile)) {
                 cellProperties.load(fis);
             }

             cellProperties.forEach((k,v) -> TFACLogger.collectionlogger.debug("Property "+k+" : "+v) );
             // ID, TAG and LOG default to marker strings, so a file without them still produces a
             // record keyed "NO_ID".
             String collectionId = cellProperties.getProperty("ID", "NO_ID");
             String tag = cellProperties.getProperty("TAG", "NO_TAG");
             String log = cellProperties.getProperty("LOG", "NO_LOG");
             TFACLogger.collectionlogger.debug("ID  : "+collectionId);
             TFACLogger.collectionlogger.debug("Tag : "+tag);
             TFACLogger.collectionlogger.debug("Log : "+log);
             // START_TIME and END_TIME are epoch milliseconds and default to 0. collTime is their
             // difference, for example 5000 - 2000 = 3000. A non-numeric value throws into the
             // outer catch, and the finally block still deletes the file.
             long stTime = Long.parseLong(cellProperties.getProperty("START_TIME","0"));
             long enTime = Long.parseLong(cellProperties.getProperty("END_TIME","0"));
             long collTime = enTime - stTime;
             TFACLogger.collectionlogger.debug("Start Time : "+(new Date(stTime)).toString());
             TFACLogger.collectionlogger.debug("End Time : "+(new Date(enTime)).toString());
             TFACLogger.collectionlogger.debug("Collection Time : "+collTime);

             // COLL_FROM uses the pattern MMM/dd/yyyy HH:mm:ss. If it is absent or fails to parse,
             // the error is printed and the start falls back to START_TIME.
             Date collectionFrom = null;
             try{
                 if(cellProperties.containsKey("COLL_FROM")){
                    collectionFrom = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").parse(cellProperties.getProperty("COLL_FROM"));
                 }
             }catch(Exception e){
                e.printStackTrace();
             }
             if(collectionFrom == null){ collectionFrom = new Date(stTime);}
             // COLL_DURATION is in hours and defaults to 4. A positive value ends the window that
             // many hours after the start, so a 10:00 start with 4 ends at 14:00. Zero or a
             // negative value ends it at the current time, and a non-numeric value throws into the
             // outer catch.
             int durationInHrs = Integer.parseInt(cellProperties.getProperty("COLL_DURATION", "4"));
             Date collectionEnd = null;
             if (durationInHrs > 0) {
                 Calendar endTime = Calendar.getInstance();
                 endTime.setTime(collectionFrom);
                 endTime.add(Calendar.HOUR_OF_DAY, durationInHrs);
                 collectionEnd = endTime.getTime();
             } else {
                 collectionEnd = new Date();
             }
             TFACLogger.collectionlogger.debug("Collection Start Date : "+collectionFrom.toString());
             TFACLogger.collectionlogger.debug("Collection End Date : "+collectionEnd.toString());

             String list = cellProperties.getProperty("CELL_LIST");
             Set<String> nodeList = null;
             if(list != null){
                // CELL_LIST is split on commas into a set, so "a,b,a" becomes {a, b}. A value with
                // no comma becomes a one-element set. Items are not trimmed, and a missing key
                // leaves the set null.
                if(list.indexOf(",") > 0){
                 nodeList = new HashSet<String>(Arrays.asList(list.split(",")));
                } else {
                  nodeList = new HashSet<String>();
                  nodeList.add(list);
                }
             }
             TFACLogger.collectionlogger.debug("Cell List : "+nodeList);

             String compList = cellProperties.getProperty("COMP_LIST");
             Set<String> componentList = null;
             if(compList != null){
                if(compList.indexOf(",") > 0){
                 componentList = new HashSet<String>(Arrays.asList(compList.split(",")));
                } else {
                  componentList = new HashSet<String>();
                  componentList.add(compList);
                }
             }
             TFACLogger.collectionlogger.debug("Component List : "+componentList);

             long zipSize = 0L;
             String zipName = "cell_collection.zip";
             // The zip name and size come from the first file in the TAG directory whose name ends
             // in "tar.bz2". listFiles gives no order, so with several matches any one of them may
             // be picked. With no match the defaults stay: "cell_collection.zip" and size 0.
             File tagDir = new File(RepositoryManager.getInstance().getDirectory() +File.separator+tag);
             try{
                 if(tagDir.exists()){
                     File[] zipFile = tagDir.listFiles(file -> file.getName().endsWith("tar.bz2"));
                     if(zipFile.length>0){
                        zipName = zipFile[0].getName();
                        zipSize = zipFile[0].length();
                     }
                 }
             }catch(Exception e){
                e.printStackTrace();
             }
             TFACLogger.collectionlogger.debug("Zip Name : "+zipName);

             // The local host name fills two constructor arguments. The requester is set to
             // "root", and the start and end given to the constructor are replaced by the
             // COLL_FROM window before store() persists the record.
             Host host = new Host();
             String me = host.getHostname().trim();
             Collection newCol = new Collection(collectionId,new Date(stTime), me, me, tag, zipName, log, oracle.rat.tfa.util.Properties.tfaVersion, oracle.rat.tfa.util.Properties.getTFABuildID(),true );
             newCol.setNodeList(nodeList);
             newCol.setComponentList(componentList);
             newCol.setRequestUser("root");
             newCol.setStartTime(collectionFrom);
             newCol.setEndTime(collectionEnd);
             newCol.setCollectionTime(collTime);
             newCol.setZipFileSize(zipSize);
             newCol.store();
             // Flipping the flag makes it true, and this point is reached only if store() returned
             // without throwing.
             success = !success;
         } catch(Exception e){
            e.printStackTrace();
         } finally {
             // The properties file is deleted whether registration succeeded or failed, so a
             // rejected file cannot be retried.
             if(propFile.exists()){
                 propFile.delete();
             }
         }
        }else{
          TFACLogger.collectionlogger.warn("Cell Collection File not found : "+propFile.getAbsolutePath());
        }
      return success;
  }


    /**
     * Stops the threads of a collection's thread group and clears its thread registry entry. When
     * local is true, it sends a stop request to every other node in the collection's node list. It
     * then sleeps 10 seconds, deletes the tag and temp directories and drops any remote status
     * queue. Returns "SUCCESS" if at least one thread was stopped or interrupted, and "FAILED"
     * otherwise or when no thread group exists.
     */
    public static String stopCollection(String collectionId, PrintWriter writer,boolean local){
        String status = "FAILED";
        final Omsg msg = new Omsg("en-US", "en", "UTF-8", "US");
        try {
           ThreadGroup tGroup = ThreadUtilities.getThreadGroup(collectionId);
           if(tGroup != null){
              TFACLogger.collectionlogger.debug("ThreadGroup:"+tGroup.getName());

              // activeCount is only an estimate, so enumerate may fill fewer slots than allocated.
              // The null slots left over are skipped in the loop.
              int actCount = tGroup.activeCount();
              TFACLogger.collectionlogger.debug("ThreadGroup activeCount"+actCount);

              Thread[] tarr = new Thread[actCount];
              tGroup.enumerate(tarr);

              for(Thread t : tarr){
                 if(t == null) continue;
            	 TFACLogger.collectionlogger.debug("Active:"+t.getName());
            	 // Global.collectThreads maps each collection id to its runnables by role. This
            	 // code reads the "Collection" and "RemoteMonitor" entries.
            	 Map<String, Runnable> currentThreads = (Map) Global.collectThreads.get(collectionId);
            	 TFACLogger.collectionlogger.debug("Active Threads with current collection:" + currentThreads);
            	 // Threads named Collection* or Identifyfiles* both stop the one DiagCollection
            	 // registered under "Collection", so stopThread may be called more than once for
            	 // it.
            	 if(currentThreads != null && (t.getName().startsWith("Collection") || t.getName().startsWith("Identifyfiles"))){
                    DiagCollection cThread = (DiagCollection)currentThreads.get("Collection");
                    cThread.stopThread();
                    status= "SUCCESS";
            	 } else if(currentThreads != null && (t.getName().startsWith("RemoteMonitor"))) {
            		 RemoteCollectionMonitor rmThread = (RemoteCollectionMonitor)currentThreads.get("RemoteMonitor");
            		 rmThread.stopThread();
                     status= "SUCCESS";
            	 } else if(t.getName().startsWith("Inventory") || t.getName().startsWith("RediscoveryThread") ){
            		 TFACLogger.collectionlogger.info("Not Interrupting:"+t.getName());
            	 } else {
                   t.interrupt();
                   status="SUCCESS";
            	 }
              }
              TFACLogger.collectionlogger.debug("Removing threads with Collection ID " + collectionId);
              // The registry entry is removed after the loop whatever happened to each thread, so
              // later lookups for this id find nothing.
              Global.collectThreads.remove(collectionId);
             // TFA12910 is written only when a thread group existed but nothing was stopped. A
             // missing group writes TFA10362 instead.
             if(status.equals("FAILED")) msg.write(writer, "TFA12910",collectionId);
           } else {
             msg.write(writer, "TFA10362",collectionId);
           }
           String tagFileName = null;
           String tempFileName =null;
           // The directories and node list come from the stored record. Without a record the
           // remote step is skipped, and both paths stay null, so nothing is deleted.
           Collection collection = new CollectionDA().pIdx.get(collectionId);
           if(collection != null){
             tagFileName = collection.getTag();
             tempFileName = collection.getTempFile();
             if(local){
              Set<String> nodeList = collection.getNodeList();
              if(nodeList != null){
               Iterator<String> itr = nodeList.iterator();
               Host host = new Host();
               String me = host.getHostname().trim();
               while(itr.hasNext()){
                String ecName = itr.next();
                // The node matching the local host name is skipped. Every other node is sent
                // "<localhost>:stopcollection:<id>" over a secure socket on the global port.
                if(!ecName.equals(me)){
                 TFACLogger.collectionlogger.debug("Making Socket connection to :"+ecName);
                 // try-with-resources closes the socket on every path. A null connection, an
                 // unknown host or an I/O error each write TFA10742 for that node, and the loop
                 // moves on to the next one.
                 try (SSLSocket sslSocketWriteToOut = SocketManager.getSecureSocketConnection(ecName.trim(),Global.getSocketPort(),oracle.rat.tfa.util.Properties.trustStore,oracle.rat.tfa.util.Properties.trustStorePassword)) {
                   if(sslSocketWriteToOut == null){
                       TFACLogger.collectionlogger.error("CollectionManger: Unable to connect to " + ecName + " to stop collection: " + collectionId);
                       msg.write(writer, "TFA10742", ecName, collectionId);
                   }else{
                     String message = me + ":stopcollection:" + collectionId;
                     TFACLogger.collectionlogger.debug("Remote Request: "+message);
                     // Closing this writer also closes the socket's output stream and so the
                     // socket. The isClosed check below therefore usually finds it already closed.
                     try (PrintWriter clientSender = new PrintWriter(sslSocketWriteToOut.getOutputStream(), true)) {
                         msg.write(writer, "TFA10740", ecName, collectionId);
                         clientSender.println(message);
                     } catch (IOException ex) {
                         TFACLogger.logger.error("IOException while writing to Socket Streams : "+ex.getMessage(),ex);
                     }
                     if(!sslSocketWriteToOut.isClosed()){
                      sslSocketWriteToOut.close();
                     }
                   }
                  }catch (UnknownHostException uke) {
                    TFACLogger.collectionlogger.error("UnknownHostException in sending diagcollect to remote host "+ecName);
                    msg.write(writer, "TFA10742", ecName, collectionId);
                  } catch (IOException ioe) {
                    TFACLogger.collectionlogger.error("IOException in sending diagcollect to remote host  "+ecName);
                    msg.write(writer, "TFA10742", ecName, collectionId);
                  }
                }
               }
             }
            }
           }
           // The 10-second sleep runs on every path that gets this far, even when no thread group
           // existed, so every call blocks the caller for at least that long.
           Thread.sleep(10000L);
           try {
        	   // Each directory is deleted recursively only if it exists. Any failure writes
        	   // TFA10352 and is logged, and the queue cleanup below still runs.
        	   if(tagFileName != null && new File(tagFileName).exists()) {
        		   FileUtils.deleteDirectory(new File(tagFileName));
        	   }
        	   if(tempFileName != null && new File(tempFileName).exists()) {
        	 	   FileUtils.deleteDirectory(new File(tempFileName));
        	   }
           } catch(Exception ex) {
        	   msg.write(writer, "TFA10352",collectionId);
        	   TFACLogger.collectionlogger.error("Could not delete the collection directory for CollectionId: " + collectionId);
           }
           if(Global.remoteColMessages.containsKey(collectionId)) {
        	   TFACLogger.collectionlogger.debug("stopCollection: Removing remote collection status queue");
        	   Global.remoteColMessages.remove(collectionId);
           }
        } catch (Exception e) {
           TFACLogger.collectionlogger.error("CollectionManager: Exception in stop Collection for collectionId: " + collectionId + " : " + e.getMessage());
        }
        return status;
    }

    /**
     * Reports a collection as running when its thread group exists and the estimated active thread
     * count is above zero. A missing group means not running.
     */
    public static boolean isCollectionRunning(String colID){

      ThreadGroup tGroup = ThreadUtilities.getThreadGroup(colID);
      if(tGroup != null){
        TFACLogger.collectionlogger.debug("ThreadGroup:"+tGroup.getName());
        int actCount = tGroup.activeCount();
        TFACLogger.collectionlogger.debug("ThreadGroup activeCount"+actCount);
        if(actCount > 0){
          return true;
        }
      }
      return false;
    }

    /**
     * Reads the record by primary key and returns null when the id is unknown.
     */
    public static Collection getCollection(String colID){
        return new CollectionDA().pIdx.get(colID);
    }

    // get events from zip metadata
    public static String getEventfromNode(String cid){
        List<Map> metaData = null;
        String type="";
        if(null != cid) {
            TFACLogger.logger.debug("CollectionID: "+cid.trim());
            Collection cl=getCollection(cid);
            //tag should contain the path of the zip
            if(null != cl){
            TFACLogger.logger.debug("Tag and file name : "+cl.getTag()+File.separator+cl.getZipFileName());
            if(null != cl.getTag() && null != cl.getZipFileName()){
            ZipEntity zipInfo = getZipInfo(cl.getTag()+File.separator+cl.getZipFileName());
            if(null != zipInfo){
                metaData=zipInfo.getEvents();
            }
            }
            }
        }
        if(null != metaData) {
           for (Map event : metaData) {
                    //Strings can be null
                   type+=event.get("searchString")+"!"+event.get("timestamp")+"!"+event.get("fileName")+"!"+event.get("str")+"#";
            }
        }
        return type;
    }

     /**
      * The key is trimmed before lookup. The result is null when no metadata record exists for
      * that tag-and-zip-name key.
      */
     public static ZipEntity getZipInfo(String zipFileName){//get zipInfo for given zipFileName
        return new ZipEntityDA().pIdx.get(zipFileName.trim());
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. A trailing separator
     * is added so that base "/repo" does not match "/repository2/f". An IOException while
     * resolving the paths counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
