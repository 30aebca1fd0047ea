/*
 * Runs CpuHandler for server_cpu on the real host and reads back the row it keeps in
 * TelemetryHandler's memory under this host's name.
 */
package oracle.rat.tfa.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;

class CpuHandlerTest {

    @TempDir
    Path output;

    @Test
    void theFiguresComeFromVmstatsNamedColumns() {
        Properties.outputDir = output.toString();

        CpuHandler.execute("server_cpu");

        HashMap<String, String> cpu = TelemetryHandler.getInMem("server_cpu", Global.myhostname);
        // Each figure must parse as a whole number, so a decimal or a missing field fails here.
        int user = Integer.parseInt(cpu.get("pct_user"));
        int idle = Integer.parseInt(cpu.get("pct_idle"));
        int sys = Integer.parseInt(cpu.get("pct_sys"));
        int wio = Integer.parseInt(cpu.get("pct_wio"));
        // A test run leaves most CPUs idle; trailing columns such as st or gu are read as none of these.
        assertTrue(idle > 0 && user + sys + idle + wio <= 101, cpu.toString());
        // Utilisation is derived from idle alone: for example, idle 97 gives pct_util 3.
        assertEquals(100 - idle, Integer.parseInt(cpu.get("pct_util")));
    }
}
