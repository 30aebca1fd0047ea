/*
 * Scans one log file on its own thread and turns matching lines into index records, telemetry
 * cleanup and critical events. The constructor keeps only the search strings for this file's type.
 * run() checks that the index holds search strings for the type, picks a checkpoint time and calls
 * runRTScan. runRTScan seeks to a start position and reads line by line through readNextLine,
 * either tailing or stopping at end of file. Each line goes through date tracking, an index
 * pattern lookup and per-event handling. The fields currPos, lastTimestamp, offsetFromTimestamp
 * and keepReading form the restart point saved to the file entity, and keepReading is cleared by
 * the interrupt methods.
 */
package oracle.rat.tfa.analysis;

import com.sleepycat.je.ThreadInterruptedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.handlers.TelemetryHandler;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexUtils;
import oracle.rat.tfa.managers.FloodControlManager;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.InternalSearchString;
import oracle.rat.tfa.type.OracleVersionType;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.BogusException;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RandomFileReader;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.util.ValidateType;
import oracle.tfa.common.HsJvmHeapDumper;

// Start Scanning a File
public class DriverClassMT extends Thread {

    /**
     * The file record being scanned. Its analysis timestamp, byte offset and offset-from-timestamp
     * are read to choose where scanning starts and are written back as the restart point.
     */
    private FileEntity fileEntity;
    private MatchDates dateMatcher;
    /**
     * Mode string compared against "RT" (tail and wait for new lines) and "OD" (stop at end of
     * file); any other value takes neither of those branches.
     */
    private String RTFlag;
    /**
     * Event id to search string, holding only strings whose search files include this file's type.
     * An index hit's id is looked up here before the stricter per-string match.
     */
    private Map<String, SearchString> mySearchStrings;
    /**
     * Filled in run() only in real-time mode with internal search strings enabled; otherwise it
     * stays null, which the matching loop in runRTScan checks for.
     */
    private Vector<InternalSearchString> internalSearchStrings;
    /**
     * Timestamp of the most recent dated line, after the session time-zone shift. Undated lines
     * inherit it, and it is the time saved as the restart point.
     */
    private Date lastTimestamp;
    /**
     * Volatile because the interrupt methods may clear it from another thread; the read loop tests
     * it before each line and again at several points while handling a match.
     */
    private volatile boolean keepReading = true;
    private String printfac = "SCAN";
    private String type = null;
    /**
     * Cell list taken from the last validated cell-inaccessible line. It is not reset per line, so
     * addCriticalEvent attaches the most recent value to any later new event as well.
     */
    private String cellIps = null;
    /**
     * Shared by all instances and used only by write_meta_to_file, which locks on it because
     * SimpleDateFormat keeps mutable state. runRTScan declares its own local sdf with another
     * pattern.
     */
    private static final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Byte position just after the last line read. readNextLine and every seek keep it in step
     * with the file pointer, and it is saved as the restart offset.
     */
    private long currPos = 0;
    /**
     * Lines read since the last periodic checkpoint. readNextLine increments it, including reads
     * made inside the parameter block, and runRTScan resets it once it reaches 200.
     */
    private int numLineOffset = 0;
    /**
     * Caps both the rows returned by the shared search-string searcher and the number of returned
     * patterns tested against each line.
     */
    private static final int MAX_HITS = 5;

    /**
     * Captures the file entity and mode and builds the filtered search-string map; nothing is read
     * from the file until the thread runs.
     */
    public DriverClassMT(FileEntity fileEntity, Vector<SearchString> mySearchStrings,
            MatchDates dateMatcher, String RTFlag) {
        this.fileEntity = fileEntity;
        // CR and LF characters are removed so the type compares equal to the search-file names in
        // createPrivateCopy and to the filetype query in run.
        this.type = fileEntity.getType().replaceAll("(\\r|\\n)", "");
        // The dateMatcher argument is not kept; the shared MatchDates instance is used for every
        // date search.
        this.dateMatcher = MatchDates.getInstance();
        this.RTFlag = RTFlag;
        // Must come after type is assigned, because the filter compares each search file against
        // type.
        createPrivateCopy(mySearchStrings);
        HsJvmHeapDumper.installDumper(this);
    }

    /**
     * Decides whether the file can be scanned, fixes the starting checkpoint, hands off to
     * runRTScan, and always finishes by storing the restart point when a timestamp is known. A
     * BogusException thrown before the checkpoint is chosen leaves lastTimestamp null, so nothing
     * is stored in that case.
     */
    @Override
    public void run() {
        // Stays true only for a file with no prior analysis; runRTScan uses false to skip forward
        // to the stored checkpoint in large files.
        boolean firstTime = true;
        boolean getAll = true;
        // contentEquals throws if RTFlag is null, so callers must always pass a mode string.
        boolean realTime = RTFlag.contentEquals("RT");
        int offsetFromTimestamp = 0;
        String scannedFile = fileEntity.getFileName();
        Map<String, String> qHash = new HashMap<String, String>();
        if (realTime && Global.kvBool.get("rtscan").booleanValue()) {
            TFACLogger.scanlogger.info("Running in Real Time Tail Mode for :"
                    + scannedFile);
        } else {
            TFACLogger.scanlogger.info("Running in On Demand Mode for :"
                    + scannedFile);
        }
        try {

            // A type with no search strings in the index would only produce lines that can never
            // match. The query asks for at most MAX_HITS ids, and zero rows aborts the scan
            // through BogusException.
            if (type != null) {
                TFACLogger.scanlogger.debug("Scannig file " + scannedFile + " of type " + type);
                // Spaces are removed to match the form runRTScan uses for the per-line query, so a
                // type "alert log" is queried as "alertlog".
                qHash.put("filetype", type.replace(" ", ""));
                // This row limit stays set on the shared searcher, so the per-line IMSearch calls
                // in runRTScan also return at most MAX_HITS rows.
                IndexGlobals.ssSearcher.setMaxRows(MAX_HITS);
                if (IndexGlobals.ssSearcher.IMSearch(qHash, "id").size() == 0) {
                    TFACLogger.scanlogger.debug("Not scanning file " + scannedFile + " as no search strings found for type " + type);
                    throw new BogusException();
                }
            } else {
                TFACLogger.scanlogger.debug("File type not found for " + scannedFile);
                throw new BogusException("");
            }

            // A resumed file continues from its stored analysis timestamp, which runRTScan later
            // reads back through getAnalysisTimestamp.
            if (fileEntity.getAnalysisStarted()) {
                TFACLogger.scanlogger.info("Analysis already started for the file" + scannedFile);
                lastTimestamp = fileEntity.getAnalysisTimestamp();
                TFACLogger.scanlogger.info("Previous check point - : " + lastTimestamp);
                firstTime = false;
            } else {
                getAll = true;
                TFACLogger.scanlogger.info("Scanning file " + scannedFile + " for the first time");
                // The starting checkpoint is the file's first timestamp, but never earlier than
                // 168 hours (7 days) before now. A file whose first entry is 10 days old, or which
                // has no first timestamp, starts at now minus 7 days.
                lastTimestamp = fileEntity.getFirstTime();
                Calendar m_calendar = Calendar.getInstance();
                m_calendar.add(Calendar.HOUR, -168);
                if (lastTimestamp == null || lastTimestamp.before(m_calendar.getTime())) {
                    lastTimestamp = m_calendar.getTime();
                }

                TFACLogger.scanlogger.info("Starting check point - : " + lastTimestamp);
                // The checkpoint is put on the entity rather than only kept locally, because
                // runRTScan reads it back from the entity to locate the start position.
                fileEntity.setAnalysisTimestamp(lastTimestamp);
                fileEntity.setAnalysisStarted();
            }
            // Real-time mode collects the internal search strings whose search file equals this
            // type, ignoring case. A fresh vector is built on each call, so nothing is carried
            // over from another scanner.
            if (realTime && Global.kvBool.get("rtscan").booleanValue()) {
                getAll = true;
                if (Global.isInternalSearchString()) {
                    internalSearchStrings = new Vector<InternalSearchString>();
                    for (InternalSearchString searchString : AllSearchStrings.getInstance().getInternalSearchStrings()) {
                        if (searchString.getSearchFile() != null && searchString.getSearchFile().equalsIgnoreCase(type)) {
                            TFACLogger.scanlogger.debug("type " + type + " searchString.getSearchFile() " + searchString.getSearchFile());
                            internalSearchStrings.add(searchString);
                        }
                    }
                }
                // getAll is true on every path through run, so runRTScan always treats undated or
                // text-bearing lines as match candidates.
                runRTScan(getAll, firstTime);
            } else {
                // On-demand scans also run only while the global rtscan flag is on; with it off
                // the thread does nothing and goes straight to saving.
                if (Global.kvBool.get("rtscan").booleanValue()) {
                    runRTScan(true, firstTime);
                }
            }
        } catch (BogusException e) {
            // Covers both a missing type and a type with no indexed search strings; both share
            // this one message.
            TFACLogger.scanlogger.error("File Type is Null or No Search strings specified for file type");
            e.printStackTrace();
        } catch (ThreadInterruptedException e) {
            // Ignore
        } catch (Exception e) {
            TFACLogger.scanlogger.error("Exception in Driver class thread");
            e.printStackTrace();
        }

        // Unlike saveRestartPoint, this final save also records the byte offset, and it goes
        // through FileEntityDA. It runs after a normal end, an interrupt or any caught exception.
        if (Global.getSaveRestartPoint() && lastTimestamp != null) {
            TFACLogger.scanlogger.debug("Saving the restart point for this file : " + lastTimestamp);
            fileEntity.setAnalysisStarted();
            fileEntity.setAnalysisTimestamp(lastTimestamp);
            fileEntity.setOffset(currPos);
            fileEntity.store(new FileEntityDA());
        }

        TFACLogger.scanlogger.info("DriverMT: Completed : " + Utilities.getDateTime());
    }

    /**
     * Stores the timestamp checkpoint and then clears keepReading on every path: a
     * ThreadInterruptedException clears it and returns, and other exceptions are logged and fall
     * through. The loop only stops at its next check of the flag, so a sleep or a search already
     * under way finishes first.
     */
    public void interruptRTScan() {
        try {
            if (saveRestartPoint())
                TFACLogger.scanlogger.info("interruptRTScan, Saving the restart point: " + lastTimestamp + " for file: "
                        + fileEntity.getFileName());
        } catch (ThreadInterruptedException e) {
            keepReading = false;
            return;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                TFACLogger.scanlogger.error("DriverClassMT : Exception while interrupting RT Scan: "
                        + e.getMessage());
            }
        }
        keepReading = false;
    }

    /**
     * Behaves exactly like interruptRTScan: a timestamp-only save followed by clearing keepReading
     * on every path.
     */
    public void interruptODScan() {
        try {
            if (saveRestartPoint())
                TFACLogger.scanlogger.info("interruptODScan, Saving the restart point: " + lastTimestamp + " for file: "
                        + fileEntity.getFileName());
        } catch (ThreadInterruptedException e) {
            keepReading = false;
            return;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                TFACLogger.scanlogger.error("DriverClassMT : Exception while interrupting RT Scan: "
                        + e.getMessage());
            }
        }
        keepReading = false;
    }

    /**
     * Saves only the analysis timestamp, not the byte offset, and returns whether anything was
     * written so callers can log it.
     */
    private boolean saveRestartPoint() {
        if (Global.getSaveRestartPoint() && lastTimestamp != null) {
            fileEntity.setAnalysisStarted();
            fileEntity.setAnalysisTimestamp(lastTimestamp);
            fileEntity.store(new FileEntityDA());
            return true;
        }
        return false;
    }

    /**
     * Positions the file, then loops reading lines until keepReading or the global rtscan flag
     * goes false. Each line updates the date state, records startup, shutdown and incident
     * markers, and, when it is a candidate, is matched against indexed patterns and handled as an
     * event. The thread-map entry and the in-memory offset are cleared or set only on a normal
     * exit; the finally block closes resources on every path.
     */
    private void runRTScan(boolean getAll, boolean firstTime)
    {
        // Counts characters read since the last dated line; it is reset on each dated line and
        // saved so a resume at the same timestamp can skip lines already handled.
        int offsetFromTimestamp = 0;
        String prevStr = null;
        String str = null;
        String scannedFile = fileEntity.getFileName();
        // Same space-free form as the type check in run, so both index queries use one filetype
        // value.
        String scannedType = fileEntity.getType().replace(" ", "");
        String traceFile = null;
        DateFormatType dft = null;
        DateSearchResult res = null;
        // Gives a 17-digit year-to-millisecond stamp; it is written unquoted as the JSON timestamp
        // and matches the format eventDependecySatisfied parses back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String hostname = new Host().getHostname().trim();
        java.util.Date currDate = null;
        java.util.Date skipTillDate = null;
        BufferedWriter bw = null;
        RandomAccessFile raf = null;
        // Cleared only when a large file is tail-skipped, because the seek can land mid-line;
        // lines are then dropped until the first dated one.
        boolean dateFoundFlag = true;
        // With skipTillDate, drops lines dated before the stored checkpoint after a tail seek on a
        // resumed scan.
        boolean skipContent = false;
        // Set when a shutdown marker is seen so that end of file ends the loop instead of waiting;
        // any later line clears it and tailing continues.
        boolean instanceShutdown = false;
        // Makes the next event record after a critical event log at info level, after which it is
        // cleared.
        boolean genzip = false;
        HashMap jsonHashMap = null;
        String indexDir = Properties.outputDir + File.separator + "index";
        String collectionId = "";
        boolean isOnDemandMode = RTFlag.contentEquals("OD");
        TFACLogger.scanlogger.info("Scanning started for - " + scannedFile + ", In Mode : " + RTFlag);
        try {
            raf = new RandomAccessFile(new File(scannedFile), "r");

            long file_size = new File(scannedFile).length();
            // Integer division truncates, so a 2,500,000-byte file counts as 2 MB; the skip
            // applies only when that value is strictly above the threshold.
            long file_size_mb = file_size / (1024 * 1024);
            TFACLogger.scanlogger.debug("File size in MB " + file_size_mb);
            if (file_size_mb > Global.getSkipScanThreshold()) {
                try {
                    dateFoundFlag = false;
                    // Starts 1,000,000 bytes before the end, so a 50,000,000-byte file is read
                    // from byte 49,000,000. With a threshold of zero or more, the file is at least
                    // 1,048,576 bytes here, so the seek position is positive.
                    long cut_size = 1000000;
                    long skip_pos = file_size - cut_size;
                    TFACLogger.scanlogger.debug("Scan file from : " + skip_pos);
                    raf.seek(skip_pos);
                    currPos = skip_pos;
                    // On a resumed scan the tail may still hold lines older than the checkpoint,
                    // so those are skipped by date in the loop.
                    if (!firstTime) {

                        Date checkPoint = fileEntity.getAnalysisTimestamp();
                        TFACLogger.scanlogger.debug("Start scan from : " + checkPoint);
                        if (checkPoint != null)
                            skipTillDate = checkPoint;
                        skipContent = (skipTillDate != null);
                    }
                } catch (Exception e) {
                    TFACLogger.scanlogger.error("Exception while skipping content1");
                    e.printStackTrace();
                }

            } else {

                try {
                    // Smaller files are positioned by a binary search for the checkpoint date;
                    // with no checkpoint, offset -1 takes the start-of-file branch below.
                    Date checkPointDate = fileEntity.getAnalysisTimestamp();
                    RandomFileReader rafr = new RandomFileReader(fileEntity);
                    long offset = 0;
                    if (checkPointDate != null) {
                        offset = rafr.binarySearch(checkPointDate);
                    } else {
                        offset = -1; //start from the head of the file
                        TFACLogger.logger.info("AnalysisTimestamp() is not set yet, No date to search for, file: "
                                + fileEntity.getFileName());
                    }

                    TFACLogger.scanlogger.debug("Date Found Start Position : " + offset);
                    long skip = 0;
                    if (offset < 0) {
                        skip = 0;
                    } else {
                        // A stored offset wins when it lies beyond the date position and inside
                        // the file. Example: found 4,000, stored 9,500, size 12,000 gives a seek
                        // to 9,500. With stored 3,000, or stored 20,000 in a file now 12,000 bytes
                        // long, the seek goes to 4,000 plus the stored offset-from-timestamp, say
                        // 120, so 4,120, and the counter starts at 120.
                        if (fileEntity.getOffset() > offset && fileEntity.getOffset() <= file_size) {
                            TFACLogger.scanlogger.debug("Offset is : " + fileEntity.getOffset());
                            skip = fileEntity.getOffset();
                        } else {
                            TFACLogger.scanlogger.debug("Offset from last time stampt is : "
                                    + fileEntity.getOffsetFromTimeStamp());
                            skip = offset + fileEntity.getOffsetFromTimeStamp();
                            offsetFromTimestamp = fileEntity.getOffsetFromTimeStamp();
                        }
                    }
                    raf.seek(skip);
                    currPos = skip;

                } catch (Exception e) {
                    // On failure the pointer stays where the file was opened, at byte 0.
                    TFACLogger.scanlogger.error("Exception while skipping content2");
                    e.printStackTrace();
                }
            }

            // Testing the global flag on every line lets it stop all scanners at their next line,
            // just as keepReading stops this one.
            while (keepReading && Global.kvBool.get("rtscan").booleanValue()) {

                //Read the Line
                str = readNextLine(raf);
                // Null means end of file or truncation, since readNextLine reads nothing when the
                // position is at or past the current length.
                if (str == null) {
                    if (isOnDemandMode)//Reached end of file for OD Scan
                    {
                        keepReading = false;
                        TFACLogger.scanlogger.error("Reached End of File for OD Scan, file: "+scannedFile);
                        continue;
                    }
                    // After a shutdown marker the file is not expected to grow, so end of file
                    // ends the scan instead of polling.
                    if (instanceShutdown) {
                        TFACLogger.scanlogger.info("Stop reading as instance has been shutdown");
                        keepReading = false;
                        continue;
                    } else {
                        try {
                            Thread.sleep(1000); //sleep for one second
                        } catch (InterruptedException er) {
                            TFACLogger.scanlogger.debug("Thread Interrupted will break from Read loop and complete");
                            keepReading = false;
                        }
                    }
                    continue;
                } else {
                    // More lines after a shutdown marker mean the file is active again, so the
                    // next end of file goes back to polling.
                    if (instanceShutdown) {
                        instanceShutdown = false;
                    }
                }
                TFACLogger.scanlogger.debug("String from Logfile : " + str);
                // Counted before trimming; RandomAccessFile.readLine drops the line terminator and
                // turns each byte into one char, so this adds the byte length of the line minus
                // its terminator.
                offsetFromTimestamp += str.length();

                // Trimming after counting keeps the offset exact while still dropping blank lines
                // from all later checks.
                str = str.trim();
                if (str.length() == 0) {
                    continue;
                }
                TFACLogger.scanlogger.debug("Offset from timestamp : " + offsetFromTimestamp);
                /**
                 * Extract the Oracle Database version from alert log,
                 * check assigned value in fileEntity, compare and if
                 * found different update fileEntity, and commit transaction
                 **/
                if (str.contains("Oracle Database")) {
                    // Parses the version from this line; the stored version string is parsed below
                    // for comparison.
                    OracleVersionType oVerFromAlertLog = new OracleVersionType(str, true);
                    OracleVersionType oVerFromFileEntity = null;
                    String fileEntityInstance = fileEntity.getInstance();
                    String fileEntityOracleVersion = fileEntity.getOracleVersion();
                    // With no stored version, the one found is stored and the date pattern and
                    // cached format dft are cleared, so the date format is detected again from the
                    // following lines.
                    if (fileEntityOracleVersion == null && oVerFromAlertLog.toString() != null) {
                        fileEntity.setOracleVersion(oVerFromAlertLog.toString());
                        dft = null;
                        fileEntity.setDatePattern(null);
                        fileEntity.store();
                        TFACLogger.scanlogger.debug("DriverClassMT oracleversion, reset date pattern orclver01.");
                    } else if (fileEntityOracleVersion != null) {
                        oVerFromFileEntity = new OracleVersionType(fileEntityOracleVersion, false);
                        // Only a stored version below major 12 maintenance 2 going to 12.2 or
                        // later also resets the date pattern. For example stored 12.1 with log
                        // 12.2 resets it, while stored 11.2 with log 12.2 fails the maintenance
                        // test and falls to the plain update below.
                        if ((oVerFromFileEntity.getMajorRelNum() <= 12 && oVerFromFileEntity.getMaintenanceRelNum() < 2)
                                && (oVerFromAlertLog.getMajorRelNum() >= 12 && oVerFromAlertLog.getMaintenanceRelNum() >= 2)) {
                            fileEntity.setOracleVersion(oVerFromAlertLog.toString());
                            dft = null;
                            fileEntity.setDatePattern(null);
                            fileEntity.store();
                            TFACLogger.scanlogger.debug(
                                    "DriverClassMT oracleversion, reset date pattern orclver02.");
                        } else {
                            // Any other change in major or maintenance number updates the stored
                            // version but keeps the date pattern and cached format.
                            if (oVerFromFileEntity.getMajorRelNum() != oVerFromAlertLog.getMajorRelNum()
                                    || oVerFromFileEntity.getMaintenanceRelNum() != oVerFromAlertLog
                                            .getMaintenanceRelNum()) {
                                fileEntity.setOracleVersion(oVerFromAlertLog.toString());
                                fileEntity.store();
                                TFACLogger.scanlogger.debug("DriverClassMT oracleversion updated.");
                            }
                        }
                    }
                    TFACLogger.scanlogger.debug(
                            "DriverClassMT oracleversion fileEntityOracleVersion : " + fileEntityOracleVersion
                                    + ", fileEntityInstance : " + fileEntityInstance);
                    TFACLogger.scanlogger.debug("DriverClassMT oracleversion from alert log = "
                            + oVerFromAlertLog.getMajorRelNum() + "." + oVerFromAlertLog.getMaintenanceRelNum()
                            + "." + oVerFromAlertLog.getFusionMwRelNum() + "."
                            + oVerFromAlertLog.getCompRelNum() + "." + oVerFromAlertLog.getPlatRelNum());
                    if (oVerFromFileEntity != null) {
                        TFACLogger.scanlogger.debug("DriverClassMT oracleversion from fileEntity = "
                                + oVerFromFileEntity.getMajorRelNum() + "." + oVerFromFileEntity.getMaintenanceRelNum()
                                + "." + oVerFromFileEntity.getFusionMwRelNum() + "."
                                + oVerFromFileEntity.getCompRelNum() + "." + oVerFromFileEntity.getPlatRelNum());
                    }
                    TFACLogger.scanlogger.debug("DriverClassMT oracleversion, database : "
                            + fileEntity.getDatabase() + ", instance : " + fileEntity.getInstance()
                            + ", component : " + fileEntity.getComponent() + ", category : "
                            + fileEntity.getCategory() + ", type : " + fileEntity.getType()
                            + ", oracleverion: " + fileEntity.getOracleVersion());
                }
                // Lines read during this iteration may have cleared keepReading through an
                // interrupt, so nothing further is done for such a line.
                if (keepReading) {
                    // After the first successful search the found format is cached in dft and
                    // reused, which is cheaper than a full search; dft is cleared only by a
                    // version change above.
                    if (dft != null) {
                        res = dateMatcher.searchReuseFormat(str, dft);
                        TFACLogger.scanlogger.debug("DriverClassMT called dateMatcher.searchReuseFormat(str, dft)");
                    } else {
                        res = dateMatcher.searchForDate(str,fileEntity);
                        TFACLogger.scanlogger.debug("DriverClassMT called dateMatcher.searchForDate(str, fileEntity)");
                        if (res != null) {
                            dft = res.getDft();
                        }
                    }
                    if (res != null) {
                        currDate = res.getDateFound();
                        // A dated line restarts the offset count, so the stored offset is always
                        // measured from the last dated line.
                        offsetFromTimestamp = 0;
                    } else {
                        currDate = null;
                    }
                    // Applies only after a tail seek: undated lines before the first date are
                    // dropped without any other processing.
                    if (dateFoundFlag == false) {
                        if (currDate == null) {
                            //Ignore rest of the lines untill we find a date
                            continue;
                        } else {
                            dateFoundFlag = true;
                        }
                    }
                    //Date Found
                    if (currDate != null) {
                        // Undated lines keep the previous timestamp, so continuation lines are
                        // attributed to the last dated entry.
                        lastTimestamp = currDate;
                    }

                    if (skipContent == true) {
                        // While skipping, an undated line is compared against the last date seen,
                        // so it is dropped along with its dated line.
                        TFACLogger.scanlogger.debug("Current date & skip date - " + lastTimestamp + " & "
                                + skipTillDate);
                        if (skipTillDate.after(lastTimestamp)) {
                            continue;
                        } else {
                            skipContent = false;
                            // A line stamped exactly at the checkpoint means the lines after it
                            // were handled before, up to the stored offset. The reader jumps ahead
                            // by that offset and restores the counter; for example, 300 moves from
                            // 49,200 to 49,500. The current line is still processed below.
                            if (skipTillDate.equals(lastTimestamp)) {
                                currPos += fileEntity.getOffsetFromTimeStamp();
                                // Since we seek forward by the stored offset
                                // we need to repoint offsetFromTimestamp with same
                                // value in order to use that offset filed
                                offsetFromTimestamp = fileEntity.getOffsetFromTimeStamp();
                                raf.seek(currPos);
                            }
                        }
                    }

                    // Startup and incident lines are stored on every pass, whether or not a search
                    // string matches, using the current timestamp.
                    if (str.contains("Starting ORACLE instance")) {
                        new InstanceStartup().store(hostname, scannedFile, lastTimestamp, str.trim());
                    } else if (str.contains("Incident details in:")) {
                        new AdrIncident().store(hostname, scannedFile, lastTimestamp, str.trim());
                    }
                    // Any one of these three shutdown markers is enough; the matching line is
                    // stored as a shutdown record.
                    if (str.contains("Instance shutdown complete") || str.contains("Instance terminated by")
                            || str.contains("CRS-5822")) {
                        new InstanceShutdown().store(hostname, scannedFile, lastTimestamp, str.trim());
                        // Do not extract anymore events 
                        instanceShutdown = true;
                    }

                    boolean validString = false;

                    // Only dated lines get a text check, a cleared trace file and the time-zone
                    // shift; undated lines keep all three from earlier lines.
                    if (currDate != null) {
                        TFACLogger.scanlogger.debug("Date Found : " + currDate.toString() + scannedFile);
                        traceFile = null;
                        // A line that is only a date has no text left after the date, so it is not
                        // a match candidate.
                        validString = checkForValidString(str, dft);
                        // The first dated line ever seen sets the file's first timestamp once;
                        // later lines leave it unchanged.
                        if (fileEntity.getFirstTime() == null) {
                            fileEntity.setFirstTimestamp(currDate);
                            fileEntity.store();
                        }
                        // The timestamp is moved by a whole number of hours; with a difference of
                        // -5 a line stamped 10:00 is used as 05:00. The shifted value is what the
                        // checks, events, index records and checkpoints use.
                        int dif = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();
                        if (dif != 0) {
                            Calendar m_calendar = Calendar.getInstance();
                            m_calendar.setTime(lastTimestamp);
                            TFACLogger.scanlogger.debug("Last Time Stamp : " + lastTimestamp);
                            m_calendar.add(Calendar.HOUR_OF_DAY, dif);
                            lastTimestamp = m_calendar.getTime();
                            TFACLogger.scanlogger.debug(
                                    "Last Time Stamp after timezone change : " + lastTimestamp);
                        }
                    } else {
                        TFACLogger.scanlogger.debug("No Date Found in String : " + str);
                    }
                    Pattern trcPattern = null;
                    Matcher trcPatternMatcher = null;
                    // The trace path runs up to the first whitespace, so "Errors in file /d/x.trc
                    // (incident=5):" yields "/d/x.trc". It is cleared at the next dated line or
                    // once attached to an event.
                    if (str.startsWith("Errors in file")) {
                        trcPattern = Pattern.compile("^Errors in file (.*?)\\s+.*");
                        trcPatternMatcher = trcPattern.matcher(str);
                        if (trcPatternMatcher.find())
                        {
                            traceFile = trcPatternMatcher.group(1);
                            TFACLogger.scanlogger.debug("TraceFile : " + traceFile);
                        }
                    }

                    if (keepReading) {

                        // Candidates are undated lines and dated lines with text after the date; a
                        // date-only line skips matching and reaches the checkpoint step directly.
                        if (getAll && (currDate == null || validString)) {
                            // No Date Found or String Does not start with date, Date format was invalid
                            if (Global.isInternalSearchString() && internalSearchStrings != null
                                    && internalSearchStrings.size() > 0) {
                                // Each matching internal string runs a script in internal/scripts
                                // whose file name is the configured script name with a leading
                                // dot. Only an existing script is run and logged, and the
                                // checkpoint timestamp is stored after it runs.
                                for (InternalSearchString searchString : internalSearchStrings) {
                                    if (searchString.ismatch(str)) {
                                        TFACLogger.scanlogger.debug("Match found " + str + " in file:"
                                                + fileEntity.getFileName());
                                        String scriptPath = Properties.getTFAHome() + File.separator + "internal"
                                                + File.separator + "scripts" + File.separator + "."
                                                + searchString.getScript();
                                        if (new File(scriptPath).exists()) {
                                            TFACLogger.scanlogger.debug("Executing script " + scriptPath);
                                            try {
                                                ExecUtil.execute(scriptPath);
                                            } catch (TFAValidationException TFA_e) {
                                                Output.print("Exception in running script  path" + scriptPath
                                                        + " " + TFA_e.getMessage());
                                            }
                                            String searchStringpath = Properties.getTFAHome() + File.separator
                                                    + "internal" + File.separator + "scripts" + File.separator
                                                    + "searchStrings_internal.log";
                                            File searchStringLogfile = new File(searchStringpath);
                                            if (!searchStringLogfile.exists()) {
                                                searchStringLogfile.createNewFile();
                                            }
                                            // Over 10,485,760 bytes the log is opened without
                                            // append, so it restarts with just this entry.
                                            if (searchStringLogfile.length() > 10 * 1024 * 1024) {
                                                //10 Mb File Size
                                                bw = new BufferedWriter(
                                                        new FileWriter(searchStringpath, false));
                                            } else {
                                                bw = new BufferedWriter(
                                                        new FileWriter(searchStringpath, true));
                                            }
                                            bw.write(Properties.getLogTime() + "  " + "Search String : "
                                                    + searchString.getSearchString() + " found in file : "
                                                    + fileEntity.getFileName() + " at line : "
                                                    + lastTimestamp + str + ". Script executed : "
                                                    + searchString.getScript());
                                            bw.newLine();
                                            bw.close();
                                            // Nulling after close keeps the finally block from
                                            // closing the same writer again.
                                            bw = null;

                                            TFACLogger.scanlogger.info("Search String : "
                                                    + searchString.getSearchString() + " found in file : "
                                                    + fileEntity.getFileName() + " at line : " + lastTimestamp
                                                    + str + ". Script executed : " + searchString.getScript());
                                            fileEntity.setAnalysisTimestamp(lastTimestamp);
                                            fileEntity.store();
                                        }
                                    }
                                }
                            }
                            // Reset on every candidate line, so an index record only carries a
                            // collection id created for that same line.
                            collectionId = "";
                            Map<String, String> filterHash = new HashMap<String, String>();
                            filterHash .put("filetype", scannedType);
                            // Adds a space after each ']' and ':' and then collapses double spaces
                            // once, so "ORA-00600:[kcb]" is queried as "ORA-00600: [kcb] ".
                            filterHash .put("pattern", standardise_log_string(str));
                            // Returns up to MAX_HITS rows, the limit set on the shared searcher in
                            // run, each with an event id and an upper-case pattern.
                            ArrayList<HashMap> results = IndexGlobals.ssSearcher.IMSearch(filterHash, Arrays.asList(new String[] {"id", "upper_pattern"}));

                            String eventId=null;
                            String pattern=null;
                            boolean matchAny = false;
                            if (results.size() > 0){
                                TFACLogger.scanlogger.debug("Event List : "+results.toString());

                                int k=0;
                                // Patterns are tested in result order and the first one with any
                                // matching piece wins. eventId and pattern keep that result's
                                // values; with no match they hold the last row tried but are not
                                // used.
                                while(k<results.size() && k<MAX_HITS){

                                    Map<String, String> m = results.get(k);
                                    eventId=m.get("id");
                                    pattern=m.get("upper_pattern");

                                    // Splits only at a '#' that follows a colon and keeps the
                                    // colon, so "COMPLETED:#DROP DATABASE" gives "COMPLETED:" and
                                    // "DROP DATABASE".
                                    List<String> patternList= Arrays.asList(pattern.split("(?<=:)#"));
                                    Iterator<String> itr= patternList.iterator();
                                    while(itr.hasNext()){
                                        String pat= itr.next();
                                        TFACLogger.scanlogger.debug("Pattern : '"+pat+"'");
                                        // Each piece is trimmed and tested as a plain substring of
                                        // the upper-cased line, so any one piece is enough to
                                        // count as a match.
                                        if(str.toUpperCase().contains(pat.trim())){
                                            TFACLogger.scanlogger.debug("Pattern : '"+pat+"' was a match");
                                            matchAny=true;
                                        }
                                        if(matchAny)
                                            break;
                                    }

                                    if(matchAny){
                                        break;
                                    }

                                    k++;
                                }
                            }

                            if (matchAny) {

                                TFACLogger.scanlogger.debug("Results found in the index with id, str : "
                                        + eventId + "," + str);
                                TFACLogger.scanlogger.debug("Pattern : " + pattern);

                                // The private map is keyed by event id, so the hit is turned back
                                // into this file type's search string for a stricter check against
                                // the full line.
                                SearchString searchString = mySearchStrings.get(eventId);
                                boolean matchString =  searchString.ismatchString(str);  //Additional check with the pattern

                                TFACLogger.scanlogger.debug("Pattern Matched for str " + str + " - " + matchString);

                                if(matchString){
                                    // A dropped pluggable database is removed from in-memory
                                    // telemetry before any event handling. The name is the token
                                    // after the phrase in the upper-cased line, so "Completed:
                                    // drop pluggable database pdb2 keep datafiles" yields "PDB2".
                                    if(pattern!= null && pattern.toUpperCase().contains("COMPLETED:#DROP PLUGGABLE DATABASE")) 
                                    {
                                        Pattern pattern2 =
                                                Pattern.compile("COMPLETED: DROP PLUGGABLE DATABASE\\s+([^\\s]+)\\s*.*");
                                        Matcher matcher2 = pattern2.matcher(str.toUpperCase());
                                        String pdbName="";
                                        if(matcher2.find()){
                                            pdbName = matcher2.group(1);
                                            TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE "+pdbName+" DETECTED. eventPattern : "+ pattern +", str : "+ str); 

                                            // Only the first entry of the partial-key result is
                                            // used, which is arbitrary when several keys match.
                                            HashMap<String, ?> pdbmap=TelemetryHandler.getByPartialKeyInMem("pdb", pdbName);

                                            String dbUniqueName="";
                                            String pluggableDbName="";
                                            try{
                                                // An empty result makes toArray()[0] throw, which
                                                // the catch below turns into placeholder names so
                                                // the service search finds nothing real.
                                                String dbUniqueName_=(String)(((HashMap<String, Object>)pdbmap.get(pdbmap.keySet().toArray()[0])).get("container_name"));
                                                String pluggableDbName_=(String)(((HashMap<String, Object>)pdbmap.get(pdbmap.keySet().toArray()[0])).get("name"));

                                                dbUniqueName = dbUniqueName_ == null ? "invalidDbUniqueName" : dbUniqueName_;
                                                pluggableDbName = pluggableDbName_ == null ? "invalidPdbName" : pluggableDbName_.toLowerCase();
                                            }
                                            catch(Exception e){
                                                dbUniqueName = "invalidDbUniqueName";
                                                pluggableDbName = "invalidPdbName";
                                            }

                                            TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE "+pdbName+" DETECTED. dbUniqueName : "+ dbUniqueName +", plugDbName : "+ pluggableDbName);

                                            // delete service from memory
                                            HashMap<String, ?> service_type_map =
                                                    TelemetryHandler.getByPartialKeyInMem("ora.service.type", dbUniqueName);
                                            // Services are chosen by a case-insensitive match of
                                            // their pluggable_database value, with a missing value
                                            // treated as empty, against the lower-cased database
                                            // name.
                                            if (service_type_map.size() > 0) {
                                                //get array of services, which has pluggabledb attribite equal plgdb_ to be dropped.
                                                List<String> serviceKeyArr = new ArrayList<>();

                                                for (String did : service_type_map.keySet()) {
                                                    String serviceName = (String) ((HashMap<String, Object>) service_type_map.get(did)).get("pluggable_database");
                                                    serviceName = serviceName != null ? serviceName : "";
                                                    if (serviceName.equalsIgnoreCase(pluggableDbName)) {
                                                        serviceKeyArr.add(did);
                                                    }
                                                }

                                                TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE "+pdbName+" DETECTED. Services to be deleted : "+ Arrays.toString(serviceKeyArr.toArray())); 

                                                // for each services, delete from memory 'ora.service.type' and 'crs_resource' docs.
                                                for(String did : serviceKeyArr) {
                                                    // Each chosen service key is deleted from both the
                                                    // service-type and resource stores; either delete
                                                    // may fail without stopping the other.
                                                    boolean deleteInMemFlag = false;
                                                    deleteInMemFlag = TelemetryHandler.deleteInMem("ora.service.type", did);
                                                    if(deleteInMemFlag) 
                                                        TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE, successfully deleted key for ora.service.type.key : "+ did);
                                                    deleteInMemFlag = TelemetryHandler.deleteInMem("crs_resource", did);
                                                    if(deleteInMemFlag)
                                                        TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE, successfully deleted key for crs_resource.key : "+ did);
                                                }
                                            }

                                            // db_tablespace
                                            if(TelemetryHandler.deleteByPartialKeyInMem("db_tablespace", pdbName))
                                                TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE, successfully deleted records by using  partial key from db_tablespace.Partial key : "+ pdbName);
                                            // pdb
                                            if(TelemetryHandler.deleteByPartialKeyInMem("pdb", pdbName))
                                                TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE, successfully deleted records by using  partial key from pdb.Partial key : "+ pdbName);
                                            // pdb_backup
                                            if(TelemetryHandler.deleteByPartialKeyInMem("pdb_backup", pdbName))
                                                TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE, successfully deleted records by using  partial key from pdb_backup.Partial key : "+ pdbName);
                                        }
                                        else{
                                            TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE pdbName NOT DETECTED. eventPattern : "+ pattern +", str : "+ str);
                                        }
                                    }
                                    else if(pattern!= null && pattern.toUpperCase().contains("COMPLETED:#DROP DATABASE"))
                                    {
                                        TFACLogger.scanlogger.info("COMPLETED: DROP DATABASE. eventPattern : "+ pattern +", str : "+ str);
                                    }

                                    // A string disabled for ADE skips the rest of the handling for
                                    // this line, including indexing and the periodic checkpoint;
                                    // any drop cleanup above has already run.
                                    if(searchString.isDisableInADE()){ 
                                        continue;
                                    }
                                    // A cell-inaccessible line is handled only after validEviction
                                    // confirms it in the diskmon trace. Otherwise the line is
                                    // dropped without an event or index record.
                                    if(str.contains("Exadata cell:") && str.contains("is no longer accessible")){
                                        TFACLogger.scanlogger.info("Checking for Valid Cell Eviction at date : "+lastTimestamp.toString());
                                        // The scan waits 10 seconds before searching the trace,
                                        // and no other line of this file is read in that time.
                                        Thread.sleep(10*1000);
                                        if(!validEviction(lastTimestamp,1,0,0))
                                            continue;

                                        // Group 1 of the search string's own pattern is taken as
                                        // the cell list. A ';'-separated value such as "a;b;c"
                                        // becomes "a,b,c" through the buffer and trailing-comma
                                        // removal below.
                                        Pattern pattern2 = Pattern.compile(searchString.getSearchString());
                                        Matcher matcher2 = pattern2.matcher(str);
                                        if(matcher2.find())
                                            cellIps= matcher2.group(1);

                                        if (cellIps!= null && cellIps.contains(";")) {
                                            String cellIps_= "";
                                            String[] tokens = cellIps.split(";");
                                            StringBuffer b = new StringBuffer();
                                            for (String p : tokens) {
                                                b.append(p+",");
                                            }
                                            b.deleteCharAt(b.length()-1);
                                            cellIps_ = b.toString();
                                            cellIps = cellIps_;
                                        } 
                                        TFACLogger.scanlogger.debug("Cell IP list : "+ cellIps);
                                    }

                                    TFACLogger.scanlogger.debug("Results Boolean - "+Global.isAllowZips() + " -> "+Global.isFireZipsInRT()+ " -> "+searchString.getGenerateTrim());
                                    if(!keepReading)
                                        break;

                                    // An event older than the time recorded as
                                    // Properties.tfaStartTime, with Properties.isTFAOnADE() true,
                                    // is kept out of critical events but is still indexed below.
                                    boolean isADEevent = false;
                                    if(Properties.isTFAOnADE()){
                                        if(lastTimestamp.getTime() < Properties.tfaStartTime.getTime()){
                                            isADEevent = true;
                                            TFACLogger.scanlogger.info("Not adding to critical event since it's ADE environment and the event time is older than TFA start time");
                                        }
                                    }

                                    // With no dependency list the check passes; otherwise every
                                    // listed event id must have been indexed close to this event's
                                    // time.
                                    boolean b_eventDependecySatisfied = true;
                                    final String tempStr = searchString.autocollectionDependency;
                                    if (null != tempStr) {
                                        TFACLogger.scanlogger.info("Dependency for autocollection is : "+ tempStr);
                                        b_eventDependecySatisfied = eventDependecySatisfied(searchString.autocollectionDependency, indexDir, lastTimestamp.getTime());
                                    }

                                    // Critical events need zips allowed, trimming requested by the
                                    // search string, real-time mode and satisfied dependencies.
                                    // The time window and flood control below add further limits.
                                    if(Global.isAllowZips() && searchString.getGenerateTrim() && RTFlag.contentEquals("RT")&& b_eventDependecySatisfied )
                                    {
                                        // Only events stamped within 30 minutes (1,800,000 ms)
                                        // before now start a collection, so old lines read while
                                        // catching up do not.
                                        if ((Calendar.getInstance().getTimeInMillis()-lastTimestamp.getTime())<=30*60*1000 && isADEevent==false)
                                        {
                                            if (FloodControlManager.checkFCEvent(searchString,lastTimestamp, str, fileEntity))
                                            {
                                                TFACLogger.scanlogger.info("AddCriticalEvent : " + lastTimestamp + " : " +fileEntity.getFileName() + " : " + str);
                                                collectionId = addCriticalEvent(lastTimestamp, str, searchString);
                                                genzip=true;
                                                // A non-empty collection id gets the host's
                                                // replacement suffix so it matches what the event
                                                // record stores.
                                                if(null != collectionId && collectionId.length() > 0)
                                                {
                                                    collectionId += StringUtil.getReplacementFor(hostname);
                                                }
                                                TFACLogger.scanlogger.info("Added CriticalEvent - Collection ID : "+collectionId);
                                            }
                                            else
                                            {
                                                TFACLogger.scanlogger.info("Auto Collection Flood Controlled : "+str);
                                                TFACLogger.alertlogger.info("Auto Collection Flood Controlled : "+str);
                                            }

                                        }

                                        // The host must be set, non-empty and not the literal text
                                        // "null". The push runs on a separate thread so the scan
                                        // does not wait for the script.
                                        if (Global.logstashHost != null && !Global.logstashHost.isEmpty() && !Global.logstashHost.equals("null")){
                                            // The line and time are copied into finals because the
                                            // anonymous thread captures them while str and
                                            // lastTimestamp keep changing.
                                            final String finalStr_logstash = new String(str);
                                            final Date finalTimestamp_logstash = lastTimestamp;
                                            new Thread(){
                                                @Override
                                                public void run(){
                                                    TFACLogger.scanlogger.info("Match found " + finalStr_logstash + " in file : " + fileEntity.getFileName());
                                                    String requestid = UUID.randomUUID().toString();
                                                    // A random UUID gives each push its own metadata
                                                    // file, so concurrent pushes never share a file.
                                                    String fileName = Properties.getTFAHome()+File.separator+"internal"+File.separator+ requestid + "_tfa_err.info";
                                                    write_meta_to_file(fileName, fileEntity.getFileName(), finalStr_logstash, finalTimestamp_logstash);
                                                    String scriptPath = Properties.getTFAHome() + File.separator + "bin" + File.separator + "scripts" + File.separator + "tfa_push_to_logstash.sh";
                                                    if (new File(scriptPath).exists()) {
                                                        TFACLogger.scanlogger.info("Executing script " + scriptPath + " " + fileName);
                                                        try {
                                                            ExecUtil.execute(scriptPath + " " + fileName);
                                                        } catch (TFAValidationException TFA_e) {
                                                            TFACLogger.scanlogger.error("Failed to push event to logstash : "+ TFA_e.getMessage());
                                                        }
                                                        catch (IOException io_e) {
                                                            TFACLogger.scanlogger.error("Failed to push event to logstash : "+ io_e.getMessage());
                                                        }
                                                    }
                                                    // The metadata file is removed whether or not the
                                                    // script existed or succeeded.
                                                    File f = new File(fileName);
                                                    if(f.exists()){
                                                        f.delete();
                                                    }
                                                }
                                            }.start();
                                        }
                                    }

                                    if(!keepReading)
                                        break;

                                    TFACLogger.scanlogger.debug("We got a Match");
                                    Date osTime = Calendar.getInstance().getTime();
                                    // Events stamped at or after the current time skip indexing
                                    // entirely. Events 604,800 seconds old or more are skipped
                                    // too, so one 8 days old (691,200 s) is not indexed.
                                    if (osTime.after(lastTimestamp)){
                                        /* Dont encode more than 7 days old data */
                                        if((osTime.getTime()-lastTimestamp.getTime())/1000 >=604800)
                                            continue;

                                        String outputLine = str;
                                        // Formatted once here so every record written for this
                                        // line shares the same 17-digit timestamp.
                                        final String _timestamp = sdf.format(lastTimestamp);

                                        String _searchString = searchString.getSearchString();
                                        String _eventName = searchString.eventName;
                                        int _alertLevel = searchString.getScore();

                                        {
                                            //get error codes from log and replace values
                                            if (_eventName.contains("ERRORCODE"))
                                            {
                                                // The event name is used as a regular expression
                                                // with ERRORCODE replaced by a digit group. For the
                                                // name "Error ERRORCODE raised" and the line "Error
                                                // 1578 raised", the name becomes "Error 1578
                                                // raised".
                                                Pattern Errcode_Pattern = Pattern.compile(_eventName.replace("ERRORCODE", "(\\d+)"));
                                                Matcher Errcode_matcher = Errcode_Pattern.matcher(str);
                                                if (Errcode_matcher.find())
                                                {
                                                    _eventName = _eventName.replace("ERRORCODE", Errcode_matcher.group(1));
                                                }
                                            }
                                        }

                                        // Without an indexer and schema the match is only logged,
                                        // and no Generic record is stored either.
                                        if (null != IndexGlobals.dataIndexer && null != IndexGlobals.indexSchema) {
                                            TFACLogger.scanlogger.debug("Indexing the event - " + str);
                                            // Double quotes are removed because the content is
                                            // placed inside hand-built JSON strings.
                                            outputLine = outputLine.replace("\"", "");
                                            // The block header pulls the following "name = value"
                                            // lines into db_param records. Each line with "= "
                                            // becomes one record; the first line without it is
                                            // handed back to the main loop. str is reassigned
                                            // here, so prevStr at the end of this iteration holds
                                            // the last line read in the block.
                                            if (_eventName.contains("System parameters with non-default values")) {

                                                // When capture is on, a value equal to the latest
                                                // indexed value for the same host, name, database
                                                // and instance is skipped, and a changed value also
                                                // records the previous one.
                                                boolean captureChanges = IndexGlobals.indexSchema.get("db_param").getCaptureChanges();
                                                TFAIndexSearcher paramSearcher = new TFAIndexSearcher(Properties.getTFAHome(), indexDir);
                                                String resultString = null;
                                                List resultList = null;
                                                while (keepReading) {
                                                    long linePos = currPos;
                                                    str = readNextLine(raf);
                                                    if (str == null) {
                                                        break;
                                                    }
                                                    offsetFromTimestamp += str.length();
                                                    // Undoing the counter and seeking back to the line's
                                                    // start makes the main loop read it again as an
                                                    // ordinary line.
                                                    if (!str.contains("= ")) {
                                                        // leave this line to be read again by the main loop
                                                        offsetFromTimestamp -= str.length();
                                                        raf.seek(linePos);
                                                        currPos = linePos;
                                                        break;
                                                    } else {
                                                        outputLine = str;
                                                        outputLine = outputLine.replace("\"", "");
                                                        // Splits at the first '=', so "processes = 300"
                                                        // gives name "processes" and value "300". An empty
                                                        // value is stored as the text NULL.
                                                        String p_name = outputLine.substring(0, outputLine.indexOf("=")).trim();
                                                        String p_value = outputLine.substring(outputLine.indexOf("=")+1).trim();
                                                        if (p_value.equals("")) {
                                                            p_value = "NULL";
                                                        }
                                                        String eventLine = "";
                                                        if (captureChanges) {
                                                            String queryStr = "{\"data_type\":\"db_param\",\"hostname\":\"" + hostname + "\",\"name\":\"" + p_name + "\",\"database\":\"" + fileEntity.getDatabase() + "\",\"instance\":\"" + fileEntity.getInstance() + "\"}";
                                                            TFACLogger.scanlogger.debug("Query to fetch db_param - " + queryStr);
                                                            resultString = paramSearcher.fetchLatestRecord(queryStr);
                                                            TFACLogger.scanlogger.debug("Search result - " + resultString);
                                                            resultList = TFAIndexUtils.parseJSONToHash(resultString);
                                                            if (resultList.size() > 0) {
                                                                HashMap prevRecord = (HashMap) resultList.get(0);
                                                                TFACLogger.scanlogger.debug("Previous record hash - " + prevRecord);
                                                                // An unchanged value produces no record; the
                                                                // continue moves on to the next block line.
                                                                if (!prevRecord.isEmpty() && ((String) prevRecord.get("value")).equals(p_value)) {
                                                                    continue;
                                                                }
                                                                // The fragment opens with a closing quote so it
                                                                // slots in right after the value field, giving
                                                                // "value": "300","previous_value": "200".
                                                                if (prevRecord.isEmpty()) {
                                                                    eventLine += "\",\"previous_value\": \"" + "null";
                                                                } else {
                                                                    eventLine += "\",\"previous_value\": \"" + JSONUtil.escape((String) prevRecord.get("value"));
                                                                }

                                                            }
                                                        }

                                                        eventLine = "{\"data_type\": \"db_param\"," + "\"hostname\": \"" + hostname + "\"," + "\"timestamp\": " + _timestamp + "," + "\"name\": \"" + p_name + "\"," + "\"value\": \"" + JSONUtil.escape(p_value) + eventLine + "\"," + "\"database\": \"" + fileEntity.getDatabase() + "\"," + "\"instance\": \"" + fileEntity.getInstance() + "\"}";

                                                        TFACLogger.scanlogger.debug("Indexing db_param record - " + eventLine);
                                                        IndexGlobals.dataIndexer.indexRecord(eventLine);
                                                    }
                                                }
                                            }
                                            else if (outputLine.contains("ALTER SYSTEM SET")) {
                                                // Group 1 is the setting and group 2 the scope word,
                                                // so "ALTER SYSTEM SET open_cursors=500 SCOPE=BOTH;"
                                                // gives open_cursors with value 500. SPFILE-only
                                                // changes and settings containing _listener are not
                                                // recorded.
                                                Pattern alterPattern = Pattern.compile("ALTER SYSTEM SET (.*) SCOPE=(\\w+)");
                                                Matcher matcher = alterPattern.matcher(outputLine);
                                                if (matcher.find() && !matcher.group(2).equals("SPFILE") && !matcher.group(1).contains("_listener")) {
                                                    outputLine = matcher.group(1);
                                                    String p_name = outputLine.substring(0, outputLine.indexOf("=")).trim();
                                                    String p_value = outputLine.substring(outputLine.indexOf("=")+1).trim();
                                                    //Check for previous values of parameter
                                                    String eventLine = "";
                                                    if (IndexGlobals.indexSchema.get("db_param").getCaptureChanges()) {
                                                        TFAIndexSearcher paramSearcher = new TFAIndexSearcher(Properties.getTFAHome(), indexDir);
                                                        String queryStr = "{\"data_type\":\"db_param\",\"hostname\":\"" + hostname + "\",\"name\":\"" + p_name + "\",\"database\":\"" + fileEntity.getDatabase() + "\",\"instance\":\"" + fileEntity.getInstance() + "\"}";
                                                        TFACLogger.scanlogger.debug("Query to fetch db_param - " + queryStr);
                                                        String resultString = paramSearcher.fetchLatestRecord(queryStr);
                                                        TFACLogger.scanlogger.debug("Search result - " + resultString);
                                                        List resultList = TFAIndexUtils.parseJSONToHash(resultString);
                                                        if (resultList.size() > 0) {
                                                            HashMap prevRecord = (HashMap) resultList.get(0);

                                                            if (!prevRecord.isEmpty() && ((String) prevRecord.get("value")).equals(p_value)) {
                                                                // This continue restarts the main read loop, so an
                                                                // unchanged setting also skips the commit and the
                                                                // periodic checkpoint for this line.
                                                                continue;
                                                            }
                                                            if (prevRecord.isEmpty()) {
                                                                eventLine += "\",\"previous_value\": \"" + "null";
                                                            } else {
                                                                eventLine += "\",\"previous_value\": \"" + JSONUtil.escape((String) prevRecord.get("value"));
                                                            }

                                                        }
                                                    }

                                                    eventLine = "{\"data_type\": \"db_param\"," + "\"hostname\": \"" + hostname + "\"," + "\"timestamp\": " + _timestamp + "," + "\"name\": \"" + p_name + "\"," + "\"value\": \"" + JSONUtil.escape(p_value) + eventLine + "\"," + "\"database\": \"" + fileEntity.getDatabase() + "\"," + "\"instance\": \"" + fileEntity.getInstance() + "\"}";

                                                    TFACLogger.scanlogger.debug("Indexing db_param record - " + eventLine);
                                                    IndexGlobals.dataIndexer.indexRecord(eventLine);
                                                }
                                            } else {
                                                // The record is left open after the instance value
                                                // so the optional fields below can each add a
                                                // closing quote and a new key before the final alert
                                                // level closes it.
                                                String eventLine = "{\"data_type\": \"event\"," + "\"hostname\": \"" + hostname + "\"," + "\"timestamp\": " + _timestamp + "," + "\"event_id\": \"" + eventId + "\"," + "\"name\": \"" + _eventName + "\"," + "\"content\": \"" + JSONUtil.escape(outputLine) + "\"," + "\"collectionid\": \"" + collectionId + "\"," + "\"source\": \"" + JSONUtil.escape(fileEntity.getShortName()) + "\"," + "\"source_path\": \"" + JSONUtil.escape(fileEntity.getFileName()) + "\"," + "\"source_type\": \"" + fileEntity.getType() + "\"," + "\"component\": \"" + fileEntity.getComponent() + "\"," + "\"database\": \"" + fileEntity.getDatabase() + "\"," + "\"instance\": \"" + fileEntity.getInstance();

                                                // The trace path is attached once and then cleared,
                                                // so later matches do not repeat it.
                                                if (traceFile != null) {
                                                    eventLine += "\",\"tracefile\": \"" + JSONUtil.escape(traceFile);
                                                    traceFile = null;
                                                }
                                                // Entity names map in order to capture groups 1, 2
                                                // and so on of the search string's pattern, so
                                                // "code,arg" takes groups 1 and 2 of the first match
                                                // in the line.
                                                if (null != searchString.entities) {
                                                    String[] entities = searchString.entities.split(",");
                                                    Pattern entityPattern = Pattern.compile(_searchString);
                                                    Matcher matcher = entityPattern.matcher(str);
                                                    if (matcher.find()) {
                                                        for (int i = 0; i < entities.length; i++) {
                                                            eventLine += "\",\"" + entities[i] + "\": \"" + JSONUtil.escape(String.valueOf(matcher.group(i + 1)));
                                                        }
                                                    }
                                                }
                                                String pdbname = null;
                                                if (outputLine.contains("ORA-")) {
                                                    String outputPDBNameStr = null;
                                                    TFACLogger.scanlogger.debug("PDBNAME STR: " + str);
                                                    TFACLogger.scanlogger.debug("PDBNAME PREV STR: " + prevStr);
                                                    // The container name is taken from this line or else
                                                    // the previous one. The greedy replace keeps the
                                                    // text after the last "PDBNAME=", and everything
                                                    // from the first ')' is cut, so "x (PDBNAME=PDB1) y"
                                                    // gives "PDB1".
                                                    if (str.contains("PDBNAME=")) {
                                                        outputPDBNameStr = str.replaceAll("(.*)PDBNAME=", "PDBNAME=");
                                                    } else if (prevStr != null && prevStr.contains("PDBNAME=")) {
                                                        outputPDBNameStr = prevStr.replaceAll("(.*)PDBNAME=", "PDBNAME=");
                                                    }
                                                    if (outputPDBNameStr != null) {
                                                        pdbname = outputPDBNameStr.replaceAll("\\)(.*)", "").split("=")[1];
                                                    }
                                                    TFACLogger.scanlogger.debug("PDBNAME: " + pdbname);
                                                    // Names containing CDB$SEED are never attached to
                                                    // the record.
                                                    if (pdbname != null && !pdbname.contains("CDB$SEED")) {
                                                        eventLine += "\",\"pdbname\": \"" + pdbname;
                                                    }
                                                }
                                                if (null != searchString.tags) {
                                                    eventLine += "\",\"tags\": \"" + searchString.tags;
                                                }

                                                // The alert level is the search string's score,
                                                // written as a bare JSON number.
                                                eventLine += "\",\"alertlevel\": " + _alertLevel + "}";
                                                // A Generic record is stored for each event line,
                                                // even if the index entry below turns out to exist
                                                // already.
                                                new Generic().store(hostname, scannedFile, lastTimestamp, outputLine);

                                                if(!genzip){
                                                    TFACLogger.scanlogger.debug("Indexing the record - " + eventLine);
                                                }
                                                else{
                                                    TFACLogger.scanlogger.info("Indexing the record - " + eventLine);
                                                    genzip=false;
                                                }
                                                // A record that cannot be parsed back into fields,
                                                // or one already in the index, is not indexed again.
                                                jsonHashMap = JSONUtil.getJSONFields(eventLine);
                                                if (null != jsonHashMap) {
                                                    if (!TFADbUtlHelper.existsIndexEntry(jsonHashMap))
                                                    {
                                                        IndexGlobals.dataIndexer.indexRecord(eventLine);
                                                    }
                                                    else 
                                                    {
                                                        TFACLogger.scanlogger.debug("Record Already Exists in Index: "+eventLine);
                                                    }
                                                } else {
                                                    TFACLogger.scanlogger.debug("JsonHash was Null: "+eventLine);
                                                }

                                            }
                                            // Commits once per handled line, including the
                                            // db_param paths that reach here.
                                            IndexGlobals.dataIndexer.commit();

                                        } else {
                                            TFACLogger.scanlogger.error("Index writer is not available");
                                        }
                                    }
                                } else {
                                    // A line whose stricter match fails ends here, so it updates
                                    // neither the checkpoint counter check nor prevStr.
                                    continue;
                                }
                            } else {
                                // Candidate lines with no pattern hit also end here, so the steps
                                // below run only for handled matches and date-only lines.
                                continue;
                            }
                        }

                        // Saves a restart point about every 200 lines read. Because skipped lines
                        // never reach this check, the count can pass 200 before the next save
                        // happens.
                        if(numLineOffset>=200)
                        {
                            if (Global.getSaveRestartPoint())
                            {
                                fileEntity.setAnalysisTimestamp(lastTimestamp);
                                fileEntity.setOffset(currPos);
                                fileEntity.setOffsetFromTimeStamp(offsetFromTimestamp);
                                fileEntity.store();
                            }
                            numLineOffset=0;
                        }
                        // Keeps the last line that got this far, so the next event can take its
                        // container name from it.
                        prevStr = str;

                    }
                }
            }
            //Disabling instance after exit
            String threadKey = (fileEntity.getInstance() == null) ? "" : fileEntity.getInstance();
            // An empty instance on a crs component is keyed as CRS-INSTANCE, the key used for its
            // entry in the thread map.
            if(threadKey.equals(""))
            {
                //This will be a CRS key.  
                if(fileEntity.getComponent() != null 
                && fileEntity.getComponent().equalsIgnoreCase("crs"))
                {
                    threadKey = "CRS-INSTANCE";
                }
            }
            TFACLogger.scanlogger.info("Removing  Instance " +threadKey+" File : "+fileEntity.getFileName()+" from alerLogThreadMap");
            // Removes this scanner's map entry only on a normal end; a caught exception skips this
            // step.
            Global.alertLogThreadMap.remove(threadKey);
            // Only set on the entity here; the final save in run stores it along with the offset.
            if(Global.getSaveRestartPoint())
            { 
                fileEntity.setOffsetFromTimeStamp(offsetFromTimestamp);
            }
            // Nulling after close keeps the finally block from closing the file again.
            raf.close(); 
            raf = null;
        } catch (FileNotFoundException e) {
            // Each failure adds one to the crash count for the short name, which assumes an entry
            // already exists, since get returns null otherwise and unboxing it throws.
            e.printStackTrace();
            //Put Crash Count
            Global.rtScannerFileCrashCountHash.put(fileEntity.getShortName(),
                    Global.rtScannerFileCrashCountHash.get(fileEntity.getShortName()) + 1);
            Global.rtScannerFileHash.put(fileEntity.getShortName(), 0);
        } catch (IOException e) {
            e.printStackTrace();
            //Put Crash Count
            Global.rtScannerFileCrashCountHash.put(fileEntity.getShortName(),
                    Global.rtScannerFileCrashCountHash.get(fileEntity.getShortName()) + 1);
            Global.rtScannerFileHash.put(fileEntity.getShortName(), 0);
        } catch (Exception e) {
            TFACLogger.scanlogger.error("Exception found while scanning the line - " + str);
            e.printStackTrace();
            //Put Crash Count
            Global.rtScannerFileCrashCountHash.put(fileEntity.getShortName(),
                    Global.rtScannerFileCrashCountHash.get(fileEntity.getShortName()) + 1);
            Global.rtScannerFileHash.put(fileEntity.getShortName(), 0);
        } finally {
            try {
                if (null != bw) {
                    bw.close();
                }
                if (null != raf) {
                    raf.close();
                }
                Global.rtScannerFileHash.remove(fileEntity.getShortName());
            } catch (IOException e) {
                e.printStackTrace();
                Global.rtScannerFileCrashCountHash.put(fileEntity.getShortName(),
                        Global.rtScannerFileCrashCountHash.get(fileEntity.getShortName()) + 1);
                Global.rtScannerFileHash.put(fileEntity.getShortName(), 0);
                TFACLogger.scanlogger
                        .error("DriverClassMT : Exception in runRTScan while closing resources: " + e.getMessage());
            }
        }

    }

    // Looks in diskmon.trc for SKGXP heartbeat failures and cell evictions around the given time,
    // moving one minute forward on each attempt
    // @Param lastTimeStamp - time stamp of crash 
    private boolean validEviction(Date lastTimestamp, int attempt ,int skgxp_count, int eviction_count){
        // Checks four consecutive minutes starting two minutes before the event, so an event at
        // 10:05 checks 10:03, 10:04, 10:05 and 10:06. Counts add up across attempts, and both must
        // reach one, possibly in different minutes. For example, a heartbeat failure at 10:03 and
        // an eviction at 10:05 validate on attempt 3.
        boolean retval= false;

        // Attempt 5 would be a fifth minute, so the recursion ends here with false.
        if(attempt>4){
            TFACLogger.scanlogger.info("Attempted 4 times to find Diskmon String, returning back");
            return false;
        }
        //start two minutes before the event
        if(attempt==1){
            // Only the first call moves back two minutes; each retry passes a time one minute
            // later.
            Calendar minusOne = Calendar.getInstance();
            minusOne.setTime(lastTimestamp);
            minusOne.add(Calendar.MINUTE, -2);
            lastTimestamp = minusOne.getTime();
        }
        TFACLogger.scanlogger.info("lastTimeStamp used to check Diskmon event: "+ lastTimestamp.toString());
        TFACLogger.scanlogger.info("Validating Diskmon Entries for Eviction");
        String hostname = new Host().getHostname().trim();
        String diskmonPath=null;
        // With a base directory set, the path is built from it and the host name. Otherwise the
        // first mapped directory ending in "trace" whose path contains diag/crs is used; if none
        // exists, the check fails.
        if(Properties.oracleBase !=  null)
            diskmonPath = Properties.oracleBase + "/diag/crs/"+hostname+"/crs/trace";
        else
        {
            Vector<DirectoryMappingType> dirMap = DirectoryMappings.getInstance().getDirectories();
            String searchString = "diag"+File.separator+"crs";
            diskmonPath = dirMap.stream().filter( dir ->  dir.directoryPath.endsWith("trace") && dir.directoryPath.contains(searchString) ).findFirst().map(dir -> dir.directoryPath).orElse(null);
        }
        if (diskmonPath == null) {
            TFACLogger.scanlogger.info("Diskmon trace directory not found, not completing cell collection");
            return false;
        }
        diskmonPath= diskmonPath + File.separator+"diskmon.trc";
        if(new File(diskmonPath).exists()){
            TFACLogger.scanlogger.info("DiskmonPath:"+diskmonPath);
        }else{
            TFACLogger.scanlogger.info("DiskmonPath:"+diskmonPath + "Does Not Exist");
            TFACLogger.scanlogger.info("Not completing cell collection");
            return false;
        }
        try{
            // Minute precision means each grep matches every line in that minute, whatever the
            // seconds.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String dateInString = null;
            try{
                // Both the time text and the path go through Security.validate before being put
                // into shell commands; a rejected value ends the check with false.
                dateInString =  Security.validate(simpleDateFormat.format(lastTimestamp), ValidateType.ARGUMENT);
                diskmonPath =  Security.validate(diskmonPath, ValidateType.FILE);
            }catch (TFAValidationException e) {
                TFACLogger.scanlogger.error("Failed to validate event time  and diskmonpath", e);
                return retval;
            }

            // Each command pipes grep through wc -l, so its output is a single line holding the
            // count of matching lines.
            String skgxpCommand = "/bin/grep \""+dateInString+".*DISKMON.*SKGXP.*Failed to receive heartbeat response.*HB_EXP_CHK\"  "+diskmonPath+" | wc -l";
            TFACLogger.scanlogger.info("Grep for SKGXP:"+skgxpCommand);

            String evictionCommand = "/bin/grep \""+dateInString+".*DISKMON.*Cell Eviction done\"  "+diskmonPath+" | wc -l";
            TFACLogger.scanlogger.info("Grep for Cell Eviction:"+evictionCommand);

            // Output is read fully before waitFor, so the process is not left blocked on a full
            // pipe.
            ProcessBuilder pb = new ProcessBuilder("sh", "-c", skgxpCommand);
            Process p = pb.start();
            String skgxpLine;
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))){
                skgxpLine = reader.readLine();
            }
            int rcode = p.waitFor();
            TFACLogger.logger.debug("command execution completed Completed - Exit Status : "+rcode);

            pb = new ProcessBuilder("sh", "-c", evictionCommand);
            p = pb.start();
            String evictionLine;
            try(BufferedReader reader1 = new BufferedReader(new InputStreamReader(p.getInputStream()))){
                evictionLine = reader1.readLine();
            }
            rcode = p.waitFor();

            // A null read adds nothing; otherwise the count text is parsed as an integer, and a
            // parse failure falls to the general catch and returns false.
            if(skgxpLine != null){
                TFACLogger.scanlogger.info("Found entry in diskmon for SKGXP:"+skgxpLine);
                skgxp_count = skgxp_count + Integer.parseInt(skgxpLine);
                TFACLogger.scanlogger.info("Total Count for SKGXP:"+skgxp_count);
            }
            if(evictionLine !=null ){
                TFACLogger.scanlogger.info("Found entry in diskmon for Cell Eviction:"+evictionLine);
                eviction_count = eviction_count + Integer.parseInt(evictionLine);
                TFACLogger.scanlogger.info("Total Count for Cell Eviction:"+eviction_count);
            }
            if(skgxp_count >= 1 && eviction_count >= 1)
            {
                TFACLogger.scanlogger.info("Cell Eviction for Crash validated");
                return true;
            }
            else
            {
                TFACLogger.scanlogger.info("retrying for next minute:");
                Calendar minusOne = Calendar.getInstance();
                minusOne.setTime(lastTimestamp);
                minusOne.add(Calendar.MINUTE, +1);
                // Passes the running totals on so a match found in an earlier minute still counts.
                retval = validEviction(minusOne.getTime(),attempt+1,skgxp_count,eviction_count);
                return retval;
            }
        }catch(IOException e){
            TFACLogger.scanlogger.error("IOException in validating event:"+e);
        }catch (Exception e){
            TFACLogger.scanlogger.error("Exception in validating event:"+e);
        }
        // Reached only after an exception in the checks or process handling; retval is still
        // false.
        TFACLogger.scanlogger.info("Cell Normal Shutdown");
        return retval;
    }

    private String addCriticalEvent(Date date, String lineOfText, SearchString searchString) {
        // An event is identified by its time, file, trimmed line and trimmed search string, so the
        // same line found again maps to the stored entity.
        EventMapKey key = new EventMapKey(date, fileEntity.getFileName().trim(), lineOfText.trim(),
                searchString.getSearchString().trim());
        EventMapEntity map = new EventMapDA().pIdx.get(key);
        // A new event gets its name with ERRORCODE filled in as in runRTScan, its trim buffers,
        // extra files and the current cell list.
        if (map == null) {
            String eventName = searchString.eventName;
            if (eventName.contains("ERRORCODE"))
            {
                Pattern Errcode_Pattern = Pattern.compile(eventName.replace("ERRORCODE", "(\\d+)"));
                Matcher Errcode_matcher = Errcode_Pattern.matcher(lineOfText);
                if (Errcode_matcher.find())
                {
                    eventName = eventName.replace("ERRORCODE", Errcode_matcher.group(1));
                }
            }
            TFACLogger.scanlogger.debug(eventName);
            EventMapEntity entity = new EventMapEntity(date, lineOfText.trim(), searchString.getSearchString().trim(),
                    searchString.getEventStartTrimBuffer(), searchString.getEventEndTrimBuffer(),
                    fileEntity.getFileName().trim(), searchString.getExtraFilesToCollect(), eventName);
            if (cellIps != null) {
                entity.setCellIdentifier(cellIps);
                TFACLogger.scanlogger.debug("setting Cell IP's:"+entity.getCellIdentifier());
            }
            TFACLogger.scanlogger.debug("SearchString " + searchString.getSearchString());
            TFACLogger.scanlogger.debug("Adding critical event to criticalEvents at : " + entity.getTimestamp() + ":"
                    + lineOfText + ":" + fileEntity.getFileName());
            TFACLogger.scanlogger.debug("Storing eventMapEntity");
            entity.setNotify(searchString.isNotify());
            entity.setClusterwide(searchString.isClusterwide());
            entity.store();
            // Returns the collection id given by the shared critical-event list.
            return Global.addToCriticalEvents(entity);
        } else {
            TFACLogger.scanlogger.debug("eventMapEntity already exists in BDB");
            TFACLogger.scanlogger.debug("SearchString " + searchString.getSearchString());
            TFACLogger.scanlogger.debug("Adding critical event to criticalEvents at : " + map.getTimestamp() + ":"
                    + lineOfText + ":" + fileEntity.getFileName());
            // An existing event only has its notify and clusterwide flags refreshed from the
            // search string before it is stored and queued again.
            map.setNotify(searchString.isNotify());
            map.setClusterwide(searchString.isClusterwide());
            map.store();
            return Global.addToCriticalEvents(map);
        }
    }

    /*
     * This method takes just those searchstrings that matter only to the file contents, and eliminates the search strings that do not concern the file being scanned.
     */
    private void createPrivateCopy(Vector<SearchString> mySearchStrings) {
        // A fresh map is built each time, so only strings for the current type remain; a later
        // string with the same event id replaces an earlier one.
        this.mySearchStrings = new HashMap<String, SearchString>();
        for (SearchString myString : mySearchStrings) {
            // Strings with no search files are never kept; the first search file equal to the
            // type, ignoring case, admits the string.
            if (myString.getSearchFiles().size() > 0) {
                for (String string : myString.getSearchFiles()) {
                    if (string.equalsIgnoreCase(type)) {
                        this.mySearchStrings.put(myString.getEventId(), myString);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Splits the line on the date regex and returns true if any piece is non-empty. A line that is
     * only a date yields empty pieces or none and gives false, while "<date> Starting up" leaves "
     * Starting up" and gives true.
     */
    private boolean checkForValidString(String str, DateFormatType dft) {
        boolean validString = false;
        String[] splitStr = str.split(dft.getDatePatternExpression());
        for (String string : splitStr) {
            if (string != null && string.length() > 0) {
                validString = true;
                TFACLogger.scanlogger.debug("Found a valid string " + string);
                break;
            }
        }
        return validString;
    }


    /**
     * Writes three key=value lines: the source file, the matched line and its time in yyyy-MM-dd
     * HH:mm:ss. It is called from the push threads, so several can run at once.
     */
    private void write_meta_to_file(String fileName, String file, String string, Date date){
        FileWriter fstream = null;
        BufferedWriter bWriter = null;
        String time;
        // The lock on the shared static formatter keeps concurrent push threads from corrupting
        // each other's output.
        synchronized (sdf) {
            time = sdf.format(date);
        }
        try{
            String res = "file="+file+"\n";
            res +="String="+string+"\n";
            res +="time="+time+"\n";
            // Errors are printed and swallowed, so the push script may find the file missing or
            // partly written.
            fstream = new FileWriter(fileName);
            bWriter = new BufferedWriter(fstream);
            bWriter.write(res);
            bWriter.close();
            fstream.close();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(bWriter != null) bWriter.close();
                if(fstream != null) fstream.close();
            }catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Every comma-separated event id must have at least one indexed event whose timestamp is less
     * than 60,000 ms before the given time. Each id counts at most once, and an exception while
     * checking one id leaves it unsatisfied. For example, with "A,B", an A event 30 s earlier and
     * no B event, 1 of 2 are satisfied and the result is false.
     */
    private Boolean eventDependecySatisfied(String autocollectionDependency, String indexDir, Long timeMillis){

        List<String> events = Arrays.asList(autocollectionDependency.split(","));
        boolean b_dependencySatisfied = false;
        int totalSatisfiedCount = 0;

        // for all dependency id, search in data index
        for (String eventId: events) {
            try{
                    // A new searcher is opened for each id, and the hit count is taken first so
                    // the full search only runs when something exists.
                    TFAIndexSearcher searcher = new TFAIndexSearcher(Properties.getTFAHome(), indexDir);
                    String jsonQstring = "{\"data_type\": \"event\",\"event_id\": \"" + eventId + "\"}";
                    TFACLogger.scanlogger.debug("jsonQstring is "+jsonQstring);

                    int hits = searcher.getSearchHits(jsonQstring);
                    TFACLogger.scanlogger.debug("Event id : "+ eventId+ " hits: " + hits);

                    if(hits > 0){  // if hits for dependency event,

                        String resultString = searcher.search(jsonQstring);

                        List resultList = TFAIndexUtils.parseJSONToHash(resultString);

                        for (int i = 0; i< resultList.size(); i++) {
                            // Stored timestamps use the same 17-digit format runRTScan writes, and
                            // both sides come from time-zone-shifted times, so the difference is
                            // consistent.
                            String timestampStr = (String)((HashMap)resultList.get(i)).get("timestamp");
                            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                            Date dependencyTimestamp = format.parse(timestampStr);
                            TFACLogger.scanlogger.debug("timestamp for event is "+ dependencyTimestamp);

                            // Only the difference is tested, so a dependency stamped after the
                            // event also counts, since the difference is then negative.
                            if((timeMillis - dependencyTimestamp.getTime()) < 60*1000){ //within a minute
                                ++totalSatisfiedCount;
                                TFACLogger.scanlogger.debug("The dependency event with id : "+ eventId+ "is indexed within a minute");
                                break ;
                            }
                            else{
                                TFACLogger.scanlogger.debug("The dependency event with id : "+ eventId+ "is not indexed within a minute");
                            }
                        }
                    }
            }catch (Exception e){
                    TFACLogger.scanlogger.error("Exception while trying to search index : "+ e.getMessage());
                    e.printStackTrace();
            }
        }

        TFACLogger.scanlogger.info("No of event dependencies : "+events.size()+ " No of statisfied dependency: "+ totalSatisfiedCount);

        // A repeated id in the list is checked again and counted again, so the totals stay
        // aligned.
        if (totalSatisfiedCount == events.size()) {
            b_dependencySatisfied = true;
            TFACLogger.scanlogger.info("Proceeding with addToCriticalEvents since all dependecies are satisfied. ");
        }
        else {
            TFACLogger.scanlogger.info("Not proceeding with addToCriticalEvents since all dependecies are not satisfied. ");
        }

        return b_dependencySatisfied;
    }


    /**
     * Makes the line's spacing match what the pattern index expects by adding a space after each
     * ']' and ':' and then collapsing double spaces once.
     */
    private String standardise_log_string(String str){
        return str.replaceAll("]", "] ").replaceAll(":", ": ").replaceAll("  ", " ");
    }

    /**
     * Synchronized on this scanner, it reads one line at currPos, but only when the file on disk
     * is longer than currPos. At equal length it returns null to signal end of file. When the file
     * is shorter than currPos it treats it as truncated, closes the reader and interrupts the
     * scan.
     */
    private synchronized String readNextLine(RandomAccessFile raf) {
        String line = null;
        try {
            // The length is read from the path on every call, so growth while tailing is seen at
            // once.
            File file = new File(fileEntity.getFileName());
            long fileSize = file.length();
            TFACLogger.scanlogger.trace("FileSize: "+fileSize);
            TFACLogger.scanlogger.trace("Position "+currPos);
            if(currPos > fileSize)
            {
                TFACLogger.scanlogger.warn("File: "+fileEntity.getFileName()+" has been truncated");
                // After truncation the position is clamped to the new size and the scan is
                // stopped, saving the timestamp checkpoint through interruptRTScan.
                currPos = fileSize;
                raf.close();
                interruptRTScan();
            }
            else if(currPos < fileSize)
            {
                // The position is taken from the file pointer after the read, so it always points
                // just past the line's terminator.
                line = raf.readLine();
                currPos = raf.getFilePointer();
                // Every line read here is counted, including lines pushed back by the parameter
                // block, which are then counted again on the reread.
                numLineOffset++;
            }
        } catch (IOException e) {
            // A read error is logged and reported as null, which the caller treats like end of
            // file.
            TFACLogger.scanlogger.error("Exception while trying to read next line: "+e.toString());
        }
        if (line != null){
            TFACLogger.scanlogger.debug("Line read - " + line);
        }
        return line;
    }

    /**
     * Returns the same entity object this scanner keeps changing, not a copy.
     */
    public FileEntity getFileEntity() {
        return fileEntity;
    }


}
