package oracle.rat.tfa;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.UploadCollection;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.InventoryXMLReader;
import oracle.tfa.analysis.Analyzer;
import oracle.tfa.analysis.AnalyzersFactory;
import org.w3c.dom.Document;

/**
 * Runs one diagcollect action. It parses the flags, picks the nodes and builds the local zip. When
 * initiating it drives the remote nodes; when remote it reports back. It then redacts, uploads and
 * optionally analyses, recording the outcome on callingAction.
 */
public class DiagCollection implements Runnable {
    private static String[] c = { "kB", "MB", "GB", "TB" };

    private boolean isManualCollection = true;

    /*
     * CollectionId of this collection
     */
    private String collectionId;

    /*
     * Collection Entity holding collection information
     */
    private Collection collEntity;

    // Remote Monitor Thread to listen and process status from Remote nodes
    private Thread remoteMonitor;

    // Queue of status messages from the remote monitor thread
    LinkedBlockingQueue<String> messageQueue;
    private String tracefac = "COLLECT";

    /*
     * List of patterns required to filter directories
     */
    private List<String> pattern = null;
    /*
     * Target name of the collection zip
     */
    private String targetName = null;
    /**
     * -z - zip file name
     */
    private String zipFileShortName;
    private ZipOutputStream out = null;
    /**
     * When non-zero, the report to the initiating node carries it and the remote wait limit drops
     * to 30 minutes.
     */
    private int additionalZipCounter = 0;
    List<Long> zipSizes = new ArrayList<Long>();
    private String target = null;
    private String myHostName = null;
    private String myHostNameFull = null;
    private String replacedHostName = null;
    private String user = "";
    private String osName = System.getProperty("os.name").toLowerCase();
    private String osArch = System.getProperty("os.arch").toLowerCase();
    private String uuid = "";
    /**
     * List of nodes for which chm is available
     */
    private Set<String> chmNodelist = new HashSet<String>();
    /**
     * Flag for getting chm details from remote nodes
     */
    boolean getRemoteCHM = false;
    DiagcollectLog diaglogs = null;
    /**
     * Flag to check if flags passed is for remote host
     */
    boolean isRemoteHost = false;
    /**
     * Actions Object associated with this thread
     */
    private Action callingAction = null;
    /**
     * Summary of collection 
     */
    String localSummary = "";
    public String srNumber = null;
    public String uploadTo = null;
    public String uploadId = null;
    public String tls = null;
    public String ciphers = null;
    public String insecure = null;
    /**
     * These are extra slots for the upload command, two per optional upload flag read.
     */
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
    private HashMap<String, String> metaEvent;
    private static boolean stopThread = false;
    public boolean upload_to_oss = true;


    /**
     * The steps run in order: detect the user and hosts, parse and check flags, create logs and
     * the collection record, choose nodes, run inventory, then either zip the inventory file list
     * or run the time-window collection.
     */
    @Override
    public void run() {
        String className = null;
        String userName = "getUsername";

        // This picks the JAAS principal class per OS, using getName on Windows instead of
        // getUsername. Unknown platforms skip reflection and fall through to user.name.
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
                // The principal class is loaded by name because each one exists only on some
                // platforms' JVMs. '$' is stored as "_DOLLAR_" because the name goes into paths
                // and space-separated flag strings; the Windows -user branch turns it back. Every
                // occurrence of "SYSTEM" becomes "root", so the ownership steps gated on "root"
                // are skipped for it.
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

        myHostName = new Host().getHostname();
        if (myHostName != null) {
            myHostName = myHostName.trim();
        }

        myHostNameFull = new Host().getHostnameFull();
        if (myHostNameFull != null) {
            myHostNameFull = myHostNameFull.trim();
        }

        TFACLogger.collectionlogger.debug("user.name: " + user + ", platform: " + osName + ", className: " + className);
        // This is the host that issued the request. Equal to myHostName means this node initiated;
        // otherwise it is the node that results and statuses are sent to.
        String mayNeedMaskedHostname = callingAction.getKey().getActionRequestHost().trim();

        // The masking singleton is obtained before getReplacementFor is first called.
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
            // The default name comes from the current time in milliseconds; -z replaces it.
            zipFileShortName = new Long(System.currentTimeMillis()).toString() + ".zip";

            // Arguments are either "-c" followed by the flags, or the flags followed by ":collectionId"
            if (arguments != null) {
                // Two shapes are accepted. With "-c" as the first piece, everything after the
                // first ':' is the flag string and collectionId stays unset. Otherwise the text
                // after the last ':' is the collectionId and everything before it is the flags, so
                // flags may contain colons, as times do. A single piece is taken whole as flags.
                String[] argSplit = arguments.split(Properties.TFAARGSEP);
                if (argSplit.length > 1) {
                    if (argSplit[0].trim().equalsIgnoreCase("-c")) {
                        isClusterRequest = true;
                        flagsForCollection = arguments.substring(arguments.indexOf(":") + 1);

                    } else {
                        flagsForCollection = arguments.substring(0, arguments.lastIndexOf(":"));

                        // collectionId
                        collectionId = arguments.substring(arguments.lastIndexOf(":") + 1);
                        collectionId = collectionId.trim();
                    }
                    TFACLogger.collectionlogger
                            .debug("Flags for diagCollect in first loop: " + flagsForCollection);
                } else {
                    flagsForCollection = arguments;
                    TFACLogger.collectionlogger
                            .debug("Flags for diagCollect in second loop: " + flagsForCollection);
                }
            }
            TFACLogger.collectionlogger.debug("isManual: " + isManualCollection);
            TFACLogger.collectionlogger.debug("collectionId: " + collectionId);
            TFACLogger.collectionlogger.info("flagsForDiagCollect: " + flagsForCollection);

            String repositoryPATH = RepositoryManager.getInstance().getDirectory() + File.separator;
            // Flags are split on single spaces, so repeated spaces give empty tokens that match no
            // flag.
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

            for (int j = 0; j < args.length; j++) {
                String parm = args[j].trim();
                if (parm.equalsIgnoreCase("-xmlstring")) {
                    // Prefixing a space and splitting on " -" gives one element per flag with its
                    // whole value. For example, " -z my coll -tag t1" gives "", "z my coll" and
                    // "tag t1". This keeps multi-word values together that the space split into
                    // args breaks apart. A value ends at its next " -".
                    String[] argsval = (" " + flagsForCollection).split(" " + "-");
                    for (int index = 0; index < argsval.length; index++) {
                        if (argsval[index].startsWith("xmlstring" + " ")) {
                            xmlString_tmp = argsval[index].replaceFirst("xmlstring" + " ", "").trim();
                            break;
                        }
                    }
                    TFACLogger.collectionlogger.debug("xmlString: " + xmlString_tmp);
                    // The XML arrives with square brackets in place of angle brackets, so
                    // "[a]x[/a]" becomes "<a>x</a>".
                    xmlString_tmp = xmlString_tmp.replaceAll("\\[", "<");
                    xmlString_tmp = xmlString_tmp.replaceAll("\\]", ">");
                    TFACLogger.collectionlogger.debug("xmlString replaceAll: " + xmlString_tmp);
                    xmlString = StringUtil.parseXmlString(xmlString_tmp);
                } else if (parm.equalsIgnoreCase("-z")) {
                    String zipFileShortName_tmp = "";
                    String[] argsval = (" " + flagsForCollection).split(" " + "-");
                    for (int index = 0; index < argsval.length; index++) {
                        if (argsval[index].startsWith("z" + " ")) {
                            // Spaces become underscores and ".zip" is added if missing, so "my
                            // coll" gives "my_coll.zip".
                            zipFileShortName_tmp = argsval[index].replaceFirst("z" + " ", "").trim()
                                    .replaceAll(" ", "_");
                            break;
                        }
                    }
                    // File.getName equals the whole string only when it has no directory part.
                    // Names like "../x" or "a/b" therefore fail the action here, before any
                    // directory, log or collection record exists.
                    if (!new File(zipFileShortName_tmp).getName().equals(zipFileShortName_tmp)) {
                        callingAction.setActionFailed("Invalid zip file name " + zipFileShortName_tmp);
                        callingAction.store();
                        TFACLogger.collectionlogger.error("DiagCollection " + callingAction.getActionStatus());
                        return;
                    }
                    if (zipFileShortName_tmp.endsWith(".zip")) {
                        zipFileShortName = zipFileShortName_tmp;
                    } else {
                        zipFileShortName = zipFileShortName_tmp + ".zip";
                    }
                } else if (parm.equalsIgnoreCase("-tag")) {
                    String[] argsval = (" " + flagsForCollection).split(" " + "-");
                    for (int index = 0; index < argsval.length; index++) {
                        if (argsval[index].startsWith("tag" + " ")) {
                            customTag = argsval[index].replaceFirst("tag" + " ", "").trim().replaceAll(" ", "_");
                            String coldirPATH = repositoryPATH + customTag;
                            // The tag becomes a directory under the repository. A tag that
                            // normalises to a path outside it fails the action before anything is
                            // created.
                            if (!isInsideDirectory(repositoryPATH, coldirPATH)) {
                                callingAction.setActionFailed("Invalid tag name " + customTag);
                                callingAction.store();
                                TFACLogger.collectionlogger.error("DiagCollection " + callingAction.getActionStatus());
                                return;
                            }
                            File collDir = new File(coldirPATH);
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
                    // The value is the next token. A flag given last with no value throws
                    // ArrayIndexOutOfBoundsException, which the outer catch records as a failed
                    // action.
                    eventId = args[j + 1];
                    TFACLogger.collectionlogger.debug("logid : " + eventId);
                } else if (parm.equalsIgnoreCase("-cell")) {
                    cellIpsFile = args[j + 1];
                    TFACLogger.collectionlogger.debug("cellIps :"+ cellIpsFile);
                } else if (parm.equalsIgnoreCase("-onlyips")) {
                    ipsonly = true;
                    TFACLogger.collectionlogger.debug("ipsonly :" + ipsonly);
                } else if (parm.equalsIgnoreCase("-eventtime")) {
                    // The event time spans two tokens, date then time.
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
                            // The path is <repo>/suptools/srdc/user_<user>/tfa_<name>.xml. A path
                            // outside suptools/srdc is dropped and nothing is parsed.
                            xmlFilterPath = filterFilePath + xmlFilterfile + ".xml";
                            if (!isInsideDirectory(srdcDirectoryPath + File.separator + "suptools" + File.separator
                                    + "srdc", xmlFilterPath)) {
                                xmlFilterPath = null;
                                break;
                            }
                            File filterFile = new File(xmlFilterPath);
                            if (filterFile.exists() && !filterFile.isDirectory()) {
                                if (filterFile.canRead()) {
                                    xmlFilterPath = filterFile.getAbsolutePath();
                                    TFACLogger.collectionlogger.info("Using XMLFilterFile : " + xmlFilterPath);
                                }
                            }

                            break;
                        }
                    }
                    // When -user is among the flags, this parse is left to the -user branch, which
                    // rebuilds the path for that user. That branch acts only if xmlFilterPath is
                    // already set, so it relies on -xmlfilters appearing before -user.
                    if (!flagsForCollection.contains("-user") && null != xmlFilterPath) {
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        // With this feature set, any DOCTYPE makes parsing fail, so the filter
                        // file cannot declare entities or pull in external ones.
                        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        document = dBuilder.parse(new File(xmlFilterPath));
                        TFACLogger.collectionlogger.debug("xmlFilterFile modified for user " + user);
                    }
                } else if (parm.equalsIgnoreCase("-user")) {
                    // This splits on every '-', not on " -", so the user value ends at its first
                    // hyphen.
                    String[] argsval = flagsForCollection.split("-");
                    for (int i = 0; i < argsval.length; i++) {
                        if (argsval[i].startsWith("user" + " ")) {
                            user = argsval[i].replaceFirst("user" + " ", "").trim();
                            if (Properties.isWindows() && user.contains("_DOLLAR_")) {
                                // This undoes the "_DOLLAR_" substitution made when the user was
                                // detected.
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
                                readDocumentFile(document);
                                TFACLogger.collectionlogger.debug("SRDC Names :"+srdcNames);
                                is_srdc=true;
                            }
                        }
                    }
                } else if (parm.equalsIgnoreCase("-uid")) {
                    uuid = args[j + 1];
                    TFACLogger.collectionlogger.debug("Found the UID flag " + uuid);
                    // A -uid on a node other than the requester marks this run as a remote-node
                    // collection.
                    if (!mayNeedMaskedHostname.equals(myHostName)) {
                        isRemoteHost = true;
                    }
                } else if (parm.equalsIgnoreCase("-sr")) {
                    srNumber = args[j + 1];
                    ++j;
                } else if (parm.equalsIgnoreCase("-upload")) {
                    uploadTo = args[j + 1];
                    ++j;
                } else if (parm.equalsIgnoreCase("-id")) {
                    uploadId = args[j + 1];
                    // Each of -id, -tls, -ciphers, -insecure and -header reserves two more slots,
                    // flag and value, in the upload command. Those slots sit on top of five fixed
                    // entries, so -id and -tls together give 5 + 4 = 9 slots.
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

            // An existing tag directory fails the request on the initiating node. On a remote node
            // it is allowed only when the initiating node reports the same repository path,
            // meaning both share one repository. Otherwise the initiating node is told and the
            // action fails.
            if (tag_exists) {
                String errorMessage = "Failed Tag already exists. Please use a different tag name";
                if (!isRemoteHost) {
                    callingAction.setActionFailed(errorMessage);
                    callingAction.store();
                    TFACLogger.collectionlogger.error("DiagCollection " + callingAction.getActionStatus());
                    return;
                } else {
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
                                while ((fromServer = br1.readLine()) != null) {
                                    if (fromServer.equals("DONE")) {
                                        break;
                                    }
                                    String masterRepositoryPATH = fromServer.trim() + File.separator;
                                    TFACLogger.collectionlogger.debug("masterRepo :" + masterRepositoryPATH);
                                    TFACLogger.collectionlogger.debug("repo :" + repositoryPATH);
                                    // Both paths end with a separator and are compared ignoring
                                    // case. Replies are read line by line until "DONE" or end of
                                    // stream.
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
            // This file is created only on the initiating node. It holds the JSON list of zip
            // names for the PAR upload at <repo>/<tag>/<collectionId>_collections.lst.
            if (preAuthRequestURL != null && mayNeedMaskedHostname.equals(myHostName)) {
                parURLtmpFile = RepositoryManager.getInstance().getDirectory() + File.separator + customTag
                        + File.separator + collectionId + "_collections.lst";
                writer = new BufferedWriter(new FileWriter(parURLtmpFile));
                TFACLogger.collectionlogger.info("Creating PAR JSON : " + parURLtmpFile);
            }
          
            diaglogs = new DiagcollectLog(customTag, eventId, myHostName);
            File diaglogf = new File(diaglogs.getDiagLog());
            diaglogf.createNewFile();
            TFACLogger.collectionlogger.info("DiagCollection Log FileName : " + diaglogs.getDiagLog());
            diaglogf = new File(diaglogs.getConsoleLog());
            diaglogf.createNewFile();
            TFACLogger.collectionlogger.info("DiagCollection Console Log FileName : " + diaglogs.getConsoleLog());
            try {
                // For a non-root requester on a non-Windows host, the tag directory is handed to
                // that user and then restricted to rwx------. Failures are only printed.
                if (!user.equals("root") && !Properties.isWindows()) {
                    String group = FileHelper.getGroupName(user);
                    FileHelper.setOwner(repositoryPATH + customTag, user, group, true);
                    FileHelper.setOwner(repositoryPATH + customTag, user, group, false);
                }
                FileHelper.setPermission(repositoryPATH + File.separator + customTag, "rwx------");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without a collectionId from the arguments, it becomes eventId followed by the
            // replaced host name.
            if (collectionId == null) {
                collectionId = eventId + replacedHostName;
            }
            // The first 14 characters are read as yyyyMMddhhmmss. If they do not parse, the
            // collection date stays at the current time. A collectionId shorter than 14 characters
            // throws, which the outer catch records as a failed action.
            String chomps_col_str = collectionId.substring(0, 14);
            SimpleDateFormat sdformat = new SimpleDateFormat("yyyyMMddhhmmss");
            Date d1 = new Date();
            try {
                d1 = sdformat.parse(chomps_col_str);
            } catch (Exception e) {

            }
            // Only automatic collections on a remote node merge this node's events into the action
            // metadata.
            if (!isManualCollection && isRemoteHost) {
                TFACLogger.collectionlogger.info("Adding local event metadata ");
                addLocalEventsInMetadata(callingAction.getMetadata(), eventId);
                TFACLogger.collectionlogger.debug("metadata after addition of local event data : "
                        + callingAction.getMetadata());
            }
            // Reset the local events data kept for this event before collecting
            Global.resetMergedCollectionVariables(eventId, "localEventsForMC");
            // The zip is recorded as <replaced host>.<zip name> and the log as
            // diagcollect_<eventId>_<replaced host>.log.
            collEntity = new Collection(collectionId, d1, mayNeedMaskedHostname, myHostName, repositoryPATH + customTag,
                    replacedHostName + "." + zipFileShortName, "diagcollect_" + eventId + "_" + replacedHostName
                            + ".log", Properties.tfaVersion, Properties.getTFABuildID(), isManualCollection);
            collEntity.store();

            Map<String, List<String>> components = new HashMap<String, List<String>>();
            Map<String, List<String>> actions = new HashMap<String, List<String>>();

            //Construct arguments for inventory
            String argsForInventory = getArgumentsForInventory(flagsForCollection, components, actions,
                    xmlString_tmp);

            boolean runInventory = true;
            TFACLogger.collectionlogger.info("argsForInventory : " + argsForInventory);
            // Inventory is not run with -nologs, or when neither components nor XML entries were
            // requested.
            if (noLogs || (components.size() == 0 && (xmlString == null || xmlString != null && xmlString.size() == 0))) {
                runInventory = false;
            }
            /*
            * Determine the list of nodes for this collection
            */
            Set<String> nodelist = new HashSet<String>();
            // A remote node collects only for itself. On the initiating node, "-node local" means
            // this host and "-node all" means every TFAHost in the database. Otherwise the node
            // list is the comma list after -node, lowercased.
            if (!mayNeedMaskedHostname.equals(myHostName)) {
                nodelist.add(myHostName);
            }

            else {
                if (flagsForCollection.contains("-node local")) {
                    nodelist.add(myHostName);

                } else if (flagsForCollection.contains("-node all")) {
                    CursorConfig config = new CursorConfig();
                    // Read-uncommitted lets the host scan proceed without waiting on locks other
                    // transactions hold.
                    config.setReadUncommitted(true);

                    EntityCursor<TFAHost> cursor = null;
                    Iterator<TFAHost> iH = null;
                    try {
                        cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, config);
                        iH = cursor.iterator();
                        while (iH.hasNext()) {
                            TFAHost h = (TFAHost) iH.next();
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
                            // Names are lowercased while myHostName is not, and later membership
                            // checks are exact. This host counts as selected only if its name
                            // matches in that form.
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

            // A remote node stores its node list later, from -nodelist.
            if (!isRemoteHost) {
                collEntity.setNodeList(nodelist);
                collEntity.store();
            }

            //Get hostnames to be masked
            Set<String> maskedNodes = new HashSet<String>();
            // Masked names are used only for the progress message.
            if (Global.maskingOn) {
                for (String node : nodelist) {
                    maskedNodes.add(StringUtil.getReplacementFor(node));
                }
            } else {
                maskedNodes = nodelist;
            }

            //Call Local Discovery and start inventory if required
            if (runInventory && nodelist.contains(myHostName)) {
                boolean firstDiscoveryStarted = false;
                TFACLogger.collectionlogger.debug("Diagcollection firstDiscovery "+ Global.firstDiscovery);
                // The flag is persisted as 1 before discovery starts, so a later collection does
                // not start another. Discovery runs to completion here via join, before inventory.
                // A failure writing the config is only logged.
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
                    collectObjects("RediscoveryThread", discoveryTask);
                    discoveryTask.join();
                    TFACLogger.collectionlogger.debug("Diagcollection completed rediscovery");

                }

                // After a first discovery, inventory is skipped unless the daemon runs as a
                // non-root owner.
                if (!firstDiscoveryStarted
                        || (Properties.daemonOwner != null && !(Properties.daemonOwner.equalsIgnoreCase("root")))) {
                    Action addToInventory = new Action("runinventory", myHostName,
                            "DiagCollectionThread", argsForInventory);
                    startDiagInventoryThread(addToInventory);
                }
            }
            // stopThread is shared by every instance. When it is set, run returns here without
            // setting the action status.
            if (stopThread) {
                return;
            }
            // A -node list other than local makes this a cluster request even without -c.
            if (flagsForCollection.contains("-node") && !flagsForCollection.contains("-node local")) {
                TFACLogger.collectionlogger.debug("Setting clusterRequest = true");
                isClusterRequest = true;
            }
            TFACLogger.collectionlogger.debug("clusterRequest : " + isClusterRequest);
            flagsForCollection = flagsForCollection.trim();

            // -all with no time flag takes the inventory-file zip path and skips the time-window
            // branch below.
            if (flagsForCollection.contains("-all") && !flagsForCollection.contains("-since")
                    && !flagsForCollection.contains("-for") && !flagsForCollection.contains("-to")
                    && !flagsForCollection.contains("-from")) {
                TFACLogger.collectionlogger.debug("Running diagcollect script");
                zipThisCollection = true;
            }

            if (flagsForCollection.contains("-copy") && !mayNeedMaskedHostname.equals(myHostName)) {
                TFACLogger.collectionlogger.debug("sendToMaster is true in diagcollect");
                isRemoteHost = true;
            }

            if (flagsForCollection.contains("-analyze")) {
                analyze=true;
            }

            // The initiating node starts the remote collections before zipping its own files.
            if (zipThisCollection && isClusterRequest && mayNeedMaskedHostname.equals(myHostName)) {
                TFACLogger.collectionlogger.debug("Received cluster request to run diagcollect");
                runRemoteDiagCollection(flagsForCollection);
            }

            if (zipThisCollection) {
                collectByTime = false;
                // These are substring matches on the flag string, so this host's name appearing
                // anywhere in it counts.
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
                            // The repository is checked before each file. Once it is closed, the
                            // partial zip is deleted and the action fails. A file that cannot be
                            // read is logged and skipped.
                            if (RepositoryManager.getInstance().isRepositoryOpen()) {
                                diaglogs.writeLog("Adding " + fileName + " to " + zipFilePath, false);
                                FileInputStream fileIn = new FileInputStream(fileName);
                                zipStream.putNextEntry(new ZipEntry(fileName));
                                int read;
                                while ((read = fileIn.read(buffer)) > 0) {
                                    zipStream.write(buffer, 0, read);
                                }
                                zipStream.closeEntry();
                                fileIn.close();
                                continue;
                            }
                            TFACLogger.collectionlogger.error("Repository is full and closed");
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
                    // A remote node reports "<host>:completeddiagcollection:<path>:<size>"; a
                    // failed connection is only logged.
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

            if (collectByTime) {
                String completeArgs = flagsForCollection.trim();
                // The flags are parsed again for time-window options. Values from the first pass,
                // such as noLogs, are kept.
                args = completeArgs.split(" ");
                int since = 0;
                Date startDate = null, endDate = null;
                boolean noTrim = false;
                boolean isACRSanitize = false;
                boolean isACRMask = false;
                boolean no_core = true;
                HashSet<String> nodeList = null;
                boolean sendToMaster = false;
                boolean updateEndtime = false;
                Date chmosEndDate = null;
                Date chmosStartDate = null;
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
                        // -timezone must come before -s and -e, which compare against
                        // requestTimezone. Without it that comparison throws and the action fails.
                        requestTimezone = args[j + 1];
                    } else if (parm.equalsIgnoreCase("-nodelist")) {
                        String nodes = args[j + 1];
                        nodeList = new HashSet<>();
                        TFACLogger.collectionlogger.debug("Nodes: " + nodes);
                        // Node names are joined by '_', so "n1_n2" gives {n1, n2}. A value with no
                        // '_' leaves the set empty.
                        if (nodes.contains("_")) {
                            String[] nodeNames = nodes.split("_");
                            nodeList = new HashSet<>(Arrays.asList(nodeNames));
                            TFACLogger.collectionlogger.debug("Nodes: " + nodeList);
                        }
                    } else if (parm.equalsIgnoreCase("-since")) {
                        String duration = args[j + 1];
                        Calendar calendar = Calendar.getInstance();
                        endDate = calendar.getTime();
                        // Units are checked in the order d, h, m; "2h" sets start to two hours
                        // before now, with end fixed at now. A value with none of these letters
                        // leaves start equal to end.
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
                        // -duration is honoured only together with -event. The window is centred
                        // on the event's startup time, or on its shutdown time if no startup
                        // matches. With "2h", an event at 10:00 gives 08:00 to 12:00. Only 'd' and
                        // 'h' units are read. An event with no known time fails the action.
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
                            FileEntity fileEnt = TFAInventoryManager.getFileEntity(filename);
                            if (fileEnt != null) {
                                String component = fileEnt.getComponent();
                                // The event file's component adds one entry to components. Only
                                // RDBMS is compared ignoring case, and for it the file's database
                                // becomes the entry's single value.
                                if (component.equalsIgnoreCase("RDBMS")) {
                                    String database = fileEnt.getDatabase();
                                    List<String> databaselist = new ArrayList<String>();
                                    databaselist.add(database);
                                    components.put("database", databaselist);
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
                        startDate = getDateFromString(args[j + 1]);
                        TFACLogger.collectionlogger.debug("Start Date: " + startDate.toString());
                        TFACLogger.collectionlogger.debug("Remote timezone: " + requestTimezone);
                        TFACLogger.collectionlogger.debug("Local timezone: " + Properties.timezone);
                        // This shifts the given start by the whole-hour difference between the
                        // requester's timezone and this host's, so the window refers to the same
                        // instants on every node.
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
                        // With a time part (the token after the date contains ':'), the window is
                        // 12 hours either side of that moment and the chmos window 2 hours either
                        // side. For example, 10:00 gives 22:00 the previous day to 22:00, and
                        // 08:00 to 12:00. Calendar is lenient by default, so an hour below 0 or
                        // above 23 rolls into the adjacent day. With a date only, both windows run
                        // from the parsed start to 23:59:59 that day.
                        if (flagsForCollection.contains(":") && (args[j + 2].contains(":"))) {
                            Date d = getDateFromString(args[j + 1] + " " + args[j + 2]);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(d);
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
                        // All four bounds shift by the same default-versus-session timezone
                        // difference, in whole hours.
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
                            // On the initiating node, only its own ipscoll_<host> directory is
                            // kept among ipscoll entries. On a remote node, an ipscoll directory
                            // is rewritten by replacing the initiating host's name with this
                            // host's, so ".../ipscoll_n1" becomes ".../ipscoll_n2" on n2.
                            // replaceAll takes the host name as a regular expression, so a '.' in
                            // it matches any character. Directories without "ipscoll" are always
                            // kept.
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

                // Without an end, the window ends now; the start may remain null.
                if (endDate == null) {
                    endDate = Calendar.getInstance().getTime();
                    TFACLogger.collectionlogger.debug("Setting endDate : " + endDate);
                }

                collEntity.setStartTime(startDate);
                collEntity.setEndTime(endDate);

                collEntity.setRequestUser(user);
                // Removing and then adding the action keys leaves the union of component and
                // action names.
                Set<String> componentList = new HashSet<String>(components.keySet());
                componentList.removeAll(actions.keySet());
                componentList.addAll(actions.keySet());
                collEntity.setComponentList(componentList);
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

                // Only manual collections on the initiating node write these notes.
                if (!isRemoteHost && isManualCollection) {
                    diaglogs.writeLog("NOTE : Any file or directory name containing the string .com will be renamed to replace .com with dotcom",
                            true);
                    diaglogs.writeLog("Collection Name : " + zipFileShortName, true);
                }

                TFACLogger.collectionlogger.debug("clusterRequest: " + isClusterRequest);
                TFACLogger.collectionlogger.debug("isExadataVM: " + isExadataVM);
                // Exadata VMs always copy locally and send to the initiating node.
                if (isExadataVM) { // Copy locally and send to master
                    sendToMaster = true;
                }

                // This host joins chmNodelist when CRS is not running here. A remote node joins
                // when no connection is made or when response is FAIL. If this host ends up in the
                // list, getRemoteCHM is set below.
                if (!Utilities.isCRSRunning()) {
                    chmNodelist.add(myHostName.toLowerCase());
                }

                String response = "DONE";
                String requestText = myHostName + ":" + "isCRSRunning";
                for (String master : nodelist) {
                    if (!master.equalsIgnoreCase(myHostName)) {
                        TFACLogger.collectionlogger.debug("Making Socket connection to : " + master);
                        try (SSLSocket clientSocket = SocketManager.getSecureSocketConnection(master.trim(),
                                Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
                            // A node that cannot be connected to is added to chmNodelist and
                            // skipped.
                            if (clientSocket == null) {
                                chmNodelist.add(master.toLowerCase());
                                continue;
                            } else {

                                try (PrintWriter out1 = new PrintWriter(clientSocket.getOutputStream(), true);
                                        BufferedReader br1 = new BufferedReader(
                                                new InputStreamReader(clientSocket.getInputStream()))) {
                                    String fromServer = null;
                                    out1.println(requestText);

                                    // Lines are read until one of DONE, SUCCESS or FAIL arrives,
                                    // which becomes response.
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

                if (chmNodelist.contains(myHostName.toLowerCase())) {
                    getRemoteCHM = true;
                }

                // A ZipEntity is stored for each remote node before its request goes out. The
                // monitor thread then feeds their status lines into messageQueue, which is bounded
                // at 2000.
                if (isClusterRequest || isExadataVM) {
                    if (!isRemoteHost) {// Cluster request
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

                        messageQueue = new LinkedBlockingQueue<String>(2000);
                        RemoteCollectionMonitor monitor = new RemoteCollectionMonitor(collectionId, messageQueue,
                                nodelist);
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
                        status = zipFilesForDate(startDate, endDate, uuid, components, actions, customTag, eventId,
                                !noTrim, isACRMask, isACRSanitize, user, chmosStartDate, chmosEndDate, updateEndtime,
                                noExtra, extraFlag, collectAllDirs, collectDirs, collectDir, isRemoteHost, mayNeedMaskedHostname, no_core, xmlString, document, xmlFilterPath,
                                noLogs, isClusterRequest, cellIpsFile);
                        if (stopThread) {
                            return;
                        }

                        // Status strings start with "Failed" on failure, so "Failed no files"
                        // yields the reason " no files".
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

                    // Without -sanitize or -mask, the global redact setting decides.
                    if (!isACRSanitize && !isACRMask) {
                        if (Global.redact.toLowerCase().contentEquals("sanitize")) {
                            isACRSanitize = true;
                        } else if (Global.redact.toLowerCase().contentEquals("mask")) {
                            isACRMask = true;
                        }
                    }

                    // && binds before ||. Redaction is therefore considered whenever the
                    // environment is not ATP, and on ATP only for a manual collection whose tag
                    // does not start with auto_srdc.
                    if (isManualCollection && !customTag.toLowerCase().startsWith("auto_srdc")
                            || !Properties.envType.equals("ATP")) {
                        String acrDirectoryPath = Properties.getAHFHome() + File.separator + "common"
                                + File.separator + "acr";
                        String acrHomePath = acrDirectoryPath + File.separator + "acr_home";
                        // Redaction runs only when acr_home exists. When both modes are set,
                        // sanitize wins.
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
                                    // The script runs as the requesting user. Stdout is drained
                                    // before stderr, and the exit code only changes the log
                                    // message.
                                    Process p = ExecUtil.execute(Properties.getPerlPath(), subArgs, user);
                                    BufferedReader output = new BufferedReader(
                                            new InputStreamReader(p.getInputStream()));
                                    BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                                    String output_line = null;
                                    while ((output_line = output.readLine()) != null) {
                                        TFACLogger.collectionlogger.debug("Redaction output - " + output_line);
                                        if (output_line.contains("maskedHostName")) {
                                            // The text after the first "maskedHostName :" becomes
                                            // the host name used in the zip name and the summary.
                                            maskedHostn = output_line.split("maskedHostName :", 2)[1];
                                            diaglogs.writeLog("Redacted masked Host name :" + maskedHostn, true);
                                            replacedHostName = maskedHostn;
                                        }
                                    }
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
                    // When redaction renamed the host, the target and the recorded zip name follow
                    // the masked name.
                    if (null != maskedHostn) {
                        target = getTargetName(maskedHostn, zipFileShortName, customTag);
                        targetName = target;
                        TFACLogger.collectionlogger.debug("Target name : " + targetName);
                        collEntity.setZipFileName(maskedHostn + "." + zipFileShortName);
                        collEntity.store();
                    }

                    // -sr takes precedence over -id, and an id given without -upload sends to
                    // "mos".
                    if (null != srNumber) {
                        uploadId = srNumber;
                    }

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
                                // Five fixed entries, "upload -name <target> -file <path>", are
                                // followed by the optional pairs whose slots were reserved while
                                // parsing.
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

                                // The command runs as the requesting user. A non-zero exit only
                                // changes the log message; the action status is untouched.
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

                    // A PAR upload turns off the OSS upload, as does a manual collection on ATP.
                    if (preAuthRequestURL != null) {
                        UploadCollection uploadProcess = new UploadCollection(collectionId, target, "PAR",
                                preAuthRequestURL);
                        uploadProcess.start();
                        upload_to_oss = false;
                    }
                    if(isManualCollection && Properties.envType.equals("ATP"))
                        upload_to_oss=false;
                    // A literal "null" URL counts as unset.
                    if (Global.ossUrl != null && !Global.ossUrl.isEmpty() && !Global.ossUrl.equals("null") && upload_to_oss == true) {
                        int path_exist = Utilities.upload_to_OSS(targetName);
                        UploadCollection OSSUploader;
                        OSSUploader = new UploadCollection(collectionId, targetName,
                                                           Global.ossType != null ? Global.ossType : "casper", Global.ossUrl);
                        OSSUploader.setExitCode(path_exist);
                        OSSUploader.store();
                    }

                    if (isRemoteHost && sendToMaster && !sharedRepo) {
                        TFACLogger.collectionlogger.debug("Send back to master : "
                                + mayNeedMaskedHostname);
                        File f = new File(RepositoryManager.getInstance().getDirectory() + File.separator + replacedHostName + "." + zipFileShortName);
                        if (customTag != null) {
                            f = new File(RepositoryManager.getInstance().getDirectory() + File.separator + customTag + File.separator + replacedHostName + "." + zipFileShortName);
                        }
                        File zipEntityFile = new File(f.getAbsoluteFile().getParent() + File.separator + collEntity.getZipInfoFileName());
                        File diaglogf1 = new File(diaglogs.getDiagLog());

                        // The report is space-separated: uuid, zip size, zip-info file size, log
                        // size, eventId and tag. With extra zips, the counter and the sizes from
                        // zipSizes index 1 onward follow.
                        String name_file = myHostName + ":" + "remotediagmonitor" + ":" + collectionId + ":"
                                + "donebuildingremotezip" + " " + uuid + " " + f.length() + " "
                                + zipEntityFile.length() + " " + diaglogf1.length()
                                + " " + eventId + " " + customTag;
                        if (additionalZipCounter > 0) {
                            String zipSuffixes = "";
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
                                            
                        // This is sent only when redaction reported a masked name, and it goes
                        // ahead of the done report.
                        if (null != maskedHostn && isRemoteHost) {
                            String maskedHostnamezip = maskedHostn+ "." + zipFileShortName;
                            String mapmaskedhosnt = myHostName + ":" + "remotediagmonitor" + ":" + collectionId + ":"+ "redactedCollection"  + " " + maskedHostnamezip;
                            TFACLogger.collectionlogger.debug( "Remote request for maskednameforremotecollections action : "+mapmaskedhosnt);
                            sendRequestToMaster(mapmaskedhosnt,mayNeedMaskedHostname);
                        }
  
                      
                        sendRequestToMaster(name_file,mayNeedMaskedHostname);
                    }

                    if (isRemoteHost) {
                        String remoteStatus = myHostName + ":" + "remotediagmonitor" + ":" + collectionId + ":"
                                + "Completed";
                        sendRequestToMaster(remoteStatus, mayNeedMaskedHostname);
                    }

                    // A failure recorded earlier in this run is not overwritten by completion.
                    if (!callingAction.getActionStatus().startsWith("FAILED-")) {
                        callingAction.setActionComplete();
                        callingAction.store();
                    }

                    // The wait continues while the monitor thread lives or messages remain. The
                    // timer restarts on every message. With no message for more than 60 minutes,
                    // or 30 when extra zips were made, the wait gives up and logs a failure.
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
                                        // since doubles as a first-entry marker. The first entry
                                        // opens "[ {" and later ones "}, {"; the closing "} ]"
                                        // follows the local entry, giving e.g. [ {a}, {b} ]. The
                                        // file name is the text before the first '!' of the status
                                        // plus the zip name.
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

                    // The condition reads as (is_srdc && Global.analyze) || analyze. It also
                    // requires the initiating node and a non-empty srdcNames, of which only the
                    // first comma-separated name is used.
                    if ((is_srdc && Global.analyze || analyze) && mayNeedMaskedHostname.equals(myHostName) && null != srdcNames && !srdcNames.isEmpty()) {
                    
                        // Start the analyzer procedure 

                        diaglogs.writeLog("Analyzing collections ...", true);
                        long analysisStartTime = System.currentTimeMillis();

                        File file = new File(targetName);
                        String PARENT = file.getParent();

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
                            // Each result file is copied next to the collection zip, replacing any
                            // file of the same name. A failed copy is logged and the rest
                            // continue.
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

                        // Both result files must exist. The text one is written into the log and
                        // both go into the zip.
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
                        // An automatic collection on an ADE node hands ownership to adeUser
                        // instead of the requester.
                        if (!isManualCollection && Properties.nodeType.equals("ADE")
                                && Properties.adeUser != null) {
                            user = Properties.adeUser;
                        }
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
            // Closing an already closed BufferedWriter has no effect, so this is harmless after
            // the close at the end of the JSON list.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        // This is reached only when run gets through the try without returning, since every early
        // return skips it. The aborted inventory is restarted in a new thread and the flag is
        // cleared first.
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
     * True only when path, made absolute with "." and ".." removed, lies at or under baseDir. The
     * normalisation is textual and does not follow symbolic links. Path.startsWith compares whole
     * name elements, so with base /r the path /r/../etc becomes /etc and fails, and /r2 does not
     * count as inside /r. baseDir itself counts as inside.
     */
    private static boolean isInsideDirectory(String baseDir, String path) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        return Paths.get(path).toAbsolutePath().normalize().startsWith(base);
    }

}
