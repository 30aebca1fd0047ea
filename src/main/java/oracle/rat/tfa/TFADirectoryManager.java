/*
 * Keeps TFADirectory records in a store index keyed by absolute directory path and serves requests
 * to add, remove, re-permission, re-component and list them; the synchronized methods share the
 * class lock, so these edits do not interleave. Lines of tfa_directories.txt are parsed by
 * componentKey and subComponentOf into the same component and sub-component form that addDirectory
 * takes. allDirectories copies every record out of a cursor, and the list-wide methods work on
 * that copy.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Registers, changes, lists and removes the log directories TFA inventories, each kept as a
 * TFADirectory record. Components are stored upper case. A sub-component is given as
 * "component%name|value%name|value", e.g. "rdbms%database|db1%instance|db1_1".
 */
public class TFADirectoryManager {

	public static synchronized String addDirectory(String dirPath, String database, String instance, List components,
			List subComponents, String srNumber, PrintWriter writer, boolean isPrivate, String osOwner,
			String collectionPolicy, boolean collectAll) {
		File dir = new File(dirPath);
		if (!dir.isDirectory()) {
			return "FAILED: " + dirPath + " is not a directory";
		}
		// The absolute path is the record key, so a relative path and its absolute form name one
		// record.
		String path = dir.getAbsolutePath();
		TFADirectoryDA tfaDirDA = new TFADirectoryDA();
		// A registered path returns a message without a FAILED prefix and leaves the record
		// unchanged.
		if (tfaDirDA.pIdx.get(path) != null) {
			return "Directory " + path + " is already registered in TFA";
		}
		List<String> comps = new ArrayList<String>();
		for (Object comp : components) {
			comps.add(((String) comp).trim().toUpperCase());
		}
		HashMap<String, String> subComps = new HashMap<String, String>();
		for (Object subComp : subComponents) {
			// Traced: "rdbms%database|db1%instance|db1_1" gives "rdbms|database" = "db1" and
			// "rdbms|instance" = "db1_1"; a part without exactly one '|' is skipped, and the
			// component here is not upper-cased.
			String[] parts = ((String) subComp).split("%");
			for (int i = 1; i < parts.length; i++) {
				String[] pair = parts[i].trim().split("\\|");
				if (pair.length == 2) {
					subComps.put(parts[0].trim() + "|" + pair[0], pair[1]);
				}
			}
		}
		// An empty sub-component map is stored as null.
		TFADirectory tfaDir = new TFADirectory(path, database, instance, comps, srNumber, subComps.isEmpty() ? null : subComps);
		tfaDir.setPermission(isPrivate ? "private" : "public");
		tfaDir.setOwner(osOwner);
		tfaDir.setCollectionPolicy(collectionPolicy);
		tfaDir.setCollectAll(collectAll);
		tfaDir.store();
		TFACLogger.logger.info("Added directory " + path + " components " + comps + " subcomponents " + subComps);
		return "Successfully added directory " + path + " to TFA";
	}

	/**
	 * Registers the directory of one tfa_directories.txt line, "x%COMP|db|instance%DIAGDEST=dir"
	 * (ASM lines carry COMP|instance). A line with no component is noted as a directory with no
	 * mapping.
	 */
	public static String addFromFileLine(String line) {
		// Everything after the first '='. Example: "x%RDBMS|db1|inst1%DIAGDEST=/u01/diag" gives
		// /u01/diag with key rdbms, db1, inst1, stored as component RDBMS with database db1 and
		// instance inst1.
		String dir = line.substring(line.indexOf("=") + 1).trim();
		String[] key = componentKey(line);
		// A missing directory is reported and not noted anywhere.
		if (!new File(dir).isDirectory()) {
			return "FAIL: " + dir + " is not a directory";
		}
		List<String> comps = new ArrayList<String>();
		List<String> subComps = new ArrayList<String>();
		if (key[0].isEmpty()) {
			Global.directoriesWithNoMappings.add(dir);
		} else {
			comps.add(key[0]);
			subComps.add(subComponentOf(key));
		}
		// File lines are registered public, owned by the directory's file owner, with the
		// "exclusions" policy and collect-all off.
		return addDirectory(dir, key[1], key[2], comps, subComps, "", null, false, FileHelper.getFileOwner(dir),
				"exclusions", false);
	}

	/**
	 * Component, database and instance of a tfa_directories.txt line; empty where absent.
	 */
	private static String[] componentKey(String line) {
		String[] key = { "", "", "" };
		String[] parts = line.split("%");
		// Fewer than three %-parts leaves all three empty; a field count other than two or three
		// sets only the component.
		if (parts.length >= 3) {
			String[] fields = parts[1].split("\\|");
			// Lower-cased here; addDirectory upper-cases it again for storage.
			key[0] = fields[0].trim().toLowerCase();
			if (fields.length == 3) {
				key[1] = fields[1];
				key[2] = fields[2];
			} else if (fields.length == 2) {
				key[2] = fields[1];
			}
		}
		return key;
	}

	private static String subComponentOf(String[] key) {
		// Empty values are left out: rdbms, empty, inst1 gives "rdbms%instance|inst1".
		String subComp = key[0];
		if (!key[1].isEmpty()) {
			subComp += "%database|" + key[1];
		}
		if (!key[2].isEmpty()) {
			subComp += "%instance|" + key[2];
		}
		return subComp;
	}

	/**
	 * The mapping tfa_directories.txt gives the directory: "comps" (its component) and "component"
	 * (the component with its sub-components). Empty when the file does not list it.
	 */
	public static Map getDirectoryMapping(String dir) {
		Map<String, String> mapping = new HashMap<String, String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] key = componentKey(line);
				// Only DIAGDEST lines with a component whose directory text equals dir exactly
				// match; when several match, the last one read wins.
				if (line.contains("DIAGDEST") && !key[0].isEmpty() && dir.equals(line.substring(line.indexOf("=") + 1).trim())) {
					mapping.put("comps", key[0]);
					mapping.put("component", subComponentOf(key));
				}
			}
		} catch (IOException e) {
			// An unreadable file is logged and the map is returned as filled so far.
			TFACLogger.logger.error("Cannot read " + Properties.tfaDirectoriesFile + " : " + e.getMessage());
		}
		return mapping;
	}

	public static synchronized String removeDirectory(String dir, PrintWriter writer, boolean vanished) {
		// delete returns false when no record has exactly this key; vanished only changes the log
		// text.
		if (!new TFADirectoryDA().pIdx.delete(dir)) {
			return "Directory " + dir + " is not registered in TFA";
		}
		TFACLogger.logger.info("Removed directory " + dir + (vanished ? " which no longer exists" : ""));
		return "Successfully removed directory " + dir + " from TFA";
	}

	public static synchronized String removeSubDirectories(String dir, PrintWriter writer) throws IOException {
		// The trailing separator keeps /a/bc from matching /a/b, and /a/b itself is kept;
		// removeDirectory reenters the same class lock, and writer must be non-null here.
		String parent = new File(dir).getAbsolutePath() + File.separator;
		int removed = 0;
		for (TFADirectory tfaDir : allDirectories()) {
			if (tfaDir.getDirectoryPath().startsWith(parent)) {
				writer.println(removeDirectory(tfaDir.getDirectoryPath(), writer, false));
				removed++;
			}
		}
		return "Removed " + removed + " sub directories of " + dir;
	}

	public static synchronized String modifyDirectoryPermission(String dir, String permission, String group, boolean recursive) {
		String status = "Directory " + dir + " is not registered in TFA";
		for (TFADirectory tfaDir : allDirectories()) {
			String path = tfaDir.getDirectoryPath();
			// dir is compared as given, not made absolute; success is reported if any record
			// matched, recursive ones included.
			if (path.equals(dir) || (recursive && path.startsWith(dir + File.separator))) {
				tfaDir.setPermission(permission);
				tfaDir.store();
				status = "Successfully modified permission of " + dir + " to " + permission;
			}
		}
		return status;
	}

	public static synchronized String modifyDirectoryComponents(String dir, List<String> components) {
		TFADirectory tfaDir = new TFADirectoryDA().pIdx.get(dir);
		if (tfaDir == null) {
			return "Directory " + dir + " is not registered in TFA";
		}
		List<String> comps = new ArrayList<String>();
		for (String comp : components) {
			comps.add(comp.trim().toUpperCase());
		}
		// The new list replaces the stored one entirely.
		tfaDir.setComponents(comps);
		tfaDir.store();
		return "Successfully modified components of " + dir + " to " + comps;
	}

	/**
	 * Prints a line "path!components!permission!owner!policy" for each registered directory of
	 * the component, collection policy and permission; an empty value or "all" takes any.
	 */
	public static void dumpDirectories(PrintWriter writer, String component, String policy, String permission) throws IOException {
		List<TFADirectory> dirs = allDirectories();
		// Sorted by TFADirectory's own ordering.
		Collections.sort(dirs);
		for (TFADirectory dir : dirs) {
			// A record with no components passes only when the component filter is any.
			List<String> comps = dir.getComponents() == null ? new ArrayList<String>() : dir.getComponents();
			if ((isAny(component) || comps.contains(component.toUpperCase()))
					&& (isAny(policy) || policy.equalsIgnoreCase(dir.getCollectionPolicy()))
					&& (isAny(permission) || permission.equalsIgnoreCase(dir.getPermission()))) {
				// Example line: "/u01/diag!RDBMS,CRS!public!owner!exclusions".
				writer.println(dir.getDirectoryPath() + "!" + String.join(",", comps) + "!" + dir.getPermission() + "!"
						+ dir.getOwner() + "!" + dir.getCollectionPolicy());
			}
		}
	}

	private static boolean isAny(String value) {
		return value == null || value.isEmpty() || value.equalsIgnoreCase("all");
	}

	public static void dumpDirectoriesWithNoMappings() {
		for (String dir : Global.directoriesWithNoMappings) {
			TFACLogger.logger.info("Directory with no component mapping : " + dir);
		}
	}

	public static void checkDirectory(String host, String args) {
		TFACLogger.logger.info("Host " + host + " is checking directory " + args);
	}

	public static void doneChecking(String host, String args) {
		TFACLogger.logger.info("Host " + host + " is done checking directory " + args);
	}

	/**
	 * The registered directories marked collect-all that belong to a component of the map, whose
	 * keys are lower case.
	 */
	public static List<String> getDirectoriesWithCollectAll(Map<String, List<String>> componentsInNode) {
		List<String> dirs = new ArrayList<String>();
		for (TFADirectory dir : allDirectories()) {
			if (dir.isCollectAll() && dir.getComponents() != null) {
				for (String comp : dir.getComponents()) {
					// Stored components are upper case, so they are lower-cased to match the keys;
					// the break lists a directory once even if several components match.
					if (componentsInNode.containsKey(comp.toLowerCase())) {
						dirs.add(dir.getDirectoryPath());
						break;
					}
				}
			}
		}
		return dirs;
	}

	static List<TFADirectory> allDirectories() {
		List<TFADirectory> dirs = new ArrayList<TFADirectory>();
		// The cursor is closed in finally; callers get a plain list and can store or delete
		// records while walking it.
		EntityCursor<TFADirectory> cursor = new TFADirectoryDA().pIdx.entities();
		try {
			for (TFADirectory dir : cursor) {
				dirs.add(dir);
			}
		} finally {
			cursor.close();
		}
		return dirs;
	}
}
