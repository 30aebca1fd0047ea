/*
 * Static helpers shared by handlers: a per-thread timestamp format, the data type names of several
 * handlers, and wrappers that hand records to TelemetryHandler's in-memory store or to
 * TFADbUtlHelper for indexing. indexInMem stores a map only when its data type is not marked
 * "consuming", moving the status through "setting" to "populated". The last-run helpers write
 * start or end times under one key per host and handler, and the reader falls back to times one
 * year back when nothing is stored.
 */
package oracle.rat.tfa.handlers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.TFACLogger;

public interface TFAHandler {
  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own; the pattern gives 17 digits
   * whose string order matches time order.
   */
  public static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() 
  {
    @Override 
    protected SimpleDateFormat initialValue() 
    { 
        return new SimpleDateFormat("yyyyMMddHHmmssSSS");  
    }
  };
  /**
   * Element 1 of the stack is the frame running this interface's static initializer, so the value
   * is this interface's own class name; indexInMem's parameter of the same name hides it.
   */
  static final String className = Thread.currentThread().getStackTrace()[1].getClassName();
  
  // Handler types and their data type names
  public enum Handler {
    
    DB_BACKUP("db_backup"),
    DB_RECOVERY_AREA("db_recovery_area"),
    PDB("pdb"),
    DB_TABLESPACE("db_tablespace"),
    TFA_HEALTH("tfa_health"),
    CSTATE("cstate"),
    DB_DATAGUARD("db_dataguard"),
    PDB_BACKUP("pdb_backup");    
    
    private String name;
    
    Handler(String value)
    {
      name = value;
    }
    
    public String type()
    {
      return name;
    }
 
  }
  
  /**
   * Empty; static interface methods are not inherited, so SrvmHelper.execute is a separate method.
   */
  public static void execute(String state) {
    
  }
  
  /**
   * Makes up to three attempts 100 ms apart, stopping at the first where the status is not
   * "consuming"; for example consuming, consuming, free stores the map on the third attempt, and
   * three consuming readings store nothing.
   */
  public static void indexInMem(String className, String dataType, HashMap dataTypeHash) {
    int retried = 0;
    int retryCount = 3;
    
    for (int attempt = 0; attempt < retryCount && retried == 0; attempt++) {
      TFACLogger.handlerlogger.debug(className + " setting multiListHash, key : " + dataType + 
          ".TelemetryHandler.getResourceStatusHash(() : " + TelemetryHandler.getResourceStatusHash(dataType));
      if(!TelemetryHandler.getResourceStatusHash(dataType).equalsIgnoreCase("consuming")) {
        TelemetryHandler.setResourceStatusHash(dataType, "setting");
        TelemetryHandler.setCrsResHash(dataType, dataTypeHash);
        TFACLogger.handlerlogger.debug(className + " CrsResource for data_type " + dataType + ". " + dataType + " size = " + dataTypeHash.size());
        TelemetryHandler.setResourceStatusHash(dataType, "populated");
        TFACLogger.handlerlogger.debug(className + " CrsResource " + dataType + " populated.");
        retried = 1;
      }else {
        try {
          // An interrupt is passed back to the caller and no further attempt is made.
          Thread.sleep(100);
        } catch (InterruptedException ie) {            
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }
  
  public static void indexData(List<HashMap<String, String>> dataList) {
    TFADbUtlHelper.indexRecords(dataList);
  }
  
  public static void indexUniqueData(List dataList, List<String> uniqueFields, boolean remove) {
    TFADbUtlHelper.indexUniqueData(dataList, uniqueFields, remove);
  }
  
  /**
   * Set last healthy run for the given handler in the in-memory telemetry store
   * @param handler
   * @param success
   */
  public static void setHandlerLastHealthyRun(String handler, boolean success) {
    // A failed run records nothing.
    if (success) {
      String endTime = dateFormat.get().format(new Date());
      String hostname = new Host().getHostname().trim();
      
      HashMap lastRunMap = new HashMap();
      lastRunMap.put("data_type", "last_" + Handler.TFA_HEALTH.type());
      lastRunMap.put("handler", handler);
      lastRunMap.put("starttime", endTime);
      lastRunMap.put("hostname", hostname);
      
      // The key joins hostname, handler and data type, so host "node1" and handler "pdb" give
      // "node1pdblast_tfa_health", the same key setHandlerEndTime and the reader use.
      TelemetryHandler.upsertInMem("last_" + Handler.TFA_HEALTH.type(), (String)lastRunMap.get("hostname") + (String)lastRunMap.get("handler") + (String)lastRunMap.get("data_type"), lastRunMap);
    }
  }
  
  /**
   * Unlike the method above, writes regardless of outcome, and stores the time under "endtime"
   * instead of "starttime".
   */
  public static void setHandlerEndTime(String handler) {
    String endTime = dateFormat.get().format(new Date());
    String hostname = new Host().getHostname().trim();
    
    HashMap lastRunMap = new HashMap();
    lastRunMap.put("data_type", "last_" + Handler.TFA_HEALTH.type());
    lastRunMap.put("handler", handler);
    lastRunMap.put("endtime", endTime);
    lastRunMap.put("hostname", hostname);
    
    TelemetryHandler.upsertInMem("last_" + Handler.TFA_HEALTH.type(), (String)lastRunMap.get("hostname") + (String)lastRunMap.get("handler") + (String)lastRunMap.get("data_type"), lastRunMap);
  }
  
  public static HashMap<String, String> getHandlerLastHealthyRun(String handler) {
    String hostname = new Host().getHostname().trim();
    HashMap<String, String> lastRunMap = null;
    Calendar c = Calendar.getInstance();
    c.setTime(new Date());
    // Both defaults are the same moment one year before now, in the same pattern as stored times.
    c.add(Calendar.YEAR, -1);
    String initTime = dateFormat.get().format(c.getTime());
    lastRunMap = TelemetryHandler.getInMem("last_" + Handler.TFA_HEALTH.type(), hostname + handler + "last_" + Handler.TFA_HEALTH.type());
    // A missing or empty stored map both get the defaults, so callers always receive starttime and
    // endtime.
    if(lastRunMap == null || lastRunMap.isEmpty()) {
      lastRunMap = new HashMap<String, String>();
      lastRunMap.put("starttime", initTime);                 
      lastRunMap.put("endtime", initTime);
    }
    
    return lastRunMap;
  }
  
} // TFAHandler
