/*
 * Starts the cluster events monitor as a child JVM through TfaManagedProcessBuilder, checks that
 * it stays up, then stops it and checks that the child exits and left its class name in its log.
 * Before starting, the test builds a fake home whose jre/bin/java links to the running JDK. It
 * also prepends the compiled classes to java.class.path so the child can load
 * ClusterEventsMonitor.
 */
package oracle.tfa.managedprocs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.util.Properties;

class TfaManagedProcessTest {

    @TempDir
    Path tmp;

    @Test
    void crsMonitorChildStartsAndStops() throws Exception {
        Properties.ahfHome = tmp.toString();
        Properties.logDir = Files.createDirectories(tmp.resolve("log")).toString();
        Files.createDirectories(tmp.resolve("jre/bin"));
        Files.createSymbolicLink(tmp.resolve("jre/bin/java"), Paths.get(System.getProperty("java.home"), "bin", "java"));
        // This is the location the class was loaded from; it is added to java.class.path on the
        // next line.
        String classes = new File(TfaManagedProcess.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        System.setProperty("java.class.path", classes + File.pathSeparator + System.getProperty("java.class.path"));

        TfaManagedProcess monitor = TfaManagedProcessBuilder.crsMonitor(Properties.tfaHome, tmp.resolve("crs").toString());
        monitor.start();
        // The child is found by its command line; get() throws if no such child is running.
        ProcessHandle child = ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains("ClusterEventsMonitor")).findFirst().get();
        // Waiting a second lets a child that fails at startup show up as not alive.
        Thread.sleep(1000);
        assertTrue(monitor.isAlive());

        monitor.stop();
        // Waits at most five seconds for the child to exit after the stop command, and throws on
        // timeout.
        child.onExit().get(5, TimeUnit.SECONDS);
        assertFalse(child.isAlive());
        assertTrue(Files.readString(Paths.get(Properties.logDir, "ClusterEventsMonitor.log")).contains("oracle.tfa.crs.clients.ClusterEventsMonitor"));
    }
}
