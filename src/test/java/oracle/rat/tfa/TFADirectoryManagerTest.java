/*
 * Each test points the store at a fresh temp home and works through TFADirectoryManager's static
 * methods. The first test adds a directory for component crs, reads it back through
 * dumpDirectories filtered by component and permission, and checks that it disappears after
 * removal. The second test feeds a rediscovery line, checks the rdbms instance it registers, and
 * checks that the same line with a path that does not exist fails.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import oracle.rat.tfa.util.Properties;

/**
 * adddirectory, printdirectories, removedirectory and the rediscovery of directories, over the
 * stored directories.
 */
class TFADirectoryManagerTest {

	@Test
	void addedDirectoryIsListedUnderItsComponentUntilRemoved() throws Exception {
		Path home = Files.createTempDirectory("tfahome");
		Properties.dbHome = home.resolve("db").toFile();
		String dir = Files.createDirectory(home.resolve("crsdiag")).toString();
		// Success is recognised only by the "Successfully" prefix of the returned message.
		assertTrue(TFADirectoryManager.addDirectory(dir, "", "", new ArrayList<String>(Collections.singletonList("crs")),
				new ArrayList<String>(), "", null, true, "grid", "exclusions", false)
				.startsWith("Successfully"));

		// The listed line joins path, component in upper case, permission, owner and the
		// exclusions argument with "!", although the component was passed in lower case.
		assertTrue(print("crs", "private").contains(dir + "!CRS!private!grid!exclusions"));
		// Filtering by a component the directory was not added under hides it.
		assertFalse(print("rdbms", "").contains(dir));

		assertTrue(TFADirectoryManager.removeDirectory(dir, null, false).startsWith("Successfully"));
		// Empty filters are used here, so after removal the directory must be missing from the
		// whole listing.
		assertFalse(print("", "").contains(dir));
	}

	@Test
	void rediscoveredLineRegistersItsDatabaseAndInstance() throws Exception {
		Path home = Files.createTempDirectory("tfahome");
		Properties.dbHome = home.resolve("db").toFile();
		String dir = Files.createDirectory(home.resolve("rdbmsdiag")).toString();
		// Fields are separated by "%", and the middle field splits by "|" into component, database
		// and instance; the test expects instance db11 to be registered for rdbms.
		assertFalse(TFADirectoryManager.addFromFileLine("h%RDBMS|db1|db11%DIAGDEST=" + dir).startsWith("FAIL"));
		assertTrue(ComponentEntityManager.getSubCompValues("rdbms").contains("instance=db11"));
		// The same line with a path that was never created must come back starting with FAIL.
		assertTrue(TFADirectoryManager.addFromFileLine("h%RDBMS|db1|db11%DIAGDEST=" + home.resolve("gone")).startsWith("FAIL"));
	}

	private static String print(String component, String permission) throws Exception {
		StringWriter out = new StringWriter();
		// The PrintWriter flushes automatically, so out holds the listing as soon as
		// dumpDirectories returns, even though the writer is never closed.
		TFADirectoryManager.dumpDirectories(new PrintWriter(out, true), component, "", permission);
		return out.toString();
	}
}
