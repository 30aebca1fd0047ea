package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import oracle.rat.tfa.index.TFAIndexer;

/**
 * tfactl createtntprop, run on its own while the daemon holds the inventory's index: it takes the
 * install's settings and lists the indexed alert logs in tnt.prop.
 */
class TFACreateTNTPropertyTest {

	@Test
	void runOnItsOwnItListsTheAlertLogsOfTheDaemonsIndex() throws Exception {
		Path home = Files.createTempDirectory("tfahome");
		FileUtils.copyDirectory(new File("src/main/resources/tfa_home"), home.toFile());
		FileUtils.copyFileToDirectory(new File("stubs/tnt/tnt.prop.tmpl"), home.resolve("ext/tnt/conf").toFile());
		System.setProperty("tfaHome", home.toString());
		TFAIndexer daemonsIndex = new TFAIndexer(home.resolve("output/index_metadata").toString());
		daemonsIndex.indexRecord("{\"data_type\": \"file\",\"source_file\": \"alert_orcl1.log\",\"source_path\": "
				+ "\"/u01/diag/rdbms/orcl/orcl1/trace/alert_orcl1.log\",\"file_type\": \"Alert Log - DB\"}");
		daemonsIndex.commit();

		TFACreateTNTProperty.main(new String[0]);

		String prop = Files.readString(home.resolve("ext/tnt/conf/tnt.prop"));
		assertTrue(prop.contains("db.1.fileset.dir=/u01/diag/rdbms/orcl/orcl1/trace\ndb.1.fileset.filename=alert_orcl1.log\n"), prop);
	}
}
