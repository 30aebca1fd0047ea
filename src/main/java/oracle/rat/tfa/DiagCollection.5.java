package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.type.MaskString;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.archive.RestoreFilesManager;
import oracle.tfa.lcm.common.LCMUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

public class DiagCollection implements Runnable {
    private boolean extraFilesCollected = false;
    private boolean isManualCollection = true;
    private String tracefac = "COLLECT";

    private ZipOutputStream out = null;
    private int additionalZipCounter = 0;
    private String tagForZip = null;
/**
 * Must be set before either worker thread runs, since both write to it.
 */
DiagcollectLog diaglogs = null;
    private static boolean stopThread = false;
    /**
     * Metric values keyed by name, written to the zip's .txt file by writeMDToZipTxt.
     */
    public Map<String, String> zip_txt_md= new HashMap<String, String>();

    /**
     * Adds files restored from the archive store for the given window as "ArchiveStore/<name>"
     * entries. It does nothing in offline mode or when LCM is not configured. A failing file is
     * logged and skipped. An LCMException ends the whole step.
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
                // Called before each entry so the output can roll over to the next zip part.
                splitZip();
                String entryName = Paths.get("ArchiveStore", file.getFileName().toString()).toString();
                entryName = getFileName(entryName, baseDir);
                // The null check and the sentinel check both keep refused names out of the zip.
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

    private void deleteAllFilesFromBucketDirectory(File directory) {
        try {
            FileUtils.deleteDirectory(directory);
        } catch (IOException e) {
            TFACLogger.collectionlogger.error("Exception in deleteAllFilesFromBucketDirectory");
        }
    }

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

        /**
         * Formats the dates in the configured session time zone if one is set, otherwise in the
         * JVM default.
         */
        public void run() {
            TFACLogger.collectionlogger.debug("Started new thread for collecting extra files...");
            String tz = Properties.timezone;
            TFACLogger.collectionlogger.debug("Session TZ : " + tz);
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
            // The CHMOS range is used only when both of its dates are given; otherwise both times
            // stay null.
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
                // Set in finally so anything waiting on this flag also proceeds after an
                // IOException.
                extraFilesCollected = true;
            }
        }
    }

    /**
     * Removes the main zip, its numbered parts and its .txt file. With a counter of 2, "/r/c.zip"
     * also removes "/r/c_1.zip" and "/r/c_2.zip".
     */
    public void deleteIncompleteZip(File tmp, String zip_name) {
        deleteTempFiles(tmp);
        TFACLogger.collectionlogger.debug("Deleting " + zip_name);
        if (new File(zip_name).delete())
            TFACLogger.collectionlogger.debug(zip_name + " deleted successfully.");
        if (additionalZipCounter > 0) {
            // replace removes every ".zip" in the path, not only the suffix.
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
     * Appends to destination and drops header lines that start with "Trace file" or "Oracle
     * Database". Lines are always ended with "\n" whatever the platform.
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
     * The component must be "acfs" in any case. Each pattern must match the whole file name, and
     * the "." before "trc" matches any character.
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
     * Loads the whole file into memory, sorts its lines lexically and overwrites destination.
     * Reading finishes before writing starts, so fromfile and destination may be the same file. On
     * error, destination can be left partly written.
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
     * Fills the queue with the files to collect for the date window.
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
            // Pauses one second before querying. A stop requested in that time skips the query.
            try {
                synchronized (this) {
                    wait(1000);
                }
            } catch (InterruptedException e) {
                // an interrupted wait simply continues
            }

            // stopThread is static, so it stops every instance, not just this one.
            if (stopThread) {
                return;
            }
            FileList.getFilesForDates(files, startDate, endDate, components, isCollectAllDirs, requestUser,
                    isManualCollection, tmp, noCores, compEntityList, filters);
            diaglogs.writeLog("Finished Getting List of Files to Collect", false);
            TFACLogger.collectionlogger.debug("Completed Getting Files to Collect from BDB");
            // Stays 0 when the thread returns early on stop.
            duration = Utilities.elapsedTime(begining);
        }
    }

    /*
     * Write the next entry in the ZipOutputStream
     */
    private static boolean writeNextEntry(FileEntity fileEntity, ZipOutputStream out, String zipEntryStr) {
        // Opens the next entry in the zip. On a ZipException, such as a duplicate name, it retries
        // with a counter suffix that builds on the previous name, so "a.trc" becomes "a.trc_1",
        // then "a.trc_1_2", then "a.trc_1_2_3". A fourth failure returns false. An IOException
        // returns false at once. Only the entry header is written here; the caller copies the
        // data.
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
                    // The suffix is added to the already suffixed name, not to the original name.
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
     * Maps a source path to a path under rootDir, or returns the sentinel "DONOTCOLLECT". The
     * steps run in order: the .com rewrite, the extension block, trimming to the diag tree,
     * masking, dropping the drive, then the root prefix.
     */
    private String getFileName(String fileName, String rootDir) {
        TFACLogger.collectionlogger.debug("Checking for Applying .com rule to " + fileName);
        // A ".com" path component, or a trailing ".com" that is a directory, has every ".com"
        // rewritten. For example, "/logs/node1.com/a.trc" becomes "/logs/node1dotcom/a.trc". This
        // runs before the extension check so such directories are not blocked.
        if (fileName.matches(".*\\.com" + File.separator + ".*")
                || (fileName.matches(".*\\.com$") && (new File(fileName).isDirectory()))) {
            TFACLogger.collectionlogger.debug("Applying .com rule to " + fileName);
            fileName = fileName.replaceAll("\\.com", "dotcom");
            TFACLogger.collectionlogger.info("New File Name after applied .com rule is " + fileName);
        }

        // A plain file ending in .com, .bat, .exe or .aspx is refused. The sentinel is returned
        // without the rootDir prefix.
        if (fileName.matches(".*\\.(com|bat|exe|aspx)$")) {
            TFACLogger.collectionlogger.info(
                    "TFA will not collect " + fileName + " due to My Oracle Support restictions");
            return "DONOTCOLLECT";
        }
        // Keeps everything from the last "/diag/" onward. For example, "/u01/app/diag/rdbms/x.trc"
        // becomes "/diag/rdbms/x.trc".
        if (fileName.contains(File.separator + "diag" + File.separator)) {
            fileName = fileName.substring(fileName.lastIndexOf(File.separator + "diag" + File.separator));
        }

        if (Global.maskingOn) {
            Vector<MaskString> masks = MaskStrings.getInstance().getMaskStrings();
            if (masks != null) {
                for (MaskString maskString : masks) {
                    String search = maskString.getOriginal();
                    String replace = maskString.getReplacement();
                    if (fileName.contains(search)) {
                        TFACLogger.collectionlogger
                                .debug("Replacing all occurences of " + search + " with " + replace + " in : " + fileName);
                        // replaceAll treats the mask original as a regular expression.
                        fileName = fileName.replaceAll(search, replace);
                    }
                }
            }
        }

        if (Properties.isWindows() && (fileName.contains(":"))) {
            // Keeps only the text between the first and second colon, which drops a drive prefix
            // like "C:".
            fileName = fileName.split(":")[1];
        }

        String file;
        // Avoids a doubled separator when joining with rootDir.
        if (fileName.startsWith(File.separator)) {
            file = rootDir + fileName;
        } else {
            file = rootDir + File.separator + fileName;
        }
        return file;
    }

    /**
     * Puts the file in repositoryDir/fileLocation when that directory can be created or already
     * exists. Otherwise it falls back to the repository root. mkdir creates only one level.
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
     * Appends metrics to "<zipPath>.txt" in a fixed order. Keys not present are skipped.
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
                // Close failures are ignored so they cannot mask the write result.
                bw.close();
            } catch (Exception e) {
            }
        }

    }
}
