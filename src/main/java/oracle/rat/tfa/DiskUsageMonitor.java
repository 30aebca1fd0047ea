/*
 * Waits on its own monitor for the interval, takes a snapshot, and repeats until stopThread wakes
 * it. Global's running flag is set while run is active.
 */
package oracle.rat.tfa;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Background thread that saves a disk usage snapshot every Global.getDiskUsageMonInterval()
 * minutes.
 */
public class DiskUsageMonitor extends Thread {
    /**
     * Written only under the monitor by stopThread, and read after each wait.
     */
    private boolean stopThread = false;

    public DiskUsageMonitor() {
        HsJvmHeapDumper.installDumper(this);
    }

    public synchronized void stopThread() {
        stopThread = true;
        notifyAll();
    }

    public void run() {
        this.setName("DiskUsageMonitor");
        Global.setDiskUsageMonRunning(true);
        try {
            while (!stopThread) {
                synchronized (this) {
                    // The interval is read again each cycle, so a change applies from the next
                    // wait. For example, 30 minutes gives 30*60*1000 = 1,800,000 ms.
                    wait(Global.getDiskUsageMonInterval() * 60 * 1000L);
                }
                // Checked again after waking, so a stop does not trigger one last snapshot.
                if (stopThread)
                    break;
                Utilities.triggerDiskSnapshot();
            }
        } catch (InterruptedException e) {
            TFACLogger.logger.error("DiskUsageMonitor interrupted : " + e.getMessage());
        }
        // Reached after a stop or an interrupt, so the flag is cleared in both cases.
        Global.setDiskUsageMonRunning(false);
    }
}
