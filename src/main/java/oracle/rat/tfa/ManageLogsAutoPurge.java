/*
 * Waits on its own monitor for the interval, runs a purge with the configured age, and repeats
 * until stopThread wakes it. Global's running flag is set while run is active.
 */
package oracle.rat.tfa;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Background thread that, every Global.getManageLogsAutoPurgeInterval() minutes, purges the logs
 * older than Global.getManageLogsAutoPurgePolicyAge().
 */
public class ManageLogsAutoPurge extends Thread {
    /**
     * Written only under the monitor by stopThread, and read after each wait.
     */
    private boolean stopThread = false;

    public ManageLogsAutoPurge() {
        HsJvmHeapDumper.installDumper(this);
    }

    public synchronized void stopThread() {
        stopThread = true;
        notifyAll();
    }

    public void run() {
        this.setName("ManageLogsAutoPurge");
        Global.setManageLogsAutoPurgeRunning(true);
        try {
            while (!stopThread) {
                synchronized (this) {
                    // The interval is read again each cycle, so a change applies from the next
                    // wait. For example, 60 minutes gives 60*60*1000 = 3,600,000 ms.
                    wait(Global.getManageLogsAutoPurgeInterval() * 60 * 1000L);
                }
                // Checked again after waking, so a stop does not start one last purge.
                if (stopThread)
                    break;
                // The policy age is read at each purge, so a change applies without a restart.
                Utilities.triggerAutoPurge(Global.getManageLogsAutoPurgePolicyAge());
            }
        } catch (InterruptedException e) {
            TFACLogger.logger.error("ManageLogsAutoPurge interrupted : " + e.getMessage());
        }
        // Reached after a stop or an interrupt, so the flag is cleared in both cases.
        Global.setManageLogsAutoPurgeRunning(false);
    }
}
