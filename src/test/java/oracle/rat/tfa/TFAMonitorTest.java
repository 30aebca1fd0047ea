/*
 * Checks that TFAMonitor stops only its own home's telemetry adapter while a second home runs one
 * alongside. Each home gets tfactl and the adapter client script copied from stubs, and its
 * adapter is started by running that script. Processes are told apart by whether their /proc
 * cmdline contains the home's client .py path. The finally block destroys every process whose
 * command line mentions the temporary homes, so no adapter outlives the test.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Properties;

class TFAMonitorTest {

    @TempDir
    Path homes;

    /** Installs the tfactl and adapter stand-ins in a home as tfa.sh install does, and starts its adapter as TFAMonitor does. */
    private String startAdapter(String name) throws Exception {
        Path home = homes.resolve(name);
        Path adapter = home.resolve("common/telemetry_adapter/oracle");
        Files.createDirectories(adapter);
        Files.createDirectories(home.resolve("bin"));
        Files.copy(Path.of("stubs/tfactl/tfactl"), home.resolve("bin/tfactl"));
        Files.copy(Path.of("stubs/telemetry_adapter/telemetry_adapter_client.sh"), adapter.resolve("telemetry_adapter_client.sh"));
        // Runs the client script with a ten-minute limit. The test then relies on a process whose
        // command line holds the .py path returned below.
        ExecUtil.execCommand(adapter.resolve("telemetry_adapter_client.sh").toString(), 600, TimeUnit.SECONDS);
        return adapter.resolve("telemetry_adapter_client.py").toString();
    }

    /** The processes whose command line, as ps shows it, holds the text. */
    private static Stream<ProcessHandle> processes(String text) {
        return ProcessHandle.allProcesses().filter(p -> {
            try {
                // Reading /proc ties this to Linux. cmdline separates arguments with NUL bytes, so
                // a match must fall inside a single argument.
                return Files.readString(Path.of("/proc", "" + p.pid(), "cmdline")).contains(text);
            } catch (Exception e) {
                // A process that has exited, or whose cmdline cannot be read, counts as no match
                // instead of failing the stream.
                return false;
            }
        });
    }

    @Test
    void stoppingTheAdapterStopsThisHomesOnly() throws Exception {
        String mine = startAdapter("mine");
        String other = startAdapter("other");
        // Only the home named mine is set, before the monitor is constructed.
        Properties.ahfHome = homes.resolve("mine").toString();
        Properties.tfactl = homes.resolve("mine/bin/tfactl").toString();
        TFAMonitor monitor = new TFAMonitor();
        try {
            assertTrue(monitor.isTARunning());
            assertTrue(monitor.stopTelemetryAdapter());
            // Gives the stopped process time to exit before the process table is checked.
            Thread.sleep(500);
            assertFalse(processes(mine).findAny().isPresent());
            assertTrue(processes(other).findAny().isPresent());
        } finally {
            processes(homes.toString()).forEach(ProcessHandle::destroy);
        }
    }
}
