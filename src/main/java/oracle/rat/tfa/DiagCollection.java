/*
 * Runs one diagnostic collection described by an Action. run parses the action's argument string,
 * works out which nodes take part and makes sure inventory has run; it then either zips the files
 * named by the inventory XML (a plain -all request) or calls zipFilesForDate to zip the files
 * whose content falls inside a requested time window, under the repository directory named by the
 * tag. The node that received the request forwards it to each other node through remoteZips over
 * SSL sockets, and drains status lines from messageQueue, which is handed to a
 * RemoteCollectionMonitor thread. A node serving a forwarded request reports progress and results
 * back with sendRequestToMaster. The zip being written is held in the field out, and splitZip
 * swaps it for a numbered follow-on zip once it passes the size limit, so most methods that add
 * collected files call splitZip before starting an entry; helper threads share stopThread,
 * extraFilesCollected and diaglogs with the main thread.
 */
package oracle.rat.tfa;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipOutputStream;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.TFACLogger;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.UploadCollection;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.InventoryXMLReader;
import oracle.tfa.analysis.Analyzer;
import oracle.tfa.analysis.AnalyzersFactory;
import org.w3c.dom.Document;
import com.sleepycat.je.ThreadInterruptedException;
import java.util.EmptyStackException;
import java.util.zip.ZipException;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexUtils;
import oracle.rat.tfa.util.HandlersUtil;
import org.apache.commons.io.IOUtils;
import java.util.Vector;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.CollectAllDirectoryByFile;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.FileList;
import java.text.DateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.TimeZone;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.type.MaskString;
import oracle.tfa.common.HsJvmHeapDumper;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.archive.RestoreFilesManager;
import oracle.tfa.lcm.common.LCMUtils;
import org.apache.commons.io.FileUtils;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import oracle.rat.tfa.exceptions.TFAValidationException;
import java.util.concurrent.TimeUnit;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.singletons.CollectAllDirectories;
import oracle.rat.tfa.util.GenerateUUID;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import java.util.regex.Pattern;
import oracle.chmdatautils.common.Chmdatautils;
import oracle.rat.tfa.type.Component;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.Enumeration;
import java.util.zip.ZipFile;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance carries one collection from start to end. run fills most fields while parsing the
 * request, and zipFilesForDate and its helpers read those fields instead of taking parameters, so
 * the helpers only work once run and zipFilesForDate have set target, out, replacedHostName,
 * tagForZip and the other per-collection fields.
 */
public class DiagCollection implements Runnable  {
    /**
     * The request being served. run parses its argument string, the constructor reads its metadata
     * to choose manual or automatic mode, and every exit path of run sets it complete or failed,
     * with a reason, and stores it.
     */
    private Action callingAction = null;
    /**
     * Set to true by CollectFilesThread in its finally block, whether or not collectExtraFiles
     * succeeded. zipFilesForDate polls it every five seconds before it adds the extra files, so it
     * is the only completion signal from that thread.
     */
    private boolean extraFilesCollected = false;
    /**
     * True unless the constructor finds a metadata map whose collectionType is auto. Automatic
     * collections skip some console lines, store an action for each unreachable node, send -auto
     * to remote nodes, and are passed to the trimming checks as not manual.
     */
    private boolean isManualCollection = true;
    /**
     * Taken from the text after the last colon of the action arguments, or built from eventId and
     * replacedHostName when absent. It keys Global.collectThreads, names the RemoteMonitor and
     * inventory threads and the temp directory, and is sent in every status line to the initiating
     * node.
     */
    private String collectionId;
    /**
     * Persistent record of this collection. run and zipFilesForDate set its fields in stages and
     * call store after each change, so the stored record is filled in over several writes while
     * the collection runs.
     */
    private Collection collEntity;              
    /**
     * Thread running the RemoteCollectionMonitor; only created on the node that received a cluster
     * request, and run keeps draining messageQueue while it is alive.
     */
    private Thread remoteMonitor;
    /**
     * Created with a capacity of 2000 only when remote collections are started; it stays null
     * otherwise, which is why run checks remoteMonitor for null before touching the queue.
     */
    LinkedBlockingQueue<String> messageQueue;  // Must be thread safe - and it happens to be!
    /**
     * Passed as an extra argument to a few debug calls.
     */
    private String tracefac = "COLLECT";

    /**
     * Regular expressions from -pattern; null or empty means every file qualifies.
     * isFileMatchingPattern compiles them case-insensitively and needs a whole-path match, and
     * remoteZips forwards them to the other nodes.
     */
    private List<String> pattern = null;
    
    /**
     * Path of the first zip of the collection. Unlike target it does not move when splitZip starts
     * a new part, so the .txt info file, the OSS upload, the redaction rename and the analyzer all
     * refer to the first zip.
     */
    private String targetName = null;
    
    /**
     * Defaults to the current epoch milliseconds plus .zip, for example 1234567890123.zip, and is
     * replaced by the -z value; actual zips are named with a host prefix, as replacedHostName +
     * "." + zipFileShortName.
     */
    private String zipFileShortName;
    
    /**
     * The stream every zip adder writes to. zipFilesForDate opens it, splitZip closes and replaces
     * it, and deleteIncompleteZip and the final block of zipFilesForDate close it quietly.
     */
    private ZipOutputStream out = null;
    /**
     * Number of follow-on zips started by splitZip; 0 means the collection fits in one zip. It
     * gives the suffix of the next part and the slot in zipSizes.
     */
    private int additionalZipCounter = 0;
    /**
     * Size in bytes of each zip part, written by addZipSize at index additionalZipCounter, so
     * index 0 is the first zip and index n is the part ending in _n.zip.
     */
    List<Long> zipSizes = new ArrayList<Long>();
    
    // Additional shortnames for zip files
    private String additionalZipShortName = null;
    /**
     * Path of the zip currently being written. getTargetName sets it in zipFilesForDate and
     * splitZip moves it to each new part; splitZip and addZipSize read its length.
     */
    private String target = null;
    /**
     * Short host name of this node, trimmed. Comparing it with the requesting host decides whether
     * this node is the initiator, and it starts every protocol line sent to another node.
     */
    private String myHostName = null;
    private String myHostNameFull = null;
    /**
     * Replacement name for this host returned by StringUtil.getReplacementFor. It prefixes zip
     * names and is the top directory of every entry path inside the zip; redaction may replace it
     * with the masked host name the script prints.
     */
    private String replacedHostName = null;
    /**
     * Tag directory copied by zipFilesForDate so splitZip can place each new part in the same
     * directory as the first zip.
     */
    private String tagForZip = null;
    private int convertToGB = (int)1e9;
    /**
     * Bytes per mebibyte (1024 × 1024). Byte sizes are divided by it before comparison with the
     * size limits from Global; for example 5,242,880 bytes gives 5.
     */
    private int convertToMB = 1048576;
    
    /**
     * Sum of uncompressed entry sizes over every zip part, added up by addZipSize from each part's
     * central directory.
     */
    long totalSizeOfFilesBeforeZip = 0;
    
    /**
     * Sum of compressed entry sizes over every zip part, added up by addZipSize; it is logged and,
     * divided by 1000, stored on the collection.
     */
    long zipFileSize = 0;
    
    /**
     * Name of the requesting OS user, with $ rewritten as _DOLLAR_ and SYSTEM as root; -user
     * overrides it. It decides whether read access is checked file by file, who owns the output
     * directory, which filter directory is searched, and who runs redaction and upload.
     */
    private String user = "";
    private String osName = System.getProperty("os.name").toLowerCase(); //"windows 2008"
    private String osArch = System.getProperty("os.arch").toLowerCase(); //x86 or amd64
    
    // Variables for CHM collections
    private String uuid = "";
    /**
     * Lowercased hosts where CRS is not running or that could not be asked. collectExtraFiles and
     * remoteZips pass it on as -chmNodelist when the receiving host is not itself in the set.
     */
    private Set<String> chmNodelist = new HashSet<String>();
    /**
     * Set when -chmNodelist arrives or this host is in chmNodelist. remoteZips clears it after
     * adding -chmNodelist to one request, so only the first qualifying remote node receives the
     * list.
     */
    boolean getRemoteCHM = false;

    /**
     * Null until run creates it after flag parsing, so stopThread and the exception handlers test
     * it for null before logging.
     */
    DiagcollectLog diaglogs = null;
    /**
     * True when this node serves another node's request: set by -uid when the requester differs
     * from this host, and by -copy under the same condition. It switches status reporting to
     * sendRequestToMaster and changes how -collectdir paths are read.
     */
    boolean isRemoteHost = false;
    /**
     * Set by zipFilesForDate to the zip size and elapsed time joined by "!"; run then wraps it as
     * host!size!time!status for the summary line.
     */
    String localSummary = "";
    public String srNumber = null;
    public String uploadTo = null;
    public String uploadId = null;
    public String tls = null;
    public String ciphers = null;
    public String insecure = null;
    /**
     * Count of extra slots the upload command array needs: -id, -tls, -ciphers, -insecure and
     * -header each add 2, and -sr adds 2 when -id was not given. With -sr and -tls it is 4, so the
     * array holds 5 + 4 = 9 strings.
     */
    public int cmdArrVarLength = 0;
    /**
     * Both this and preAuthRequestURL are forwarded to remote nodes, but remoteZips replaces them
     * with **** in the request text it logs.
     */
    String httpsHeader = null;
    String preAuthRequestURL = null;
    boolean analyze = false;
    /**
     * Set when -user loads an SRDC filter document; together with Global.analyze it enables the
     * analyzer step at the end of run.
     */
    boolean is_srdc = false;
    /**
     * From -onlyips. On the initiator it removes rdbms from the components zipped locally, and ADR
     * incidents without a database list are then not collected locally.
     */
    boolean ipsonly = false;
    /**
     * The two tokens after -eventtime joined by a space; writeZipInfo prints it and remoteZips
     * forwards it.
     */
    String srdcEventTime = null;
    /**
     * Id attribute of the last collection element in the SRDC filter document; the analyzer uses
     * the first comma-separated name of it.
     */
    String srdcNames = null;
    String srdcEmAgentInstHome = null;
    String srdcEmAgentOrclHome = null;
    /**
     * Set by either em agent home flag. When set, zipFilesForDate keeps an EMAGENT file only if
     * its path contains one of the given homes.
     */
    boolean srdcEmAgentFilter = false;
    String acrVersionOutput = null;
    
    /**
     * Fields of the JSON passed with -metadata; writeZipInfo prints its content and timestamp as
     * the triggering event.
     */
    private HashMap<String, String> metaEvent;

    /**
     * Per component, the scope, validfor and exclude_on attributes from the SRDC filter document;
     * includeComponent reads scope and exclude_on to keep a component to local or remote
     * collection.
     */
    public HashMap<String, HashMap<String, String>> compDetails = new HashMap<String, HashMap<String, String>>();
    
    /**
     * Lowercased component names from the SRDC document that buildComponentList must not add as
     * also-collect components.
     */
    public List<String> excludeList = new ArrayList<String>();
    
    /**
     * Set by stopThread. run, zipFilesForDate and IdentifyFilesToCollect check it at fixed points
     * and return early, after which run marks the action INTERRUPTED.
     */
    private boolean stopThread = false;

	/**
	 * Collection metrics keyed by short codes such as INV_WAIT_TIME; writeMDToZipTxt appends one
	 * labelled line for each key present.
	 */
	public Map<String, String> zip_txt_md = new HashMap<String, String>();
	/**
	 * Cleared when a PAR upload starts or a manual collection runs where Properties.envType is
	 * ATP, so the OSS upload step is skipped.
	 */
	public boolean upload_to_oss = true;
	/**
	 * Trimming statistics: milliseconds spent trimming, number of files trimmed, and bytes saved
	 * as original size minus trimmed size; all three accumulate across the directory passes and
	 * the inventory loop of zipFilesForDate.
	 */
	long totalTimeTrimmingFiles = 0;
	int numTrimmedFiles = 0;
	long trimSavings = 0;

    /**
     * Leaves callingAction null, while run reads callingAction in its first steps.
     */
    public DiagCollection() {
    	
    }

    /**
     * Keeps the action and decides from its metadata, a list of maps, whether the collection is
     * automatic; a null list leaves it manual.
     */
    public DiagCollection(Action callingAction) {
        this.callingAction = callingAction;
        List metadata = this.callingAction.getMetadata();
        TFACLogger.collectionlogger.debug("metadata : " + metadata);
        if (metadata != null) {
            // A collection is automatic if any metadata entry says so
            for (Object entry : metadata) {
                Map map = (Map) entry;
                // The key must be present and its value equal to auto exactly; a null entry in the
                // list is skipped.
                if (map != null && map.containsKey("collectionType") && map.get("collectionType").equals("auto")) {
                    isManualCollection = false;
                    break;
                }
            }
        }
    }

    /**
     * Sets the stop flag and wakes threads waiting on this object's monitor. Before the log is
     * open, nothing is written to it.
     */
    public synchronized void stopThread() {
        if (diaglogs != null)
            diaglogs.writeLog("Collection Interrupted", true);
        stopThread = true;
        // Wakes waits on this object's monitor: the inventory and extra-files polls in
        // zipFilesForDate, the cell waits in checkCellAccessibility and the pause in
        // startDiagInventoryThread. IdentifyFilesToCollect waits on its own monitor and is not
        // woken by this call.
        notifyAll();
    }

    /**
     * Copies the events recorded for logId in Global.localEventsForMC into metadataList as maps
     * with keys str, timestamp (as text) and searchString, after logging every id held. Nothing is
     * added when the map, logId or the list for logId is null.
     */
    private void addLocalEventsInMetadata(List<Map> metadataList, String logId) {
        TFACLogger.collectionlogger.info("Validating Local data first, collection id passed is" + logId);
        if (null != Global.localEventsForMC) {
            for (String id : Global.localEventsForMC.keySet()) {
                TFACLogger.collectionlogger.info("Collection ID  :" + id);
                for (EventMapEntity entity : Global.localEventsForMC.get(id)) {
                    TFACLogger.collectionlogger.info("Event Str:" + entity.getStr());
                }
            }
        }
        List localEvents = new ArrayList<>();
        if (null != Global.localEventsForMC && null != logId) {
            List eventList = Global.localEventsForMC.get(logId);
            if (null != eventList) {
                for (EventMapEntity entity : (List<EventMapEntity>) eventList) {
                    Map map = new HashMap<>();
                    map.put("str", entity.getStr());
                    map.put("timestamp", entity.getTimestamp().toString());
                    map.put("searchString", entity.getSearchString());
                    localEvents.add(map);
                }
            } else {
                TFACLogger.collectionlogger.info("local event list is null for logid  :" + logId);
            }
        } else {
            TFACLogger.collectionlogger.info("localEventForMC is : " + Global.localEventsForMC + "and logid is " + logId);
        }
        // run passes the list returned by callingAction.getMetadata, so the merged events are
        // appended to that same list object.
        metadataList.addAll(localEvents);
    }

    /**
     * Drives the whole collection: identify the user and host, parse the flags, prepare the tag
     * directory and logs, create the Collection record, build the node list, run discovery or
     * inventory, then take either the -all branch or the time-window branch. Each failure path
     * marks the action failed and, on a remote node, tells the requesting node; afterwards
     * inventory is restarted if Global.inventoryAborted was set.
     */
    @Override
    public void run() {
        String className = null;
        String userName = "getUsername";

        // Picks the JAAS login-module class and accessor that report the current OS user on each
        // platform: Windows uses NTSystem.getName, the others getUsername. The class is loaded by
        // reflection, so a missing class only raises an exception here that is caught and printed,
        // and the fallback below applies.
        if (osName.contains("windows")) {
            className = "com.sun.security.auth.module.NTSystem";
            userName = "getName";
        } else if (osName.contains("linux")) {
            if (osArch.contains("s390x")) {
                className = "com.ibm.security.auth.module.LinuxSystem";
            } else {
                className = "com.sun.security.auth.module.UnixSystem";
            }
        } else if (osName.contains("solaris") || osName.contains("sunos")) {
            className = "com.sun.security.auth.module.SolarisSystem";
        } else if (osName.contains("aix")) {
            className = "com.ibm.security.auth.module.AIX64System";
        }
        if (className != null) {
            try {
                Class<?> id = Class.forName(className);
                // A Windows account named host$ becomes host_DOLLAR_, and SYSTEM becomes root; the
                // rewritten name is what appears in the user_<name> filter path built below and in
                // the root checks.
                user = id.getDeclaredMethod(userName).invoke(id.newInstance()).toString().replaceAll("\\$", "_DOLLAR_")
                        .replaceAll("SYSTEM", "root");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            className = "";
        }
        // if above did not work, try passing java property
        if (user.length() == 0) {
            user = System.getProperty("user.name").replaceAll("\\$", "_DOLLAR_").replaceAll("SYSTEM", "root");
        }

        // Both names are trimmed when present; myHostName is compared with the requesting host
        // many times, and stray whitespace would make the two differ.
        myHostName = new Host().getHostname();
        if (myHostName != null) {
            myHostName = myHostName.trim();
        }

        myHostNameFull = new Host().getHostnameFull();
        if (myHostNameFull != null) {
            myHostNameFull = myHostNameFull.trim();
        }

        TFACLogger.collectionlogger.debug("user.name: " + user + ", platform: " + osName + ", className: " + className);
        // Host that issued the action. Wherever it equals myHostName this node is the initiator;
        // otherwise it is the node that status lines and zips are reported to.
        String mayNeedMaskedHostname = callingAction.getKey().getActionRequestHost().trim();

        // The returned instance is not kept; the call makes the mask singleton exist before
        // getReplacementFor is used.
        MaskStrings.getInstance();
        replacedHostName = StringUtil.getReplacementFor(myHostName);
        BufferedWriter writer = null;
        String maskedHostn = null;
        try {
            Properties.timezone = TimeZoneUtil.getSessionTimeZone();

            // Get Action details
            String arguments = callingAction.getActionRequestArgs();
            TFACLogger.collectionlogger.info("Action args in DiagCollection: " + arguments);

            String flagsForCollection = "";
            boolean isClusterRequest = false;
            boolean zipThisCollection = false;
            boolean collectByTime = true;
            boolean noLogs = false;
            String eventId = "";
            String cellIpsFile = null;
            String customTag = null;
            // Default zip name from the current epoch milliseconds, kept unless -z supplies one.
            zipFileShortName = new Long(System.currentTimeMillis()).toString() + ".zip";

            // Arguments are either "-c" followed by the flags, or the flags followed by ":collectionId"
            if (arguments != null) {
                // With "-c" first, the flags are everything after the first colon; otherwise the
                // flags end at the last colon and the text after it is the collectionId.
                String[] argSplit = arguments.split(Properties.TFAARGSEP);
                if (argSplit.length > 1) {
                    if (argSplit[0].trim().equalsIgnoreCase("-c")) {
                        isClusterRequest = true;
                        flagsForCollection = arguments.substring(arguments.indexOf(":") + 1);

                    } else {
                        // For example the text "-since 1h -crs:ID1" yields flags "-since 1h -crs"
                        // and collectionId "ID1".
                        flagsForCollection = arguments.substring(0, arguments.lastIndexOf(":"));

                        // collectionId
                        collectionId = arguments.substring(arguments.lastIndexOf(":") + 1);
                        collectionId = collectionId.trim();
                    }
                    TFACLogger.collectionlogger
                            .debug("Flags for diagCollect in first loop: " + flagsForCollection);
                } else {
                    // With a single piece the whole string is flags, and collectionId stays null
                    // until it is built from eventId further down.
                    flagsForCollection = arguments;
                    TFACLogger.collectionlogger
                            .debug("Flags for diagCollect in second loop: " + flagsForCollection);
                }
            }
            TFACLogger.collectionlogger.debug("isManual: " + isManualCollection);
            TFACLogger.collectionlogger.debug("collectionId: " + collectionId);
            TFACLogger.collectionlogger.info("flagsForDiagCollect: " + flagsForCollection);

            String repositoryPATH = RepositoryManager.getInstance().getDirectory() + File.separator;
            // Splitting on single spaces keeps an empty token for each repeated space; options
            // that take a value read the next token, so a double space would hand them an empty
            // value.
            String[] args = flagsForCollection.trim().split(" ");

            List xmlString = null;
            Document document = null;
            String srdcDirectoryPath = RepositoryManager.getInstance().getDirectory();

            String filterFilePath = srdcDirectoryPath + File.separator + "suptools" + File.separator + "srdc"
                    + File.separator + "user_" + user + File.separator + "tfa_";
            String xmlFilterPath = null;
            String xmlFilterfile = "";

            String xmlString_tmp = "";
            boolean tag_exists = false;
            boolean sharedRepo = false;

            // Options with a value read args[j + 1]; only the upload options, -sr, -par and
            // -nologs advance j, the others leave their value to be examined again as a token,
            // where it matches no option.
            for (int j = 0; j < args.length; j++) {
                String parm = args[j].trim();
                if (parm.equalsIgnoreCase("-xmlstring")) {
                    // Multi-word values are cut out of the raw flag string: a space is prepended
                    // and the string is split on " -", so each piece starts with an option name.
                    // For " -z a b -tag t" the pieces include "z a b" and "tag t"; each value runs
                    // until the next " -".
                    String[] argsval = (" " + flagsForCollection).split(" " + "-");
                    for (int index = 0; index < argsval.length; index++) {
                        if (argsval[index].startsWith("xmlstring" + " ")) {
                            xmlString_tmp = argsval[index].replaceFirst("xmlstring" + " ", "").trim();
                            break;
                        }
                    }
                    TFACLogger.collectionlogger.debug("xmlString: " + xmlString_tmp);
                    // The XML travels with [ and ] in place of < and >; these two replacements
                    // turn [a]x[/a] back into <a>x</a> before parsing.
                    xmlString_tmp = xmlString_tmp.replaceAll("\\[", "<");
                    xmlString_tmp = xmlString_tmp.replaceAll("\\]", ">");
                    TFACLogger.collectionlogger.debug("xmlString replaceAll: " + xmlString_tmp);
                    // The parsed list only decides whether inventory must run and is passed on to
                    // zipFilesForDate; the raw string also seeds the components XML built by
                    // getArgumentsForInventory.
                    xmlString = StringUtil.parseXmlString(xmlString_tmp);
                } else if (parm.equalsIgnoreCase("-z")) {
                    String zipFileShortName_tmp = "";
                    String[] argsval = (" " + flagsForCollection).split(" " + "-");
                    for (int index = 0; index < argsval.length; index++) {
                        if (argsval[index].startsWith("z" + " ")) {
                            zipFileShortName_tmp = argsval[index].replaceFirst("z" + " ", "").trim()
                                    .replaceAll(" ", "_");
                            break;
                        }
                    }
                    // Rejects any name with a directory part: File.getName keeps only the last
                    // element, so "x/y" or "../y" differs from the input and the action fails
                    // before anything is created.
                    if (!new File(zipFileShortName_tmp).getName().equals(zipFileShortName_tmp)) {
                        callingAction.setActionFailed("Invalid zip file name " + zipFileShortName_tmp);
                        callingAction.store();
                        TFACLogger.collectionlogger.error("DiagCollection " + callingAction.getActionStatus());
                        return;
                    }
                    // ".zip" is appended when missing, so "-z my coll" produces my_coll.zip.
                    if (zipFileShortName_tmp.endsWith(".zip")) {
                        zipFileShortName = zipFileShortName_tmp;
                    } else {
                        zipFileShortName = zipFileShortName_tmp + ".zip";
                    }
                } else if (parm.equalsIgnoreCase("-tag")) {
                    String[] argsval = (" " + flagsForCollection).split(" " + "-");
                    for (int index = 0; index < argsval.length; index++) {
                        if (argsval[index].startsWith("tag" + " ")) {
                            // Spaces in the tag become underscores; the tag is then a directory
                            // directly below the repository.
                            customTag = argsval[index].replaceFirst("tag" + " ", "").trim().replaceAll(" ", "_");
                            String coldirPATH = repositoryPATH + customTag;
                            // Containment check after normalization: a tag such as "../x" resolves
                            // outside the repository and fails the action.
                            if (!isInsideDirectory(repositoryPATH, coldirPATH)) {
                                callingAction.setActionFailed("Invalid tag name " + customTag);
                                callingAction.store();
                                TFACLogger.collectionlogger.error("DiagCollection " + callingAction.getActionStatus());
                                return;
                            }
                            File collDir = new File(coldirPATH);
                            // An existing tag directory is not reused here; tag_exists is handled
                            // after parsing, where a remote node accepts it only if it shares the
                            // initiator's repository.
                            if (collDir.exists()) {
                                tag_exists = true;
                                break;
                            }
                            new File(coldirPATH).mkdir();
                            TFACLogger.collectionlogger.debug("Creating collection directory : " + coldirPATH);
                            break;
                        }
                    }
                } else if (parm.equalsIgnoreCase("-logid")) {
                    // eventId also names the diag log file and the collection log, defaults the
                    // collectionId, and is forwarded with -logid.
                    eventId = args[j + 1];
                    TFACLogger.collectionlogger.debug("logid : " + eventId);
                } else if (parm.equalsIgnoreCase("-cell")) {
                    cellIpsFile = args[j + 1];
                    TFACLogger.collectionlogger.debug("cellIps :"+ cellIpsFile);
                } else if (parm.equalsIgnoreCase("-onlyips")) {
                    ipsonly = true;
                    TFACLogger.collectionlogger.debug("ipsonly :" + ipsonly);
                } else if (parm.equalsIgnoreCase("-eventtime")) {
                    // Takes two tokens, date and time, so the value must be one date token
                    // followed by one time token.
                    srdcEventTime = args[j+1] + " " + args[j+2];
                    TFACLogger.collectionlogger.debug("Srdc Event Time : "+srdcEventTime);
                } else if (parm.equalsIgnoreCase("-emagentihome")) {
                    srdcEmAgentInstHome = args[j+1];
                    srdcEmAgentFilter = true;
                    TFACLogger.collectionlogger.debug("Srdc emagentihome : "+srdcEmAgentInstHome);
                } else if (parm.equalsIgnoreCase("-emagentohome")) {
                    srdcEmAgentOrclHome = args[j+1];
                    srdcEmAgentFilter = true;
                    TFACLogger.collectionlogger.debug("Srdc emagentohome : "+srdcEmAgentOrclHome);
                }else if (parm.equalsIgnoreCase("-xmlfilters")) {
                    String[] argsval = (" " + flagsForCollection).split(" " + "-");
                    for (int index = 0; index < argsval.length; index++) {
                        if (argsval[index].startsWith("xmlfilters" + " ")) {
                            xmlFilterfile = argsval[index].replaceFirst("xmlfilters" + " ", "").trim();
                            // The filter is looked up only under the requesting user's own
                            // directory, as suptools/srdc/user_<user>/tfa_<name>.xml below the
                            // repository; a name that climbs out of suptools/srdc leaves
                            // xmlFilterPath null.
                            xmlFilterPath = filterFilePath + xmlFilterfile + ".xml";
                            if (!isInsideDirectory(srdcDirectoryPath + File.separator + "suptools" + File.separator
                                    + "srdc", xmlFilterPath)) {
                                xmlFilterPath = null;
                                break;
                            }
                            File filterFile = new File(xmlFilterPath);
                            // When the file exists and is readable the path becomes absolute;
                            // otherwise the constructed path is kept unchanged.
                            if (filterFile.exists() && !filterFile.isDirectory()) {
                                if (filterFile.canRead()) {
                                    xmlFilterPath = filterFile.getAbsolutePath();
                                    TFACLogger.collectionlogger.info("Using XMLFilterFile : " + xmlFilterPath);
                                }
                            }

                            break;
                        }
                    }
                    // Without -user the document is parsed here; with -user the -user branch
                    // parses it instead after moving the path to that user's directory. That
                    // branch only acts when xmlFilterPath is already set, so -xmlfilters has to
                    // come before -user in the flags.
                    if (!flagsForCollection.contains("-user") && null != xmlFilterPath) {
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        // This feature makes the parser fail on any document that carries a
                        // DOCTYPE declaration, so no DTD or entity declarations are processed.
                        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        document = dBuilder.parse(new File(xmlFilterPath));
                        TFACLogger.collectionlogger.debug("xmlFilterFile modified for user " + user);
                    }
                } else if (parm.equalsIgnoreCase("-user")) {
                    // Here the string is split on every '-' rather than on " -", so the user value
                    // runs up to the next '-' character.
                    String[] argsval = flagsForCollection.split("-");
                    for (int i = 0; i < argsval.length; i++) {
                        if (argsval[i].startsWith("user" + " ")) {
                            user = argsval[i].replaceFirst("user" + " ", "").trim();
                            // On Windows the $ rewritten earlier is restored, giving the real
                            // account name again.
                            if (Properties.isWindows() && user.contains("_DOLLAR_")) {
                                user = user.replaceAll("_DOLLAR_", "\\$");
                            }
                            TFACLogger.collectionlogger.info("Current User of Diagcollect Command : "+user);
                            if ((null != xmlFilterPath && xmlFilterPath.length() > 0)) {
                                filterFilePath = srdcDirectoryPath + File.separator + "suptools" + File.separator + "srdc"
                                        + File.separator + "user_" + user + File.separator + "tfa_";
                                xmlFilterPath = filterFilePath + xmlFilterfile + ".xml";
                                if (!isInsideDirectory(srdcDirectoryPath + File.separator + "suptools"
                                        + File.separator + "srdc", xmlFilterPath)) {
                                    xmlFilterPath = null;
                                    continue;
                                }
                                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                                document = dBuilder.parse(new File(xmlFilterPath));
                                // Fills srdcNames, compDetails and excludeList from the document;
                                // these later restrict components, feed writeZipInfo and enable
                                // the analyzer.
                                readDocumentFile(document);
                                TFACLogger.collectionlogger.debug("SRDC Names :"+srdcNames);
                                is_srdc=true;
                            }
                        }
                    }
                } else if (parm.equalsIgnoreCase("-uid")) {
                    // The value becomes the uuid of this node's ZipEntity; isRemoteHost is set
                    // only when the requester differs from this host.
                    uuid = args[j + 1];
                    TFACLogger.collectionlogger.debug("Found the UID flag " + uuid);
                    if (!mayNeedMaskedHostname.equals(myHostName)) {
                        isRemoteHost = true;
                    }
                } else if (parm.equalsIgnoreCase("-sr")) {
                    srNumber = args[j + 1];
                    // The value token is consumed so it is not examined as an option.
                    ++j;
                } else if (parm.equalsIgnoreCase("-upload")) {
                    uploadTo = args[j + 1];
                    ++j;
                } else if (parm.equalsIgnoreCase("-id")) {
                    uploadId = args[j + 1];
                    // Each of these options adds a flag and its value to the upload command, hence
                    // two more array slots.
                    cmdArrVarLength += 2;
                    ++j;
                } else if (parm.equalsIgnoreCase("-tls")) {
                    tls = args[j + 1];
                    cmdArrVarLength += 2;
                    ++j;
                } else if (parm.equalsIgnoreCase("-ciphers")) {
                    ciphers = args[j + 1];
                    cmdArrVarLength += 2;
                    ++j;
                } else if (parm.equalsIgnoreCase("-insecure")) {
                    insecure = args[j + 1];
                    cmdArrVarLength += 2;
                    ++j;
                } else if (parm.equalsIgnoreCase("-header")) {
                    httpsHeader = args[j + 1].trim();
                    cmdArrVarLength += 2;
                    ++j;
                } else if (parm.equalsIgnoreCase("-par")) {
                    preAuthRequestURL = args[j + 1].trim();
                    ++j;
                } else if (parm.equalsIgnoreCase("-nologs")) {
                    noLogs = true;
                    ++j;
                }
            }

            // A local request with an existing tag fails at once. On a remote node the tag may
            // already exist because the repository is shared with the initiator, so the node asks
            // the initiator for its repository path and carries on only if the paths match.
            if (tag_exists) {
                String errorMessage = "Failed Tag already exists. Please use a different tag name";
                if (!isRemoteHost) {
                    callingAction.setActionFailed(errorMessage);
                    callingAction.store();
                    TFACLogger.collectionlogger.error("DiagCollection " + callingAction.getActionStatus());
                    return;
                } else {
                    // Protocol line sent to the initiator's listener: this host's name, a colon,
                    // then the command.
                    String requestTextsharedRepo = myHostName + ":" + "printlocationofrepository";
                    String master = mayNeedMaskedHostname;
                    TFACLogger.collectionlogger.debug("Making Socket connection to :" + master);
                    try (SSLSocket clientSocket = SocketManager.getSecureSocketConnection(master,
                            Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
                        if (clientSocket == null) {
                            callingAction.setActionFailed(errorMessage);
                            callingAction.store();
                            TFACLogger.collectionlogger.error("Failed making Socket connection to " + master);
                            return;
                        } else {

                            try (PrintWriter out1 = new PrintWriter(clientSocket.getOutputStream(), true);
                                    BufferedReader br1 = new BufferedReader(
                                            new InputStreamReader(clientSocket.getInputStream()))) {
                                String fromServer;
                                out1.println(requestTextsharedRepo);
                                // Each line until DONE is a repository path from the initiator;
                                // with a separator appended it is compared case-insensitively with
                                // this node's repository path.
                                while ((fromServer = br1.readLine()) != null) {
                                    if (fromServer.equals("DONE")) {
                                        break;
                                    }
                                    String masterRepositoryPATH = fromServer.trim() + File.separator;
                                    TFACLogger.collectionlogger.debug("masterRepo :" + masterRepositoryPATH);
                                    TFACLogger.collectionlogger.debug("repo :" + repositoryPATH);
                                    if (masterRepositoryPATH.equalsIgnoreCase(repositoryPATH)) {
                                        sharedRepo = true;
                                    }
                                    TFACLogger.collectionlogger.debug("isSharedRepo :" + sharedRepo);
                                }
                            } catch (IOException e) {
                                TFACLogger.logger.error("IOException while writing to Socket Stream : "
                                        + e.getMessage(), e);
                            }
                            if (!clientSocket.isClosed()) {
                                clientSocket.close();
                            }
                        }
                    } catch (IOException e) {
                        TFACLogger.logger.error("IOException while closing Socket : " + e.getMessage(), e);
                    }
                    // An unshared repository means a real clash: the initiator is told through the
                    // remotediagmonitor channel and the action fails.
                    if (!sharedRepo) {
                        sendRequestToMaster(myHostName + ":" + "remotediagmonitor" + ":" + collectionId + ":"
                                + errorMessage, mayNeedMaskedHostname);
                        callingAction.setActionFailed(errorMessage);
                        callingAction.store();
                        TFACLogger.collectionlogger
                                .info("DiagCollection " + callingAction.getActionStatus());
                        return;
                    }

                }
            }
            String parURLtmpFile = null;
            // Only on the initiator and only with -par: <collectionId>_collections.lst in the tag
            // directory receives a JSON array with one object per zip, which UploadCollection
            // sends at the end of run.
            if (preAuthRequestURL != null && mayNeedMaskedHostname.equals(myHostName)) {
                parURLtmpFile = RepositoryManager.getInstance().getDirectory() + File.separator + customTag
                        + File.separator + collectionId + "_collections.lst";
                writer = new BufferedWriter(new FileWriter(parURLtmpFile));
                TFACLogger.collectionlogger.info("Creating PAR JSON : " + parURLtmpFile);
            }
          
            // Creates the diag and console log files up front so later writeLog calls have files
            // to append to.
            diaglogs = new DiagcollectLog(customTag, eventId, myHostName);
            File diaglogf = new File(diaglogs.getDiagLog());
            diaglogf.createNewFile();
            TFACLogger.collectionlogger.info("DiagCollection Log FileName : " + diaglogs.getDiagLog());
            diaglogf = new File(diaglogs.getConsoleLog());
            diaglogf.createNewFile();
            TFACLogger.collectionlogger.info("DiagCollection Console Log FileName : " + diaglogs.getConsoleLog());
            try {
                // For a non-root requester on non-Windows systems the tag directory is handed to
                // that user and the user's group, calling setOwner once with true and once with
                // false; the directory is then limited to its owner with rwx------. Errors here
                // are printed and do not stop the collection.
                if (!user.equals("root") && !Properties.isWindows()) {
                    String group = FileHelper.getGroupName(user);
                    FileHelper.setOwner(repositoryPATH + customTag, user, group, true);
                    FileHelper.setOwner(repositoryPATH + customTag, user, group, false);
                }
                FileHelper.setPermission(repositoryPATH + File.separator + customTag, "rwx------");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Built from eventId and the replacement host name when the arguments carried no id.
            if (collectionId == null) {
                collectionId = eventId + replacedHostName;
            }
            // The first 14 characters are read as yyyyMMddHHmmss. If they do not parse, the
            // collection date stays at the current time. A collectionId shorter than 14 characters
            // throws, which the outer catch records as a failed action.
            String chomps_col_str = collectionId.substring(0, 14);
            SimpleDateFormat sdformat = new SimpleDateFormat("yyyyMMddHHmmss");
            Date d1 = new Date();
            try {
                d1 = sdformat.parse(chomps_col_str);
            } catch (Exception e) {

            }
            // An automatic collection on a remote node adds its own recorded events for eventId to
            // the action metadata before the zip entities copy it.
            if (!isManualCollection && isRemoteHost) {
                TFACLogger.collectionlogger.info("Adding local event metadata ");
                addLocalEventsInMetadata(callingAction.getMetadata(), eventId);
                TFACLogger.collectionlogger.debug("metadata after addition of local event data : "
                        + callingAction.getMetadata());
            }
            // Reset the local events data kept for this event before collecting
            Global.resetMergedCollectionVariables(eventId, "localEventsForMC");
            // The zip name is the replacement host prefix plus zipFileShortName, and the log name
            // is diagcollect_<eventId>_<host>.log.
            collEntity = new Collection(collectionId, d1, mayNeedMaskedHostname, myHostName, repositoryPATH + customTag,
                    replacedHostName + "." + zipFileShortName, "diagcollect_" + eventId + "_" + replacedHostName
                            + ".log", Properties.tfaVersion, Properties.getTFABuildID(), isManualCollection);
            collEntity.store();

            // Filled by buildComponentList: components holds collection components and actions
            // holds action components, each mapped to a value list, or to null meaning all.
            Map<String, List<String>> components = new HashMap<String, List<String>>();
            Map<String, List<String>> actions = new HashMap<String, List<String>>();

            //Construct arguments for inventory
            String argsForInventory = getArgumentsForInventory(flagsForCollection, components, actions,
                    xmlString_tmp);

            // Inventory is skipped for -nologs, and when no component flag was given and no
            // xmlstring entries were parsed.
            boolean runInventory = true;
            TFACLogger.collectionlogger.info("argsForInventory : " + argsForInventory);
            if (noLogs || (components.size() == 0 && (xmlString == null || xmlString != null && xmlString.size() == 0))) {
                runInventory = false;
            }
            /*
            * Determine the list of nodes for this collection
            */
            Set<String> nodelist = new HashSet<String>();
            // A node serving another node's request collects only itself. The initiator reads
            // -node local, -node all (every host stored as TFAHost) or a comma list; these are
            // substring tests on the flag string.
            if (!mayNeedMaskedHostname.equals(myHostName)) {
                nodelist.add(myHostName);
            }

            else {
                if (flagsForCollection.contains("-node local")) {
                    nodelist.add(myHostName);

                } else if (flagsForCollection.contains("-node all")) {
                    // Read-uncommitted lets the cursor read the host records without waiting for
                    // write locks; the cursor is closed in finally either way.
                    CursorConfig config = new CursorConfig();
                    config.setReadUncommitted(true);

                    EntityCursor<TFAHost> cursor = null;
                    Iterator<TFAHost> iH = null;
                    try {
                        cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, config);
                        iH = cursor.iterator();
                        while (iH.hasNext()) {
                            TFAHost h = iH.next();
                            nodelist.add(h.getHostname().trim());
                        }
                    } catch (DatabaseException e1) {
                        TFACLogger.collectionlogger.error("DiagCollection: Exception in getting Hosts list");
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                } else {
                    String[] tmp = flagsForCollection.split(" ");
                    for (int j = 0; j < tmp.length; j++) {
                        if (tmp[j].trim().equalsIgnoreCase("-node")) {
                            // "-node a,B" adds "a" and "b"; names are trimmed and lowercased, and
                            // only the first -node token is used.
                            String[] nodes = tmp[j + 1].split(",");
                            for (String node : nodes) {
                                nodelist.add(node.trim().toLowerCase());
                            }
                            break;
                        }
                    }
                }
                TFACLogger.collectionlogger.debug("List of nodes for diagcollect : " + nodelist);

            }

            boolean isExadataVM = false;
            // Updating Dom0 node details and keeping it in nodelist
            if (mayNeedMaskedHostname.equals(myHostName) && Properties.isExadata()) {
                isExadataVM = addRemoteExaDom0(nodelist);
                String registeredDom0 = ExaDom0RegistryManager.getRegisteredExaDom0Host();
                if (registeredDom0 != null) {
                    isExadataVM = true;
                    nodelist.add(registeredDom0);
                }
                TFACLogger.collectionlogger.debug("node : " + nodelist);
            }

            // Only the initiator records the node list here; a remote node records the -nodelist
            // it receives in the time-window branch.
            if (!isRemoteHost) {
                collEntity.setNodeList(nodelist);
                collEntity.store();
            }

            //Get hostnames to be masked
            Set<String> maskedNodes = new HashSet<String>();
            if (Global.maskingOn) {
                for (String node : nodelist) {
                    maskedNodes.add(StringUtil.getReplacementFor(node));
                }
            } else {
                maskedNodes = nodelist;
            }

            //Call Local Discovery and start inventory if required
            if (runInventory && nodelist.contains(myHostName)) {
                // Inventory matters only when this host collects. The first collection after
                // Global.firstDiscovery is 0 runs a full or lite discovery synchronously and
                // records firstDiscovery as 1 in both the config file and Global, so later
                // collections skip it.
                boolean firstDiscoveryStarted = false;
                TFACLogger.collectionlogger.debug("Diagcollection firstDiscovery "+ Global.firstDiscovery);
                if (Global.firstDiscovery == 0) {
                    firstDiscoveryStarted = true;

                    try {
                        Utilities.writeToConfigPropertiesFile("firstDiscovery", "1");
                        Global.setFirstDiscovery(1);
                    } catch (Exception e) {
                        TFACLogger.collectionlogger
                                .error("DiagCollection : Exception while updating config file " + e.getMessage());
                    }
                    RediscoveryThread discoveryTask = null;
                    if (Properties.isSupportMode()) {
                        discoveryTask = new RediscoveryThread("lite");
                    } else {
                        discoveryTask = new RediscoveryThread("full");
                    }
                    discoveryTask.setName("RediscoveryThread");
                    TFACLogger.collectionlogger.debug("Diagcollection starting rediscovery");
                    if (!isRemoteHost && isManualCollection) {
                        diaglogs.writeLog("Running first discovery and inventory", false);
                    }
                    discoveryTask.start();
                    // Registered in Global.collectThreads under collectionId before joining, so
                    // the task is reachable through that map while this thread waits for it.
                    collectObjects("RediscoveryThread", discoveryTask);
                    discoveryTask.join();
                    TFACLogger.collectionlogger.debug("Diagcollection completed rediscovery");

                }

                // An inventory action is started when discovery was not run here, or when the
                // daemon owner is not root, even right after discovery.
                if (!firstDiscoveryStarted
                        || (Properties.daemonOwner != null && !(Properties.daemonOwner.equalsIgnoreCase("root")))) {
                    Action addToInventory = new Action("runinventory", myHostName,
                            "DiagCollectionThread", argsForInventory);
                    startDiagInventoryThread(addToInventory);
                }
            }
            // When stopThread is set, run returns here and the action is marked interrupted.
            if (stopThread) {
                callingAction.setActionFailed("INTERRUPTED");
                callingAction.store();
                return;
            }
            // Any -node other than -node local makes the request cluster-wide.
            if (flagsForCollection.contains("-node") && !flagsForCollection.contains("-node local")) {
                TFACLogger.collectionlogger.debug("Setting clusterRequest = true");
                isClusterRequest = true;
            }
            TFACLogger.collectionlogger.debug("clusterRequest : " + isClusterRequest);
            flagsForCollection = flagsForCollection.trim();

            // -all without any time option means a whole-inventory collection: the files listed in
            // the inventory XML are zipped as they are and the time-window branch is skipped.
            if (flagsForCollection.contains("-all") && !flagsForCollection.contains("-since")
                    && !flagsForCollection.contains("-for") && !flagsForCollection.contains("-to")
                    && !flagsForCollection.contains("-from")) {
                TFACLogger.collectionlogger.debug("Running diagcollect script");
                zipThisCollection = true;
            }

            // -copy from another node makes this node return its zip to the requester.
            if (flagsForCollection.contains("-copy") && !mayNeedMaskedHostname.equals(myHostName)) {
                TFACLogger.collectionlogger.debug("sendToMaster is true in diagcollect");
                isRemoteHost = true;
            }

            if (flagsForCollection.contains("-analyze")) {
                analyze=true;
            }

            // The initiator of an -all cluster request passes the raw flags to the other nodes
            // before zipping its own files.
            if (zipThisCollection && isClusterRequest && mayNeedMaskedHostname.equals(myHostName)) {
                TFACLogger.collectionlogger.debug("Received cluster request to run diagcollect");
                runRemoteDiagCollection(flagsForCollection);
            }

            if (zipThisCollection) {
                collectByTime = false;
                // This node collects when no node was named, for -node local or all, or when its
                // own name appears in the flags.
                if (!flagsForCollection.contains("-node") || flagsForCollection.contains("-node local")
                        || flagsForCollection.contains("-node all") || flagsForCollection.contains(myHostName)) {
                    TFACLogger.collectionlogger.debug("Getting list of files from " + Properties.inventoryXMLFile);
                    List fileNames = InventoryXMLReader.getInstance().getFileNames();
                    String collectionDir;
                    if (customTag != null) {
                        collectionDir = RepositoryManager.getInstance().getDirectory() + File.separator + customTag;
                    } else {
                        collectionDir = RepositoryManager.getInstance().getDirectory();
                    }
                    if (new File(collectionDir).mkdir()) {
                        TFACLogger.collectionlogger.debug("Successfully created " + collectionDir);
                    }
                    // Entry names below are the full source paths, unlike the time-window branch,
                    // which places entries below the host name.
                    String zipFilePath = collectionDir + File.separator + zipFileShortName;
                    TFACLogger.collectionlogger.debug("target : " + zipFilePath);
                    ZipOutputStream zipStream = null;
                    try {
                        zipStream = new ZipOutputStream(new FileOutputStream(zipFilePath));
                    } catch (FileNotFoundException e) {
                        TFACLogger.collectionlogger.error("DiagCollection : FileNotFoundException for " + zipFilePath);
                    }
                    if (zipStream == null) {
                        return;
                    }
                    byte[] buffer = new byte[1024];
                    Iterator fileIterator = fileNames.iterator();
                    while (fileIterator.hasNext()) {
                        String fileName = (String) fileIterator.next();
                        try {
                            // Before each file the repository is checked; once it has been closed
                            // for lack of space the partial zip is deleted and the action fails.
                            if (RepositoryManager.getInstance().isRepositoryOpen()) {
                                diaglogs.writeLog("Adding " + fileName + " to " + zipFilePath, false);
                                try (FileInputStream fileIn = new FileInputStream(fileName)) {
                                    zipStream.putNextEntry(new ZipEntry(fileName));
                                    int read;
                                    while ((read = fileIn.read(buffer)) > 0) {
                                        zipStream.write(buffer, 0, read);
                                    }
                                    zipStream.closeEntry();
                                }
                                continue;
                            }
                            TFACLogger.collectionlogger.error("Repository is full and closed");
                            IOUtils.closeQuietly(zipStream);
                            TFACLogger.collectionlogger.debug("Deleting file " + zipFilePath);
                            if (new File(zipFilePath).delete()) {
                                TFACLogger.collectionlogger.debug("Successfully deleted " + zipFilePath);
                            }
                            callingAction.setActionFailed("Repository is full");
                            callingAction.store();
                            return;
                        } catch (IOException e) {
                            TFACLogger.collectionlogger.error("DiagCollection : IOException while adding files to zip");
                        }
                    }
                    zipStream.close();
                    TFACLogger.collectionlogger.debug("Completed diag collection. Updating action status...");
                    diaglogs.writeLog("Completed Collection of zip files on local node.", true);
                    callingAction.setActionComplete();
                    callingAction.store();
                    // A remote node reports completeddiagcollection with the zip's absolute path
                    // and byte length in a single line to the requester.
                    if (isRemoteHost) {
                        TFACLogger.collectionlogger.debug("Send back to master: " + mayNeedMaskedHostname);
                        File zipFile = new File(zipFilePath);
                        String requestText = myHostName + ":" + "completeddiagcollection" + ":"
                                + zipFile.getAbsolutePath() + ":" + zipFile.length();
                        TFACLogger.collectionlogger.debug("Making Socket connection to :" + mayNeedMaskedHostname);
                        try (SSLSocket clientSocket = SocketManager.getSecureSocketConnection(mayNeedMaskedHostname,
                                Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
                            if (clientSocket == null) {
                                TFACLogger.collectionlogger.debug("Unable to connect to " + mayNeedMaskedHostname);
                            } else {
                                try (PrintWriter out1 = new PrintWriter(clientSocket.getOutputStream(), true)) {
                                    out1.println(requestText);
                                } catch (IOException e) {
                                    TFACLogger.logger.error("IOException while reading Socket Streams : "
                                            + e.getMessage(), e);
                                }
                                if (!clientSocket.isClosed()) {
                                    clientSocket.close();
                                }
                            }
                        } catch (IOException e) {
                            TFACLogger.collectionlogger.error(
                                    "Exception while sending message to initiating host that job is completed", e);
                        }
                    }
                }
            }

            // Time-window collection: the flags are parsed again for the window and options, the
            // record is updated, CRS state is gathered for CHM, remote nodes are started, the
            // local zip is built by zipFilesForDate, and redaction, upload, result reporting and
            // analysis follow.
            if (collectByTime) {
                String completeArgs = flagsForCollection.trim();
                args = completeArgs.split(" ");
                int since = 0;
                Date startDate = null, endDate = null;
                boolean noTrim = false;
                boolean isACRSanitize = false;
                boolean isACRMask = false;
                // True means core files are left out; -cores sets it to false.
                boolean no_core = true;
                HashSet<String> nodeList = null;
                boolean sendToMaster = false;
                boolean updateEndtime = false;
                Date chmosEndDate = null;
                Date chmosStartDate = null;
                // True means extra diagnostic files are collected; -noextra sets it to false. It
                // is passed to zipFilesForDate as extraFiles and to remoteZips as extra.
                boolean noExtra = true;
                boolean extraFlag = false;
                boolean collectAllDirs = false;
                ArrayList collectDirs = null;
                boolean collectDir = false;
                Properties.timezone = TimeZoneUtil.getSessionTimeZone();
                String requestTimezone = null;

                for (int j = 0; j < args.length; j++) {
                    String parm = args[j].trim();
                    if (parm.equalsIgnoreCase("-timezone")) {
                        // Must come before -s and -e, which compare against it; remoteZips puts
                        // -timezone first in every forwarded request.
                        requestTimezone = args[j + 1];
                    } else if (parm.equalsIgnoreCase("-nodelist")) {
                        // Node names arrive joined by underscores; a value without an underscore
                        // leaves the set empty.
                        String nodes = args[j + 1];
                        nodeList = new HashSet<>();
                        TFACLogger.collectionlogger.debug("Nodes: " + nodes);
                        if (nodes.contains("_")) {
                            String[] nodeNames = nodes.split("_");
                            nodeList = new HashSet<>(Arrays.asList(nodeNames));
                            TFACLogger.collectionlogger.debug("Nodes: " + nodeList);
                        }
                    } else if (parm.equalsIgnoreCase("-since")) {
                        // "2d", "5h" or "30m" counts back from now: the number before the first
                        // unit letter is subtracted, with d tested before h before m. "12h" gives
                        // a window from twelve hours ago to now, and updateEndtime lets
                        // zipFilesForDate move the end to after inventory.
                        String duration = args[j + 1];
                        Calendar calendar = Calendar.getInstance();
                        endDate = calendar.getTime();
                        if (duration.contains("d")) {
                            calendar.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(duration.substring(0, duration.indexOf("d"))));
                        } else if (duration.contains("h")) {
                            calendar.add(Calendar.HOUR, -Integer.parseInt(duration.substring(0, duration.indexOf("h"))));
                        } else if (duration.contains("m")) {
                            calendar.add(Calendar.MINUTE, -Integer.parseInt(duration.substring(0, duration.indexOf("m"))));
                        }
                        startDate = calendar.getTime();
                        updateEndtime = true;
                    } else if (parm.equalsIgnoreCase("-updateendtime")) {
                        updateEndtime = true;
                    } else if (parm.equalsIgnoreCase("-duration")) {
                        // With -event the window is centred on the instance startup time or,
                        // failing that, the shutdown time: "2h" around an event at 10:00 runs from
                        // 08:00 to 12:00. A missing event time fails the action.
                        if (flagsForCollection.contains("-event")) {
                            String eid = null;
                            String[] argsval = (" " + flagsForCollection).split(" " + "-");
                            for (int index = 0; index < argsval.length; index++) {
                                if (argsval[index].startsWith("event" + " ")) {
                                    eid = argsval[index].replaceFirst("event" + " ", "").trim();
                                    break;
                                }
                            }
                            TFACLogger.collectionlogger.debug("eventId : " + eid);
                            Date eventTime = null;
                            String filename = null;
                            InstanceStartup startEvent = InstanceStartup.getEvent(eid);
                            if (startEvent != null) {
                                eventTime = startEvent.getStartupTime();
                                filename = startEvent.getFileName();
                            }
                            if (eventTime == null) {
                                InstanceShutdown stopEvent = InstanceShutdown.getEvent(eid);
                                if (stopEvent != null) {
                                    eventTime = stopEvent.getShutdownTime();
                                    filename = stopEvent.getFileName();
                                }
                            }
                            if (eventTime == null) {
                                TFACLogger.collectionlogger.debug("No event time found for event id : " + eid);
                                callingAction.setActionFailed(
                                        "Event time could not be determined for event id : " + eid);
                                callingAction.store();
                                return;
                            }
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(eventTime);
                            String duration = args[j + 1];
                            if (duration.contains("d")) {
                                cal.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(duration.substring(0, duration.indexOf("d"))));
                            } else if (duration.contains("h")) {
                                cal.add(Calendar.HOUR, -Integer.parseInt(duration.substring(0, duration.indexOf("h"))));
                            }
                            startDate = cal.getTime();
                            cal.setTime(eventTime);
                            if (duration.contains("d")) {
                                cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(duration.substring(0, duration.indexOf("d"))));
                            } else if (duration.contains("h")) {
                                cal.add(Calendar.HOUR, Integer.parseInt(duration.substring(0, duration.indexOf("h"))));
                            }
                            endDate = cal.getTime();
                            TFACLogger.collectionlogger
                                    .debug("startDate : " + startDate + " endDate : " + endDate);
                            // The event's file picks what to collect: an RDBMS file adds its own
                            // database, and the other listed components are added with no value
                            // list.
                            FileEntity fileEnt = TFAInventoryManager.getFileEntity(filename);
                            if (fileEnt != null) {
                                String component = fileEnt.getComponent();
                                if (component.equalsIgnoreCase("RDBMS")) {
                                    String database = fileEnt.getDatabase();
                                    List<String> databaselist = new ArrayList<String>();
                                    databaselist.add(database);
                                    components.put("rdbms", databaselist);
                                } else if (component.equals("ASM")) {
                                    components.put("asm", null);
                                } else if (component.equals("CRS")) {
                                    components.put("crs", null);
                                } else if (component.equals("OS")) {
                                    components.put("os", null);
                                } else if (component.equals("INSTALL")) {
                                    components.put("install", null);
                                }
                            }
                        }
                    } else if (parm.equalsIgnoreCase("-s")) {
                        TFACLogger.collectionlogger.debug("Found Start Date Flag");
                        // -s and -e come from remoteZips in MM.dd.yyyy.HH.mm form in the
                        // initiator's zone; when that zone differs from this node's session zone
                        // the hour difference is added.
                        startDate = getDateFromString(args[j + 1]);
                        TFACLogger.collectionlogger.debug("Start Date: " + startDate.toString());
                        TFACLogger.collectionlogger.debug("Remote timezone: " + requestTimezone);
                        TFACLogger.collectionlogger.debug("Local timezone: " + Properties.timezone);
                        if (!requestTimezone.equals(Properties.timezone)) {
                            int tzDiffStartTime = TimeZoneUtil.getDifferenceBetweenLocalAndRemoteTZ(requestTimezone);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(startDate);
                            TFACLogger.collectionlogger.debug("startDate : " + startDate);
                            cal.add(Calendar.HOUR, tzDiffStartTime);
                            startDate = cal.getTime();
                            TFACLogger.collectionlogger
                                    .debug("startDate after applying diff between default and session TZ  : "
                                            + startDate);
                        }
                    } else if (parm.equalsIgnoreCase("-e")) {
                        TFACLogger.collectionlogger.debug("Found End Date Flag");
                        endDate = getDateFromString(args[j + 1]);
                        TFACLogger.collectionlogger.debug("End Date: " + endDate.toString());
                        TFACLogger.collectionlogger.debug("Remote timezone: " + requestTimezone);
                        TFACLogger.collectionlogger.debug("Local timezone: " + Properties.timezone);
                        if (!requestTimezone.equals(Properties.timezone)) {
                            int tzDiffStartTime = TimeZoneUtil.getDifferenceBetweenLocalAndRemoteTZ(requestTimezone);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(endDate);
                            TFACLogger.collectionlogger.debug("endDate : " + endDate);
                            cal.add(Calendar.HOUR, tzDiffStartTime);
                            endDate = cal.getTime();
                            TFACLogger.collectionlogger
                                    .debug("endDate after applying diff between default and session TZ  : "
                                            + endDate);
                        }
                    } else if (parm.equalsIgnoreCase("-c")) {
                        TFACLogger.collectionlogger.debug("Found Cluster Flag");
                        isClusterRequest = true;
                    } else if (parm.equalsIgnoreCase("-notrim")) {
                        noTrim = true;
                    } else if (parm.equalsIgnoreCase("-sanitize")) {
                        isACRSanitize = true;
                    } else if (parm.equalsIgnoreCase("-mask")) {
                        isACRMask = true;

                    } else if (parm.equalsIgnoreCase("-chmNodelist")) {
                        // Comma list of hosts for CHM data; receiving it also makes this node ask
                        // for remote CHM.
                        getRemoteCHM = true;
                        List<String> remoteChmList = new ArrayList<String>();
                        String[] temp = args[j + 1].split(",");
                        for (String node : temp) {
                            remoteChmList.add(node.trim());
                        }
                        if (remoteChmList.size() > 0) {
                            chmNodelist = new HashSet<String>(remoteChmList);
                        }
                    } else if (parm.equalsIgnoreCase("-for")) {
                        Date forStartDate, forEndDate;
                        // -for with a time gives a 24-hour window centred on that moment and a
                        // 4-hour CHMOS window; -for with only a date gives that day up to 23:59:59
                        // for both.
                        if (flagsForCollection.contains(":") && (args[j + 2].contains(":"))) {
                            Date d = getDateFromString(args[j + 1] + " " + args[j + 2]);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(d);
                            // The Calendar is lenient, so an hour outside 0 to 23 rolls into the
                            // next or previous day: 05:00 minus 12 becomes 17:00 of the day
                            // before.
                            cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) - 12);
                            forStartDate = cal.getTime();
                            cal = Calendar.getInstance();
                            cal.setTime(d);
                            cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 12);
                            forEndDate = cal.getTime();
                            cal = Calendar.getInstance();
                            cal.setTime(d);
                            cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) - 2);
                            chmosStartDate = cal.getTime();
                            cal = Calendar.getInstance();
                            cal.setTime(d);
                            cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 2);
                            chmosEndDate = cal.getTime();
                        } else {
                            forStartDate = getDateFromString(args[j + 1]);
                            chmosStartDate = forStartDate;
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(forStartDate);
                            cal.set(Calendar.HOUR_OF_DAY, 23);
                            cal.set(Calendar.MINUTE, 59);
                            cal.set(Calendar.SECOND, 59);
                            forEndDate = cal.getTime();
                            chmosEndDate = forEndDate;
                        }
                        // All four bounds are moved by the hour difference between the default and
                        // session time zones.
                        int tzDiffStartTime = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(forStartDate);
                        TFACLogger.collectionlogger.debug("startDate : " + forStartDate);
                        cal.add(Calendar.HOUR, tzDiffStartTime);
                        startDate = cal.getTime();
                        TFACLogger.collectionlogger
                                .debug("startDate after applying diff between default and session TZ : "
                                        + startDate, tracefac);
                        cal = Calendar.getInstance();
                        cal.setTime(forEndDate);
                        TFACLogger.collectionlogger.debug("endDate : " + forEndDate);
                        cal.add(Calendar.HOUR, tzDiffStartTime);
                        endDate = cal.getTime();
                        TFACLogger.collectionlogger
                                .debug("endDate after applying diff between default and session TZ : "
                                        + endDate, tracefac);
                        cal = Calendar.getInstance();
                        cal.setTime(chmosStartDate);
                        TFACLogger.collectionlogger.debug("chmosStartDate : " + chmosStartDate);
                        cal.add(Calendar.HOUR, tzDiffStartTime);
                        chmosStartDate = cal.getTime();
                        TFACLogger.collectionlogger
                                .debug("chmosStartDate after applying diff between default and session TZ : "
                                        + chmosStartDate);
                        cal = Calendar.getInstance();
                        cal.setTime(chmosEndDate);
                        TFACLogger.collectionlogger.debug("chmosEndDate : " + chmosEndDate);
                        cal.add(Calendar.HOUR, tzDiffStartTime);
                        chmosEndDate = cal.getTime();
                        TFACLogger.collectionlogger
                                .debug("chmosEndDate after applying diff between default and session TZ : "
                                        + chmosEndDate);

                    } else if (parm.equalsIgnoreCase("-from")) {
                        String strDate;
                        // A time part is taken only when the flags contain a colon and the token
                        // after the date does too.
                        if (flagsForCollection.contains(":") && (args[j + 2].contains(":"))) {
                            strDate = args[j + 1] + " " + args[j + 2];
                        } else {
                            strDate = args[j + 1];
                        }
                        Date date = getDateFromString(strDate);
                        int tzDiffStartTime = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        TFACLogger.collectionlogger.debug("startDate : " + date);
                        cal.add(Calendar.HOUR, tzDiffStartTime);
                        startDate = cal.getTime();
                        TFACLogger.collectionlogger.debug(
                                "startDate after applying diff between default and session TZ  : " + startDate);
                    } else if (parm.equalsIgnoreCase("-to")) {
                        String strDate;
                        if (flagsForCollection.contains(":") && (args[j + 2].contains(":"))) {
                            strDate = args[j + 1] + " " + args[j + 2];
                        } else {
                            strDate = args[j + 1];
                        }
                        // A literal "null" value leaves endDate unset, and it is filled with the
                        // current time below.
                        if (strDate != null && !strDate.equals("null")) {
                            TFACLogger.collectionlogger.debug("endDateString : " + endDate);
                            Date date = getDateFromString(strDate);
                            TFACLogger.collectionlogger.debug("endDate : " + date);
                            int tzDiffStartTime = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            cal.add(Calendar.HOUR, tzDiffStartTime);
                            endDate = cal.getTime();
                            TFACLogger.collectionlogger
                                    .debug("endDate after applying diff between default and session TZ : "
                                            + endDate);
                        }
                    } else if (parm.equalsIgnoreCase("-copy")) {
                        sendToMaster = true;
                    } else if (parm.equalsIgnoreCase("-collectdir")) {
                        collectDir = true;
                        List<String> collectDirList = new ArrayList<String>();
                        String[] temp = args[j + 1].split(",");
                        for (String dir : temp) {
                            // ipscoll directories are node specific: on the initiator only
                            // ipscoll_<thisHost> paths are kept, while on a remote node every
                            // ipscoll path has the requester's name replaced by this host's name,
                            // read as a regular expression. Paths without ipscoll are kept on
                            // every node.
                            if (dir.trim().contains("ipscoll_" + myHostName) && !isRemoteHost) {
                                collectDirList.add(dir.trim());
                                TFACLogger.collectionlogger.debug("ipscollDir for master host : " + dir.trim()); 
                            } else if (!dir.trim().contains("ipscoll")) {
                                collectDirList.add(dir.trim());
                            } else if (isRemoteHost) {
                                String dirName = dir.trim().replaceAll(mayNeedMaskedHostname, myHostName);
                                collectDirList.add(dirName);
                                TFACLogger.collectionlogger.debug("ipscollDir for remote host : " + dirName);
                            }
                        }

                        if (collectDirList.size() > 0) {
                            collectDirs = (ArrayList) collectDirList;
                        }
                        
                    } else if (parm.equalsIgnoreCase("-collectalldirs")) {
                        collectAllDirs = true;
                    } else if (parm.equalsIgnoreCase("-pattern")) {
                        // Comma-separated regular expressions, each trimmed.
                        pattern = new ArrayList<String>();
                        List<String> patternList = new ArrayList<String>();
                        String[] temp = args[j + 1].split(",");

                        for (String patternName : temp) {
                            patternList.add(patternName.trim());
                        }
                        if (patternList.size() > 0) {
                            pattern = new ArrayList<String>();
                            pattern = patternList;
                        }
                        TFACLogger.collectionlogger.debug("pattern: " + pattern);

                    } else if (parm.equalsIgnoreCase("-noextra")) {
                        noExtra = false;
                    } else if (parm.equalsIgnoreCase("-cores")) {
                        no_core = false;
                    } else if (parm.equals("-metadata")) {
                        // _TFAOPSEP_ and _TFASEMICOLON_ carry spaces and semicolons inside a
                        // single flag token; they are turned back before the JSON is validated.
                        String metadataStr = args[j + 1].replaceAll("_TFAOPSEP_", " ").replaceAll("_TFASEMICOLON_",";");
                        TFACLogger.collectionlogger.debug("Received metadata :" + metadataStr);
                        if (JSONUtil.isJSONValid(metadataStr)) {
                            metaEvent = JSONUtil.getJSONFields(metadataStr);
                        } else {
                            TFACLogger.collectionlogger.error("JSON :" + metadataStr + " is invalid");
                        }

                    } else if (parm.equals("-nologs")) {
                        noLogs = true;
                    }
                }

                // With no end from -e, -to, -for, -duration or -since the window ends now.
                if (endDate == null) {
                    endDate = Calendar.getInstance().getTime();
                    TFACLogger.collectionlogger.debug("Setting endDate : " + endDate);
                }

                collEntity.setStartTime(startDate);
                collEntity.setEndTime(endDate);

                collEntity.setRequestUser(user);
                // Union of collection and action component names.
                Set<String> componentList = new HashSet<String>(components.keySet());
                componentList.removeAll(actions.keySet());
                componentList.addAll(actions.keySet());
                collEntity.setComponentList(componentList);
                // A remote node stores the -nodelist set, which is null without -nodelist and
                // empty for a single name.
                if (isRemoteHost) {
                    collEntity.setNodeList(nodeList);
                }
                collEntity.store();
                TFACLogger.collectionlogger
                        .info("startDate : " + startDate + " endDate : " + endDate + " zipFileShortName : "
                                + zipFileShortName + " components : " + components + " actions : " + actions
                                + " remoteHosts : " + nodelist + " chmNodelist : " + chmNodelist
                                + " isClusterRequest : " + isClusterRequest + " isTrimOn : " + !noTrim
                                + " isACRSanitize: " + isACRSanitize + "isACRMask: " + isACRMask + " noCore : "
                                + no_core + " isNologs : " + noLogs + " request user : " + user);

                if (!isRemoteHost && isManualCollection) {
                    // Refers to the renaming done by getFileName.
                    diaglogs.writeLog("NOTE : Any file or directory name containing the string .com will be renamed to replace .com with dotcom",
                            true);
                    diaglogs.writeLog("Collection Name : " + zipFileShortName, true);
                }

                TFACLogger.collectionlogger.debug("clusterRequest: " + isClusterRequest);
                TFACLogger.collectionlogger.debug("isExadataVM: " + isExadataVM);
                if (isExadataVM) { // Copy locally and send to master
                    sendToMaster = true;
                }

                // A local CRS that is not running puts this host into chmNodelist.
                if (!Utilities.isCRSRunning()) {
                    chmNodelist.add(myHostName.toLowerCase());
                }

                String response = "DONE";
                String requestText = myHostName + ":" + "isCRSRunning";
                // Each other node is asked isCRSRunning, and its first DONE, SUCCESS or FAIL line
                // is taken as the answer. An unreachable node or a FAIL answer puts the node into
                // chmNodelist; response is reset for each node so one node's FAIL does not carry
                // over.
                for (String master : nodelist) {
                    if (!master.equalsIgnoreCase(myHostName)) {
                        response = "DONE";
                        TFACLogger.collectionlogger.debug("Making Socket connection to : " + master);
                        try (SSLSocket clientSocket = SocketManager.getSecureSocketConnection(master.trim(),
                                Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
                            if (clientSocket == null) {
                                chmNodelist.add(master.toLowerCase());
                                continue;
                            } else {

                                try (PrintWriter out1 = new PrintWriter(clientSocket.getOutputStream(), true);
                                        BufferedReader br1 = new BufferedReader(
                                                new InputStreamReader(clientSocket.getInputStream()))) {
                                    String fromServer = null;
                                    out1.println(requestText);

                                    while ((fromServer = br1.readLine()) != null) {

                                        if (fromServer.equals("DONE") || fromServer.equals("SUCCESS")
                                                || fromServer.equals("FAIL")) {
                                            TFACLogger.collectionlogger.debug(
                                                    "IsCRSRunning in " + master + " : " + fromServer);
                                            response = fromServer;
                                            break;
                                        }
                                    }
                                    br1.close();
                                    out1.close();
                                } catch (IOException e) {
                                    TFACLogger.logger.error("IOException while reading Socket Streams : "
                                            + e.getMessage(), e);
                                }
                            }
                            if (!clientSocket.isClosed()) {
                                clientSocket.close();
                            }
                        } catch (UnknownHostException e) {
                            TFACLogger.collectionlogger.error("Don't know about host: " + master);
                        } catch (IOException e) {
                            TFACLogger.collectionlogger
                                    .error("IOException in getting chmNodelist : " + e.getMessage(), e);
                        }
                        if (response.equals("FAIL")) {
                            chmNodelist.add(master.toLowerCase());
                        }
                    }

                }

                // With this host in chmNodelist the CHM data of the others is requested too.
                if (chmNodelist.contains(myHostName.toLowerCase())) {
                    getRemoteCHM = true;
                }

                if (isClusterRequest || isExadataVM) {
                    if (!isRemoteHost) {// Cluster request
                        // On the initiator of a cluster request each other node gets a ZipEntity
                        // stored as remote with this action's metadata; its uuid goes out with the
                        // request as -uid so the remote node's zip entity carries the same id.
                        ZipEntityDA zipEntityDA = new ZipEntityDA();
                        ZipEntity remotezipentity = null;
                        diaglogs.writeLog("Collecting diagnostics from hosts : " + maskedNodes.toString(), true);

                        for (String remoteNode : nodelist) {
                            if (remoteNode.equalsIgnoreCase(myHostName) == false) {
                                String hostShortName = StringUtil.getReplacementFor(remoteNode);
                                remotezipentity = new ZipEntity(hostShortName + "." + zipFileShortName,
                                        hostShortName + "." + zipFileShortName, remoteNode, remoteNode, startDate, endDate);
                                remotezipentity.setIsRemote(true);
                                remotezipentity.setEvents(callingAction.getMetadata());
                                zipEntityDA.pIdx.put(remotezipentity);
                                remoteZips(startDate, endDate, components, actions, remoteNode, nodelist, sendToMaster, customTag,
                                        !noTrim, isACRSanitize, isACRMask, user, eventId, updateEndtime, noExtra, collectAllDirs, collectDir, collectDirs, remotezipentity.getUuid(),
                                        collectionId, no_core, document, xmlFilterfile, noLogs);
                            }
                        }

                        // The monitor thread joins this thread's group and is registered under
                        // collectionId before it starts; run drains the queue further down.
                        messageQueue = new LinkedBlockingQueue<String>(2000);
                        RemoteCollectionMonitor monitor = new RemoteCollectionMonitor(collectionId, messageQueue,
                                new HashSet<String>(nodelist));
                        remoteMonitor = new Thread(Thread.currentThread().getThreadGroup(), monitor,
                                "RemoteMonitor_" + collectionId);
                        TFACLogger.collectionlogger.debug("Starting TFA RemoteMonitor Thread...");
                        collectObjects("RemoteMonitor", monitor);
                        remoteMonitor.start();
                    }
                }

                if (RepositoryManager.getInstance().isRepositoryOpen()) {
                    if (nodelist.contains(myHostName)) {
                        String status = "";
                        // Arguments are matched by position, and several of zipFilesForDate's
                        // parameter names differ from what is passed: for example isACRMask
                        // arrives as isInvoked and user arrives as tags.
                        status = zipFilesForDate(startDate, endDate, uuid, components, actions, customTag, eventId,
                                !noTrim, isACRMask, isACRSanitize, user, chmosStartDate, chmosEndDate, updateEndtime,
                                noExtra, extraFlag, collectAllDirs, collectDirs, collectDir, isRemoteHost, mayNeedMaskedHostname, no_core, xmlString, document, xmlFilterPath,
                                noLogs, isClusterRequest, cellIpsFile);
                        if (stopThread) {
                            callingAction.setActionFailed("INTERRUPTED");
                            callingAction.store();
                            return;
                        }

                        // A "Failed<reason>" status is logged and stored without the prefix; a
                        // remote node also reports the full text to the initiator and stops here.
                        if (status.startsWith("Failed")) {
                            String failure = status.replace("Failed", "");
                            diaglogs.writeLog(replacedHostName + ":" + "Failed" + " -" + failure,false);
                            callingAction.setActionFailed(failure);
                            callingAction.store();
                            TFACLogger.collectionlogger
                                    .info("DiagCollection " + callingAction.getActionStatus());

                            if (isRemoteHost) {
                                sendRequestToMaster(myHostName + ":" + "remotediagmonitor" + ":" + collectionId
                                        + ":" + status, mayNeedMaskedHostname);
                                return;
                            }
                        }
                    }

                    // Without -sanitize or -mask the mode comes from Global.redact.
                    if (!isACRSanitize && !isACRMask) {
                        if (Global.redact.toLowerCase().contentEquals("sanitize")) {
                            isACRSanitize = true;
                        } else if (Global.redact.toLowerCase().contentEquals("mask")) {
                            isACRMask = true;
                        }
                    }

                    // Read as (manual and tag not starting with auto_srdc) or envType other than
                    // ATP; only an automatic or auto_srdc collection in ATP skips this block.
                    if (isManualCollection && !customTag.toLowerCase().startsWith("auto_srdc")
                            || !Properties.envType.equals("ATP")) {
                        String acrDirectoryPath = Properties.getAHFHome() + File.separator + "common"
                                + File.separator + "acr";
                        String acrHomePath = acrDirectoryPath + File.separator + "acr_home";
                        // Redaction needs the acr_home directory; it runs as the requesting user
                        // on the zip named with myHostName in the tag directory.
                        if ((isACRSanitize || isACRMask) && new File(acrHomePath).exists()) {
                            diaglogs.writeLog("Redacting the collection...", true);
                            TFACLogger.collectionlogger.info("Redacting the collection - " + zipFileShortName);
                            String fileName = RepositoryManager.getInstance().getDirectory() + File.separator
                                    + customTag + File.separator + myHostName + "." + zipFileShortName;
                            try {
                                String runacrScriptPath = Properties.getTFAHome() + File.separator + "bin"
                                        + File.separator + "tfa_runacr.pl";
                                String redactMode = "-mask";
                                if (isACRSanitize) {
                                    redactMode = "-sanitize";
                                } else if (isACRMask) {
                                    redactMode = "-mask";
                                }
                                if (!Properties.isWindows()) {
                                    TFACLogger.collectionlogger
                                            .info("Redaction Script: " + runacrScriptPath + " Options: " + redactMode);
                                    String[] subArgs = new String[] { runacrScriptPath, redactMode, "-ahf_home",
                                            Properties.ahfHome, "-i", fileName };
                                    TFACLogger.collectionlogger.debug("Redaction cmd - su " + user + " -c "
                                            + Properties.getPerlPath() + " " + Arrays.toString(subArgs));
                                    Process p = ExecUtil.execute(Properties.getPerlPath(), subArgs, user);
                                    BufferedReader output = new BufferedReader(
                                            new InputStreamReader(p.getInputStream()));
                                    BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                                    String output_line = null;
                                    while ((output_line = output.readLine()) != null) {
                                        TFACLogger.collectionlogger.debug("Redaction output - " + output_line);
                                        // The script reports the new host name after the marker
                                        // "maskedHostName :"; the text after it becomes the
                                        // replacement host name used to rename the collection
                                        // below.
                                        if (output_line.contains("maskedHostName")) {
                                            maskedHostn = output_line.split("maskedHostName :", 2)[1];
                                            diaglogs.writeLog("Redacted masked Host name :" + maskedHostn, true);
                                            replacedHostName = maskedHostn;
                                        }
                                    }
                                    // Standard error is read only after standard output has
                                    // closed.
                                    while ((output_line = err.readLine()) != null) {
                                        TFACLogger.collectionlogger.error("Redaction error - " + output_line);
                                    }
                                    int ret = p.waitFor();
                                    if (ret == 0) {
                                        diaglogs.writeLog("Successfully redacted the collection", true);
                                    } else {
                                        diaglogs.writeLog("Failed to redact the collection", true);
                                    }
                                } else {
                                    diaglogs.writeLog("Sanitize and Mask features currently not supported on windows.",
                                            true);
                                }

                            } catch (Exception e) {
                                TFACLogger.collectionlogger.error(
                                        "Failed to redact collection - " + e.getMessage(), e);
                            }
                        }
                    } else {
                        diaglogs.writeLog("Not Redacting this Auto Collection on ATP ENV...", true);
                    }
                    // After redaction the zip carries the masked host name, so targetName and the
                    // stored zip file name are recomputed from it.
                    if (null != maskedHostn) {
                        target = getTargetName(maskedHostn, zipFileShortName, customTag);
                        targetName = target;
                        TFACLogger.collectionlogger.debug("Target name : " + targetName);
                        collEntity.setZipFileName(maskedHostn + "." + zipFileShortName);
                        collEntity.store();
                    }

                    // An SR number doubles as the upload id; two slots are reserved only if -id
                    // had not already reserved them.
                    if (null != srNumber) {
                        if (null == uploadId) {
                            cmdArrVarLength += 2;
                        }
                        uploadId = srNumber;
                    }

                    // An id without a destination sends the upload to a fixed default destination
                    // name.
                    if (null == uploadTo && null != uploadId) {
                        uploadTo = "mos";
                    }

                    if (null != uploadTo) {
                        try {
                            // Get password
                            String uploadPass = Utilities.getpropertyValue_secret(uploadTo + ".https.password", user);
                            Utilities.getpropertyValue_secret(uploadTo + ".https.https_token", user);
                            if (uploadPass == null || uploadPass.equals("")) {
                                TFACLogger.collectionlogger
                                        .info("Upload configuration password not found for " + uploadTo);
                            }
                            String uploadFilePath = null;
                            String temporaryFile = null;

                            uploadFilePath = RepositoryManager.getInstance().getDirectory() + File.separator
                                    + customTag + File.separator + collEntity.getZipFileName();

                            TFACLogger.collectionlogger
                                    .info("Uploading collection " + uploadFilePath + " to " + uploadTo);
                            diaglogs.writeLog("Uploading collection to " + uploadTo, true);

                            try {
                                int count = 0;
                                // Five fixed arguments plus the counted optional pairs; each
                                // non-null option fills two slots. With -sr alone the seven
                                // entries are upload -name <dest> -file <path> -id <sr>.
                                String[] subArgs = new String[5 + cmdArrVarLength];
                                subArgs[count++] = "upload";
                                subArgs[count++] = "-name";
                                subArgs[count++] = uploadTo;
                                subArgs[count++] = "-file";
                                subArgs[count++] = uploadFilePath;

                                if (null != uploadId) {
                                    subArgs[count++] = "-id";
                                    subArgs[count++] = uploadId;
                                }

                                if (null != httpsHeader) {
                                    subArgs[count++] = "-header";
                                    subArgs[count++] = httpsHeader;
                                }

                                if (null != tls) {
                                    subArgs[count++] = "-tls";
                                    subArgs[count++] = tls;
                                }

                                if (null != ciphers) {
                                    subArgs[count++] = "-ciphers";
                                    subArgs[count++] = ciphers;
                                }

                                if (null != insecure) {
                                    subArgs[count++] = "-insecure";
                                    subArgs[count++] = insecure;
                                }

                                TFACLogger.collectionlogger.info("Upload cmd - " + Arrays.toString(subArgs));

                                // Runs the control tool as the requesting user; its output is only
                                // logged, and the exit code decides the message written to the
                                // diag log.
                                Process p = ExecUtil.execute(Properties.getTFACtl(), subArgs, user);

                                BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()));
                                BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));

                                String output_line = null;
                                while ((output_line = output.readLine()) != null) {
                                    TFACLogger.collectionlogger.debug("Upload output - " + output_line);
                                }
                                while ((output_line = err.readLine()) != null) {
                                    TFACLogger.collectionlogger.error("Upload error - " + output_line);
                                }

                                int ret = p.waitFor();
                                if (ret == 0) {
                                    TFACLogger.logger.info("Successfully uploaded collection to " + uploadTo);
                                    diaglogs.writeLog("Successfully uploaded collection to " + uploadTo, true);

                                } else {
                                    TFACLogger.logger.error(
                                            "Failed to upload collection to " + uploadTo + ". Exit value - " + ret);
                                    diaglogs.writeLog("Failed to upload collection to " + uploadTo
                                            + ". Check tfa logs for more details.", true);
                                }
                            } catch (Exception e2) {
                                TFACLogger.logger.error("FAILED to upload collection to " + uploadTo);
                                diaglogs.writeLog("FAILED to upload collection to " + uploadTo, true);
                                e2.printStackTrace();
                            } finally {
                                if (null != temporaryFile) {
                                    new File(temporaryFile).delete();
                                }
                            }
                        } catch (Exception e) {
                            TFACLogger.collectionlogger
                                    .error("Failed to upload collection " + zipFileShortName + " to "
                                            + uploadTo);
                            e.printStackTrace();
                        }
                    }

                    // A PAR upload thread takes over, and the OSS upload below is disabled.
                    if (preAuthRequestURL != null) {
                        UploadCollection uploadProcess = new UploadCollection(collectionId, target, "PAR",
                                preAuthRequestURL);
                        uploadProcess.start();
                        upload_to_oss = false;
                    }
                    if(isManualCollection && Properties.envType.equals("ATP"))
                        upload_to_oss=false;
                    // The OSS upload runs through Utilities.upload_to_OSS, and its exit code is
                    // stored with an UploadCollection record.
                    if (Global.ossUrl != null && !Global.ossUrl.isEmpty() && !Global.ossUrl.equals("null") && upload_to_oss == true) {
                        int path_exist = Utilities.upload_to_OSS(targetName);
                        UploadCollection OSSUploader;
                        OSSUploader = new UploadCollection(collectionId, targetName,
                                                           Global.ossType != null ? Global.ossType : "casper", Global.ossUrl);
                        OSSUploader.setExitCode(path_exist);
                        OSSUploader.store();
                    }

                    // A remote node with -copy and its own repository reports
                    // donebuildingremotezip followed by uuid, zip size, the size of the file named
                    // by getZipInfoFileName, diag log size, eventId and tag; with split zips it
                    // adds the part count and the sizes of parts 1 to n.
                    if (isRemoteHost && sendToMaster && !sharedRepo) {
                        TFACLogger.collectionlogger.debug("Send back to master : "
                                + mayNeedMaskedHostname);
                        File f = new File(RepositoryManager.getInstance().getDirectory() + File.separator + replacedHostName + "." + zipFileShortName);
                        if (customTag != null) {
                            f = new File(RepositoryManager.getInstance().getDirectory() + File.separator + customTag + File.separator + replacedHostName + "." + zipFileShortName);
                        }
                        File zipEntityFile = new File(f.getAbsoluteFile().getParent() + File.separator + collEntity.getZipInfoFileName());
                        File diaglogf1 = new File(diaglogs.getDiagLog());

                        String name_file = myHostName + ":" + "remotediagmonitor" + ":" + collectionId + ":"
                                + "donebuildingremotezip" + " " + uuid + " " + f.length() + " "
                                + zipEntityFile.length() + " " + diaglogf1.length()
                                + " " + eventId + " " + customTag;
                        if (additionalZipCounter > 0) {
                            String zipSuffixes = "";
                            // Starts at 1 because zipSizes[0] is the first zip, whose size
                            // f.length() already sends.
                            for (int i = 1; i < zipSizes.size(); i++) {
                                zipSuffixes = zipSuffixes + " " + zipSizes.get(i);
                            }
                            collEntity.setAdditionalZipCounter(additionalZipCounter);
                            collEntity.setZiplist();
                            collEntity.store();
                            name_file = myHostName + ":" + "remotediagmonitor" + ":" + collectionId + ":"
                                    + "donebuildingremotezip" + " " + uuid + " " + f.length() + " "
                                    + zipEntityFile.length() + " " + diaglogf1.length()
                                    + " " + eventId + " " + customTag + " "
                                    + additionalZipCounter + zipSuffixes;
                        }
                                            
                        // The redacted zip name is sent before the completion message.
                        if (null != maskedHostn && isRemoteHost) {
                            String maskedHostnamezip = maskedHostn+ "." + zipFileShortName;
                            String mapmaskedhosnt = myHostName + ":" + "remotediagmonitor" + ":" + collectionId + ":"+ "redactedCollection"  + " " + maskedHostnamezip;
                            TFACLogger.collectionlogger.debug( "Remote request for maskednameforremotecollections action : "+mapmaskedhosnt);
                            sendRequestToMaster(mapmaskedhosnt,mayNeedMaskedHostname);
                        }
  
                      
                        sendRequestToMaster(name_file,mayNeedMaskedHostname);
                    }

                    // Every remote node that reaches this point ends with a Completed line,
                    // whatever happened to the upload.
                    if (isRemoteHost) {
                        String remoteStatus = myHostName + ":" + "remotediagmonitor" + ":" + collectionId + ":"
                                + "Completed";
                        sendRequestToMaster(remoteStatus, mayNeedMaskedHostname);
                    }

                    // A failure set earlier, such as a failed local zip on the initiator, is kept.
                    if (!callingAction.getActionStatus().startsWith("FAILED-")) {
                        callingAction.setActionComplete();
                        callingAction.store();
                    }

                    // Polls without blocking until the monitor thread has ended and the queue is
                    // empty. Each message resets the idle timer; lines containing Failed or
                    // Completed are logged as Summary lines and, with a PAR list, add a JSON
                    // object for the host named before the first "!".
                    if (remoteMonitor != null) {
                        if (remoteMonitor.isAlive() || !messageQueue.isEmpty()) {
                            diaglogs.writeLog("Remote Collection in Progress...", true);
                        }
                        String remoteStatus = null;
                        long startTime = Calendar.getInstance().getTimeInMillis();
                        long minutes = 60;
                        long endTime = 0;
                        while (remoteMonitor.isAlive() || !messageQueue.isEmpty()) {
                            remoteStatus = messageQueue.poll();
                            if (remoteStatus != null) {
                                startTime = Calendar.getInstance().getTimeInMillis();
                                TFACLogger.collectionlogger.debug("remoteStatus: " + remoteStatus);
                                if (remoteStatus.contains("Failed") || remoteStatus.contains("Completed")) {
                                   
                                    diaglogs.writeLog("Summary!" + remoteStatus,true);

                                    if (writer != null) {
                                        // since is reused as a first-object flag: 0 writes "[ {"
                                        // and later entries write "}, {", giving [ {..}, {..} ]
                                        // once the closing "} ]" is written for the local zip.
                                        if (since == 0) {
                                            writer.write("[ {" + '\n');
                                            since++;
                                        } else {
                                            writer.write("}, {" + '\n');
                                        }
                                        writer.write("  \"fileName\" : \"" + remoteStatus.split("!")[0].trim() + "." + zipFileShortName + "\"," + '\n');
                                        writer.write("  \"description\" : \"" + customTag + "\"" + '\n');
                                    }

                                }
                            }
                            // Whole minutes since the last message; after 61 silent minutes the
                            // value is 61, past the 60-minute limit, which drops to 30 once this
                            // node has split its own zip.
                            endTime = (Calendar.getInstance().getTimeInMillis() - startTime) / 60000;
                            if (additionalZipCounter == 0) {
                                minutes = 60;
                            } else {
                                minutes = 30;
                            }
                            if (endTime > minutes) {
                                diaglogs.writeLog("Failed to get remote collection status.", false);
                                break;
                            }
                        }
                    }

                    TFACLogger.collectionlogger.debug("Is SRDC :" + is_srdc);

                    // Grouped as (is_srdc and Global.analyze) or analyze, and only on the
                    // initiator with at least one SRDC name.
                    if ((is_srdc && Global.analyze || analyze) && mayNeedMaskedHostname.equals(myHostName) && null != srdcNames && !srdcNames.isEmpty()) {
                    
                        // Start the analyzer procedure 

                        diaglogs.writeLog("Analyzing collections ...", true);
                        long analysisStartTime = System.currentTimeMillis();

                        File file = new File(targetName);
                        String PARENT = file.getParent();

                        // Only the first SRDC name is analyzed, against the directory holding the
                        // zip.
                        String srdcFlagValue = srdcNames.split(",")[0];
                        TFACLogger.collectionlogger.debug("srdcFlagValue "+srdcFlagValue);

                        String[] analyzerArguments = new String[]{
                                "--srdc=" + srdcFlagValue,
                                "--diagDirs=" + PARENT,
                        };

                        AnalyzersFactory factory = AnalyzersFactory.instance();

                        try (Analyzer analyzer = factory.getAnalyzer(Analyzer.ANALYZER_NAME.DT_ANALYZER)) {
                            analyzer.execute(analyzerArguments, false);
                            TFACLogger.collectionlogger.debug(
                                "analyzer.foundResolutions() = " + analyzer.foundResolutions());
                            // Each result is copied next to the zip under its own file name,
                            // replacing an older copy.
                            analyzer.getResults().forEach((format, resultPath) -> {
                                String TARGETDIR = resultPath.getName(resultPath.getNameCount()-1).toString();
                                Path destinationPath1 = Paths.get(PARENT, TARGETDIR);
                                try {
                                    TFACLogger.collectionlogger.debug("Results of format " + format + " available at " + resultPath);
                                    Files.copy(resultPath, destinationPath1, StandardCopyOption.REPLACE_EXISTING);

                                } catch (Exception e) {
                                    TFACLogger.collectionlogger.error("failed to copy " + resultPath + " to " + destinationPath1 +  ". exptn msg: " + e.getMessage());
                                    e.printStackTrace();
                                }
                                TFACLogger.collectionlogger.debug("Results of format " + format + " available at " + destinationPath1);
                            });
                        } catch (Exception exe) {
                            TFACLogger.collectionlogger.error("Exception while calling analyzer. mesg:" + exe.getMessage());
                            exe.printStackTrace();
                        }

                        File resultsTxt = new File(PARENT + File.separator + "results.txt");
                        File resultsJson = new File(PARENT + File.separator + "results.json");

                        // When both result files exist their text goes to the diag log and both
                        // are added inside the first zip.
                        if (resultsTxt.exists() && resultsJson.exists()) {
                            BufferedReader txtReader = new BufferedReader(new FileReader(resultsTxt));
                            String results = "\n";
                            for (String line = txtReader.readLine(); line != null; line = txtReader.readLine()) {
                                results = results + line + "\n";
                            }
                            txtReader.close();
                            diaglogs.writeLog(results, true);
                            
                            //add the results.txt / results.json to the collection zip
                            addResultFileToZip(file, resultsTxt, resultsJson);
                        }
                                    

                        Long analysisEndTime = System.currentTimeMillis();
                        Long noOfSeconds = (analysisEndTime - analysisStartTime)/1000;
                        diaglogs.writeLog("Total time taken to run Analyzer: " + noOfSeconds + "s", false);
                    }

                    
                    // The initiator writes its own summary line; status becomes Failed when the
                    // action was marked failed.
                    if (!isRemoteHost) {
                        String status = "Completed";
                        if (callingAction.getActionStatus().startsWith("FAILED-")) {
                            status = "Failed";
                        }
                        // The format is <host>!<summary>!<status>, with status Completed or
                        // Failed.
                        localSummary = replacedHostName + "!" + localSummary + "!" + status;
                        diaglogs.writeLog("Summary!" + localSummary, true);
                        diaglogs.writeLog("Completed collection of zip files.", true);
                    }

                    TFACLogger.collectionlogger.debug(
                            "DiagCollection[" + myHostName + "]: Completed diag collection");
                    // The initiator's own entry closes the PAR JSON array, and the list file is
                    // uploaded.
                    if (writer != null) {
                        if (since == 0) {
                            writer.write("[ {" + '\n');
                            since++;
                        } else {
                            writer.write("}, {" + '\n');
                        }
                        writer.write("  \"fileName\" : \"" + replacedHostName + "." + zipFileShortName + "\"," + '\n');
                        writer.write("  \"description\" : \"" + customTag + "\"" + '\n');
                        writer.write("} ]" + '\n');
                        writer.close();
                        UploadCollection uploadProcess = new UploadCollection(collectionId, parURLtmpFile, "PAR",
                                preAuthRequestURL);
                        uploadProcess.start();
                    }
                    try {
                        // An automatic collection on an ADE node is handed to Properties.adeUser
                        // instead of the requester.
                        if (!isManualCollection && Properties.nodeType.equals("ADE")
                                && Properties.adeUser != null) {
                            user = Properties.adeUser;
                        }
                        // Repeats the ownership and permission steps now that the collection's
                        // files exist.
                        if (!user.equals("root") && !(Properties.isWindows())) {
                            String group = FileHelper.getGroupName(user);
                            FileHelper.setOwner(repositoryPATH + customTag, user, group, true);
                            FileHelper.setOwner(repositoryPATH + customTag, user, group, false);
                        }
                        FileHelper.setPermission(repositoryPATH + File.separator + customTag, "rwx------");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With the repository closed no local zip is built; the action fails and a
                    // remote node tells the initiator.
                    TFACLogger.collectionlogger.info("Repository is full and closed.");
                    diaglogs.writeLog("Repository is full and closed", true);
                    callingAction.setActionFailed("Repository is full and closed in node "
                            + myHostName);
                    callingAction.store();
                    if (isRemoteHost) {
                        sendRequestToMaster(myHostName + ":" + "remotediagmonitor" + ":" + collectionId + ":"
                                + "Failed Repository is full and closed in node " + myHostName, mayNeedMaskedHostname);
                    }
                    return;
                }
            }

        } catch (InterruptedException e) {
            // An interrupt anywhere in the try marks the action INTERRUPTED and, on a remote node,
            // tells the requester the collection was interrupted.
            TFACLogger.collectionlogger.error("DiagCollection: " + collectionId + " Interrupted");
            callingAction.setActionFailed("INTERRUPTED");
            callingAction.store();
            if (isRemoteHost) {
                sendRequestToMaster(myHostName + ":" + "remotediagmonitor" + ":" + collectionId + ":"
                        + "Failed " + "Collection Interrupted", mayNeedMaskedHostname);
            }
            if (diaglogs != null) {
                diaglogs.writeLog("Failed Collection in " + myHostName, true);
            }
        } catch (Exception e) {
            // Any other exception fails the action with its message; a remote node reports an
            // exception to the requester.
            e.printStackTrace();
            TFACLogger.collectionlogger
                    .error("DiagCollection: " + collectionId + " Exception " + e.getMessage());
            callingAction.setActionFailed("Collection: " + collectionId + " Exception " + e.getMessage());
            callingAction.store();
            if (isRemoteHost) {
                sendRequestToMaster(myHostName + ":" + "remotediagmonitor" + ":" + collectionId + ":"
                        + "Failed " + "Exception in Collection", mayNeedMaskedHostname);
            }
            if (diaglogs != null) {
                diaglogs.writeLog("Failed Collection in " + myHostName + " : " + e.getMessage(), true);
            }
        } finally {
            // A BufferedWriter closed earlier ignores a second close.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        // When Global.inventoryAborted is set, a fresh inventory run with empty arguments is
        // started, published in Global.inventoryManagerThread and Global.inventoryThread, and the
        // flag is cleared.
        if (Global.inventoryAborted) {

            Action inventoryAction = new Action("runinventory", myHostName,
                    "DiagCollectionThread", "");
            TFAInventoryManager inventoryManager = new TFAInventoryManager(inventoryAction);
            Thread inventoryThread = new Thread(inventoryManager, "InventoryThread");
            Global.inventoryManagerThread = inventoryManager;
            Global.inventoryThread = inventoryThread;
            Global.inventoryAborted = false;
            TFACLogger.collectionlogger.debug("Inventory Thread resuming on Host : " + myHostName);
            if (inventoryThread != null) {
                inventoryThread.start();
            } else {
                TFACLogger.collectionlogger.error("Inventory Thread was not resumed on Host : " + myHostName);
            }
        }

    }

    /**
     * Both paths are made absolute and normalized before comparing, so "/repo/a/../../x" becomes
     * "/x" and fails. Path.startsWith compares whole name elements, so "/repo2" is not inside
     * "/repo".
     */
    private static boolean isInsideDirectory(String baseDir, String path) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        return Paths.get(path).toAbsolutePath().normalize().startsWith(base);
    }

	/**
	 * Return Status of a cell
	 * @param cellName
	 * @return exit value of the ping command
	 * @throws Exception 
	 */
	private int getCellStatus(String cellName) throws Exception
	{
		// Sends one ping with a two-second limit; Solaris takes a different argument order. Exit
		// value 0 means the cell answered.
		String pingCmdWorkDir = HandlersUtil.getCommandLocation("ping");

		String[] pingCmdArgs = null;
		if (Properties.isSolaris())
		{
			pingCmdArgs = new String[] { "-W", "2", "-s", cellName, "1","1" };
		}
		else
		{
			pingCmdArgs = new String[] { "-c", "1", "-w", "2", cellName };
		}
		
		
		TFACLogger.collectionlogger.info("Command to check cell status : " + pingCmdWorkDir + " " + Arrays.toString(pingCmdArgs));

		Process pingCell = ExecUtil.execute(pingCmdWorkDir, pingCmdArgs);

		return pingCell.waitFor();
		
	}


	/**
	 * Wait for 15 mins if there are any down cells
	 * @param cellList comma separated list of cells
	 * @return comma separated list of reachable cells if any cell was down, otherwise the given list
	 */
	private String checkCellAccessibility(String cellList)
	{ 
		
		TFACLogger.collectionlogger.info("Checking cell is reachable or not");
		String[] cells = cellList.split(",");
		// A first pass pings every cell. For a down cell it waits a minute at a time, re-pinging,
		// until the cell answers, that cell has had 15 waits, or totalWaitCount reaches 15. Once
		// any cell answers, waitForPingSucess stays false and later down cells get no waiting. If
		// any cell was down, a second pass decides the returned list.
		int cellDown = 0;
		boolean waitForPingSucess = true;
		int waitCount = 1;
		int totalWaitCount = 1;
		int exitVal = 0;
		StringBuffer unreachableCells = new StringBuffer();
		try {

			for (String cell : cells) {

				int cellWait = 0;
				exitVal = 0;
				TFACLogger.collectionlogger.info("Check cell status for : " + cell);
		    	exitVal = getCellStatus(cell);
				TFACLogger.collectionlogger.info("Exit Val from Check cell status : " + Integer.toString(exitVal));

				if ( exitVal > 0 ) {

		    		cellDown = 1 ;

					TFACLogger.collectionlogger.info("Cell " + cell + " is Down waiting for up to 15 mins for all cells");
					diaglogs.writeLog("Cell " + cell + " is Down waiting for up to 15 mins for all cells", false);

		    		while (waitForPingSucess && (totalWaitCount < 15) && cellWait < 15 ) {
		    			synchronized(this)
						{
		        			// A one-minute wait on this object's monitor; notifyAll from
		        			// stopThread ends it early, but the loop itself does not test
		        			// stopThread.
		        			this.wait(1000 * 60);
						}
						cellWait++;
						TFACLogger.collectionlogger.info("Waited " + cellWait + " minutes to check unreachable cell status for : " + cell);
						exitVal = getCellStatus(cell);
						TFACLogger.collectionlogger.info("Exit Val from Check cell status : " + Integer.toString(exitVal));
						if ( exitVal > 0 )
						{
							// totalWaitCount grows by the running cellWait, not by one: a cell
							// failing three checks adds 1, 2 and 3, taking the total from 1 to 7.
							totalWaitCount = totalWaitCount + cellWait;
						}
						else
						{
							TFACLogger.collectionlogger.info("Exiting wait to check cell status : " + cell);
							waitForPingSucess = false;
						}
						TFACLogger.collectionlogger.info("Wait Count : " + Integer.toString(cellWait));
						TFACLogger.collectionlogger.info("Total Wait Count : " + Integer.toString(totalWaitCount));

		    		}

				}

		    }

			if (cellDown != 0) {

				TFACLogger.collectionlogger.info("Wait Exceeded recheck cell status for cells");

				for (String cell : cells) {
					TFACLogger.collectionlogger.info("Check cell status for : " + cell);
			    	exitVal = getCellStatus(cell);

					TFACLogger.collectionlogger.info("Exit Val from Check cell status : " + Integer.toString(exitVal));

					// Exit value 0 means the cell answered; those cells form the returned list
					// with the trailing comma dropped, or null when none answered. Without any
					// down cell the given list is returned unchanged.
					if ( exitVal < 1 )
					{
						TFACLogger.collectionlogger.debug("Adding cell " + cell + " to list");
						unreachableCells.append( cell + ",");
					}

				}
				if (unreachableCells.length() > 0) {
					cellList = unreachableCells.deleteCharAt(unreachableCells.length() - 1).toString();  
				}
				else
				{
					cellList = null;
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			TFACLogger.collectionlogger.error("Exception in checkCellAccessibility:" + e);
		} 
		
		return cellList;
	}

	public void createActionForUnreachableNode(String type, String string)
	{
		// type carries the full request line and string the node name, so the stored action is
		// unreachablenode for that host with the request as its argument text.
		Action newCollect = new Action("unreachablenode",string,"DiagCollectionThread",type);
		newCollect.store();
		TFACLogger.collectionlogger.info("Added action for collection from unreachable node : " + string);
	}
	
	/**
	 * Add thread to List of Collection Objects
	 * @param objectName
	 * @param object
	 */
	public void collectObjects(String objectName, Object object)
	{
		// Global.collectThreads maps each collectionId to a map of named objects for this
		// collection; registering a name already present replaces the earlier object.
		Map<String, Object> diagcollects = null;
		
		if (Global.collectThreads.containsKey(this.collectionId))
		{
			diagcollects = Global.collectThreads.get(this.collectionId);
			diagcollects.put(objectName, object);
			Global.collectThreads.put(this.collectionId, (HashMap<String, Object>) diagcollects);
		}
		else
		{
			diagcollects = new HashMap<String, Object>();
			diagcollects.put(objectName, object);
			Global.collectThreads.put(this.collectionId, (HashMap<String, Object>)diagcollects);
		}
		
		TFACLogger.collectionlogger.debug("Adding Thread : " + objectName);
	}
	
	/**
	 * Starts the inventory manager on a thread named Inventory_<collectionId>, then pauses up to
	 * one second on this object's monitor before returning; an interrupt during the pause is
	 * ignored.
	 */
	public synchronized void startDiagInventoryThread(Action action)
	{
		TFAInventoryManager invThread = new TFAInventoryManager(action);
		
		new Thread(invThread,"Inventory_"+this.collectionId).start();
		try {
			wait(1000);
		} catch (InterruptedException e) { }
	}

	
	/**
	 * Used by an -all cluster request: sends "<host>:startdiagcollection:<flags>" to each other
	 * host from TFAHost when the flags say -node all or contain that host's name as a substring.
	 * Unreachable nodes are logged and skipped; ThreadInterruptedException propagates.
	 */
	private void runRemoteDiagCollection(String flags) 
	{
		List<String> remoteNodes = TFAHost.getHostsInTFA();
		String remoteDiagCollectRequest = myHostName + ":startdiagcollection:" + flags;
		
		for (String remoteNode : remoteNodes)
		{
			if (!remoteNode.equals(myHostName) && (flags.contains("-node all") || flags.contains(remoteNode)))
			{
				TFACLogger.collectionlogger.debug("Remote Collection Request : " + remoteDiagCollectRequest);
				TFACLogger.collectionlogger.debug("Making Socket connection to :" + remoteNode);

				try (SSLSocket remoteNodeServerSock = SocketManager.getSecureSocketConnection(remoteNode, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword))
				{
					if(remoteNodeServerSock == null){
						TFACLogger.collectionlogger.debug( "Unable to connect to " + remoteNode);
						continue;
					}

					try (PrintWriter requestWriter = new PrintWriter(remoteNodeServerSock.getOutputStream(), true)) {
						requestWriter.println(remoteDiagCollectRequest);
					}
					catch(IOException e){
						TFACLogger.logger.error("IOException while reading Socket Streams : " + e.getMessage(), e);
					}
					if(!remoteNodeServerSock.isClosed()){
						remoteNodeServerSock.close();
					}
				} catch (IOException e) {
					TFACLogger.collectionlogger.error("IOException while sending remote diagcollection request to " + remoteNode);
				} catch (ThreadInterruptedException e) {
					TFACLogger.collectionlogger.error("ThreadInterruptedException while sending remote diagcollection request to " + remoteNode);
					throw e;
				}
			}
		}
	}
	
	/**
	 * Returns the date of the last -for in the flags, including its time token when both the flags
	 * and that token contain a colon, or null when there is no -for.
	 */
	private Date getTimestampFromFlags(String commandFlags)
	{
		Date time = null;
		String[] tokens = commandFlags.split(" ");
		String timestamp = null;
		
		for (int i = 0;i < tokens.length;i++)
		{
			if (tokens[i].equalsIgnoreCase("-for"))
			{
				if (commandFlags.contains(":") && tokens[i+2].contains(":"))
				{
					timestamp = tokens[i+1] + " " + tokens[i+2];
				}
				else
				{
					timestamp = tokens[i+1];
				}
			}
		}
		
		if (timestamp != null)
		{
			time = getDateFromString(timestamp);
		}
		
		return time;
	}
	
	
	/**
	 * Returns the token after the last -z, or null.
	 */
	private String getOutFileFromFlags(String commandFlags)
	{
		String zipFile = null;
		String[] tokens = commandFlags.split(" ");
		
		for (int i = 0;i < tokens.length;i++)
		{
			if (tokens[i].equalsIgnoreCase("-z"))
			{
				zipFile = tokens[i+1];
			}
		}
		
		return zipFile;
	}

	/**
	 * Builds the components XML for inventory. Each flag token, with "database" turned into
	 * "rdbms", goes through buildComponentList together with the token after it, filling both
	 * maps.
	 */
	private String getArgumentsForInventory(String arguments, Map<String, List<String>> componentMap, Map<String, List<String>> componentHasSubComponents, String inventoryArgs)
	{
		String args = inventoryArgs;

		String[] commandArgs = arguments.trim().split(" ");

		for (int i = 0; i < commandArgs.length; i++)
		{
			String component = commandArgs[i].trim();

			if ( component.contains("database") )
			{
				component = component.replace("database", "rdbms");
			}

			String nextComp = null;
			if ( i < (commandArgs.length - 1))
			{
				nextComp = commandArgs[i + 1];
			}
			buildComponentList(component, componentMap,componentHasSubComponents, nextComp);
		}
		// If the xmlstring already holds </components> the closing tag is removed so more
		// components can be appended; otherwise a <components> element is opened, and it is closed
		// at the end.
		if (args.contains("</components>"))
		{
			args = args.replace("</components>", "");
		}
		else
		{
			args += "<components>";
		}

		// A null list gives <component><name>NAME</name></component>. A value like db1~i1~i2 gives
		// one component per instance, each naming database db1 and that instance; a plain value
		// names the database only. A value such as db1~ yields no component, since split drops
		// trailing empty pieces.
		for (String component : componentMap.keySet())
		{
			if (componentMap.get(component) != null)
			{
				for (String componentDB : componentMap.get(component))
				{
					String componentDatabase =componentDB;
					String componentInstance="";
					if(componentDB.contains("~")) {
						String[] myDB =componentDB.split("~");
						if(myDB!=null && myDB.length>0) {
							componentDatabase=myDB[0];
							for(int i=1;i<myDB.length;i++) {
								componentInstance=myDB[i];
								args += "<component><name>" + component.toUpperCase() + "</name>";
								args += "<sub-components>";
								args += "<subcomponent name=\"database\">" + componentDatabase + "</subcomponent>";
								args += "<subcomponent name=\"instance\">" + componentInstance + "</subcomponent>";
								args += "</sub-components>";
								args += "</component>";
							}
						}
					}else {
						args += "<component><name>" + component.toUpperCase() + "</name>";
						args += "<sub-components>";
						args += "<subcomponent name=\"database\">" + componentDatabase + "</subcomponent>";
						args += "</sub-components>";
						args += "</component>";
					}
				}
			}
			else
			{
				args += "<component><name>" + component.toUpperCase() + "</name>";
				args += "</component>";

			}

		}


		// A CELL node always collects CELL, added both to the XML and to the component map.
		if (Properties.getInstance().getNodeType().equalsIgnoreCase("CELL"))
		{
			args += "<component><name>CELL</name>";
			args += "</component>";
			componentMap.put("CELL", null);
		}

		if (! args.contains("</components>"))
		{
			args += "</components>";
		}

		return args;
	}

	/**
	 * Parses the accepted date forms into a Date in the JVM's default zone. Dots: month.day.year
	 * with optional hour, minute and second, as remoteZips sends. Dashes: year-month-day, with a
	 * time after a space when a colon is present. Slashes: month/day/year with an optional time.
	 * Anything else, or a missing day or year, throws EmptyStackException.
	 */
	private Date getDateFromString(String dateStr) {

		String[] dateAfterProcess = null;
		int month;
		int day;
		int year;
		int hour = 0;
		int minute = 0;
		int second = 0;

		String dateString = dateStr.trim().replaceAll("\\s+"," ");

		//Check all scenarios
		if (dateString.contains(".")) {
			// "11.18.2013"
			dateAfterProcess = dateString.split("\\.");
		} else if (dateString.contains("-") && dateString.contains(":")) {
			// "2013-Nov-18 17:22:08"
			String[] dateTimeTokens = dateString.split(" ");


			if ( dateTimeTokens.length > 1 ) {
				// Yr-Mt-Dt
				String[] dateTokens1 = dateTimeTokens[0].trim().split("-");
				// Hr:Min:Sec
				String[] timeTokens = dateTimeTokens[1].trim().split(":");

				// Reordered into month, day, year and then the time fields, the same order the
				// dotted form uses.
				dateAfterProcess = new String[dateTokens1.length + timeTokens.length];

				// Get MM.
				dateAfterProcess[0] = dateTokens1[1].trim();
				// Get DD.
				dateAfterProcess[1] = dateTokens1[2].trim();
				// Get YYYY.
				dateAfterProcess[2] = dateTokens1[0].trim();

				for(int i = 0 ; i < timeTokens.length ; i++) {
					dateAfterProcess[dateTokens1.length + i] = timeTokens[i].trim();
				}
			}

		} else if (dateString.contains("-")) {
			// "2013-Nov-18"
			String[] dateTokens1 = dateString.split("-");

			dateAfterProcess = new String[dateTokens1.length];
			// Get MM.
			dateAfterProcess[0] = dateTokens1[1].trim();
			// Get DD.
			dateAfterProcess[1] = dateTokens1[2].trim();
			// Get YYYY.
			dateAfterProcess[2] = dateTokens1[0].trim();

		} else if (dateString.contains("/") && dateString.contains(" ")) {
			// "Nov/18/2013 17:22:08"
			String[] dateTimeTokens = dateString.split(" ");

			if ( dateTimeTokens.length > 1 ) {

				String[] dateTokens1 = dateTimeTokens[0].trim().split("/");
				String[] timeTokens = dateTimeTokens[1].trim().split(":");

				dateAfterProcess = new String[dateTokens1.length + timeTokens.length];

				for(int i = 0 ; i < dateTokens1.length ; i++) {
					dateAfterProcess[i] = dateTokens1[i].trim();
				}

				for(int i = 0 ; i < timeTokens.length ; i++) {
					dateAfterProcess[dateTokens1.length + i] = timeTokens[i].trim();
				}

			}

		} else if (dateString.contains("/")) {
			dateAfterProcess = dateString.split("/");
		} else {
			// throw exception
			throw new EmptyStackException();
		}

		//Now that day, month and year are fetched find the month between '0'-'11'
		month = 0;
		day = 0;
		year = 0;
		hour = 0;
		minute = 0;
		second = 0;

		// Only the fields set below are changed; milliseconds keep the current value.
		Calendar rightNow = Calendar.getInstance();

		if (dateAfterProcess.length > 0) {
			String[] MONTH = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
					"Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
			String[] MONTH_Lowercase = {"jan", "feb", "mar", "apr", "may", "jun",
					"jul", "aug", "sep", "oct", "nov", "dec"};
			List<String> months = Arrays.asList(MONTH);
			List<String> months_lowercase = Arrays.asList(MONTH_Lowercase);


			// Three-letter month names match in any case and map to 0 to 11; a number is
			// decremented, so 11 becomes 10.
			if (months_lowercase.contains(dateAfterProcess[0].toLowerCase())) {
				// "nov/18/2013 17:22:08"
				month = months_lowercase.indexOf(dateAfterProcess[0].toLowerCase());
			} else {
				// "11/18/2013 17:22:08"
				month = new Integer(dateAfterProcess[0]) - 1;
			}

			TFACLogger.collectionlogger.debug("Setting Month to " + months.get(month));

			if (dateAfterProcess.length > 1) {
				day = new Integer(dateAfterProcess[1]);
				TFACLogger.collectionlogger.debug("Setting Day to " + dateAfterProcess[1]);
			} else {
				// throw exception
				TFACLogger.collectionlogger.info("NO DAY FOUND***");
				throw new EmptyStackException();
			}

			if (dateAfterProcess.length > 2) {
				year = new Integer(dateAfterProcess[2]);
				// A year value n below 30 becomes 2000 + n; 30 and above are used as written.
				if ( year < 30 ) {
					year = 2000 + year;
				}
				TFACLogger.collectionlogger.debug("Setting Year to " + year);
			} else {
				// throw exception
				TFACLogger.collectionlogger.info("NO YEAR FOUND***");
				throw new EmptyStackException();

			}

			if(dateAfterProcess.length > 3 && dateAfterProcess[3] != null){
				//In case the time isnt added - default is 0:0:0
				TFACLogger.collectionlogger.debug("Setting Hour to " + dateAfterProcess[3]);
				hour = new Integer(dateAfterProcess[3]);
			}
			if(dateAfterProcess.length > 4 && dateAfterProcess[4] != null){
				TFACLogger.collectionlogger.debug("Setting Minute to " + dateAfterProcess[4]);
				minute = new Integer(dateAfterProcess[4]);
			}
			if(dateAfterProcess.length > 5 && dateAfterProcess[5] != null){
				TFACLogger.collectionlogger.debug("Setting Second to " + dateAfterProcess[5]);
				second = new Integer(dateAfterProcess[5]);
			}
			rightNow.set(Calendar.MONTH, month);
			rightNow.set(Calendar.DAY_OF_MONTH, day);
			rightNow.set(Calendar.YEAR, year);
			rightNow.set(Calendar.HOUR_OF_DAY, hour);
			rightNow.set(Calendar.MINUTE, minute);
			rightNow.set(Calendar.SECOND, second);


			return rightNow.getTime();

		} else {
			// throw exception
			TFACLogger.collectionlogger.info("NO MONTH FOUND***");
			throw new EmptyStackException();

		}
	}

	/**
	 * Queries the search index for Incident events and zips the incident files whose timestamp
	 * lies strictly inside the window. Without a database list, inclusion follows includeComponent
	 * for rdbms and -onlyips, judged as local when node (the requesting host) is this host; with a
	 * list, the incident's database must be in it in lower or upper case. Entries go below
	 * zipLocation and masked copies into maskLocation.
	 */
	private void addAdrIncidentFilesToZip(Map<String, List<String>> componentMap, Date fromTime, Date toTime, String zipLocation, String maskLocation, String node)
	{
		try {
			List<String> dbs=componentMap.get("rdbms");
			List<String> adrincidentfiles = new ArrayList<String>();

			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");

			//Call indexsearch to get list of incidents
			String subCommand = "{\"data_type\":\"event\", \"name\":\"Incident\"}";
			String[] queryArgs = { "-tfahome", Properties.getTFAHome(), "-indexloc", Properties.outputDir + File.separator + "index", "-json", subCommand, "-fields", "all" };
			TFACLogger.collectionlogger.debug("Inside addAdrIncidentFilesToZip : indexSearch : ARGS: " + String.join(" ",queryArgs));
			String queryResult = null;
			try {
				queryResult = TFAIndexSearcher.indexSearch(queryArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			TFACLogger.collectionlogger.debug("Inside addAdrIncidentFilesToZip : indexSearch : RESULT: " + queryResult);
			List<HashMap<String,String>> searchResults =null;

			if (queryResult !=null) {
				searchResults = TFAIndexUtils.parseJSONToHash(queryResult);
			}

			if(null != searchResults) {

				try {
					// An exception while reading the results ends the scan; incidents gathered
					// before it are still zipped.
					for(int i = 0 ; i < searchResults.size() ; i++) {
						// The file path is the second colon-separated field of content, or the
						// third when the second mentions "incident details"; the timestamp field
						// uses yyyyMMddHHmmssSSS.
						String[] contentTokens = searchResults.get(i).get("content").split(":");
							String fileName = contentTokens[1].trim();

							if (fileName.toLowerCase().contains("incident details")) {
								fileName = contentTokens[2].trim();
							}

							Date time = formatter.parse(searchResults.get(i).get("timestamp"));
							String component = searchResults.get(i).get("component");
							String database = searchResults.get(i).get("database");

							TFACLogger.collectionlogger.debug("Comparing ADR incident time : " + time + " with : " + fromTime + " and " + toTime);
							File adrIncidentFile = new File(fileName);

							if (!adrIncidentFile.exists()) {
								TFACLogger.collectionlogger.info("Incident File: " + fileName + " has not been found.");
							} else if (time.after(fromTime) && time.before(toTime)) {
								TFACLogger.collectionlogger.debug("Collecting incident with component : " + component);
								TFACLogger.collectionlogger.debug("Comparing incident database : " + database + " with " + dbs);
								if ( dbs==null) {
									if (node.equals(myHostName)) {
										if (includeComponent("local", "rdbms") && !ipsonly) {
											adrincidentfiles.add(fileName);
										}
									} else {
										if (includeComponent("remote", "rdbms")) {
											adrincidentfiles.add(fileName);
										}
									}
								}
								else {
									if (dbs.contains(database.toLowerCase()) || dbs.contains(database.toUpperCase())) {
										adrincidentfiles.add(fileName);
									}
								}

							}
					}
				} catch (ThreadInterruptedException e) {
					TFACLogger.collectionlogger.error("DiagCollection: ThreadInterruptedException while collecting ADRIncidents");
					throw e;
				} catch (DatabaseException e) {
					TFACLogger.collectionlogger.error("DiagCollection: DatabaseException while collecting ADRIncidents");

				} catch (Exception e) {
					TFACLogger.collectionlogger.error("DiagCollection: Exception while collecting ADRIncidents");
				}
			}

			TFACLogger.collectionlogger.debug("List of incident files satisfying our time range : " + adrincidentfiles);

			for (String filename : adrincidentfiles)
			{
				FileInputStream input = null;
				TFACLogger.collectionlogger.debug("Incident Filename: " + filename);

				String zipFilename = null;
				zipFilename = getFileName(filename, zipLocation);

				TFACLogger.collectionlogger.debug("Pruned FileName: " + zipFilename);
				
				if ( zipFilename.equals("DONOTCOLLECT") ) continue;

				
				try {
					// splitZip before each entry keeps every incident file whole within one part.
					splitZip();
					if ( Global.maskingOn )
					{
						String maskedFile = maskStringsInFile(filename, maskLocation);
						input = new FileInputStream(maskedFile);
					}
					else
					{
						input = new FileInputStream(filename);
					}

					ZipEntry entry = new ZipEntry(zipFilename);
					entry.setTime(new File(filename).lastModified());
					out.putNextEntry(entry);

					IOUtils.copy(input, out);

					out.closeEntry();
				}
				catch(ZipException e)
				{
					TFACLogger.collectionlogger.error("ZipException: Failed to zip file: "+filename);
				}
				catch(IOException e)
				{
					TFACLogger.collectionlogger.error("IOException: Failed to zip file: "+filename);
					e.printStackTrace();
				}
				catch(ThreadInterruptedException e)
				{
					TFACLogger.collectionlogger.error("ThreadInterruptedException: Failed to zip file: "+filename);
					throw e;
				}
				catch(Exception e)
				{
					TFACLogger.collectionlogger.error("Exception: " + e.getMessage() + " Failed to zip file: "+filename);
				}
				finally {
					try {
						if ( null != input) input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Adds <zipName>.txt as an entry named by the file's base name; a missing file is only logged.
     */
    private void addZipInfoFileToZip(String zipName) throws Exception {
        FileInputStream fis = null;

        try {
            File zipInfoFile = new File(zipName + ".txt");
            fis = new FileInputStream(zipInfoFile);
            out.putNextEntry(new ZipEntry(zipInfoFile.getName()));
            IOUtils.copy(fis, out);
            out.closeEntry();
        } catch (FileNotFoundException e) {
            TFACLogger.collectionlogger.error("DiagCollection : FileNotFoundException in addInfoFileToZip");
        } catch (IOException e) {
            TFACLogger.collectionlogger.error("DiagCollection : IOException in addInfoFileToZip");
        } catch (ThreadInterruptedException e) {
            TFACLogger.collectionlogger.error("DiagCollection : ThreadInterruptedException in addInfoFileToZip");
            throw e;
        } finally {
            try {
                if (null != fis) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds all files in a directory (incl. sub directories) to the zip output stream.
     * Files that do not match the collection pattern are skipped, files above the
     * maximum collection size are reduced to their last lines and excessive files
     * may be trimmed to the requested time range.
     * 
     * @param source the source directory
     * @param user to check if user has permissions to read files
     */
    private void addAllFilesInDirectoryToZip(File source, String user, File zipLogDir, String logDir, String maskFile, Date from, Date to, boolean trimEnable, File trimmingDir)
    {
        List<FileEntity> files; // Holds all files in the source directory and all subdirectories
        String fileInZip; // The path of the file whose content is written to the Zip
        FileEntity updatedFileEntity = null;

        if (!source.exists())
        {
            return;
        }

        FileInputStream fis = null;
        List<FileEntity> updateFileEntity = new ArrayList<FileEntity>();
        // Per-file limit in MB, also handed to getLastLines for the tail copy.
        int MAXFileCollectionSizeMB = (int)(Global.getMaxFileCollectionSize()/convertToMB);

        // Verify that the referenced directory has sufficient permissions for the specified user.
        // We only check the LogType directories as these are the directories that contain the log files.
        // This ensures that any directories within those directories where user does not have permissions
        // would not be collected
        if (user.equalsIgnoreCase("root"))
        {
            // Root reads everything; other users go through checkReadAccess, which drops files
            // that user cannot read.
            files = listAllFiles(source, null);
        }
        else
        {
            files = checkReadAccess(source, zipLogDir, user, null);
        }
        
        boolean isTrimmed = false;
        String trimmedFileName = null;
        byte[] byteArr = new byte[8192];

        for (FileEntity entity : files)
        {
            FileEntity fileEntity = null;

            // Get the file name to be used in the package
            String zipEntryName = getFileName(entity.getFileName(), logDir);
            if (zipEntryName == null || zipEntryName.equalsIgnoreCase("DONOTCOLLECT"))
                continue;

            try
            {
                boolean filePattern = false;

                if ((pattern != null) && (pattern.size() > 0))
                {
                    filePattern = isFileMatchingPattern(entity);
                }

                // Skips the file when a pattern list exists and the path does not match, or when
                // the file no longer exists.
                if ((pattern != null) && (pattern.size() > 0) && !filePattern || !entity.fileExists())
                    continue;

                // A file over the limit is replaced by a tail copy from getLastLines(1000, …) in
                // the temp directory, and the skip is logged in MB.
                if (entity.getFileSize() > Global.getMaxFileCollectionSize())
                {
                    fileEntity = entity.getLastLines(1000, zipLogDir.getAbsolutePath(), MAXFileCollectionSizeMB);
                    if (fileEntity != null)
                    {
                        int fileSizeMB = (int)(entity.getFileSize()/convertToMB);
                        diaglogs.writeLog("MaxFileCollectionSize - Skipped File : " 
                                            + entity.getShortName() 
                                            + ", Size : " 
                                            + fileSizeMB 
                                            + " MB", false);
                    }
                }
                // Pick the file whose content goes into the Zip
                fileInZip = entity.getFileName();
                isTrimmed = false;
                trimmedFileName = null;

                if (fileEntity != null)
                {
                    fileInZip = fileEntity.getFileName();
                }

                // ACFS consolidation files and tail copies are never trimmed.
                boolean filterEnabled = isAcfsConsolidationFile(entity);

                boolean isNeedTrimming = false;

                if ((!filterEnabled)&&(fileEntity == null))
                {
                    isNeedTrimming = entity.isExcessive(from, to, isManualCollection);
                }

                // Trimming needs the file to be excessive for the window, trimming switched on
                // globally, and trimEnable from the caller; the trimmed copy is used only if it
                // exists on disk.
                if (isNeedTrimming && Global.isTrimmingOn() && trimEnable)
                {
                   long startTimeMs = System.currentTimeMillis();
                   TFACLogger.collectionlogger.debug("File Is Excessive: " + entity.getFileName() + " size: " + entity.getFileSize());
                   numTrimmedFiles++;

                   updatedFileEntity  = entity.createTrimmedFile(from,to, trimmingDir,isManualCollection);

                   if (updatedFileEntity != null)
                   {
                       trimmedFileName = updatedFileEntity.getFileName();

                       File trimmedFile = new File (trimmedFileName);
                       if (trimmedFile.exists()) {
                          isTrimmed = true;
                          fileInZip = trimmedFileName;
                          TFACLogger.collectionlogger.debug("ISTRIMMED: " + isTrimmed + " FILEINZIP: " + fileInZip);
                       }
                   }
                   totalTimeTrimmingFiles  += Utilities.elapsedTimeMs(startTimeMs);
                }
                
                if (isTrimmed)
                {
                   String logMessage = "Trimming file : " + zipEntryName + " with original file size : " 
                                       + numberFormat(entity.getFileSize(), 0);

                   diaglogs.writeLog(logMessage, false);
                }

                // Need to check zip limit here. splitZip method will switch to new zip if necesary
                splitZip();

                // Before adding the file, we check if  need to mask any content in it.
                // Open input stream according to if we mask data or not
                if (Global.maskingOn)
                {
                    // Masking is on, need tfa masking file.
                    String maskedFileName = maskStringsInFile(fileInZip, maskFile);
                    fis = new FileInputStream(maskedFileName);
                }
                else 
                {
                    // nothing specified, so add plain file to zip
                    fis = new FileInputStream(fileInZip);
                }

                // The entry keeps the source file's modification time.
                ZipEntry zipEntry = new ZipEntry(zipEntryName);

                long fileLastModified = entity.getLastModified().getTime();
                zipEntry.setTime(fileLastModified);

                // Add the file to the zip package and write
                out.putNextEntry(zipEntry);
                IOUtils.copyLarge(fis, out, byteArr);

                // The trimmed copy is deleted after copying, its saving counted as original length
                // minus trimmed length.
                if (trimmedFileName != null) 
                {
                   File trimmedFile = new File(trimmedFileName);
                   File oriFile     = new File(entity.getFileName());

                   trimSavings += (oriFile.length() - trimmedFile.length());
                   trimmedFile.delete();

                   trimmedFileName = null;
                }

                // The tail copy made for an oversized file is deleted as well.
                if (fileEntity != null)
                {
                   File zipedfile = new File(fileEntity.getFileName());
                   zipedfile.delete();
                   fileEntity  = null;
                }

                // Close all open entries in the zip
                out.closeEntry();
            }
            catch (FileNotFoundException e)
            {
                // An error on one file skips that file only; the loop continues.
                TFACLogger.collectionlogger.error("FileNotFoundException: " + e.getMessage()
                                                       + " Failed to zip file: " + entity.getFileName());
            }
            catch (ZipException e)
            {
                TFACLogger.collectionlogger.error("ZipException: " + e.getMessage()
                                                       + " Failed to zip file: " + entity.getFileName());
            }
            catch (IOException e)
            {
                TFACLogger.collectionlogger.error("IOException: " + e.getMessage()
                                                       + " Failed to zip file: " + entity.getFileName());
            }
            finally
            {
                // Close FileInputStream, so it can be deleted later.
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {

                    }
                }
            }
        } 
    }

    /**
     * Adds all files in the specified directory to the zip package.
     * Subdirectories listed as exceptions of the directory and files rejected by the
     *     document filter are not added to the package.
     * @param aDir source directory
     */
    private void addNoExclusionsDirectoryToZip(CollectAllDirectoryByFile aDir, String user, File zipLogDir, String logDir, String maskFile, Document filterMap, boolean isCoreFileIgnored)
    {
        File source = new File(aDir.getDirectory());
        
        if (!source.exists())
        {
            return;
        }
        
        FileInputStream fis = null;
        List<FileEntity> files; 
        
        // Verify that the referenced directory has sufficient permissions for the specified user.
        // If the directory does not have read permissions, all files in, or any subdirectories
        // in that directory are not added to the files list
        if (user.equalsIgnoreCase("root"))
        {
            // Exceptions are absolute paths of subdirectories whose contents are left out.
            files = listAllFiles(source, aDir.getExceptions());
        }
        else
        {
            files = checkReadAccess(source, zipLogDir, user, aDir.getExceptions());
        }
        
        for (FileEntity entity : files)
        {
            try
            {
                TFACLogger.collectionlogger.debug("Processing NoExclusions File : " + entity.getFileName());
                
                if (!FileList.checkInDocumentFilter(filterMap, entity))
                {
                    continue;
                }
                
                // zipFilesForDate passes the no-core flag here, so cores are left out unless
                // -cores was given.
                if (entity.getIsCore() && isCoreFileIgnored)
                {
                    TFACLogger.collectionlogger.info("Not Collecting NoExclusions Core File : " + entity.getShortName());
                }
                else
                {
                    TFACLogger.collectionlogger.debug("Collecting NoExclusions File : " + entity.getShortName());


                    // Need to check zip limit here. splitZip method will switch to new zip if necesary.
                    splitZip();

                    // Before adding the file, we check if  need to mask any content in it.
                    // Open input stream according to if we mask data or not
                    String packFileEntryName = getFileName(entity.getFileName(), logDir);
                    // The name check comes after splitZip, so a skipped file can still start a new
                    // part.
                    if (packFileEntryName == null || packFileEntryName.equalsIgnoreCase("DONOTCOLLECT"))
                        continue;
                    
                    if (Global.maskingOn)
                    {
                        String maskedFile = maskStringsInFile(entity.getFileName(), maskFile);
                        fis = new FileInputStream(maskedFile);
                    }
                    else
                    {
                        // nothing specified, so add plain file to zip
                        fis = new FileInputStream(entity.getFileName());
                    }

                    ZipEntry zipEntry = new ZipEntry(packFileEntryName);
                    // Keep the original modification time of the file in the zip entry
                    long fileLastModified = entity.getLastModified().getTime();
                    zipEntry.setTime(fileLastModified);

                    // Add the file to the zip package and write
                    out.putNextEntry(zipEntry);
                    IOUtils.copy(fis, out);
                    // Close all open entries in the zip
                    out.closeEntry();
                }
            }
            catch (FileNotFoundException e)
            {
                TFACLogger.collectionlogger.error("FileNotFoundException : " + e.getMessage()
                                                       + " Failed to zip file: " + entity.getFileName());
                e.printStackTrace();
                
            }
            catch (ZipException e)
            {
                TFACLogger.collectionlogger.error("ZipException : " + e.getMessage()
                                                       + " during zip of " + entity.getFileName() 
                                                       + " in CollectAll");
                
            }
            catch (IOException e)
            {
                TFACLogger.collectionlogger.error("IOException : " + e.getMessage()
                                                       + " Failed to zip file: " + entity.getFileName());
                e.printStackTrace();
            }
            finally
            {
                // Close FileInputStream, so it can be deleted later.
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (Exception e)
                    {
                        TFACLogger.collectionlogger.error("Exception while closing FileInputStream : " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Lists readable, non-empty files recursively; subdirectories listed in exceptions by absolute
     * path are skipped with their contents. A plain file argument returns itself and a missing
     * path an empty list; an error on one entry skips that entry.
     */
    private List<FileEntity> listAllFiles(File directory,
                                          Vector<String> exceptions)
    {
        List<FileEntity> files = new ArrayList<FileEntity>();
        try
        {
            if (!directory.exists())
            {
                return files;
            }
        
            if (directory.isDirectory())
            {
                File[] temp = null;
                
                temp = directory.listFiles();
    
                if (temp != null)
                {
                    if (temp.length > 0)
                    {
                        for (File f : temp)
                        {
                            if (f != null)
                            {
                                try
                                {
                                    // Zero-length regular files are left out; directories pass
                                    // this test whatever their length.
                                    if ((f.length() != 0) || (f.isDirectory()))
                                    {
                                        if (f.canRead())
                                        {
                                            if (f.isDirectory())
                                            {
                                                if(exceptions != null && exceptions.contains(f.getAbsolutePath()))
                                                {
                                                    TFACLogger.collectionlogger.debug("Ignoring Exception in CollectAll Dir: " + f);
                                                }
                                                else
                                                {
                                                    files.addAll(listAllFiles(f, exceptions));
                                                }
                                            }
                                            else
                                            {
                                                files.add(new FileEntity(f));
                                            }
                                        }
                                    }
                                }
                                catch (NullPointerException e)
                                {
                                    TFACLogger.collectionlogger.error("NullPointerException in listAllFiles for file/directory " + f);
                                }
                                catch (SecurityException e)
                                {
                                    TFACLogger.collectionlogger.error("SecurityException in listAllFiles for file/directory " + f);
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                files.add(new FileEntity(directory));
            }
        }
        catch (SecurityException e)
        {
            TFACLogger.collectionlogger.error("Caught Exception in listAllFiles for directory "+ directory + " " + e.getMessage());
        }
        
        return files;
    }

    
    /**
     * Returns a list of all files, including all files in any sub directories.
     * The paths of the files to be checked for read access are written to the list file.
     * @param base
     * @param listFile
     * @param bw
     * @return list of file entities
     */
    private List<FileEntity> listAllFiles(File base, File listFile, BufferedWriter bw, Vector<String> exceptions)
    {
        // Like the other overload, but each candidate's path is written to the list file for the
        // read-access check, except files inside a mapped directory whose permission is not
        // private, and known files come back as their stored FileEntity. Here a directory must
        // also have a non-zero length and be readable to be entered.
        List<FileEntity> files = new ArrayList<FileEntity>();
        try
        {
            
            if (!base.exists())
            {
                return files;
            }
            
            if (base.isDirectory())
            {
                File[] temp = null;
                
                temp = base.listFiles();
    
                if (temp != null)
                {
                    if (temp.length > 0)
                    {
                        for (File f : temp)
                        {
                            if (f != null)
                            {
                                try
                                {
                                    if (f.length() != 0 && f.canRead())
                                    {
                                            if (f.isDirectory())
                                            {
                                                if(exceptions == null || !exceptions.contains(f.getAbsolutePath()))
                                                {
                                                    files.addAll(listAllFiles(f, listFile, bw, exceptions));
                                                }
                                            }
                                            else
                                            {
                                                // Unmapped files and files in private directories
                                                // are written for checking; files in other mapped
                                                // directories are never written, so checkReadAccess
                                                // keeps them.
                                                DirectoryMappingType currentDir = DirectoryMappings.getInstance().lookForDirectory(f.getAbsolutePath());
                                                if (currentDir != null)
                                                {
                                                    if (currentDir.permission.equals("private"))
                                                    {
                                                        if (listFile != null && listFile.exists() && bw != null)
                                                        {
                                                            bw.write(f.getAbsolutePath() + "\n");
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    if (listFile != null && listFile.exists() && bw != null)
                                                    {
                                                        bw.write(f.getAbsolutePath() + "\n");
                                                    }
                                                }
                                                
                                                
                                                // Find the file in our file index. If we don't find it, then it must be new
                                                // and we can't do better than adding a brand new FileEntity.
                                                FileEntity one = null;
                                                try {
                                                    // We eat the exception here, as we can handle it. As a result, any errors
                                                    // in the lookup will be treated as if the file is not in the data base.
                                                    one = new FileEntityDA().pIdx.get(f.getAbsolutePath());
                                                } catch (Exception e) {
                                                }
                                                
                                                if (one == null) {
                                                    // We can't find entity in table, create a new entity.
                                                    files.add(new FileEntity(f));
                                                } else {
                                                    // We found the entity in the table, return it.
                                                    files.add(one);
                                                }
                                            }
                                    }
                                }
                                catch (FileNotFoundException e)
                                {
                                    TFACLogger.collectionlogger.error("FileNotFoundException in listAllFiles for file/directory " + f);
                                }
                                catch (IOException e)
                                {
                                    TFACLogger.collectionlogger.error("IOException in listAllFiles for file/directory " + f);
                                }
                                catch (NullPointerException e)
                                {
                                    TFACLogger.collectionlogger.error("NullPointerException in listAllFiles for file/directory " + f);
                                }
                                catch (SecurityException e)
                                {
                                    TFACLogger.collectionlogger.error("SecurityException in listAllFiles for file/directory " + f);
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Write the file itself to the list of files to be checked for read access
                try
                {
                    if (listFile != null && listFile.exists() && bw != null)
                    {
                        bw.write(base.getAbsolutePath() + "\n");
                    }
                    
                    // Find the file in our file index. If we don't find it, then it must be new
                    // and we can't do better than adding a brand new FileEntity.
                    FileEntity one = null;
                    try {
                        // We eat the exception here, as we can handle it. As a result, any errors
                        // in the lookup will be treated as if the file is not in the data base.
                        one = new FileEntityDA().pIdx.get(base.getAbsolutePath());
                    } catch (Exception e) {                            
                    }
                    
                    if (one == null) {
                        // We can't find entity in table, create a new entity.
                        files.add(new FileEntity(base));
                    } else {
                        // We found the entity in the table, return it.
                        files.add(one);
                    }
                }
                catch (FileNotFoundException e)
                {
                    TFACLogger.collectionlogger.error("FileNotFoundException in listAllFiles for file " + base);
                }
                catch (IOException e)
                {
                    TFACLogger.collectionlogger.error("IOException in listAllFiles for file " + base);
                }
            }
        }
        catch (SecurityException e)
        {
            TFACLogger.collectionlogger.error("Caught Exception in listAllFiles for directory "+ base + " " + e.getMessage());
        }
        
        return files;
    }
    
    /**
     * Lists candidate files while writing their paths to checkFileListAccessCollectdir<millis>.lst
     * under dest, runs FileList.executeReadAccessScript for the user, and removes each path in the
     * matching .out file from the result. Removal relies on FileEntity.equals matching a fresh
     * entity against the listed one. Both temporary files are deleted; after an I/O error the list
     * gathered so far is returned.
     */
    private List<FileEntity> checkReadAccess(File base, File dest, String user, Vector<String> exceptions)
    {
        List<FileEntity> files = new ArrayList<FileEntity>();
        BufferedWriter bw = null;
        BufferedReader br = null;
        Calendar cal = Calendar.getInstance();
        String tmpLogName = dest.getAbsolutePath() +  File.separator + "checkFileListAccess" + "Collectdir" + cal.getTimeInMillis();
        
        try
        {
            File listFile = new File(tmpLogName + ".lst");
            if (!listFile.exists())
                listFile.createNewFile();
            // Create new write buffer
            bw = new BufferedWriter(new FileWriter(listFile, true));
            
            // Get list of all files in directory and subdirectories if any
            files = listAllFiles(base, listFile, bw, exceptions);
            
            // Close write buffer
            if (bw != null)
            {
                bw.close();
            }
            
            // Execute the script to help collect the files user has read access to
            FileList.executeReadAccessScript(listFile, user);
            
            // Open the generated file containing list of files to be removed from list
            // and remove those file entries in the files list
            File fileList = new File(tmpLogName + ".out");
            
            if (fileList != null && fileList.exists())
            {
                br = new BufferedReader(new FileReader(fileList));
                String line;
                while ((line = br.readLine()) != null)
                {
                    TFACLogger.collectionlogger.debug("Entry to be removed: " + line);
                    FileEntity entity = new FileEntity(new File(line.trim()));
                    if (entity != null) {
                        // removing file entities from list
                        Boolean removed = files.remove(entity);
                        TFACLogger.collectionlogger.debug("FileEntity removed: " + entity.getFileName() + " " + removed);
                    }
                }
                br.close();
            }
            
            // Delete the list files generated earlier
            listFile.delete();
            fileList.delete();
        }
        catch (FileNotFoundException e)
        {
            TFACLogger.collectionlogger.error("FileNotFoundException in chechReadAccess: " + e.getMessage());
        }
        catch (IOException e)
        {
            TFACLogger.collectionlogger.error("IOException in checkReadAccess: " + e.getMessage());
        }
        finally
        {
            try
            {
                if (null != br) br.close();
                if (bw != null) bw.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        return files;
    }
    
    /**
     * Adds the marker file as a root entry named by its base name, outside any host directory.
     */
    private void addTFADummyFileToZip(String tfaLogFile)
    {
        File tfaLog = new File (tfaLogFile);
        if (!tfaLog.exists()) {
            TFACLogger.collectionlogger.error("TFA.txt not found in addTFADummyFileToZip() : " + tfaLogFile);
            return;
        }
        try (FileInputStream fis = new FileInputStream(tfaLog))
        {
            out.putNextEntry(new ZipEntry(tfaLog.getName()));
            IOUtils.copy(fis, out);
            out.closeEntry();
        }
        catch (Exception e1) {
            TFACLogger.collectionlogger.error("Exception in addTFADummyFileToZip() while adding TFA.txt to zip");
        }
    }
    
    /**
     * Adds the regular files at the top level of tmpDir, which collectExtraFiles gives the script
     * as -repository, below logDir; subdirectories are ignored. An extras directory is made first
     * as the target for masked copies, and if it cannot be created, for example because it already
     * exists, nothing is added.
     */
    private void addExtraFilesToZip(String tmpDir, String logDir) {
        FileInputStream fis = null;
        File extraDir = null;

        if (tmpDir == null || tmpDir.length() <= 0) {
            TFACLogger.collectionlogger.error("TempDir was null/empty in addExtraFilesToZip().");
            return;
        }

        File tmpDir1 = new File(tmpDir);
        if (!tmpDir1.exists() || !tmpDir1.isDirectory() || !tmpDir1.canRead()) {
            TFACLogger.collectionlogger.error("Insufficient permissions in addExtraFilesToZip() when trying to access "
                    + tmpDir);
            return;
        }

        String extraDirName = tmpDir + File.separator + "extras";
        File extraFilesDir = new File(extraDirName);
        if (!extraFilesDir.mkdir()) {
            TFACLogger.collectionlogger.error("Could not create \"extras\" directory : " + extraDirName);
            return;
        }

        for (File tempFile : tmpDir1.listFiles()) {
            try {
                fis = null;

                if (tempFile.exists() && !tempFile.isDirectory()) {

                    TFACLogger.collectionlogger.debug("Adding " + tempFile + " to zip file");
                    // Need to check zip limit here. splitZip method will switch to new zip if necesary.
                    // Before adding the file, we check if we need to mask any content in it.
                    // Open input stream according to if we mask data or not

                    splitZip();
                    extraDir = null;

                    String tempFileName = getFileName(tempFile.getName(), logDir);
                    if (tempFileName == null || tempFileName.equalsIgnoreCase("DONOTCOLLECT"))
                        continue;
                    ZipEntry zipEntry = new ZipEntry(tempFileName);
                    long fileLastModified = tempFile.lastModified();
                    zipEntry.setTime(fileLastModified);
                    out.putNextEntry(zipEntry);

                    if (Global.maskingOn) {
                        String maskedFileName = maskStringsInFile(tempFile.getAbsolutePath(), extraDirName);
                        fis = new FileInputStream(maskedFileName);
                    } else {
                        // nothing specified, so add plain file to zip
                        fis = new FileInputStream(tempFile.getAbsolutePath());
                    }

                    // Add the file to the zip package and write
                    if (fis != null) {
                        IOUtils.copy(fis, out);
                        fis.close();
                    }
                    // Close all open entries in the zip
                    out.closeEntry();
                }
            } catch (FileNotFoundException e) {
                TFACLogger.collectionlogger.debug("FileNotFoundException in adding extra files to zip " + tempFile.getName());
            } catch (IOException e) {
                TFACLogger.collectionlogger.debug("IOException in adding extra files to zip " + tempFile.getName());
            } finally {
                if (null != fis)
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }

    }

    /**
     * Restores archived files for the window through RestoreFilesManager and adds them below
     * <host>/ArchiveStore; nothing happens in offline mode or without LCM configured. No
     * closeEntry is needed between files because putNextEntry closes the current entry, and
     * out.close closes the last one.
     */
    private void addArchivedFilesToZip(Date startDate, Date endDate, String baseDir) {
        if (Global.offlineMode) {
            return;
        }
        if (!LCMUtils.isLcmConfigured()) {
            return;
        }
        try {
            RestoreFilesManager manager = new RestoreFilesManager();
            for (Path file : manager.restore(LocalDateTime.ofInstant(startDate.toInstant(), ZoneId.systemDefault()), LocalDateTime.ofInstant(endDate.toInstant(), ZoneId.systemDefault()))) {
                TFACLogger.collectionlogger.debug("Adding " + file + " to zip file");
                splitZip();
                String entryName = Paths.get("ArchiveStore", file.getFileName().toString()).toString();
                entryName = getFileName(entryName, baseDir);
                if (entryName != null && !entryName.equalsIgnoreCase("DONOTCOLLECT")) {
                    ZipEntry zipEntry = new ZipEntry(entryName);
                    zipEntry.setTime(file.toFile().lastModified());
                    try (FileInputStream fis = new FileInputStream(file.toFile())) {
                        out.putNextEntry(zipEntry);
                        IOUtils.copy(fis, out);
                    } catch (IOException e) {
                        TFACLogger.collectionlogger.error("IOException in adding archived file, " + file + " to zip");
                        e.printStackTrace();
                    }
                }
            }
        } catch (LCMException e) {
            TFACLogger.collectionlogger.error("LCMException " + e.getMessage() + " occurred while restoring archived files");
        }
    }

    /**
     * Removes the bucket directory itself together with its contents once they are zipped.
     */
    private void deleteAllFilesFromBucketDirectory(File directory) {
        try {
            FileUtils.deleteDirectory(directory);
        } catch (IOException e) {
            TFACLogger.collectionlogger.error("Exception in deleteAllFilesFromBucketDirectory");
        }
    }

    /**
     * Runs collectExtraFiles beside the main zipping loop. zipFilesForDate wraps it in a new
     * Thread, so this run method executes on that wrapper thread; setting extraFilesCollected in
     * finally is what lets zipFilesForDate stop waiting, even when the script failed.
     */
    private class CollectFilesThread extends Thread {
        private String hostName;
        private String tempDir;
        private Date startDate;
        private Date endDate;
        private Map<String, List<String>> actions;
        private Date chmosStartDate;
        private Date chmosEndDate;
        private String xmlFilterFile;
        private String requestUser;
        private String cells;
        private String logid;
        private String masterHostName;
        private boolean clusterReq;
        private String tagForZip;

        private CollectFilesThread(String hostName, String tempDir, Date startDate, Date endDate, String requestUser,
                Map<String, List<String>> actions,
                Date chmosStartDate, Date chmosEndDate,
                String xmlFilterFile, String cells, String masterHostName, String logid, boolean clusterReq, String tagForZip) {
            this.hostName = hostName;
            this.tempDir = tempDir;
            this.startDate = startDate;
            this.endDate = endDate;
            this.actions = actions;
            this.chmosStartDate = chmosStartDate;
            this.chmosEndDate = chmosEndDate;
            this.xmlFilterFile = xmlFilterFile;
            this.requestUser = requestUser;
            this.cells = cells;
            this.logid = logid;
            this.masterHostName = masterHostName;
            this.clusterReq = clusterReq;
            this.tagForZip = tagForZip;
            HsJvmHeapDumper.installDumper(this);
        }

        public void run() {
            TFACLogger.collectionlogger.debug("Started new thread for collecting extra files...");
            String tz = Properties.timezone;
            TFACLogger.collectionlogger.debug("Session TZ : " + tz);
            // Times are formatted in the session time zone, the form collectExtraFiles hands to
            // the script.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat XMLdateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            if (tz != null) {
                TimeZone tzone = TimeZone.getTimeZone(tz);
                dateFormat.setTimeZone(tzone);
                XMLdateFormat.setTimeZone(tzone);
            }
            String startTime = dateFormat.format(startDate);
            String endTime = dateFormat.format(endDate);
            String chmosStartTime = null;
            String chmosEndTime = null;
            // CHMOS times are passed only when both bounds exist, as for -for requests; otherwise
            // collectExtraFiles falls back to the main window.
            if (chmosStartDate != null && chmosEndDate != null) {
                chmosStartTime = dateFormat.format(chmosStartDate);
                chmosEndTime = dateFormat.format(chmosEndDate);
                TFACLogger.collectionlogger.debug("For collecting CHMOS data, startTime : " + chmosStartTime + " endTime : " + chmosEndTime);
            } else {
                TFACLogger.collectionlogger.debug("For collecting CHMOS data, startTime : " + startTime + " endTime : " + endTime, tracefac);
            }

            try {
                collectExtraFiles(hostName, tempDir, startTime, endTime, requestUser, actions, chmosStartTime,
                        chmosEndTime, xmlFilterFile, cells, masterHostName, logid, clusterReq, tagForZip);
            } catch (IOException e) {
                TFACLogger.collectionlogger.error("IOException in collect extra files");
            } finally {
                TFACLogger.collectionlogger.debug("Completed collection of Additional Diagnostic Information...");
                diaglogs.writeLog("Completed collection of additional diagnostic information...", true);
                extraFilesCollected = true;
            }
        }
    }

    /**
     * Cleans up after a failed zipFilesForDate: closes out, removes the temp directory, the zip,
     * every numbered part and the .txt info file. For ".../h.123.zip" with two parts it also
     * deletes h.123_1.zip and h.123_2.zip.
     */
    public void deleteIncompleteZip(File tmp, String zip_name) {
        IOUtils.closeQuietly(out);
        deleteTempFiles(tmp);
        TFACLogger.collectionlogger.debug("Deleting " + zip_name);
        if (new File(zip_name).delete())
            TFACLogger.collectionlogger.debug(zip_name + " deleted successfully.");
        if (additionalZipCounter > 0) {
            String baseName = zip_name.replace(".zip", "");
            for (int i = 0; i < additionalZipCounter; i++) {
                String additionalZip = baseName + "_" + (i + 1) + ".zip";
                if (new File(additionalZip).delete())
                    TFACLogger.collectionlogger.debug(additionalZip + " deleted successfully.");
            }
        }
        TFACLogger.collectionlogger.debug("Deleting " + zip_name + ".txt");
        if (new File(zip_name + ".txt").delete())
            TFACLogger.collectionlogger.debug(zip_name + ".txt deleted successfully");
    }

    /**
     * Appends fromfile to destination line by line, leaving out lines that start with the two
     * header prefixes tested below; errors are logged and whatever was already written stays.
     */
    public void appendAcfsLog(String destination, String fromfile) {
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            br = new BufferedReader(new FileReader(fromfile));
            bw = new BufferedWriter(new FileWriter(destination, true));
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.startsWith("Trace file") && !line.startsWith("Oracle Database")) {
                    bw.write(line);
                    bw.write("\n");
                }
            }
        } catch (FileNotFoundException e) {
            TFACLogger.collectionlogger.error("FileNotFoundException encountered in ACFS log file consolidation");
        } catch (IOException e) {
            TFACLogger.collectionlogger.error("IOException encountered in  ACFS log file consolidation");
        } finally {
            try {
                if (null != br) {
                    br.close();
                }
                if (null != bw) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True for files of the acfs component whose path matches one of the listed trace name forms;
     * the dot before trc is a regex wildcard.
     */
    public boolean isAcfsConsolidationFile(FileEntity file) {
        if (file.getComponent() != null && file.getComponent().equalsIgnoreCase("acfs")
                && (file.getFileName().matches("(.*)acfsutil_(.*).trc")
                        || file.getFileName().matches("(.*)mkfs_(.*).trc")
                        || file.getFileName().matches("(.*)mount_(.*).trc")
                        || file.getFileName().matches("(.*)umount_(.*).trc")
                        || file.getFileName().matches("(.*)acfsformat(.*).trc")
                        || file.getFileName().matches("(.*)acfsmountvol(.*).trc")
                        || file.getFileName().matches("(.*)acfsdismount(.*).trc"))) {
            return true;
        }
        return false;
    }

    /**
     * Reads all lines into memory, sorts them in String order and writes them to destination.
     */
    private void sortAcfs(String fromfile, String destination) {
        ArrayList<String> lines = new ArrayList<String>();
        try {
            try (BufferedReader br = new BufferedReader(new FileReader(fromfile))) {
                String line = br.readLine();
                while (line != null) {
                    lines.add(line);
                    line = br.readLine();
                }
            }
            Collections.sort(lines);
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(destination))) {
                for (String line : lines) {
                    bw.write(line);
                    bw.newLine();
                }
            }
        } catch (Exception e) {
            TFACLogger.collectionlogger.error("Exception in sorting acfs consolidated trace: " + e.getMessage(), e);
        }
    }

    /**
     * Producer of the file queue: after a one-second pause on its own monitor it checks
     * stopThread, then FileList.getFilesForDates fills the queue that zipFilesForDate drains. The
     * consumer stops once this thread has ended and the queue is empty, so the end of run is the
     * end-of-input signal; duration feeds the TIME_DETERMING_FILES metric.
     */
    public class IdentifyFilesToCollect extends Thread {

        private LinkedBlockingQueue files;
        private Date startDate;
        private Date endDate;
        private Map<String, List<String>> components;
        private String requestUser;
        private boolean isManualCollection;
        private File tmp;
        private boolean isCollectAllDirs;
        private boolean noCores;
        private List<ComponentEntity> compEntityList;
        private Document filters;
        private double duration = 0;

        public double getDuration() {
            return duration;
        }

        public IdentifyFilesToCollect(LinkedBlockingQueue files, Date startDate, Date endDate,
                Map<String, List<String>> components, boolean isCollectAllDirs, String requestUser,
                boolean isManualCollection, File tmp, boolean noCores, List<ComponentEntity> compEntityList, Document filters) {
            this.files = files;
            this.startDate = startDate;
            this.endDate = endDate;
            this.components = components;
            this.requestUser = requestUser;
            this.isManualCollection = isManualCollection;
            this.tmp = tmp;
            this.isCollectAllDirs = isCollectAllDirs;
            this.noCores = noCores;
            this.compEntityList = compEntityList;
            this.filters = filters;
            HsJvmHeapDumper.installDumper(this);
        }

        public void run() {

            long begining = System.currentTimeMillis();
            TFACLogger.collectionlogger.debug("Started new thread for Getting Files to Collect from BDB");
            diaglogs.writeLog("Getting List of Files to Collect ", false);
            try {
                synchronized (this) {
                    wait(1000);
                }
            } catch (InterruptedException e) {
                // an interrupted wait simply continues
            }

            if (stopThread) {
                return;
            }
            FileList.getFilesForDates(files, startDate, endDate, components, isCollectAllDirs, requestUser,
                    isManualCollection, tmp, noCores, compEntityList, filters);
            diaglogs.writeLog("Finished Getting List of Files to Collect", false);
            TFACLogger.collectionlogger.debug("Completed Getting Files to Collect from BDB");
            duration = Utilities.elapsedTime(begining);
        }
    }

    /*
     * Write the next entry in the ZipOutputStream
     */
    private static boolean writeNextEntry(FileEntity fileEntity, ZipOutputStream out, String zipEntryStr) {
        // Starts an entry with the file's modification time. On ZipException, which
        // ZipOutputStream throws for a duplicate name, another suffix is appended and the start is
        // retried: "a" becomes "a_1", then "a_1_2", then "a_1_2_3". A fourth failure, or any
        // IOException, returns false with no entry open.
        boolean addToZip = true;
        Integer counter = 0;
        while (addToZip) {
            ZipEntry ze = null;
            try {
                ze = new ZipEntry(zipEntryStr);
                ze.setTime(fileEntity.getLastModified().getTime());
                out.putNextEntry(ze);
                addToZip = false;
                TFACLogger.collectionlogger.debug("Successfully added file to Zip File");
            } catch (ZipException zEx) {
                if (counter < 3) {
                    TFACLogger.collectionlogger.debug("ZipException: " + zEx.getMessage());
                    counter++;
                    zipEntryStr = zipEntryStr + "_" + counter;
                } else {
                    TFACLogger.collectionlogger.debug(
                            "Failed Adding file to Zip File" + fileEntity.getFileName().trim());
                    return false;
                }
            } catch (IOException ioEx) {
                TFACLogger.collectionlogger.info("IO Exception writing Zip File");
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a source path to its entry name under rootDir, or returns DONOTCOLLECT. For example
     * "/u01/base/diag/rdbms/x/trace/a.trc" with root "hostA" becomes
     * "hostA/diag/rdbms/x/trace/a.trc", because everything before the last "/diag/" is dropped.
     */
    private String getFileName(String fileName, String rootDir) {
        TFACLogger.collectionlogger.debug("Checking for Applying .com rule to " + fileName);
        // A ".com" path element, or a directory whose name ends in .com, has every ".com" turned
        // into "dotcom": "x.com/a.log" becomes "xdotcom/a.log".
        if (fileName.matches(".*\\.com" + File.separator + ".*")
                || (fileName.matches(".*\\.com$") && (new File(fileName).isDirectory()))) {
            TFACLogger.collectionlogger.debug("Applying .com rule to " + fileName);
            fileName = fileName.replaceAll("\\.com", "dotcom");
            TFACLogger.collectionlogger.info("New File Name after applied .com rule is " + fileName);
        }

        // Files ending in .com, .bat, .exe or .aspx are refused; callers skip the DONOTCOLLECT
        // result.
        if (fileName.matches(".*\\.(com|bat|exe|aspx)$")) {
            TFACLogger.collectionlogger.info(
                    "TFA will not collect " + fileName + " due to My Oracle Support restictions");
            return "DONOTCOLLECT";
        }
        if (fileName.contains(File.separator + "diag" + File.separator)) {
            fileName = fileName.substring(fileName.lastIndexOf(File.separator + "diag" + File.separator));
        }

        // Masking replaces each original string in the path, read as a regular expression.
        if (Global.maskingOn) {
            Vector<MaskString> masks = MaskStrings.getInstance().getMaskStrings();
            if (masks != null) {
                for (MaskString maskString : masks) {
                    String search = maskString.getOriginal();
                    String replace = maskString.getReplacement();
                    if (fileName.contains(search)) {
                        TFACLogger.collectionlogger
                                .debug("Replacing all occurences of " + search + " with " + replace + " in : " + fileName);
                        fileName = fileName.replaceAll(search, replace);
                    }
                }
            }
        }

        // On Windows the text after the first colon is kept, which removes the drive letter.
        if (Properties.isWindows() && (fileName.contains(":"))) {
            fileName = fileName.split(":")[1];
        }

        String file;
        if (fileName.startsWith(File.separator)) {
            file = rootDir + fileName;
        } else {
            file = rootDir + File.separator + fileName;
        }
        return file;
    }

    /**
     * Returns <repo>/<fileLocation>/<fileName>.<sourceName>, creating the location when needed, or
     * <repo>/<fileName>.<sourceName> when there is no location or it cannot be made. Host "h",
     * name "1.zip" and tag "t" give <repo>/t/h.1.zip.
     */
    private String getTargetName(String fileName, String sourceName, String fileLocation) {
        String repositoryDir = RepositoryManager.getInstance().getDirectory();
        String sFile = repositoryDir + File.separator + fileName + "." + sourceName;

        if (fileLocation != null) {
            String tmpFileName = repositoryDir + File.separator + fileLocation;
            if (new File(tmpFileName).mkdir()) {
                sFile = tmpFileName + File.separator + fileName + "." + sourceName;
            } else {
                if (new File(tmpFileName).exists()) {
                    sFile = tmpFileName + File.separator + fileName + "." + sourceName;
                }
            }
        }
        return sFile;
    }

    /**
     * Appends a blank line and one labelled line per metric present in zip_txt_md to
     * <zipPath>.txt; absent keys are left out.
     */
    public void writeMDToZipTxt(String zipPath) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(zipPath + ".txt", true));
            bw.write("\n");

            if (zip_txt_md.containsKey("INV_WAIT_TIME"))
                bw.write("Time waited for completing inventory : " + zip_txt_md.get("INV_WAIT_TIME") + "\n");

            if (zip_txt_md.containsKey("TRC_COLLECT_ZIP"))
                bw.write("Time taken for collecting and zipping trace files : " + zip_txt_md.get("TRC_COLLECT_ZIP") + "\n");
            if (zip_txt_md.containsKey("TRC_TOTAL_FILES"))
                bw.write("No of trace files collected : " + zip_txt_md.get("TRC_TOTAL_FILES") + "\n");

            if (zip_txt_md.containsKey("TRC_FILES_TRIMMED"))
                bw.write("No of trace files trimmed : " + zip_txt_md.get("TRC_FILES_TRIMMED") + "\n");

            if (zip_txt_md.containsKey("TRC_FILES_SIZE"))
                bw.write("Collected trace files size : " + zip_txt_md.get("TRC_FILES_SIZE") + "\n");

            if (zip_txt_md.containsKey("COL_TOTAL_TIME"))
                bw.write("Total time taken for collection : " + zip_txt_md.get("COL_TOTAL_TIME") + "\n");

            if (zip_txt_md.containsKey("TIME_DETERMING_FILES"))
                bw.write("Time taken for determing trace files : " + zip_txt_md.get("TIME_DETERMING_FILES") + "\n");

            if (zip_txt_md.containsKey("TIME_TRIMMING_FILES"))
                bw.write("Time taken for trimming trace files : " + zip_txt_md.get("TIME_TRIMMING_FILES") + "\n");

            TFACLogger.collectionlogger.error("Completed writing metrics to zip.txt");
        } catch (Exception e) {
            TFACLogger.collectionlogger.error("Exception while writing metadata to zip.txt");
        } finally {
            try {
                bw.close();
            } catch (Exception e) {
            }
        }

    }

  /**
   * Writes information about this collection to a text file named after the repository path.
   * 
   * @param repository
   *          The complete path of the temporary directory; the summary is written to this path
   *          with ".txt" appended.
   * @param entity
   *          Zipfile entity class used by various modules for executing the collection.
   * @param zipFileName
   *          Output zip file name
   * 
   * @throws IOException
   */
  private void writeZipInfo(String repository, ZipEntity entity,
      String zipFileName, Map<String, List<String>> componentMap,
      Map<String, List<String>> rdbmsServiceMap) throws IOException {

    // Writes the header of the .txt file that accompanies the zip: versions, collection id, zip
    // name, creation time, replacement host names, the window in the session zone, the redaction
    // tool version, the components and the events behind the collection.
    String timeZoneVal = Properties.timezone ;
    DateFormat format = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z");
    if (null != timeZoneVal) {
      format.setTimeZone(TimeZone.getTimeZone(timeZoneVal));
    }
    BufferedWriter bw = null;
    try {
      // Opened without append, so each collection starts a fresh file; zipFilesForDate and
      // writeMDToZipTxt append to it afterwards.
      bw = new BufferedWriter(new FileWriter(repository + ".txt"));

      bw.write("TFA Version : " + Properties.tfaVersion
          + "\n");
      bw.write("Build ID : " + Properties.getTFABuildID()
          + "\n\n");

      bw.write("Collection ID : " + collectionId + "\n");

      bw.write("Zip file name : " + zipFileName + "\n");
      bw.write("Zip file creation date : "
          + format.format(entity.getDateCreated()) + "\n");

      // Host names go through getReplacementFor, so masking applies here as well.
      bw.write("Host name : "
          + StringUtil.getReplacementFor(entity.getHostname()) + "\n");
      bw.write("Full hostname : "
          + StringUtil.getReplacementFor(entity.getHostnameFull()) + "\n");

      // print duration
      bw.write("Duration of Diagnostics :\n");
      if (entity.getStartDate() != null) {
        bw.write("  Start date : " + format.format(entity.getStartDate())
            + "\n");
      } else {
        bw.write("  Start date : Not specified \n");
      }
      if (entity.getEndDate() != null) {
        bw.write("  End date : " + format.format(entity.getEndDate()) + "\n");
      } else {
        bw.write("  End date : Not specified \n");
      }
      
			// get AHF-ACR version
			String acrHome = Properties.getAHFHome() + File.separator + "common" + File.separator + "acr" + File.separator + "acr_home";
			  // When the redaction home exists on a non-Windows system, the script's version line
			  // is copied into the file.
			  if((new File(acrHome)).exists() && !Properties.isWindows()) {
				String tfaRunAcrScript = Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfa_runacr.pl";
				String[] acrHelpCommand = {tfaRunAcrScript, "-ahf_home", Properties.ahfHome, "-version"};

                TFACLogger.collectionlogger.debug("ACR Version output - Command: " + Properties.getPerlPath() + " " + Arrays.toString(acrHelpCommand));

				Process procAcrHelp = ExecUtil.execute(Properties.getPerlPath(), acrHelpCommand);
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(procAcrHelp.getInputStream()));
				BufferedReader stdError = new BufferedReader(new InputStreamReader(procAcrHelp.getErrorStream()));
				String line = null;
				while((line = stdInput.readLine()) != null) {
					TFACLogger.collectionlogger.debug("ACR Version output - " + line);
					if(line.contains("ACR version:")) {
						acrVersionOutput = line;
						bw.write(acrVersionOutput + "\n");
					}
				}
				while((line = stdError.readLine()) != null) {
					TFACLogger.collectionlogger.debug("ACR Version error - " + line);
				}
				TFACLogger.collectionlogger.debug("ACR Version output - acrVersionOutput: " + acrVersionOutput);
			}

      // Components come from componentMap, then from rdbmsServiceMap those not already listed,
      // each with its value list when it has one.
      bw.write("Component(s) in zip file :");
      for (String comp : componentMap.keySet()) {
        if (componentMap.get(comp) != null
            && componentMap.get(comp).size() > 0) {
          bw.write(" " + comp.toUpperCase() + " = " + componentMap.get(comp)
              + " ");
        } else {
          bw.write(" " + comp.toUpperCase() + " ");
        }
      }
      for (String comp : rdbmsServiceMap.keySet()) {
        if (!componentMap.containsKey(comp)) {
          if (rdbmsServiceMap.get(comp) != null
              && rdbmsServiceMap.get(comp).size() > 0) {
            bw.write(" " + comp.toUpperCase() + " = "
                + rdbmsServiceMap.get(comp) + " ");
          } else {
            bw.write(" " + comp.toUpperCase() + " ");
          }
        }
      }
      bw.write("\n");

      List<Map<String, String>> metadata = entity.getEvents();

      TFACLogger.collectionlogger.debug("metadata : " + metadata);

      // Three cases: automatic (the first map says auto), no metadata (user initiated), and other
      // metadata (the -metadata event or SRDC details); null metadata is also reported as user
      // initiated.
      if (metadata != null) {
        if (metadata.size() > 0 && metadata.get(0).containsKey("collectionType") && metadata.get(0).get("collectionType").equals("auto")) {
          Set<String> eventNameSet = new HashSet<String>();
          // automatic
          bw.write("\nEvents triggering collection\n");
          bw.write("-----------------------------\n");
          // The initiator prints its own events and stores their names on the collection.
          if (!isRemoteHost) {
            for (Map<String, String> meta : metadata) {
              bw.write("Event: " + meta.get("searchString") + "\n");
              bw.write("Event time: " + ((Map) meta).get("timestamp") + "\n");
              if (null != meta.get("fileName")) {
                bw.write("File containing event: " + meta.get("fileName")
                    + "\n");
              }
              bw.write("String containing event: " + meta.get("str") + "\n\n");
              eventNameSet.add(meta.get("searchString")+"");
            }
            collEntity.setEvents(eventNameSet);
            collEntity.store();

          } else { // remote node automatic upload metadata from remote node
            // A remote node fetches the events from the requesting host, adds its own metadata,
            // and prints whatever fields each event has.
            String initiatorHost = callingAction.getKey().getActionRequestHost().trim();
			TFACLogger.collectionlogger.debug("InitiatedNode" + initiatorHost);

		    List<Map<String, String>> meta = getEventDatafromNode(initiatorHost, collectionId.trim());
		    meta.addAll(callingAction.getMetadata());
		    if (null != meta) {
				for (Map<String, String> event : meta) {
					if (null != event.get("searchString")) {
						bw.write("Event: " + event.get("searchString") + "\n");
					}
					if (null != event.get("timestamp")) {
						bw.write("Event time: " + event.get("timestamp") + "\n");
					}
					if (null != event.get("fileName")) {
						bw.write("File containing event: " + event.get("fileName") + "\n");
					}
					if (null != event.get("str")) {
						bw.write("String containing event: " + event.get("str") + "\n\n");
					}
					eventNameSet.add(event.get("searchString")+"");
				}
			}
			collEntity.setEvents(eventNameSet);
			collEntity.store();

          }
        } else if (metadata.size() == 0) {
          bw.write("User initiated\n");
        } else {
          // The -metadata JSON, when present, supplies the event; otherwise SRDC names and event
          // time are printed when both were given.
          if (!(metaEvent == null || metaEvent.size() <= 0)) {
            bw.write("Event: " + metaEvent.get("content") + "\n");
			bw.write("Event time: " + metaEvent.get("timestamp") + "\n");
		  } else {
			// srdc
			bw.write("User initiated\n");
		if (null != srdcEventTime && null != srdcNames) {
			if (!srdcNames.isEmpty()) {
				bw.write("SRDC: " + srdcNames + "\n");
				bw.write("Event time: " + srdcEventTime + "\n");
			}
        } else {
			bw.write("Event Information is not Available\n");

		}
	  }
	}
}
else {
   	bw.write("User initiated\n");
	if (null != srdcEventTime && null != srdcNames) {
		if (!srdcNames.isEmpty()) {
			bw.write("SRDC: " + srdcNames +  "\n");
			bw.write("Event time: " + srdcEventTime + "\n");
		}
	} else {
		bw.write("Event Information is not Available\n");
	}
}

    } catch (TFAValidationException e) {
      TFACLogger.collectionlogger.error("TFAValidationException in writing zip info" + e.getMessage(), e);
    } finally {
      if (bw != null) {
        bw.close();
      }
    }

  } // end writeZipInfo method

  /**
   * Runs collectfiles.pl to gather supporting files into the temporary directory structure.
   * 
   * @param myHost
   *          Host on which DC is running.
   * @param targetDir
   *          Base directory containing collection in the agent storage.
   * @param componentMap
   *          List of components.
   * 
   * @throws IOException
   */
  private void collectExtraFiles(String myHost, String targetDir,
      String startDate, String endDate, String requestUser,
      Map<String, List<String>> componentMap, String startTime,
      String endTime, String xmlfiles, String cell, String destinationHost,
      String id, boolean clusterWide, String cellRepo) throws IOException {

    // Builds the -actions value: {rdbms:[db1~i1], crs:null} gives "RDBMS=[db1],CRS", in map order.
    // When any value holds a tilde, only those values are kept, cut at the tilde.
    String comp = "";
    for (String rawComp : componentMap.keySet()) {
      List<String> filterList;
      if (componentMap.get(rawComp) != null
          && componentMap.get(rawComp).size() > 0) {
        List<String> rawList = new ArrayList<String>();
        filterList = new ArrayList<String>();

        rawList = componentMap.get(rawComp);
        for (String s : rawList) {
          if (s.contains("~")) {
            filterList.add(s.split("~")[0]);
          }
        }
        if (filterList.size() > 0) {
          rawList = filterList;
        }
        comp += rawComp.toUpperCase() + "=" + rawList + ",";
      } else {
        comp += rawComp.toUpperCase() + ",";
      }
    }
    String COMPONENTS = comp.replaceAll(",$", "");

    String crshome = Properties.getCRSHome();

    if (crshome == null) {
        TFACLogger.collectionlogger.debug("CRS home is not set.");
    }

    String pathToScript = Properties.getTFAHome()
        + File.separator + "bin" + File.separator
        + "collectfiles.pl";
    TFACLogger.collectionlogger.debug("pathToScript : " + pathToScript);

    // Last path element of targetDir, sent as -tag.
    String dirName = targetDir
        .substring(targetDir.lastIndexOf("/") + 1);
    TFACLogger.collectionlogger.debug("Temp Directory : " + dirName);

    List<String> arguments = new ArrayList<String>();

    // CELL nodes build no command, so the warning branch below is taken.
    if (!Properties.getInstance().getNodeType().equals("CELL")){

      diaglogs.writeLog("Collecting additional diagnostic information...", true);

      arguments.add(pathToScript);
      if (Properties.getCRSHome() != null) {
        arguments.add("-crshome");
        arguments.add(Properties.getCRSHome());
      }
      arguments.add("-hostname");
      arguments.add(myHost);
      arguments.add("-repository");
      arguments.add(targetDir);
      arguments.add("-tfahome");
      arguments.add(Properties.getTFAHome());
      arguments.add("-TZ");
      arguments.add(Properties.timezone);

      arguments.add("-actions");
      arguments.add(COMPONENTS);
      // -originator is added when this host is the one that received the request.
      if (destinationHost.equals(myHostName)) {
        arguments.add("-originator");
      }
      if (null != xmlfiles) {
        arguments.add("-xmlfilters");
        arguments.add(xmlfiles);
      }
      arguments.add("-requser");
      arguments.add(requestUser);

      if (null != cell) {
        arguments.add("-cell");
        arguments.add(cell);
      }
      if (null != dirName) {
        arguments.add("-tag");
        arguments.add(dirName);
      }
      if (null != cellRepo) {
        arguments.add("-celltag");
        arguments.add(cellRepo);
      }
      if (null != id) {
        arguments.add("-logid");
        arguments.add(id);
      }
      if (componentMap.containsKey("chmos")) {
        arguments.add("-chmos");
      }
      if (componentMap.containsKey("compliance")) {
        arguments.add("-compliance");
      }
      if (clusterWide) {
        arguments.add("-clusterwide");
      }

      if (componentMap.containsKey("sundiagcompute")) {
        arguments.add("-sundiag");
      }
      if (componentMap.containsKey("odastorage")) {
        arguments.add("-odastorage");
      }
      // A null database list sends "all"; otherwise names are cut at any tilde and joined with a
      // trailing comma, as "db1,db2,".
      if (componentMap.containsKey("rdbms")) {
        String dbs = "";
        if (componentMap.get("rdbms") == null) {
          dbs = "all";
        } else {
          for (String db : componentMap.get("rdbms")) {
            if (db.contains("~")) {
              db = db.split("~")[0];
            }
            dbs += db + ",";
          }
        }
        arguments.add("-database");
        arguments.add(dbs);
      }
      // The CHMOS window wins when given; each time is wrapped in double quotes.
      if (startTime != null && endTime != null) {
        arguments.add("-starttime");
        arguments.add("\"" + startTime + "\"");
        arguments.add("-endtime");
        arguments.add("\"" + endTime + "\"");
      } else {
        arguments.add("-starttime");
        arguments.add("\"" + startDate + "\"");
        arguments.add("-endtime");
        arguments.add("\"" + endDate + "\"");
      }
      // The list is only sent when this host is not itself in it.
      if (chmNodelist.size() > 0 && !chmNodelist.contains(myHost.toLowerCase())) {
        String chmNodeList = "";
        for (String node : chmNodelist) {
          chmNodeList += node + ",";
        }
        arguments.add("-chmNodelist");
        arguments.add(chmNodeList);
      }
    }

      if (arguments.size() > 0) {
        String[] params = arguments.toArray(new String[arguments.size()]);

        try {
          TFACLogger.collectionlogger.debug("Command to execute : "
              + Arrays.toString(params));
          Process process = ExecUtil.execute(Properties.getPerlPath(), params);
          try (BufferedReader input = new BufferedReader(new InputStreamReader(
                process.getInputStream()))) {
            String line = null;

            while ((line = input.readLine()) != null) {
              TFACLogger.collectionlogger.debug("COLLECTFILES.PL : " + line);
            }
          } catch (Exception e) {
            TFACLogger.collectionlogger
                .info("Exception while printing output from collectfiles.pl");
            e.printStackTrace();
          }
          // Exit values 0 and 1 are accepted; anything higher is logged as a failure.
          int exitVal = process.waitFor();
          TFACLogger.collectionlogger.debug("Command Exit Value : " + exitVal);
          if (exitVal > 1) {
            TFACLogger.collectionlogger.error("Command : " + arguments
                    + " FAILED with Exit Code : " + exitVal);
          }
        } catch (IOException e) {
          TFACLogger.collectionlogger
              .error("IOException in executing collectfiles.pl");
          e.printStackTrace();
        } catch (InterruptedException e) {
          TFACLogger.collectionlogger
              .error("InterruptedException in executing collectfiles.pl");
        } catch (TFAValidationException e) {
          TFACLogger.collectionlogger.error("TFAValidationException in executing collectfiles.pl" + e.getMessage(), e);
        }
        TFACLogger.collectionlogger.debug("Completed execution of script");
      } else {
        TFACLogger.collectionlogger.warn("No Arguments to collectfiles.pl");
      }

  }// end collectExtraFiles()

  /**
   * Replace strings with their masking values from the input file
   * 
   * @param filePath
   *          path of the file in which strings are to be changed
   */
  private void applyMasksOnFile(String filePath) {
    // Reads the whole file as UTF-8, applies each mask in order as a regular expression and writes
    // the result back in place; bytes that are not valid UTF-8 are decoded as replacement
    // characters.
    Vector<MaskString> maskedStrings = MaskStrings.getInstance().getMaskStrings();
    Path path = Paths.get(filePath);
    Charset charset = StandardCharsets.UTF_8;

    if (maskedStrings != null) {
      try {
        String content = new String(Files.readAllBytes(path), charset);
        for (MaskString m : maskedStrings) {
          content = content.replaceAll(m.getOriginal(), m.getReplacement());
        }
        Files.write(path, content.getBytes(charset));
      } catch (IOException e) {
        TFACLogger.collectionlogger.info("IOException in applyMasksOnFile " + e.getMessage(), e);
      }
    }
  }

  /**
   * @param file
   *          path of the file
   * @return path of the masked file, or the original path if copying failed
   */
  private String maskStringsInFile(String file, String tempDir) {
    // Copies the file into tempDir under its base name and masks the copy, leaving the original
    // untouched. Returns the copy's path, or the original path when copying failed.
    FileChannel inChannel = null;
    FileChannel outChannel = null;
    FileInputStream inStream = null;
    FileOutputStream outStream = null;

    String fileName = file;

    try {
      String baseName = new File(file).getName();
      String maskedFile = tempDir + File.separator + baseName;

      inStream = new FileInputStream(file);
      inChannel = inStream.getChannel();
      outStream = new FileOutputStream(maskedFile);
      outChannel = outStream.getChannel();
      TFACLogger.collectionlogger.debug("Transferring from " + file + " to " + maskedFile);
      // One transferFrom call copies the whole input size from position 0.
      outChannel.transferFrom(inChannel, 0L, inChannel.size());
      applyMasksOnFile(maskedFile);
      fileName = maskedFile;

    } catch (FileNotFoundException e) {
       TFACLogger.collectionlogger.error("DiagCollection : FileNotFoundException in maskStringsInFile");
    } catch (IOException e) {
      TFACLogger.collectionlogger.error("DiagCollection : IOException in maskStringsInFile");
    } finally {
      try {
        if (null != inChannel) {
          inChannel.close();
        }
        if (null != outChannel) {
          outChannel.close();
        }
        if (null != inStream) {
          inStream.close();
        }
        if (null != outStream) {
          outStream.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return fileName;
  }

  /**
   * Delete the temporary directory structure after collection is completed
   * 
   * @param tmpDir
   *          temporary directory.
   */
  private void deleteTempFiles(File tmpDir) {
    try {
      TFACLogger.collectionlogger.debug("Deleting temp files...");
      FileUtils.deleteDirectory(tmpDir);
    } catch (IOException e) {
      TFACLogger.collectionlogger.error("Exception in deleteTempFiles");
    }
  }

  /**
   * Builds this node's zip for the window. Positional mapping from run: tagForZip is the tag
   * directory, collectionNameFromUser the log id, del_old the trim switch, tags the requesting
   * user, tailStartDate/tailEndDate the CHMOS window, addStats the end-time refresh, extraFiles
   * runs collectfiles.pl, fromServer marks a remote node, host is the requester, localCollection
   * the no-core flag, components the xmlstring list, rs the filter path, imreq is -nologs, minimal
   * the cluster flag. Returns SUCCESS, "" when stopped, or text starting Failed.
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
      // Both ends of the window are required.
      TFACLogger.collectionlogger.error("Failed zipFilesForDate(), startDate/endDate is(are) null ");
      return "Failed startDate/endDate is(are) null";
    }

    // Record time at the start of zip collection
    long zipStartTime = System.currentTimeMillis() / 1000;
    
    // Components this node may collect: the initiator applies the local scope rules, a remote node
    // the remote ones.
    Map<String, List<String>> componentsInThisNode = new HashMap<String, List<String>>();
    
    // Get the set of enabled components from toCollect to consider in this node
    for (String eachComp : toCollect.keySet()) {
      List<String> files = toCollect.get(eachComp);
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

    if (ipsonly && host.equals(myHostName)) componentsInThisNode.remove("rdbms");

    TFACLogger.collectionlogger.debug("Original Components :" + toCollect + "\n Modified :" + componentsInThisNode);

    // Get the repository directory from singleton instance
    String tmp = RepositoryManager.getInstance().getDirectory();

    // Get the collection name
    target = getTargetName(replacedHostName, zipFileShortName, tagForZip);
    // targetName keeps the first zip's path; target moves on with each split.
    targetName = target;
    this.tagForZip = tagForZip;
    // Base name for follow-on parts: "1234.zip" gives parts <host>.1234_1.zip, <host>.1234_2.zip
    // and so on.
    additionalZipShortName = zipFileShortName.replace(".zip", "");
    TFACLogger.collectionlogger.debug("Target zip : " + target );
    // temp_<host><collectionId> below the repository, removed first if left over from an earlier
    // run.
    String tempDir = tmp + (File.separator) + "temp_" + replacedHostName + collectionId  ;

    // Delete temp directory and contents, if already exists
    File tfaDir = new File(tempDir);
    if(tfaDir.exists()) {
      deleteTempFiles(tfaDir);
    }
    
    if(!isManualCollection) {
      diaglogs.writeLog("Collection Name : " + target, true);
    }

    // collections holds masked copies and consolidated files, trimmedFiles the trimmed copies, and
    // others files that are added untrimmed at the end.
    File tfaZipDir = new File(tempDir + (File.separator) + "collections");

    File trimDir = new File(tempDir + (File.separator) + "trimmedFiles");
    String cannotTrimDir = tempDir + (File.separator) + "others";
    File cTDir = new File(cannotTrimDir);  

    collEntity.setTempFile(tempDir);
    collEntity.store();

    FileOutputStream skippedLog = null;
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
      // rwx--x--x lets other users traverse the temp directory without listing it.
      FileHelper.setPermission(tempDir, "rwx--x--x");

      // Create log of skipped files with size exceeding threshold value
      int maxFileCollectMB = (int)(Global.getMaxFileCollectionSize() / convertToMB);
      skippedLog = null;
      try {
        skippedLog = new FileOutputStream (tempDir + (File.separator) + "skipped_files.txt");
      } catch (FileNotFoundException fne) {
        TFACLogger.collectionlogger.error("Cannot complete diagcollection due to IOException in execution of Thread. " + tempDir + (File.separator) + "skipped_files.txt" + " could not be created.");
        deleteIncompleteZip(tfaDir, targetName);
        return "Failed IOException in Execution";
      }
      // skipped_files.txt starts with the limit and gets one line per oversized file.
      skippedLog.write(("TFA Max File Collection Size : "+maxFileCollectMB+" MB\n").getBytes());

      // Register the zip as an entity
      ZipEntity ze = new ZipEntity(target, replacedHostName+"."+zipFileShortName, myHostName, myHostNameFull, startDate, endDate);
      // The entity carries this action's metadata and, for a forwarded request, the uuid the
      // initiator assigned.
      ze.setEvents(callingAction.getMetadata());
      if(uuid != null) { // use the passed-in uuid
        ze.changeUuid(uuid);
      }
      ZipEntityDA da = new ZipEntityDA();
      da.pIdx.put(ze);

      // Add the zip info details
      try {
        // The info file is written before the zip is opened; a failure is only logged.
        writeZipInfo(target, ze, zipFileShortName, componentsInThisNode, zipInfoMap);
      } catch (IOException e) {
        TFACLogger.collectionlogger.error("IOException encountered while creating zip metadata file : " + e.getMessage());
      }

      // Open the Zip output stream using the target
      out = new ZipOutputStream(new FileOutputStream(target));

      // Check if EndDate is after current time
      Date currentTime = Calendar.getInstance().getTime();
      // An end time in the future is cut back to now.
      if(endDate.after(currentTime)) {
        // Update end date to current time
        endDate = currentTime;
      }

      // Extra Files collection start
      if(extraFiles) {
        
        // Cells are handled only by the initiator, after an accessibility check.
        if(!host.equals(myHostName)) {
          TFACLogger.collectionlogger.info("Not collecting for cells as not TFA Master : " + host);
          cells = null;
        }
        
        if(cells != null) {
          TFACLogger.collectionlogger.info("Checking for cells Accessibility : " + cells);
          cells = checkCellAccessibility(cells);
          TFACLogger.collectionlogger.info("Cell list after Accessibility Check:" + cells);
        }
        
        // Fetching CHM data through the API removes chmos from zipInfoMap when the data directory
        // exists, so collectExtraFiles then sends no -chmos flag.
        if (Global.kvBool.get("chmdataapi") && zipInfoMap.containsKey("chmos"))
          getChmData(myHostName, tempDir, zipInfoMap, tailStartDate, tailEndDate, startDate, endDate);
        // The extra-files thread runs in parallel with the zipping below; completion is awaited
        // through extraFilesCollected.
        CollectFilesThread collectionThread = new CollectFilesThread(myHostName, tempDir, startDate, endDate, tags, zipInfoMap,
                                         tailStartDate, tailEndDate, rs, cells, host, collectionNameFromUser, minimal, tagForZip); 
        Thread collectthread = new Thread(Thread.currentThread().getThreadGroup(), collectionThread, "CollectFiles_" + collectionId);
        collectthread.start();
      }

      // Wait for inventory
      long startInv = 0;
      long stopInv = 0;
      // If the inventory run for this host is running, the status is re-read every five seconds
      // until it changes; stopThread ends the wait and the method then returns "".
      InventoryRunDA invDA = new InventoryRunDA();
      InventoryRun invRun = invDA.pIdx.get(myHostName);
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
      if(stopThread) 
        return "";

      // Notify the master that inventory has finished
      if(fromServer) {
        // A remote node tells the requester that inventory has finished.
        String msg = myHostName+":remotediagmonitor:"+collectionId+":"+"Finished Inventory";
        sendRequestToMaster(msg, host);
      }
      
      if(addStats) {
        // With updateEndtime the window ends at the current time, after inventory.
        endDate = Calendar.getInstance().getTime();
        TFACLogger.collectionlogger.info("Updating endDate after inventory : " + endDate);
      }

      // Log/ print start and end time
      String timezone = Properties.timezone;
      TFACLogger.collectionlogger.debug("Session TZ : " + timezone);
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
      // GI and DB installs with a base from Properties.getOracleBase use
      // <base>/tfa/<host>/diagnostics_to_collect instead of the home directory's; every file there
      // is zipped and the directory is then removed.
      if((Properties.installType.equals("GI") || Properties.installType.equals("DB")) && Properties.getOracleBase() != null)
        bucketDir = new File(Properties.getOracleBase() + File.separator + "tfa" + File.separator + myHostName + File.separator + "diagnostics_to_collect");
      if(bucketDir.exists() && (bucketDir.list()).length > 0) {
        TFACLogger.collectionlogger.debug("Adding all files from bucket directory : " + bucketDir.getAbsolutePath() + " to zip...");
        BufferedWriter bw = null;
        try {
          bw = new BufferedWriter(new FileWriter(targetName + ".txt", true));
          bw.write("\nBucket Directory: " + replacedHostName + File.separator + bucketDir.getAbsolutePath() + "\n");
          bw.write("\n");
        } finally {
          if (null != bw) {
            bw.close();
          }
        }
        addAllFilesInDirectoryToZip(bucketDir, tags, tfaDir, replacedHostName, tfaZipDirName, startDate, endDate, del_old, trimDir);
        deleteAllFilesFromBucketDirectory(bucketDir);
      } else {
        TFACLogger.collectionlogger.debug("No Files in Bucket directory");
      }

      // Handle collect all directory
      if (addCollectAll) {
        // Directories flagged collect-all for the node's components are zipped whole, each with a
        // header line in the .txt file.
        Map<String, List<String>> tocollectAll = componentsInThisNode;
        List<String> dirsToCollectAllFiles = TFADirectoryManager.getDirectoriesWithCollectAll(tocollectAll);
        TFACLogger.collectionlogger.debug("dirsToCollectAllFiles : " + dirsToCollectAllFiles);
        for (String toCollectDir : dirsToCollectAllFiles) {
          File toCollectFile = new File(toCollectDir);
          if (toCollectFile.exists()) {
            TFACLogger.collectionlogger.debug("Adding all files from " + toCollectDir + " to zip...");
            BufferedWriter br = null;
            try {
              br = new BufferedWriter(new FileWriter(targetName + ".txt", true));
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
        // Directories given with -collectdir are zipped whole in the same way.
        List<String> dirsToCollectAllFiles = collectAllDirs;
        TFACLogger.collectionlogger.debug("collectalldirs : " + dirsToCollectAllFiles);
        for (String toCollectDir : dirsToCollectAllFiles) {
          File toCollectFile = new File(toCollectDir);
          if (toCollectFile.exists()) {
            TFACLogger.collectionlogger.debug("Adding all files from " + toCollectDir + " to zip...");
            BufferedWriter br = null;
            try {
              br = new BufferedWriter(new FileWriter(targetName + ".txt", true));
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
      // The bounded queue makes the producer wait when 20000 entities are pending.
      LinkedBlockingQueue<FileEntity> queue = new LinkedBlockingQueue<FileEntity>(20000);
      Thread identifyThread = null;
      IdentifyFilesToCollect identifyFiles = null;
      // With -nologs no producer starts, so the loop below ends at once on an empty queue.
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
        // The inventory XML, named by a random UUID in the temp directory, lists every file taken
        // from the queue along with the CRS, session and system time zones.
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
        
        // Runs while the producer is alive or entries remain.
        while(((identifyThread != null && identifyThread.isAlive()) || (!queue.isEmpty()) ) ) {
          try {
            // Waits up to a second per entity; nulls and zero-size entries are skipped.
            rfe = queue.poll(1, TimeUnit.SECONDS);
            if(rfe == null || (rfe != null && rfe.getFileSize() == 0)) continue;
            TFACLogger.collectionlogger.debug("Component associated with file " + rfe.getFileName() + " : " + "component " + rfe.getComponent());
            // if file does not exist, skip.
            File f = new File(rfe.getFileName());
            if(!f.exists()) {
              TFACLogger.collectionlogger.debug("File not exists : " + rfe.getFileName());
              continue;
            }
            // EMAGENT files must contain one of the given homes in their path.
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

            if(pattern != null && pattern.size() > 0 && !patternFound) {
              continue;
            }

            // Stop if the repository has been closed for lack of space
            if (!RepositoryManager.getInstance().isRepositoryOpen()) {
              // A closed repository aborts the whole collection and removes the partial output.
              TFACLogger.collectionlogger.error("Cannot complete diagcollection due to insufficient space in repository");
              deleteIncompleteZip(tfaDir, targetName);
              return "Failed Repository is full and closed in node " + myHostName;
            } else {
              
              // avoid partial collection of crs trace files
              if (rfe.getComponent().equalsIgnoreCase("CRS") && (new File(rfe.getFileName())).length() < rfe.getFileSize()) {
                // A CRS file shorter on disk than its recorded size is skipped now, and its base
                // directory is re-inventoried after the loop.
                reInventoryDirs.add(rfe.getBaseDirectory());
                TFACLogger.collectionlogger.debug("Adding :" + rfe.getBaseDirectory() + " to reINventoryDirs");
                continue;
              }
            }

            // write the file entity to the xml file
            fwb.write(rfe.dumpXML());
            // Written to the XML and counted before the DONOTCOLLECT check, so refused files still
            // appear in both.
            numTotalFiles++;
            collectionSize = collectionSize + rfe.getFileSize();

            long startSingleFileZipTime = System.currentTimeMillis() / 1000;
            TFACLogger.collectionlogger.debug("Zipping File: " + rfe.getFileName());

            // Progress line every 100 files.
            if(numTotalFiles%100 == 0) {
              diaglogs.writeLog(replacedHostName + ": Zipped " + numTotalFiles + " Files so Far", false);
            }
            
            FileEntity preTailfe = null;            
            // Oversized files are replaced by a 1000-line tail copy and logged in
            // skipped_files.txt.
            if ((rfe.getFileSize() > Global.getMaxFileCollectionSize())){
              preTailfe = rfe.getLastLines(1000, tempDir, maxFileCollectMB);  
              if (preTailfe != null) {
                long currentSize = rfe.getFileSize() / convertToMB;
                int fileSize = (int)currentSize;
                skippedLog.write((rfe.getFileName()+", Current Size : "+fileSize+" MB\n").getBytes());  
                diaglogs.writeLog("MaxFileCollectionSize - Skipped File : "+rfe.getShortName()+", Size : "+fileSize+" MB", false);
              }
            }

            boolean isACFSConsolFile = isAcfsConsolidationFile(rfe);

            boolean isExcessiveFize = false;
            // Excess is only tested for files that are neither ACFS consolidation files nor tail
            // copies.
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
              // Entry name below the replacement host name; DONOTCOLLECT files are not written.
              String property =  getFileName(rfe.getFileName(),replacedHostName);
              if (property != null && !property.equalsIgnoreCase("DONOTCOLLECT")) {
                // generate trimmed file for excessive file 
                // Trim should not started when pre-tail 
                if(isExcessiveFize && Global.isTrimmingOn() && del_old) {
                  // Trimming needs an excessive file, trimming on globally and del_old; the
                  // trimmed copy replaces the source only when it exists on disk.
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
                // The file actually zipped, trimmed or tail copy, is the one masked.
                if(Global.maskingOn) {// In case of trimmed, mask the trimmed file and not original one
                  maskedFileName = maskStringsInFile(fileInZip, tfaZipDirName);
                  in = new FileInputStream(maskedFileName);
                } else {
                  in = new FileInputStream(fileInZip);
                }  

                // The base directory's entry name is kept for the directory listing written to the
                // .txt file.
                hierStruct.add(getFileName(rfe.getBaseDirectory(),replacedHostName));

                if(in != null) {
                  // writeNextEntry may rename the entry on a duplicate; content is copied only
                  // when it returns true.
                  if(writeNextEntry(rfe, out, property)) {
                    IOUtils.copyLarge(in, out, buf);
                  }
                }
                
                // Appending acfs consolidation trace file to consolidated file acfs_consolidated.trc
                if (isACFSConsolFile) {
                  // ACFS consolidation files are also appended to acfs_consolidated.trc, from the
                  // masked copy when masking is on, otherwise from the original; its entry name
                  // sits in the directory of the first such file.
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

                // The trimmed copy is deleted and its saving counted.
                if(prunedFileName != null) {
                  File tmpf = new File(prunedFileName);
                  File origf = new File(rfe.getFileName());
                  trimSavings = trimSavings + ((origf.length()) - (tmpf.length()));
                  tmpf.delete();
                  prunedFileName = null;
                }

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
              // With Global.collectTrm each .trc file also brings its .trm companion when present.
              String trmfilename = rfe.getFileName().replace(".trc", ".trm") ;
              
              if (new File(trmfilename).exists() ){
                writeToZip(trmfilename, tfaZipDirName);
              }
            }
            
          } catch (ZipException zex) {
            // A failure on one file is logged and the loop moves on.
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
        // Timing metrics for the .txt file, in seconds with two decimals.
        if (identifyFiles != null)
          zip_txt_md.put("TIME_DETERMING_FILES", String.format("%.2f", identifyFiles.getDuration()) + "s");

        zip_txt_md.put("TIME_TRIMMING_FILES", String.format("%.2f", (double)totalTimeTrimmingFiles/1000.0) + "s");

        if(skippedLog != null) {
          skippedLog.close();
        }

        // re-inventory files for whom partial collection needs to be avoided
        if (reInventoryDirs.size() > 0){
          // Files under each re-inventoried directory are looked up in the database and added when
          // their content covers the window.
          for (String dirPath : reInventoryDirs){         
            TFACLogger.collectionlogger.debug("reInventoryDirs dirPath: " + dirPath);
            IOFileFilter filter = new TFAInventoryManager().inventoryByDirectory(dirPath,true);
            Iterator<File> fitr = FileUtils.iterateFiles(new File(dirPath), filter, TrueFileFilter.INSTANCE);
            while (fitr.hasNext()) {
              File nf = null;
              try{
                nf = fitr.next();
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

        fwb.write("</files>");
        fwb.close();
        fw.close();

        // Split zip if needed
        splitZip();

        // The consolidated ACFS trace is sorted and added once, under the pruned name.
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
            // Example: "<temp>/others/x/y.log" gets "<host>" prefixed by getFileName, and removing
            // "<temp>/others" leaves "<host>/x/y.log".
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
          // Directories collected by file are handled only for components collected on this node
          // and not under -nologs.
          for (CollectAllDirectoryByFile cadEntry : CollectAllDirectories.getInstance().getExclusionDirectories()) {
            if (componentsInThisNode.containsKey(cadEntry.getComponent().toLowerCase())) {
              TFACLogger.collectionlogger.debug("Collecting all files from directory : "+cadEntry.getDirectory()+" with component: "+cadEntry.getComponent());
              addNoExclusionsDirectoryToZip(cadEntry, tags, tfaDir, replacedHostName, tfaZipDirName, dcFilters, localCollection);
            }
          }

        }

        // Add the xml to the zipfile
        File xmlFile = new File(xmlFileName);
        // The XML goes in as <host>.zip_inventory.xml at the zip root, masked first when masking
        // is on, and is then deleted.
        if(xmlFile.exists()) {
          if(Global.maskingOn) {
            // Mask the xml before adding to zip.
            String maskedXML = maskStringsInFile(xmlFileName, tfaZipDirName);
            xmlIn = new FileInputStream(maskedXML);
          } else {
            xmlIn = new FileInputStream(xmlFileName);
          }
          out.putNextEntry(new ZipEntry(replacedHostName + ".zip_inventory.xml"));
          IOUtils.copy(xmlIn, out);
          out.closeEntry();
          xmlIn.close();
          xmlFile.delete();
        }else {
          TFACLogger.collectionlogger.error("Failed to create " + replacedHostName + ".zip_inventory.xml");
        }

        // Without repository space the collection is abandoned here.
        if(RepositoryManager.getInstance().isRepositoryOpen()) {

          // Add the directory structure to zip metadata file
          BufferedWriter bw1 = new BufferedWriter(new FileWriter(targetName + ".txt", true));
          // The directory listing gathered while zipping is appended to the .txt file.
          bw1.write("\nDirectory Structure in zip file : \n");
          bw1.write(replacedHostName + File.separator + "\n");
          Iterator<String> itr = hierStruct.iterator();
          while(itr.hasNext()) 
            bw1.write(itr.next() + "\n");
          bw1.write("\nTo check full contents of the zip file, Please run \"unzip -l <zipfile>\"\n");
          bw1.close();

          // Add ADR incident files if applicable
          if(componentsInThisNode != null && componentsInThisNode.size() > 0) {
            // ADR incidents are only collected when at least one component applies and -nologs was
            // not given.
            if (!imreq){
              TFACLogger.collectionlogger.debug("Adding ADR incident files to zip ");
              diaglogs.writeLog("Collecting ADR incident files...", true);
              addAdrIncidentFilesToZip(componentsInThisNode, startDate, endDate, replacedHostName, tfaZipDirName, host);
            }
          }

          // Add dummy file detailing that this is TFA zip to every collection
          TFACLogger.collectionlogger.debug("Adding TFA dummy file to zip : " + targetName);
          // A marker file stating this is a collection is added at the root; an existing one is
          // left and reported.
          String dummyFileName = tempDir + File.separator + "TFA.txt";

          File dummyFile = new File(dummyFileName);
          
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
            // Polls every five seconds until the extra-files thread has finished; stopThread is
            // only tested after the wait ends.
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
              // Archived files are restored and added unless -nologs was given.
              addArchivedFilesToZip(startDate, endDate, replacedHostName);
              TFACLogger.collectionlogger.debug("Collection of archived files is completed...");
            }

            TFACLogger.collectionlogger.debug("Adding additional diagnostic information to zip...");
            // The repository is checked again before the extra files are added.
            if (!RepositoryManager.getInstance().isRepositoryOpen()) {
              TFACLogger.collectionlogger.error("Could not collect extra files due to insufficient space in repository");
              deleteIncompleteZip(tfaDir, targetName);
              return "Failed Repository is full and closed in node " + myHostName;
            }
            addExtraFilesToZip(tempDir, replacedHostName);
          }
          
          TFACLogger.collectionlogger.error("Populate zip txt metrics has");
          // Final counters for the .txt file, written just before it is added to the zip.
          zip_txt_md.put("TRC_TOTAL_FILES", String.valueOf(numTotalFiles));
          zip_txt_md.put("TRC_FILES_TRIMMED", String.valueOf(numTrimmedFiles));
          zip_txt_md.put("TRC_FILES_SIZE", String.valueOf(numberFormat(collectionSize, 0)));
          long stopOverallTime = System.currentTimeMillis() / 1000;
          zip_txt_md.put("COL_TOTAL_TIME", String.valueOf(stopOverallTime - zipStartTime)+"s");
          writeMDToZipTxt(targetName);

          // add zip metadata file to zip
          TFACLogger.collectionlogger.debug("Adding zip info file to " + targetName);
          // The info file goes into whichever part is open at the end, after all other entries.
          addZipInfoFileToZip(targetName);
          diaglogs.writeLog("Completed Zipping of all files", false);
          out.close();
          diaglogs.writeLog("Finalizing the Collection Zip File", false);
          diaglogs.writeLog("Finished Finalizing the Collection Zip File", false);

          diaglogs.writeLog("Number of files containing required range : " + numTotalFiles , false);
          diaglogs.writeLog("Total Size of Files containing required range : " + numberFormat(collectionSize, 0), false);
          diaglogs.writeLog("Number of files trimmed : " + numTrimmedFiles, false);

          // Records the last part's size and adds its entry sizes to the totals.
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
          // Zip size and time joined by "!" for run's summary line.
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
          // Sizes are stored divided by 1000.
          collEntity.setSizeOfFilesInRange(collectionSize/1000);
          collEntity.setNumTrimmedFiles(numTrimmedFiles);
          collEntity.setTrimSavings(trimSavings/1000);
          // Size of data that did not come from the window's files: total uncompressed minus
          // collected bytes after trimming. 500,000 total, 400,000 collected and 100,000 saved
          // give 200,000, stored as 200.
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
            // SUCCESS is returned whether or not the temp directory could be deleted.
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
      // Partial output is removed before the interrupt is rethrown to run.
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
    } finally {
      // Closes the skipped-files log and whichever zip part is open.
      IOUtils.closeQuietly(skippedLog);
      IOUtils.closeQuietly(out);
    }
  }

    /**
     * userName receives the host name, giving the directory <base>/crsdata/<host>/crf/db/json/.
     * When it exists, the CHMOS window (or the main window without one) is formatted as yyyy-MM-dd
     * HH.mm.ss, chmos is removed from the action map and Chmdatautils writes its zip into the temp
     * directory; otherwise nothing is collected here.
     */
    private void getChmData(String userName, String zipName, Map<String,List<String>> i_hmActionComponents, Date fromDate, Date toDate, Date defaultFromDate, Date defaultToDate) {
                try {

                    Properties prop = Properties.getInstance();
                    String base = prop.getOracleBase();
                    String chmos_dir = base +
                    File.separator + "crsdata"
                    + File.separator + userName +
                    File.separator + "crf" +
                    File.separator + "db" +
                    File.separator + "json" +
                     File.separator ;
                    TFACLogger.collectionlogger.debug("Directory :"+chmos_dir);
                    if (Files.isDirectory(Paths.get(chmos_dir))) {
                        TFACLogger.collectionlogger.info("Collecting CHM using new API");
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                        String startTime = null;
                        String endTime = null;
                        if (fromDate == null) {
                            startTime = dateFormat.format(defaultFromDate);
                            endTime = dateFormat.format(defaultToDate);
                        } else {
                            startTime = dateFormat.format(fromDate);
                            endTime = dateFormat.format(toDate);
                        }
                      Chmdatautils chm = new Chmdatautils(zipName);
                        i_hmActionComponents.remove("chmos");
                        chm.createZip(base, zipName, startTime, endTime, null);

                    } else {
                        TFACLogger.collectionlogger.info("Collecting CHM using Oclumon");
                    }

                } catch (Exception e) {
                    TFACLogger.collectionlogger.error("Exception in gathering CHM Data:" + e.getMessage());
                    e.printStackTrace();
                }
              }

    /**
     * Suffixes for successive divisions by 1000, starting at kilobytes.
     */
    private static String[] unitSuffixes = {"kB", "MB", "GB", "TB"};

    // Divides the value by 1000 per step and appends the matching unit suffix
    private String numberFormat(double number, int iteration) {
        // Drops the last two digits, then divides by 10. 1234 gives 1.2 and "1.2kB"; 15,678 gives
        // 15.6 and, being above 9.99, "15kB"; 123,456 gives "123kB". 5,000,000 gives 5000.0, which
        // recurses to 5.0 and "5MB".
        double scaled = (long) number / 100L / 10.0;
        boolean isRound = scaled * 10.0 % 10.0 == 0.0;
        return scaled < 1000.0
                ? (scaled > 99.9 || isRound || (!isRound && scaled > 9.99) ? (int) scaled * 10 / 10 : scaled + "")
                        + "" + unitSuffixes[iteration]
                : numberFormat(scaled, iteration + 1);
    }

    /**
     * host is the string local or remote. A component without SRDC details is always included;
     * otherwise the current envType matching exclude_on excludes it everywhere, scope local
     * excludes it from remote collection, and scope remote from local collection.
     */
    private boolean includeComponent(String host, String key) {
        TFACLogger.collectionlogger.debug("includeComponent: host: " + host + " key: " + key);
        if (compDetails.get(key) != null) {
            String scope = compDetails.get(key).get("scope");
            String excludeOn = compDetails.get(key).get("exclude_on");
            if (host.equals("remote") && (Properties.envType.equals(excludeOn)
                    || scope != null && scope.equals("local"))) {
                return false;
            }
            if (host.equals("local") && (Properties.envType.equals(excludeOn)
                    || scope != null && scope.equals("remote"))) {
                return false;
            }
        }
        return true;
    }

/**
 * Builds one startdiagcollection request for remote_node and sends it as a single line. Positional
 * mapping from run: rmaninfo false sends -notrim, silent sends -sanitize, all sends -mask, extra
 * false sends -noextra, cores carries the no-core flag so false sends -cores, ziponlymaster sends
 * -copy, i_chmUserId becomes -uid, and additionalFiles, the collectionId, follows the final colon.
 */
private void remoteZips(Date remote_fromDate, Date remote_toDate, Map<String,List<String>> i_hmComponents, Map<String,List<String>> i_hmActionComponents, String remote_node, Set<String> taggedNodeList, boolean ziponlymaster, String i_userClusterId,boolean rmaninfo, boolean silent,boolean all, String remote_userName,String i_cmdId,boolean updateEndTime,boolean extra,boolean collectAllDirs, boolean collectDir, List<String> dirList , String i_chmUserId, String additionalFiles, boolean cores, Document mapDoc, String xmlFilters, boolean nologs){
    String remote_parameter = "";
    String remote_cmd = "startdiagcollection:";
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy.HH.mm");
    remote_parameter = remote_parameter +" -timezone "+Properties.timezone;

    // Nodes are joined by underscores, as hostA_hostB; the receiving side splits on underscores,
    // so a single name arrives as an empty set.
    if (taggedNodeList != null)
    {
        String nodeList = null;
        for (String node : taggedNodeList) {
            if (nodeList == null) {
                nodeList = node;
            } else {
                nodeList = nodeList + "_" + node;
            }
        }
       remote_parameter = remote_parameter + " -nodelist " +nodeList;
    }


    // MM.dd.yyyy.HH.mm in this JVM's default zone, read by getDateFromString's dotted form on the
    // receiver; seconds are dropped.
    if (null != remote_fromDate) {
        StringBuilder fd = new StringBuilder(dateFormat.format(remote_fromDate));
        remote_parameter= remote_parameter + " -s "+fd;
    }
    if (null != remote_toDate) {
        StringBuilder td = new StringBuilder(dateFormat.format(remote_toDate));
        remote_parameter= remote_parameter + " -e "+td;
    }
    if(updateEndTime){
    remote_parameter=remote_parameter + " -updateendtime";
    }
    if (null != zipFileShortName) {
        remote_parameter= remote_parameter + " -z "+zipFileShortName;
    }
    if (null != i_userClusterId) {
        remote_parameter= remote_parameter + " -tag "+i_userClusterId;
    }
    if(xmlFilters != null && !xmlFilters.trim().isEmpty()) {
        remote_parameter = remote_parameter + " -xmlfilters " + xmlFilters;
    }
    if (null != i_cmdId) {
        remote_parameter = remote_parameter + " -logid " + i_cmdId;
    }


    // Patterns are joined with a leading comma each, so [a, b] becomes ",a,b".
    if (null != pattern) {
       String userPattern ="";
       for(String pat:pattern){
          userPattern = userPattern + "," + pat;
       }
        remote_parameter= remote_parameter + " -pattern "+userPattern;
    }
    if (collectAllDirs) {
    remote_parameter= remote_parameter + " -collectalldirs" ;
    }

    if (collectDir) {
        String collectpath = "";
        if(dirList != null && dirList.size() > 0){
            for (String path : dirList) {
            collectpath = collectpath + path+",";
        }
        remote_parameter= remote_parameter + " -collectdir " + collectpath;
    }
    }

    if (!extra) {
    remote_parameter= remote_parameter + " -noextra";
    }
    if (!cores) {
    remote_parameter= remote_parameter + " -cores";
    }

    if (nologs) {
        remote_parameter= remote_parameter + " -nologs";
    }

    // Each component goes out as -name with its values joined by commas, for example " -rdbms
    // db1,db2,", or bare when its list is null, provided includeComponent allows it for remote
    // nodes.
    if (i_hmComponents.size() > 0) {
        TFACLogger.collectionlogger.debug("Process Components: ");
        // Getting a set of the entries
        Set set = i_hmComponents.entrySet();
        Iterator it = set.iterator();
        // Specific component parameter eg: -ips
        String componentKey = null;
        // Any other parameter for the specific component eg: -ips(parameter)
        String componentValue = "";
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            componentKey = (String) entry.getKey();
            TFACLogger.collectionlogger.debug("Component: " +componentKey);
            componentValue = "";

            if (i_hmComponents.get(componentKey) != null) {
                for (String param : i_hmComponents.get(componentKey)) {
                    componentValue = componentValue + param + ",";
                    TFACLogger.collectionlogger.debug("Args: " +componentValue);
                }

                /*For case in which -autodiagcollect set params to remote hosts so check remote scope
                  Process only if component is applicable to remote hosts*/
               if(includeComponent("remote", componentKey)){
                    remote_parameter= remote_parameter + " -"+componentKey + " "+componentValue;
                    TFACLogger.collectionlogger.debug("remote Check: New Args: " +remote_parameter);
                }

            }
            else{
               if(includeComponent("remote", componentKey)){
                    remote_parameter= remote_parameter + " -"+componentKey;
                    TFACLogger.collectionlogger.debug("remote Check: New Args: " +remote_parameter);
                }
             }
         }
     }

    // Action components are sent only when not already sent as collection components.
    if (i_hmActionComponents.size() > 0) {
        // Getting a set of the entries
       Set set = i_hmActionComponents.entrySet();
       Iterator it = set.iterator();
        // Specific component parameter eg: -ips
        String componentKey = null;
        // Any other parameter for the specific component eg: -ips(parameter)
        String componentValue = "";
        while (it.hasNext()) {
             Map.Entry entry = (Map.Entry) it.next();
              componentKey = (String) entry.getKey();
              componentValue = "";
             /* Action Components overriden by collection component */
              if(! i_hmComponents.containsKey(componentKey)) {
                if (i_hmActionComponents.get(componentKey) != null) {
                    for (String param : i_hmActionComponents.get(componentKey)) {
                        componentValue = componentValue + param + ",";
                    }
                    remote_parameter= remote_parameter + " -"+componentKey + " "+componentValue;

                } else {
                    remote_parameter= remote_parameter + " -"+componentKey;
                }
             }
        }
    }


    if (ziponlymaster) {
        remote_parameter= remote_parameter + " -copy";
    }


    if (!rmaninfo) {
        remote_parameter= remote_parameter + " -notrim";
    }

    if (silent) {
        remote_parameter= remote_parameter + " -sanitize";
    }
    if (all) {
        remote_parameter= remote_parameter + " -mask";
    }

    // The CHM list is sent only to a node outside it, and clearing getRemoteCHM limits it to the
    // first such node.
    if(getRemoteCHM == true){
        String nodeList1 = "";
        if(chmNodelist.size() > 0 && !chmNodelist.contains(remote_node))
        {
           for(String node :chmNodelist){
             nodeList1=nodeList1 + node + ",";
             }
           remote_parameter =  remote_parameter +" -chmNodelist "+ nodeList1;
           getRemoteCHM = false;
          }
        }


    // Non-root requesters are named so the remote node checks read access for the same user.
    if (remote_userName != null && !remote_userName.equals("root")) {
        remote_parameter= remote_parameter+" -user " +remote_userName;
    }

     //Srdc Support parameter pass
    if(null != srNumber ){
        remote_parameter = remote_parameter + " -sr " + srNumber;
    }
    if(null != uploadTo ){
        remote_parameter = remote_parameter + " -upload " + uploadTo;
    }
    if(null != uploadId ){
        remote_parameter = remote_parameter + " -id " + uploadId;
    }
    if( null != httpsHeader ){
        remote_parameter = remote_parameter + " -header " + httpsHeader;
    }
    if(null != tls ){
        remote_parameter = remote_parameter + " -tls " + tls;
    }
    if( null != ciphers ){
        remote_parameter = remote_parameter + " -ciphers " + ciphers;
    }
    if( null != insecure ){
        remote_parameter = remote_parameter + " -insecure " + insecure;
    }
    if( preAuthRequestURL != null ){
        remote_parameter = remote_parameter + " -par " + preAuthRequestURL;
    }
     if(null != srdcEventTime ){
        remote_parameter = remote_parameter + " -eventtime " + srdcEventTime;
    }

    TFACLogger.collectionlogger.debug("Making Socket connection to : "+remote_node);
    try {

        SSLSocket remote_node_sslsocket = null;
        remote_node_sslsocket = SocketManager.getSecureSocketConnection(remote_node.trim(), Global.getSocketPort(),Properties.trustStore,Properties.trustStorePassword);

        try {
            String userAlias = StringUtil.getReplacementFor(remote_node);
            // -uid and, for automatic collections, -auto come last, followed by a colon and the
            // collectionId, which the receiver takes from after the last colon.
            remote_parameter = remote_parameter +" -uid "+i_chmUserId;
            if(!isManualCollection) {
                remote_parameter = remote_parameter + " -auto";
            }
            String reqs = myHostName + ":" + remote_cmd + "" + remote_parameter+":"+additionalFiles;
            // An unreachable node only gets a warning; automatic collections also store the
            // request as an unreachablenode action.
            if (remote_node_sslsocket == null) {
                TFACLogger.collectionlogger.warn("Unable to connect to " + remote_node);
                // store the request for the unreachable node
                if(! isManualCollection){
                    TFACLogger.collectionlogger.warn("Unreachable Node : "+remote_node+" So storing action for diagcollect");
                    createActionForUnreachableNode(reqs,remote_node);
                    }
                diaglogs.writeLog("WARNING: Unable to connect to Node "+remote_node,false);
                        } else {
            diaglogs.writeLog("Sending diagcollect request to host : "+userAlias ,false);
            // keep the upload header and pre-authenticated URL out of the log
            String loggedReqs = reqs;
            if (httpsHeader != null && !httpsHeader.isEmpty()) {
                loggedReqs = loggedReqs.replace(httpsHeader, "****");
            }
            if (preAuthRequestURL != null && !preAuthRequestURL.isEmpty()) {
                loggedReqs = loggedReqs.replace(preAuthRequestURL, "****");
            }
            TFACLogger.collectionlogger.debug("Remote Request: " + loggedReqs);
            try {
                PrintWriter pw = null;
                pw = new PrintWriter(remote_node_sslsocket.getOutputStream(), true);
                try{
                pw.println(reqs);
                pw.close();
                }finally {
                    if(pw != null) {
                        pw.close();
                    }
                    }
            } catch (IOException ex) {
                TFACLogger.logger.error("IOException while reading Socket Streams : "+ ex.getMessage(),ex);
            }
           if (!remote_node_sslsocket.isClosed()) {
               remote_node_sslsocket.close();
           }
       }
    }finally {
       // Closing an already closed socket has no effect.
       if(remote_node_sslsocket != null ){
        remote_node_sslsocket.close();
        }
    }
    } catch (UnknownHostException uh) {
        TFACLogger.collectionlogger.info("UnknownHostException in sending diagcollect to remote host "+ remote_node,uh);
    } catch (IOException e) {
        TFACLogger.collectionlogger.info("IOException in sending diagcollect to remote host  "+ remote_node,e);
    }

}


    /**
     * Opens a new SSL connection per message, writes the single line and closes it; no reply is
     * read. A failed connection is logged and the message dropped, and ThreadInterruptedException
     * passes to the caller.
     */
    private void sendRequestToMaster(String request, String masterNode) {

        try {

            TFACLogger.collectionlogger.debug("Making Socket connection to :"+masterNode);

            String trustStore = Properties.trustStore;
            String trustStorePassword =  Properties.trustStorePassword;

            SSLSocket masterSocket = SocketManager.getSecureSocketConnection(masterNode, Global.getSocketPort(),trustStore,trustStorePassword);

            if (masterSocket == null) {
                TFACLogger.collectionlogger.info("Unable to connect to " + masterNode);
            } else {
               PrintWriter masterpw = null;
                try {
                    masterpw = new PrintWriter(masterSocket.getOutputStream(), true);
                    try{
                    masterpw.println(request);
                    TFACLogger.collectionlogger.info("Sending message : " + request + " to " + masterNode);
                    masterpw.close();
                   } finally {
                        if(masterpw != null){
                            masterpw.close();
                        }
                     }

                } catch (IOException ex) {
                    TFACLogger.logger.error("IOException while reading Socket Streams : " + ex.getMessage(), ex);
                }
                if (!(masterSocket.isClosed())) {
                    masterSocket.close();
                }
            }

        } catch (IOException ex) {
            TFACLogger.collectionlogger.error("DiagCollection: IOException in sending diagcollect status to Inititating node");
        } catch (ThreadInterruptedException ex) {
            TFACLogger.collectionlogger.error("DiagCollection: Caught Thread Interruption in sending diagcollect status to Inititating node");
            throw ex;
        } catch (Exception e) {
            TFACLogger.collectionlogger.error("DiagCollection: Caught Exception in sending diagcollect status to Inititating node " + e.getMessage());

        }
    }

    /**
     * arg is a flag token such as "-rdbms". On a matching valid component, its name goes into the
     * collection and/or action map. A next token of "all" keeps the null list, one not starting
     * with '-' becomes a lowercased comma list ("-rdbms db1,DB2" gives [db1, db2]), and the
     * component's also-collect names are then added with null lists.
     */
    private void buildComponentList(String arg, Map<String, List<String>> collectionComponents, Map<String,List<String>> actionComponents, String nextarg) {
        for (Component component : DirectoryMappings.getInstance().getValidComponents()) {
            if (arg.equalsIgnoreCase(("-" + component.getComponentName()))) {
                String name = arg.replace("-", "").toLowerCase();
          if (component.isCollection()) {
                    collectionComponents.put(name, null);
                }
                if (component.isAction()) {
                    actionComponents.put(name, null);
                }

                List<String> params = new ArrayList<String>();
                if (nextarg != null) {
                    if (nextarg.equalsIgnoreCase("all")) {
                        if (component.isCollection()) {
                            collectionComponents.put(name, null);
                        }
                        if (component.isAction()) {
                            actionComponents.put(name, null);
                        }
                    } else if (!nextarg.startsWith("-")) {
                        String[] args = nextarg.split(",");
                        for (String s : args) {
                            params.add(s.trim().toLowerCase());
                        }
                        if (params.size() > 0) {
                            if (component.isCollection()) {
                                collectionComponents.put(name, params);
                            }
                            if (component.isAction()) {
                                actionComponents.put(name, params);
                            }
                        }
                    }
                }

                // Also-collect components are skipped when in excludeList, and added only when
                // their config is all or contained in Properties.nodeType.
                if (component.getAlsocollects() != null && component.getAlsocollects().size() > 0) {
                    for (String compName : component.getAlsocollects()) {
                        TFACLogger.collectionlogger.debug("AlsoCollect: " +compName);
                        for (Component comp : DirectoryMappings.getInstance().getValidComponents()) {
                            if (compName.equalsIgnoreCase(comp.getComponentName())) {
                                //Add also collect component only if not present in exludelist
                                if(!excludeList.contains(compName.toLowerCase())){
                                    String h = comp.getConfig().toLowerCase();
                                    String data = Properties.nodeType.toLowerCase();
                                    if (h.equals("all") || (!h.equals("all") && data.contains(h))) {
                                        if (comp.isCollection()) {
                                            collectionComponents.put(compName.toLowerCase(), null);
                                        }
                                        if (comp.isAction()) {
                                            actionComponents.put(compName.toLowerCase(), null);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Sends printExaDom0 to each other node and collects every line until DONE, except NULL, as a
     * Dom0 host. Returns whether any was found; unreachable nodes are skipped.
     */
    private boolean addRemoteExaDom0(Set<String> j_nodeList){

    boolean discoveredDom0s = false;
    Set<String> dom0Nodes = new HashSet<String>();
    String remote_cmd = myHostName + ":printExaDom0";

    for (String nodeName  : j_nodeList ) {
      if(!nodeName.equalsIgnoreCase(myHostName)) {

        TFACLogger.collectionlogger.debug("Making Socket connection to :"+nodeName);
        try {
            SSLSocket remote_node_sslsocket = null;

            remote_node_sslsocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(),Properties.trustStore,Properties.trustStorePassword);

            if (null != remote_node_sslsocket) {
                try {
                    PrintWriter server = null;
                    server = new PrintWriter(remote_node_sslsocket.getOutputStream(), true);

                    try{
                    BufferedReader reader = null;
                    reader = new BufferedReader(new InputStreamReader(remote_node_sslsocket.getInputStream()));
                    try{
                        server.println(remote_cmd);
                        String line;
                        while ((line = reader.readLine()) != null && !line.equals("DONE")) {
                            if (!line.equals("NULL")) {
                                dom0Nodes.add(line);
                                discoveredDom0s = true;
                            }

                        }
                        reader.close();
                        server.close();
                        } finally {
                        if(reader != null){
                            reader.close();
                        }
                        }
                    } finally {
                        if(server != null) {
                            server.close();
                        }
                        }
                    if (!remote_node_sslsocket.isClosed()) {
                        remote_node_sslsocket.close();
                    }
                } finally {
                    remote_node_sslsocket.close();
                }
            }
        } catch (IOException e) {
            TFACLogger.collectionlogger.debug("Exception in getting ExaDom0 registered with host : "+nodeName);
        }
      }
    }

    // Added after the loop, because adding to j_nodeList while iterating it would throw
    // ConcurrentModificationException.
    if (dom0Nodes.size()>0){
        j_nodeList.addAll(dom0Nodes);
    }

    return discoveredDom0s;
}


    /**
     * Compiles every pattern case-insensitively and needs a match of the whole trimmed path:
     * ".*alert.*" matches "/x/alert_db.log" while "alert" alone does not. An invalid pattern makes
     * the result false.
     */
    private boolean isFileMatchingPattern(FileEntity logFileObj) {

    boolean result = false;

    try {
        Pattern p[] = new Pattern[pattern.size()];
        int index=0;
        for(String pa:pattern){
        p[index++]= Pattern.compile(pa, Pattern.CASE_INSENSITIVE);
        }
        String fileName =  logFileObj.getFileName().trim();
        for(Pattern filePattern:p){
         if (filePattern.matcher(fileName).matches()){
            return true;
        }
        }
    } catch (Exception e) {
    }
    return result;

}

    /**
     * Stores the current part's byte length at index additionalZipCounter, then sums compressed
     * and uncompressed entry sizes from that part's central directory into zipFileSize and
     * totalSizeOfFilesBeforeZip. Called for each part as splitZip closes it, and once more for the
     * last part.
     */
    private void addZipSize()
    {
        ZipFile zipFile = null;
        try {
            TFACLogger.collectionlogger.debug("addZipSize target: " + target);
            zipSizes.add(additionalZipCounter, new Long(new File(target).length()));
            // following calculation does not affect performance
            zipFile = new ZipFile(target);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry zipEntry = e.nextElement();
                zipFileSize += zipEntry.getCompressedSize();
                totalSizeOfFilesBeforeZip += zipEntry.getSize();
            }
            TFACLogger.collectionlogger.debug("zipFileSize: " + zipFileSize + " totalSizeOfFilesBeforeZip: " + totalSizeOfFilesBeforeZip);
        } catch (Exception e) {
            TFACLogger.collectionlogger.info("Exception in calculating zip size for " + target);
        } finally {
            try
            {
                if (null !=  zipFile)
                    zipFile.close();
            } catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }
    }

    /* When Calling this check if target zip size > max zip
       After this is called zipCounter and target name both would be updated
       after splitting/truncation
     */
    private void splitZip()
    {
        try {
            // Size in whole MB; the split happens only when it is strictly above
            // Global.getMaxZipSize(). With a limit of 100, a 100.9 MB zip counts as 100 and stays;
            // at 101 it closes and the next part becomes <repo>/<tag>/<host>.<base>_1.zip. Callers
            // run this between entries, so no file is split across parts.
            long targetZipsize = (new File(target).length()/convertToMB);
            TFACLogger.collectionlogger.debug("Zip File Size in MB: " + targetZipsize
                                              + " Max Zip Size in MB: " + Global.getMaxZipSize());

            if ((targetZipsize) > Global.getMaxZipSize()) {
                TFACLogger.collectionlogger.debug("Splitting Zip at size: " + targetZipsize);
                out.close();
                addZipSize();
                additionalZipCounter++;
                String zipName = additionalZipShortName + "_" + additionalZipCounter + ".zip";
                target = getTargetName(replacedHostName, zipName, tagForZip);
                out = new ZipOutputStream(new FileOutputStream(target));
            }
        } catch (Exception e) {
            TFACLogger.collectionlogger.error("Exception in splitting zip " + target);
        }
    }

    /**
     * Adds one file, masked first when masking is on, under its getFileName entry name with its
     * modification time; failures are logged only. It does not call splitZip.
     */
    private void writeToZip(String targetRemoteDir, String componentName)
    {
        FileInputStream inFile = null;
        try
        {
            // read from a masked copy of the file when masking is on
            String maskedTargetRemoteDir = null;
            if (Global.maskingOn) {
                maskedTargetRemoteDir = maskStringsInFile(targetRemoteDir, componentName);
                inFile = new FileInputStream(maskedTargetRemoteDir);
            } else {
                inFile = new FileInputStream(targetRemoteDir);
            }
            String name = getFileName(targetRemoteDir, replacedHostName);
            ZipEntry entry1 = new ZipEntry(name);
            entry1.setTime(new File(targetRemoteDir).lastModified());

            out.putNextEntry(entry1);
            if(inFile != null)
                IOUtils.copy(inFile, out);
            out.closeEntry();
        }
        catch (Exception e)
        {
            TFACLogger.collectionlogger.info("Failed to collect file " + targetRemoteDir);
        }
        finally
        {
            try
            {
                if (inFile != null)
                    inFile.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the zip as a zip file system through a jar: URI and copies both files into its root,
     * replacing existing entries; the file system writes the zip back when it closes.
     */
    private void addResultFileToZip(File zipFile, File analyserZipFile, File analyserXmlFile) {
        // convert zipFile to fs and add analyser result
        Map<String, String> env = new HashMap<>();
        env.put("create", "true");
        URI uri = URI.create("jar:file:" + zipFile.toPath().toString());

        try (FileSystem fs = FileSystems.newFileSystem(uri, env);){
            Path analyserZipPath = Paths.get(analyserZipFile.toPath().toString());
            Path pathInZipfileAnalyserZip = fs.getPath("/" + analyserZipFile.getName());

            Path analyserXPath = Paths.get(analyserXmlFile.toPath().toString());
            Path pathInZipfileAnalyserX = fs.getPath("/" + analyserXmlFile.getName());

            Files.copy(analyserZipPath, pathInZipfileAnalyserZip, StandardCopyOption.REPLACE_EXISTING);
            Files.copy(analyserXPath, pathInZipfileAnalyserX, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            TFACLogger.collectionlogger.error("Failed to add analyzer results to collection");
            e.printStackTrace();
        }
    }

    /**
     * srdcNames becomes the id of the last collection element, but only the first collection's
     * children are read. components children with attributes fill compDetails keyed by lowercased
     * text with database turned into rdbms; exclude_also_collect_components fills excludeList;
     * user_inputs are only logged, hiding values whose cmdline mentions pwd or password.
     */
    private void readDocumentFile(Document document)
    {
        try
        {
            NodeList getCollectionList = document.getElementsByTagName("collection");
            for (int count = 0; count < getCollectionList.getLength(); count++)
            {
                Node n = getCollectionList.item(count);
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element query = (Element) n;
                    srdcNames = query.getAttribute("id");
                }
            }
            // Parse components under each SRDC
            Node nsrdcCollectionList = getCollectionList.item(0);
            NodeList colNodeList = nsrdcCollectionList.getChildNodes();
            for (int j = 0; j < colNodeList.getLength(); j++) {
                Node childNode = colNodeList.item(j);
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    if (childNode.getNodeName().equals("components")) {
                        NodeList comlist = childNode.getChildNodes();
                        TFACLogger.collectionlogger.debug("Total Compoments:" + comlist.getLength());
                        for (int k = 0; k < comlist.getLength(); k++) {
                            Node m = comlist.item(k);
                            if (m.getNodeType() == Node.ELEMENT_NODE) {
                                if (m.hasAttributes()) {
                                    String component = m.getTextContent().toLowerCase();
                                    if (component.contains("database"))
                                        component = component.replace("database", "rdbms");
                                    Element element = (Element) m;
                                    String scope = "";
                                    String exclude_on = "";
                                    String validfor = "";
                                    HashMap<String, String> attrMapsPerComp = new HashMap<>();
                                    scope = element.getAttribute("scope");
                                    exclude_on = element.getAttribute("exclude_on");
                                    validfor = element.getAttribute("validfor");
                                    attrMapsPerComp.put("scope",scope);
                                    attrMapsPerComp.put("validfor",validfor);
                                    attrMapsPerComp.put("exclude_on",exclude_on);
                                    compDetails.put(component,attrMapsPerComp);
                                }
                            }
                        }
                    }
                    // Parse exclude list
                    else if (childNode.getNodeName().equals("exclude_also_collect_components"))
                    {
                        Node excludeNode = childNode;
                        NodeList cn = excludeNode.getChildNodes();
                        for (int k = 0; k < cn.getLength(); k++) {
                            Node nnm = cn.item(k);
                            String component = nnm.getTextContent().toLowerCase();
                            excludeList.add(component);
                        }
                        TFACLogger.collectionlogger.info("Exclude Also Collect List:" + excludeList);
                    }
                    // Parse user Inputs for the SRDC - collection
                    else if(childNode.getNodeName().equals("user_inputs"))
                    {
                        Node userInputs = childNode;
                        NodeList userInputsList = userInputs.getChildNodes();
                        TFACLogger.collectionlogger.info("Total Inputs found in " + srdcNames+ " SRDC :" +
                                                         userInputsList.getLength());
                        for (int m = 0; m < userInputsList.getLength(); m++) {
                            Node userinput = userInputsList.item(m);
                            if (userinput.getNodeType() == Node.ELEMENT_NODE) {
                                if (userinput.hasAttributes()) {
                                    String inputValue = userinput.getTextContent().toLowerCase();
                                    Element userITem = (Element) userinput;
                                    String cmdLine = userITem.getAttribute("cmdline");
                                    // hide password from logging
                                    if (cmdLine.toLowerCase().contains("pwd") ||
                                        cmdLine.toLowerCase().contains("password"))
                                        inputValue = "*****";
                                    TFACLogger.collectionlogger.info("SRDC user_input " + cmdLine + " : " + inputValue);
                                }
                            }
                        }
                    }
                }
            }
            TFACLogger.collectionlogger.info("Components found in " + srdcNames+ " SRDC :" + compDetails);
        }
        catch (Exception e)
        {
            TFACLogger.collectionlogger.debug("Exception while parsing Doc file ");
            e.printStackTrace();
        }
    }

    /**
     * Asks host for the events of eventToSearch and keeps the last line before DONE. "NO DATA
     * FOUND" or no line gives an empty list; otherwise events are split on '#' and fields on '!'
     * as searchString!timestamp!fileName!str, so "e1!t1!/x/a.trc!text" becomes one map.
     */
    private List<Map<String, String>> getEventDatafromNode(String host, String eventToSearch) {
        List<Map<String, String>> resultSet = new ArrayList<Map<String, String>>();
        String remoteCommand = myHostName + ":getEventfromNode:" + eventToSearch;
        TFACLogger.collectionlogger.debug("getEventDatafromNode Remote Request : " + remoteCommand);
        TFACLogger.collectionlogger.debug("Making Socket connection to : " + host);
        try (SSLSocket s =
                     SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), Properties.trustStore,
                                                             Properties.trustStorePassword); ) {
            if (s == null) {
                TFACLogger.collectionlogger.debug("Unable to connect to " + host);
                return resultSet;
            }
            String eventString = null;
            try (PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream())); ) {
                out.println(remoteCommand);
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    if (inputLine.equals("DONE"))
                        break;
                    else
                        eventString = inputLine;
                }
            } catch (IOException e) {
                TFACLogger.logger.error("IOException while reading Socket Streams : " + e.getMessage(), e);
            }
            if (!s.isClosed())
                s.close();
            TFACLogger.collectionlogger.debug("eventString : " + eventString);
            if (null != eventString && !eventString.equals("NO DATA FOUND")) {
                String[] eventDataList = eventString.split("#");
                for (int cnt = 0; cnt < eventDataList.length; cnt++) {
                    Map<String, String> eventMap = new HashMap<String, String>();
                    String[] eventResults = eventDataList[cnt].split("!");
                    eventMap.put("searchString", eventResults[0]);
                    eventMap.put("timestamp", eventResults[1]);
                    eventMap.put("fileName", eventResults[2]);
                    eventMap.put("str", eventResults[3]);
                    resultSet.add(eventMap);
                }
            } else
                TFACLogger.collectionlogger.debug("event data not found");
        } catch (IOException e1) {
            TFACLogger.collectionlogger.debug("Exception in getEventFromNode while connecting : " + host, e1);
        }

        return resultSet;
    }
}
