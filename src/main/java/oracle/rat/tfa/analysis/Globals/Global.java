/*
 * Holds process-wide state as static fields: trace levels and masks, on/off and running flags for
 * background threads, handles to those threads, purge, disk and resource thresholds, and the many
 * maps shared by the scanning, indexing and DbUtl code. Most members are plain getters and
 * setters; some are synchronized on the class monitor, and the CRS handler set has its own lock.
 * The main logic is the critical-event path. addToCriticalEvents drops stale or already processed
 * events and queues the rest for a TrimZipHandler thread it starts on demand. For clusterwide
 * events it asks the master node over an SSL socket for a merged collection id, then files the
 * event under that id in localEventsForMC. Static initializers fill lookup tables at class load:
 * the debug mask bits, the score parent chain, the percent warning steps and the threshold
 * counters. The host name is resolved at the same time.
 */
package oracle.rat.tfa.analysis.Globals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.AddNodesThread;
import oracle.rat.tfa.DiskUsageMonitor;
import oracle.rat.tfa.ManageLogsAutoPurge;
import oracle.rat.tfa.PeriodicChecker;
import oracle.rat.tfa.RepositoryChecker;
import oracle.rat.tfa.SecureTFA;
import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.TFADbUtlPurgeThread;
import oracle.rat.tfa.TFADbUtlResourceList;
import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.TFADbUtlScoreThread;
import oracle.rat.tfa.TFADbUtlThread;
import oracle.rat.tfa.TFADbUtlTimeList;
import oracle.rat.tfa.TFAInventoryDirectoryMonitor;
import oracle.rat.tfa.TFAInventoryManager;
import oracle.rat.tfa.TFAMasterNodePollingThread;
import oracle.rat.tfa.TFAPluginNotification;
import oracle.rat.tfa.TFAScanningMainRT;
import oracle.rat.tfa.TrimZipHandler;
import oracle.rat.tfa.autosrdcs.SrdcEvent;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.LuceneDocument;
import oracle.rat.tfa.index.TFAIndexerThread;
import oracle.rat.tfa.singletons.AutoSRDCMappings;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.Graph;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

/**
 * Every member is static, so there is one copy per JVM, and every class that touches Global reads
 * and writes the same values; nothing here creates instances.
 */
public class Global {

  public static boolean granularTracing;
  /**
   * Bit mask to be tested against the hex strings in debugMaskHash. Those values are strings, so a
   * caller must parse one first, for example 0x0000400 to 1024, before testing it against this
   * long.
   */
  public static long debugMask;
  /**
   * Boxed Boolean defaulting to true; in this class only setTracingOn and setTracingOff change it.
   */
  public static Boolean tracingOn = true;
  /**
   * Per-area trace levels, each with its own getter and setter further down. They read 0 until a
   * setter runs, because Java zero-initializes static ints.
   */
  public static int inventorytraceLevel;
  public static int collectiontraceLevel;
  /**
   * The getters named getArchBackupDelayMins and getDbBackupDelayHours further down read kvInt
   * entries, not these two fields.
   */
  public static int archBackupDelayMins = 40;
  public static int dbBackupDelayHours = 27;
  public static int scantraceLevel;
  public static int isatraceLevel;
  public static int handlertraceLevel;
  public static int othertraceLevel;
  public static int traceLevel;
  public static String lastCstateTimestamp = "";
  public static Boolean saveRestartPoint = true;
  public static Boolean printAllEntities = false;
  public static Boolean rtScanRunning = false;
  /**
   * Unlike rtScanRunning, diskUsageMonRunning and manageLogsAutoPurgeRunning, which start false,
   * these running flags start true.
   */
  public static Boolean tfaDbUtlRunnerThreadRunning = true;
  public static Boolean tfaInventoryManagerRunning = true;
  public static Boolean tfaInventoryDirectoryMonitorRunning = true;
  public static Boolean tfaDbUtlThreadRunning = true;
  public static Boolean diskUsageMonRunning = false;
  public static Boolean manageLogsAutoPurgeRunning = false;

  public static boolean forceStopRTScanner = false;
  /**
   * Handle to the real-time scanner, set through setRtScanThread and null until then.
   */
  public static TFAScanningMainRT rtScanThread;

  /**
   * These four are boxed and have no default, so isAllowZips, isFireZipsInRT, isFireZipsInOD and
   * isInternalSearchString return null until their setters run. Unboxing that result in a
   * condition throws NullPointerException.
   */
  public static Boolean allowZips;
  public static Boolean fireZipsInRT;
  public static Boolean fireZipsInOD;
  public static Boolean internalSearchString;
  public static Boolean chaNotification = true;
  public static Boolean chaAutoCollect = true;
  /**
   * Assigned by addToCriticalEvents when the first critical event arrives, or whenever this handle
   * is found null there.
   */
  public static TrimZipHandler trimzipHandlerThread;
  public static PeriodicChecker periodicCheckerThread;
  public static RepositoryChecker repositoryCheckerThread;
  public static AddNodesThread addNodesThread;
  public static DiskUsageMonitor diskUsageMonitorThread;
  public static ManageLogsAutoPurge manageLogsAutoPurgeThread;
  public static TFAInventoryManager inventoryManagerThread;
  public static TFAInventoryDirectoryMonitor tfaInventoryDirectoryMonitor;
  public static TFADbUtlRunnerThread tfaDbUtlRunnerThread;
  /**
   * Plain HashMap keyed by string, with a loose property map per entry; concurrent writers need
   * locking of their own.
   */
  public static Map<String, Map<String, Object>> collectThreads = new HashMap<String, Map<String, Object>>();
  public static SecureTFA secureTFAThread;
  public static boolean inventoryAborted = false;
  public static Thread inventoryThread;
  public static Thread pollingThread = null;
  /**
   * Private switches that default to false; rtScanOn, odScanOn and trimmingOn are read and written
   * through their accessors below.
   */
  private static boolean rtScanOn, diskUsageMonOn, manageLogsAutoPurgeOn, odScanOn, trimmingOn;
  private static long trimsize;
  private static long fileCountInventorySwitch;
  private static int threadPoolSizeForInventory;
  /**
   * Stays null until addToCriticalEvents creates it; getCriticalEvents checks for null before
   * draining. No comparator is passed, so ordering follows the natural ordering of EventMapEntity.
   */
  public static PriorityBlockingQueue<EventMapEntity> criticalEvents;
  /**
   * An empty string means no id has been assigned yet. getCriticalEventsID fills it on first use,
   * and addToCriticalEvents returns it for events it skips.
   */
  public static String criticalEventsID = "";
  public static Boolean offlineMode = false;
  public static String offlineTfaHome = "";
  /**
   * Read by getSocketPort, which registerForMergedCollection uses when connecting to the master
   * node.
   */
  public static int port;
  public static boolean setupdates = false;
  /**
   * setDatePatterns stores the caller's Vector itself, so later changes the caller makes to it are
   * visible here.
   */
  private static Vector<DateFormatType> datePatterns;
  private static long minTimeForAutoDiagCollection;
  private static Map<String, Integer> portMapping;

  // Contains all directories which did not have any mappings defined
  public static Set<String> directoriesWithNoMappings = new HashSet<String>();
  /**
   * HashSet, so a FileEntity equal to one already present is not added a second time.
   */
  public static Set<FileEntity> scanFileList = new HashSet<FileEntity>();
  public static boolean invalidateBDB = false;
  public static boolean maskingOn = false;
  public static boolean collectAllDirsByFile = true;
  private static boolean secureAdd = false;
  public static long maxLogSize;
  public static int maxLogCount;
  public static Map<String, Thread> activeThreads = new HashMap<String, Thread>();
  private static int maxCoreFileSize;
  private static int maxCoreCollectionSize;
  private static int maxZipSize;
  private static long maxFileCollectionSize;
  /**
   * Purge defaults: auto purge on, frequency 4, minimum age 12, maximum age 24 * 60 = 1440,
   * minimum space 1024, and 500 for the real-time scan space check. No unit conversion happens in
   * this class.
   */
  public static boolean autoPurge = true;
  public static int purgeFrequency = 4;
  public static int minFileAgeToPurge = 12;
  public static int maxFileAgeToPurge = 24 * 60;
  public static int minPossibleSpaceForPurge = 1024;
  public static int minSpaceForRTScan = 500;
  /**
   * Both monitors default to an interval of 60. The policy age is kept as the text 30d and is not
   * parsed here.
   */
  public static int diskUsageMonInterval = 60;
  public static int manageLogsAutoPurgeInterval = 60;
  public static String manageLogsAutoPurgePolicyAge = "30d";
  public static int tfaIpsPoolSize = 5;
  private static String language;
  private static String encoding;
  private static String country;

  public static boolean debugIps = false;
  /**
   * Two log levels default to ALL and the base log path to the string ERROR; all three are plain
   * strings that are stored without checks.
   */
  private static String AlertLogLevel = "ALL";
  private static String UserLogLevel = "ALL";
  private static String BaseLogPath = "ERROR";
  /**
   * Raw Hashtable: each call is synchronized, but values are untyped, so readers must cast what
   * they get.
   */
  public static Hashtable profileProperties = new Hashtable();
  public static int firstDiscovery = 0;
  private static boolean ignoreEventsInADE = false;

  public static List<String> restrictedProtocols = new ArrayList();
  public static List<String> availableProtocols = new ArrayList();
  public static List<String> chaAbnormalEvents = new ArrayList();
  public static String protocol = null;
  public static String notificationAddress = null;
  public static Map<String, String> userAddresses = new HashMap();
  /**
   * Host name of the master node. registerForMergedCollection compares it with myhostname to
   * choose between asking the master over a socket and answering locally. When no connection can
   * be made, it calls TFAMasterNodePollingThread.updateMaster to refresh this value.
   */
  public static String master_node = null;

  private static long skipScanThreshold = 100;
  public static boolean collectTrm = false;

  /**
   * ConcurrentHashMap allows lookups and inserts from several threads without outside locking.
   * Each LinkedBlockingQueue lets a consumer block in take until a message for that key arrives.
   */
  public static ConcurrentHashMap<String, LinkedBlockingQueue<String>> remoteColMessages = new ConcurrentHashMap<String, LinkedBlockingQueue<String>>();

  // DBUtl variables
  public static boolean dbUtlRuntimeDone = false;
  /**
   * Read and written through synchronized accessors further down, as is dbUtlRuntimeDone.
   */
  public static boolean dbUtlProfileDone = false;
  public static int tfaDbUtlTelemetryFirstCall = 0;
  public static List<HashMap<String, String>> telemetryStateEvents = new ArrayList();
  public static boolean dbUtlAsmDiskgroupSetup = false;
  public static String dbUtlOracleOwnerAsm = "";
  public static String dbUtlOracleSidAsm = "";

  /**
   * Regex fragments for building field patterns. RNSEP matches word characters and dots, as in
   * node1.res; CHRSEP matches word characters and INTSEP digits.
   */
  public static final String RNSEP = "[\\w\\.]+";
  public static final String CHRSEP = "\\w+";
  public static final String INTSEP = "\\d+";
  /**
   * Both the digits and the dot are optional here, so the pattern matches 12.5, .5 and 12, and
   * also the empty string. Pair it with a required neighbour when an empty match must not pass.
   */
  public static final String DBLSEP = "\\d*\\.?\\d*";
  public static final String FLDSEP = ",";
  public static final String SPCSEP = "\\s*";
  /**
   * Allows any whitespace around the comma, so a , b and a,b split alike; SPCSEP matches zero or
   * more whitespace characters.
   */
  public static final String MIDSEP = "\\s*,\\s*";

  public static String mimicResDelDataType = "";
  public static HashMap<String, String> mimicResDelDataHash = new HashMap();
  public static List<String[]> cronList = new ArrayList();
  public static List<String> tfaDbUtlScoreDataTypesList = new ArrayList();
  public static List<String> tfaDbUtlDataTypesList = new ArrayList();
  public static List<String> tfaDbUtlCrsDataTypesList = new ArrayList();
  public static Graph<String> blackoutHierarchy = new Graph<String>();
  /**
   * DbUtl purge defaults: mode simple, age 3600 and thread delay 60. The crs profile delay
   * defaults to 2 and the cycle to 0; each has a getter and a setter below.
   */
  public static String tfaDbUtlPurgeMode = "simple";
  public static int tfaDbUtlPurgeAge = 3600;
  private static int tfaDbUtlPurgeThreadDelay = 60;
  public static int tfaDbUtlCrsProfileDelay = 2;
  public static int tfaDbUtlCrsProfileCycle = 0;

  public static String indexRecoveryMode = "recreate";
  public static HashMap<String, Integer> rtScannerFileHash = new HashMap();
  public static HashMap<String, Integer> rtScannerFileCrashCountHash = new HashMap();
  /**
   * Read offset into currentSYSErrorFile; it starts at 0, with no file chosen.
   */
  public static long sysErrorFileReadPosition = 0;
  public static String currentSYSErrorFile = null;

  public static final String ISA_ENABLED = "enabled";
  public static final String ISA_DISABLED = "disabled";

  /**
   * Read and written through the synchronized accessors below, so both sides use the Global.class
   * monitor.
   */
  private static boolean pauseEventViewer = false;
  // Names of the CRS handlers that have finished
  private static Set<String> crsHandlers = new HashSet<String>();

  /**
   * Logs each change before storing it. Being synchronized static, it shares the Global.class lock
   * with every other synchronized static method here, including addToCriticalEvents.
   */
  synchronized public static void setPauseEventViewer(boolean pauseEventViewer) {
    TFACLogger.logger.info("setPauseEventViewer, pauseEventViewer=" + pauseEventViewer);
    Global.pauseEventViewer = pauseEventViewer;
  }

  synchronized public static boolean getPauseEventViewer() {
    return pauseEventViewer;
  }

  /**
   * Returns true only when all four names have been recorded: crs_resource, asm_diskgroup,
   * db_instance and asm_instance. After three of them it still returns false, and extra names do
   * not matter. It locks the set itself, not the class, like setHandlerCompleteness and
   * clearCrsHandlers.
   */
  public static boolean hasCrsHandlerCompleted() {
    boolean completed = false;
    synchronized (crsHandlers) {
      if (crsHandlers.contains("crs_resource") && crsHandlers.contains("asm_diskgroup")
          && crsHandlers.contains("db_instance") && crsHandlers.contains("asm_instance")) {
        completed = true;
      }
    }
    return completed;
  }

  /**
   * Recording the same handler name twice has no extra effect, since the names live in a set.
   */
  public static void setHandlerCompleteness(String handler) {
    synchronized (crsHandlers) {
      TFACLogger.logger.info("setHanlderCompleteness, handler " + handler + " ended.");
      crsHandlers.add(handler);
    }
  }

  /**
   * After this, hasCrsHandlerCompleted returns false until all four handlers report again.
   */
  public static void clearCrsHandlers() {
    synchronized (crsHandlers) {
      TFACLogger.logger.info("clearCrsHandlers, reset crsHandlers.");
      crsHandlers.clear();
    }
  }

  // Micro services debugmask hash
  public static Map<String, String> debugMaskHash = new HashMap<String, String>();
  static {
    // High level Handlers
    debugMaskHash.put("TFADbUtlPurgeThread", "0x0000010");
    // Each value is a single bit written in hex, one place above the previous: 0x0000010 is 16 and
    // 0x0000020 is 32, doubling up to 0x0800000 for the last entry. No two keys share a bit, so
    // masks for several components combine with bitwise OR.
    debugMaskHash.put("TFADbUtlHelper", "0x0000020");
    debugMaskHash.put("TFADbUtlIndexer", "0x0000040");
    debugMaskHash.put("TFADbUtlRunnerThread", "0x0000080");
    debugMaskHash.put("TFADbUtlScoreThread", "0x0000100");
    debugMaskHash.put("TFADbUtlScoreViewer", "0x0000200");
    debugMaskHash.put("TFADbUtlThread", "0x0000400");
    debugMaskHash.put("TFAIndexer", "0x0000800");
    debugMaskHash.put("TFAIndexManager", "0x0001000");
    debugMaskHash.put("TFAIndexSearcher", "0x0002000");
    debugMaskHash.put("TFAIndexPurgeThread", "0x0004000");
    debugMaskHash.put("TFAIndexUtils", "0x0008000");
    debugMaskHash.put("TelemetryHandler", "0x0010000");
    debugMaskHash.put("ActionHandler", "0x0020000");
    // Placeholders
    debugMaskHash.put("PlaceHolder0002", "0x0040000");
    // The placeholder names take the next bits in the same sequence, up to 0x0800000.
    debugMaskHash.put("PlaceHolder0003", "0x0080000");
    debugMaskHash.put("PlaceHolder0004", "0x0100000");
    debugMaskHash.put("PlaceHolder0005", "0x0200000");
    debugMaskHash.put("PlaceHolder0006", "0x0400000");
    debugMaskHash.put("PlaceHolder0007", "0x0800000");
  }

  // DbUtl based data structures
  public static Map<String, TFADbUtlResourceList<String, String, String, Integer, Integer>> dbUtlResTimeCatHash = new HashMap();
  /**
   * These three start null, unlike the neighbouring maps that start empty, so readers must check
   * for null before use.
   */
  public static HashMap<String, HashMap<String, String>> dbUtlCrsProfileHash = null;
  public static HashMap<String, List<HashMap<String, String>>> dbUtlCrsProfileList = null;
  public static HashMap<String, List<HashMap<String, String>>> dbUtlCrsRuntimeList = null;
  public static HashMap<String, String> dbUtlDbCacheHash = new HashMap();
  public static HashMap<String, String> dbUtlProfTimeCatHash = new HashMap();
  public static HashMap<String, String> dbUtlProfPurgeTimeCatHash = new HashMap();
  public static HashMap<String, String> dbUtlDataTypeQryHash = new HashMap();
  public static HashMap<String, HashMap<String, String>> dbUtlProfMembersHash = new HashMap();
  public static HashMap<String, HashMap<String, String>> dbUtlProfAllMembersHash = new HashMap();
  public static HashMap<String, String> dbUtlCrsResourceHash = new HashMap();
  public static HashMap<String, String> dbUtlHandlerHash = new HashMap();
  public static HashMap<String, List<String>> dbUtlCacheKeys = new HashMap();
  public static HashMap<String, List<String>> dbUtlDataTypeDependencies = new HashMap();
  public static HashMap<String, List<String>> dbUtlCrsDataTypeDependencies = new HashMap();
  public static Map<String, TFADbUtlIncidentTypeList<String, Integer>> dbUtlIncidentTypeList = new HashMap();
  public static Map<String, TFADbUtlTimeList<Double, String, Integer>> dbUtlSchedList = new HashMap();
  public static Map<String, List<String>> dbUtlProfilesList = new HashMap();
  public static HashMap<String, String> dbUtlScoreHash = new HashMap();
  public static HashMap<String, HashMap<String, String>> dbUtlAttribsMapHash = new HashMap();
  /**
   * Resolved once during class initialization, so the first use of any Global member performs the
   * host lookup. The trim keeps surrounding whitespace from breaking the equality tests against
   * master_node.
   */
  public static String myhostname = new Host().getHostname().trim();

  // Variables to track how many DB File objects are indexed
  public static long DBfileCount = 0;
  public static long DBfileSize = 0;

  // HashMap to track all the threads doing alert log collections
  public static HashMap<String, Thread> alertLogThreadMap = new HashMap<String, Thread>();

  // ATPcc admin specific ips cached
  public static Map<String, String> atpccAdminIpMap = new HashMap<String, String>();
  public static Boolean atpccUseAdminIp = false;

  // Parent score of each score
  static {
    // Maps each score to its parent so that a walk can climb to the top. server_disk_currscore
    // goes to hardware_currscore, then to availability_currscore, then to the sentinel done, which
    // has no entry of its own.
    dbUtlScoreHash.put("server_disk_currscore", "hardware_currscore");
    dbUtlScoreHash.put("server_network_currscore", "hardware_currscore");
    dbUtlScoreHash.put("hardware_currscore", "availability_currscore");
    dbUtlScoreHash.put("asm_instance_currscore", "asm_currscore");
    dbUtlScoreHash.put("asm_currscore", "availability_currscore");
    dbUtlScoreHash.put("mgmtdb_instance_currscore", "mgmt_database_currscore");
    dbUtlScoreHash.put("mgmt_database_currscore", "availability_currscore");
    dbUtlScoreHash.put("db_instance_currscore", "database_currscore");
    dbUtlScoreHash.put("database_currscore", "availability_currscore");
    dbUtlScoreHash.put("availability_currscore", "done");
  }

  // crs maxscore member array
  public static String[][] dbUtlScoreLevels = new String[][] {
      {"0", "open", "availability_currscore"}, {"1", "open", "hardware_currscore"},
      {"2", "open", "server_disk_currscore"}, {"2", "close", "server_disk_currscore"},
      {"2", "open", "server_network_currscore"}, {"2", "close", "server_network_currscore"},
      {"1", "close", "hardware_currscore"}, {"1", "open", "asm_currscore"},
      {"2", "open", "asm_instance_currscore"}, {"2", "close", "asm_instance_currscore"},
      {"1", "close", "asm_currscore"}, {"1", "open", "mgmt_database_currscore"},
      {"2", "open", "mgmtdb_instance_currscore"}, {"2", "close", "mgmtdb_instance_currscore"},
      {"1", "close", "mgmt_database_currscore"}, {"1", "open", "database_currscore"},
      {"2", "open", "db_instance_currscore"}, {"2", "close", "db_instance_currscore"},
      {"1", "close", "database_currscore"}, {"0", "close", "availability_currscore"}};
  /**
   * Column indexes into each dbUtlScoreLevels row: 0 is the level, 1 the open or close marker, 2
   * the score name. The rows form a bracketed pre-order tree that matches dbUtlScoreHash: each
   * level 2 entry opens and closes inside its level 1 parent, and availability_currscore at level
   * 0 wraps them all. For the row {2, open, asm_instance_currscore},
   * row[dbUtlScoreLevelsCurrScore] is asm_instance_currscore.
   */
  public static int dbUtlScoreLevelsLevel = 0;
  public static int dbUtlScoreLevelsMode = 1;
  public static int dbUtlScoreLevelsCurrScore = 2;

  /**
   * The blackout timeout is kept as the text 24h and not parsed here; the rediscovery interval
   * defaults to 30.
   */
  public static String blackoutTimeout = "24h";
  public static int rediscoveryInterval = 30;
  /**
   * Maps a name to a Date in a plain HashMap; concurrent writers need locking of their own.
   */
  public static HashMap<String, Date> blackout = new HashMap<String, Date>();
  public static String redact = "none";
  public static String logstashHost = "";
  public static String logstashPort = "";
  public static String tfawebType = "";
  public static String tfawebUrl = "";
  public static String ossUrl = "";
  public static String ossType = "";
  public static String ossUser = "";
  public static String ossSecUpload = "";
  public static String ossProxy = "";
  public static String walletLocation = "";
  public static boolean analyze = false;
  public static boolean indexInventory = false;
  public static int inventoryPurgeThreadInterval = 720;
  public static boolean dumpInventoryData = false;
  public static HashMap<String, String> notification_plugins = new HashMap<String, String>();
  public static HashMap<String, TFAPluginNotification> notification_plugins_thread_hash = new HashMap<String, TFAPluginNotification>();
  public static boolean fixIndexCorruption = false;
  /**
   * One document queue per key. Each queue is thread-safe, but adding or removing keys in the
   * surrounding HashMap needs outside locking.
   */
  public static HashMap<String, LinkedBlockingQueue<LuceneDocument>> indexDocumentsQueue = new HashMap<String, LinkedBlockingQueue<LuceneDocument>>();
  public static String[] indexFolderType = new String[] {"index", "index_t", "index_metadata", "index_metadata_t"};
  public static HashMap<String, TFAIndexerThread> queue_indexer_thread_hash = new HashMap<String, TFAIndexerThread>();

  /**
   * Typed key-value stores filled by setProperty. Each type has its own map, so a key set as
   * INTEGER cannot be seen through kvStr. Getters such as getFCLimit and isTelemetryOn read these
   * maps directly.
   */
  public static Map<String, String> kvStr = new HashMap<String, String>();
  public static Map<String, Integer> kvInt = new HashMap<String, Integer>();
  public static Map<String, Long> kvLong = new HashMap<String, Long>();
  public static Map<String, Boolean> kvBool = new HashMap<String, Boolean>();

  /**
   * Merged collection state. The initiating node and id are set together, either by
   * getMergedCollection or from the master's reply, and resetMergedCollectionVariables clears them
   * together.
   */
  public static String MCInitiatingNode = null;
  public static String MCCollectionID = null;
  /**
   * Events gathered on this host for each merged collection id. updateLocalEventsForMC appends to
   * them, and resetMergedCollectionVariables with type localEventsForMC drops one id's list.
   */
  public static Map<String, List<EventMapEntity>> localEventsForMC = new HashMap<String, List<EventMapEntity>>();
  public static boolean MCComponentsNotCollected = true;

  /**
   * First caller wins: the pair is stored only while either field is null, and every later call
   * returns the stored pair whatever it passes. Example: with both null, (n1, c5) stores and
   * returns n1:c5, and a following call with (n2, c9) still returns n1:c5 until a reset clears the
   * pair. registerForMergedCollection calls this when this host is the master.
   */
  public static synchronized String getMergedCollection(String initiatingNode, String collectionId) {
    if (null == MCInitiatingNode || null == MCCollectionID) {
      TFACLogger.logger.info("Setting merged collection variables to " + initiatingNode + ":" + collectionId);
      MCInitiatingNode = initiatingNode;
      MCCollectionID = collectionId;
    }
    return MCInitiatingNode + ":" + MCCollectionID;
  }

  /**
   * Routes the text value by type name. INTEGER and LONG parse it and throw NumberFormatException
   * on non-numeric text. BOOLEAN yields true only for true, in any letter case. Any other type
   * name, including a misspelt one, stores the raw string in kvStr, and type must not be null.
   * Example: (fc.limit, 5, INTEGER) puts 5 into kvInt, which getFCLimit then returns.
   */
  public static void setProperty(String name, String val, String type) {
    if (type.equals("INTEGER")) {
      kvInt.put(name, new Integer(val).intValue());
    } else if (type.equals("LONG")) {
      kvLong.put(name, new Long(val).longValue());
    } else if (type.equals("BOOLEAN")) {
      kvBool.put(name, Boolean.parseBoolean(val));
    } else {
      kvStr.put(name, val);
    }
  }

  public static void setTracingOn() {
    tracingOn = true;
  }

  public static void setTracingOff() {
    tracingOn = false;
  }

  public static void setGranularTracing(boolean flag) {
    granularTracing = flag;
  }

  public static boolean isGranularTracing() {
    return granularTracing;
  }

  public static void setDebugMask(long mask) {
    debugMask = mask;
  }

  public static long getDebugMask() {
    return debugMask;
  }

  public static void setInventorytraceLevel(int inventorytraceLevel) {
    Global.inventorytraceLevel = inventorytraceLevel;
  }

  public static int getInventorytraceLevel() {
    return inventorytraceLevel;
  }

  public static void setCollectiontraceLevel(int collectiontraceLevel) {
    Global.collectiontraceLevel = collectiontraceLevel;
  }

  public static int getCollectiontraceLevel() {
    return collectiontraceLevel;
  }

  public static void setScantraceLevel(int scantraceLevel) {
    Global.scantraceLevel = scantraceLevel;
  }

  public static int getScantraceLevel() {
    return scantraceLevel;
  }

  public static void setIsatraceLevel(int isatraceLevel) {
    Global.isatraceLevel = isatraceLevel;
  }

  public static int getIsatraceLevel() {
    return isatraceLevel;
  }

  public static void setHandlertraceLevel(int handlertraceLevel) {
    Global.handlertraceLevel = handlertraceLevel;
  }

  public static int getHandlertraceLevel() {
    return handlertraceLevel;
  }

  public static void setOthertraceLevel(int othertraceLevel) {
    Global.othertraceLevel = othertraceLevel;
  }

  public static int getOthertraceLevel() {
    return othertraceLevel;
  }

  public static void setTraceLevel(int traceLevel) {
    Global.traceLevel = traceLevel;
  }

  public static int getTraceLevel() {
    return traceLevel;
  }

  public static void setRtScanRunning(Boolean rtScanRunning) {
    Global.rtScanRunning = rtScanRunning;
  }

  synchronized public static Boolean isRtScanRunning() {
    return Global.rtScanRunning;
  }

  public static void setDiskUsageMonRunning(Boolean diskUsageMonRunning) {
    Global.diskUsageMonRunning = diskUsageMonRunning;
  }

  public static Boolean isDiskUsageMonRunning() {
    return Global.diskUsageMonRunning;
  }

  public static void setManageLogsAutoPurgeRunning(Boolean manageLogsAutoPurgeRunning) {
    Global.manageLogsAutoPurgeRunning = manageLogsAutoPurgeRunning;
  }

  public static Boolean isManageLogsAutoPurgeRunning() {
    return Global.manageLogsAutoPurgeRunning;
  }

  public static Boolean isTFADbUtlThreadRunning() {
    return tfaDbUtlThreadRunning;
  }

  public static void setTFADbUtlThreadRunning(Boolean tfaDbUtlThreadRunning) {
    Global.tfaDbUtlThreadRunning = tfaDbUtlThreadRunning;
  }

  public static void setRtScanThread(TFAScanningMainRT rtScanThread) {
    Global.rtScanThread = rtScanThread;
  }

  public static TFAScanningMainRT getRtScanThread() {
    return Global.rtScanThread;
  }

  public static void setAllowZips(Boolean allowZips) {
    Global.allowZips = allowZips;
  }

  public static Boolean isAllowZips() {
    return Global.allowZips;
  }

  public static void setFireZipsInRT(Boolean fireZipsInRT) {
    Global.fireZipsInRT = fireZipsInRT;
  }

  public static Boolean isFireZipsInRT() {
    return Global.fireZipsInRT;
  }

  public static void setFireZipsInOD(Boolean fireZipsInOD) {
    Global.fireZipsInOD = fireZipsInOD;
  }

  public static Boolean isFireZipsInOD() {
    return Global.fireZipsInOD;
  }

  public static void setInternalSearchString(Boolean internalSearchString) {
    Global.internalSearchString = internalSearchString;
  }

  public static Boolean isInternalSearchString() {
    return Global.internalSearchString;
  }

  public static void setCollectAllDirsByFile(boolean collectAllDirsByFile) {
    Global.collectAllDirsByFile = collectAllDirsByFile;
  }

  public static boolean isCollectAllDirsByFile() {
    return collectAllDirsByFile;
  }

  public static void setMaxLogSize(long maxLogSize) {
    Global.maxLogSize = maxLogSize;
  }

  public static long getMaxLogSize() {
    return maxLogSize;
  }

  public static void setMaxLogCount(int maxLogCount) {
    Global.maxLogCount = maxLogCount;
  }

  public static int getMaxLogCount() {
    return maxLogCount;
  }

  public static void setMaxCoreFileSize(int maxCoreFileSize) {
    Global.maxCoreFileSize = maxCoreFileSize;
  }

  public static int getMaxCoreFileSize() {
    return maxCoreFileSize;
  }

  public static void setMaxCoreCollectionSize(int maxCoreCollectionSize) {
    Global.maxCoreCollectionSize = maxCoreCollectionSize;
  }

  public static int getMaxCoreCollectionSize() {
    return maxCoreCollectionSize;
  }

  /**
   * Takes megabytes and stores bytes. The cast to long comes before the multiply, so 4096 becomes
   * 4096 * 1024 * 1024 = 4294967296 instead of overflowing the int limit of 2147483647.
   */
  public static void setMaxFileCollectionSize(int maxFileSizeMb) {
    Global.maxFileCollectionSize = (long) maxFileSizeMb * 1024 * 1024;
  }

  /**
   * Returns bytes, unlike the megabyte argument the setter takes.
   */
  public static long getMaxFileCollectionSize() {
    return maxFileCollectionSize;
  }

  public static void setAutoPurge(boolean autoPurge) {
    Global.autoPurge = autoPurge;
  }

  public static boolean isAutoPurge() {
    return autoPurge;
  }

  public static void setPurgeFrequency(int purgeFrequency) {
    Global.purgeFrequency = purgeFrequency;
  }

  public static int getPurgeFrequency() {
    return purgeFrequency;
  }

  public static void setMinFileAgeToPurge(int minFileAgeToPurge) {
    Global.minFileAgeToPurge = minFileAgeToPurge;
  }

  public static int getMinFileAgeToPurge() {
    return minFileAgeToPurge;
  }

  public static void setMaxFileAgeToPurge(int maxFileAgeToPurge) {
    Global.maxFileAgeToPurge = maxFileAgeToPurge;
  }

  public static int getMaxFileAgeToPurge() {
    return maxFileAgeToPurge;
  }

  public static void setMinPossibleSpaceForPurge(int minPossibleSpaceForPurge) {
    Global.minPossibleSpaceForPurge = minPossibleSpaceForPurge;
  }

  public static void setLanguage(String la) {
    language = la;
  }

  public static String getLanguage() {
    return language;
  }

  public static void setEncoding(String en) {
    encoding = en;
  }

  public static String getEncoding() {
    return encoding;
  }

  public static void setCountry(String co) {
    country = co;
  }

  public static String getCountry() {
    return country;
  }

  public static void setDebugIps(boolean debugIps) {
    Global.debugIps = debugIps;
  }

  public static boolean isDebugIps() {
    return debugIps;
  }

  public static void setTfaIpsPoolSize(int tfaIpsPoolSize) {
    Global.tfaIpsPoolSize = tfaIpsPoolSize;
  }

  public static int getTfaIpsPoolSize() {
    return tfaIpsPoolSize;
  }

  public static void setAlertLogLevel(String logLevel) {
    AlertLogLevel = logLevel;
  }

  public static String getAlertLogLevel() {
    return AlertLogLevel;
  }

  public static void setUserLogLevel(String logLevel) {
    UserLogLevel = logLevel;
  }

  public static String getUserLogLevel() {
    return UserLogLevel;
  }

  public static void setBaseLogPath(String path) {
    BaseLogPath = path;
  }

  public static String getBaseLogPath() {
    return BaseLogPath;
  }

  public static int getMinPossibleSpaceForPurge() {
    return minPossibleSpaceForPurge;
  }

  public static void setMinSpaceForRTScan(int minSpaceForRTScan) {
    Global.minSpaceForRTScan = minSpaceForRTScan;
  }

  public static int getMinSpaceForRTScan() {
    return minSpaceForRTScan;
  }

  public static void setDiskUsageMonInterval(int diskUsageMonInterval) {
    Global.diskUsageMonInterval = diskUsageMonInterval;
  }

  public static int getDiskUsageMonInterval() {
    return diskUsageMonInterval;
  }

  public static void setManageLogsAutoPurgeInterval(int manageLogsAutoPurgeInterval) {
    Global.manageLogsAutoPurgeInterval = manageLogsAutoPurgeInterval;
  }

  public static int getManageLogsAutoPurgeInterval() {
    return manageLogsAutoPurgeInterval;
  }

  public static void setManageLogsAutoPurgePolicyAge(String manageLogsAutoPurgePolicyAge) {
    Global.manageLogsAutoPurgePolicyAge = manageLogsAutoPurgePolicyAge;
  }

  public static String getManageLogsAutoPurgePolicyAge() {
    return manageLogsAutoPurgePolicyAge;
  }

  /**
   * Removes and returns every queued event in one call, so a second call right after gets an empty
   * list. It also returns an empty list while no critical event has been added and the queue is
   * still null. drainTo takes the events in the queue's priority order.
   */
  public static List<EventMapEntity> getCriticalEvents() {
    List<EventMapEntity> events = new ArrayList();
    if (criticalEvents != null) {
      criticalEvents.drainTo(events);
    }
    return events;
  }

  /**
   * Reads the floodcontrol entry that setProperty stores under type BOOLEAN. If it was never set,
   * the map returns null and booleanValue throws NullPointerException. The three getters below
   * follow the same rule for fc.limit, fc.limitTime and fc.pauseTime in kvInt.
   */
  public static boolean isFloodControl() {
    return kvBool.get("floodcontrol").booleanValue();
  }

  public static int getFCLimit() {
    return kvInt.get("fc.limit").intValue();
  }

  public static int getFCLimitTime() {
    return kvInt.get("fc.limitTime").intValue();
  }

  public static int getFCPauseTime() {
    return kvInt.get("fc.pauseTime").intValue();
  }

  // Method to be called to add Critical Events

  public static synchronized String addToCriticalEvents(EventMapEntity eme) {
    // Filters, queues and registers one critical event, then returns the collection id it belongs
    // to. The method is synchronized on the class, so the network call to the master inside
    // registerForMergedCollection runs while the class lock is held, and other synchronized Global
    // methods wait. Skipped events get the current criticalEventsID back and are neither queued
    // nor stored.
    Date eventTime = eme.getTimestamp();
    Date currentTime = Calendar.getInstance().getTime();
    boolean everProcessed = eme.isProcessStatus();
    TFACLogger.scanlogger.info("adding to queue" + eme.getStr() + ", Event Name" + eme.getEventName());
    String messages = "";
    // Only past timestamps are filtered; an event stamped in the future passes both checks and is
    // queued.
    if (currentTime.after(eventTime))
    {
      // Age in whole seconds. An unprocessed event with no process time stamped 31 minutes ago
      // gives 1860, which is above 1800, so it is dropped. One that is 29 minutes old gives 1740
      // and goes on; so does an unprocessed event that already has a process time, whatever its
      // age.
      if (((currentTime.getTime() - eventTime.getTime()) / 1000 > 1800)
          && (false == everProcessed) && (eme.getProcessTime() == null))
      {
        // Skip unprocessed events older than 30 minutes
        messages = "Event timestamp " + eventTime
                   + " is more than 30 minutes before current timestamp " + currentTime
                   + ". Not considering for automatic collection.";
        TFACLogger.scanlogger.info(messages);
        return criticalEventsID;
      }
      else if (true == everProcessed)
      {
        // Reached for past events already flagged as processed, whatever their age, so the same
        // event fed in twice is queued only once.
        messages = "Event timestamp " + eventTime
                   + " is already processed. Not considering for automatic collection.";
        TFACLogger.scanlogger.info(messages);
        TFACLogger.scanlogger.info("ProcessTime: " + eme.getProcessTime());
        return criticalEventsID;
      }
    }


    // If the global variable criticalEventsID is empty then assign the returned value from getCriticalEventsID() method.
    TFACLogger.scanlogger.info("Setting CriticalEventsID for valid Critical Event");
    // Called for its side effect: it assigns criticalEventsID from Utilities.getCollectionLogId if
    // the id is still empty, so the id exists before the code below reads it.
    getCriticalEventsID();
    TFACLogger.scanlogger.info("CriticalEventsID : " + criticalEventsID);

    // Creates the queue and its consumer together on the first accepted event. The handler is
    // registered before start, so the null check just below finds it and does not start a second
    // one.
    if (criticalEvents == null) {
      TFACLogger.scanlogger.info("Adding first critical event to criticalEvents and starting TrimzipHandlerThread for event at :" + eme.getTimestamp());

      criticalEvents = new PriorityBlockingQueue<EventMapEntity>();
      TrimZipHandler trimZipHandlerThread = new TrimZipHandler();
      setTrimzipHandlerThread(trimZipHandlerThread);
      trimZipHandlerThread.start();
    }
    else {
      TFACLogger.scanlogger.info("CriticalEvents is not null size : " + criticalEvents.size());
    }

    // Covers the case where the queue already exists but the handler handle is null; a fresh
    // TrimZipHandler is started then.
    if (getTrimzipHandlerThread() == null) {
      TFACLogger.scanlogger.info("Got a critical event...so starting a new TrimzipHandlerThread ");
      TrimZipHandler trimZipHandlerThread = new TrimZipHandler();
      setTrimzipHandlerThread(trimZipHandlerThread);
      trimZipHandlerThread.start();
    }

    TFACLogger.scanlogger.info("Adding critical event: " + eme.getStr() + "Time: " + eme.getTimestamp());
    // After the add, the processed flag is set and the entity is stored; that is what makes the
    // already-processed check above reject a later copy of this event.
    criticalEvents.add(eme);

    // Mark event as processed
    eme.setProcessStatus(true);

    // Store the eventmapentity after processing
    eme.store();
    // An event whose name is a key in the AutoSRDCMappings table is treated as an SRDC event; only
    // the other events go through merged collection registration.
    boolean isNonSRDCEvent = true;

    HashMap<String,List<String>> autoSrdcs = AutoSRDCMappings.getInstance().getAutoSrdcs();
    boolean isClusterwideEvent = eme.isClusterwide();

    if (!autoSrdcs.isEmpty() && autoSrdcs.containsKey(eme.getEventName()))
      isNonSRDCEvent = false;

    TFACLogger.logger.info("isNonSRDCEvent - " + isNonSRDCEvent);

    // Starts as the local id. For clusterwide non-SRDC events it is replaced by MCCollectionID
    // after registration, which may be null if no merged collection has been set.
    String localCollectionId = criticalEventsID;
    if (isNonSRDCEvent && eme.isClusterwide()) { // Registering only if it is clusterwide event
      String collectionId = null;
      String mergedCollectionDetails = null;
      if (isClusterwideEvent)
        mergedCollectionDetails = Global.registerForMergedCollection(localCollectionId);
      else
        mergedCollectionDetails = Global.registerForMergedCollection(localCollectionId, "local");
      TFACLogger.logger.info("Merged collection details - " + mergedCollectionDetails);
      // Takes the shared field, not the returned node:id string. Registration sets that field
      // either from the master's reply or through getMergedCollection.
      collectionId = Global.MCCollectionID;
      localCollectionId = collectionId;
    }
    // With a null id the event is still queued, but it is left out of localEventsForMC, and null
    // is returned.
    if (null != localCollectionId) {
      TFACLogger.logger.info("Adding event to localEventsForMC on " + Global.myhostname);
      Global.updateLocalEventsForMC(localCollectionId, eme);
    }

    TFACLogger.logger.info("AddToCriticalEvents collectionId - " + localCollectionId);
    return localCollectionId;
  }

  /**
   * Appends the event to the list for the id, creating the list on first use. The lists are plain
   * ArrayLists in a plain HashMap; addToCriticalEvents calls this while holding the class lock.
   */
  public static void updateLocalEventsForMC(String collectionId, EventMapEntity eme) {
    TFACLogger.logger.info("Adding event to localEventsForMC with collection id " + collectionId + " - " + eme.getStr());
    if (Global.localEventsForMC.get(collectionId) != null) {
      List<EventMapEntity> al = Global.localEventsForMC.get(collectionId);
      al.add(eme);
      Global.localEventsForMC.put(collectionId, al);
    } else {
      List<EventMapEntity> al = new ArrayList();
      al.add(eme);
      Global.localEventsForMC.put(collectionId, al);
    }
  }

  /**
   * Delegates with no type, so a host that is not the master sends setMergedCollection.
   */
  public static String registerForMergedCollection(String localCollectionId) {
    return Global.registerForMergedCollection(localCollectionId, null);
  }

  /**
   * Returns node:id for the merged collection, or null when no master could be reached or none
   * answered. A host that is not the master sends one line over SSL: host:getMergedCollection:id
   * for type local, or host:setMergedCollection:id otherwise. It then reads replies until DONE.
   * The master answers from getMergedCollection, and so does a host that becomes master while this
   * runs.
   */
  public static String registerForMergedCollection(String localCollectionId, String type) {
    String collectionId = null, message = null;
    SSLSocket s = null;
    try {
      if (!myhostname.equals(Global.master_node)) {
        if (null != type && type.equals("local"))
          message = myhostname + ":" + "getMergedCollection:" + localCollectionId;
        else
          message = myhostname + ":" + "setMergedCollection:" + localCollectionId;
        // With no master known, s stays null, and the polling thread is asked to pick one just
        // below.
        if (null != Global.master_node) {
          s = SocketManager.getSecureSocketConnection(Global.master_node, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
        } else
          TFACLogger.collectionlogger.info("No new master has been updated yet , unable to send request for :" + "setMergedCollection:");

        // One retry only. After updateMaster, a host that has become master skips the socket and
        // falls through to the local branch at the end; any other host tries the new master once
        // more.
        if (null == s) {
          TFAMasterNodePollingThread.updateMaster();
          if (myhostname.equals(Global.master_node)) {
            TFACLogger.scanlogger.info(myhostname + " become a master");
            s = null;
          } else {
            s = SocketManager.getSecureSocketConnection(Global.master_node, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
          }
        }
        if (s != null) {
          try (PrintWriter pw = new PrintWriter(s.getOutputStream(), true); BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));) {
            String response = null;
            TFACLogger.scanlogger.info("Sending message " + message + " to master node " + Global.master_node);
            pw.println(message);
            // Each line other than DONE overwrites collectionId, so the last one before DONE or
            // end of stream wins; the lines n1:c5 then DONE give n1:c5.
            while ((response = br.readLine()) != null) {
              if (response.equals("DONE")) {
                break;
              } else {
                TFACLogger.scanlogger.info("Response from server : " + response);
                collectionId = response;
              }
            }
            // Splits on colons and takes the first two parts: n1:c5 sets MCInitiatingNode to n1
            // and MCCollectionID to c5. A reply with no colon makes mci[1] throw after
            // MCInitiatingNode has already been set, and the outer catch logs it.
            if (null != collectionId) {
              String[] mci = collectionId.split(":");
              Global.MCInitiatingNode = mci[0];
              Global.MCCollectionID = mci[1];
            }
            br.close();
            pw.close();
          } catch (IOException e) {
            TFACLogger.scanlogger.error("IOException while sending request : " + e.getMessage(), e);
          }
          // The isClosed check here and in finally keeps the socket from being closed a second
          // time.
          if ((s != null) && (!s.isClosed()))
            s.close();
        } else {
          if (!myhostname.equals(Global.master_node)) {
            TFACLogger.scanlogger.error("Not able establish connection to master : " + Global.master_node);
          }
        }
      }

      // Checked after the remote branch, so a host that became master during updateMaster still
      // answers locally.
      if (myhostname.equals(Global.master_node)) {
        collectionId = getMergedCollection(myhostname, localCollectionId);
        TFACLogger.logger.info("Merged collection InitiatingNode:CollectionId - " + collectionId);
      }
    } catch (Exception e) {
      TFACLogger.scanlogger.error("Exception while getting merged collection details",e);
    } finally {
      if ((s != null) && (!s.isClosed()))
        try {
          s.close();
        } catch (IOException e) {
          TFACLogger.scanlogger.error("Exception while closing socket");
        }
    }
    return collectionId;

  }

  /**
   * With no type, this clears the merged node and id, not the event lists.
   */
  public static void resetMergedCollectionVariables(String collectionId) {
    Global.resetMergedCollectionVariables(collectionId, null);
  }

  /**
   * Type localEventsForMC drops only that id's event list and leaves MCInitiatingNode and
   * MCCollectionID alone. Any other type clears both fields and uses collectionId only for
   * logging; that lets the next getMergedCollection store a new pair.
   */
  public static void resetMergedCollectionVariables(String collectionId, String type) {
    if (null != type && type.equals("localEventsForMC")) {
      TFACLogger.logger.info("Resetting merged collection variables for " + collectionId + "/" + type);
      localEventsForMC.remove(collectionId);
    } else {
      TFACLogger.logger.info("Resetting merged collection variables for " + collectionId);
      Global.MCInitiatingNode = null;
      Global.MCCollectionID = null;
    }
  }

  public static void setSaveRestartPoint(Boolean saveRestartPoint) {
    Global.saveRestartPoint = saveRestartPoint;
  }

  public static Boolean getSaveRestartPoint() {
    return Global.saveRestartPoint;
  }

  public static void setTrimzipHandlerThread(TrimZipHandler trimzipHandlerThread) {
    Global.trimzipHandlerThread = trimzipHandlerThread;
  }

  public static TrimZipHandler getTrimzipHandlerThread() {
    return Global.trimzipHandlerThread;
  }

  /**
   * Private value with no default, so it reads 0 until this setter runs.
   */
  public static void setMinTimeForAutoDiagCollection(long minTimeForAutoDiagCollection) {
    Global.minTimeForAutoDiagCollection = minTimeForAutoDiagCollection;
  }

  public static long getMinTimeForAutoDiagCollection() {
    return minTimeForAutoDiagCollection;
  }

  public static void setSocketPort(int p) {
    port = p;
  }

  public static int getSocketPort() {
    return port;
  }

  public static void setRtScanOn(boolean rtScanOn) {
    Global.rtScanOn = rtScanOn;
  }

  public static boolean isRtScanOn() {
    return Global.rtScanOn;
  }

  public static void setOdScanOn(boolean odScanOn) {
    Global.odScanOn = odScanOn;
  }

  public static boolean isOdScanOn() {
    return Global.odScanOn;
  }

  public static void setTrimmingOn(boolean trimmingOn) {
    Global.trimmingOn = trimmingOn;
  }

  public static boolean isTrimmingOn() {
    return Global.trimmingOn;
  }

  public static void setSecureAddOn(boolean secureAdd) {
    Global.secureAdd = secureAdd;
  }

  public static boolean isSecureAddOn() {
    return secureAdd;
  }

  public static void setDatePatterns(Vector<DateFormatType> datepatterns) {
    datePatterns = datepatterns;
  }

  public static Vector<DateFormatType> getDatePatterns() {
    return datePatterns;
  }

  public static void setPeriodicCheckerThread(PeriodicChecker in) {
    periodicCheckerThread = in;
  }

  public static PeriodicChecker getPeriodicCheckerThread() {
    return periodicCheckerThread;
  }

  /**
   * Stores the caller's map itself, so later changes to it show through getPortMapping.
   */
  public static void setPortMapping(Map<String, Integer> in) {
    portMapping = in;
  }

  public static Map<String, Integer> getPortMapping() {
    return portMapping;
  }

  public static void setRepositoryCheckerThread(RepositoryChecker in) {
    repositoryCheckerThread = in;
  }

  public static RepositoryChecker getRepositoryCheckerThread() {
    return repositoryCheckerThread;
  }

  public static void setAddNodesThread(AddNodesThread in) {
    addNodesThread = in;
  }

  public static AddNodesThread getAddNodesThread() {
    return addNodesThread;
  }

  public static void setTfaDbUtlPurgeMode(String tfaDbUtlPurgeMode) {
    Global.tfaDbUtlPurgeMode = tfaDbUtlPurgeMode;
  }

  public static String getTfaDbUtlPurgeMode() {
    return tfaDbUtlPurgeMode;
  }

  public static void setIndexRecoveryMode(String indexRecoveryMode) {
    Global.indexRecoveryMode = indexRecoveryMode;
  }

  public static String getIndexRecoveryMode() {
    return indexRecoveryMode;
  }

  public static void setTfaDbUtlPurgeAge(int tfaDbUtlPurgeAge) {
    Global.tfaDbUtlPurgeAge = tfaDbUtlPurgeAge;
  }

  public static int getTfaDbUtlPurgeAge() {
    return tfaDbUtlPurgeAge;
  }

  /**
   * These accessors use thread handles and strings declared near the end of the class; static
   * fields exist before any method runs, so the declaration order has no effect.
   */
  public static void setTFADbUtlScoreThread(TFADbUtlScoreThread tfaDbUtlScoreThread) {
    Global.tfaDbUtlScoreThread = tfaDbUtlScoreThread;
  }

  public static TFADbUtlScoreThread getTFADbUtlScoreThread() {
    return Global.tfaDbUtlScoreThread;
  }

  public static void setTfaDbUtlScoreThreadResType(String tfaDbUtlScoreThreadResType) {
    Global.tfaDbUtlScoreThreadResType = tfaDbUtlScoreThreadResType;
  }

  public static String getTfaDbUtlScoreThreadResType() {
    return tfaDbUtlScoreThreadResType;
  }

  public static void setTfaDbUtlScoreThreadKeyName(String tfaDbUtlScoreThreadKeyName) {
    Global.tfaDbUtlScoreThreadKeyName = tfaDbUtlScoreThreadKeyName;
  }

  public static String getTfaDbUtlScoreThreadKeyName() {
    return tfaDbUtlScoreThreadKeyName;
  }

  public static void setTfaDbUtlScoreThreadKeyValue(String tfaDbUtlScoreThreadKeyValue) {
    Global.tfaDbUtlScoreThreadKeyValue = tfaDbUtlScoreThreadKeyValue;
  }

  public static String getTfaDbUtlScoreThreadKeyValue() {
    return tfaDbUtlScoreThreadKeyValue;
  }

  public static void setTFADbUtlPurgeThread(TFADbUtlPurgeThread tfaDbUtlPurgeThread) {
    Global.tfaDbUtlPurgeThread = tfaDbUtlPurgeThread;
  }

  public static TFADbUtlPurgeThread getTFADbUtlPurgeThread() {
    return Global.tfaDbUtlPurgeThread;
  }

  public static void setTfaDbUtlThreadCat(String tfaDbUtlThreadCat) {
    Global.tfaDbUtlThreadCat = tfaDbUtlThreadCat;
  }

  public static String getTfaDbUtlThreadCat() {
    return Global.tfaDbUtlThreadCat;
  }

  public static void setTfaDbUtlThreadCmd(String tfaDbUtlThreadCmd) {
    Global.tfaDbUtlThreadCmd = tfaDbUtlThreadCmd;
  }

  public static String getTfaDbUtlThreadCmd() {
    return Global.tfaDbUtlThreadCmd;
  }

  public static void setDiskUsageMonitor(DiskUsageMonitor diskUsageMonitor) {
    diskUsageMonitorThread = diskUsageMonitor;
  }

  public static DiskUsageMonitor getDiskUsageMonitor() {
    return diskUsageMonitorThread;
  }

  public static void setManageLogsAutoPurge(ManageLogsAutoPurge manageLogsAutoPurge) {
    manageLogsAutoPurgeThread = manageLogsAutoPurge;
  }

  public static ManageLogsAutoPurge getManageLogsAutoPurge() {
    return manageLogsAutoPurgeThread;
  }

  /**
   * Trim size, inventory switch count and inventory pool size have no defaults, so each reads 0
   * until its setter runs.
   */
  public static void setTrimsize(long ts) {
    trimsize = ts;
  }

  public static long getTrimsize() {
    return trimsize;
  }

  public static void setFileCountInventorySwitch(long inventorySwitch) {
    fileCountInventorySwitch = inventorySwitch;
  }

  public static long getFileCountInventorySwitch() {
    return fileCountInventorySwitch;
  }

  public static void setThreadPoolSizeForInventory(int tps) {
    threadPoolSizeForInventory = tps;
  }

  public static int getThreadPoolSizeForInventory() {
    return threadPoolSizeForInventory;
  }

  public static void setFirstDiscovery(int firstDiscoveryflag) {
    firstDiscovery = firstDiscoveryflag;
  }

  public static int getFirstDiscovery() {
    return firstDiscovery;
  }

  public static void setIgnoreEventsInADE(boolean value) {
    ignoreEventsInADE = value;
  }

  public static boolean isIgnoreEventsInADE() {
    return ignoreEventsInADE;
  }

  public static void setSkipScanThreshold(long threshold) {
    skipScanThreshold = threshold;
  }

  public static long getSkipScanThreshold() {
    return skipScanThreshold;
  }
  public static void setChaNotification(Boolean val) {
    Global.chaNotification = val;
  }

  public static Boolean isChaNotification() {
    return chaNotification;
  }

  public static void setChaAutoCollect(Boolean val) {
    Global.chaAutoCollect = val;
  }

  public static Boolean isChaAutoCollect() {
    return chaAutoCollect;
  }

  /**
   * These accessors are synchronized on the class, so a value written through the setter is
   * visible to a later getter call on another thread.
   */
  synchronized public static void setDbUtlRuntimeDone(boolean dbUtlRuntimeDone) {
    Global.dbUtlRuntimeDone = dbUtlRuntimeDone;
  }

  synchronized public static boolean isDbUtlRuntimeDone() {
    return dbUtlRuntimeDone;
  }

  synchronized public static void setDbUtProfilelDone(boolean dbUtlProfileDone) {
    Global.dbUtlProfileDone = dbUtlProfileDone;
  }

  synchronized public static boolean isDbUtlProfileDone() {
    return dbUtlProfileDone;
  }

  /**
   * Logs and replaces the id. Passing an empty string makes the next getCriticalEventsID call
   * fetch a fresh one.
   */
  synchronized public static void setCriticalEventsID(String id) {
    TFACLogger.scanlogger.info("Setting CriticalEventsID: " + id);
    criticalEventsID = id;
  }

  /**
   * Assigns the id from Utilities.getCollectionLogId the first time it is found empty, then keeps
   * returning that value. Calling the synchronized setter from inside is fine because Java
   * monitors are reentrant.
   */
  synchronized public static String getCriticalEventsID() {
    if (criticalEventsID.length() == 0) {
      TFACLogger.scanlogger.info("Setting CriticalEventsID in getCriticalEventsID ");
      setCriticalEventsID(Utilities.getCollectionLogId());
    }
    return criticalEventsID;
  }

  public static int getTfaDbUtlPurgeThreadDelay() {
    return tfaDbUtlPurgeThreadDelay;
  }

  public static void setTfaDbUtlPurgeThreadDelay(int tfaDbUtlPurgeThreadDelay) {
    Global.tfaDbUtlPurgeThreadDelay = tfaDbUtlPurgeThreadDelay;
  }

  public static int getTfaDbUtlCrsProfileCycle() {
    return tfaDbUtlCrsProfileCycle;
  }

  public static void setTfaDbUtlCrsProfileCycle(int tfaDbUtlCrsProfileCycle) {
    Global.tfaDbUtlCrsProfileCycle = tfaDbUtlCrsProfileCycle;
  }

  synchronized public static void setDbUtlHandlerHash(String key, String value) {
    dbUtlHandlerHash.put(key, value);
  }

  /**
   * Removing a key that is not present leaves the map unchanged.
   */
  synchronized public static void removeDbUtlHandlerHash(String key) {
    if (dbUtlHandlerHash.containsKey(key)) {
      dbUtlHandlerHash.remove(key);
    }
  }

  /**
   * Swaps in a new empty map instead of clearing the old one, so code still holding the old
   * reference keeps seeing the old entries.
   */
  synchronized public static void removeAllDbUtlHandlerHash() {
    dbUtlHandlerHash = new HashMap();
  }

  /**
   * Public CRS state flags that default to false and have synchronized accessors below.
   */
  public static boolean tfaDbUtlCrsProfileRan = false;
  public static boolean tfaDbUtlCrsRuntimeRan = false;
  public static boolean tfaDbUtlCrsOff = false;
  public static boolean tfaDbUtlFreshRestartInProgress = false;
  public static boolean tfaDbUtlCrsShutdown = false;

  synchronized public static boolean getTfaDbUtlCrsProfileRan() {
    return tfaDbUtlCrsProfileRan;
  }

  synchronized public static void setTfaDbUtlCrsProfileRan(boolean tfaDbUtlCrsProfileRan) {
    Global.tfaDbUtlCrsProfileRan = tfaDbUtlCrsProfileRan;
  }

  synchronized public static boolean getTfaDbUtlCrsRuntimeRan() {
    return tfaDbUtlCrsRuntimeRan;
  }

  synchronized public static void setTfaDbUtlCrsRuntimeRan(boolean tfaDbUtlCrsRuntimeRan) {
    Global.tfaDbUtlCrsRuntimeRan = tfaDbUtlCrsRuntimeRan;
  }

  synchronized public static boolean isTfaDbUtlCrsOff() {
    return tfaDbUtlCrsOff;
  }

  synchronized public static void setTfaDbUtlCrsOff(boolean tfaDbUtlCrsOff) {
    Global.tfaDbUtlCrsOff = tfaDbUtlCrsOff;
  }

  synchronized public static boolean isTfaDbUtlCrsShutdown() {
    return tfaDbUtlCrsShutdown;
  }

  synchronized public static void setTfaDbUtlCrsShutdown(boolean tfaDbUtlCrsShutdown) {
    Global.tfaDbUtlCrsShutdown = tfaDbUtlCrsShutdown;
  }

  synchronized public static boolean isTfaDbUtlFreshRestartInProgress() {
    return tfaDbUtlFreshRestartInProgress;
  }

  synchronized public static void setTfaDbUtlFreshRestartInProgress(boolean tfaDbUtlFreshRestartInProgress) {
    Global.tfaDbUtlFreshRestartInProgress = tfaDbUtlFreshRestartInProgress;
  }

  public static int getTfaDbUtlCrsProfileDelay() {
    return tfaDbUtlCrsProfileDelay;
  }

  public static void setTfaDbUtlCrsProfileDelay(int tfaDbUtlCrsProfileDelay) {
    Global.tfaDbUtlCrsProfileDelay = tfaDbUtlCrsProfileDelay;
  }

  /**
   * Each metric below pairs a threshold with a samples count and has a default: disk 90 with 1
   * sample, memory use 80 with 4, cpu user 98 with 2. thresholdCounters further down keeps a
   * counter under a short key for each, such as disk or cpuusr.
   */
  private static int diskThreshold = 90;
  public static int getDiskThreshold() { return diskThreshold; }
  public static void setDiskThreshold(int value) { diskThreshold = value; }

  private static int diskSamples = 1;
  public static int getDiskSamples() { return diskSamples; }
  public static void setDiskSamples(int value) { diskSamples = value; }

  private static int memoryUtlThreshold = 80;
  public static int getMemoryUtlThreshold() { return memoryUtlThreshold; }
  public static void setMemoryUtlThreshold(int value) { memoryUtlThreshold = value; }

  private static int memoryUtlSamples = 4;
  public static int getMemoryUtlSamples() { return memoryUtlSamples; }
  public static void setMemoryUtlSamples(int value) { memoryUtlSamples = value; }

  private static int memFreeThreshold = 20480;
  public static int getMemFreeThreshold() { return memFreeThreshold; }
  public static void setMemFreeThreshold(int value) { memFreeThreshold = value; }

  private static int memFreeSamples = 2;
  public static int getMemFreeSamples() { return memFreeSamples; }
  public static void setMemFreeSamples(int value) { memFreeSamples = value; }

  private static int memSwapTtlThreshold = 24;
  public static int getMemSwapTtlThreshold() { return memSwapTtlThreshold; }
  public static void setMemSwapTtlThreshold(int value) { memSwapTtlThreshold = value; }

  private static int memSwapTtlSamples = 2;
  public static int getMemSwapTtlSamples() { return memSwapTtlSamples; }
  public static void setMemSwapTtlSamples(int value) { memSwapTtlSamples = value; }

  private static int memSwapFreeThreshold = 5120;
  public static int getMemSwapFreeThreshold() { return memSwapFreeThreshold; }
  public static void setMemSwapFreeThreshold(int value) { memSwapFreeThreshold = value; }

  private static int memSwapFreeSamples = 2;
  public static int getMemSwapFreeSamples() { return memSwapFreeSamples; }
  public static void setMemSwapFreeSamples(int value) { memSwapFreeSamples = value; }

  private static int memSwapUtlThreshold = 2;
  public static int getMemSwapUtlThreshold() { return memSwapUtlThreshold; }
  public static void setMemSwapUtlThreshold(int value) { memSwapUtlThreshold = value; }

  private static int memSwapUtlSamples = 2;
  public static int getMemSwapUtlSamples() { return memSwapUtlSamples; }
  public static void setMemSwapUtlSamples(int value) { memSwapUtlSamples = value; }

  private static int cpuUsrThreshold = 98;
  public static int getCpuUsrThreshold() { return cpuUsrThreshold; }
  public static void setCpuUsrThreshold(int value) { cpuUsrThreshold = value; }

  private static int cpuUsrSamples = 2;
  public static int getCpuUsrSamples() { return cpuUsrSamples; }
  public static void setCpuUsrSamples(int value) { cpuUsrSamples = value; }

  private static int cpuSysThreshold = 50;
  public static int getCpuSysThreshold() { return cpuSysThreshold; }
  public static void setCpuSysThreshold(int value) { cpuSysThreshold = value; }

  private static int cpuSysSamples = 30;
  public static int getCpuSysSamples() { return cpuSysSamples; }
  public static void setCpuSysSamples(int value) { cpuSysSamples = value; }

  private static int cpuIoThreshold = 20;
  public static int getCpuIoThreshold() { return cpuIoThreshold; }
  public static void setCpuIoThreshold(int value) { cpuIoThreshold = value; }

  private static int cpuIoSamples = 30;
  public static int getCpuIoSamples() { return cpuIoSamples; }
  public static void setCpuIoSamples(int value) { cpuIoSamples = value; }

  private static int cpuIdleThreshold = 20;
  public static int getCpuIdleThreshold() { return cpuIdleThreshold; }
  public static void setCpuIdleThreshold(int value) { cpuIdleThreshold = value; }

  private static int cpuIdleSamples = 2;
  public static int getCpuIdleSamples() { return cpuIdleSamples; }
  public static void setCpuIdleSamples(int value) { cpuIdleSamples = value; }

  private static int cpuUtlThreshold = 80;
  public static int getCpuUtlThreshold() { return cpuUtlThreshold; }
  public static void setCpuUtlThreshold(int value) { cpuUtlThreshold = value; }

  private static int cpuUtlSamples = 2;
  public static int getCpuUtlSamples() { return cpuUtlSamples; }
  public static void setCpuUtlSamples(int value) { cpuUtlSamples = value; }

  /**
   * Backup checks: the status and missing values default to 1. Their samples are 1 and 120 for the
   * cdb pair, and 3 and 20 for the arc pair.
   */
  private static int cdbBackupStatus = 1;
  public static int getCdbBackupStatus() { return cdbBackupStatus; }
  public static void setCdbBackupStatus(int value) { cdbBackupStatus = value; }

  private static int cdbBackupSamples = 1;
  public static int getCdbBackupSamples() { return cdbBackupSamples; }
  public static void setCdbBackupSamples(int value) { cdbBackupSamples = value; }

  private static int cdbBackupMissing = 1;
  public static int getCdbBackupMissing() { return cdbBackupMissing; }
  public static void setCdbBackupMissing(int value) { cdbBackupMissing = value; }

  private static int cdbBackupMissingSamples = 120;
  public static int getCdbBackupMissingSamples() { return cdbBackupMissingSamples; }
  public static void setCdbBackupMissingSamples(int value) { cdbBackupMissingSamples = value; }

  private static int arcBackupStatus = 1;
  public static int getArcBackupStatus() { return arcBackupStatus; }
  public static void setArcBackupStatus(int value) { arcBackupStatus = value; }

  private static int arcBackupSamples = 3;
  public static int getArcBackupSamples() { return arcBackupSamples; }
  public static void setArcBackupSamples(int value) { arcBackupSamples = value; }

  private static int arcBackupMissing = 1;
  public static int getArcBackupMissing() { return arcBackupMissing; }
  public static void setArcBackupMissing(int value) { arcBackupMissing = value; }

  private static int arcBackupMissingSamples = 20;
  public static int getArcBackupMissingSamples() { return arcBackupMissingSamples; }
  public static void setArcBackupMissingSamples(int value) { arcBackupMissingSamples = value; }

  /**
   * Returns the raw Boolean from kvBool, so the result is null until setTelemetryOn, or
   * setProperty with key telemetry, has run. Unboxing that null in a condition throws
   * NullPointerException.
   */
  public static Boolean isTelemetryOn()
  {
    return kvBool.get("telemetry");
  }

  public static void setTelemetryOn(Boolean flag)
  {
    kvBool.put("telemetry",flag);
  }

  /**
   * Stored in kvInt under archbackupdelaymins, and the getter reads that entry; it throws
   * NullPointerException when unboxing if nothing was stored yet. The db backup pair works the
   * same way with dbbackupdelayhours.
   */
  public static void setArchBackupDelayMins(int mins) {
    kvInt.put("archbackupdelaymins",mins);
  }

  public static int getArchBackupDelayMins() {
    return kvInt.get("archbackupdelaymins");
  }

  public static void setDbBackupDelayHours(int hrs) {
    kvInt.put("dbbackupdelayhours",hrs);
  }

  public static int getDbBackupDelayHours() {
    return kvInt.get("dbbackupdelayhours");
  }

  private static int dgUsedPctThreshold = 90; // disk usage % that would trigger alert
  /**
   * Private and assigned nowhere else in the class, so every caller reads 90; the same holds for
   * crsTimeThreshold at 3.
   */
  public static int getDgUsedPctThreshold() { return dgUsedPctThreshold; }

  private static int crsTimeThreshold = 3;
  public static int getCrsTimeThreshold() { return crsTimeThreshold; }

  private static  HashMap<String, List<Double>> dbcsPercentWarnings = new HashMap<String, List<Double>>();
  static {
    // Ascending percent steps per key: dg_reco warns only at 90 and 100, the other keys at 70, 80,
    // 90 and 100. Each list is a mutable ArrayList, so an edit through the getters changes it for
    // every caller.
    dbcsPercentWarnings.put("dg_reco", new ArrayList<Double>(Arrays.asList(90.0, 100.0)));
    dbcsPercentWarnings.put("dg_data", new ArrayList<Double>(Arrays.asList(70.0, 80.0, 90.0, 100.0)));
    dbcsPercentWarnings.put("dg_sparse", new ArrayList<Double>(Arrays.asList(70.0, 80.0, 90.0, 100.0)));
    dbcsPercentWarnings.put("tablespace", new ArrayList<Double>(Arrays.asList(70.0, 80.0, 90.0, 100.0)));
    dbcsPercentWarnings.put("filesystem", new ArrayList<Double>(Arrays.asList(70.0, 80.0, 90.0, 100.0)));
  }

  public static HashMap<String, List<Double>> getDbcsPercentWarnings() {
    return dbcsPercentWarnings;
  }

  /**
   * Unknown keys get a new empty list instead of null, so callers can loop over the result without
   * a check; additions to that empty list are not kept.
   */
  public static List<Double> getDbcsPercentWarningsFor(String key) {
    if (dbcsPercentWarnings.containsKey(key)) {
      return dbcsPercentWarnings.get(key);
    } else {
      return new ArrayList<Double>();
    }
  }

  public static void setMaxZipSize(int maxZipCollectionSize) {
    maxZipSize = maxZipCollectionSize;
  }

  public static int getMaxZipSize() {
    return maxZipSize;
  }

  public static HashMap<String, Integer> thresholdCounters = new HashMap<String, Integer>();
  static {
    // Each metric key starts at 0, so reading one of these names returns 0 rather than null before
    // any update.
    thresholdCounters.put("disk", 0);
    thresholdCounters.put("memutl", 0);
    thresholdCounters.put("memfree", 0);
    thresholdCounters.put("memswaptotal", 0);
    thresholdCounters.put("memswapfree", 0);
    thresholdCounters.put("memswaputl", 0);
    thresholdCounters.put("cpuusr", 0);
    thresholdCounters.put("cpusys", 0);
    thresholdCounters.put("cpuio", 0);
    thresholdCounters.put("cpuidle", 0);
    thresholdCounters.put("cpuutil", 0);
  }

  public static boolean printfailcurlresp = true;
  public static List<String> dbUtlProfileOrderList = new ArrayList();
  public static List<String> dbUtlResourcesList = new ArrayList();
  /**
   * Thread handles and string parameters behind the DbUtl score, purge and thread accessors above;
   * the strings start empty and the handles start null.
   */
  public static TFADbUtlPurgeThread tfaDbUtlPurgeThread;
  public static TFADbUtlScoreThread tfaDbUtlScoreThread;
  public static String tfaDbUtlScoreThreadResType = "";
  public static String tfaDbUtlScoreThreadKeyName = "";
  public static String tfaDbUtlScoreThreadKeyValue = "";
  public static TFADbUtlThread tfaDbUtlThread;
  public static String tfaDbUtlThreadCat = "";
  public static String tfaDbUtlThreadCmd = "";

  public static List<Map<String, Object>> autoSrdcMetadata = new ArrayList<Map<String, Object>>();

  // srdc bucket
  public static HashMap<String, Set<SrdcEvent>> srdcBucket = new HashMap<String,Set<SrdcEvent>>();

}
