/*
 * Each cycle waits one interval, starts a rediscovery and joins it with a timeout, then runs the
 * two purges in turn if they are due. The rediscovery thread field is shared with stopThread,
 * which stops a running rediscovery and wakes the wait under the same monitor.
 */
package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Background thread that runs a rediscovery every Global.rediscoveryInterval minutes, stopping one
 * still running after a whole interval, and one pass of PurgeTFACollections and PurgeTFAMetadata
 * once Global.getPurgeFrequency() hours have passed since the last pass.
 */
public class PeriodicChecker extends Thread {
    private boolean stopThread = false;
    /**
     * Start time of the latest rediscovery; null until the first one.
     */
    private Date lastRediscoveryRun = null;
    /**
     * Null until the first purge, so the first completed cycle always purges.
     */
    private Date lastPurgeRun = null;
    private RediscoveryThread rediscoveryThread = null;

    public PeriodicChecker() {
        HsJvmHeapDumper.installDumper(this);
    }

    public Date getLastRediscoveryRun() {
        return lastRediscoveryRun;
    }

    public synchronized void stopThread() {
        stopThread = true;
        if (rediscoveryThread != null && rediscoveryThread.isAlive()) {
            rediscoveryThread.stopRediscovery();
        }
        notifyAll();
    }

    public void run() {
        this.setName("PeriodicChecker");
        TFACLogger.logger.info("Starting PeriodicChecker...");
        try {
            while (!stopThread) {
                synchronized (this) {
                    // The first rediscovery comes one full interval after start, not at once.
                    wait(Global.rediscoveryInterval * 60 * 1000L);
                }
                if (stopThread)
                    break;

                // Created and started under the monitor, so stopThread sees either the previous
                // thread or this one already started, never one half set up.
                synchronized (this) {
                    // Support mode runs a lite rediscovery; otherwise a full one runs.
                    rediscoveryThread = new RediscoveryThread(Properties.isSupportMode() ? "lite" : "full");
                    rediscoveryThread.setName("RediscoveryThread");
                    lastRediscoveryRun = new Date();
                    rediscoveryThread.start();
                }
                // Example: an interval of 60 gives a 3,600,000 ms join. A rediscovery still alive
                // after that is stopped and then awaited with no limit before the cycle goes on.
                rediscoveryThread.join(Global.rediscoveryInterval * 60 * 1000L);
                if (rediscoveryThread.isAlive()) {
                    TFACLogger.logger.info("PeriodicChecker: rediscovery still running after " + Global.rediscoveryInterval + " minutes, stopping it");
                    rediscoveryThread.stopRediscovery();
                    rediscoveryThread.join();
                }
                // Example: with a purge frequency of 24 and the last purge 10 hours ago, the purge
                // is skipped; it runs once 24 hours have passed. A stop skips it as well.
                if (stopThread || (lastPurgeRun != null
                        && System.currentTimeMillis() - lastPurgeRun.getTime() < Global.getPurgeFrequency() * 60 * 60 * 1000L))
                    continue;

                // Recorded before the purges start, so the next one is timed from this start.
                lastPurgeRun = new Date();
                PurgeTFACollections purgeCollections = new PurgeTFACollections();
                purgeCollections.start();
                // The joins make the two purges run one after the other, and the next cycle waits
                // for both to finish.
                purgeCollections.join();
                PurgeTFAMetadata purgeMetadata = new PurgeTFAMetadata();
                purgeMetadata.start();
                purgeMetadata.join();
            }
        } catch (InterruptedException e) {
            TFACLogger.logger.error("PeriodicChecker interrupted : " + e.getMessage());
        }
        TFACLogger.logger.info("PeriodicChecker stopped");
    }
}
