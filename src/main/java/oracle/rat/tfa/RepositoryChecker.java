/*
 * Polls RepositoryManager every five minutes and logs only when the repository's open or closed
 * state changes, adding the MB used and the limit. stopThread sets the flag and wakes the waiting
 * loop through this object's monitor, so shutdown does not have to wait out the interval.
 */
package oracle.rat.tfa;

import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Background thread that re-measures the repository every CHECK_INTERVAL minutes and logs when it
 * fills up and closes, or gets room again and reopens.
 */
public class RepositoryChecker extends Thread {
    private static final int CHECK_INTERVAL = 5;
    private boolean stopThread = false;

    public RepositoryChecker() {
        HsJvmHeapDumper.installDumper(this);
    }

    public synchronized void stopThread() {
        stopThread = true;
        notifyAll();
    }

    public void run() {
        this.setName("RepositoryChecker");
        RepositoryManager rm = RepositoryManager.getInstance();
        boolean open = rm.isRepositoryOpen();
        TFACLogger.logger.info("RepositoryChecker: Repository " + rm.getDirectory() + " is " + (open ? "open" : "full and closed"));
        try {
            while (!stopThread) {
                synchronized (this) {
                    // Waiting on this monitor instead of sleeping lets notifyAll from stopThread
                    // end the pause early. The flag is checked again right after the wait, so a
                    // stop request skips the size check.
                    wait(CHECK_INTERVAL * 60 * 1000L);
                }
                if (stopThread)
                    break;
                boolean nowOpen = rm.isRepositoryOpen();
                if (nowOpen != open) {
                    TFACLogger.logger.info("RepositoryChecker: Repository " + rm.getDirectory() + " is " + (nowOpen ? "open again" : "full and closed")
                                           + ", " + rm.getCurrentSizeMegabytes() + " of " + rm.getMaxSizeMegabytes() + " MB used");
                    open = nowOpen;
                }
            }
        } catch (InterruptedException e) {
            TFACLogger.logger.error("RepositoryChecker interrupted : " + e.getMessage());
        }
    }
}
