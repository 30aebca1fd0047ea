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

public class DiagCollection implements Runnable  {
    private Action callingAction = null;
    private boolean extraFilesCollected = false;
    private boolean isManualCollection = true;
    private String collectionId;
    private Collection collEntity;              
    private Thread remoteMonitor;
    LinkedBlockingQueue<String> messageQueue;  // Must be thread safe - and it happens to be!
    private String tracefac = "COLLECT";

    private List<String> pattern = null;
    
    private String targetName = null;
    
    private String zipFileShortName;
    
    private ZipOutputStream out = null;
    private int additionalZipCounter = 0;
    List<Long> zipSizes = new ArrayList<Long>();
    
    // Additional shortnames for zip files
    private String additionalZipShortName = null;
    private String target = null;
    private String myHostName = null;
    private String myHostNameFull = null;
    private String replacedHostName = null;
    private String tagForZip = null;
    /**
     * Decimal gigabyte of 1,000,000,000 bytes, unlike the binary megabyte below; it fits in an
     * int, whose maximum is 2,147,483,647.
     */
    private int convertToGB = (int)1e9;
    /**
     * Binary megabyte: 1024 * 1024 bytes.
     */
    private int convertToMB = 1048576;
    
    long totalSizeOfFilesBeforeZip = 0;
    
    long zipFileSize = 0;
    
    private String user = "";
    private String osName = System.getProperty("os.name").toLowerCase(); //"windows 2008"
    private String osArch = System.getProperty("os.arch").toLowerCase(); //x86 or amd64
    
    // Variables for CHM collections
    private String uuid = "";
    private Set<String> chmNodelist = new HashSet<String>();
    boolean getRemoteCHM = false;

    DiagcollectLog diaglogs = null;
    boolean isRemoteHost = false;
    String localSummary = "";
    public String srNumber = null;
    public String uploadTo = null;
    public String uploadId = null;
    public String tls = null;
    public String ciphers = null;
    public String insecure = null;
    public int cmdArrVarLength = 0;
    String httpsHeader = null;
    String preAuthRequestURL = null;
    boolean analyze = false;
    boolean is_srdc = false;
    boolean ipsonly = false;
    String srdcEventTime = null;
    String srdcNames = null;
    String srdcEmAgentInstHome = null;
    String srdcEmAgentOrclHome = null;
    boolean srdcEmAgentFilter = false;
    String acrVersionOutput = null;
    
    private HashMap<String, String> metaEvent;

    public HashMap<String, HashMap<String, String>> compDetails = new HashMap<String, HashMap<String, String>>();
    
    public List<String> excludeList = new ArrayList<String>();
    
    /**
     * Static, so one stop request is seen by every DiagCollection in the JVM.
     */
    private static boolean stopThread = false;

	public Map<String, String> zip_txt_md = new HashMap<String, String>();
	public boolean upload_to_oss = true;
	long totalTimeTrimmingFiles = 0;
	int numTrimmedFiles = 0;
	long trimSavings = 0;

    public DiagCollection() {
    	
    }

    public DiagCollection(Action callingAction) {
        this.callingAction = callingAction;
        List metadata = this.callingAction.getMetadata();
        TFACLogger.collectionlogger.debug("metadata : " + metadata);
        // The collection stays manual when metadata is null or no entry marks it "auto".
        if (metadata != null) {
            // A collection is automatic if any metadata entry says so
            for (Object entry : metadata) {
                // Every metadata entry must be a Map or null, or this cast throws
                // ClassCastException.
                Map map = (Map) entry;
                if (map != null && map.containsKey("collectionType") && map.get("collectionType").equals("auto")) {
                    isManualCollection = false;
                    break;
                }
            }
        }
    }

    /**
     * Sets the shared stop flag and wakes threads waiting on this object's monitor; diaglogs must
     * be set before this is called.
     */
    public synchronized void stopThread() {
        diaglogs.writeLog("Collection Interrupted", true);
        stopThread = true;
        notifyAll();
    }

    /**
     * Appends one map per local event recorded for logId, keyed "str", "timestamp" and
     * "searchString". metadataList must be non-null and modifiable. A null logId, or no events
     * stored for it, appends nothing.
     */
    private void addLocalEventsInMetadata(List<Map> metadataList, String logId) {
        TFACLogger.collectionlogger.info("Validating Local data first, collection id passed is" + logId);
        // This pass only logs every stored collection ID and its event strings; nothing is
        // changed.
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
                    // Each event needs a non-null timestamp, since toString is called on it.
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
        metadataList.addAll(localEvents);
    }
}
