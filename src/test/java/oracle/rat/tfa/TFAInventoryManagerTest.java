/*
 * Drives TFAInventoryManager runs against temporary homes and reads the results back through
 * FileEntityDA's primary index, keyed by absolute file path. Each run test points Properties at a
 * fresh db directory, registers folders through TFADirectoryManager.addDirectory, then runs an
 * inventory action on the calling thread. The last test instead holds a Berkeley DB JE read lock
 * to check that an InventoryRun claim fails when its record cannot be written. Properties and
 * Global are static and shared across tests, so each test sets the fields it needs before anything
 * runs.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;

/**
 * An inventory run over a directory registered as adddirectory registers it.
 */
class TFAInventoryManagerTest {

	@Test
	void runRecordsEveryFileOfTheDirectoryWithTypeAndTimeRange() throws Exception {
		Path home = Files.createTempDirectory("tfahome");
		// Shipped resources are read straight from the source tree, and dbHome is a fresh folder
		// so the store starts empty.
		Properties.resourcesDir = new File("src/main/resources").getAbsolutePath();
		Properties.dbHome = home.resolve("db").toFile();
		// As the shipped install sets it.
		Properties.samplingEnabled = Files.readAllLines(Paths.get("src/main/resources/tfa_home/tfa_setup.txt"))
				.contains("SAMPLING=true");
		// Global is static, so these switches are set explicitly rather than trusting whatever an
		// earlier test left in them.
		Global.setFileCountInventorySwitch(1000);
		Global.setProperty("rtscan", "false", "BOOLEAN");
		Global.setProperty("scandiskmon", "false", "BOOLEAN");

		Path dir = Files.createDirectory(home.resolve("trace"));
		// The first and last timestamp lines give the expected first time, 10:20:30, and last
		// time, 11:00:00. The expected values keep only whole seconds, so the fraction is not part
		// of the compared value.
		Path alert = Files.write(dir.resolve("alert_orcl1.log"), ("2024-01-15T10:20:30.123456+00:00\n"
				+ "Starting ORACLE instance (normal)\n2024-01-15T11:00:00.000000+00:00\nORA-00600: internal error\n").getBytes());
		// A file without any timestamp must still be stored, only without a type.
		Path notes = Files.write(dir.resolve("notes.txt"), "no dates here\n".getBytes());
		List<String> comps = new ArrayList<String>(Collections.singletonList("rdbms"));
		// The directory is registered under orcl and orcl1, and the run is expected to store orcl
		// as the file's database.
		TFADirectoryManager.addDirectory(dir.toString(), "orcl", "orcl1", comps, new ArrayList<String>(), "", null,
				false, "oracle", "exclusions", false);

		// The second argument limits this run to the one listed directory. Calling run() directly
		// means the records exist once it returns.
		new TFAInventoryManager(new Action("runinventory", Global.myhostname, "test", "-manual"),
				Collections.singleton(dir.toString())).run();

		FileEntity alertEntity = new FileEntityDA().pIdx.get(alert.toString());
		assertEquals("Alert Log - DB", alertEntity.getType());
		assertEquals("orcl", alertEntity.getDatabase());
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(f.parse("2024-01-15 10:20:30"), alertEntity.getFirstTime());
		assertEquals(f.parse("2024-01-15 11:00:00"), alertEntity.getLastTime());
		FileEntity notesEntity = new FileEntityDA().pIdx.get(notes.toString());
		assertNotNull(notesEntity);
		assertNull(notesEntity.getType());
	}

	@Test
	void runForADatabaseSkipsADirectoryOfAnotherDatabase() throws Exception {
		Path home = Files.createTempDirectory("tfahome");
		Properties.resourcesDir = new File("src/main/resources").getAbsolutePath();
		Properties.dbHome = home.resolve("db").toFile();
		Global.setFileCountInventorySwitch(1000);
		Global.setProperty("rtscan", "false", "BOOLEAN");
		Global.setProperty("scandiskmon", "false", "BOOLEAN");
		// Each folder is tagged rdbms%database| plus its own name, so one belongs to orcl and the
		// other to a database named other.
		Path[] dirs = { Files.createDirectory(home.resolve("orcl")), Files.createDirectory(home.resolve("other")) };
		for (Path dir : dirs) {
			Files.write(dir.resolve("notes.txt"), "no dates here\n".getBytes());
			TFADirectoryManager.addDirectory(dir.toString(), "", "", new ArrayList<String>(Collections.singletonList("rdbms")),
					Collections.singletonList("rdbms%database|" + dir.getFileName()), "", null, false, "oracle", "exclusions", false);
		}

		// The action asks for database ORCL in capitals. The folder tagged orcl is still
		// inventoried and the folder tagged other is skipped.
		new TFAInventoryManager(new Action("runinventory", Global.myhostname, "test",
				"<components><component><name>rdbms</name><subcomponent name=\"database\">ORCL</subcomponent></component></components> -manual")).run();

		assertNotNull(new FileEntityDA().pIdx.get(dirs[0].resolve("notes.txt").toString()));
		assertNull(new FileEntityDA().pIdx.get(dirs[1].resolve("notes.txt").toString()));
	}

	@Test
	void aClaimWhoseRunningRecordCannotBeStoredIsNotTaken() throws Exception {
		Properties.dbHome = Files.createTempDirectory("tfahome").resolve("db").toFile();
		// Stores the h1 record so that there is a row for the reader to lock.
		new InventoryRun("h1").store();
		InventoryRunDA da = new InventoryRunDA();
		// This separate transaction stays open across the claim and holds the lock that the claim
		// runs into.
		Transaction reader = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		try {
			// another run's read lock on the record makes the claim's write time out
			da.pIdx.get(reader, "h1", LockMode.DEFAULT);
			assertFalse(new InventoryRun("h1").isInvRunAvailable());
		} finally {
			// Aborting releases the read lock so that the record can be read again below.
			reader.abort();
		}
		// The failed claim must leave the stored record not marked as running.
		assertFalse(da.pIdx.get("h1").isRunning());
	}
}
