/*
 * Watches a fixed cstate directory for newly created files and indexes recent failed transactions
 * from the ones named *.fail.xml. execute blocks for as long as the directory stays watchable and
 * hands each qualifying new file to processCstateFile. processCstateFile parses the file's txn
 * elements and keeps those under twenty minutes old whose status is neither Success nor Starting.
 * It then indexes them in one batch keyed on timestamp. Files already present when watching starts
 * are never read, and the running flag stays set until the watch loop ends.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/* 
 * 
 * Watches /var/opt/oracle/cstate/ for new .fail.xml files and indexes
 * the failed cstate records they contain.
 * 
 */

public class Cstate extends TFAQueryLucene implements TFAHandler {
  
  public static void execute(String resource) {
    
    TFACLogger.handlerlogger.debug("Starting execution of Cstate Handler");
    
    // Start function of an handler execution
    Global.dbUtlHandlerHash.put(resource, "running");
    
    //  Reading Cstate file
    String cstateSource = File.separator + "var" + File.separator + "opt" + File.separator + "oracle" + File.separator + "cstate";
    Path cstatePath = Paths.get(cstateSource);
    File cstate = new File(cstateSource);
    
    /* 
         If  directory doesn't exist then mark the handler as not required.  
       */
    if (!cstate.exists()) {
      // A missing directory ends the run with the "not required" status instead of clearing the
      // flag.
      Global.dbUtlHandlerHash.put(resource, "not required");
      TFACLogger.handlerlogger.debug("Exiting execution of Cstate Handler, cstate directory doesn't exist");
      return;
    }
    
    // TFA cstate watcher started
    WatchService watchService=null;
    
    try {
      TFACLogger.handlerlogger.debug("Starting WatchService for: "+cstate.getAbsolutePath());
      
      watchService=FileSystems.getDefault().newWatchService();
      // Only creation events are registered, so a file that is rewritten or appended later is not
      // read again.
      cstatePath.register(watchService, new WatchEvent.Kind[] { StandardWatchEventKinds.ENTRY_CREATE });
      
      WatchKey key;
      boolean valid = true;
      
      do {
        // take blocks until an event is queued, so this call holds the handler thread while
        // nothing new appears.
        key = watchService.take();
        
        // Loop to pick up watch keys
        for ( WatchEvent<?> event : key.pollEvents() ) {
          
          // An overflow means events were dropped, and the files behind them are not picked up.
          if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
            TFACLogger.handlerlogger.info("CSTATE WatchService got overflow, we might be missing some files");
            continue;
          }
          
          Path newFile = (Path) event.context();
          
          // The event context is a name relative to the watched directory, so it is joined to the
          // directory path; the exists check skips files removed before this point.
          File fp = new File(cstateSource + File.separator + newFile.toString());
          
          if (fp.exists() && fp.getAbsolutePath().endsWith(".fail.xml")) {
            TFACLogger.handlerlogger.debug("About to process file: "+fp.getAbsolutePath());
            
            processCstateFile(resource, fp);
          }        
        }
        // reset returns false once the key is no longer valid, for example when the directory is
        // deleted, which ends the loop. Without the reset, no further events would be delivered
        // for this key.
        valid = key.reset();    
      } while (valid);        
    
    } catch (IOException|InterruptedException e) {
      TFACLogger.handlerlogger.error("Exiting Cstate handler due to : "+e.getMessage());
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      String sStackTrace = sw.toString(); // stack trace as a string
      TFACLogger.handlerlogger.debug("Exception: "+sStackTrace);
    } finally {
      try {
        // Closing in finally releases the watch service on both normal and error exits; errors
        // from close are ignored.
        if (watchService!=null) watchService.close();     
      } catch (Exception e){}
    }
        
    TFACLogger.handlerlogger.debug("Finishing execution of Cstate Handler");
    
    // End function of an handler execution
    Global.dbUtlHandlerHash.put(resource, "");
  }
  
  
  /*
   * Read and process cstate xml file
   */
  private static void processCstateFile(String resource, File f) {
    
    // Records are gathered first and indexed together after the loop. A parse error or bad ts
    // attribute in any txn element sends control to the catch, and nothing from that file is
    // indexed.
    List cstateMessages=new ArrayList(); // Cstate messages
    
    try {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      
      // Disallow DOCTYPE declarations to prevent external entities and entity expansion
      String FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
      dbFactory.setFeature(FEATURE, true);
      
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(f);            
      doc.getDocumentElement().normalize();           
      NodeList nodeList = doc.getElementsByTagName("txn");
      // Every record from one file shares this collection timestamp, while the transaction's own
      // time is kept in ts.
      String timestamp = dateFormat.get().format(new Date());
      
      // Timestamp equivalent to seconds since epoch
      Long tsSecsEpoch = (new Date()).getTime()/1000;      
      // ts is compared as seconds since epoch: with now at 1,000,000 the cutoff is 998,800, so a
      // ts of 998,800 is dropped and 998,801 is kept.
      final int TWENTY_MIN = 20*60;
      final long TWENTY_MIN_OLD_TS = tsSecsEpoch-TWENTY_MIN;
       
      TFACLogger.handlerlogger.debug("Timestamp - secs now since Epoch "+tsSecsEpoch);
      
      // Loop through the cstate records in xml
      for (int i=0; i<nodeList.getLength(); i++) {
        
        Node node = nodeList.item(i); 

        if (node.getNodeType() == Node.ELEMENT_NODE) {
          
          Element element = (Element) node;
          
          // getAttribute returns an empty string for an absent attribute, so missing fields are
          // stored as empty and a missing status excludes the record. An absent ts makes
          // Long.valueOf throw.
          String id      = element.getAttribute("id");
          String msg     = element.getAttribute("msg");
          String object  = element.getAttribute("object");
          long   ts      = Long.valueOf(element.getAttribute("ts"));
          String status  = element.getAttribute("status");
          String err     = element.getAttribute("err");
          String output  = element.getAttribute("outputfile");
          String errmsg  = element.getAttribute("errmsg");
          String patchnum = element.getAttribute("patchnum");
          String patch_homes = element.getAttribute("patch_homes");
          String action = element.getAttribute("action");
          String operation = element.getAttribute("operation");
          String logfile = element.getAttribute("logfile");
          String module = element.getAttribute("module");
                    
          // Add cstate messages which are not older than 20 minutes only
          if (ts>TWENTY_MIN_OLD_TS) {
            
            // Index only records with a status that is neither Success nor Starting
            if (status!=null && status.length()>0 && !status.contains("Success") && !status.contains("Starting")) {
              
              TFACLogger.handlerlogger.debug("Adding cstate record with ID "+id+"TS:"+ts);
              
              HashMap cstate=new HashMap();
              // data_type is the handler's resource name, so these records are filed under that
              // resource.
              cstate.put("data_type", resource);
              cstate.put("timestamp", timestamp);
              cstate.put("hostname", Global.myhostname);
              cstate.put("id", id);
              cstate.put("msg", msg);
              cstate.put("object", object);
              cstate.put("ts", String.valueOf(ts));
              cstate.put("status", status);
              cstate.put("err", err);
              cstate.put("outputfile", output);
              cstate.put("errmsg", errmsg);
              cstate.put("patchnum", patchnum);
              cstate.put("patch_homes", patch_homes);
              cstate.put("action", action);
              cstate.put("operation", operation);
              cstate.put("logfile", logfile);
              cstate.put("module", module);

              String key = (String) cstate.get("id") + "_INT_" + (String) cstate.get("object");              
              
              cstateMessages.add(cstate);
            }
            else
            TFACLogger.handlerlogger.debug("Not Adding cstate record with ID "+id+"TS:"+ts);
          }
          else
          TFACLogger.handlerlogger.debug("Not Adding cstate record with ID "+id+"TS:"+ts);
        }
      }

      // Attempt indexing if list of cstate messages is greater than 0
      if (cstateMessages.size()>0) {
        List key = new ArrayList();
        key.add("timestamp");
        TFAHandler.indexUniqueData(cstateMessages, key, false);
      }
      else
        TFACLogger.handlerlogger.debug("Not Adding cstate To Global Telemetry Cache as records empty");
      
      
    } catch (Exception e) {
      TFACLogger.handlerlogger.error("Exception : "+e.getMessage() +" when reading cstate.xml.");
    }
  }
  
}
