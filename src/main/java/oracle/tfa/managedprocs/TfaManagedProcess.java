/*
 * Runs a worker in a separate JVM and controls it through the child's standard input. In the
 * parent, start() builds a java command that re-enters this class's main with the server name
 * mapped from the process name. stop() writes the stop command, waits briefly and then kills the
 * child. In the child, main gets the concrete subclass from TfaManagedProcessBuilder, and runChild
 * runs runProcess on a worker thread while the main thread blocks on stdin; on the stop command or
 * end of input it calls stopProcess and exits. The isChild flag makes the parent-side accessors
 * return null or false inside the child.
 */
package oracle.tfa.managedprocs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.util.Properties;

/**
 * Abstract class representing the managed process.
 */
public abstract class TfaManagedProcess
{
    protected static final String CRS_EVENTS_MONITOR = "ClusterEventsIndxer";
    protected static final String CRS_EVENTS_MONITOR_SVR = "ClusterEventsMonitor";

    /**
     * Maps the name a client is built with to the name passed to the child's main. start() looks
     * up m_procName here.
     */
    private static Map<String, String> s_svrByClnts = null;
    static {
        s_svrByClnts = new HashMap<>();
        s_svrByClnts.put(CRS_EVENTS_MONITOR, CRS_EVENTS_MONITOR_SVR);
    }

    private static final String STOP_COMMAND = "stopCommand";

    private String m_procName;
    private String m_crsHome;
    private LinkedList<Path> m_crsJars = new LinkedList<>();
    private ProcessBuilder m_pb;
    private Process m_proc;
    private boolean isChild = false;

    protected TfaManagedProcess(String procName)
    {
        m_procName = procName;
        return;
    }

    /**
     * Collects the jars appended to the child's class path: the client jar under
     * Properties.ahfHome and three jars under the jlib directory of crsHome.
     */
    protected TfaManagedProcess(String ahfHome, String crsHome, String procName)
    {
        m_procName = procName;
        m_crsHome = crsHome;

        m_crsJars = new LinkedList<>();
        m_crsJars.add(Paths.get(Properties.ahfHome, "common", "jlib", "tfa-crs-clients.jar"));
        m_crsJars.add(Paths.get(m_crsHome, "jlib", "srvm.jar"));
        m_crsJars.add(Paths.get(m_crsHome, "jlib", "clsce.jar"));
        m_crsJars.add(Paths.get(m_crsHome, "jlib", "cha-diag-msg.jar"));

        return;
    }

    protected abstract void runProcess() throws TfaManagedProcessException;
    protected abstract void stopProcess() throws TfaManagedProcessException;

    private void runChild() throws TfaManagedProcessException
    {
        isChild = true;
        Thread workThread = new Thread(new Runnable() {
            public void run() {
                try {
                    TfaManagedProcess.this.runProcess();
                    // When runProcess returns normally, the whole child JVM exits with status 0,
                    // even while the main thread is still reading stdin. An exception gives exit
                    // status 1.
                    System.exit(0); // shutdown hooks run
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    System.exit(1);
                }

                return;
            }
        });

        workThread.start();

        // wait on stdin until the parent sends the stop command or closes the pipe
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in)))
        {
            String cmd = in.readLine();
            // Lines other than the stop command are ignored. A null line means the parent closed
            // the pipe, and it is handled the same as a stop.
            while ((cmd != null) && !cmd.equals(STOP_COMMAND))
                cmd = in.readLine();

            final Thread checkThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        TfaManagedProcess.this.stopProcess();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        System.exit(1);
                    }

                    return;
                }
            });

            checkThread.start();

            // These bounded waits give runProcess up to 200 ms and stopProcess up to 100 ms to
            // finish. The JVM then exits with status 0 whether or not they have.
            workThread.join(200);
            checkThread.join(100);

            System.exit(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
            return;
        }
    }

    /**
     * Throws while m_proc is set. It stays set until stop() clears it, even if the child has
     * already exited.
     */
    public synchronized void start() throws TfaManagedProcessException
    {
        if (m_proc != null)
            throw new TfaManagedProcessException(
                Arrays.deepToString(m_pb.command().toArray()) + " is still running");

        // For example, a parent class path "a.jar" becomes
        // "a.jar:<ahfHome>/common/jlib/tfa-crs-clients.jar:..." with ':' as the fixed separator.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        for (Path jpath: m_crsJars)
            cp.append(':').append(jpath);

        Path javaCmd = Paths.get(Properties.ahfHome, "jre", "bin", "java");
        String opt = new StringBuilder("-XX:HeapDumpPath=").append(Paths.get(Properties.logDir)).toString();
        String oTfaHome = new StringBuilder("-DtfaHome=").append(Properties.tfaHome).toString();

        String oCrsHome = "";
        if (m_crsHome != null)
            oCrsHome = new StringBuilder("-DcrsHome=").append(m_crsHome).toString();

        String svrName = s_svrByClnts.get(m_procName);
        LinkedList<String> cmd = new LinkedList<>(Arrays.asList(javaCmd.toString(),
                "-server", "-Xms64m", "-Xmx128m", opt, oTfaHome));
        if (!oCrsHome.isEmpty())
            cmd.add(oCrsHome);
        cmd.add(TfaManagedProcess.class.getCanonicalName());
        // The child's args[0] is the server name. For example, a process built as
        // "ClusterEventsIndxer" starts the child with "ClusterEventsMonitor".
        cmd.add(svrName);
        m_pb = new ProcessBuilder(cmd);

        m_pb.environment().put("CLASSPATH", cp.toString());
        // The child's stderr is appended to <logDir>/<server name>.log. Its stdout stays a pipe
        // that callers read through iStream().
        m_pb.redirectError(ProcessBuilder.Redirect.appendTo(Paths.get(Properties.logDir, svrName + ".log").toFile()));

        try {
            m_proc = m_pb.start();
        }
        catch (Exception e)
        {
            throw new TfaManagedProcessException("Error while starting process. comand" + m_pb.command(), e);
        }

        return;
    }

    public synchronized void stop() throws TfaManagedProcessException
    {
        // Returns at once inside the child, before any start, or after an earlier stop has cleared
        // m_proc.
        if (isChild || m_proc == null)
            return;

        try {

            if (m_proc.isAlive())
            {
                PrintWriter out = writer();
                out.println(STOP_COMMAND);
                out.flush();
            }

            // Gives the child 200 ms to exit after the command and then destroys it forcibly.
            // m_proc is cleared in both cases, so start() can run again.
            m_proc.waitFor(200L, TimeUnit.MILLISECONDS);

            if (m_proc.isAlive())
                m_proc.destroyForcibly();

            m_proc = null;
        }
        catch (InterruptedException e)
        {
            throw new TfaManagedProcessException("Error while waiting for exit of subprocess", e);
        }

        return;
    }

    public InputStream iStream()
    {
        if (isChild || m_proc == null)
            return null;

        return m_proc.getInputStream();
    }

    /**
     * Each call wraps the same stream in a new PrintWriter. Text written to it stays buffered
     * until it is flushed.
     */
    protected PrintWriter writer()
    {
        if (isChild || m_proc == null)
            return null;

        return new PrintWriter(m_proc.getOutputStream());
    }

    public boolean isAlive()
    {
        if (isChild || m_proc == null)
            return false;

        return m_proc.isAlive();
    }

    public static void main(String[] args)
    {
        String procName = args[0];
        String tfaHome = System.getProperty("tfaHome");
        // crsHome defaults to "" when the parent started the child without -DcrsHome.
        String crsHome = System.getProperty("crsHome", "");

        TfaManagedProcess proc = TfaManagedProcessBuilder.build(tfaHome, crsHome, procName);
        System.err.println("built process " + proc.getClass() + "(" + tfaHome + "," + crsHome + "," + procName + ")");
        
        try {
            proc.runChild();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }

        return;
    }
}
