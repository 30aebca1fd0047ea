/*
 * Runs one DriverClassMT scan in OD mode over a generated alert log and checks both of its
 * outputs. The first is the event documents in a fresh TFAIndexer; the second is the startup,
 * shutdown, generic and incident records printed by the entity classes. Before the scan, the
 * search-string index is opened and IndexGlobals' indexer and schema are replaced, so the scan
 * works on fresh state. The searcher then reads the same data folder back.
 */
package oracle.rat.tfa.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import oracle.rat.tfa.TFAMain;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.util.Properties;

/**
 * An on-demand scan of an alert log against the shipped search strings: the events it indexes and
 * the startup, shutdown, generic and incident records it stores.
 */
class DriverClassMTTest {

	@Test
	void lineWithASearchStringIsIndexedAsItsEventAndOtherLinesAreNot() throws Exception {
		Path home = Files.createTempDirectory("tfahome");
		Properties.resourcesDir = new File("src/main/resources").getAbsolutePath();
		Properties.dbHome = home.resolve("db").toFile();
		// Unlike the inventory tests, rtscan is switched on here, while zips and internal search
		// strings are switched off.
		Global.setProperty("rtscan", "true", "BOOLEAN");
		Global.setAllowZips(false);
		Global.setInternalSearchString(false);

		TFAMain.openSearchStringIndex(home.resolve("ssindex").toString());
		String dataDir = home.resolve("index").toString();
		IndexGlobals.dataIndexer = new TFAIndexer(dataDir);
		IndexGlobals.indexSchema = new HashMap<>();

		// Stamps carry no zone, so they are written and read in the JVM's zone. They sit one hour,
		// half an hour and a quarter hour before now, so the log is recent whatever day the test
		// runs.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		long now = System.currentTimeMillis();
		// The log holds a startup line, an ORA-00600 with its incident path, an ORA-01555 and a
		// shutdown line. Only ORA-00600 is expected as an event; ORA-01555 adds neither an event
		// nor a record.
		Path log = Files.write(home.resolve("alert_orcl1.log"), (f.format(new Date(now - 3600000)) + "\n"
				+ "Starting ORACLE instance (normal)\n" + f.format(new Date(now - 1800000)) + "\n"
				+ "ORA-00600: internal error code, arguments: [kcbz], [], []\n"
				+ "Incident details in: /u01/diag/rdbms/orcl/orcl1/incident/incdir_7/orcl1_ora_9_i7.trc\n" + f.format(new Date(now - 900000)) + "\n"
				+ "ORA-01555: snapshot too old\nInstance shutdown complete\n").getBytes());
		FileEntity entity = new FileEntity(log.toFile());
		// The entity's type must be set before it is handed to the driver.
		entity.setFileType();

		new DriverClassMT(entity, AllSearchStrings.getInstance().getSearchStrings(), MatchDates.getInstance(), "OD").run();

		TFAIndexSearcher events = new TFAIndexSearcher(home.toString(), dataDir);
		// One event in total, and that one is ORA-00600, so no other line was indexed.
		assertEquals(1, events.getSearchHits("{\"data_type\": \"event\"}"));
		assertEquals(1, events.getSearchHits("{\"data_type\": \"event\", \"event_id\": \"ORA-00600\"}"));

		StringWriter records = new StringWriter();
		PrintWriter out = new PrintWriter(records);
		InstanceStartup.printAll(out);
		InstanceShutdown.printAll(out);
		Generic.printAll(out);
		AdrIncident.printAll(out);
		// \R splits on any line break. Four lines means each printAll wrote exactly one record, in
		// the order the calls were made.
		String[] lines = records.toString().split("\\R");
		assertEquals(4, lines.length);
		assertTrue(lines[0].startsWith("InstanceStartup : ") && lines[0].endsWith(" : Starting ORACLE instance (normal)"));
		assertTrue(lines[1].startsWith("InstanceShutdown : ") && lines[1].endsWith(" : Instance shutdown complete"));
		assertTrue(lines[2].startsWith("Generic : ") && lines[2].contains("ORA-00600"));
		assertTrue(lines[3].startsWith("AdrIncident : ") && lines[3].contains("incdir_7"));
		// The second ' : ' field of the startup line is the key that getEvent takes. The stored
		// event must point back at the scanned log.
		assertEquals(log.toString(), InstanceStartup.getEvent(lines[0].split(" : ")[1]).getFileName());
	}
}
