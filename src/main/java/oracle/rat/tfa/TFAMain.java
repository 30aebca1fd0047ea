/*
 * Startup is one synchronized sequence: install paths and a pid file, the store, config, this
 * host's port, the search indexes, the SSL listener, then the background threads, ending with a
 * stored runinventory action for ActionProcessor. A shutdown hook registered early calls shutdown,
 * which signals each thread it finds, waits a bounded time for the inventory, purge and indexer
 * threads, then closes the index writers and the store. Threads are reached through static fields
 * here or in Global, so shutdown stops only what start had assigned by then.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.LuceneDocument;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexPurgeThread;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.index.TFAIndexerThread;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.Schema;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.IndexSchemaXMLReader;
import oracle.tfa.managedprocs.TfaManagedProcess;
import oracle.tfa.managedprocs.TfaManagedProcessBuilder;
import oracle.tfa.managedprocs.TfaManagedProcessException;

/**
 * The daemon: loads the install given by -DtfaHome, opens the store and the search indexes, fills
 * Global from the install's config.properties, then starts the listeners and the background threads.
 * shutdown() stops them again and closes the store.
 */
public class TFAMain {
    /**
     * Set once the store is open; shutdown checks and clears it under the class lock, so a second
     * call, from the hook or after a failed start, returns at once.
     */
    private static boolean running = false;
    private static ConnectionAcceptor connectionAcceptor;
    private static NonRootConnectionAcceptor nonRootAcceptor;
    private static ActionProcessor actionProcessor;
    private static TFAMonitor monitor;
    private static InstanceMonitor instanceMonitor;
    private static TFAIndexPurgeThread indexPurgeThread;
    private static TfaManagedProcess crsMonitor;

    public static void main(String[] args) {
        try {
            start();
        } catch (Exception e) {
            // A failed start exits with status 1; System.exit runs the shutdown hook, so if it was
            // already added shutdown closes whatever did start.
            TFACLogger.logger.error("TFAMain : failed to start : " + e.getMessage(), e);
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static synchronized void start() throws Exception {
        // Loaded first, since every path below comes from Properties.
        Properties.getInstance();
        TFACLogger.logger.info("Starting TFA in " + Properties.tfaHome);
        new File(Properties.internalDir).mkdirs();
        new File(Properties.inventoryDir).mkdirs();
        new File(Properties.tmpDir).mkdirs();
        // The pid file holds this process id and a newline.
        Files.write(new File(Properties.internalDir, ".pidfile").toPath(),
                (ProcessHandle.current().pid() + "\n").getBytes(StandardCharsets.UTF_8));

        DbManager.getInstance();
        // Runs once the store is open and before ActionProcessor starts reading actions.
        Action.setActionsInterrupted();
        running = true;
        // Added right after running is set, so any failure from here on still reaches shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(TFAMain::shutdown));

        loadConfig();
        Map<String, Integer> portMapping = readPortMapping();
        // This host's entry in port_mapping.txt wins over the config "port".
        Integer port = portMapping.get(Global.myhostname);
        Global.setSocketPort(port != null ? port : Global.kvInt.get("port"));
        Global.setPortMapping(portMapping);
        TFAHostManager.registerHost(new Host(), Properties.tfaHome);

        openIndexes();
        Blackout.syncBlackoutInCluster();

        try {
            connectionAcceptor = new ConnectionAcceptor(Global.getSocketPort());
            // Reread from the socket, so a requested 0 becomes the bound port.
            Global.setSocketPort(connectionAcceptor.getPort());
            connectionAcceptor.start();
        } catch (IOException e) {
            // Without the key stores the daemon runs on without the SSL listener, and the
            // configured port is still written to the mapping.
            TFACLogger.logger.error("TFAMain : no SSL listener until the key stores are made : " + e.getMessage());
        }
        portMapping.put(Global.myhostname, Global.getSocketPort());
        // The mapping file keeps this host's actual port for the next start.
        Properties.writePortMappingToFile(portMapping);
        TFAHostManager.setMasterNode(false);
        nonRootAcceptor = new NonRootConnectionAcceptor();
        nonRootAcceptor.start();
        actionProcessor = new ActionProcessor();
        actionProcessor.start();

        monitor = new TFAMonitor();
        monitor.start();
        Global.setAddNodesThread(new AddNodesThread());
        Global.getAddNodesThread().start();
        // SecureTFA starts only when server.jks is absent from the data dir.
        if (!new File(Properties.dataDir, "server.jks").exists()) {
            Global.secureTFAThread = new SecureTFA();
            Global.secureTFAThread.start();
        }
        new TFABootMonitor().start();
        // With rtscan on, the scanner is registered and flagged running here, so a later
        // startrtscan action finds it running and starts no second one.
        if (Global.kvBool.get("rtscan")) {
            instanceMonitor = new InstanceMonitor();
            instanceMonitor.start();
            Global.setRtScanThread(new TFAScanningMainRT("RT"));
            Global.setRtScanRunning(true);
            Global.getRtScanThread().start();
        }
        Global.tfaInventoryDirectoryMonitor = new TFAInventoryDirectoryMonitor();
        Global.tfaInventoryDirectoryMonitor.start();
        indexPurgeThread = new TFAIndexPurgeThread();
        indexPurgeThread.start();
        // The ISA schedule and purge threads start only with collection.isa on.
        if (Global.kvBool.get("collection.isa")) {
            Global.tfaDbUtlThread = new TFADbUtlThread();
            Global.tfaDbUtlThread.start();
            Global.setTFADbUtlPurgeThread(new TFADbUtlPurgeThread());
            Global.getTFADbUtlPurgeThread().start();
        }
        Global.setPeriodicCheckerThread(new PeriodicChecker());
        Global.getPeriodicCheckerThread().start();
        Global.setRepositoryCheckerThread(new RepositoryChecker());
        Global.getRepositoryCheckerThread().start();
        Global.setDiskUsageMonitor(new DiskUsageMonitor());
        Global.getDiskUsageMonitor().start();
        Global.setManageLogsAutoPurge(new ManageLogsAutoPurge());
        Global.getManageLogsAutoPurge().start();
        Global.pollingThread = new TFAMasterNodePollingThread();
        Global.pollingThread.start();
        // Started only when a CRS home is known; if it fails, TFA runs on without it.
        if (Properties.getCRSHome() != null) {
            crsMonitor = TfaManagedProcessBuilder.crsMonitor(Properties.tfaHome, Properties.getCRSHome());
            try {
                crsMonitor.start();
            } catch (TfaManagedProcessException e) {
                TFACLogger.logger.error("TFAMain : failed to start the CRS monitor : " + e.getMessage());
            }
        }
        // Empty args make ActionProcessor register this run as Global.inventoryThread, which
        // shutdown joins.
        new Action("runinventory", Global.myhostname, "TFAMain", "").store();
        TFACLogger.logger.info("TFA started on port " + Global.getSocketPort());
    }

    /**
     * Every key of the install's config.properties goes into Global's settings, typed by its
     * value: true/false as BOOLEAN, a whole number as INTEGER (LONG past the int range), anything
     * else as a string.
     */
    static void loadConfig() throws Exception {
        java.util.Properties config = new java.util.Properties();
        try (FileInputStream in = new FileInputStream(Properties.configPropertiesFile)) {
            config.load(in);
        }
        for (String key : config.stringPropertyNames()) {
            // Examples: "true" or "FALSE" is BOOLEAN, "30" INTEGER, "3000000000" LONG because the
            // int cast changes it, "1.5" STRING; at most 18 digits keeps parseLong in range.
            String value = config.getProperty(key).trim();
            String type = "STRING";
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                type = "BOOLEAN";
            } else if (value.matches("-?\\d{1,18}")) {
                type = Long.parseLong(value) == (int) Long.parseLong(value) ? "INTEGER" : "LONG";
            }
            Global.setProperty(key, value, type);
        }
        // These read Global's typed maps filled by the loop above.
        Global.rediscoveryInterval = Global.kvInt.get("rediscoveryinterval");
        Global.setAllowZips(Global.kvBool.get("allowzips"));
        Global.setInternalSearchString(Global.kvBool.get("internalsearchstring"));
        Global.setOdScanOn(Global.kvBool.get("odscan"));
        Global.indexInventory = Global.kvBool.get("indexinventory");
        Global.setFileCountInventorySwitch(Global.kvInt.get("filecountinventoryswitch"));
        Global.setThreadPoolSizeForInventory(Global.kvInt.get("threadpoolsizeforinventory"));
        Global.setMaxFileCollectionSize(Global.kvInt.get("maxfilecollectionsize"));
        Global.setMaxZipSize(Global.kvInt.get("maxzipsize"));
        Global.setMinTimeForAutoDiagCollection(Global.kvInt.get("mintimeforautodiagcollection"));
        // redact and oss.url keep their current Global value when absent; notificationAddress
        // becomes null.
        Global.redact = config.getProperty("redact", Global.redact).trim();
        Global.ossUrl = config.getProperty("oss.url", Global.ossUrl).trim();
        Global.notificationAddress = config.getProperty("notificationAddress");
        // Each comma entry splits at its first ':', so "u1:x:y" maps u1 to "x:y"; entries without
        // ':' are skipped, and these collections are added to, not cleared.
        for (String userAddress : config.getProperty("userAddresses", "").split(",")) {
            if (userAddress.contains(":")) {
                Global.userAddresses.put(userAddress.split(":")[0].trim(), userAddress.substring(userAddress.indexOf(':') + 1).trim());
            }
        }
        // Blank entries are dropped; ConnectionAcceptor removes the rest from each new connection.
        for (String protocol : config.getProperty("restrictedProtocols", "").split(",")) {
            if (!protocol.trim().isEmpty()) {
                Global.restrictedProtocols.add(protocol.trim());
            }
        }
        // Every protocol the default SSL context supports.
        Global.availableProtocols.addAll(Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getProtocols()));
    }

    /**
     * internal/port_mapping.txt as written by Properties.writePortMappingToFile: host=port.
     */
    private static Map<String, Integer> readPortMapping() throws IOException {
        Map<String, Integer> portMapping = new HashMap<String, Integer>();
        File file = new File(Properties.internalDir, "port_mapping.txt");
        // No file gives an empty map; a non-numeric port throws NumberFormatException, which
        // aborts start.
        if (file.exists()) {
            java.util.Properties props = new java.util.Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            for (String host : props.stringPropertyNames()) {
                portMapping.put(host, Integer.valueOf(props.getProperty(host).trim()));
            }
        }
        return portMapping;
    }

    private static void openIndexes() throws IOException {
        // The schema map is replaced, then filled from indexSchema.xml.
        IndexGlobals.indexSchema = new HashMap<String, Schema>();
        IndexSchemaXMLReader.processXML(Properties.resourcesDir + File.separator + "indexSchema.xml", IndexGlobals.indexSchema);
        // Each folder type gets its queue before its indexer thread is created below.
        for (String folderType : Global.indexFolderType) {
            Global.indexDocumentsQueue.put(folderType, new LinkedBlockingQueue<LuceneDocument>());
        }
        TFAIndexer.setInstance(Properties.tfaHome, Properties.outputDir + File.separator + "index");
        TFAIndexer.setMDInstance(Properties.tfaHome, Properties.outputDir + File.separator + "index_metadata");
        String ssDir = Properties.outputDir + File.separator + "ssindex";
        // The search-string index is deleted and rebuilt from the current search strings on every
        // start.
        FileUtils.deleteDirectory(new File(ssDir));
        openSearchStringIndex(ssDir);
        for (String folderType : Global.indexFolderType) {
            TFAIndexerThread indexerThread = new TFAIndexerThread(folderType);
            // Registered so shutdown can stop and join each one.
            Global.queue_indexer_thread_hash.put(folderType, indexerThread);
            indexerThread.start();
        }
    }

    /**
     * Indexes one record per search string and file type it applies to, which the scanners query
     * through IndexGlobals.ssSearcher.
     */
    public static void openSearchStringIndex(String ssDir) throws IOException {
        IndexGlobals.ssIndexer = new TFAIndexer(ssDir);
        ObjectMapper mapper = new ObjectMapper();
        for (SearchString ss : AllSearchStrings.getInstance().getSearchStrings()) {
            for (String type : ss.getSearchFiles()) {
                Map<String, String> record = new LinkedHashMap<String, String>();
                record.put("id", ss.getEventId());
                // One record per search string and file type, spaces dropped from the type, so
                // "alert log" becomes "alertlog"; upper_pattern is an upper-case copy of the
                // pattern.
                record.put("filetype", type.replace(" ", ""));
                record.put("pattern", ss.getSearchString());
                record.put("upper_pattern", ss.getSearchString().toUpperCase());
                IndexGlobals.ssIndexer.indexRecord(mapper.writeValueAsString(record));
            }
        }
        // Committed before the searcher opens so it sees the records.
        IndexGlobals.ssIndexer.commit();
        IndexGlobals.ssSearcher = new TFAIndexSearcher(Properties.tfaHome, ssDir);
    }

    public static synchronized void shutdown() {
        if (!running) {
            return;
        }
        running = false;
        TFACLogger.logger.info("Stopping TFA");
        // The listener closes first, so no new connections arrive while the rest stop.
        if (connectionAcceptor != null) {
            connectionAcceptor.stopListening();
        }
        if (nonRootAcceptor != null) {
            nonRootAcceptor.stopThread();
        }
        if (actionProcessor != null) {
            actionProcessor.stopThread();
        }
        if (monitor != null) {
            monitor.stopThread();
        }
        if (Global.getAddNodesThread() != null) {
            Global.getAddNodesThread().stopThread();
        }
        if (Global.secureTFAThread != null) {
            Global.secureTFAThread.stopThread();
        }
        if (instanceMonitor != null) {
            instanceMonitor.stopThread();
        }
        if (Global.getRtScanThread() != null) {
            Global.getRtScanThread().stopRTScanner();
        }
        // The inventory thread is stopped by clearing its keeprunning flag rather than by a stop
        // call.
        if (Global.inventoryManagerThread != null) {
            Global.inventoryManagerThread.keeprunning = false;
        }
        if (Global.tfaInventoryDirectoryMonitor != null) {
            Global.tfaInventoryDirectoryMonitor.stopThread();
        }
        if (indexPurgeThread != null) {
            indexPurgeThread.stopThread();
        }
        if (Global.tfaDbUtlThread != null) {
            Global.tfaDbUtlThread.stopThread();
        }
        if (Global.getTFADbUtlPurgeThread() != null) {
            Global.getTFADbUtlPurgeThread().stopThread();
        }
        if (Global.getPeriodicCheckerThread() != null) {
            Global.getPeriodicCheckerThread().stopThread();
        }
        if (Global.getRepositoryCheckerThread() != null) {
            Global.getRepositoryCheckerThread().stopThread();
        }
        if (Global.getDiskUsageMonitor() != null) {
            Global.getDiskUsageMonitor().stopThread();
        }
        if (Global.getManageLogsAutoPurge() != null) {
            Global.getManageLogsAutoPurge().stopThread();
        }
        if (Global.pollingThread != null) {
            ((TFAMasterNodePollingThread) Global.pollingThread).stopThread();
        }
        if (crsMonitor != null) {
            try {
                crsMonitor.stop();
            } catch (TfaManagedProcessException e) {
                TFACLogger.logger.error("TFAMain : failed to stop the CRS monitor : " + e.getMessage());
            }
        }
        // All threads are signalled by now; the inventory thread gets up to 30 s, the purge thread
        // 5 s and each indexer 5 s before the writers close, and an exception here is logged and
        // skips the remaining closes.
        try {
            if (Global.inventoryThread != null) {
                Global.inventoryThread.join(30000);
            }
            if (indexPurgeThread != null) {
                indexPurgeThread.join(5000);
            }
            for (TFAIndexerThread indexerThread : Global.queue_indexer_thread_hash.values()) {
                indexerThread.stopThread();
                indexerThread.join(5000);
            }
            for (TFAIndexer indexer : new TFAIndexer[] {IndexGlobals.dataIndexer, IndexGlobals.metadataIndexer, IndexGlobals.ssIndexer}) {
                if (indexer != null) {
                    indexer.getWriter().close();
                }
            }
            // The entity store is closed before its environment.
            DbManager.getInstance().getEntityStore().close();
            DbManager.getInstance().getEnvironment().close();
        } catch (Exception e) {
            TFACLogger.logger.error("TFAMain : failed to close the indexes or the store : " + e.getMessage());
        }
        TFACLogger.logger.info("TFA stopped");
    }
}
