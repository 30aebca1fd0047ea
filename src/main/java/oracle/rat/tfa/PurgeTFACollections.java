/*
 * Runs one cleanup pass over the diagnostic repository directory each time run is called, working
 * in a fixed order. First it deletes old collection directories that are reported as uploaded, but
 * only when an OSS URL is set. Then, if auto-purge is enabled, it removes old oratop files,
 * deletes the oldest collections when disk space or the repository quota runs low, and clears old
 * entries under the suptools tool directories and the ddu directory. The volatile stop flag is
 * checked between steps, so another thread can end a pass early but never in the middle of a step.
 * The upload check for each collection uses the id that getCollectionIdFromDir and getCollectionId
 * read from the collection's .zip.txt status file.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.UploadCollection;
import oracle.tfa.common.HsJvmHeapDumper;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * Each call to run is a single pass that starts by recording lastRun; the period fields are read
 * as each step runs, so setter calls made before a pass take effect in that pass.
 */
public class PurgeTFACollections extends Thread
{
    /**
     * Set at the very start of run, before the first stop check, so it records every attempted
     * pass, including one that stops at once.
     */
    private Date lastRun = null;
    /**
     * A cutoff is computed as now minus this many days; oratop- entries modified at or before it
     * are deleted, so 15 means anything last touched more than 15 days before the pass.
     */
    private int oratopPurgePeriodDays = 15; // 15 days
    /**
     * Applies to entries inside each user directory under the listed tool directories in
     * suptools/<host>.
     */
    private int suptoolsPurgePeriodDays = 15; // 15 days
    /**
     * Applies to entries inside each child directory of suptools/ddu.
     */
    private int dduPurgePeriodDays = 1; // 1 day
    /**
     * Volatile so a write from stopThread() on another thread is seen by run at its next step
     * boundary.
     */
    private volatile boolean stopThread = false;

    public void    setLastRun                 (Date date) { lastRun = date; }
    public Date    getLastRun                 ()          { return lastRun; }

    /**
     * Zero puts the cutoff at the moment of the pass, and a negative value moves it into the
     * future, so every oratop- file then qualifies; the same holds for the other two period
     * setters.
     */
    public void setOratopPurgePeriodDays(int oratopPurgePeriodDays) {
        this.oratopPurgePeriodDays = oratopPurgePeriodDays;
    }

    public int getOratopPurgePeriodDays() {
        return this.oratopPurgePeriodDays;
    }

    public void setSuptoolsPurgePeriodDays(int suptoolsPurgePeriodDays) {
        this.suptoolsPurgePeriodDays = suptoolsPurgePeriodDays;
    }

    public int getSuptoolsPurgePeriodDays() {
        return this.suptoolsPurgePeriodDays;
    }

    public void setDduPurgePeriodDays(int dduPurgePeriodDays) {
        this.dduPurgePeriodDays = dduPurgePeriodDays;
    }

    public int getDduPurgePeriodDays() {
        return this.dduPurgePeriodDays;
    }

    public PurgeTFACollections () {
        HsJvmHeapDumper.installDumper(this);
    }

    /* The method below deletes uploaded collections, old oratop files,
     * collections when repository space runs low, and old files in the
     * suptools and ddu directories.
     */
    public void run() {
        // Assigned once at the start of step 1; every later step builds its paths from this same
        // root.
        String rpDir = "";

        this.setName("PurgeTFACollections");
        TFACLogger.logger.debug("Thread PurgeTFACollections Started...");

        // Timestamp of this pass, taken before any work is done.
        lastRun = new Date();

        if (stopThread) {
            return;
        }

        // Step 1: Purge uploaded TFA Collections older than the minimum purge age
        try {
            // If this throws, the outer catch ends the whole pass, so later steps never run with
            // an empty root.
            rpDir = RepositoryManager.getInstance().getDirectory();

            try {
                File location = new File(rpDir);

                /*
                 * Purge Collections older than the minimum purge age.
                 * This is done only when an OSS url is set.
                 */
                if (location.exists() && Global.ossUrl != null && !Global.ossUrl.equals("null"))
                {

                    // Names starting with oratop-, suptools or receiver are excluded, so those
                    // tool directories are never treated as collections; only direct children of
                    // the repository root are considered.
                    final PrefixFileFilter oratopFilter    = new PrefixFileFilter(new String[]{"oratop-", "suptools", "receiver"}, IOCase.SENSITIVE);
                    final NotFileFilter notFilter = new NotFileFilter(oratopFilter);
                    Calendar cal = Calendar.getInstance();
                    // Cutoff in hours; for example, a minimum age of 48 gives now minus 48 hours,
                    // and entries modified at or before that pass the AgeFileFilter.
                    cal.add(Calendar.HOUR_OF_DAY, -(Global.getMinFileAgeToPurge()));
                    Date cutoffDate = cal.getTime();
                    final AgeFileFilter dateFilter = new AgeFileFilter(cutoffDate);
                    // An entry must both avoid the excluded prefixes and be old enough; plain
                    // files as well as directories can match.
                    final AndFileFilter to_purge = new AndFileFilter(notFilter, dateFilter);
                     /* Check for qualified directories */
                    File[] collections = location.listFiles((FileFilter) to_purge);
                    if(collections.length > 0) {
                        TFACLogger.logger.info("Min Age to Purge Collection : " + Global.getMinFileAgeToPurge() + " hours");
                        for (File collection : collections)
                        {
                            // Returns null when no .zip.txt status file or no id line is found,
                            // and such entries are left in place.
                            String collId = getCollectionIdFromDir(collection.getAbsolutePath());
                            TFACLogger.logger.debug("CollectionId : " + collId);
                            if (collId != null)
                            {
                                // Only collections that UploadCollection reports as uploaded are
                                // deleted in this step.
                                boolean uploadStatus = UploadCollection.getCollectionUploadStatus(collId);
                                TFACLogger.logger.debug("CollectionId : " + collId
                                                + ", Upload Status : " + uploadStatus);
                                /*
                                 * Proceed with file deletion, if
                                 * the collection is uploaded
                                 */
                                if (uploadStatus)
                                {
                                    try
                                    {
                                        TFACLogger.logger.info("Purging TFA Collection : " + collection.getName()
                                                        + ", last modified on " + new Date(collection.lastModified()));
                                        // forceDelete removes a directory with all its contents; a
                                        // failure is logged for that collection and the loop moves
                                        // on to the next.
                                        FileUtils.forceDelete(collection);
                                    }
                                    catch( Exception ex ) {
                                        TFACLogger.logger.error("Exception while purging TFA Collection : " + collection.getAbsolutePath());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch( Exception ex ) {
                // Step 1 failures are logged and the pass continues to the auto-purge check, so
                // step 1 runs whatever that flag says.
                ex.printStackTrace();
                TFACLogger.logger.error("Exception while purging TFA collections older than 60 Days");
            }

            /*
             * This flag is configurable. TFA will stop purging if flag is not set to true.
             */
            if (!Global.isAutoPurge()) {
                // Returning here skips steps 2 to 4; step 1 has already finished.
                TFACLogger.logger.info("Unable to start PurgeTFACollections as AutoPurge flag is set to : " + Global.isAutoPurge());
                return;
            }

            if (stopThread) {
                return;
            }
            //Step 2: Purge Oratop files based on oratopPurgePeriodDays
            try {
                /* Setup base purgeable directory */
                File location = new File(rpDir + File.separator + "oratop");

                // Step 2 works only on the oratop subdirectory of the repository root and is
                // skipped if it does not exist.
                if (location.exists()) {
                    PrefixFileFilter oratopFilter = new PrefixFileFilter("oratop-", IOCase.SENSITIVE);

                    Calendar cal = Calendar.getInstance();
                    // Calendar handles month and year rollover, so 15 days before the 5th of a
                    // month lands in the previous month.
                    cal.add(Calendar.DAY_OF_YEAR, -(oratopPurgePeriodDays));
                    Date cutoffDate = cal.getTime();

                    AgeFileFilter dateFilter = new AgeFileFilter(cutoffDate);

                    AndFileFilter to_purge = new AndFileFilter(oratopFilter, dateFilter);
                     /* Check for qualified directories */
                    File[] oratopFiles = location.listFiles((FileFilter) to_purge);
                    if(oratopFiles.length > 0) {
                        for (File oratopFile : oratopFiles)
                        {
                            // File.delete does not remove a non-empty directory; in that case
                            // false is returned, the entry is logged as not purged, and the loop
                            // continues.
                            if (oratopFile.delete()) {
                                TFACLogger.logger.info("Purged Oratop Collection: " + oratopFile.getName());
                            } else {
                                TFACLogger.logger.info("Unable to Purge Oratop Collection :" + oratopFile.getName());
                            }
                        }
                    }
                }
            }
            catch( Exception ex ) {
                ex.printStackTrace();
                TFACLogger.logger.error("Exception while purging Oratop files in PurgeTFACollections");
            }

            if (stopThread) {
                return;
            }
            // Step 3: Check possible space available for purging collections
            try {
                File location = new File(rpDir);

                if (location.exists()) {

                    // Check Disk Space using Apache Commons's FileSystemUtils
                    long availableFreeSpaceMb = FileSystemUtils.freeSpaceKb(rpDir) / 1024;
                    TFACLogger.logger.debug("Disk Space Available in  " + rpDir + " : " + availableFreeSpaceMb + " MB");

                    RepositoryManager rm = RepositoryManager.getInstance();

                    /*
                     * Check NEEDED Space for Purging Collections
                     */
                    int spaceForPurge = Global.getMinPossibleSpaceForPurge();

                    /*
                     * If Maximum Repository Size < NEEDED Space, set
                     * NEEDED Space = Maximum Repository Size
                     */
                    if (rm.getMaxSizeMegabytes() < spaceForPurge) {
                        // The target can never exceed the whole repository limit; for example, a
                        // 1000 MB maximum with a 2048 MB requirement gives a target of 1000 MB.
                        spaceForPurge = (int)rm.getMaxSizeMegabytes();
                    }
                    TFACLogger.logger.debug("Minimum Space Required for Purge : " + spaceForPurge + " MB");

                    // Quota headroom is the maximum minus the current size; with a 10240 MB
                    // maximum and 10300 MB used it is -60, and it is clamped to 0 below.
                    long ratInternalSpaceAvlMb = rm.getMaxSizeMegabytes() - rm.getCurrentSizeMegabytes();
                    if (ratInternalSpaceAvlMb < 0) {
                        // Free Space Availble cannot be less than zero
                        ratInternalSpaceAvlMb = 0;
                    }

                    TFACLogger.logger.debug("Actual Free Space Available in Repostory : " + ratInternalSpaceAvlMb + " MB");

                    /*
                     * If disk space available is at or below Minimum Space Required for Purge
                     * or no free space is left in the Repository, purging is required.
                     * Qualified Files to Purge are filtered based on filters
                     * and sorted by last modified time.
                     * Start purging till Actual Free Space Available in Repostory
                     * exceeds Needed Space for Purge
                     */

                    if(availableFreeSpaceMb <= Global.getMinPossibleSpaceForPurge() || ratInternalSpaceAvlMb <= 0) {
                        /*
                         * Purging is required
                         */

                        PrefixFileFilter oratopFilter    = new PrefixFileFilter(new String[]{"oratop-", "suptools", "receiver"}, IOCase.SENSITIVE);
                        // Uses the same exclusions and hour cutoff as step 1, but the upload
                        // status is not consulted here, so any collection old enough can be
                        // removed when space is short.
                        NotFileFilter notFilter = new NotFileFilter(oratopFilter);

                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.HOUR_OF_DAY, -(Global.getMinFileAgeToPurge()));
                        Date cutoffDate = cal.getTime();
                        final AgeFileFilter dateFilter = new AgeFileFilter(cutoffDate);

                        AndFileFilter to_purge = new AndFileFilter(notFilter, dateFilter);

                        // Only direct children of the root are listed; nested content is counted
                        // through each child's size.
                        File[] collections = location.listFiles((FileFilter) to_purge);

                        TFACLogger.logger.debug("No of collections after applying filters : " + collections.length);

                        if(collections.length > 0 ) {
                            // The comparator sorts in ascending order of modification time, so the
                            // oldest collections are picked first.
                            Arrays.sort(collections, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);

                            List<File> collectionsToPurge = new ArrayList<>();
                            // Running estimate of quota headroom, starting from the clamped value
                            // and growing by each selected collection's size.
                            long spaceAvailableAfterFileRemoval = ratInternalSpaceAvlMb;
                            for (File collection : collections) {

                                // Bytes are integer-divided by 1,048,576, so a collection under 1
                                // MB counts as 0 MB but is still selected.
                                long collSizeAfterRemoval = FileHelper.sizeOfDirectory(collection.getAbsolutePath())/(1024*1024);
                                spaceAvailableAfterFileRemoval += collSizeAfterRemoval;
                                // A collection is added before the threshold test, so the one that
                                // pushes the estimate past the target is included.
                                collectionsToPurge.add(collection);

                                TFACLogger.logger.debug("Collection Details : " +
                                                collection.getName() + " Size : " + collSizeAfterRemoval + " MB");
                                // Strictly greater. For example, with headroom 0, a target of 500
                                // and sizes 200, 250 and 100, the estimate goes 200, 450, 550, and
                                // all three are selected. If the target is never exceeded, every
                                // filtered collection is selected.
                                if (spaceAvailableAfterFileRemoval > spaceForPurge) {
                                    break;
                                }
                            }

                            /*
                             * Actual Purging code is started below
                             */
                            if (collectionsToPurge.size() > 0)
                            {
                                for (File collection : collectionsToPurge)
                                {
                                    try {
                                        TFACLogger.logger.info("Purging TFA Collection :" + collection.getName());
                                        // A failed delete is logged and the remaining collections
                                        // are still attempted.
                                        FileUtils.forceDelete(collection);
                                    } catch (Exception ex) {
                                        TFACLogger.logger.error("Exception while removing TFA Collection : " + collection.getAbsolutePath());
                                    }

                                }
                            }

                            // Reports the sum of the sizes that were selected, computed before
                            // deletion, not a measure of what was actually removed.
                            TFACLogger.logger.info("Purged " + (spaceAvailableAfterFileRemoval-ratInternalSpaceAvlMb)+ " MB");

                        }
                    }

                }
            } catch (IOException ex) {
                // Only IOException is handled here; any other exception reaches the outer catch
                // and ends the pass.
                ex.printStackTrace();
                TFACLogger.logger.error("IOException while purging TFA collections in Thread PurgeTFACollections");
            }
            // End of Purging TFA Collections

            if (stopThread) {
                return;
            }
            /*
             * Purge files older than suptoolsPurgePeriodDays in suptools/<host>/<tool>/<userid> directories
             */
            try {
                //Setup base purgeable directory
                File location = new File(rpDir + File.separator + "suptools" + File.separator + (new Host().getHostname()));
                if (location.exists()) {

                    final Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_YEAR, -(suptoolsPurgePeriodDays));
                    final Date cutoffDate = cal.getTime();
                    final AgeFileFilter dateFilter = new AgeFileFilter(cutoffDate);
                    List<String> dirList = new ArrayList<>();
                    dirList.add("orachk");
                    dirList.add("exachk");
                    dirList.add("managelogs");
                    dirList.add("atpcanary");
                    dirList.add("atpdcaglp");
                    TFACLogger.logger.info("Suptools directories to be purged : " + dirList);
                    // Matches entries whose names start with any listed value, so orachk also
                    // matches a name such as orachk_old.
                    PrefixFileFilter dirFilter = new PrefixFileFilter(dirList, IOCase.SENSITIVE);
                    /* Check for qualified directories
                     * The DDU directory is handled separately below.
                    */
                    File[] qualifiedDirs = location.listFiles((FileFilter) dirFilter);
                    if(qualifiedDirs.length > 0) {
                        for(File qualifiedDir :  qualifiedDirs ) {
                            TFACLogger.logger.info("Suptools Directory : " + qualifiedDir.getName());
                            // Skips plain files that match a prefix, since only directories hold
                            // per-user subdirectories.
                            if(qualifiedDir != null && qualifiedDir.isDirectory()) {
                                // Each child of a tool directory is passed on as a parent; only
                                // its aged entries are removed, and the child itself is kept.
                                for(File underlyingDir : qualifiedDir.listFiles()) {
                                    /* Check for qualifying file filter */
                                    TFACLogger.logger.info("Suptools user directory for " + qualifiedDir.getName() + " : " + underlyingDir.getName());
                                    purgeDirectoryByFilter(qualifiedDir.getName(), underlyingDir, dateFilter);
                                }//Filter by qualifying files
                            }

                        }//Loop through all base directories in suptools
                    }
                }//Check for suptools directory existence
            }
            catch( Exception ex ) {
                ex.printStackTrace();
                TFACLogger.logger.error("Exception while purging TFA Suptools Directory in PurgeTFACollections");
            }
            // This block runs after the host-specific step without another stop check, and it uses
            // the shorter ddu period.
            File location = new File(rpDir + File.separator + "suptools" + File.separator + "ddu");
            if (location.exists()) {
                try {
                    final Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_YEAR, -(dduPurgePeriodDays));
                    final Date cutoffDate = cal.getTime();
                    final AgeFileFilter dateFilter = new AgeFileFilter(cutoffDate);
                    if(location.isDirectory()) {
                        TFACLogger.logger.info("Suptools Directory : " + location.getName());
                        // Every child of ddu is treated as a user directory and purged by age, in
                        // the same way as the tool directories above.
                        for(File underlyingDir : location.listFiles()) {
                            /* Check for qualifying file filter */
                            TFACLogger.logger.info("Suptools user directory for " + location.getName() + " : " + underlyingDir.getName());
                            purgeDirectoryByFilter(location.getName(), underlyingDir, dateFilter);
                        }//Filter by qualifying files
                    }
                }
                catch( Exception ex ) {
                    ex.printStackTrace();
                    TFACLogger.logger.error("Exception while purging DDU Directory in PurgeTFACollections");
                }
            }
        } catch(Exception ex) {
            // Catches anything not handled by an inner step, ending this pass after logging.
            ex.printStackTrace();
            TFACLogger.logger.error("Exception in Thread PurgeTFACollections");
        }
    }

    /**
     * Deletes the direct children of parentDir that pass the filter, removing directories
     * recursively; directoryName is used only in log messages. A null listing, which happens when
     * parentDir is not a directory or cannot be read, makes it return without doing anything.
     */
    private void purgeDirectoryByFilter(String directoryName, File parentDir, FileFilter filter) {
        File[] subDirs = parentDir.listFiles(filter);
        if (subDirs == null) {
            return;
        }
        for(File subDir : subDirs) {
            /* Proceed only if file exists */
            if(subDir.exists()) {
                try {
                    FileUtils.forceDelete(subDir);
                    TFACLogger.logger.info("Purged " + directoryName + "'s File : " + subDir.getName() +
                                                    ", last modified on " + new Date(subDir.lastModified()));
                }
                catch( Exception ex ) {
                    // A failure on one entry is logged and the loop goes on with the rest.
                    TFACLogger.logger.error("Exception while purging file [" + directoryName + ", " + subDir.getName() + "] : " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }//End of loop through all files
    }

    /**
     * This method reads the collection id from the upload status file present in the collection directory
     * 
     * @param collectionDirPath : Collection Directory Path
     * @return the collection id, or null if it could not be found
     */
    public static String getCollectionIdFromDir(String collectionDirPath) {
        // Stays null unless a status file is found and contains an id line; any exception also
        // leaves it null.
        String collectionId = null;
        try {
            File collectionDir = new File(collectionDirPath);
            // Get list of files with .zip.txt extension in the collection directory
            String uploadStatusFileName = null;
            // Lists names ending in .zip.txt; the result is null when the path is not a readable
            // directory.
            String[] uploadStatusFileNames = collectionDir.list(new SuffixFileFilter(".zip.txt"));
            if (uploadStatusFileNames != null && uploadStatusFileNames.length > 0) {
                // File.list guarantees no order, so when there are several status files, which one
                // is read is not fixed.
                uploadStatusFileName = uploadStatusFileNames[0];
            }
            if (uploadStatusFileName != null) {
                TFACLogger.logger.debug("FileName in getCollectionIdFromDir() : " + uploadStatusFileName);

                // Builds the full path of the status file and takes the id from its contents.
                collectionId = getCollectionId(collectionDirPath + File.separator + uploadStatusFileName);
            }
            TFACLogger.logger.debug("Collection Id : " + collectionId);
        } catch (Exception ex) {
            TFACLogger.logger.error("Exception in getCollectionIdFromDir() : " + ex.getMessage());
            ex.printStackTrace();
        }
        return collectionId;
    }

    /**
     * Reads the collection id from the first "Collection ID :" line of the given file.
     *
     * @param collDir : path of the upload status file
     * @return the collection id, or null if it could not be found
     */
    public static String getCollectionId(String collDir) {
        // Scans line by line and stops at the first line containing the marker. That line has
        // every occurrence of the marker removed and is then trimmed, so Collection ID : abc123
        // becomes abc123, and a line holding only the marker yields an empty string.
        String collId = null;
        // The reader is closed by try-with-resources, including when an exception occurs; a
        // missing or unreadable file is logged and gives null.
        try (BufferedReader reader = new BufferedReader(new FileReader(collDir))) {

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.indexOf("Collection ID :") != -1) {
                    TFACLogger.logger.debug("getCollectionId : " + line);
                    collId = line.replaceAll("Collection ID :","").trim();
                    break;
                }
            }
        } catch (Exception ex) {
            TFACLogger.logger.error("Exception in getCollectionId() : " + ex.getMessage());
            ex.printStackTrace();
        }
        return collId;
    }

    /**
     * Only sets the flag; run returns at its next check point, and the step in progress completes
     * first.
     */
    public void stopThread()
    {
        this.stopThread = true;
    }
}
