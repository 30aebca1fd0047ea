/*
 * Builds a per-minute telemetry JSON document for the local host and starts background collector
 * threads when a problem first appears. Collector handlers fill a static record store (data type,
 * then record key, then field map) through upsertInMem and the other in-memory helpers. A per-type
 * status flag lets popLocalList wait while a writer is filling a type, then take a snapshot.
 * generateJson snapshots every type and builds its sections in a fixed order: nodes, CRS, ASM,
 * listeners, databases, TFA health, services, disks, OS, dynamic incidents and cstate. For each
 * target it records blackout state, anomalies and state changes against an availability history
 * kept in static maps between runs. That static state is read and written without locking outside
 * the synchronized accessors, so one run must finish before the next starts.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.BlackoutHierarchy;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;

/**
 * Every member is static and the class is used without instances. Its static maps carry
 * availability history, sample counters' companions and metric latches from one generateJson run
 * to the next, so that state lasts only as long as the loaded class.
 */
public class TelemetryHandler {
    /**
     * Compact 17-digit stamp used for the collection-directory prefix, for the from/to bounds of
     * every index query, and for parsing incident and cstate timestamps. SimpleDateFormat keeps
     * mutable parsing state, so these shared static formatters depend on generateJson never
     * running on two threads at once.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    /**
     * Readable form written to the JSON timestamp, INCIDENT_TIME and cstate TIME fields. Incident
     * times are parsed with dateFormat and re-emitted through this one.
     */
    private static DateFormat customFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Parses backup end_time values, which carry seconds but no milliseconds. A value in any other
     * shape raises ParseException, which the backup code treats as not missing.
     */
    private static DateFormat bkupFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Holds only the minute of the hour, so output files cycle through sixty names. A run at
     * minute 7 writes telemetry_07.json and replaces whatever a run an hour earlier left under
     * that name.
     */
    private static DateFormat minFormat = new SimpleDateFormat("mm");
    /**
     * Read once when the class loads. The CRS home prefixes every crsctl, olsnodes and cemutlo
     * command built below.
     */
    private static String crsHome = Properties.getCRSHome();
    /**
     * Fixed at class load and written as the TIMEZONE of the CRS and ASM entries.
     */
    private static String crsTimeZone = TimeZoneUtil.getCRSTimeZone();
    /**
     * Used as clustername when non-empty; otherwise each run asks cemutlo for it.
     */
    private static String clusterName = Properties.getInstance().getClusterName();
    /**
     * Scratch list of raw event records that getIncidents accepts for collection. generateJson
     * clears it before each incident query and hands it to a collector thread when it is not
     * empty.
     */
    private static List<HashMap<String, String>> incidents;
    /**
     * Record store filled by collector handlers: a data type such as db_instance or
     * ora.listener.type maps to record keys, and each key maps to that record's field map. The
     * synchronized accessors guard the outer map, but callers receive the live inner maps and
     * change them outside the lock.
     */
    private static HashMap<String, HashMap<String, HashMap<String, String>>> crsResHash = new HashMap<String, HashMap<String, HashMap<String, String>>>();
    /**
     * Collector threads started during the current run. The zip thread receives this list so it
     * can gather their output.
     */
    private static List<java.lang.Thread> workers;
    /**
     * Per-run metadata for the zip thread: hostname, hostnamelong and, once incidents start
     * collections, an events list.
     */
    private static HashMap<String, Object> metadata;
    /**
     * Availability history that outlives each run. A record type such as asm or database maps a
     * label to the last boolean seen, where true means online or below threshold. State changes
     * and one-shot collections are decided by comparing a new value with this map before it is
     * overwritten.
     */
    private static HashMap<String, HashMap<String, Boolean>> availabilityStatus =
            new HashMap<String, HashMap<String, Boolean>>();
    /**
     * One MetricStatus per metric group, keyed cpu, memory and disk. Entries are created on the
     * first run and reused afterward, so their latches persist between runs.
     */
    private static HashMap<String, MetricStatus> metricStatus = new HashMap<String,MetricStatus>();
    /**
     * Timing for outages that must last before they are collected. Only CRS_AVAILABILITY is used:
     * it holds the epoch milliseconds when CRS was first seen offline, or -1 once that outage has
     * been collected.
     */
    private static  HashMap<String,Object> resourcePrevState = new HashMap<>();
    /**
     * Signature of the last disk collection. It is compared with currDiskSignature so the same set
     * of newly full mount points is not collected twice in a row.
     */
    private static int prevDiskSignature = 0;
    /**
     * Bitwise AND of the hash codes of the mount points that newly crossed the disk threshold in
     * this run; zero means none did.
     */
    private static int currDiskSignature = 0;
    /**
     * Named values for availability booleans: ONLINE stands for true (healthy) and OFFLINE for
     * false.
     */
    private static final boolean ONLINE = true;
    private static final boolean OFFLINE = false;
    /**
     * Blackout result of the most recent setBlackoutStatusFor or setBlackoutStatusForIncidents
     * call, together with the next two fields. Every lookup overwrites all three, so each
     * BLACKOUT, BLACKOUT_COMMENT and collection check must read them right after the lookup for
     * its own target.
     */
    private static boolean doCollectionStatus = true;
    private static boolean blackoutStatus = false;
    private static String blackoutComment = "";
    /**
     * Holds the last database_role read from any Data Guard record in a run. The service section
     * uses the per-database srvcRoleByDb map instead.
     */
    private static String databaseRole = "PRIMARY";
    /**
     * Handshake flag per data type: ready, setting while a writer fills the type, or consuming
     * while popLocalList copies it.
     */
    private static HashMap<String, String> resourceStatusHash = new HashMap<String, String>();
    /**
     * End of the previous run's incident window; null until the first run.
     */
    private static Date incidentsLastCheck = null;
    /**
     * True while the current service record carries a blackout derived from a Data Guard role
     * mismatch. That blackout suppresses the regular blackout lookup for the record.
     */
    private static boolean virtualBlackOut = false;

    /**
     * An absent type is stored as ready on first read, so a type nobody has marked is treated as
     * free to consume.
     */
    public static synchronized String getResourceStatusHash(String type) {
        if ( !resourceStatusHash.containsKey(type) ) {
            resourceStatusHash.put(type, "ready");
        }
        return resourceStatusHash.get(type);
    }

    public static synchronized void setResourceStatusHash(String type, String state) {
        resourceStatusHash.put(type, state);
    }

    /**
     * Swaps in a new outer map instead of clearing the old one. Any caller still holding the
     * previous map from getCrsResHashMap keeps working on a detached map that the store no longer
     * sees.
     */
    public static synchronized void clearCrsResHash() {
        crsResHash = new HashMap<String, HashMap<String, HashMap<String, String>>>();
    }

    /**
     * Puts the per-type map under the class lock. Callers in this class pass back the same map
     * they got from getCrsResHashMap, so this mainly republishes it.
     */
    public static synchronized void setCrsResHash(String type, HashMap<String, HashMap<String, String>> list) {
        crsResHash.put(type, list);
    }

    /**
     * Returns the live outer map, not a copy; changes made through it bypass the lock.
     */
    public static synchronized HashMap<String, HashMap<String, HashMap<String, String>>> getCrsResHashMap() {
        return crsResHash;
    }

    /**
     * Creates an empty map for an unseen type, so the result is never null. Every later lookup of
     * that type sees the same live map.
     */
    public static synchronized HashMap<String, HashMap<String, String>> getCrsResHashMap(String type) {
        if ( ! crsResHash.containsKey(type) ) {
            crsResHash.put(type, new HashMap<String, HashMap<String, String>>());
        }

        return crsResHash.get(type);
    }
    /**
     * Returns a snapshot of the type's records as a new list. The list is independent of the
     * store, but each element is the stored field map itself.
     */
    public static synchronized List<HashMap<String, String>> getCrsResHash(String type) {
        List<HashMap<String, String>> clone_list = new ArrayList<HashMap<String, String>>();

        if ( ! crsResHash.containsKey(type) ) {
            crsResHash.put(type, new HashMap<String, HashMap<String, String>>());
        }

        HashMap<String, HashMap<String, String>> list = crsResHash.get(type);

        return new ArrayList<HashMap<String, String>>(list.values());
    }

    /**
     * Returns the live per-type map, which getCrsResHashMap creates if needed. For any non-null
     * type the result is therefore non-null and may be empty.
     */
    public static HashMap<String, HashMap<String, String>> getAllInMem(String dataType) {
        if (dataType == null) return null;

        HashMap<String, HashMap<String, String>> resultHash = getCrsResHashMap(dataType);

        if (resultHash != null) {
            return resultHash;
        }
        return null;
    }

    /**
     * Shallow copy: the outer key set can be changed freely, while the record maps inside are
     * still the stored ones.
     */
    public static HashMap<String, HashMap<String, String>> getAllInMemCopy(String dataType) {
        if (dataType == null) return null;

        HashMap<String, HashMap<String, String>> resultHash = new HashMap<>(getCrsResHashMap(dataType));

        if (resultHash != null) {
            return resultHash;
        }
        return null;
    }

    /**
     * Keeps only keys that contain partialKey anywhere, ignoring case. Pattern.quote makes dots or
     * brackets in partialKey literal, and the leading and trailing .* let matches() act as a
     * substring test. For example, partialKey db1 keeps HOST1:DB1_A and drops host2:db2. The
     * filtering runs on a copy, so the store is untouched.
     */
    public static HashMap<String, HashMap<String, String>> getByPartialKeyInMem(String dataType, String partialKey) {
        if (dataType == null || partialKey == null || partialKey.length() <= 0) return null;

        HashMap<String, HashMap<String, String>> resultHash = new HashMap<>(getCrsResHashMap(dataType));

        if (resultHash != null) {
            resultHash.keySet().removeIf(key -> !key.matches("(?i:.*" + Pattern.quote(partialKey) + ".*)"));
            return resultHash;
        }

        return null;
    }

    /**
     * Returns the stored record itself, so changes to it change the store without going through
     * upsertInMem.
     */
    public static HashMap<String, String> getInMem(String dataType, String key) {
        if (dataType == null || key == null) return null;

        HashMap<String, HashMap<String, String>> resultHash = getCrsResHashMap(dataType);

        if (resultHash != null && resultHash.containsKey(key)) {
            return resultHash.get(key);
        }

        return null;
    }

    /**
     * Merges fieldHash into the record under key, or inserts it when the key is new. Existing
     * fields are overwritten except db_unique_name (compared ignoring case), which keeps its first
     * value, and null field names are skipped. Example: stored {db_unique_name=A, state=ONLINE}
     * plus {db_unique_name=B, state=OFFLINE, pid=7} becomes {db_unique_name=A, state=OFFLINE,
     * pid=7}. Returns false for null arguments, an empty fieldHash, or a key mapped to null.
     */
    public static boolean upsertInMem(String dataType, String key, HashMap<String, String> fieldHash) {
        if (dataType == null || key == null || fieldHash == null) return false;

        HashMap<String, HashMap<String, String>> resultHash = getCrsResHashMap(dataType);
        HashMap<String, String> resultRcd = null;

        TFACLogger.isalogger.debug("TelemetryHandler upsertInMem input : " + dataType + "," , key + "," + fieldHash.entrySet());

        if (resultHash != null && fieldHash.size() > 0) {
            if (resultHash.containsKey(key)) {
                resultRcd = resultHash.get(key);

                // A key present with a null value cannot be merged into, so the store is left as
                // it was.
                if (resultRcd == null) {
                    TFACLogger.isalogger.debug("TelemetryHandler runtimemap was null for " + dataType);
                    return false;
                }

                for(String inKey : fieldHash.keySet()) {
                    if (inKey == null) continue;

                    if (resultRcd.containsKey(inKey)) {
                        if (!inKey.equalsIgnoreCase("db_unique_name")) resultRcd.put(inKey, fieldHash.get(inKey));
                    } else {
                        resultRcd.put(inKey, fieldHash.get(inKey));
                    }
                }
            } else {
                // A new key takes the caller's map as the base; it is copied before it is stored
                // below.
                resultRcd = fieldHash;
            }

            // Stores a fresh copy, so later changes the caller makes to fieldHash do not reach the
            // store. For an existing key, the old record was already changed in place above, so
            // anyone holding the old record sees this merge but not later ones.
            resultHash.put(key, new HashMap<>(resultRcd));
            setCrsResHash(dataType, resultHash);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Removes one record by exact key. Returns false when the type map has no such key and true
     * after a removal.
     */
    public static boolean deleteInMem(String dataType, String keyName) {
        if (dataType == null || keyName == null) return false;

        HashMap<String, HashMap<String, String>> resultHash = getCrsResHashMap(dataType);

        if (resultHash != null) {
            if (resultHash.containsKey(keyName)) {
                resultHash.remove(keyName);
                setCrsResHash(dataType, resultHash);
                TFACLogger.isalogger.debug("TelemetryHandler deleteInMem data_type=" + dataType + ", key=" + keyName);
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Removes every record whose key contains partialKey, ignoring case and treating regex
     * characters literally, as in getByPartialKeyInMem. An empty partialKey matches every key and
     * empties the type. Returns true only if at least one record was removed.
     */
    public static boolean deleteByPartialKeyInMem(String dataType, String partialKey) {
        if (dataType == null || partialKey == null) return false;

        HashMap<String, HashMap<String, String>> resultHash = getCrsResHashMap(dataType);

        if (resultHash != null) {
            int origsize = resultHash.size();

            resultHash.keySet().removeIf(key -> key.matches("(?i:.*" + Pattern.quote(partialKey) + ".*)"));

            if (resultHash.size() < origsize) {
                setCrsResHash(dataType, resultHash);
                TFACLogger.isalogger.debug("TelemetryHandler deleteByPartialKeyInMem data_type=" + dataType + ", partialKey=" + partialKey);
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Copies the current records of one type without removing them. If a writer has marked the
     * type setting, it sleeps 100 ms and tries again, for at most three attempts. After about 300
     * ms of waiting it gives up and returns an empty list. An interrupt also returns the empty
     * list.
     */
    public static List<HashMap<String, String>> popLocalList(String type) {
        List<HashMap<String, String>> localList = new ArrayList<HashMap<String,String>>();
        boolean doPop = false;
        int retry = 0;

        while (retry < 3 && !doPop) {
            // The status comparison ignores case. Any value other than setting, including
            // consuming, lets the copy go ahead.
            if (getResourceStatusHash(type).equalsIgnoreCase("setting")) {
                try {
                    java.lang.Thread.sleep(100L);
                    TFACLogger.isalogger.debug("TelemetryHandler in setting mode for type " + type);
                } catch (InterruptedException ie) {
                    // Re-asserting the interrupt lets the caller's thread still see that it was
                    // interrupted after the sleep swallowed it.
                    java.lang.Thread.currentThread().interrupt();
                    break;
                }
            } else {
                // status = consuming
                setResourceStatusHash(type, "consuming");

                // read crsResHash.get(type) into localList
                localList = getCrsResHash(type);

                // status = ready
                setResourceStatusHash(type, "ready");
                TFACLogger.isalogger.debug("TelemetryHandler consumed. type : " + type + ", size =  " + localList.size());

                for (HashMap<String, String> localHash : localList) {
                    if (localHash != null) TFACLogger.isalogger.debug("TelemetryHandler popLocalList entrySet ==> " + localHash.entrySet());
                }
                doPop = true; // break while loop after consuming
            }
            // Counts both waiting and consuming attempts, so the loop always ends within three
            // passes.
            retry++;
        }

        return localList;
    }

    /**
     * Returns null when either the index or the key has never been stored. Callers that need a
     * primitive check availabilityStatusContains first.
     */
    private static Boolean getAvailabilityStatus(String index, String key) {
        Boolean result = null;

        if (availabilityStatus.containsKey(index)) result = availabilityStatus.get(index).get(key);

        return result;
    }

    /**
     * Creates the index map on first use. The value is boxed from a primitive, so a stored entry
     * is never null.
     */
    private static void setAvailabilityStatus(String index, String key, boolean value) {
        if (!availabilityStatus.containsKey(index))
            availabilityStatus.put(index, new HashMap<String, Boolean>());
        availabilityStatus.get(index).put(key, value);
    }

    /**
     * Afterward every key under the index reads as unknown. The next observation is treated as a
     * first sighting: no state change is reported, and the collection rules for first sightings
     * apply.
     */
    private static void clearAvailabilityStatus(String index) {
        if (availabilityStatus.containsKey(index)) {
            availabilityStatus.get(index).clear();
        } else {
            availabilityStatus.put(index, new HashMap<String, Boolean>());
        }
    }

    /**
     * True only when both the index and the key exist. False means there is no earlier value for
     * the key.
     */
    private static Boolean availabilityStatusContains(String index, String key) {
        Boolean result = true;

        if ( availabilityStatus.containsKey(index) ) {
            if ( !availabilityStatus.get(index).containsKey(key) ) {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Adds onlineMsg or offlineMsg, under the resource name, to the state-change object only when
     * a previous value exists and differs from value. It must run before setAvailabilityStatus for
     * the same label; otherwise it compares the new value with itself and reports nothing.
     * Example: stored false and value true adds resource -> onlineMsg.
     */
    private static void getStateChangeDesc(String idx, String key, boolean value, String resource, String onlineMsg, String offlineMsg, JsonObjectBuilder sc) {
        // a state change is only reported against a previously known state
        if ( availabilityStatusContains(idx, key) && getAvailabilityStatus(idx, key) != value ) {
            if ( value ) ObjectBuilder.add(sc, resource, onlineMsg);
            else ObjectBuilder.add(sc, resource, offlineMsg);
        }
    }

    /**
     * Records an anomaly only for a false value, meaning offline or at or above a threshold.
     * Healthy values leave the builder unchanged.
     */
    private static void getAnomalyDesc(boolean value, String resource, String msg, JsonObjectBuilder ad) {
        if ( !value ) {
            ObjectBuilder.add(ad, resource, msg);
        }
    }

    /**
     * Builds index -> category -> list of cause strings for the zip thread, creating each level on
     * demand. Duplicate strings are kept; for example, two offline diskgroups add two entries
     * under ASM -> DG STATUS.
     */
    private static void addMiniCollectionCause(HashMap<String, HashMap<String, ArrayList<String>>> causes,
                                               String index, String key, String value) {
        if ( ! causes.containsKey(index) ) {
            causes.put(index, new HashMap<String, ArrayList<String>>());
        }

        if ( !causes.get(index).containsKey(key) ) {
            causes.get(index)
                  .put(key, new ArrayList<String>());
        }

        causes.get(index)
              .get(key)
              .add(value);
    }

    /**
     * Runs one telemetry cycle: it snapshots every data type, builds each JSON section in order,
     * starts collector threads for conditions that newly appeared, and writes
     * telemetry_<minute>.json. Returns "JsonFile to generate " followed by the file path. The path
     * is replaced by the word null when the output directory cannot be made, the write fails, or
     * any section throws. Sections share the static blackout fields and availability map, so the
     * order of sections and of the calls inside them matters.
     */
    public static String generateJson() {
        boolean grid = Properties.isGridInfrastructure();
        boolean crsup = Utilities.isCRSRunning();
        HashMap<String, String> tTimes = new HashMap<String, String>();
        // Cleared each run so no service record inherits a Data Guard blackout from the previous
        // run.
        virtualBlackOut = false;
        List<HashMap<String, String>> localSvcList = new ArrayList<HashMap<String,String>>();
        List<HashMap<String, String>> localPdbsList = new ArrayList<HashMap<String,String>>();
        List<HashMap<String, String>> localPdbBackupList = new ArrayList<HashMap<String,String>>();
        List<HashMap<String, String>> localTbsList = new ArrayList<HashMap<String,String>>();
        List<HashMap<String, String>> localDbList = new ArrayList<HashMap<String,String>>();
        List<HashMap<String, String>> localDbDataGuard = new ArrayList<HashMap<String,String>>();//DataGuard
        List<HashMap<String, String>> localDbBkpList = new ArrayList<HashMap<String,String>>();
        List<HashMap<String, String>> localFraList = new ArrayList<HashMap<String,String>>();
        List<HashMap<String, String>> localLsnrList = new ArrayList<HashMap<String,String>>();
        List<HashMap<String, String>> localAsmLsnrList = new ArrayList<HashMap<String, String>>();
        List<HashMap<String, String>> localScanLsnrList = new ArrayList<HashMap<String, String>>();
        List<HashMap<String, String>> localLeafLsnrList = new ArrayList<HashMap<String, String>>();
        List<HashMap<String, String>> localAsmList = new ArrayList<HashMap<String,String>>();
        List<HashMap<String, String>> localAsmDgList = new ArrayList<HashMap<String,String>>();
        List<HashMap<String, String>> localCpuList = new ArrayList<HashMap<String,String>>();
        List<HashMap<String, String>> localMemoryList = new ArrayList<HashMap<String,String>>();
        List<HashMap<String, String>> localDiskList = new ArrayList<HashMap<String,String>>();
        List<HashMap<String, String>> localCollectorList = new ArrayList<HashMap<String,String>>();
        List<HashMap<String, String>> localTfaList = new ArrayList<HashMap<String,String>>();
        TFACLogger.isalogger.info("Entering TelemetryHandler generateJson");
        // Host-level types are read whether or not CRS is up, because the node, disk, OS and TFA
        // sections need them on every setup.
        localCpuList = popLocalList("server_cpu");
        localMemoryList = popLocalList("server_memory");
        localDiskList = popLocalList("server_disk");
        popLocalList("server_network");
        localCollectorList = popLocalList("collector_health");
        localTfaList = popLocalList("tfa_health");
        // Availability indexes that depend on CRS. They are wiped when CRS data is unavailable on
        // grid infrastructure.
        final String[] onlineSvcList = {"asm", "database", "listener", "service"};
        boolean crsup_patch = true;

        // During a fresh restart, or while CRS is flagged off, the CRS-based sections are skipped
        // even if crsctl reports CRS running.
        if ( Global.isTfaDbUtlFreshRestartInProgress() || Global.isTfaDbUtlCrsOff() ) {
            crsup_patch = false;
        }

        TFACLogger.isalogger.debug("TelemetryHandler is crsSet " + crsup_patch);

        // On grid infrastructure, the CRS resource types are read only when CRS is up and not
        // suppressed. Otherwise their availability history is cleared, so the first values seen
        // after CRS returns do not show up as state changes.
        if ( grid ) {
            if ( crsup && crsup_patch ) {
                localSvcList = popLocalList("ora.service.type");
                localPdbsList = popLocalList("pdb");
                localPdbBackupList = popLocalList("pdb_backup");
                localLsnrList = popLocalList("ora.listener.type");
                localAsmLsnrList = popLocalList("ora.asm_listener.type");
                localScanLsnrList = popLocalList("ora.scan_listener.type");
                localLeafLsnrList = popLocalList("ora.leaf_listener.type");
                localAsmList = popLocalList("asm_instance");
                localAsmDgList = popLocalList("asm_diskgroup");
                localDbList = popLocalList("db_instance");
                localTbsList = popLocalList("db_tablespace");
                localFraList = popLocalList("fra_used");
                localDbBkpList = popLocalList("db_backup");
                popLocalList("db_recovery_area");
                localDbDataGuard = popLocalList("db_dataguard"); //DataGuard
            } else {
                for ( String item : onlineSvcList ) {
                    // remove item from availability hash.
                    clearAvailabilityStatus(item);
                }
            }
        } else {
            localDbList = popLocalList("db_instance");
            localTbsList = popLocalList("db_tablespace");
            localFraList = popLocalList("fra_used");
            localDbBkpList = popLocalList("db_backup");
            popLocalList("db_recovery_area");
            localPdbsList = popLocalList("pdb");
            localPdbBackupList = popLocalList("pdb_backup");
            localLsnrList = popLocalList("ora.listener.type");
            localSvcList = popLocalList("ora.service.type");
            localDbDataGuard = popLocalList("db_dataguard");
        }

        // Set whenever any collector thread starts. At the end it decides whether the zip thread
        // runs or the empty collection directory is deleted.
        boolean miniCollectionStarted = false;
        // Time of the first collector start in this run, passed to the zip thread; later starts
        // keep this value.
        Date collectionDate = null;
        // Holds the literal text null until the path is known, and again if writing fails, so the
        // returned message always names something.
        String telemetryJsonFile = "null";
        String tfaUserRoot = "null";
        String jsonFileName = "null";
        long startTime = System.currentTimeMillis();
        long currSize = 0L;
        String minuteValue = null;

        // initialize the metricStatus HashMap to prevent nullpointer exceptions, metrics are CPU, Memory and Disk
        if (!metricStatus.containsKey("cpu")) {
            metricStatus.put("cpu", new MetricStatus());
        }
        if (!metricStatus.containsKey("memory")) {
            metricStatus.put("memory", new MetricStatus());
        }
        if (!metricStatus.containsKey("disk")) {
            metricStatus.put("disk", new MetricStatus());
        }

        File miniCollectionRoot_dir = null;

        try {
            // A Date holds only an instant, so the UTC conversion gives the same instant as new
            // Date(). The strings below are rendered in each formatter's own time zone.
            Date date = Date.from(OffsetDateTime.now(ZoneOffset.UTC).toInstant());
            String strDt = dateFormat.format(date);
            String jsonVersion = "";
            // On the first run since load, the incident window starts one minute back instead of
            // being left open.
            if (incidentsLastCheck == null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                calendar.add(Calendar.MINUTE, -1);
                incidentsLastCheck = calendar.getTime();
            }
            // The window runs from the previous run's end to now, and now becomes the next run's
            // start, so consecutive windows meet with no gap. Example: runs at 10:00:00.000 and
            // 10:01:02.500 give the second run a window from 10:00:00.000 to 10:01:02.500.
            Date fromDt = incidentsLastCheck;
            incidentsLastCheck = Calendar.getInstance().getTime();
            Date toDt = incidentsLastCheck;
            String tNow = dateFormat.format(toDt);
            String tBef = dateFormat.format(fromDt);
            // The minute numbers of now and of the window start name the current and previous
            // telemetry files.
            minuteValue = minFormat.format(date);
            String tBefMinute = minFormat.format(fromDt);
            HashMap<String, HashMap<String, ArrayList<String>>> miniCollectionCauses = new HashMap<String, HashMap<String, ArrayList<String>>>();

            // Per-run state is recreated here, so the incidents, workers and metadata of the
            // previous run are not reused.
            incidents = new ArrayList<HashMap<String, String>>();
            workers = new ArrayList<java.lang.Thread>();
            metadata = new HashMap<String, Object>();
            Set<String> osAlerts = new HashSet<>();
            // The millisecond stamp is shared by the collection directory and by the
            // telemetrycollectionid written to the JSON.
            String filePrefix = "telemetry_" + strDt;
            boolean miniCollectionDisabled = false;

            BlackoutHierarchy blackoutHierarchy = BlackoutHierarchy.getInstance();
            // Re-initialized each run so the blackout lookups below reflect current blackouts.
            blackoutHierarchy.inizitalizeBlackoutHierarchy();
            String blackoutLogLabel = "";
            String instanceLabel = "";
            String instanceBlackoutComment = "";
            HashMap<String, String> memoryHash = null;
            HashMap<String, String> cpuHash = null;
            HashMap<String, String> dbHash = null;

            IMCache imcache_instance = IMCache.getInstance();

            // All run output lives under the repository's suptools/ddu/user_root directory. The
            // path ends with a separator, so file names are appended directly.
            tfaUserRoot = RepositoryManager.getInstance().getDirectory() + File.separator + "suptools"
                          + File.separator + "ddu" + File.separator + "user_root" + File.separator;
            File dir = new File(tfaUserRoot);
            jsonFileName = tfaUserRoot + "telemetry_" + minuteValue + ".json";
            telemetryJsonFile = jsonFileName;
            // A gap in the sequence is only logged; a missing previous file changes nothing else.
            String prevJsonFileName = tfaUserRoot +  "telemetry_" + tBefMinute + ".json";
            TFACLogger.isalogger.info("Telemetry Current Time: "+ tNow + " One Minute Ago: "+ tBef);
            TFACLogger.isalogger.info("Start - Generating Telemetry telemetry_" + minuteValue + ".json to File: " + jsonFileName);
            try {
                File prevJsonFile = new File(prevJsonFileName);
                if ( !prevJsonFile.exists() ) TFACLogger.isalogger.info("TelemetryHandler, previous json telemetry_"
                                                                       + tBefMinute
                                                                       + ".json file is missing (not missing if this is the first json in sequence).");
            } catch (Exception e) {
                TFACLogger.isalogger.error("TelemetryHandler Exception while checking previous json. Message " + e.getMessage());
            }

            // Named by the same minute as the JSON, so an older zip for that minute is replaced
            // when a later run zips a collection.
            String zipFileName = tfaUserRoot + File.separator + "telemetry_" + minuteValue + ".zip";
            String miniCollectionRoot = tfaUserRoot;
            String recordStrDt = "";
            String hostname = "";
            String hostnameLong = "";
            String osType = "";
            String domainName = "";
            String osVersion = "";
            String osKernelRelease = "";
            String version = "1.6";
            String oracleAlias = "";
            String oracleHomes = "";
            Set<String> osSet = new HashSet<String>();
            java.util.HashMap<String, String> fileSystemList = new HashMap<String, String>();
            Set<String> backupAlertList = new HashSet<String>();
            int osAlertTriggered = 0;
            HashMap<String, String> databases = new HashMap<String,String>();

            // Expired blackouts are dropped before any lookup, so a lapsed blackout cannot mark
            // targets in this run.
            Blackout.removeExpired();
            // Reset before the first lookup so no blackout result leaks in from the previous run.
            doCollectionStatus = true;
            blackoutStatus = false;
            blackoutComment = "";

            // Only one directory level is created. If a parent directory is missing, mkdir fails
            // and the run ends without writing telemetry.
            if (!dir.exists()) {
                if (!dir.mkdir()) {
                    TFACLogger.isalogger
                            .error("TelemetryHandler directory "
                                   + tfaUserRoot
                                   + " is not accessible.");
                    TFACLogger.isalogger.error("TelemetryHandler execution cancelled.");
                    return "JsonFile to generate null";
                }
                else {
                    TFACLogger.isalogger.debug("TelemetryHandler directory " + tfaUserRoot + " created.");
                }
            }
            else {
                TFACLogger.isalogger.debug("TelemetryHandler directory " + tfaUserRoot + " available.");
            }

            HashMap<String, String> cmds = new HashMap<String, String>();
            List<String> tfaHostsInfo = new ArrayList<String>();
            tfaHostsInfo = TFAHost.getHostsInTFA();
            HashMap<String, String> tfaHostsInfoHash = new HashMap<String, String>();
            // Both commands run once per cycle. The crsctl output is kept in cmds and reused by
            // the CRS section.
            cmds.put("hostnamelong", HandlersUtil.getCommandLocation("hostname"));
            cmds.put("crsonline", crsHome + "/bin/crsctl check crs");
            cmds = HandlersUtil.execCmds(cmds);
            hostnameLong = cmds.get("hostnamelong");
            // The short hostname is the first label and the domain is everything after the first
            // dot; for a.b.c these are a and b.c. A name with no dot leaves the domain empty.
            hostname = hostnameLong.split("\\.")[0];
            if (hostnameLong.indexOf(".") != -1) {
                domainName = hostnameLong.substring(hostnameLong.indexOf(".") + 1);
            }
            // One collection directory per run and host, named with the millisecond stamp so runs
            // do not share it.
            String miniCollectionDirName = filePrefix + hostname;
            final String miniCollectionRoot_dirname = miniCollectionRoot + miniCollectionDirName;
            miniCollectionRoot_dir = new File(miniCollectionRoot_dirname);

            // A CRS virtual blackout stays on until all four handlers have registered in
            // dbUtlHandlerHash; once they have, it is switched off here.
            if (SrvmHelper.isCrsBlackout) {
                if ( Global.dbUtlHandlerHash.containsKey("crs_resource") &&
                     Global.dbUtlHandlerHash.containsKey("asm_instance") &&
                     Global.dbUtlHandlerHash.containsKey("db_instance") &&
                     Global.dbUtlHandlerHash.containsKey("asm_diskgroup") ) {
                    SrvmHelper.isCrsBlackout = false;
                    TFACLogger.isalogger.info("TelemetryHandler crsmon CRS virtual blackout released as handlers completed.");
                }
            }

            // The minicollection setting can switch collection off; the JSON is still produced.
            if ( ! Global.kvBool.get("minicollection") ) {
                miniCollectionDisabled = true;
                TFACLogger.isalogger.debug("TelemetryHandler MiniCollection is disabled.");
            }

            // mkdir returns false both when creation fails and when the directory already exists.
            // In either case collection is disabled for this run.
            if ( ! miniCollectionRoot_dir.mkdir() ) {
                TFACLogger.isalogger
                        .info("TelemetryHandler MiniCollection directory "
                              + miniCollectionRoot_dirname
                              + " is not accessible.");
                TFACLogger.isalogger
                        .info("TelemetryHandler MiniCollection disabled.");
                miniCollectionDisabled = true;
            }

            metadata.put("hostname", hostname);
            metadata.put("hostnamelong", hostnameLong);
            // Maps each TFA host to its name qualified with the local host's domain, or to itself
            // when there is no domain.
            ListIterator<String> li = tfaHostsInfo.listIterator();
            while (li.hasNext()) {
                String host = li.next();
                if ( domainName != null && domainName.length() > 0 ) {
                    tfaHostsInfoHash.put(host, host + "." + domainName);
                } else {
                    tfaHostsInfoHash.put(host, host);
                }
            }

            JsonBuilderFactory factory = Json.createBuilderFactory(null);
            JsonObjectBuilder json = factory.createObjectBuilder();
            JsonObjectBuilder records = null;
            ObjectBuilder.add(json, "hostname", hostnameLong);
            ObjectBuilder.add(json, "timestamp", customFormat.format(date));
            ObjectBuilder.add(json, "tfa_version", Properties.buildVersion);
            ObjectBuilder.add(json, "tfa_buildid", Properties.buildId);
            ObjectBuilder.add(json, "json_version", version);
            // A configured cluster name is preferred; otherwise cemutlo -n runs on every cycle.
            if ((clusterName != null) && (clusterName.length() > 0)) {
                ObjectBuilder.add(json, "clustername", clusterName);
            }
            else {
                HashMap<String, String> clusterCmds = new HashMap<String, String>();
                clusterCmds.put("clustername", crsHome + "/bin/cemutlo -n");
                ObjectBuilder.add(json, "clustername", HandlersUtil.execCmds(clusterCmds).get("clustername"));
            }
            ObjectBuilder.add(json, "timezone", TimeZoneUtil.getSessionTimeZone());

            long st = System.currentTimeMillis();

            // section "Node_Status"
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Starting section \"Node_Status\".");

            String nodeState = null;
            String pvtNodeState = null;
            String nodeTFaState = null;
            String cmdLabel = "nodestatus";
            // Each node entry gets status, blackout fields, anomaly and state-change descriptions.
            // Its availability is kept under index node and label NODE_STATE:<host>.
            JsonArrayBuilder nodes = factory.createArrayBuilder();
            HashMap<String, String> nodeCmds = new HashMap<String, String>();
            nodeCmds.put(cmdLabel, crsHome + "/bin/olsnodes -s");
            String recordType = "node";

            nodeState = HandlersUtil.execCmds(nodeCmds, true).get(cmdLabel);
            // With CRS down locally, the olsnodes output is not used. Every TFA collector record
            // becomes a node entry, and it is online exactly when its status is running, in any
            // case.
            if ( !crsup ) {
                TFACLogger.isalogger.info("CRS is down locally, reporting the node status by checking the TFAC status.");
                for (HashMap<String, String> fields : localCollectorList) {
                    final String HOSTNAME_KEY = "hostname";
                    final String STATUS_KEY = "status";
                    String recordHostname = fields.get(HOSTNAME_KEY);
                    String recordNodeStatus = fields.get(STATUS_KEY);
                    boolean nodeCheck = true; //Indicates Up or Down
                    JsonObjectBuilder nodeHash = factory.createObjectBuilder();

                    ObjectBuilder.add(nodeHash, "node", recordHostname);
                    if ( recordNodeStatus.equalsIgnoreCase("running") ) {
                        ObjectBuilder.add(nodeHash, "status", "ONLINE");
                        nodeCheck = ONLINE;
                    } else {
                        ObjectBuilder.add(nodeHash, "status", "OFFLINE");
                        nodeCheck = OFFLINE;
                    }

                    // The lookup sets the shared blackout fields read on the next two lines.
                    setBlackoutStatusFor("host", new String[][] {{"hostname", recordHostname}});
                    ObjectBuilder.add(nodeHash, "BLACKOUT", blackoutStatus);
                    ObjectBuilder.add(nodeHash, "BLACKOUT_COMMENT", blackoutComment);

                    // set anomalies descriptions
                    String nodeOnlineMsg = "Node : " + recordHostname + ", status is online";
                    String nodeOfflineMsg = "Node : " + recordHostname + ", status is offline";
                    JsonObjectBuilder anomalyDescr = factory.createObjectBuilder();
                    // An offline node always yields an anomaly. A state change is added only if
                    // the stored value for this node differs.
                    getAnomalyDesc(nodeCheck, "STATUS", nodeOfflineMsg, anomalyDescr);

                    // set stateChange descriptions
                    JsonObjectBuilder stateChangeDescr = factory.createObjectBuilder();
                    String stateChangeLabel = "NODE_STATE:" + recordHostname;
                    // Compared before saving below, so the change is measured against the previous
                    // run.
                    getStateChangeDesc(recordType, stateChangeLabel, nodeCheck, "STATUS", nodeOnlineMsg, nodeOfflineMsg, stateChangeDescr);

                    // save availability status
                    setAvailabilityStatus(recordType, stateChangeLabel, nodeCheck);

                    // finally add anomalies and statechange descriptions
                    ObjectBuilder.add(nodeHash, "ANOMALY_DESCRIPTION", anomalyDescr);
                    ObjectBuilder.add(nodeHash, "STATE_CHANGE_DESCRIPTION", stateChangeDescr);

                    // all set add the new node to the list of nodes.
                    nodes.add(nodeHash);
                }
            }
            else {
                // Each olsnodes -s line is split into a host name and a one-word status. For
                // example, node2   Inactive gives node2 and Inactive, because the lazy first group
                // stops at the whitespace before the last word.
                for (ArrayList<String> item : TFADbUtlHelper.getNGroups("(.+?)\\s+([\\w]+)\\s*", nodeState, 2)) {
                    String recordHostname = item.get(0);
                    String recordNodeStatus = item.get(1);
                    boolean nodeCheck = true; //Indicates Up or Down
                    JsonObjectBuilder nodeHash = factory.createObjectBuilder();
                    ObjectBuilder.add(nodeHash, "node", recordHostname);
                    final String ACTIVE = "Active";

                    // A node that olsnodes does not call Active is checked against TFA. The first
                    // collector record with the same hostname decides, and the node is online only
                    // if that record says running; with no matching record it stays offline.
                    if ( ! recordNodeStatus.equalsIgnoreCase(ACTIVE) ) {
                        TFACLogger.isalogger.info("Node " + recordHostname + " is down apparently. Confirm by checking the TFAC status");
                        boolean found = false;
                        nodeCheck = false;
                        for (HashMap<String, String> fields : localCollectorList) {
                            final String HOSTNAME_KEY = "hostname";
                            final String STATUS_KEY = "status";
                            String tfaHostname = fields.get(HOSTNAME_KEY);
                            String status = fields.get(STATUS_KEY);

                            if ( tfaHostname.equals(recordHostname) ) {
                                if (status.equalsIgnoreCase("running")) {
                                    found = true;
                                    nodeCheck = true;
                                }
                                break;
                            }
                        }
                        if (found) {
                            ObjectBuilder.add(nodeHash, "status", "ONLINE");
                        } else {
                            ObjectBuilder.add(nodeHash, "status", "OFFLINE");
                        }
                    }
                    else {
                        // Active nodes are online without consulting TFA.
                        ObjectBuilder.add(nodeHash, "status", "ONLINE");
                        nodeCheck = true;
                    }

                    setBlackoutStatusFor("host", new String[][] {{"hostname", recordHostname}});
                    ObjectBuilder.add(nodeHash, "BLACKOUT", blackoutStatus);
                    ObjectBuilder.add(nodeHash, "BLACKOUT_COMMENT", blackoutComment);

                    // set anomalies descriptions
                    String nodeOnlineMsg = "Node : " + recordHostname + ", status is online";
                    String nodeOfflineMsg = "Node : " + recordHostname + ", status is offline";
                    JsonObjectBuilder anomalyDescr = factory.createObjectBuilder();
                    getAnomalyDesc(nodeCheck, "STATUS", nodeOfflineMsg, anomalyDescr);

                    // set stateChange descriptions
                    JsonObjectBuilder stateChangeDescr = factory.createObjectBuilder();
                    String stateChangeLabel = "NODE_STATE:" + recordHostname;
                    getStateChangeDesc(recordType, stateChangeLabel, nodeCheck, "STATUS", nodeOnlineMsg, nodeOfflineMsg, stateChangeDescr);

                    // save availability status
                    setAvailabilityStatus(recordType, stateChangeLabel, nodeCheck);

                    // finally add anomalies and statechange descriptions
                    ObjectBuilder.add(nodeHash, "ANOMALY_DESCRIPTION", anomalyDescr);
                    ObjectBuilder.add(nodeHash, "STATE_CHANGE_DESCRIPTION", stateChangeDescr);

                    // all set add the new node to the list of nodes.
                    nodes.add(nodeHash);
                }
            }
            ObjectBuilder.add(json, "Node_Status", nodes);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Completed section \"Node_Status\". Accumulated elapsed time : "
                                      + Utilities.elapsedTime(startTime) + " seconds.");
            // Each timing value reads section seconds->total seconds, and all of them are logged
            // together at the end.
            tTimes.put("Node_Status", String.valueOf(Utilities.elapsedTime(st)) + "->"
                                       + String.valueOf(Utilities.elapsedTime(startTime)));

            // end of section "Node_Status"
            long st_crs = System.currentTimeMillis();

            // section "CRS"
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Starting section \"CRS\".");

            JsonObjectBuilder crs = factory.createObjectBuilder();

            recordType = "crs";

            // Only grid setups have a CRS entry; elsewhere CRS is written as an empty object.
            if (grid) {
                String crsOnline = "";
                boolean crsOnlineStatus = true;

                // This lookup sets the blackout fields written to the CRS entry. The incident
                // query below runs its own lookup for each incident and overwrites them.
                setBlackoutStatusFor("crs", new String[][] {{"hostname", hostname}});

                crsOnline = cmds.get("crsonline");
                // The crsctl output is one string; the array only feeds the match loop below.
                String[] lines = {crsOnline};
                crsOnlineStatus = false;

                // CRS is online only when the output holds the four message codes in this order,
                // one a line as crsctl prints them.
                final String STR_ONLINE = "CRS-4638.*CRS-4537.*CRS-4529.*CRS-4533.*";
                // DOTALL lets .* cross line breaks, so the codes may sit on separate lines of the
                // output.
                final Pattern p_Online = Pattern.compile(STR_ONLINE, Pattern.DOTALL);
                Matcher m = null;
                for (String line : lines) {
                    m = p_Online.matcher(line);
                    if (m.find()) {
                        crsOnlineStatus = true;
                    }
                }

                if ( crsOnlineStatus ) {
                    ObjectBuilder.add(crs, "STATUS", "ONLINE");
                } else {
                    ObjectBuilder.add(crs, "STATUS", "OFFLINE");
                }

                ObjectBuilder.add(crs, "BLACKOUT", blackoutStatus);
                ObjectBuilder.add(crs, "BLACKOUT_COMMENT", blackoutComment);
                ObjectBuilder.add(crs, "TIMEZONE", crsTimeZone);

                // Only CRS events from this run's window collect in incidents for the check
                // further down.
                incidents.clear();
                JsonArrayBuilder incidentsList = factory.createArrayBuilder();

                // crsSet tells getIncidents whether CRS data is current; it is used only when
                // dropping CHA events for unknown databases. The databases map is still empty at
                // this point in the run.
                ObjectBuilder.add(crs, "INCIDENTS",
                                  getIncidents(new String[][] {{"data_type", "event"}, {"hostname", hostname}, {"component", "CRS"},
                                                               {"from", tBef}, {"to", tNow}, {"name", ""}, {"content", ""}, {"source", ""},
                                                               {"instance", ""}, {"timestamp", ""}, {"source_path", ""}, {"alertlevel", ""},
                                                               {"collectionid", ""}, {"tracefile", ""}},
                                               incidentsList, factory, "CRS", false, crsup && crsup_patch, databases));

                final String CRS_SERVICE = "CRS_AVAILABILITY";

                // Collection for CRS availability needs collection enabled, no blackout
                // suppression and CRS offline. In any other case the outage timer is dropped
                // below.
                if ( ! miniCollectionDisabled && doCollectionStatus && ! crsOnlineStatus )  {
                    TFACLogger.isalogger.debug("Possible Mini Collection Required for CRS Availability Issue: ");
                    long now = System.currentTimeMillis();

                    // First offline sighting: the outage timer starts.
                    if ( ! resourcePrevState.containsKey(CRS_SERVICE) ) {
                        resourcePrevState.put(CRS_SERVICE, now);
                    }

                    // collect only once CRS has been offline for the configured time; -1 marks an already collected outage
                    if ( (long) resourcePrevState.get(CRS_SERVICE) != -1 &&
                         now - (long) resourcePrevState.get(CRS_SERVICE) >= Global.getCrsTimeThreshold() * 60 * 1000 ) {
                        // Example with a 5-minute threshold: offline first seen at 10:00:00 stores
                        // that time. A run at 10:05:00 sees 300000 ms >= 5*60*1000 and collects,
                        // and the -1 marker then blocks further CRS collections until the timer
                        // entry is removed.
                        TFACLogger.isalogger.info("Adding Mini Collection for CRS Availability Issue: ");

                        addMiniCollectionCause(miniCollectionCauses, "CRS", "STATUS", "CRS=OFFLINE, Threshold : " + CRS_SERVICE);

                        // Availability collections pass a null incident list; incident-driven
                        // collections pass the incidents list instead.
                        TFAMiniCollector tc = new TFAMiniCollector(null, miniCollectionRoot_dirname, "CRS", osAlerts);
                        if (collectionDate == null) {
                            collectionDate = Calendar.getInstance().getTime();
                        }

                        // setDefaultUncaughtExceptionHandler is the static Thread method, so it
                        // installs the logging handler for every thread in the JVM, not only this
                        // collector.
                        TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                        tc.start();
                        workers.add(tc);
                        miniCollectionStarted = true;

                        // reset the  time for the below status.
                        resourcePrevState.put(CRS_SERVICE, (long)-1);
                    }
                    else {
                        TFACLogger.isalogger.debug("Mini COllection for CRS not done due to no change in status: ");
                    }
                }
                else if ( resourcePrevState.containsKey(CRS_SERVICE) ) {
                    resourcePrevState.remove(CRS_SERVICE);
                }

                // set anomalies descriptions
                String nodeOnlineMsg = "CRS on Node : " + hostname + ", status is online";
                String nodeOfflineMsg = "CRS on Node : " + hostname + ", status is offline";
                JsonObjectBuilder anomalyDescr = factory.createObjectBuilder();
                getAnomalyDesc(crsOnlineStatus, "STATUS", nodeOfflineMsg, anomalyDescr);

                // set stateChange descriptions
                String stateChangeLabel = "CRS";
                JsonObjectBuilder stateChangeDescr = factory.createObjectBuilder();
                // Order matters: the change is judged against the previous run's CRS value, which
                // is replaced on the next statement.
                getStateChangeDesc(recordType, stateChangeLabel, crsOnlineStatus, "STATUS", nodeOnlineMsg, nodeOfflineMsg, stateChangeDescr);

                // save availability status
                setAvailabilityStatus(recordType, stateChangeLabel, crsOnlineStatus);
                TFACLogger.isalogger.debug("Availability Status for " + stateChangeLabel + ": " + crsOnlineStatus);

                // minicollection
                if ( ! miniCollectionDisabled && incidents.size() > 0 && crsOnlineStatus ) {
                    TFACLogger.isalogger.info("Adding Mini Collection for CRS Incidents: ");
                    addMiniCollectionCause(miniCollectionCauses, "INCIDENTS", "INCIDENTS", "CRS");
                    TFAMiniCollector tc = new TFAMiniCollector(incidents, miniCollectionRoot_dirname, "CRSERRORS", osAlerts);
                    if (collectionDate == null) {
                        collectionDate = Calendar.getInstance().getTime();
                    }

                    TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                    tc.start();
                    workers.add(tc);
                    addEventsToMetadata(incidents);
                    incidents.clear();
                    miniCollectionStarted = true;
                }

                // finally add anomalies and statechange descriptions
                ObjectBuilder.add(crs, "ANOMALY_DESCRIPTION", anomalyDescr);
                ObjectBuilder.add(crs, "STATE_CHANGE_DESCRIPTION", stateChangeDescr);
            }

            ObjectBuilder.add(json, "CRS", crs);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Completed section \"CRS\". Accumulated elapsed time : "
                                      + Utilities.elapsedTime(startTime) + " seconds.");
            tTimes.put("CRS", String.valueOf(Utilities.elapsedTime(st_crs)) + "->"
                               + String.valueOf(Utilities.elapsedTime(startTime)));

            // end of section "CRS"
            long st_asm = System.currentTimeMillis();

            // section "ASM"
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Starting section \"ASM\".");
            JsonArrayBuilder asms = factory.createArrayBuilder();

            JsonObjectBuilder instances = factory.createObjectBuilder();

            instanceLabel = "";
            recordType = "asm";

            // ASM needs current CRS data; without it the ASM array is empty. One blackout lookup
            // for the host's ASM supplies the instance fields, which are written before the
            // diskgroup loop changes the shared blackout fields.
            if ( crsup && crsup_patch ) {
                setBlackoutStatusFor("asm", new String[][] {{"hostname", hostname}});
                for (HashMap<String, String> localHash : localAsmList) {
                    // Only the record for this host is used. Records for other hosts are skipped,
                    // and the loop stops after the first local one.
                    if ( localHash.get("last_server") == null ) {
                        TFACLogger.isalogger.error("TelemetryHandler null last_server, skipping localAsmList. EntrySet=" + localHash.entrySet());
                        continue;
                    }

                    String asmHostname = localHash.get("last_server");

                    if ( !asmHostname.equals(hostname) ) {
                        continue;
                    }
                    String asmInstance = localHash.get("oracle_sid");
                    instanceLabel = asmInstance;
                    String statusTarget = localHash.get("target");
                    boolean asmStatusBool;
                    // Only the exact target OFFLINE counts as down; any other target value is
                    // treated as online.
                    asmStatusBool = !statusTarget.equals("OFFLINE");
                    ObjectBuilder.add(instances, "INSTANCE", asmInstance);
                    ObjectBuilder.add(instances, "STATUS", localHash.get("target"));
                    ObjectBuilder.add(instances, "STATE_DETAILS", localHash.get("state_details"));
                    ObjectBuilder.add(instances, "INTERNAL_STATE", localHash.get("internal_state"));
                    ObjectBuilder.add(instances, "BLACKOUT", blackoutStatus);
                    ObjectBuilder.add(instances, "BLACKOUT_COMMENT", blackoutComment);
                    ObjectBuilder.add(instances, "TIMEZONE", crsTimeZone);
                    // The owner is taken from an ACL shaped like owner:grid:rwx,..., which would
                    // give grid. An ACL that does not match stays as the raw string, and an
                    // exception, such as one from a null ACL, gives error.
                    String owner = localHash.get("acl");
                    final Pattern p_db_ACL = Pattern.compile("owner:(\\w+):.*");
                    try {
                        Matcher m = p_db_ACL.matcher(owner);
                        if ( m.find() ) {
                            owner = m.group(1);
                        }
                    } catch (Exception e) {
                        owner = "error";
                    }

                    // There can be only one asm instance on a host.
                    instanceBlackoutComment = blackoutComment;

                    // An offline ASM instance is collected on its first sighting or when it was
                    // last seen online. While it stays offline, the stored false prevents another
                    // collection.
                    if ( doCollectionStatus && ! asmStatusBool )  {
                        TFACLogger.isalogger.debug("Possible Mini Collection Required for ASM Availability Issue: ");

                        if ( ! miniCollectionDisabled &&
                             ( ! availabilityStatusContains(recordType, "ASM") ||
                               getAvailabilityStatus(recordType, "ASM") ) ) {
                            TFACLogger.isalogger.info("Adding Mini Collection for ASM Availability Issue: ");
                            addMiniCollectionCause(miniCollectionCauses, "ASM", "STATUS", "ASM=OFFLINE, Threshold : ASM_AVAILABILITY");
                            TFAMiniCollector tc = new TFAMiniCollector(null, miniCollectionRoot_dirname, "ASM", osAlerts);
                            if (collectionDate == null) {
                                collectionDate = Calendar.getInstance().getTime();
                            }
                            TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                            tc.start();
                            workers.add(tc);
                            miniCollectionStarted = true;
                        }
                    }

                    // set anomalies descriptions
                    String nodeOnlineMsg = "ASM on Node : " + hostname + ", status is online";
                    String nodeOfflineMsg = "ASM on Node : " + hostname + ", status is offline";
                    JsonObjectBuilder anomalyDescr = factory.createObjectBuilder();
                    getAnomalyDesc(asmStatusBool, "STATUS", nodeOfflineMsg, anomalyDescr);

                    // set stateChange descriptions
                    String key = "ASM";
                    JsonObjectBuilder stateChangeDescr = factory.createObjectBuilder();
                    getStateChangeDesc(recordType, key, asmStatusBool, "STATUS", nodeOnlineMsg, nodeOfflineMsg, stateChangeDescr);
                    setAvailabilityStatus(recordType, key, asmStatusBool);
                    TFACLogger.isalogger.debug("Availability Status for " + key + ": " + getAvailabilityStatus(recordType,key).toString());

                    JsonArrayBuilder dgs = factory.createArrayBuilder();

                    // The whole diskgroup list, including other hosts' records, is what the
                    // DISKGROUP_USED collector receives.
                    List<HashMap<String, String>> dgList = localAsmDgList;

                    HashMap<String, String> dgMap = new HashMap<String, String>();

                    // Set when any local diskgroup newly crosses the usage threshold; one combined
                    // collector then runs after the loop.
                    boolean doDgUtlCollection = false;
                    // Each local diskgroup is reported once, even if several records share its
                    // name, because dgMap skips repeats.
                    for (HashMap<String, String> localDGHash : localAsmDgList) {
                        if ( localDGHash.get("hostname") == null ) {
                            TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localAsmDgList. EntrySet=" + localDGHash.entrySet());
                            continue;
                        }

                        String dgHost = localDGHash.get("hostname");

                        if ( !dgHost.equals(hostname) ) {
                            continue;
                        }
                        String dgLabel = localDGHash.get("name");
                        double pctUsed = -1.0;
                        // This overwrites the shared blackout fields, so the diskgroup fields
                        // below reflect the diskgroup's own blackout.
                        setBlackoutStatusFor("asmdg", localDGHash);
                        try {
                            // A missing or unparsable pct_used becomes -1, which stays below every
                            // percentage check.
                            pctUsed = Double.parseDouble(localDGHash.get("pct_used"));
                        }
                        catch (Exception e) {
                            pctUsed = -1.0;
                        }

                        String unique_dgLabel = dgLabel;
                        if ( !dgMap.containsKey(unique_dgLabel) ) {
                            dgMap.put(unique_dgLabel, "inc");

                            String diskgroupStatus = "OFFLINE";
                            String crsState = "OFFLINE";

                            // A diskgroup is ONLINE only when crsstate starts with online,
                            // ignoring case. A missing crsstate or any other text means OFFLINE.
                            if ( localDGHash.containsKey("crsstate") ) {
                                crsState = localDGHash.get("crsstate");
                                final String STATE_ONLINE = "^online";
                                final Pattern p = Pattern.compile(STATE_ONLINE, Pattern.CASE_INSENSITIVE);
                                Matcher m = p.matcher(crsState);
                                if ( m.find() ) {
                                    diskgroupStatus = "ONLINE";
                                }
                            }

                            JsonObjectBuilder dgState = factory.createObjectBuilder();

                            ObjectBuilder.add(dgState, "NAME", dgLabel);
                            ObjectBuilder.add(dgState, "STATUS", diskgroupStatus);
                            ObjectBuilder.add(dgState, "INTERNAL_STATE", localDGHash.get("internal_state"));
                            ObjectBuilder.add(dgState, "USED_PERCENT", pctUsed);
                            ObjectBuilder.add(dgState, "BLACKOUT", blackoutStatus);
                            ObjectBuilder.add(dgState, "BLACKOUT_COMMENT", blackoutComment);

                            // Availability labels combine the ASM SID and the diskgroup name, so
                            // each pair is tracked separately.
                            String statusLabel = "DGUSED:" + asmInstance + "_" + dgLabel;

                            // set anomalies descriptions
                            JsonObjectBuilder dgStateChangeDescr = factory.createObjectBuilder();
                            JsonObjectBuilder dgAnomalyDescr = factory.createObjectBuilder();

                            final String p_dg_prefix = "dg_";
                            // The type comes from the second dot-separated part of the name:
                            // ora.DATAC1.dg gives datac1 and so type data, ora.RECOC1.dg gives
                            // reco, and anything else gives sparse. The name must contain at least
                            // one dot.
                            String shortDg = dgLabel.split("\\.")[1]
                                    .toLowerCase();
                            String dgType = "sparse";
                            if ( shortDg.startsWith("data") ) {
                                dgType = "data";
                            }
                            else if ( shortDg.startsWith("reco") ) {
                                dgType = "reco";
                            }

                            // usage warnings for each configured percentage of this diskgroup type
                            for (Double value : Global.getDbcsPercentWarningsFor(p_dg_prefix + dgType)) {
                                String pctLabel = "DGUSED:" + asmInstance + "_" + dgLabel + "_PERCENT" + value;
                                // True means below this percentage; reaching it exactly counts as
                                // crossing.
                                boolean dgPctCheck = !(pctUsed >= value);
                                String dgOriginalMsg = "ASM diskgroup : " + dgLabel + " usage less than " + value + "%";
                                String dgMsg;

                                // Example with warnings 80 and 90 and 85 percent used. For 80 the
                                // check is false and the message says greater than 80.0%, so an
                                // anomaly is added. For 90 the check is true and the message is
                                // empty, so nothing is added.
                                if ( pctUsed == value ) {
                                    dgMsg = "ASM diskgroup : " + dgLabel + " usage equals to " + value + "%";
                                }
                                else if ( pctUsed > value ) {
                                    dgMsg = "ASM diskgroup : " + dgLabel + " usage greater than " + value + "%";
                                }
                                else {
                                    dgMsg = "";
                                }

                                getAnomalyDesc(dgPctCheck, "USED_PERCENT", dgMsg, dgAnomalyDescr);
                                // Each percentage has its own label, so a diskgroup can cross 80
                                // and 90 on different runs and report each crossing once.
                                getStateChangeDesc(recordType, pctLabel, dgPctCheck, "USED_PERCENT", dgOriginalMsg, dgMsg, dgStateChangeDescr);
                                setAvailabilityStatus(recordType, pctLabel, dgPctCheck);
                            }

                            // DGUSED = DG usage threshold.
                            if ( pctUsed >= Global.getDgUsedPctThreshold() ) {
                                statusLabel = "DGUSED:" + asmInstance + "_" + dgLabel;

                                if ( doCollectionStatus &&
                                     !miniCollectionDisabled ) {

                                    if ( availabilityStatusContains(recordType, statusLabel) &&
                                         getAvailabilityStatus(recordType, statusLabel) ) {
                                        doDgUtlCollection = true;
                                        String category = "DG USED_PERCENT";

                                        addMiniCollectionCause(miniCollectionCauses, "ASM",
                                                               category, dgLabel.toUpperCase() + "="
                                                                         + pctUsed + " Threshold : DG_USED_PERCENT >= "
                                                                         + Global.getDgUsedPctThreshold());
                                    }
                                }

                                // Storing OFFLINE while usage is at or above the threshold stops
                                // repeat collections until usage drops and this label becomes true
                                // again.
                                setAvailabilityStatus(recordType, statusLabel, OFFLINE);
                            }
                            else {
                                setAvailabilityStatus(recordType, statusLabel, ONLINE);
                            }

                            // DG availability information.
                            statusLabel = "DG:" + asmInstance + "_" + dgLabel;

                            // set anomalies descriptions
                            String dgOnlineMsg = "ASM diskgroup : " + dgLabel + ", status is online";
                            String dgOfflineMsg = "ASM diskgroup : " + dgLabel + ", status is offline";
                            // Mirrors diskgroupStatus: anything other than OFFLINE is online.
                            boolean dgCheck = (!diskgroupStatus.equalsIgnoreCase("OFFLINE") ? ONLINE : OFFLINE);
                            getStateChangeDesc(recordType, statusLabel, dgCheck, "STATUS", dgOnlineMsg, dgOfflineMsg, dgStateChangeDescr);
                            getAnomalyDesc(dgCheck, "STATUS", dgOfflineMsg, dgAnomalyDescr);

                            // Evaluate the mini-collection only in case diskgroup is offline.
                            if ( diskgroupStatus.equalsIgnoreCase("OFFLINE") ) {
                                if ( doCollectionStatus &&
                                     !miniCollectionDisabled ) {

                                    // Offline diskgroups are collected only on the transition from
                                    // a stored online value. First sightings and repeated offline
                                    // runs are not collected.
                                    if ( availabilityStatusContains(recordType, statusLabel) &&
                                         getAvailabilityStatus(recordType, statusLabel) ) {
                                        TFACLogger.isalogger.info("Adding Mini Collection for DISKGROUP Availability Issue: " + dgLabel);

                                        String category = "DG STATUS";

                                        addMiniCollectionCause(miniCollectionCauses, "ASM",
                                                               category, dgLabel.toUpperCase() + "=OFFLINE");

                                        TFAMiniCollector tc = new TFAMiniCollector(null, miniCollectionRoot_dirname, "DISKGROUP", osAlerts);
                                        if (collectionDate == null) {
                                            collectionDate = Calendar.getInstance().getTime();
                                        }
                                        tc.start();
                                        workers.add(tc);
                                        miniCollectionStarted = true;
                                    }
                                }

                                setAvailabilityStatus(recordType, statusLabel, OFFLINE);
                            }
                            else {
                                setAvailabilityStatus(recordType, statusLabel, ONLINE);
                            }

                            // finally add anomalies and statechange descriptions
                            ObjectBuilder.add(dgState, "ANOMALY_DESCRIPTION", dgAnomalyDescr);
                            ObjectBuilder.add(dgState, "STATE_CHANGE_DESCRIPTION", dgStateChangeDescr);

                            // all set add the new diskgroup to the list of diskgroups.
                            dgs.add(dgState);
                        }
                    }
                    // One collector covers every diskgroup that crossed the threshold. It gets the
                    // owner and SID of the ASM instance found above.
                    if ( ! miniCollectionDisabled && doDgUtlCollection ) {
                        TFACLogger.isalogger.info("Adding Mini Collection for DISKGROUP USED_PCT issue");
                        TFAMiniCollector tc = new TFAMiniCollector(null, miniCollectionRoot_dirname, "DISKGROUP_USED", osAlerts);
                        if (collectionDate == null) {
                            collectionDate = Calendar.getInstance().getTime();
                        }
                        tc.setDbOwner(owner);
                        tc.setOracleSid(asmInstance);
                        tc.setDiskgroupsList(dgList);
                        tc.start();
                        workers.add(tc);
                        miniCollectionStarted = true;
                    }

                    ObjectBuilder.add(instances, "DISKGROUPS", dgs);
                    // ASM incidents are filtered by this ASM SID as the instance.
                    incidents.clear();
                    JsonArrayBuilder incidentsList = factory.createArrayBuilder();

                    ObjectBuilder.add(instances, "INCIDENTS",
                                      getIncidents(new String[][] {{"data_type", "event"}, {"hostname", hostname}, {"component", "ASM"},
                                                                   {"instance", asmInstance}, {"from", tBef}, {"to", tNow}, {"name", ""},
                                                                   {"content", ""}, {"source", ""}, {"timestamp", ""}, {"alertlevel", ""},
                                                                   {"collectionid", ""}, {"source_path", ""}, {"tracefile", ""}},
                                                   incidentsList, factory, "ASM", false, crsup && crsup_patch, databases));

                    // Unlike CRS, ASM incident collections do not depend on the instance being
                    // online.
                    if ( ! miniCollectionDisabled && incidents.size() > 0 ) {
                        TFACLogger.isalogger.info("Adding Mini Collection for ASM Incidents: ");
                        addMiniCollectionCause(miniCollectionCauses, "INCIDENTS", "INCIDENTS", "ASM");
                        TFAMiniCollector tc = new TFAMiniCollector(incidents, miniCollectionRoot_dirname, "ERRORS", osAlerts);
                        if (collectionDate == null) {
                            collectionDate = Calendar.getInstance().getTime();
                        }
                        TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                        tc.start();
                        workers.add(tc);
                        addEventsToMetadata(incidents);
                        incidents.clear();
                        miniCollectionStarted = true;
                    }

                    // finally add anomalies and statechange descriptions
                    ObjectBuilder.add(instances, "ANOMALY_DESCRIPTION", anomalyDescr);
                    ObjectBuilder.add(instances, "STATE_CHANGE_DESCRIPTION", stateChangeDescr);

                    // there is only one instance, but the following does not have negative impact.
                    asms.add(instances);
                    // Only one local ASM instance is reported; the break ends the outer loop after
                    // it.
                    break;
                }
            }

            ObjectBuilder.add(json, "ASM", asms);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Completed section \"ASM\". Accumulated elapsed time : "
                                      + Utilities.elapsedTime(startTime) + " seconds.");
            tTimes.put("ASM", String.valueOf(Utilities.elapsedTime(st_asm)) + "->"
                               + String.valueOf(Utilities.elapsedTime(startTime)));
            // end of section "ASM"

            long st_lsnr = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Starting section \"LISTENER\".");

            JsonArrayBuilder listeners = factory.createArrayBuilder();
            JsonObjectBuilder listener = factory.createObjectBuilder();

            recordType = "listener";
            instanceLabel = "";
            boolean listenerTriggered = false;

            // Short names of local listeners that went offline this run; a single LISTENER
            // collector receives them all.
            Set<String> listenerOfflineList = new HashSet<String>();
            // Short names of local plain and SCAN listeners, passed later to any SERVICE
            // collector.
            Set<String> localListeners = new HashSet<String>();

            // Listeners need current CRS data on grid setups; without grid infrastructure they are
            // always processed.
            if ( (crsup && crsup_patch) || ! grid ) {

                // The four listener lists are combined only to find distinct names. The per-node
                // entries come from the list of each listener's own type.
                List<HashMap<String, String>> allLsnrList = new ArrayList<HashMap<String, String>>();
                allLsnrList.addAll(localLsnrList);
                allLsnrList.addAll(localAsmLsnrList);
                allLsnrList.addAll(localScanLsnrList);
                allLsnrList.addAll(localLeafLsnrList);

                HashMap<String, String> lsnrHash = new HashMap<String, String>();

                for (HashMap<String, String> localHash : allLsnrList) {
                    listener = factory.createObjectBuilder();
                    String recordLsnr = localHash.get("name");
                    String recordLsnrType = localHash.get("type");

                    if (recordLsnr == null || recordLsnrType == null) continue;

                    // A name seen before is skipped, so each listener name produces one entry even
                    // when it appears on several nodes.
                    if (lsnrHash.containsKey(recordLsnr) ) {
                        continue;
                    } else {
                        lsnrHash.put(recordLsnr, "inc");
                    }

                    blackoutStatus = false; // for db_instances.

                    ObjectBuilder.add(listener, "NAME", localHash.get("name"));
                    JsonArrayBuilder status = factory.createArrayBuilder();

                    JsonObjectBuilder statusObj = factory.createObjectBuilder();

                    List<HashMap<String, String>> lsnrList = null;

                    if (recordLsnrType.equals("ora.listener.type")) {
                        lsnrList = localLsnrList;
                    }
                    else if (recordLsnrType.equals("ora.asm_listener.type")) {
                        lsnrList = localAsmLsnrList;
                    }
                    else if (recordLsnrType.equals("ora.scan_listener.type")) {
                        lsnrList = localScanLsnrList;
                    }
                    else if (recordLsnrType.equals("ora.leaf_listener.type")) {
                        lsnrList = localLeafLsnrList;
                    }

                    // Every record of the listener's type with the same name adds one node status,
                    // covering all nodes where the listener runs.
                    for (HashMap<String, String> fields : lsnrList) {
                        if (!fields.get("name").equals(recordLsnr)) {
                            continue;
                        }
                        if ( fields.get("hostname").equals(Global.myhostname) &&
                             (recordLsnrType.equals("ora.listener.type") || recordLsnrType.equals("ora.scan_listener.type")) ) {
                            // The name is split on dots, so ora.LISTENER.lsnr gives LISTENER.
                            localListeners.add(recordLsnr.split("\\.")[1]);
                        }

                        setBlackoutStatusFor("listener", fields);

                        String recordLsnrState = fields.get("state");

                        // States are normalized: text starting with online becomes ONLINE and text
                        // starting with offline becomes OFFLINE. Anything else, such as
                        // INTERMEDIATE, is kept as is and counts as online below.
                        final String STR_ONLINE1 = "^online";
                        final Pattern p_state1 = Pattern.compile(STR_ONLINE1, Pattern.CASE_INSENSITIVE);
                        Matcher m = p_state1.matcher(recordLsnrState);

                        if ( m.find() ) {
                            recordLsnrState = "ONLINE";
                        } else {
                            final String STR_OFFLINE = "^offline";
                            final Pattern p_offline = Pattern.compile(STR_OFFLINE, Pattern.CASE_INSENSITIVE);
                            m = p_offline.matcher(recordLsnrState);
                            if ( m.find() ) {
                                recordLsnrState = "OFFLINE";
                            }
                        }

                        ObjectBuilder.add(statusObj, "NODE", fields.get("hostname"));
                        ObjectBuilder.add(statusObj, "STATUS", recordLsnrState);
                        ObjectBuilder.add(statusObj, "BLACKOUT", blackoutStatus);
                        ObjectBuilder.add(statusObj, "BLACKOUT_COMMENT", blackoutComment);

                        boolean instanceStatusBool = !recordLsnrState.equalsIgnoreCase("OFFLINE");

                        // The label ties the listener to a node, so the same listener on two nodes
                        // has two availability entries.
                        instanceLabel = "Listener:" + recordLsnr + "Node:" + fields.get("hostname");

                        // set anomalies descriptions
                        String nodeOnlineMsg = "Listener : " + recordLsnr + ", status is online";
                        String nodeOfflineMsg = "Listener : " + recordLsnr + ", status is offline";

                        JsonObjectBuilder anomalyDescr = factory.createObjectBuilder();
                        getAnomalyDesc(instanceStatusBool, "STATUS", nodeOfflineMsg, anomalyDescr);

                        // set stateChange descriptions
                        JsonObjectBuilder stateChangeDescr = factory.createObjectBuilder();
                        getStateChangeDesc(recordType, instanceLabel, instanceStatusBool, "STATUS", nodeOnlineMsg, nodeOfflineMsg, stateChangeDescr);

                        // Listener collection is limited to the local host and needs a stored
                        // online value, so a listener already offline at first sight is not
                        // collected.
                        if ( recordLsnrState.equalsIgnoreCase("OFFLINE") ) {
                            if ( ! miniCollectionDisabled &&
                                 doCollectionStatus &&
                                 fields.get("hostname").equals(Global.myhostname) ) {

                                if ( availabilityStatusContains(recordType, instanceLabel) &&
                                       getAvailabilityStatus(recordType, instanceLabel) ) {
                                    // Short name, derived as for localListeners, used for the
                                    // cause text and the collector.
                                    String lsnrName = recordLsnr.split("\\.")[1];
                                    if ( ! listenerOfflineList.contains(lsnrName) ) listenerOfflineList.add(lsnrName);
                                }
                            }

                            setAvailabilityStatus(recordType, instanceLabel, OFFLINE);
                        } else {
                            setAvailabilityStatus(recordType, instanceLabel, ONLINE);
                        }

                        // finally add anomalies and statechange descriptions
                        ObjectBuilder.add(statusObj, "ANOMALY_DESCRIPTION", anomalyDescr);
                        ObjectBuilder.add(statusObj, "STATE_CHANGE_DESCRIPTION", stateChangeDescr);

                        status.add(statusObj);
                    }
                    ObjectBuilder.add(listener, "STATUS", status);
                    listeners.add(listener);
                }
            }

            ObjectBuilder.add(json, "LSNR", listeners);

            // One cause is added per listener, upper-cased, but a single collector is started for
            // the whole set.
            if ( ( (crsup && crsup_patch) || ! grid ) && !miniCollectionDisabled && listenerOfflineList.size() > 0 ) {
                TFACLogger.isalogger.info("Adding Mini Collection for Listeners " + listenerOfflineList.toString());
                String category = "STATUS";
                for (String lsnr : listenerOfflineList) {
                    addMiniCollectionCause(miniCollectionCauses, "LSNR", category, lsnr.toUpperCase() + "=OFFLINE, Threshold : " + "LSNR_AVAILABILITY");
                }
                TFAMiniCollector tc = new TFAMiniCollector(null, miniCollectionRoot_dirname, "LISTENER", osAlerts);

                tc.setListeners(listenerOfflineList);
                if (collectionDate == null) {
                    collectionDate = Calendar.getInstance().getTime();
                }

                TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                tc.start();
                workers.add(tc);
                miniCollectionStarted = true;
            }

            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Completed section \"LISTENER\". Accumulated elapsed time : "
                                      + Utilities.elapsedTime(startTime) + " seconds.");
            tTimes.put("LISTENER", String.valueOf(Utilities.elapsedTime(st_lsnr)) + "->"
                                    + String.valueOf(Utilities.elapsedTime(startTime)));
            //end of section "LISTENER"

            HashMap<String, String> srvcRoleByDb = new HashMap<String, String>();

            long st_db = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Starting section \"DATABASE\".");
            JsonArrayBuilder databaseList = factory.createArrayBuilder();
            recordType = "database";

            // Database data needs current CRS data on grid setups; elsewhere it is always
            // processed.
            if ( (crsup && crsup_patch) || ! grid ) {

                // Groups this host's tablespace records by db_name.
                HashMap<String, List<HashMap<String, String>>> tbmap = new HashMap<String, List<HashMap<String, String>>>();
                for ( HashMap<String, String> localHash : localTbsList ) {
                    if ( localHash.get("hostname") == null ) {
                        TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localTbsList. EntrySet=" + localHash.entrySet());
                        continue;
                    }

                    String hostnameDb = localHash.get("hostname");

                    if ( ! hostnameDb.equals(hostname) ) {
                        continue;
                    } else {
                        String dbname = localHash.get("db_name");
                        if ( tbmap.containsKey(dbname) ) {
                            tbmap.get(dbname).add(localHash);
                        } else {
                            tbmap.put(dbname, new ArrayList<HashMap<String, String>>());
                            tbmap.get(dbname).add(localHash);
                        }
                    }
                 }

                // Groups this host's PDB records by container name; records with no container name
                // are left out.
                HashMap<String, List<HashMap<String, String>>> pdbmap = new HashMap<>();
                for (int index = 0; index < localPdbsList.size(); index++) {
                    HashMap<String, String> pdb = localPdbsList.get(index);
                    if (pdb.get("hostname") == null) {
                        TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localPdbsList. EntrySet=" + pdb.entrySet());
                        continue;
                    }
                    if (!pdb.get("hostname").equals(hostname)) {
                        continue;
                    }
                    if (pdb.get("container_name") != null && !pdb.get("container_name").equals("") ) {
                        String containerName = pdb.get("container_name");
                        if ( pdbmap.containsKey(containerName) ) {
                            pdbmap.get(containerName).add(pdb);
                        } else {
                            pdbmap.put(containerName, new ArrayList<>());
                            pdbmap.get(containerName).add(pdb);
                        }

                    }

                }
                // Holds one backup record per PDB, keyed pdb_name_TFASEP_container_name; if two
                // records share a key, the later one wins.
                HashMap<String, HashMap<String, String>> pdbBackupMap = new HashMap<>();
                for (int index = 0; index < localPdbBackupList.size(); index++) {
                    HashMap<String, String> pdbBackup = localPdbBackupList.get(index);
                    if (pdbBackup.get("hostname") == null) {
                        TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localPdbBackupList. EntrySet=" + pdbBackup.entrySet());
                        continue;
                    }
                    if (!pdbBackup.get("hostname").equals(hostname)) {
                        continue;
                    }
                    pdbBackupMap.put(pdbBackup.get("pdb_name")+"_TFASEP_"+ pdbBackup.get("container_name"), pdbBackup);
                }
                // Groups this host's Data Guard name/value rows by db_unique_name.
                HashMap<String, List<HashMap<String, String>>> dbDataGuard = new HashMap<>(); //DataGuard
                for (int index = 0; index < localDbDataGuard.size(); index++) {
                    HashMap<String, String> row = localDbDataGuard.get(index);
                    if (row.get("hostname") == null) {
                        TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localDBDataGuard. EntrySet=" + row.entrySet());
                        continue;
                    }
                    if (!row.get("hostname").equals(hostname)) {
                        continue;
                    }
                    String dbUName = row.get("db_unique_name");
                    if (dbDataGuard.containsKey(dbUName)) {
                        dbDataGuard.get(dbUName).add(row);
                    } else {
                        dbDataGuard.put(dbUName, new ArrayList<>());
                        dbDataGuard.get(dbUName).add(row);
                    }
                }

                // The first local record of each db_unique_name creates the database entry. Its
                // instances are then gathered from all records with that name.
                for (HashMap<String, String> localHash : localDbList) {
                    if (localHash.get("hostname") == null) {
                        TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localDbList. EntrySet=" + localHash.entrySet());
                        continue;
                    }
                    String hostnameDb = localHash.get("hostname");
                    if ( ! hostnameDb.equals(hostname) ) {
                        continue;
                    }

                    String dbName = localHash.get("db_name");
                    String uniqueName = localHash.get("db_unique_name");
                    String dbIid = localHash.get("oracle_sid");
                    String owner = localHash.get("oracle_owner");
                    String lastServer = localHash.get("last_server");
                    String oracleHome = localHash.get("oracle_home");
                    double dbPctUsedPct = -1;
                    int numFiles = -1;
                    int numTbsLogging = -1;
                    String dbTimezone = localHash.get("dbtimezone");
                    String cardinality_id = localHash.get("cardinality_id");
                    boolean isOnline = false;
                    JsonObjectBuilder database = null;
                    if ( dbName == null ) {
                        dbName = "";
                    }

                    if ( uniqueName == null ) {
                        uniqueName = "";
                    }

                    // Backups are matched on db_unique_name when it is present, otherwise on
                    // db_name.
                    String dbCardinalityKey = "db_name";
                    String dbCardinality = dbName;

                    if ( uniqueName.length() > 0 ) {
                        dbCardinalityKey = "db_unique_name";
                        dbCardinality = uniqueName;
                    }

                    // The upper-cased unique name goes into databases, which removes duplicates
                    // here and is later consulted by getIncidents. Records with an empty unique
                    // name all share the single empty key.
                    if ( ! databases.containsKey(uniqueName.toUpperCase()) ) {
                        databases.put(uniqueName.toUpperCase(), "inc");

                        database = factory.createObjectBuilder();

                        // Database-level blackout for the DB_NAME entry, taken from the first
                        // local record.
                        setBlackoutStatusFor("database", localHash);
                        // blackout : start , cursor 1
                        ObjectBuilder.add(database, "DB_NAME", dbName);
                        ObjectBuilder.add(database, "DB_UNIQUE_NAME", uniqueName);
                        ObjectBuilder.add(database, "BLACKOUT", blackoutStatus);
                        ObjectBuilder.add(database, "BLACKOUT_COMMENT", blackoutComment);

                        JsonObjectBuilder dataguard = factory.createObjectBuilder();
                        List<HashMap<String, String>> dbDataGuardList = dbDataGuard.get(uniqueName);
                        if (dbDataGuardList == null) {
                            dbDataGuardList = new ArrayList<>();
                        }
                        TFACLogger.isalogger.debug("Dataguard Records for DB: " + dbName+" Count: "+dbDataGuardList.size());
                        if (dbDataGuardList.size() == 0) {
                            TFACLogger.isalogger.info("No Dataguard Data Indexed in TFA for DB: " + dbName);
                        } else {
                            // Each row becomes one key in DB_DATAGUARD, named by upper-casing the
                            // row name and turning spaces into underscores. The exceptions are
                            // database_role and remote_arch_dest_count, which go on the database
                            // entry.
                            for (HashMap<String, String> dataguardRow : dbDataGuardList) {
                                String key = dataguardRow.get("name");
                                String value = dataguardRow.get("value");
                                Integer day = 0;
                                Integer hour = 0;
                                Integer min = 0;
                                Integer secs = 0;
                                Integer totalSecs = 0;
                                key = key.replace(" ", "_").toUpperCase();
                                TFACLogger.isalogger.debug("DB: " + dbName + " Name: " + key + " Value: " + value);

                                // The below is to convert the time difference in to seconds
                                if (value.contains("+")) {
                                    try {
                                        day = Integer.parseInt(value.split(" ")[0]);
                                        hour = Integer.parseInt(value.split(" ")[1].split(":")[0]);
                                        min = Integer.parseInt(value.split(" ")[1].split(":")[1]);
                                        TFACLogger.isalogger.debug("Days: " + day + " Hours: " + hour + " Mins: " + min);
                                        // The fraction is removed just before the seconds are
                                        // parsed; hours and minutes come from parts that do not
                                        // include it.
                                        if (value.contains(".")) {
                                            value = value.split("\\.")[0];
                                        }
                                        secs = Integer.parseInt(value.split(" ")[1].split(":")[2]);
                                        TFACLogger.isalogger.debug("Seconds: " + secs);
                                        totalSecs = (day * 24 * 60 * 60) + (hour * 60 * 60) + (min * 60) + secs;
                                    } catch (Exception e) {
                                        TFACLogger.isalogger.error("Exception while parsing name: " + key + " value: " + value + " in secods.");
                                        totalSecs = -1;
                                    }
                                    TFACLogger.isalogger.debug("TotalSeconds: " + totalSecs);
                                    ObjectBuilder.add(dataguard, key, totalSecs);
                                }
                                // STATUS
                                else if (key.equalsIgnoreCase("status")) {
                                    ObjectBuilder.add(dataguard, key, value);
                                }
                                // DATABASE_ROLE
                                else if (key.equalsIgnoreCase("database_role")) {
                                    ObjectBuilder.add(database, "DATABASE_ROLE", value);
                                    databaseRole = value; // use the global variable to zoom the role status.
                                    if ( ! srvcRoleByDb.containsKey(uniqueName.toLowerCase()) ) {
                                        srvcRoleByDb.put(uniqueName.toLowerCase(), databaseRole);
                                        TFACLogger.isalogger.debug("DGSV roleByDb(dbUniqueName): " +  uniqueName.toLowerCase() + ", databaseRole = " + databaseRole);
                                    }
                                }
                                // REMOTE_ARCHIVE_DEST_COUNT
                                else if (key.equalsIgnoreCase("remote_arch_dest_count")) {
                                    int intKey = 0;
                                    try {
                                        intKey = Integer.parseInt(value);
                                    } catch (Exception e) {
                                        TFACLogger.isalogger.error("Exception while parsing name: " + key + " value: " + value);
                                        intKey = -1;
                                    }
                                    ObjectBuilder.add(database, "REMOTE_ARCHIVE_DEST_COUNT", intKey);
                                }
                                // any other numeric dataguard value
                                else {
                                    // Remaining values must be integers; anything else is written
                                    // as -1.
                                    int intKey = 0;
                                    try {
                                        intKey = Integer.parseInt(value);
                                    } catch (Exception e) {
                                        TFACLogger.isalogger.error("Exception while parsing name: " + key + " value: " + value);
                                        intKey = -1;
                                    }
                                    ObjectBuilder.add(dataguard, key, intKey);
                                }
                            }
                            // DB_DATAGUARD appears only when rows exist for this database.
                            ObjectBuilder.add(database, "DB_DATAGUARD", dataguard);
                            TFACLogger.isalogger.debug("Database Role for DB: " + dbName + " Role: " + databaseRole);
                        }
                        // end of cursor 1

                        // section "instances"
                        JsonArrayBuilder instanceList = factory.createArrayBuilder();
                        JsonObjectBuilder instance = null;

                        int numInstances = 0;
                        int numInstancesOnline = 0;
                        int instanceConnectedNum = 0;
                        boolean isConnected = true;
                        // Keyed by unique name plus cardinality_id, so each instance of the
                        // database is reported once.
                        HashMap<String, String> instancesAdded = new HashMap<String, String>();

                        // cursor 2 : start
                        for (HashMap<String, String> dbList : localDbList) {
                            if ( dbList.get("db_unique_name") == null ) {
                                TFACLogger.isalogger.error("db_unique_name is null, localDbList record:" + dbList.entrySet());
                                continue;
                            }

                            String unique = dbList.get("db_unique_name");

                            if ( ! unique.equals(uniqueName) ) {
                                continue;
                            }
                            String instanceKey = unique + "_" + dbList.get("cardinality_id");
                            String dInstance = dbList.get("oracle_sid");
                            boolean dbTargetOn = false;
                            String ihostname = dbList.get("hostname");
                            String dblserver = dbList.get("last_server");
                            String statusTarget = dbList.get("target");
                            String stateDetails = dbList.get("state_details");

                            TFACLogger.isalogger.debug("Host from db_instance record:" + ihostname + " Hostname :" + hostname + " Last Server: " + dblserver);

                            // In case there are more than one instance for a given database, then report more than one instance.
                            if ( ! instancesAdded.containsKey(instanceKey) ) {
                                instancesAdded.put(instanceKey, "inc");

                                // Quoted patterns match the words anywhere in the state, ignoring
                                // case, so ONLINE on node1 counts.
                                final String STR_ONLINE = Pattern.quote("ONLINE");
                                final String STR_INTERMEDIATE = Pattern.quote("INTERMEDIATE");

                                String dstatus = dbList.get("state");

                                final Pattern p_online = Pattern.compile(STR_ONLINE, Pattern.CASE_INSENSITIVE);
                                final Pattern p_intermediate = Pattern.compile(STR_INTERMEDIATE, Pattern.CASE_INSENSITIVE);

                                // an INTERMEDIATE instance counts as online when its target is ONLINE
                                if (p_online.matcher(dstatus).find() || (p_intermediate.matcher(dstatus).find() && Pattern.compile(STR_ONLINE, Pattern.CASE_INSENSITIVE).matcher(statusTarget).find())) {
                                    dbTargetOn = true;
                                } else {
                                    dbTargetOn = false;
                                }

                                instance = factory.createObjectBuilder();
                                ObjectBuilder.add(instance, "NAME", dInstance);
                                ObjectBuilder.add(instance, "TARGET", dbList.get("target"));

                                // After classification the status is reduced to ONLINE or OFFLINE
                                // for the JSON and the availability checks.
                                if ( dbTargetOn ) {
                                    dstatus = "ONLINE";
                                } else {
                                    dstatus = "OFFLINE";
                                }

                                ObjectBuilder.add(instance, "STATUS", dstatus);
                                ObjectBuilder.add(instance, "STATE_DETAILS", dbList.get("state_details"));
                                ObjectBuilder.add(instance, "TARGET_SERVER", dbList.get("target_server"));

                                // set anomalies descriptions
                                boolean instanceStatusBool = dstatus.equals("ONLINE") ? ONLINE : OFFLINE;
                                String dbOnlineMsg = "Database : " + unique + " Instance : " + dInstance + ", status is online";
                                String dbOfflineMsg = "Database : " + unique + " Instance : " + dInstance + ", status is offline";

                                // Availability for the reported status is kept under
                                // DB:<unique>_INSTANCE:<sid>, separate from the bare SID label
                                // used for collections below.
                                String statusLabel = "DB:" + unique + "_" + "INSTANCE:" + dInstance;

                                // set stateChange descriptions
                                JsonObjectBuilder stateChangeDescr = factory.createObjectBuilder();
                                getStateChangeDesc(recordType, statusLabel, instanceStatusBool, "STATUS", dbOnlineMsg, dbOfflineMsg, stateChangeDescr);

                                // finally add anomalies descriptions
                                JsonObjectBuilder anomalyDescr = factory.createObjectBuilder();
                                getAnomalyDesc(instanceStatusBool, "STATUS", dbOfflineMsg, anomalyDescr);

                                // save availability status
                                setAvailabilityStatus(recordType, statusLabel, instanceStatusBool);

                                String initValue = "0";
                                numInstances += 1;

                                // CONNECT is 1 only for an online instance whose state_details
                                // contains OPEN, in any case. The database CONNECTION below is 1
                                // when at least one instance qualifies.
                                if ( dstatus.equalsIgnoreCase("ONLINE") ) {
                                    if (Pattern.compile(Pattern.quote("OPEN"), Pattern.CASE_INSENSITIVE)
                                              .matcher(stateDetails)
                                              .find()) {
                                        ObjectBuilder.add(instance, "CONNECT", 1);
                                        instanceConnectedNum += 1;
                                    } else {
                                        ObjectBuilder.add(instance, "CONNECT", 0);
                                    }
                                    isOnline = true;
                                    numInstancesOnline += 1;
                                } else {
                                    ObjectBuilder.add(instance, "CONNECT", 0);
                                    isOnline = false;
                                }

                                // Collection is limited to instances whose record names this host.
                                // It fires on the first offline sighting of the SID or on the
                                // transition from online.
                                if ( doCollectionStatus &&
                                   !isOnline &&
                                   ihostname.equals(hostname)
                                  ) {
                                    TFACLogger.isalogger.debug("Possible Mini Collection Required for DB INST" + dInstance + " Availability Issue: ");
                                    if ( availabilityStatusContains(recordType, dInstance) ) {
                                        TFACLogger.isalogger.debug("dbOnline: " + isOnline + "Availability Status: " + getAvailabilityStatus(recordType,dInstance).toString());
                                    }

                                    if ( ! miniCollectionDisabled ) {
                                        if ( ! availabilityStatusContains(recordType, dInstance) ||
                                               getAvailabilityStatus(recordType, dInstance) ) {
                                            TFACLogger.isalogger.info("Adding Mini Collection  for DB INST " + dInstance + " Availability Issue: ");

                                            addMiniCollectionCause(miniCollectionCauses, "DATABASE", "STATUS",
                                                                   dInstance.toUpperCase() + "=OFFLINE, Threshold : " + "DB_AVAILABILITY");

                                            TFAMiniCollector tc = new TFAMiniCollector(null, miniCollectionRoot_dirname, "RDBMS", osAlerts);
                                            if (collectionDate == null) {
                                                collectionDate = Calendar.getInstance().getTime();
                                            }

                                            tc.setDatabase(uniqueName);
                                            tc.setOracleSidInst(dInstance);
                                            TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                                            tc.start();
                                            workers.add(tc);
                                            miniCollectionStarted = true;
                                        }
                                    }
                                }

                                // Stored under the bare SID, which is the label the collection
                                // check above reads.
                                setAvailabilityStatus(recordType, dInstance, isOnline);

                                TFACLogger.isalogger.debug("Availability Status for DB INST: " + dInstance + " ONline: " + isOnline);

                                // Per-instance blackout, which replaces the database-level values
                                // in the shared fields.
                                setBlackoutStatusFor("database", dbList);

                                ObjectBuilder.add(instance, "BLACKOUT", blackoutStatus);
                                ObjectBuilder.add(instance, "BLACKOUT_COMMENT", blackoutComment);

                                // finally add anomalies and statechange descriptions
                                ObjectBuilder.add(instance, "ANOMALY_DESCRIPTION", anomalyDescr);
                                ObjectBuilder.add(instance, "STATE_CHANGE_DESCRIPTION", stateChangeDescr);

                                instanceList.add(instance);
                            }
                        }
                        // The counts cover every instance found in this pass, local or not.
                        ObjectBuilder.add(database, "ONLINE_INSTANCES", numInstancesOnline);
                        ObjectBuilder.add(database, "TOTAL_INSTANCES", numInstances);
                        ObjectBuilder.add(database, "INSTANCE", instanceList);

                        if ( instanceConnectedNum == 0 ) {
                            isConnected = false;
                        } else {
                            isConnected = true;
                        }

                        incidents.clear();
                        JsonArrayBuilder incidentsList = factory.createArrayBuilder();

                        // RDBMS incidents are filtered by this database's unique name across all
                        // its instances.
                        ObjectBuilder.add(database, "INCIDENTS",
                                          getIncidents(new String[][] {{"data_type", "event"}, {"hostname", hostname},
                                                                       {"component", "RDBMS"}, {"database", uniqueName}, {"from", tBef},
                                                                       {"to", tNow}, {"name", ""}, {"content", ""}, {"source", ""},
                                                                       {"timestamp", ""}, {"alertlevel", ""}, {"instance", ""},
                                                                       {"collectionid", ""}, {"source_path", ""}, {"tracefile", ""}},
                                                        incidentsList, factory, "DATABASE", false, crsup && crsup_patch, databases));
                        TFACLogger.isalogger.debug("doCollectionStatus before Mini Collection for DB : " + doCollectionStatus);

                        // Any qualifying incident starts an ERRORS collector; availability state
                        // does not matter here.
                        if ( ! miniCollectionDisabled && incidents.size() > 0 ) {
                            TFACLogger.isalogger.info("Adding Mini Collection for DB " + uniqueName + " Incidents ");
                            addMiniCollectionCause(miniCollectionCauses, "INCIDENTS", "INCIDENTS", "DATABASE=" + uniqueName.toUpperCase());
                            TFAMiniCollector tc = new TFAMiniCollector(incidents, miniCollectionRoot_dirname, "ERRORS", osAlerts);
                            if (collectionDate == null) {
                                collectionDate = Calendar.getInstance().getTime();
                            }
                            TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                            tc.start();
                            workers.add(tc);
                            addEventsToMetadata(incidents);
                            miniCollectionStarted = true;
                            incidents.clear();
                        }

                        // cursor 3 : start
                        JsonArrayBuilder cdbTbs = factory.createArrayBuilder();
                        JsonObjectBuilder pdb = factory.createObjectBuilder();
                        JsonArrayBuilder pdbStatus = factory.createArrayBuilder();
                        JsonObjectBuilder status = null;
                        // PDBs are looked up by unique name, matching the container_name grouping
                        // above.
                        List<HashMap<String, String>> pdbsList = pdbmap.get(uniqueName);
                        if (pdbsList != null) {
                            for (HashMap<String, String> pdbEntry : pdbsList) {
                                status = factory.createObjectBuilder();
                                // -1 reports that no backup record exists for this PDB.
                                String backupStatus = "-1";
                                if (pdbBackupMap.containsKey(pdbEntry.get("name")+"_TFASEP_"+pdbEntry.get("container_name"))) {
                                    backupStatus = pdbBackupMap.get(pdbEntry.get("name")+"_TFASEP_"+pdbEntry.get("container_name")).get("backup_status");
                                }
                                ObjectBuilder.add(status, "PDB_NAME", pdbEntry.get("name"));
                                ObjectBuilder.add(status, "STATE", pdbEntry.get("state_details"));
                                ObjectBuilder.add(status, "PDB_BACKUP_STATUS", backupStatus);
                                setBlackoutStatusFor("pdb", pdbEntry);
                                ObjectBuilder.add(status, "BLACKOUT", blackoutStatus);
                                ObjectBuilder.add(status, "BLACKOUT_COMMENT", blackoutComment);
                                pdbStatus.add(status);
                            }
                        }
                        // Tablespaces are looked up by db_name, the key used when they were
                        // grouped.
                        List<HashMap<String, String>> lfrHashList = tbmap.get(dbName);
                        JsonArrayBuilder pdbCdbTbs = factory.createArrayBuilder();
                        if (lfrHashList != null) {
                            String dbname = dbName;
                            lfrHashList.forEach(lfrHash -> {
                                // Type -1 means no tablespace data was indexed for the database.
                                // The return here only skips that record inside the lambda.
                                if ( lfrHash.get("type").equalsIgnoreCase("-1") ) {
                                    TFACLogger.isalogger.info("No DB Tablespace Data Indexed in TFA for DB: " + lfrHash.get("db_name"));
                                    return;
                                }

                                String recordTypeTBS = "database";
                                String dbtbs = "";
                                JsonObjectBuilder bTb = factory.createObjectBuilder();
                                // PDB tablespaces are named pdb:tablespace, unless the PDB name is
                                // -1, in which case the name is -1 alone.
                                if ( lfrHash.get("type").equalsIgnoreCase("pdb")) {
                                    dbtbs = lfrHash.get("pdb_name");
                                    if ( ! dbtbs.equals("-1") ) {
                                        dbtbs += ":" + lfrHash.get("tablespace");
                                    }

                                    setBlackoutStatusFor("pdb_tablespace", lfrHash);
                                    ObjectBuilder.add(bTb, "BLACKOUT", blackoutStatus);
                                    ObjectBuilder.add(bTb, "BLACKOUT_COMMENT", blackoutComment);
                                    ObjectBuilder.add(bTb, "TBS_NAME", dbtbs);

                                    // section "PDB_TBS_DATA"
                                    double dbtbsusedpct = -1;
                                    String usedPct = lfrHash.get("used_pct");
                                    try {
                                        dbtbsusedpct = Double.parseDouble(usedPct);
                                    } catch (NumberFormatException nfe) {
                                        dbtbsusedpct = -1;
                                    }
                                    ObjectBuilder.add(bTb, "USED_PERCENT", dbtbsusedpct);

                                    // set anomalies descriptions
                                    JsonObjectBuilder anomalyDescr = factory.createObjectBuilder();

                                    // set stateChange descriptions
                                    JsonObjectBuilder stateChangeDescr = factory.createObjectBuilder();

                                    String dbuniquename = lfrHash.get("db_unique_name");
                                    // Same per-percentage checks as for diskgroups, with one label
                                    // per tablespace and percentage. For example, 92.5 percent
                                    // used with warnings 85 and 95 gives an anomaly for 85 only.
                                    for (Double value : Global.getDbcsPercentWarningsFor("tablespace")) {
                                        String statusLabel = "DB:" + dbuniquename + "_" + dbtbs + "_" + "PERCENT:" + value;
                                        boolean dbtbsCheck = !(dbtbsusedpct >= value) ? true : false;

                                        String dbOriginalMsg = "Database : " + dbuniquename + " Tablespace : " + dbtbs + " usage less than " + value + "%";
                                        String dbMsg = "";

                                        if ( dbtbsusedpct == value ) {
                                            dbMsg = "Database : " + dbuniquename + " Tablespace : " + dbtbs + " usage equals to " + value + "%";
                                        }
                                        else if ( dbtbsusedpct > value ) {
                                            dbMsg = "Database : " + dbuniquename + " Tablespace : " + dbtbs + " usage greater than " + value + "%";
                                        }

                                        getAnomalyDesc(dbtbsCheck, "USED_PERCENT", dbMsg, anomalyDescr);
                                        getStateChangeDesc(recordTypeTBS, statusLabel, dbtbsCheck, "USED_PERCENT", dbOriginalMsg, dbMsg, stateChangeDescr);
                                        setAvailabilityStatus(recordTypeTBS, statusLabel, dbtbsCheck);
                                    }

                                    // finally add anomalies and statechange descriptions
                                    ObjectBuilder.add(bTb, "STATE_CHANGE_DESCRIPTION", stateChangeDescr);
                                    ObjectBuilder.add(bTb, "ANOMALY_DESCRIPTION", anomalyDescr);
                                    pdbCdbTbs.add(bTb);
                                    // section end :"PDB_TBS_DATA"
                                } else {
                                    // section "CDB_TBS_DATA"
                                    bTb = factory.createObjectBuilder();

                                    // CDB tablespaces use their plain name and the db_tablespace
                                    // blackout.
                                    setBlackoutStatusFor("db_tablespace", lfrHash);
                                    ObjectBuilder.add(bTb, "BLACKOUT", blackoutStatus);
                                    ObjectBuilder.add(bTb, "BLACKOUT_COMMENT", blackoutComment);
                                    dbtbs = lfrHash.get("tablespace");
                                    ObjectBuilder.add(bTb, "TBS_NAME", lfrHash.get("tablespace"));
                                    double dbtbsusedpct = -1;
                                    String usedPct = lfrHash.get("used_pct");
                                    try {
                                        dbtbsusedpct = Double.parseDouble(usedPct);
                                    } catch (NumberFormatException nfe) {
                                        dbtbsusedpct = -1;
                                    }
                                    ObjectBuilder.add(bTb, "USED_PERCENT", dbtbsusedpct);

                                    // set stateChange descriptions
                                    JsonObjectBuilder stateChangeDescr = factory.createObjectBuilder();

                                    // set anomalies descriptions
                                    JsonObjectBuilder anomalyDescr = factory.createObjectBuilder();

                                    String dbuniquename = lfrHash.get("db_unique_name");
                                    String tsname = lfrHash.get("tablespace");
                                    for (Double value : Global.getDbcsPercentWarningsFor("tablespace")) {
                                        String statusLabel = "DB:" + dbuniquename + "_" + tsname + "_" + "PERCENT:" + value;
                                        boolean dbtbsCheck = !(dbtbsusedpct >= value) ? true : false;

                                        String dbOriginalMsg = "Database : " + dbuniquename + " Tablespace : " + tsname + " usage less than " + value + "%";
                                        String dbMsg = "";

                                        if ( dbtbsusedpct == value ) {
                                            dbMsg = "Database : " + dbuniquename + " Tablespace : " + tsname + " usage equals to " + value + "%";
                                        }
                                        else if ( dbtbsusedpct > value ) {
                                            dbMsg = "Database : " + dbuniquename + " Tablespace : " + tsname + " usage greater than " + value + "%";
                                        }

                                        getAnomalyDesc(dbtbsCheck, "USED_PERCENT", dbMsg, anomalyDescr);
                                        getStateChangeDesc(recordTypeTBS, statusLabel, dbtbsCheck, "USED_PERCENT", dbOriginalMsg, dbMsg, stateChangeDescr);
                                        setAvailabilityStatus(recordTypeTBS, statusLabel, dbtbsCheck);
                                    }

                                    // finally add anomalies and statechange descriptions
                                    ObjectBuilder.add(bTb, "STATE_CHANGE_DESCRIPTION", stateChangeDescr);
                                    ObjectBuilder.add(bTb, "ANOMALY_DESCRIPTION", anomalyDescr);
                                    cdbTbs.add(bTb);
                                    // section end :"CDB_TBS_DATA"
                                }
                            });
                        }

                        ObjectBuilder.add(pdb, "INSTANCE", dbIid);
                        ObjectBuilder.add(pdb, "STATUS", pdbStatus);
                        ObjectBuilder.add(pdb, "PDB_TABLESPACES", pdbCdbTbs);
                        ObjectBuilder.add(database, "PLUGGABLE_DBS", pdb);
                        // cursor 3 : end
                        ObjectBuilder.add(database, "CDB_TABLESPACES", cdbTbs);

                        // section "FRA_DATA"
                        double fraPctUsed;
                        // FRA usage is read only when the Oracle home exists here as a directory
                        // and this host is the database's last server. Otherwise FRA_USED_PCT is
                        // -1 and DBTIMEZONE is forced to +00:00.
                        if ( oracleHome != null &&
                             ! oracleHome.equals("") &&
                             new File(oracleHome).exists() &&
                             new File(oracleHome).isDirectory() &&
                             hostname.equals(lastServer) ) {

                            fraPctUsed = -1;
                            String usedPct;
                            for (HashMap<String, String> fraHash : localFraList) {
                                if (fraHash.get("hostname") == null) {
                                    TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping locaFralList. EntrySet=" + fraHash.entrySet());
                                    continue;
                                }

                                String hostname_dbUtlFra = fraHash.get("hostname");
                                if ( ! hostname_dbUtlFra.equals(hostname) ) {
                                    continue;
                                }

                                if ( hostname_dbUtlFra.equals(hostname) ) {
                                    // The first local FRA record matching both names is used. A
                                    // record without db_unique_name or db_name counts as matching
                                    // on that field.
                                    if ( fraHash.get("db_unique_name") == null || fraHash.get("db_unique_name").equals(uniqueName) ) {
                                        if ( fraHash.get("db_name") == null || fraHash.get("db_name").equals(dbName) ) {
                                            TFACLogger.isalogger.debug("Database: " + uniqueName + " FRA result: " + fraHash.entrySet());
                                            usedPct = fraHash.get("fra_used_pct");
                                            fraPctUsed = Double.parseDouble(usedPct);
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            fraPctUsed = -1;
                            dbTimezone = "+00:00";
                        }
                        // section end : "FRA_DATA"
                        ObjectBuilder.add(database, "FRA_USED_PCT", fraPctUsed);
                        ObjectBuilder.add(database, "DBTIMEZONE", dbTimezone);

                        // section "DB_BACKUP_DATA"
                        String[][] dbutilfilters = {{"data_type", "db_backup"}, {"hostname", hostname}, {dbCardinalityKey, dbCardinality},
                                                    {"end_time", ""}, {"status", ""}, {"type", ""}};

                        // Backup flags: 1 means fine, 0 means missing, failed or running as each
                        // name says, and -1 means an unrecognized status. With no matching records
                        // all stay 1, and CDB_BACKUP_TFA_DATA reports 0.
                        int bkStatusCdbErr = 1;
                        int bkRunningCdbErr = 1;
                        int bkMissingCdbErr = 1;
                        int bkStatusArchErr = 1;
                        int bkRunningArchErr = 1;
                        int bkMissingArchErr = 1;
                        int backupDataRecordsFound = 1;

                        TFACLogger.isalogger.debug("Backup Records for DB: " + dbName+" Count: "+localDbBkpList.size());
                        boolean localHashFound = false;
                        // Each matching record overwrites the flags of its kind, so with several
                        // records the last one in list order decides.
                        for (HashMap<String, String> bkpHash : localDbBkpList) {
                            if (bkpHash.get("hostname") == null) {
                                TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping locaDbBkpList. EntrySet=" + bkpHash.entrySet());
                                continue;
                            }

                            String hostname_dbutlBackup = bkpHash.get("hostname");
                            if ( ! hostname_dbutlBackup.equals(hostname) ) {
                                continue;
                            }

                            if ( hostname_dbutlBackup.equals(hostname) ) {
                                if ( bkpHash.get(dbCardinalityKey).equals(dbCardinality) ) {
                                    localHashFound = true;
                                    String endTime = bkpHash.get("end_time");
                                    String bkstatus = bkpHash.get("status");
                                    String bktype = bkpHash.get("type");
                                    // An archive-log backup is missing when its end_time is older
                                    // than now minus the configured delay in minutes. Example:
                                    // with delay 60 and now 12:00, an end_time of 10:30 is before
                                    // 11:00, so missing is 0.
                                    if ( bktype.equalsIgnoreCase("ARCHIVELOG") ) {
                                        // section "arch_backup"
                                        TFACLogger.isalogger.debug("Processing ARCHIVELOG Backup Records for DB: " + dbName+".Entryset = "+bkpHash.entrySet());
                                        int bkstatusArch = -1;
                                        int bkMissingArch = -1;
                                        int bkRunningArch = -1;

                                        try {
                                            Date backupEndTime = bkupFormat.parse(endTime);
                                            Calendar calendarArch = Calendar.getInstance();
                                            calendarArch.add(Calendar.MINUTE, -Global.getArchBackupDelayMins());
                                            Date checkTimeArchBackup = calendarArch.getTime();
                                            TFACLogger.isalogger.debug("Backup Check : ARCH : Started : " + backupEndTime + " Check : " + checkTimeArchBackup
                                                                       + " Status: " + bkstatus.toUpperCase() + "Delay: "
                                                                       + Global.getArchBackupDelayMins() + " Minutes");

                                            if (backupEndTime.before(checkTimeArchBackup)) {//backup is not there(missing) if end_time is less than the checktime
                                                bkMissingArchErr = 0;
                                            } else {
                                                bkMissingArchErr = 1;
                                            }

                                        } catch (Exception e) {
                                            // An end_time that does not parse is not treated as
                                            // missing.
                                            TFACLogger.isalogger.error("Exception during the processing of ARCHIVELOG Backup Records for DB: " + dbName + ".Entryset = "
                                                                       + bkpHash.entrySet());
                                            bkMissingArchErr = 1;
                                        }

                                        // A running backup overrides the missing result, since the
                                        // backup is still under way.
                                        if (bkstatus.toUpperCase().startsWith("RUNNING") ) {
                                            bkStatusArchErr = 1;
                                            bkRunningArchErr = 0;//Backup is running
                                            bkMissingArchErr = 1;

                                            continue;
                                        }

                                        // A completed backup keeps the missing result computed
                                        // above.
                                        if (bkstatus.toUpperCase().startsWith("COMPLETED")) {
                                           bkStatusArchErr = 1;
                                           bkRunningArchErr = 1;//Backup is completed
                                           continue;
                                        }

                                        if (bkstatus.equalsIgnoreCase("FAILED")) {
                                            bkStatusArchErr = 0;//backup is failed
                                            bkRunningArchErr = 1;//Backup is failed(or) not running.
                                            continue;
                                        }
                                        //default
                                        bkStatusArchErr = -1;
                                        bkRunningArchErr = -1;//it is defaulted to -1
                                        bkMissingArchErr = -1;

                                        continue;
                                    }

                                    // Any other type containing DB is a database backup, checked
                                    // against a delay in hours instead of minutes.
                                    if (bktype.toUpperCase().contains("DB") ) {
                                        // section "db_backup"
                                        TFACLogger.isalogger.debug("Processing DB Backup Records for DB: " + dbName);

                                        int bkstatusCdb = -1;
                                        int bkMissingCdb = -1;
                                        int bkRunningCdb = -1;

                                        try {
                                            Date backupEndTime = bkupFormat.parse(endTime);
                                            Calendar calendarDb = Calendar.getInstance();
                                            calendarDb.add(Calendar.HOUR, -Global.getDbBackupDelayHours());
                                            Date checkTimeDbBackup = calendarDb.getTime();
                                            TFACLogger.isalogger.debug("Backup Check : DB : Started : " + backupEndTime + " Check : " + checkTimeDbBackup
                                                                       + " Status: " + bkstatus.toUpperCase() + "Delay: "
                                                                       + Global.getDbBackupDelayHours() + " Hours");

                                            if (backupEndTime.before(checkTimeDbBackup)) {//Backup is not there(missing) if end_time is less than the checktime
                                                bkMissingCdbErr = 0;
                                            } else {
                                                bkMissingCdbErr = 1;
                                            }
                                        } catch (Exception e) {
                                            TFACLogger.isalogger.error("Exception during the processing of DB Backup Records for DB: " + dbName+".Entryset = "+bkpHash.entrySet());
                                            bkMissingCdbErr = 1;
                                        }

                                        if (bkstatus.toUpperCase().startsWith("RUNNING")) {
                                            bkStatusCdbErr = 1;
                                            bkRunningCdbErr = 0;
                                            bkMissingCdbErr = 1;
                                            continue;
                                        }

                                        if (bkstatus.toUpperCase().startsWith("COMPLETED")) {
                                            bkStatusCdbErr = 1;
                                            bkRunningCdbErr = 1;//Backup is copmleted.
                                            continue;
                                        }

                                        // A failed backup is reported through status, not through
                                        // missing.
                                        if (bkstatus.equalsIgnoreCase("FAILED")) {
                                            bkStatusCdbErr = 0;
                                            bkRunningCdbErr = 1;//Backup is failed(or) not running
                                            bkMissingCdbErr = 1;
                                            continue;
                                        }
                                        //Default
                                        bkStatusCdbErr = -1;
                                        bkRunningCdbErr = -1;//It is defaulted to -1
                                        bkMissingCdbErr = -1;
                                    }
                                }
                            }
                        }

                        if (!localHashFound) {
                            TFACLogger.isalogger.info("No Backup Data Indexed in TFA for DB: " + dbName);
                            backupDataRecordsFound = 0;
                        }

                        // The alert set is per database; the counters behind it persist across
                        // runs in thresholdCounters.
                        backupAlertList.clear();
                        // Each flag feeds a sample counter. An alert name is added only when its
                        // condition has held for the configured number of runs.
                        checkDbBackupThreshold(uniqueName, "cdbbackupstatus", bkStatusCdbErr, backupAlertList);
                        checkDbBackupThreshold(uniqueName, "cdbbackupmissing", bkMissingCdbErr, backupAlertList);
                        checkDbBackupThreshold(uniqueName, "arcbackupstatus", bkStatusArchErr, backupAlertList);
                        checkDbBackupThreshold(uniqueName, "arcbackupmissing", bkMissingArchErr, backupAlertList);

                        HashMap<String, Boolean> bkMap = new HashMap<String,Boolean>();

                        // key format : <metric label>_TFASEP_<off message>_TFASEP_<on message>
                        bkMap.put("CDB_BACKUP_MISSING_TFASEP_backup missing_TFASEP_backup found", bkMissingCdbErr==1);
                        // Only a flag of 1 counts as healthy, so both 0 and -1 produce anomalies.
                        bkMap.put("CDB_BACKUP_STATUS_TFASEP_backup failed_TFASEP_backup successful", bkStatusCdbErr==1);

                        bkMap.put("ARC_BACKUP_MISSING_TFASEP_archive missing_TFASEP_archive found", bkMissingArchErr==1);
                        bkMap.put("ARC_BACKUP_STATUS_TFASEP_archive failed_TFASEP_archive successful", bkStatusArchErr==1);

                        JsonObjectBuilder backupStateChangeDescr = factory.createObjectBuilder();
                        JsonObjectBuilder backupAnomalyDescr = factory.createObjectBuilder();


                        // The key is split on _TFASEP_. For example,
                        // CDB_BACKUP_MISSING_TFASEP_backup missing_TFASEP_backup found gives the
                        // label CDB_BACKUP_MISSING and the messages backup missing and backup
                        // found, tracked under backup:<db>:CDB_BACKUP_MISSING.
                        for ( String alertLabel : bkMap.keySet() ) {
                            String[] splitTokens = alertLabel.split("_TFASEP_");
                            String sc_Label = "backup:" + uniqueName + ":" +splitTokens[0];
                            String sc_TargetOn = "Database : " + uniqueName + " " +splitTokens[2];
                            String sc_TargetOff = "Database : " + uniqueName + " " +splitTokens[1];

                            getAnomalyDesc(bkMap.get(alertLabel), splitTokens[0], sc_TargetOff, backupAnomalyDescr);
                            getStateChangeDesc(recordType, sc_Label, bkMap.get(alertLabel), splitTokens[0], sc_TargetOn, sc_TargetOff, backupStateChangeDescr);
                            setAvailabilityStatus(recordType, sc_Label, bkMap.get(alertLabel));
                        }


                        setBlackoutStatusFor("dbbackup", dbutilfilters); // runs for only one db at any given time

                        // Backup collections are driven only by the sample counters, not by
                        // availability transitions.
                        if ( ! miniCollectionDisabled && backupAlertList.size() > 0 ) {
                            addMiniCollectionCause(miniCollectionCauses, "DATABASE", "BACKUP",
                                                   uniqueName.toUpperCase() + "=" + backupAlertList.toString().toUpperCase()
                                                   + ", Threshold : BACKUP_MISSING");
                            TFAMiniCollector tc = new TFAMiniCollector(null, miniCollectionRoot_dirname, "DBBACKUP", osAlerts);
                            if (collectionDate == null) {
                                collectionDate = Calendar.getInstance().getTime();
                            }
                            tc.setBackupAlerts(backupAlertList);
                            tc.setDatabase(dbName);
                            tc.setOracleHome(oracleHome);
                            tc.setDbOwner(owner);
                            tc.setOracleSid(dbIid);
                            TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                            tc.start();
                            workers.add(tc);
                            miniCollectionStarted = true;
                        }
                        JsonObjectBuilder backup = factory.createObjectBuilder();

                        ObjectBuilder.add(backup, "CDB_BACKUP_STATUS", bkStatusCdbErr);
                        ObjectBuilder.add(backup, "CDB_BACKUP_RUNNING", bkRunningCdbErr);
                        ObjectBuilder.add(backup, "CDB_BACKUP_MISSING", bkMissingCdbErr);

                        ObjectBuilder.add(backup, "ARC_BACKUP_STATUS", bkStatusArchErr);
                        ObjectBuilder.add(backup, "ARC_BACKUP_RUNNING", bkRunningArchErr);
                        ObjectBuilder.add(backup, "ARC_BACKUP_MISSING", bkMissingArchErr);
                        ObjectBuilder.add(backup, "CDB_BACKUP_TFA_DATA", backupDataRecordsFound);

                        ObjectBuilder.add(backup, "BLACKOUT", blackoutStatus);
                        ObjectBuilder.add(backup, "BLACKOUT_COMMENT", blackoutComment);

                        // finally add anomalies and statechange descriptions
                        ObjectBuilder.add(backup, "ANOMALY_DESCRIPTION", backupAnomalyDescr);
                        ObjectBuilder.add(backup, "STATE_CHANGE_DESCRIPTION", backupStateChangeDescr);

                        ObjectBuilder.add(database, "DB_BACKUP", backup);
                        // end section "DB_BACKUP_DATA"

                        ObjectBuilder.add(database, "CONNECTION", isConnected ? 1 : 0);
                        databaseList.add(database);
                    }
                }
            }

            ObjectBuilder.add(json, "DATABASE", databaseList);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Completed section \"DATABASE\". Accumulated elapsed time : "
                                      + Utilities.elapsedTime(startTime) + " seconds.");
            tTimes.put("DATABASE", String.valueOf(Utilities.elapsedTime(st_db)) + "->"
                                    + String.valueOf(Utilities.elapsedTime(startTime)));
            //end of section

            long st_tfa = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Starting section \"TFA HEALTH\".");
            JsonArrayBuilder tfaHealth = factory.createArrayBuilder();
            JsonObjectBuilder collector = factory.createObjectBuilder();

            // Collector details per hostname; a later record for the same host replaces an earlier
            // one.
            HashMap<String, JsonObjectBuilder> collectorHash = new HashMap<String, JsonObjectBuilder>();
            for (HashMap<String, String> localHash : localCollectorList) {
                String status = localHash.get("status");

                collector = factory.createObjectBuilder();
                // Collectors that are not running report only their status.
                if ( status.equalsIgnoreCase("running") ) {
                    ObjectBuilder.add(collector, "STATUS", localHash.get("status"));
                    ObjectBuilder.add(collector, "PID", localHash.get("pid"));
                    ObjectBuilder.add(collector, "PORT", localHash.get("port"));
                    ObjectBuilder.add(collector, "VERSION", localHash.get("version"));
                    ObjectBuilder.add(collector, "BUILDID", localHash.get("buildid"));
                } else {
                    ObjectBuilder.add(collector, "STATUS", localHash.get("status"));
                }

                collectorHash.put(localHash.get("hostname"), collector);
            }

            // The health fields must be integer strings. A NumberFormatException here reaches the
            // outer handler and ends the run without writing the JSON.
            if ( localTfaList != null ) {
                for (HashMap<String, String> localHash : localTfaList) {
                    JsonObjectBuilder tfa = factory.createObjectBuilder();
                    ObjectBuilder.add(tfa, "HOSTNAME", localHash.get("hostname"));
                    ObjectBuilder.add(tfa, "REPOSITORY_STATUS", Integer.parseInt(localHash.get("repository_status")));
                    ObjectBuilder.add(tfa, "REPOSITORY_PCT_USED", Integer.parseInt(localHash.get("repository_pct_used")));
                    ObjectBuilder.add(tfa, "HANDLER_STATUS", Integer.parseInt(localHash.get("dduHandler")));
                    ObjectBuilder.add(tfa, "EXCEPTIONS_STATUS", Integer.parseInt(localHash.get("exceptions_status")));
                    ObjectBuilder.add(tfa, "SCANNER_STATUS", Integer.parseInt(localHash.get("scanner_status")));
                    ObjectBuilder.add(tfa, "COLLECTOR", collectorHash.get(localHash.get("hostname")));
                    tfaHealth.add(tfa);
                }
            }

            JsonObjectBuilder tfa = factory.createObjectBuilder();

            tfa.add("HEALTH", tfaHealth);

            ObjectBuilder.add(json, "TFA", tfa);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Completed section \"TFAHEALTH\". Accumulated elapsed time : "
                                      + Utilities.elapsedTime(startTime) + " seconds.");
            tTimes.put("TFA HEALTH", String.valueOf(Utilities.elapsedTime(st_tfa)) + "->"
                                      + String.valueOf(Utilities.elapsedTime(startTime)));

            // end of section

            long st_svc = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Starting section \"SERVICE\".");
            JsonArrayBuilder service = factory.createArrayBuilder();
            // Services are grouped by name: one object per service, with a STATUS array holding
            // one entry per node record.
            HashMap<String, JsonObjectBuilder> serviceMasterList = new HashMap<String, JsonObjectBuilder>();
            HashMap<String, JsonArrayBuilder> serviceList = new HashMap<String, JsonArrayBuilder>();
            recordType = "service";

            if ( (crsup && crsup_patch) || ! grid ) {
                for (HashMap<String, String> localHash : localSvcList) {
                    // Blackout state is reset for each service record so a role-based blackout on
                    // one record does not carry over.
                    blackoutStatus = false;
                    blackoutComment = "";
                    virtualBlackOut = false;
                    String hostnameSvc = localHash.get("hostname");
                    // Records without a hostname cannot be tied to a node, so they are skipped.
                    if (hostnameSvc == null || (hostnameSvc != null && hostnameSvc.length() == 0)) {
                        TFACLogger.isalogger.error("TelemetryHandler empty/null hostname, skipping Service. EntrySet=" + localHash.entrySet());
                        continue;
                    }
                    String service_name = localHash.get("name");
                    // The database name is taken from service names shaped like
                    // ora.<db>.<service>.svc; ora.orcl.sales.svc gives orcl.
                    String srvcDbName = TFADbUtlHelper.getFirstGroup("ora\\.(\\w+)\\..*", service_name);
                    String srvcRole = localHash.get("role");
                    // A missing role is treated as NONE.
                    srvcRole = ( srvcRole == null ) ? "NONE" : srvcRole;

                    TFACLogger.isalogger.debug("DGSV Service: " + service_name + ", entryset = " + localHash.entrySet());
                    TFACLogger.isalogger.debug("DGSV Service: " + service_name + ", srvcRole = " + srvcRole);

                    final String DB_NAME = "DATABASE";
                    final String NAME = "NAME";
                    JsonArrayBuilder status = null;
                    JsonObjectBuilder stateObj = null;
                    if (serviceMasterList.containsKey(service_name)) {
                        stateObj = serviceMasterList.get(service_name);
                        status = serviceList.get(service_name);
                    } else {
                        status = factory.createArrayBuilder();
                        stateObj = factory.createObjectBuilder();
                        serviceMasterList.put(service_name, stateObj);
                        serviceList.put(service_name, status);
                        ObjectBuilder.add(stateObj, NAME, service_name);
                        ObjectBuilder.add(stateObj, DB_NAME, srvcDbName);
                    }

                    JsonObjectBuilder statusObj = null;

                    String sstate = localHash.get("state");
                    boolean dbTargetOn = true;
                    String svcState = "OFFLINE";
                    final String SVCSTATE = "SERVICE:";
                    // ONLINE anywhere in the state, ignoring case, means the service is up.
                    final Pattern p_service_state = Pattern.compile(Pattern.quote("ONLINE"), Pattern.CASE_INSENSITIVE);
                    Matcher m = p_service_state.matcher(sstate);
                    if ( m.find() ) {
                        svcState = "ONLINE";
                        dbTargetOn = true;
                    } else {
                        dbTargetOn = false;
                    }
                    // The availability label is per service and node.
                    instanceLabel = SVCSTATE + service_name + ":" + hostnameSvc;

                    TFACLogger.isalogger.debug("DGSV checking if srvcDbName " + srvcDbName + " is a key in ... " + srvcRoleByDb.keySet());
                    // The role check applies only to databases whose Data Guard role is known from
                    // this run.
                    if ( srvcRoleByDb.containsKey(srvcDbName.toLowerCase()) ) {
                        String databaseRole = srvcRoleByDb.get(srvcDbName.toLowerCase());
                        databaseRole = databaseRole.trim().replace(" ", "_");
                        TFACLogger.isalogger.debug("DGSV Service Database Role: " + srvcRoleByDb.get(srvcDbName.toLowerCase()));
                        TFACLogger.isalogger.debug("DGSV Edited  Database Role: " + databaseRole);
                        TFACLogger.isalogger.debug("DGSV Service Role: " + srvcRole);
                        // A service without a role is assumed standby when its name contains _ro.
                        // and primary otherwise.
                        if ( srvcRole.equalsIgnoreCase("NONE") ) {
                            if ( service_name.contains("_ro.") ) {
                                srvcRole = "PHYSICAL_STANDBY";
                                TFACLogger.isalogger.debug("DGSV Service was NONE Role Now: " + srvcRole);
                            } else {
                                srvcRole = "PRIMARY";
                                TFACLogger.isalogger.debug("DGSV Service was NONE Role Now: " + srvcRole);
                            }
                        }
                        // The service role must contain the database role after spaces become
                        // underscores. Example: role PHYSICAL STANDBY becomes PHYSICAL_STANDBY. A
                        // service ora.orcl.app.svc with role NONE becomes PRIMARY, which does not
                        // contain it, so the service gets the standby blackout comment.
                        if ( srvcRoleByDb.containsKey(srvcDbName.toLowerCase()) && srvcRole.contains(databaseRole) ) {
                            TFACLogger.isalogger.debug("DGSV Service Matches Role - No Virtual Blackout will be set");
                        } else {
                            // service role does not match the database role, so the service is expected to be offline
                            if ( databaseRole.contains("STANDBY") ) {
                                TFACLogger.isalogger.debug("DGSV Standby Detected - Service: " + service_name);
                                TFACLogger.isalogger.debug("DGSV Setting Blackout - Service: " + service_name);
                                blackoutComment = "SERVICE OFFLINE EXPECTED ON PHYSICAL STANDBY";
                            } else {
                                TFACLogger.isalogger.debug("DGSV Primary Detected - Service: " + service_name);
                                TFACLogger.isalogger.debug("DGSV Setting Blackout - Service: " + service_name);
                                blackoutComment = "SERVICE OFFLINE EXPECTED ON PRIMARY";
                            }
                            // A role mismatch means the service is expected offline. Collection is
                            // turned off and the record is marked as blacked out without any
                            // blackout lookup.
                            doCollectionStatus = false;
                            blackoutStatus = true;
                            virtualBlackOut = true;
                        }
                    }

                    // set anomalies descriptions
                    String nodeOnlineMsg = "Service : " + service_name + ", status is online";
                    String nodeOfflineMsg = "Service : " + service_name + ", status is offline";

                    // set stateChange descriptions
                    JsonObjectBuilder stateChangeDescr = factory.createObjectBuilder();
                    getStateChangeDesc(recordType, instanceLabel, dbTargetOn, "STATE", nodeOnlineMsg, nodeOfflineMsg, stateChangeDescr);

                    // finally add anomalies descriptions
                    JsonObjectBuilder anomalyDescr = factory.createObjectBuilder();
                    getAnomalyDesc(dbTargetOn, "STATE", nodeOfflineMsg, anomalyDescr);

                    if (!virtualBlackOut) setBlackoutStatusFor("service", localHash);

                    // Service collection needs the local host, an offline state and a stored
                    // online value, so it fires only on the transition.
                    if ( doCollectionStatus &&
                        svcState.equalsIgnoreCase("OFFLINE") &&
                       hostnameSvc.equals(Global.myhostname)
                      ) {
                        TFACLogger.isalogger.debug("Possible Mini Collection Required for Service: " + instanceLabel);
                        if ( ! miniCollectionDisabled &&
                               availabilityStatusContains(recordType, instanceLabel) &&
                               getAvailabilityStatus(recordType, instanceLabel) ) {
                            TFACLogger.isalogger.info("Adding Mini Collection for Service: " + instanceLabel);

                            addMiniCollectionCause(miniCollectionCauses, "SERVICE", "STATUS",
                                                   service_name.toUpperCase() + "=OFFLINE, Threshold : " + "SERVICE_AVAILABILITY");

                            TFAMiniCollector tc = new TFAMiniCollector(null, miniCollectionRoot_dirname, "SERVICE", osAlerts);
                            if (collectionDate == null) {
                                collectionDate = Calendar.getInstance().getTime();
                            }
                            String dbInstance = "";

                            // Picks the SID of the first instance whose last server is the
                            // service's host and whose unique name matches the service's database,
                            // ignoring case, or is absent. If none is found the SID stays empty.
                            for (HashMap<String, String> instancesMap : localDbList) {
                                if (instancesMap.get("last_server") == null) {
                                    TFACLogger.isalogger.error("TelemetryHandler null last_server, skipping localDbList. EntrySet=" + instancesMap.entrySet());
                                    continue;
                                }
                                String last_server = instancesMap.get("last_server");
                                if (last_server.equals(hostnameSvc) ) {

                                    if (!last_server.equals(hostnameSvc) || instancesMap.get("db_unique_name") == null || instancesMap.get("db_unique_name").equalsIgnoreCase(srvcDbName)) {
                                        dbInstance = instancesMap.get("oracle_sid");
                                        break;
                                    }
                                }
                            }

                            // The local listener names gathered in the listener section go to the
                            // collector together with the SID and database.
                            tc.setListeners(localListeners);
                            tc.setOracleSidInst(dbInstance);
                            tc.setDatabase(srvcDbName);

                            TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                            tc.start();
                            workers.add(tc);
                            miniCollectionStarted = true;
                        }
                    }

                    setAvailabilityStatus(recordType, instanceLabel, dbTargetOn);

                    TFACLogger.isalogger.debug("Availability Status for Service: " + instanceLabel + " state: " + dbTargetOn);

                    statusObj = factory.createObjectBuilder();
                    ObjectBuilder.add(statusObj, "BLACKOUT", blackoutStatus);
                    ObjectBuilder.add(statusObj, "BLACKOUT_COMMENT", blackoutComment);

                    ObjectBuilder.add(statusObj, "NODE", hostnameSvc);
                    ObjectBuilder.add(statusObj, "STATE", svcState);

                    // finally add anomalies and statechange descriptions
                    ObjectBuilder.add(statusObj, "ANOMALY_DESCRIPTION", anomalyDescr);
                    ObjectBuilder.add(statusObj, "STATE_CHANGE_DESCRIPTION", stateChangeDescr);

                    // add the service state serviceList hash
                    status.add(statusObj);
                }
                // STATUS arrays are attached only after all records are read, since a service's
                // node entries can appear anywhere in the list.
                for (String serviceKey : serviceMasterList.keySet()) {
                    ObjectBuilder.add(serviceMasterList.get(serviceKey), "STATUS", serviceList.get(serviceKey));
                    service.add(serviceMasterList.get(serviceKey));
                }

            }

            ObjectBuilder.add(json, "SERVICE", service);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Completed section \"SERVICE\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
            tTimes.put("SERVICE", String.valueOf(Utilities.elapsedTime(st_svc)) + "->" + String.valueOf(Utilities.elapsedTime(startTime)));
            //end of section "SERVICE"

            long st_di = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Starting section \"Disk_Status\".");
            JsonArrayBuilder disks = factory.createArrayBuilder();
            recordType = "disk";

            // Reset per run; it stays zero unless a mount point newly crosses the disk threshold.
            currDiskSignature = 0;
            for (HashMap<String, String> localHash : localDiskList) {
                if (localHash.get("hostname") == null) {
                    TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping locaDisklList. EntrySet=" + localHash.entrySet());
                    continue;
                }
                String hostnameDisk = localHash.get("hostname") ;
                // Disk records may name the host either short or fully qualified.
                if ( !hostnameDisk.equals(hostname) && !hostnameDisk.equals(hostnameLong) ) {
                    continue;
                }
                String diskLabel = localHash.get("mountpoint");
                setBlackoutStatusFor("OS", localHash);
                long dutsage = -1L;
                try {
                    // A used_percent such as 87% becomes 87; anything unparsable becomes -1.
                    dutsage = Long.parseLong(localHash.get("used_percent").replace("%",""));
                }
                catch (NumberFormatException nfe) {
                    dutsage = -1L;
                }
                String dfilesystem = localHash.get("filesystem");
                String recordTypeDisk = recordType;

                String statusLabel = "DISK:" + dfilesystem + "MOUNTPOINT:" + diskLabel;
                boolean diskStatusBool = true;
                // Usage at or above the disk threshold counts as offline; with a threshold of 90,
                // 90 percent is already over.
                boolean dbTargetOn = (!(Long.compare(dutsage, Global.getDiskThreshold()) >= 0) ? ONLINE : OFFLINE);

                if ( ! dbTargetOn ) {
                    // fs usage is above/equal to threshold.
                    diskStatusBool = false;
                    if ( ! miniCollectionDisabled ) {
                        // Only a mount point that was below the threshold in the last run counts,
                        // so one that stays full does not trigger again.
                        if ( availabilityStatusContains(recordTypeDisk, statusLabel) &&
                               getAvailabilityStatus(recordTypeDisk, statusLabel) ) {
                            osAlertTriggered = 1;
                            String mount = localHash.get("mountpoint");
                            fileSystemList.put(mount, "" + dutsage);
                            if ( currDiskSignature == 0 ) {
                                // The signature is the first mount's hash, then ANDed with each
                                // further mount's hash, so the same set of mounts gives the same
                                // signature in any order.
                                currDiskSignature = mount.hashCode();
                            }
                            else {
                                currDiskSignature &= mount.hashCode();
                            }
                        }
                    }
                }

                setAvailabilityStatus(recordTypeDisk, statusLabel, diskStatusBool);

                JsonObjectBuilder anomalyDescr = factory.createObjectBuilder();

                // set stateChange descriptions
                JsonObjectBuilder stateChangeDescr = factory.createObjectBuilder();

                // Per-percentage filesystem warnings, as for diskgroups. The long usage is
                // converted to double for comparison, and -1 from a parse failure stays below
                // every percentage.
                for (Double value : Global.getDbcsPercentWarningsFor("filesystem")) {
                    String statusLabelPct = statusLabel + "_" + "PERCENT" + value;
                    boolean dStatus = !(Double.parseDouble(String.valueOf(dutsage)) >= value) ? true : false;
                    String dOriginalMsg = "Disk : " + dfilesystem + " Mount point: " + diskLabel + " usage less than " + value+"%";
                    String dMsg = "";

                    if ( Double.parseDouble(String.valueOf(dutsage)) == value ) {
                        dMsg = "Disk : " + dfilesystem + " Mount point: " + diskLabel + " usage equals to " + value+"%";
                    }
                    else if ( Double.parseDouble(String.valueOf(dutsage)) > value ) {
                        dMsg = "Disk : " + dfilesystem + " Mount point: " + diskLabel + " usage greater than " + value+"%";
                    }

                    getAnomalyDesc(dStatus, "USED_PERCENT", dMsg, anomalyDescr);
                    getStateChangeDesc(recordType, statusLabelPct, dStatus, "USED_PERCENT", dOriginalMsg, dMsg, stateChangeDescr);
                    setAvailabilityStatus(recordType, statusLabelPct, dStatus);
                }

                JsonObjectBuilder diskStatus = factory.createObjectBuilder();
                ObjectBuilder.add(diskStatus, "Disk_Name", dfilesystem);
                ObjectBuilder.add(diskStatus, "MOUNT_POINT", diskLabel);
                ObjectBuilder.add(diskStatus, "USED_PERCENT", dutsage);
                ObjectBuilder.add(diskStatus, "BLACKOUT", blackoutStatus);
                ObjectBuilder.add(diskStatus, "BLACKOUT_COMMENT", blackoutComment);

                // finally add anomalies and statechange descriptions
                ObjectBuilder.add(diskStatus, "ANOMALY_DESCRIPTION", anomalyDescr);
                ObjectBuilder.add(diskStatus, "STATE_CHANGE_DESCRIPTION", stateChangeDescr);

                disks.add(diskStatus);
            }

            // The disk counter counts consecutive runs with at least one newly full mount point.
            // Reaching the disk sample count marks the disk metric triggered and restarts the
            // count. A run without one resets the counter and clears the disk metric and latch.
            if ( osAlertTriggered == 1 && doCollectionStatus ) {
                    int diskCounterValue = Global.thresholdCounters.get("disk");
                    diskCounterValue++;

                    if ( diskCounterValue >= Global.getDiskSamples() ) {
                        metricStatus.get("disk")
                                .setMetricStatus("disk", true);
                        diskCounterValue = 0;
                    }
                    Global.thresholdCounters.put("disk", diskCounterValue);
            }
            else {
                Global.thresholdCounters.put("disk", 0);
                metricStatus.get("disk").setMetricStatus("disk", false);
                metricStatus.get("disk").resetStatus();

            }

            TFACLogger.isalogger.debug("TelemetryHandler prevDiskSignature = " + prevDiskSignature);
            TFACLogger.isalogger.debug("TelemetryHandler currDiskSignature = " + currDiskSignature);
            // With no newly full mounts, the remembered signature is dropped, so a later identical
            // set is collected again.
            if ( currDiskSignature == 0 ) {
                prevDiskSignature = 0;
            }

            if ( ! miniCollectionDisabled ) {
                // isTriggering is true only on the first call after the metric becomes set, and
                // the signature must differ from the last collected set. Both must hold before
                // causes are added and disk joins osSet.
                if ( metricStatus.get("disk").isTriggering() &&
                       prevDiskSignature != currDiskSignature ) {
                    TFACLogger.isalogger.debug("Adding disk to minicollection");
                    String category = "USED_PERCENT";

                    for ( String key : fileSystemList.keySet() ) {
                        String value = fileSystemList.get(key);
                        addMiniCollectionCause(miniCollectionCauses, "DISK_STATUS",
                                               category, key + "=" + value + ", Threshold : USED_PERCENT >= "
                                               + Global.getDiskThreshold());
                    }

                    // The disk flag joins cpu and memory in osSet, which drives the single OS
                    // collector below.
                    osSet.add("disk");
                    // Clearing the latch lets a later run trigger again if the disk metric is set
                    // once more.
                    metricStatus.get("disk").resetStatus();
                    prevDiskSignature = currDiskSignature;
                }
            }

            ObjectBuilder.add(json, "Disk_Status", disks);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Completed section \"Disk_Status\". Accumulated elapsed time : "
                                      + Utilities.elapsedTime(startTime) + " seconds.");
            tTimes.put("Disk_Status", String.valueOf(Utilities.elapsedTime(st_di)) + "->"
                                       + String.valueOf(Utilities.elapsedTime(startTime)));

            // end of section "Disk_Status"
            long st_os = System.currentTimeMillis();

            // section "OS"
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Starting section \"OS_UTILIZATION\".");
            JsonObjectBuilder oss = factory.createObjectBuilder();

            // Sub-Section CPU_STATUS
            for (HashMap<String, String> localHash : localCpuList) {
                if (localHash.get("hostname") == null) {
                    TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localCpuList. EntrySet=" + localHash.entrySet());
                    continue;
                }
                String hostnameCpu = localHash.get("hostname");
                if ( !hostnameCpu.equals(hostname) && !hostnameCpu.equals(hostnameLong) ) {
                    continue;
                }

                String loadAvgResult = localHash.get("load_average");
                TFACLogger.isalogger.debug("LoadAvg Record From Lucene:" + loadAvgResult);
                double loadAvgOneMin = -1.0;
                double loadAvgFiveMin = -1.0;
                double loadAvgFifteenMin = -1.0;
                // A load average such as 0.5, 0.7, 0.9 loses its spaces and splits into three
                // numbers. Any other number of parts leaves all three at -1.
                if (loadAvgResult != null && loadAvgResult.length() > 0) {
                    loadAvgResult = loadAvgResult.replace(" ","");
                    TFACLogger.isalogger.debug("LoadAvg Record From Lucene Spaces Removed:" + loadAvgResult);
                    String[] loadAvg= loadAvgResult.split(",");
                    TFACLogger.isalogger.debug("Split "+loadAvg.length+" Records from loadAvg:" + loadAvgResult);

                    if (loadAvg.length == 3) {

                        try {
                            loadAvgOneMin = Double.parseDouble(loadAvg[0]);
                        } catch (NumberFormatException nfe) {
                            loadAvgOneMin = -1.0;
                        }
                        TFACLogger.isalogger.debug("loadAvgOneMin: " + loadAvgOneMin);
                        try {
                            loadAvgFiveMin = Double.parseDouble(loadAvg[1]);
                        } catch (NumberFormatException nfe) {
                            loadAvgFiveMin = -1.0;
                        }
                        TFACLogger.isalogger.debug("loadAvgFiveMin: " + loadAvgFiveMin);
                        try {
                            loadAvgFifteenMin = Double.parseDouble(loadAvg[2]);
                        } catch (NumberFormatException nfe) {
                            loadAvgFifteenMin = -1.0;
                        }
                        TFACLogger.isalogger.debug("loadAvgFifteenMin: " + loadAvgFifteenMin);
                    }
                }


                long pctUser = -1L;
                try {
                    // Long.parseLong throws NumberFormatException for null or decimal text, so a
                    // missing or fractional value becomes -1.
                    pctUser = Long.parseLong(localHash.get("pct_user"));
                }
                catch (NumberFormatException nfe) {
                    pctUser = -1L;
                }

                long pctSys = -1L;
                try {
                    pctSys = Long.parseLong(localHash.get("pct_sys"));
                }
                catch (NumberFormatException nfe) {
                    pctSys = -1L;
                }

                long pctIowait = -1L;
                try {
                    pctIowait = Long.parseLong(localHash.get("pct_wio"));
                }
                catch (NumberFormatException nfe) {
                    pctIowait = -1L;
                }

                long pctIdle = -1L;
                try {
                    pctIdle = Long.parseLong(localHash.get("pct_idle"));
                }
                catch (NumberFormatException ex) {
                    pctIdle = -1;
                }

                long pctUtl = -1L;
                try {
                    pctUtl = Long.parseLong(localHash.get("pct_util"));
                }
                catch (NumberFormatException ex) {
                    pctUtl = -1;
                }

                // User, system and I/O-wait percentages alert above their thresholds, and idle
                // alerts below its threshold. Each call updates the metric's sample counter and
                // its flag in metricStatus.
                checkCpuThreshold(pctUser, "cpuusr", osSet, "gt");
                checkCpuThreshold(pctSys, "cpusys", osSet, "gt");
                checkCpuThreshold(pctIowait, "cpuio", osSet, "gt");
                checkCpuThreshold(pctIdle, "cpuidle", osSet, "lt");

                HashMap<String, String> metricValueMap = new HashMap<String, String>();
                final String METRIC_FORMAT = "%s=%s";

                // Cause strings look like CPU_USR=95 and are used when the CPU group triggers.
                metricValueMap.put("cpuusr", String.format(METRIC_FORMAT, "CPU_USR", pctUser));
                metricValueMap.put("cpusys", String.format(METRIC_FORMAT, "CPU_SYS", pctSys));
                metricValueMap.put("cpuio", String.format(METRIC_FORMAT, "CPU_IOWAIT", pctIowait));
                metricValueMap.put("cpuidle", String.format(METRIC_FORMAT, "CPU_IDLE", pctIdle));

                TFACLogger.isalogger.debug(metricStatus.get("cpu")
                                                       .toString());

                // Causes are listed for every CPU metric currently set, but only on the run where
                // the group first triggers.
                if ( ! miniCollectionDisabled && metricStatus.get("cpu").isTriggering() ) {

                    for ( String metric : metricStatus.get("cpu").getTriggeredMetrics() ) {
                        int[] values = getCpuData(metric);
                        addMiniCollectionCause(miniCollectionCauses, "OS_UTILIZATION", "CPU",
                                               metricValueMap.get(metric) + ", Threshold : " + metric
                                               + " >= " + values[0]);
                    }
                    osSet.add("cpu");
                    TFACLogger.isalogger.debug("Adding cpu to miniCollection");
                }

                ObjectBuilder.add(oss, "CPU_USR", pctUser);
                ObjectBuilder.add(oss, "CPU_SYS", pctSys);
                ObjectBuilder.add(oss, "CPU_IOWAIT", pctIowait);
                ObjectBuilder.add(oss, "CPU_IDLE", pctIdle);
                ObjectBuilder.add(oss, "CPU_UTIL", pctUtl);

                long runQueSize = -1L;
                try {
                    runQueSize = Long.parseLong(localHash.get("run_queue_size"));
                }
                catch (NumberFormatException ex) {
                    runQueSize = -1;
                }

                ObjectBuilder.add(oss, "RUN_QUEUE_SIZE", runQueSize);
                ObjectBuilder.add(oss, "LOAD_AVG_1MIN", loadAvgOneMin);
                ObjectBuilder.add(oss, "LOAD_AVG_5MIN", loadAvgFiveMin);
                ObjectBuilder.add(oss, "LOAD_AVG_15MIN", loadAvgFifteenMin);

            }

            // Sub-Section MEMORY_STATUS
            HashMap<String, String> memoryLocalHash = new HashMap<String, String>();
            for (HashMap<String, String> localHash : localMemoryList) {
                if (localHash.get("hostname") == null) {
                    TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localMemoryList. EntrySet=" + localHash.entrySet());
                    continue;
                }
                String hostnameMemory = localHash.get("hostname");
                if ( !hostnameMemory.equals(hostname) && !hostnameMemory.equals(hostnameLong) ) {
                    continue;
                }
                // This host's memory record is kept for the OS blackout lookup after the loop.
                memoryLocalHash = new HashMap<String, String>(localHash);
                double totalMemory = -1;
                try {
                    // Values such as 16384000 kB lose the unit suffix before parsing; unparsable
                    // numbers become -1.
                    totalMemory = Double.parseDouble(localHash.get("total_memory").replace(" kB",""));
                }
                catch (NumberFormatException nfe) {
                    totalMemory = -1;
                }

                double freeMemory = -1;
                try {
                    freeMemory = Double.parseDouble(localHash.get("free_memory").replace(" kB",""));
                }
                catch (NumberFormatException nfe) {
                    freeMemory = -1;
                }

                double swapTotalMemory = -1;
                try {
                    swapTotalMemory = Double.parseDouble(localHash.get("swap_total").replace(" kB",""));
                }
                catch (NumberFormatException nfe) {
                    swapTotalMemory = -1;
                }

                double swapFreeMemory = -1;
                try {
                    swapFreeMemory = Double.parseDouble(localHash.get("swap_free").replace(" kB",""));
                }
                catch (NumberFormatException nfe) {
                    swapFreeMemory = -1;
                }

                // Percentages are rounded to two decimals: total 16000000 and free 4000000 give
                // 0.75, times 10000 is 7500, and rounding then dividing by 100 gives 75.0. A zero
                // swap total gives NaN, which Math.round turns into 0, so swap usage reads 0.0.
                double memUtl = Math.round(((totalMemory - freeMemory)/totalMemory) * 10000.0)/100.0;

                double memSwapUtl = Math.round(((swapTotalMemory - swapFreeMemory)/swapTotalMemory) * 10000.0)/100.0;

                // Used percent and swap used percent alert above their thresholds; free memory,
                // swap total and free swap alert below theirs.
                checkMemThreshold(memUtl, "memutl", osSet, "gt");
                checkMemThreshold(freeMemory, "memfree", osSet, "lt");
                checkMemThreshold(swapTotalMemory, "memswaptotal", osSet, "lt");
                checkMemThreshold(swapFreeMemory, "memswapfree", osSet, "lt");
                checkMemThreshold(memSwapUtl,"memswaputl", osSet, "gt");

                HashMap<String, String> metricValueMap = new HashMap<String, String>();
                final String METRIC_FORMAT = "%s=%s";

                metricValueMap.put("memutl", String.format(METRIC_FORMAT, "MEM_USED_PERCENT", memUtl));
                metricValueMap.put("memfree", String.format(METRIC_FORMAT, "MEM_FREE_KB", freeMemory));
                metricValueMap.put("memswaptotal", String.format(METRIC_FORMAT, "MEM_SWAP_TOTAL_KB", swapTotalMemory));
                metricValueMap.put("memswapfree", String.format(METRIC_FORMAT, "MEM_SWAP_FREE_KB", swapFreeMemory));
                metricValueMap.put("memswaputl", String.format(METRIC_FORMAT, "MEM_SWAP_USED_PERCENT", memSwapUtl));

                TFACLogger.isalogger.debug(metricStatus.get("memory")
                                                       .toString());

                if ( ! miniCollectionDisabled && metricStatus.get("memory").isTriggering() ) {

                    for ( String metric : metricStatus.get("memory").getTriggeredMetrics() ) {
                        int[] values = getMemoryData(metric);
                        addMiniCollectionCause(miniCollectionCauses, "OS_UTILIZATION", "MEMORY", metricValueMap.get(metric) + ", Threshold : " + metric + " >= " + values[0]);
                    }
                    osSet.add("memory");
                    TFACLogger.isalogger.debug("Adding memory to miniCollection");
                }
                ObjectBuilder.add(oss, "MEM_TOTAL_KB", totalMemory);
                ObjectBuilder.add(oss, "MEM_FREE_KB", freeMemory);
                ObjectBuilder.add(oss, "MEM_USED_PERCENT", memUtl);
                ObjectBuilder.add(oss, "MEM_SWAP_TOTAL_KB", swapTotalMemory);
                ObjectBuilder.add(oss, "MEM_SWAP_FREE_KB", swapFreeMemory);
                ObjectBuilder.add(oss, "MEM_SWAP_USED_PERCENT", memSwapUtl);
            }

            // One OS blackout lookup, using the last local memory record, or an empty map if none
            // was found.
            setBlackoutStatusFor("OS", memoryLocalHash);
            ObjectBuilder.add(oss, "BLACKOUT", blackoutStatus);
            ObjectBuilder.add(oss, "BLACKOUT_COMMENT", blackoutComment);

            ObjectBuilder.add(json, "OS_UTILIZATION", oss);

            // One OS collector covers whichever of cpu, memory and disk are set, and receives the
            // file systems if any mounts crossed the threshold.
            if ( ! miniCollectionDisabled && osSet.size()>0 && doCollectionStatus) {
                TFAMiniCollector tc = new TFAMiniCollector(null, miniCollectionRoot_dirname, "OS", osAlerts);
                if (collectionDate == null) {
                    collectionDate = Calendar.getInstance().getTime();
                }
                if (osSet.size() > 0) {
                    tc.setOsAlerts(osSet);
                }
                if (fileSystemList.size() > 0) {
                    tc.setFileSystems(fileSystemList.keySet());
                }
                TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                tc.start();
                workers.add(tc);
                miniCollectionStarted = true;
            }

            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Completed section \"OS_SECTION\". Accumulated elapsed time : "
                                      + Utilities.elapsedTime(startTime) + " seconds.");
            tTimes.put("OS_UTILIZATION", String.valueOf(Utilities.elapsedTime(st_os)) + "->"
                                          + String.valueOf(Utilities.elapsedTime(startTime)));
            //end of section "OS_UTILIZATION"

            long st_dyna = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Starting section \"Dynamic Incidents\".");
            // Cleared so only dynamic-component events from this section can start the DYNAMIC
            // collector.
            incidents.clear();
            JsonArrayBuilder inc = factory.createArrayBuilder();
            // Each listed component is queried separately, and its events are appended to the same
            // array.
            ArrayList<String> user_defined_handlers = new ArrayList<String>();
            user_defined_handlers.add("dbaasapi");
            user_defined_handlers.add("CHA");
            user_defined_handlers.add("ATP");
            user_defined_handlers.add("RHPFPE");
            user_defined_handlers.add("MYSQLMPS");

            for (String component : user_defined_handlers) {
                TFACLogger.isalogger.debug("Checking for Dynamic incidents for component: " + component);
                String[][] dbutlfilters = {{"data_type", "event"}, {"hostname", ""}, {"component", component},
                                           {"from", tBef}, {"to", tNow}, {"name", ""}, {"chaincidentstate", ""}, {"content", ""},
                                           {"source", ""}, {"timestamp", ""}, {"source_path", ""}, {"source_type", ""},
                                           {"alertlevel", ""}, {"database", ""}, {"instance", ""}, {"pdbname", ""},
                                           {"t2target", ""}, {"t2value", ""}, {"t2tag", ""},
                                           {"collectionid", ""}};
                // Only CHA is sorted, which also turns on the tracking of raised and cleared CHA
                // events across runs.
                if ( component.equals("CHA") ) {
                    inc = getIncidents(dbutlfilters, inc, factory, "DYN", true, crsup && crsup_patch, databases);
                } else {
                    inc = getIncidents(dbutlfilters, inc, factory, "DYN", false, crsup && crsup_patch, databases);
                }
            }

            if ( ! miniCollectionDisabled && incidents.size() > 0 ) {
                TFACLogger.isalogger.info("Dynamic Incidents requiring Mini Collection Found: " + incidents.size());
                addMiniCollectionCause(miniCollectionCauses, "INCIDENTS", "INCIDENTS", "DYNAMIC INCIDENTS");
                TFAMiniCollector tc = new TFAMiniCollector(incidents, miniCollectionRoot_dirname, "DYNAMIC", osAlerts);

                if (collectionDate == null) {
                    collectionDate = Calendar.getInstance().getTime();
                }
                TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                tc.start();
                workers.add(tc);
                addEventsToMetadata(incidents);
                incidents.clear();
                miniCollectionStarted = true;
            } else {
                TFACLogger.isalogger.debug("No Dynamic Incidents requiring Mini Collection Found");
            }

            ObjectBuilder.add(json, "INCIDENTS", inc);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Completed section \"Dynamic Incidents\". Accumulated elapsed time : "
                                      + Utilities.elapsedTime(startTime) + " seconds.");
            tTimes.put("Dynamic Incidents", String.valueOf(Utilities.elapsedTime(st_dyna)) + "->"
                                             + String.valueOf(Utilities.elapsedTime(startTime)));

            // cstate section.
            long st_cstate = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Starting section \"Build Cstate\".");
            Set<String> cstateLogFiles = new HashSet<String>();
            JsonArrayBuilder cstate = factory.createArrayBuilder();

            String cstate_tBef = tBef;
            String cstate_tNow = tNow;
            // if there is a last added entry, start right after it
            if ( Global.lastCstateTimestamp != null &&
                 ! Global.lastCstateTimestamp.isEmpty() ) {
                try {
                    Date cstateDate = dateFormat.parse(Global.lastCstateTimestamp);
                    cstateDate.setTime( cstateDate.getTime() + 1 );
                    cstate_tBef = dateFormat.format(cstateDate);
                } catch (Exception e) {}
            }

            List<HashMap<String, String>> cstateList = TFADbUtlHelper.getIndexEntry(new String[][] {{"data_type", "cstate"},
                                                                                                    {"id", ""}, {"msg", ""}, {"object", ""}, {"ts", ""},
                                                                                                    {"status", ""}, {"err", ""},
                                                                                                    {"outputfile", ""}, {"errmsg", ""}, {"patchnum", ""},
                                                                                                    {"patch_homes", ""}, {"action", ""}, {"operation", ""},
                                                                                                    {"logfile", ""}, {"module", ""}, {"timestamp", ""},
                                                                                                    {"from", cstate_tBef}, {"to", cstate_tNow}},
                                                                                                   true, 1000);
            JsonObjectBuilder cstateObj = null;
            if ( cstateList != null && cstateList.size() > 0 ) {
                for ( HashMap<String, String> item : cstateList ) {
                    // ts is in seconds and is multiplied by 1000 for Date. A missing or
                    // non-numeric ts throws and ends the run in the outer handler.
                    long ts = Long.valueOf(item.get("ts"));
                    String file = item.get("logfile");
                    String timestamp = item.get("timestamp");

                    TFACLogger.isalogger.debug("TXN: " + item.get("id") + " Added to telemetry");

                    cstateObj = factory.createObjectBuilder();
                    ObjectBuilder.add(cstateObj, "TXN_ID", item.get("id"));
                    ObjectBuilder.add(cstateObj, "MODULE", item.get("module"));
                    ObjectBuilder.add(cstateObj, "OBJECT", item.get("object"));
                    ObjectBuilder.add(cstateObj, "ACTION", item.get("action"));
                    ObjectBuilder.add(cstateObj, "OPERATION", item.get("operation"));
                    ObjectBuilder.add(cstateObj, "ERRMSG", item.get("errmsg"));
                    ObjectBuilder.add(cstateObj, "MESSAGE", item.get("msg"));
                    ObjectBuilder.add(cstateObj, "LOGFILE", item.get("logfile"));
                    ObjectBuilder.add(cstateObj, "STATUS", item.get("status"));

                    Date date2 = new Date(ts*1000);
                    ObjectBuilder.add(cstateObj, "TIME", customFormat.format(date2));
                    cstate.add(cstateObj);

                    // The distinct log files of the entries go to the CSTATE collector.
                    cstateLogFiles.add(file);
                }
            }

            if ( ! miniCollectionDisabled && ! cstateLogFiles.isEmpty() ) {
                addMiniCollectionCause(miniCollectionCauses, "INCIDENTS", "INCIDENTS", "CSTATE");
                TFACLogger.isalogger.debug("CSTATE is requiring Mini Collection Found:"+cstateLogFiles.size());
                TFAMiniCollector tc = new TFAMiniCollector(null, miniCollectionRoot_dirname, "CSTATE", osAlerts);

                if (collectionDate == null) {
                    collectionDate = Calendar.getInstance().getTime();
                }
                TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                tc.setCstateLogs(cstateLogFiles);
                tc.start();
                workers.add(tc);
                miniCollectionStarted = true;
            }

            // The stored end is the query's upper bound, even when nothing was returned.
            Global.lastCstateTimestamp = cstate_tNow;

            ObjectBuilder.add(json, "CSTATE", cstate);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Completed section \"Build Cstate\". Accumulated elapsed time : "
                                      + Utilities.elapsedTime(startTime) + " seconds.");

            tTimes.put("Build Cstate", String.valueOf(Utilities.elapsedTime(st_cstate)) + "->"
                                        + String.valueOf(Utilities.elapsedTime(startTime)));
            //end of Cstate section

            long st_mc = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Starting section \"Mini Collection\".");
            // With collectors running, an older zip for the same minute is deleted and the zip
            // thread receives the workers, metadata, first collection time and a copy of the cause
            // map. Otherwise the collection id is empty and the unused directory is removed.
            if ( miniCollectionStarted ) {
                ObjectBuilder.add(json, "telemetrycollectionid", filePrefix + hostname);
                try {
                    Files.deleteIfExists(new File(zipFileName).toPath());
                    // The cause map is copied at its outer level only; the nested maps are shared.
                    java.lang.Thread tc = new TFAZipMiniCollection(workers, miniCollectionRoot_dirname, zipFileName, metadata, collectionDate, filePrefix + hostname, new HashMap<String, HashMap<String, ArrayList<String>>>(miniCollectionCauses));
                    TFAZipMiniCollection.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                    tc.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
           } else {
                ObjectBuilder.add(json, "telemetrycollectionid", "");
                // File.delete removes a directory only when it is empty.
                miniCollectionRoot_dir.delete();

           }

            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minuteValue + ".json . Completed section \"Mini Collection\". Accumulated elapsed time : "
                                      + Utilities.elapsedTime(startTime) + " seconds.");
            tTimes.put("Mini Collection", String.valueOf(Utilities.elapsedTime(st_mc)) + "->"
                                           + String.valueOf(Utilities.elapsedTime(startTime)));

            TFACLogger.isalogger.info( "TelemetryHandler processing completed for telemetry_" + minuteValue + ".json .  Total time= " + Utilities.elapsedTime(startTime) + ", entries => " + tTimes.entrySet() );

            // The JSON is built only after every section, so a failure in any section leaves no
            // new file for this minute.
            JsonObject jsonObj = json.build();
            try {
                Files.deleteIfExists(new File(jsonFileName).toPath());
            } catch (Exception e) {
                TFACLogger.isalogger.info("TelemetryHandler Exception new file, delete if exists ... "+e.getMessage());
                e.printStackTrace();
            }
            // writeJson reports success; on failure the returned message carries null instead of
            // the path.
            boolean isJSonFileCreated = JSONUtil.writeJson(jsonObj, jsonFileName);

            if (!isJSonFileCreated) {
                telemetryJsonFile = "null";
            } else {
                // The file's modified time is set to the run's start instant.
                new File(telemetryJsonFile).setLastModified(date.getTime());
            }

        } catch (Exception e) {
            // Any exception skips the remaining sections and the write. Collectors already started
            // keep running, and the collection directory is removed only if it is empty.
            TFACLogger.isalogger.info("TelemetryHandler Exception ... " + e.getMessage());
            e.printStackTrace();
            if (miniCollectionRoot_dir != null) {
                miniCollectionRoot_dir.delete();
            }
        }

        TFACLogger.isalogger.info("End - Generating Telemetry telemetry_" + minuteValue + ".json (" + new Date() + ") to "
                                  + telemetryJsonFile
                                  + ".Total time taken : "
                                  + Utilities.elapsedTime(startTime) + " seconds.");

        return "JsonFile to generate " + telemetryJsonFile;
    }

    /**
     * Looks up the cascading blackout for a target and stores the result in the shared fields. A
     * found blackout sets the comment to Target <target> : <event> - <reason> and takes the
     * collection flag from the blackout. When none is found, the comment is cleared and collection
     * is allowed.
     */
    private static void setBlackoutStatusFor( String component, HashMap<String, String> incident ) {
        Blackout.BlackoutInformation blkObj = BlackoutHierarchy.getInstance()
                                                               .findCascadeBlackout(component, incident);
        if ( blkObj != null ) {
            TFACLogger.handlerlogger.debug("setBlackoutStatusFor : Incident Type : " + component + " Data : " + incident.toString() + " a Blackout Event was found - Type : " + blkObj.getTargetType() + " Target : " + blkObj.getTarget() + " Event : " + blkObj.getEvent() + " doCollection : " + blkObj.doCollection());
            blackoutStatus = true;
            blackoutComment = "Target " + blkObj.getTarget() + " : ";
            blackoutComment += blkObj.getEvent() + " - " + blkObj.getReason() + " ";
            doCollectionStatus = blkObj.doCollection();
        } else {
            TFACLogger.handlerlogger.debug("setBlackoutStatusFor : Incident Type : " + component + " Data : " + incident.toString() + " - No Blackout was found");
            blackoutStatus = false;
            blackoutComment = "";
            doCollectionStatus = true;
        }
    }

    /**
     * Same as setBlackoutStatusFor, but matches blackouts by the event record for the incident
     * type.
     */
    private static void setBlackoutStatusForIncidents( String instanceType, HashMap<String, String> incidentData ) {
        Blackout.BlackoutInformation blkObj = BlackoutHierarchy.getInstance()
                                                               .findCascadeBlackoutByEvent(instanceType, incidentData);
        if ( blkObj != null ) {
            TFACLogger.handlerlogger.debug("setBlackoutStatusForIncidents "+" Type : "+instanceType+" RecordInfo : " + incidentData.toString() + " a Blackout Event was found - Type : " + blkObj.getTargetType() + " Target : " + blkObj.getTarget() + " Event : " + blkObj.getEvent() + " doCollection : " + blkObj.doCollection());
            blackoutStatus = true;
            blackoutComment = "Target " + blkObj.getTarget() + " : ";
            blackoutComment += blkObj.getEvent() + " - " + blkObj.getReason() + " ";
            doCollectionStatus = blkObj.doCollection();
        } else {
            TFACLogger.handlerlogger.debug("setBlackoutStatusForIncidents : Type : " + instanceType + " RecordInfo : " + incidentData.toString() + " - No Blackout was found");
            blackoutStatus = false;
            blackoutComment = "";
            doCollectionStatus = true;
        }
    }

    /**
     * Turns filter pairs into a map, such as {{hostname, n1}} into {hostname=n1}; a repeated name
     * keeps the later value.
     */
    private static void setBlackoutStatusFor( String component, String[][] filters ) {
        HashMap<String, String> components = new HashMap<>();
        for ( String[] filter : filters ) {
            components.put(filter[0], filter[1]);
        }
        setBlackoutStatusFor(component, components);
    }

    /**
     * Queries the index with the filters and appends one JSON object per accepted event to
     * incidentsList, which is also returned. Events that qualify for collection go into the static
     * incidents list. Each event's blackout lookup leaves its result in the shared blackout
     * fields. Type DYN keeps each event's own tag and severity; other types map them through
     * dbUtlIncidentTypeList.
     */
    private static JsonArrayBuilder getIncidents(String[][] filters, JsonArrayBuilder incidentsList, JsonBuilderFactory factory,
                                                 String type, boolean sortIt, boolean crsSet, HashMap<String, String> databases) {
        int raised_count = 0;
        int cha_count = 0;
        String text = "";
        String timestamp = "";
        String errorStack = "";
        String component = "";
        String urlHashBucket = "";
        String incidentFile = "";
        String homeStr = "";
        String alertLevel = "";
        String hostname = "";
        String database = "";
        String instance = "";
        String collectionId = "";
        String raw_log="";
        String pdbName = "";
        String tfa_tag = "";
        String tfa_tag_value = "";
        String tfa_target_title = "";
        String cha_event_state = "";

        JsonObjectBuilder incident = null;
        List<HashMap<String, String>> list_incidents = TFADbUtlHelper.getIndexEntry(filters, true, 1000);
        List<HashMap<String, String>> cha_cleared_events = new ArrayList<HashMap<String, String>>();

        // Sorting by timestamp puts raised events before their clears. Timestamps have the
        // 17-digit yyyyMMddHHmmssSSS form, which fits in a long and sorts numerically in time
        // order.
        if ( sortIt) {
            Collections.sort(list_incidents, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                    return Long.valueOf(a.get("timestamp")).compareTo(Long.valueOf(b.get("timestamp")));
                }
            });
            // raised_count is the number of events from this query; pending raised events from
            // earlier runs are appended after them.
            raised_count=list_incidents.size();
            if (!Global.telemetryStateEvents.isEmpty()) {
                list_incidents.addAll(Global.telemetryStateEvents);
            }
        }
        HashMap<String,String> previousIncident = null;
        // For CHA, cha_count counts the CHA events seen so far. While it is at most raised_count
        // the event came from this query; beyond that it is one of the appended pending events.
        for (HashMap<String, String> incidentItem : list_incidents) {
            TFACLogger.isalogger.debug("Processing returned event Fields: " + incidentItem);
            incident = factory.createObjectBuilder();
            text = incidentItem.get("name").toUpperCase();
            component = incidentItem.get("component");
            errorStack = incidentItem.get("content");
            hostname = incidentItem.get("hostname");
            database = incidentItem.get("database");
            instance = incidentItem.get("instance");
            pdbName = incidentItem.get("pdbname");
            tfa_target_title = incidentItem.get("t2target");
            tfa_tag_value = incidentItem.get("t2value");
            tfa_tag = incidentItem.get("t2tag");
            incidentFile = incidentItem.get("source_path");
            homeStr = incidentItem.get("source_type");
            raw_log = incidentItem.get("source");
            alertLevel = incidentItem.get("alertlevel");
            timestamp = incidentItem.get("timestamp");
            collectionId = incidentItem.get("collectionid");
            cha_event_state = incidentItem.get("chaincidentstate");

            // Counted before any skip, so a CHA startup line or details line also advances
            // cha_count.
            if(component.equalsIgnoreCase("CHA")) { cha_count++; }

            // Instance startup and reconfiguration lines are dropped.
            if ((errorStack.startsWith("Starting ORACLE instance")) || (errorStack.startsWith("Reconfiguration started"))) {
                continue;
            } else if (Pattern.compile(Pattern.quote("Incident details in"), Pattern.CASE_INSENSITIVE).matcher(errorStack).find()) {
                // attach the incident file to the previous incident of the same component and instance
                if ( previousIncident != null && previousIncident.get("timestamp").equals(timestamp) && previousIncident.get("component").equals(component) && previousIncident.get("instance").equals((instance)) ) {
                  // The path is put into the previous event's record, which is the same map object
                  // added to incidents, so the incidents list sees it. That event's JSON was
                  // already added and does not change.
                  final Pattern p_incidentFile = Pattern.compile("Incident details in: (.*)");//Note incidentFile is returned in capturing group.
                  Matcher m = p_incidentFile.matcher(errorStack);
                  if (m.find()) {
                    incidentFile = m.group(1);
                    TFACLogger.isalogger.debug("Adding incident file to previous event "+incidentFile);
                    previousIncident.put("incidentfile", incidentFile.trim());
                  }
                }

                // The details line itself does not become an incident and does not become the
                // previous event.
                continue;
            }

            if ( component == null || (component != null && component.length() == 0) ) {
                component = "UNK";
            }

            // RDBMS events name their instance in the JSON; other components leave it out here.
            if ( component != null && component.equalsIgnoreCase("RDBMS") && instance != null ) {
                ObjectBuilder.add(incident, "INSTANCE", instance);
            }

            ObjectBuilder.add(incident, "INCIDENT", errorStack);
            // COLLECTION_ID is written only when the record has one.
            if (null != collectionId) {
               ObjectBuilder.add(incident, "COLLECTION_ID", collectionId);
            }
            try {
                // Timestamps are re-rendered in the readable form; an unparsable one leaves
                // INCIDENT_TIME out.
                ObjectBuilder.add(incident, "INCIDENT_TIME", customFormat.format(dateFormat.parse(timestamp)));
            } catch (ParseException pe) {
                TFACLogger.isalogger.info("TelemetryHandler Exception INCIDENT TIME ... "+pe.getMessage());
                pe.printStackTrace();
            }


            String incidentTag = null;
            String incidentError = null;
            String incidentComponent =null;
            Integer severity = null;
            if (type.equals("DYN")) {
                TFADbUtlIncidentTypeList inctypelist = null;
                TFACLogger.isalogger.debug("Processing Dynamic Incident: ");

                incidentComponent = component;
                incidentError = errorStack;
                // Without a t2tag, the tag is built from component and name: ATP with name
                // ora-600:internal becomes ERRORS.ATP.ORA-600.INTERNAL.
                if (null == tfa_tag) incidentTag = "ERRORS." + component.toUpperCase() + "." + text.replaceAll(":", ".").toUpperCase();
                else incidentTag = tfa_tag;
                // alertlevel must be an integer string; otherwise NumberFormatException ends the
                // run in generateJson's outer handler.
                severity = Integer.valueOf(alertLevel);
                if (null != tfa_target_title) ObjectBuilder.add(incident, "T2TARGET", tfa_target_title);
                if (null != tfa_tag_value) ObjectBuilder.add(incident, "T2VALUE", tfa_tag_value);
                JsonObjectBuilder target = factory.createObjectBuilder();
                // A dynamic event without a hostname is attributed to this host.
                if ( null == hostname) {
                    ObjectBuilder.add(target,"hostname",Global.myhostname);
                } else {
                    ObjectBuilder.add(target,"hostname",hostname);
                }
                if(null != database) {
                    ObjectBuilder.add(target,"dbname",database);
                }
                if(null != instance) {
                    ObjectBuilder.add(target,"instance",instance);
                }
                if(null != pdbName) {
                    ObjectBuilder.add(target,"pdbname",pdbName);
                }
                // RHPFPE events also carry the home path and home type, taken from source_path and
                // source_type.
                if (component.equalsIgnoreCase("RHPFPE")) {
                    if(null != incidentFile) {
                        ObjectBuilder.add(target,"homepath",incidentFile);
                    }
                    if(null != homeStr) {
                        ObjectBuilder.add(target, "home_type", homeStr);
                    }
                }
                ObjectBuilder.add(incident, "TARGET", target);
                TFACLogger.isalogger.debug("Component: "+incidentComponent+" Error: "+incidentError+" Type: "+incidentTag+ " Severity: "+severity);
            } else {
                TFADbUtlIncidentTypeList<String, Integer> inctypelist = null;
                TFACLogger.isalogger.debug("Processing Mapped Incident: ");

                // The lookup falls back from <component>:<NAME> to <component>:<component>, then
                // to UNK:UNK.
                inctypelist = Global.dbUtlIncidentTypeList.get(component + ":" + text);
                if (inctypelist == null) {
                    inctypelist = Global.dbUtlIncidentTypeList.get(component + ":" + component);
                    if (inctypelist == null) {
                        inctypelist = Global.dbUtlIncidentTypeList.get("UNK:UNK");
                    }
                }
                incidentComponent = inctypelist.getIncComponent();
                incidentError = inctypelist.getIncError();
                incidentTag = inctypelist.getIncType();
                severity = inctypelist.getIncSeverity();

            }

            // The incident's blackout result feeds the BLACKOUT fields and the collection check
            // below, and it remains in the shared fields afterward.
            setBlackoutStatusForIncidents(type,incidentItem);

            ObjectBuilder.add(incident, "INCIDENT_TYPE", incidentTag);
            ObjectBuilder.add(incident, "SEVERITY", severity.intValue());
            ObjectBuilder.add(incident, "ACTION", "<action_tag>");
            if (component.equalsIgnoreCase("CHA")){
                TFACLogger.isalogger.info("CHA Event => "+incidentItem.entrySet());
                //add state only if it is present (since raw entries don't have it)
                if (null != cha_event_state) {
                    ObjectBuilder.add(incident, "STATE", cha_event_state);
                     //Adding raise events to Global list as there are chances that they are not cleared yet
                    if (cha_event_state.equals("RAISED") && cha_count <= raised_count) {
                        TFACLogger.isalogger.info("Adding raised event to the Global list");
                        Global.telemetryStateEvents.add(incidentItem);
                    }
                    //Remove the respective raised event from global list.
                    else if (cha_event_state.equals("CLEARED")) {
                        // A CLEARED event removes the matching pending raise and keeps it locally,
                        // so that same raise is skipped when it appears later in this list.
                        TFACLogger.isalogger.info("Received CLEARED Event , hence removing its respective RAISED event from Global list");
                        HashMap<String, String> cleared_event = removeElementFromStateEventList(incidentItem);
                        if (null != cleared_event) {
                            TFACLogger.isalogger.info("Adding cleared event in local map :clearedCHAEvents");
                            cha_cleared_events.add(cleared_event);
                        }
                        else {
                            TFACLogger.isalogger.info("This RAISED event does not exist in global map");
                        }
                    }
                    else if (cha_event_state.equals("RAISED") && cha_count > raised_count) {
                        //Raised event is cleared already
                        if(eventExistInClearedList(incidentItem,cha_cleared_events)) {
                            TFACLogger.isalogger.info("Given raised event already exists in cleared events list");
                            continue;
                        }
                        else if (crsSet && database != null && !databases.containsKey(database.toUpperCase())) {
                            TFACLogger.isalogger.info("Remove event: " + incidentItem.toString() + " DB: " + database + " not listed.");
                            removeElementFromStateEventList(incidentItem);
                            continue;
                        }
                        else {
                            TFACLogger.isalogger.info("Given raised event is not cleared yet,hence adding it to telemetry json");
                        }
                    }
                }
            }
            //Adding Blackout Status and Comment for Incidents

            ObjectBuilder.add(incident, "BLACKOUT", blackoutStatus);
            ObjectBuilder.add(incident, "BLACKOUT_COMMENT", blackoutComment);
            if ( null != instance ) TFACLogger.isalogger.info("doCollectionStatus : "+doCollectionStatus+" Instance : "+instance);
            // Only events with an instance, collection allowed and a component other than CHA or
            // RHPFPE feed collections.
            if ((doCollectionStatus) && (null != incidentComponent) && (!incidentComponent.equalsIgnoreCase("CHA")) && (!incidentComponent.equalsIgnoreCase("RHPFPE")) && (null != instance)) {
                TFACLogger.isalogger.info("Adding "+instance+" to incidents");
                incidents.add(incidentItem);
            }

            // Only events that reach this point become the previous event for Incident details
            // lines.
            previousIncident = incidentItem;
            incidentsList.add(incident);

        }
        return incidentsList;
    }

    /**
     * An event matches a cleared one when database, name, hostname and instance are all equal.
     */
    private static boolean eventExistInClearedList( HashMap<String, String> incidentData, List<HashMap<String ,String>> eventClearedList  ) {
        for (HashMap<String, String> cleared_events : eventClearedList) {
            if (cleared_events.get("database").equals(incidentData.get("database")) && cleared_events.get("name").equals(incidentData.get("name")) && cleared_events.get("hostname").equals(incidentData.get("hostname")) && cleared_events.get("instance").equals(incidentData.get("instance")) )
            {
                TFACLogger.isalogger.debug("Given event exists in Cleared List");
                return true;
            }
            TFACLogger.isalogger.debug("Given event does not exist in Cleared List of CHA Events");
        }

        return false;
    }

    /**
     * Removes the first pending event matching on database, name, hostname and instance, and
     * returns it, or returns null. Returning right after remove avoids continuing the for-each
     * over a list just changed, which for typical list types throws
     * ConcurrentModificationException.
     */
    private static HashMap<String, String> removeElementFromStateEventList( HashMap<String, String> incidentData ) {
        for (HashMap<String, String> state_events : Global.telemetryStateEvents) {
            if (state_events.get("database").equals(incidentData.get("database")) && state_events.get("name").equals(incidentData.get("name")) && state_events.get("hostname").equals(incidentData.get("hostname")) && state_events.get("instance").equals(incidentData.get("instance"))) {
                TFACLogger.isalogger.info("Removing entry from Global list ==>" + state_events.entrySet());
                Global.telemetryStateEvents.remove(state_events);
                return state_events;
            }
        }
        TFACLogger.isalogger.info("No RAISED event found for given CLEARED event => " + incidentData.entrySet());
        return null;
    }

    /**
     * Appends events to the metadata events list, creating the list on first use.
     */
    private static void addEventsToMetadata( List<HashMap<String, String>> current_incidents) {
        List<HashMap<String, String>> events = null;
        if (metadata.containsKey("events")) {
            events = (List<HashMap<String, String>>) metadata.get("events");
            events.addAll(current_incidents);
        } else {
            events = new ArrayList<HashMap<String, String>>();
            events.addAll(current_incidents);
        }
        metadata.put("events", events);
    }

    /**
     * Counts consecutive samples whose backup flag is neither -1 nor the configured value for this
     * check, under key <threshold>:<db> in thresholdCounters. When the count reaches the sample
     * setting, the check is added to backupAlertList and the counter latches at -1. Any -1 or
     * matching flag resets it to 0. Example with configured value 1 and 3 samples: flags 0,0,0
     * count 1, 2, 3 and alert on the third; further 0s stay latched until a 1 appears.
     */
    private static void checkDbBackupThreshold( String dbName, String threshold, int value, Set<String> backupAlertList ) {
        int alertSamples = 0;
        int alertTriggerCount = 0;
        int count = 0;
        int old_count = 0;

        if ( null != threshold ) TFACLogger.isalogger.debug("Checking Backup Thresholds DB: "+dbName+" for :"+threshold+" status: "+value);

        if (threshold.equals("cdbbackupstatus")) {
            alertSamples = Global.getCdbBackupSamples();
            alertTriggerCount = Global.getCdbBackupStatus();
        } 
        else if (threshold.equals("cdbbackupmissing")) {
            alertSamples = Global.getCdbBackupMissingSamples();
            alertTriggerCount = Global.getCdbBackupMissing();
        }
        else if (threshold.equals("arcbackupstatus")) {
            alertSamples = Global.getArcBackupSamples();
            alertTriggerCount = Global.getArcBackupStatus();
        }
        else if (threshold.equals("arcbackupmissing")) {
            alertSamples = Global.getArcBackupMissingSamples();
            alertTriggerCount = Global.getArcBackupMissing();
        } else {
            // Unknown names are only logged; no counter changes.
            TFACLogger.isalogger.info("Not a valid threshold check:'"+threshold+"'");
            return;
        }
        TFACLogger.isalogger.debug("samples: "+alertSamples);
        TFACLogger.isalogger.debug("threshold: "+alertTriggerCount);
        if (value != -1 && value != alertTriggerCount) {
            if (Global.thresholdCounters.get(threshold+":"+dbName)!= null) {
                count = Global.thresholdCounters.get(threshold+":"+dbName).intValue();
            }
            // -1 marks an alert that has already been raised for this database
            if (count != -1) {
                count += 1;
                TFACLogger.isalogger.debug("Threshold hit for "+threshold+" : "+value+" Times: "+count+" Samples: "+alertSamples);
                if (count >= alertSamples) {
                    TFACLogger.isalogger.debug("Threshold and samples hit for alert: "+threshold+" db: "+dbName);
                    backupAlertList.add(threshold);
                    count = -1;
                }
            }
            else {
                TFACLogger.isalogger.debug("Threshold and samples already hit for alert: "+threshold+" db: "+dbName);
            }
            Global.thresholdCounters.put(threshold+":"+dbName,count);
        } else {
            Global.thresholdCounters.put(threshold+":"+dbName,0);
        }
    }

    /**
     * Returns {threshold, samples} for a CPU metric; unknown names give {0, 0}.
     */
    private static int[] getCpuData( String metric ) {
        int arr[] = {0, 0};
        if ( metric.equals("cpuusr") ) {
            arr[0] = Global.getCpuUsrThreshold();
            arr[1] = Global.getCpuUsrSamples();
        }
        else if (metric.equals("cpusys")) {
            arr[0] = Global.getCpuSysThreshold();
            arr[1] = Global.getCpuSysSamples();
        }
        else if (metric.equals("cpuio")) {
            arr[0] = Global.getCpuIoThreshold();
            arr[1] = Global.getCpuIoSamples();
        }
        else if (metric.equals("cpuidle")) {
            arr[0] = Global.getCpuIdleThreshold();
            arr[1] = Global.getCpuIdleSamples();
        }
        return arr;
    }

    /**
     * checkCpuThreshold checks the cpu values for Os section in minicollection
     * trigger Note : if compare is lt, then less than threshold will be
     * processed if compare is gt, then greater than threshold will be processed
     * if compare is eq, then equal to threshold will be processed
     */
    private static void checkCpuThreshold( long value, String metric, Set<String> osSet, String compare ) {

        int[] values = getCpuData(metric);
        int threshold = values[0];
        int samples = values[1];
        // {0, 0} marks an unknown metric, so a metric configured with both values zero is skipped
        // as well.
        if ( threshold == 0 && samples == 0 ) {
            TFACLogger.isalogger.info("Not a valid threshold check:'"+metric+"'");
            return;
        }

        // Each hit adds to a per-metric counter in thresholdCounters. Reaching the sample count
        // sets the metric in the cpu group and restarts the count, and a miss resets the counter
        // and clears the metric. Example with 3 samples: hits on three consecutive runs set the
        // metric on the third.
        if (compareThreshold(value, threshold, compare)) {
            int count = Global.thresholdCounters.get(metric)
                                            .intValue();
            count++;
            TFACLogger.isalogger.debug("Threshold hit for "+metric+" : "+threshold+" MetricValue: "+value+" Times: "+count+" Samples: "+samples+" Compare: "+compare);
            if (count >= samples) {
                count = 0;

                // put this metric in metrics
                metricStatus.get("cpu")
                            .setMetricStatus(metric, true);
            }
            Global.thresholdCounters.put(metric, count);
        } else {
            Global.thresholdCounters.put(metric, 0);

            // remove metric if present
            metricStatus.get("cpu")
                        .setMetricStatus(metric, false);
        }
    }

    /**
     * Same shape as getCpuData, for memory metrics.
     */
    private static int[] getMemoryData( String metric ) {
        int arr[] = {0,0};
        if ( metric.equals("memutl") ) {
            arr[0] = Global.getMemoryUtlThreshold();
            arr[1] = Global.getMemoryUtlSamples();
        }
        else if ( metric.equals("memfree") ) {
            arr[0] = Global.getMemFreeThreshold();
            arr[1] = Global.getMemFreeSamples();
        }
        else if ( metric.equals("memswaptotal") ) {
            arr[0] = Global.getMemSwapTtlThreshold();
            arr[1] = Global.getMemSwapTtlSamples();
        }
        else if ( metric.equals("memswapfree") ) {
            arr[0] = Global.getMemSwapFreeThreshold();
            arr[1] = Global.getMemSwapFreeSamples();
        }
        else if ( metric.equals("memswaputl") ) {
            arr[0] = Global.getMemSwapUtlThreshold();
            arr[1] = Global.getMemSwapUtlSamples();
        }
        return arr;
    }

    /**
     * checkMemThreshold checks the memory values for Os section in minicollection
     * trigger Note : if compare is lt, then less than threshold will be
     * processed if compare is gt, then greater than threshold will be processed
     * if compare is eq, then equal to threshold will be processed
     */
    private static void checkMemThreshold( double value, String metric, Set<String> osSet, String compare ) {

        int[] values = getMemoryData(metric);
        int threshold = values[0];
        int samples = values[1];
        // Same skip rule as for CPU metrics.
        if ( threshold == 0 && samples == 0 ) {
            TFACLogger.isalogger.info("Not a valid threshold check:'"+metric+"'");
            return;
        }

        // Same counting as checkCpuThreshold, applied to the memory group.
        if (compareThreshold(value, threshold, compare)) {
            int count = Global.thresholdCounters.get(metric)
                                                .intValue();
            count++;
            TFACLogger.isalogger.debug("Threshold hit for "+metric+" : "+threshold+" MetricValue: "+value+" Times: "+count+" Samples: "+samples+" Compare: "+compare);
            if (count >= samples) {

                // put this metric in metrics
                metricStatus.get("memory")
                            .setMetricStatus(metric, true);
                count = 0;
            }
            Global.thresholdCounters.put(metric, count);
        } else {
            Global.thresholdCounters.put(metric, 0);

            // remove metric if present
            metricStatus.get("memory")
                        .setMetricStatus(metric, false);
        }
    }

    /**
     * lt, gt and eq compare strictly, ignoring case in the operator name; any other operator
     * returns false. eq needs an exact double match.
     */
    private static boolean compareThreshold( double currentValue, int thresholdValue, String compare ) {
        if ( compare.equalsIgnoreCase("lt") ) {
            return Double.compare(currentValue, thresholdValue) < 0 ? true : false;
        }
        else if ( compare.equalsIgnoreCase("gt") ) {
            return Double.compare(currentValue, thresholdValue) > 0 ? true : false;
        }
        else if ( compare.equalsIgnoreCase("eq") ) {
            return Double.compare(currentValue, thresholdValue) == 0 ? true : false;
        }
        return false;
    }

    /**
     * Long version for the integer CPU percentages; the int threshold widens to long.
     */
    private static boolean compareThreshold( long currentValue, int thresholdValue, String compare ) {
        if ( compare.equalsIgnoreCase("lt") ) {
            return Long.compare(currentValue, thresholdValue) < 0 ? true : false;
        }
        else if ( compare.equalsIgnoreCase("gt") ) {
            return Long.compare(currentValue, thresholdValue) > 0 ? true : false;
        }
        else if ( compare.equalsIgnoreCase("eq") ) {
            return Long.compare(currentValue, thresholdValue) == 0 ? true : false;
        }
        return false;
    }

    /**
     * Logs the thread name, message and stack trace of any exception that escapes a thread using
     * this handler.
     */
    private static final class UncaughtExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException( java.lang.Thread t, Throwable e ) {
            TFACLogger.isalogger.error("Exception in Thread " + t.getName() + ". Message : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Tracks which metrics of one group are set, plus a latch so the group triggers once per
     * episode. isTriggering is true only when some metric is set and the latch is off, and it then
     * turns the latch on; when no metric is set it turns the latch off. Example: with cpuusr set,
     * repeated calls give true, then false; after cpuusr clears and is set again, the next call
     * gives true once more.
     */
    private static class MetricStatus {
        private Boolean                    status;
        private HashMap<String, Boolean> metrics;

        public MetricStatus() {
            metrics = new HashMap<String, Boolean>();
            status = false;
        }

        /**
         * Turns off the latch without touching the metric flags, so the next isTriggering call can
         * report again.
         */
        public void resetStatus() {
            status = false;
        }

        /**
         * A metric once seen stays in the map, holding false after it is cleared.
         */
        public void setMetricStatus( String metric, Boolean value ) {
            metrics.put(metric, value);
        }

        public boolean isTriggering() {
            boolean result = false;
            for ( String key : metrics.keySet() ) {
                result |= metrics.get(key);
            }

            if ( !result ) {
                status = false;
                TFACLogger.isalogger.debug("Metric Status- setting status to false");
            }
            else {
                // only trigger on the transition into the triggered state
                result = result && !status;
                if ( result ) {
                    TFACLogger.isalogger.debug("Metric Status- setting status to true");
                    status = true;
                }
            }

            return result;
        }

        /**
         * Returns the metrics currently set, in HashMap order.
         */
        public List<String> getTriggeredMetrics() {
            List<String> items = new ArrayList<String>();
            for ( String key : metrics.keySet() ) {
                if ( metrics.get(key) ) {
                    items.add(key);
                }
            }
            return items;
        }

        /**
         * Prints the status, then one line per metric, for debug logs.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Status: ")
              .append(status);
            for ( String k : metrics.keySet() ) {
                sb.append("\n")
                  .append(k)
                  .append(": ")
                  .append(metrics.get(k));
            }
            return sb.toString();
        }
    }

}
