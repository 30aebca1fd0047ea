package oracle.rat.tfa;

import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Background thread that elects the master node again every five minutes, so that a master that
 * left the cluster is replaced. updateMaster() does the same on demand when the master cannot be
 * reached.
 */
public class TFAMasterNodePollingThread extends Thread {
    private boolean stopThread = false;

    public TFAMasterNodePollingThread() {
        HsJvmHeapDumper.installDumper(this);
    }

    public static synchronized void updateMaster() {
        TFAHostManager.setMasterNode(false);
    }

    public synchronized void stopThread() {
        stopThread = true;
        notifyAll();
    }

    public void run() {
        this.setName("TFAMasterNodePollingThread");
        try {
            while (!stopThread) {
                synchronized (this) {
                    wait(5 * 60 * 1000L);
                }
                if (stopThread)
                    break;
                updateMaster();
            }
        } catch (InterruptedException e) {
            TFACLogger.logger.error("TFAMasterNodePollingThread interrupted : " + e.getMessage());
        }
    }
}
