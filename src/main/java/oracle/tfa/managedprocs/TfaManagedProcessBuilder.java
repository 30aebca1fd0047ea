/*
 * Maps a managed process name to a TfaManagedProcess. The client name gets an anonymous object
 * whose hooks do nothing, since it only launches and stops the child. The server name is built in
 * the child JVM by loading the monitor class by reflection.
 */
package oracle.tfa.managedprocs;

/**
 * Builds TfaManagedProcess instances.
 */
public class TfaManagedProcessBuilder 
{
    public static synchronized TfaManagedProcess crsMonitor(String tfaHome, String crsHome)
    {
        return new TfaManagedProcess(tfaHome, crsHome, TfaManagedProcess.CRS_EVENTS_MONITOR)
        {
            protected void runProcess() throws TfaManagedProcessException
            {
                return;
            }

            protected void stopProcess() throws TfaManagedProcessException
            {
                return;
            }
        };
    }

    /**
     * Loads the class by name and calls its (String, String) constructor. Any failure, such as the
     * class not being on the classpath, is wrapped in a RuntimeException.
     */
    static synchronized TfaManagedProcess crsMonitorSrv(String tfaHome, String crsHome)
    {
        String fullClassName = "oracle.tfa.crs.clients.ClusterEventsMonitor";
        try {

            return (TfaManagedProcess)Class.forName(fullClassName)
                .getConstructor(String.class, String.class)
                .newInstance(tfaHome, crsHome);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error while instatiating " + fullClassName, e);
        }
    }

    /**
     * Returns null for a name that matches neither constant.
     */
    static synchronized TfaManagedProcess build(String ahfHome, String crsHome, String procName)
    {
        if (TfaManagedProcess.CRS_EVENTS_MONITOR.equals(procName))
            return crsMonitor(ahfHome, crsHome);

        if (TfaManagedProcess.CRS_EVENTS_MONITOR_SVR.equals(procName))
        {
            return crsMonitorSrv(ahfHome, crsHome);
        }

        return null;
    }
}
