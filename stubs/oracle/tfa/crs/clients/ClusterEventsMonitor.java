/*
 * Stand-in for the cluster events monitor of the cluster software's client jar
 * (common/jlib/tfa-crs-clients.jar, built against the cluster's srvm.jar, clsce.jar and
 * cha-diag-msg.jar). The real one subscribes to the cluster's events; this one only runs in the
 * child JVM that TfaManagedProcess starts, until the parent sends its stop command.
 */
package oracle.tfa.crs.clients;

import java.util.concurrent.CountDownLatch;

import oracle.tfa.managedprocs.TfaManagedProcess;

public class ClusterEventsMonitor extends TfaManagedProcess
{
    private final CountDownLatch stopped = new CountDownLatch(1);

    public ClusterEventsMonitor(String tfaHome, String crsHome)
    {
        super(CRS_EVENTS_MONITOR_SVR);
    }

    protected void runProcess()
    {
        try {
            stopped.await();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    protected void stopProcess()
    {
        stopped.countDown();
    }
}
