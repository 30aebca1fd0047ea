/*
 * Runs a background purge of the file inventory kept in the Berkeley DB entity store. The thread
 * sleeps for Global.inventoryPurgeThreadInterval minutes, then walks every FileEntity through a
 * cursor opened under a fresh transaction and drops entries whose file is gone or stale. When
 * Global.indexInventory is set, it also removes the matching metadata index documents. stopThread
 * sets a flag and wakes the sleeping thread, so it exits before starting another pass. The cursor
 * and transaction are released at the end of every pass, whether or not it fails.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexManager;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class TFAInventoryDirectoryMonitor extends Thread {
    private boolean stopThread = false;
    /**
     * Time the most recent purge pass began, set on each wake-up; stays null until the first pass
     * runs.
     */
    private Date lastRun = null;
    private int frequency = 30;

    public void setFrequency(int i) {
        frequency = i;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setLastRun(Date inpDate){
        lastRun = inpDate;
    }

    public Date getLastRun(){
        return lastRun;
    }

    /**
     * Holding this object's monitor allows notifyAll, which wakes run() from its timed wait so the
     * flag is seen at once rather than after the full interval.
     */
    public synchronized void stopThread() {
        stopThread = true;
        notifyAll();
    }

    public void run() {
        try {
            Thread.currentThread().setName("TFAInventoryDirectoryMonitor");
            TFACLogger.alertlogger.info("Starting TFAInventoryDirectoryMonitor...");
            Transaction txn = null;
            while (!stopThread) {
                TFACLogger.alertlogger.info("Waiting for " + Global.inventoryPurgeThreadInterval + " minutes...");
                synchronized (this) {
                    // The interval is in minutes, converted to milliseconds, e.g. 30 gives 30 * 60
                    // * 1000 = 1,800,000 ms; wait needs the monitor held, hence the synchronized
                    // block.
                    wait(Global.inventoryPurgeThreadInterval * 60 * 1000);
                }
                // A stop request that arrives during the wait ends the loop without scanning.
                if (stopThread)
                    break;
                TFACLogger.alertlogger.info("Waking up to to remove Files from TFA not updated in the last 7 days...");
                lastRun = new Date();
                TFACLogger.logger
                        .info("Check for the presence of TFA Inventory Files on the System started..");
                // A new transaction is begun for each pass and aborted in the finally block, so
                // none is kept open across the sleep.
                txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
                CursorConfig cc = new CursorConfig();
                // Read-uncommitted lets the cursor read records that other transactions have not
                // yet committed.
                cc.setReadUncommitted(true);
                EntityCursor<FileEntity> allFileEntities = null;
                long totalFiles = 0;
                long noOfFilesDeleted = 0;
                try {
                    PrimaryIndex<String, FileEntity> fileEntityPrimaryIndex = DbManager.getInstance().getAllEntities(FileEntity.class);
                    allFileEntities = fileEntityPrimaryIndex.entities(txn, cc);
                    for (FileEntity fileEntity : allFileEntities) {
                        totalFiles++;
                        Date fileLastModified = fileEntity.getLastModified();
                        // The cutoff is recomputed for each entity as seven days before now; an
                        // existing file last modified six days ago passes the >= test and is kept,
                        // while one modified eight days ago is deleted.
                        Calendar cutoffCal = Calendar.getInstance();
                        cutoffCal.add(Calendar.DATE, -7);
                        Date deleteBeforeDate = cutoffCal.getTime();
                        boolean fileExists = new File(fileEntity.getFileName()).exists();
                        if (((fileEntity.isAlertLog() || fileEntity.getFileName().endsWith("diskmon.trc")) && fileExists)
                                || (fileExists && (fileLastModified.compareTo(deleteBeforeDate)) >= 0))
                            continue;
                        else{
                            /* 
                             * Existing alert logs and diskmon files are kept. Other inventory
                             * files are deleted when they are missing or not updated for 7 days.
                             */
                            TFACLogger.logger.debug("Deleting File from BDB: " + fileEntity.getFileName());
                            fileEntityPrimaryIndex.delete(fileEntity.getFileName());
                        }
                        // Reached only for deleted entries, since kept ones continue above.
                        noOfFilesDeleted++;
                        if (Global.indexInventory) {
                            // Matches metadata documents of type file whose source_file is the
                            // entity's short name, escaped so quotes or backslashes in the name
                            // keep the JSON valid.
                            String jsonQuery = "{\"data_type\": \"file\"," +
                            "\"source_file\": \"" + JSONUtil.escape(fileEntity.getShortName()) + "\"}";
                            String indexDir = Properties.outputDir + java.io.File.separator +
                               "index_metadata";
                            TFAIndexSearcher tfaMDIndexSearcher =
                                    new TFAIndexSearcher(Properties.getTFAHome(), indexDir);
                            int searchHits = tfaMDIndexSearcher.getSearchHits(jsonQuery);
                            if (searchHits > 0) {
                                TFACLogger.logger.debug("Purge JSON query - " + jsonQuery);
                                // Initialises the metadata indexer if it does not exist yet,
                                // before the delete is issued against the metadata index.
                                if (IndexGlobals.metadataIndexer == null)
                                    TFAIndexer.setMDInstance(Properties.getTFAHome(), indexDir);
                                TFACLogger.logger.debug("Deleting File from Index: " + fileEntity.getFileName());
                                TFAIndexManager.delete(jsonQuery, "metadata");
                            }
                        }
                        // A short pause between entries spreads the scan out; an interrupt here
                        // leaves the loop and ends the thread.
                        Thread.sleep(10);
                    }
                    TFACLogger.alertlogger.info("TFAInventoryDirectoryMonitor - Total Files: " + totalFiles + " Files Deleted: " + noOfFilesDeleted);
                } catch (InterruptedException e) {
                    // Interrupts are rethrown so they stop the thread, while other errors are only
                    // logged and the next pass still runs.
                    throw e;
                } catch (Exception e) {
                    TFACLogger.logger.error("Exception in accessing file entities from store: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // The cursor is closed before its transaction is aborted, since it was opened
                    // under that transaction.
                    if (allFileEntities != null) {
                        allFileEntities.close();
                    }
                    if (txn != null) {
                        txn.abort();
                        txn = null;
                    }
                }
            }
        } catch (InterruptedException e) {
            TFACLogger.logger.error("TFAInventoryDirectoryMonitor thread interrupted");
            e.printStackTrace();
        } catch (Exception e) {
            TFACLogger.logger.error("TFAInventoryDirectoryMonitor thread interrupted due to Exception");
            e.printStackTrace();
        }
        TFACLogger.logger.info("TFAInventoryDirectoryMonitor run is over");
        TFACLogger.alertlogger.info("Thread Completed");
    }
}
