/*
 * Starts the whole daemon in this JVM with TFAMain.main, on a temporary install made from the
 * shipped tfa_home plus the top-level resource XML files. One directory is registered and mail
 * settings are appended before the start. The test then polls for up to 30 s, 300 steps of 100 ms,
 * until the port file exists and a runinventory action is COMPLETE, and checks the results.
 * TFAMain.shutdown runs in finally, so the daemon's threads and stores stop even when an assertion
 * fails.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.util.Utilities;

/**
 * The daemon started in-process on an install made from what ships: it writes its pid file and
 * the non-root port file, its action processor carries out the first inventory it stores, and it
 * takes the event mail addresses from the config.
 */
class TFAMainTest {

	@Test
	void theDaemonStartsAndInventoriesTheRegisteredDirectories() throws Exception {
		Path home = Files.createTempDirectory("tfahome");
		FileUtils.copyDirectory(new File("src/main/resources/tfa_home"), home.toFile());
		// The XML files sit at the top of src/main/resources rather than inside tfa_home, so they
		// are copied into the install's resources folder.
		for (File xml : new File("src/main/resources").listFiles((d, name) -> name.endsWith(".xml"))) {
			FileUtils.copyFileToDirectory(xml, home.resolve("resources").toFile());
		}
		// The daemon locates its install through the tfaHome system property, which must be set
		// before main runs.
		System.setProperty("tfaHome", home.toString());
		Path dir = Files.createDirectory(home.resolve("trace"));
		Path alert = Files.write(dir.resolve("alert_orcl1.log"),
				"2024-01-15T10:20:30.123456+00:00\nStarting ORACLE instance (normal)\n".getBytes());
		TFADirectoryManager.addDirectory(dir.toString(), "orcl", "orcl1", new ArrayList<String>(Collections.singletonList("rdbms")),
				new ArrayList<String>(), "", null, false, "oracle", "exclusions", false);

		// The lines are appended, so the shipped settings stay. userAddresses pairs a user with an
		// address as user:address.
		Files.writeString(home.resolve("internal/config.properties"),
				"notificationAddress=dba@example.com\nuserAddresses=oracle:oracle@example.com\n", StandardOpenOption.APPEND);

		TFAMain.main(new String[0]);
		try {
			// The daemon runs in-process, so its pid file must name this very JVM.
			assertEquals(String.valueOf(ProcessHandle.current().pid()), Utilities.getPidOfTFAMain());
			Path portFile = home.resolve("internal/nonroot_port.txt");
			for (int i = 0; i < 300 && (!Files.exists(portFile) || Action.getAction("runinventory", "COMPLETE", false).isEmpty()); i++) {
				Thread.sleep(100);
			}
			assertTrue(Integer.parseInt(Files.readString(portFile).trim()) > 0);
			assertTrue(Files.isDirectory(home.resolve("tmp")), "no tmp folder for deregisterNode");
			// The single registered directory is expected to yield exactly one completed inventory
			// action.
			assertEquals(1, Action.getAction("runinventory", "COMPLETE", false).size());
			assertNotNull(new FileEntityDA().pIdx.get(alert.toString()));
			assertEquals("dba@example.com", Global.notificationAddress);
			assertEquals("oracle@example.com", Global.userAddresses.get("oracle"));
		} finally {
			TFAMain.shutdown();
		}
	}
}
