package oracle.rat.tfa;

/**
 * Elects the master node again when the current one cannot be reached.
 */
public class TFAMasterNodePollingThread {

    public static synchronized void updateMaster() {
        TFAHostManager.setMasterNode(false);
    }
}
