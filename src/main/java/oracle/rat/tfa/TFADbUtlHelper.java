package oracle.rat.tfa;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexManager;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexUtils;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * SQL runs against a database instance through its command-line client, regex helpers for the
 * client's output, and record access on the data index (data_type, hostname, timestamp).
 */
public class TFADbUtlHelper {

	private static final ObjectMapper mapper = new ObjectMapper();

	public static String runSql(String oracleHome, String oracleSid, String sql, String role, String osOwner) throws Exception {
		return runSql(oracleHome, oracleSid, sql, role, osOwner, 60L, TimeUnit.SECONDS);
	}

	/**
	 * The SQL keeps the shell escapes of its callers (\n for a line break, \$ for $). It is fed to
	 * "sqlplus -s / as role" as the owner; the output is returned, or "" when the time runs out.
	 */
	public static String runSql(String oracleHome, String oracleSid, String sql, String role, String osOwner, long timeout, TimeUnit unit) throws Exception {
		String script = "ORACLE_HOME=" + oracleHome + " ORACLE_SID=" + oracleSid + " " + oracleHome + File.separator + "bin" + File.separator + "sqlplus -s '/ as " + role + "'";
		ProcessBuilder pb;
		if ("root".equals(Properties.daemonOwner) && osOwner != null && !osOwner.isEmpty() && !osOwner.equals("root")) {
			pb = new ProcessBuilder("su", osOwner, "-c", script);
		} else {
			pb = new ProcessBuilder("sh", "-c", script);
		}
		File out = File.createTempFile("tfadbutl", ".out");
		try {
			pb.redirectErrorStream(true);
			pb.redirectOutput(out);
			Process p = pb.start();
			try (OutputStream in = p.getOutputStream()) {
				in.write(sql.replace("\\n", "\n").replace("\\$", "$").getBytes(StandardCharsets.UTF_8));
			}
			if (!p.waitFor(timeout, unit)) {
				p.destroyForcibly();
				TFACLogger.isalogger.error("TFADbUtlHelper runSql timed out for " + oracleSid);
				return "";
			}
			return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		} finally {
			out.delete();
		}
	}

	/**
	 * Every match of regex in text, each as the list of its groups 1 to groups.
	 */
	public static ArrayList<ArrayList<String>> getNGroups(String regex, String text, int groups) {
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		if (text == null) {
			return result;
		}
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) {
			ArrayList<String> row = new ArrayList<String>();
			for (int i = 1; i <= groups; i++) {
				row.add(m.group(i));
			}
			result.add(row);
		}
		return result;
	}

	/**
	 * The first group of the first match, or "none" when nothing matches.
	 */
	public static String getFirstGroup(String regex, String text) {
		if (text != null) {
			Matcher m = Pattern.compile(regex).matcher(text);
			if (m.find()) {
				return m.group(1).trim();
			}
		}
		return "none";
	}

	private static String indexDir() {
		return Properties.outputDir + File.separator + "index";
	}

	private static TFAIndexer indexer() {
		if (IndexGlobals.dataIndexer == null) {
			TFAIndexer.setInstance(Properties.getTFAHome(), indexDir());
		}
		return IndexGlobals.dataIndexer;
	}

	private static String toJson(Map<String, ?> fields) throws Exception {
		return mapper.writeValueAsString(fields);
	}

	/**
	 * A query holds field:value pairs, "!field" for not-equal, and "from"/"to" bounding the
	 * timestamp.
	 */
	public static boolean existsIndexEntry(HashMap query) {
		try {
			return new TFAIndexSearcher(Properties.getTFAHome(), indexDir()).getSearchHits(toJson(query)) > 0;
		} catch (Exception e) {
			TFACLogger.isalogger.debug("TFADbUtlHelper existsIndexEntry " + query.entrySet() + " : " + e.getMessage());
			return false;
		}
	}

	public static void deleteDocument(HashMap query) {
		try {
			TFAIndexManager.tfa_home = Properties.getTFAHome();
			TFAIndexManager.indexLoc = indexDir();
			TFAIndexManager.delete(toJson(query));
		} catch (Exception e) {
			TFACLogger.isalogger.error("TFADbUtlHelper deleteDocument " + query.entrySet() + " : " + e.getMessage());
		}
	}

	public static void indexFields(HashMap<String, String> fields) {
		List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
		records.add(fields);
		indexRecords(records);
	}

	public static void indexRecords(List<HashMap<String, String>> records) {
		TFAIndexer ti = indexer();
		if (ti == null) {
			TFACLogger.isalogger.error("TFADbUtlHelper index is not available");
			return;
		}
		try {
			for (Map<String, ?> record : records) {
				ti.indexRecord(toJson(record));
			}
			ti.commit();
		} catch (Exception e) {
			TFACLogger.isalogger.error("TFADbUtlHelper indexRecords : " + e.getMessage());
		}
	}

	/**
	 * Each record is keyed by data_type, hostname and the unique fields. With remove, a stored
	 * record of the same key is replaced; without it, the record is indexed only when none exists.
	 */
	public static void indexUniqueData(List<HashMap<String, String>> records, List<String> uniqueFields, boolean remove) {
		List<HashMap<String, String>> toIndex = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> record : records) {
			HashMap<String, String> key = new HashMap<String, String>();
			key.put("data_type", record.get("data_type"));
			key.put("hostname", record.get("hostname"));
			for (String field : uniqueFields) {
				key.put(field, record.get(field));
			}
			if (existsIndexEntry(key)) {
				if (!remove) {
					continue;
				}
				deleteDocument(key);
			}
			toIndex.add(record);
		}
		indexRecords(toIndex);
	}

	/**
	 * As indexUniqueData for one record; a resource key given with it is registered for the host.
	 */
	public static void indexUniqueFields(HashMap record, List<String> uniqueFields, boolean remove, String keyName, String keyValue) {
		List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
		records.add(record);
		indexUniqueData(records, uniqueFields, remove);
		if (keyName != null) {
			TFADbUtlIndexer.updateServerResource(record, keyName, keyValue);
		}
	}

	/**
	 * filters holds {field, value} pairs; an empty value only names a field the caller reads, and
	 * "from"/"to" bound the timestamp. Returns at most maxRows records, sorted by timestamp when
	 * asked.
	 */
	public static List<HashMap<String, String>> getIndexEntry(String[][] filters, boolean sort, int maxRows) {
		HashMap<String, String> query = new HashMap<String, String>();
		for (String[] filter : filters) {
			if (filter[1] != null && !filter[1].isEmpty()) {
				query.put(filter[0], filter[1]);
			}
		}
		List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		try {
			TFAIndexSearcher searcher = new TFAIndexSearcher(Properties.getTFAHome(), indexDir());
			searcher.setMaxRows(maxRows);
			result = TFAIndexUtils.parseJSONToHash(searcher.search(toJson(query)));
		} catch (Exception e) {
			TFACLogger.isalogger.debug("TFADbUtlHelper getIndexEntry " + query.entrySet() + " : " + e.getMessage());
		}
		if (sort) {
			result.sort(Comparator.comparing((HashMap<String, String> h) -> String.valueOf(h.get("timestamp"))));
		}
		return result;
	}
}
