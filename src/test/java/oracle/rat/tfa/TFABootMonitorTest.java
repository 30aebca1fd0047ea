/*
 * Checks how TFABootMonitor.getSystemUptime reads uptime output. HandlersUtil's private static
 * locations map is pointed at a temporary shell script, and the script's echoed text is swapped
 * between the two calls. Minutes count only when no days precede them.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.rat.tfa.util.HandlersUtil;

/**
 * The reboot detector's reading of uptime: minutes count only when the node has been up for less
 * than an hour.
 */
class TFABootMonitorTest {

	@Test
	@SuppressWarnings("unchecked")
	void anUptimeOfDaysIsNotReadAsMinutes() throws Exception {
		Path uptime = Files.createTempFile("uptime", "");
		uptime.toFile().setExecutable(true);
		// The map is static and read through reflection with a null target. This test never
		// removes the entry, so later uptime lookups in the same JVM also run this script.
		Field locations = HandlersUtil.class.getDeclaredField("locations");
		locations.setAccessible(true);
		((Map<String, String>) locations.get(null)).put("uptime", uptime.toString());

		Files.writeString(uptime, "#!/bin/sh\necho ' 10:03:00 up 3 days,  7 min,  1 user,  load average: 0.00'\n");
		assertEquals(-1, new TFABootMonitor().getSystemUptime());
		Files.writeString(uptime, "#!/bin/sh\necho ' 10:03:00 up 7 min,  1 user,  load average: 0.00'\n");
		assertEquals(7, new TFABootMonitor().getSystemUptime());
	}
}
