/*
 * Turns generated records into index entries and keeps track of which resources each host
 * reported. indexFields and indexJSON pass records to TFADbUtlHelper for plain or key-unique
 * indexing. indexFields also builds a resource key from the type's key fields, notes it in the
 * caller's discovered map and stores a server_resource record through updateServerResource.
 * purgeDeletedResources later compares that discovered map with the stored server_resource records
 * and deletes the resource and data records of any resource that was not seen.
 */
package oracle.rat.tfa;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Indexes generated records and keeps the "server_resource" records that map each discovered
 * resource (a key name and value, parts joined by _INT_) to the host it was found on.
 */
public class TFADbUtlIndexer {

	private static final String SEP = "_SEP_";

	/**
	 * add discovered resource
	 */
	public static boolean updateServerResource(Map<String, String> record, String keyName, String keyValue) {
		try {
			HashMap<String, String> resource = new HashMap<String, String>();
			resource.put("data_type", "server_resource");
			resource.put("resource_type", record.get("data_type"));
			resource.put("hostname", record.get("hostname") == null ? "" : record.get("hostname"));
			resource.put("key_name", keyName);
			resource.put("key_value", keyValue);
			resource.put("timestamp", record.get("timestamp"));
			List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
			records.add(resource);
			List<String> unique = new ArrayList<String>();
			unique.add("resource_type");
			unique.add("key_name");
			unique.add("key_value");
			// With remove=false, a stored resource with the same data_type, hostname,
			// resource_type, key_name and key_value is kept as it is, so its first timestamp
			// stays. The method returns true even when nothing new is indexed.
			TFADbUtlHelper.indexUniqueData(records, unique, false);
			return true;
		} catch (Exception e) {
			TFACLogger.isalogger.error("TFADbUtlIndexer updateServerResource : " + e.getMessage());
			return false;
		}
	}

	/**
	 * found maps a data type to the keys keyName_SEP_keyValue_SEP_hostname_SEP_host seen this run.
	 * Resources of those types and hosts that were not seen lose their resource record and their
	 * data records.
	 */
	public static boolean purgeDeletedResources(HashMap<String, ? extends Map<String, ?>> found) {
		try {
			for (String dataType : found.keySet()) {
				Map<String, ?> seen = found.get(dataType);
				List<String> hosts = new ArrayList<String>();
				for (String key : seen.keySet()) {
					// The host is the text after the last _SEP_; for
					// db_name_SEP_orcl_SEP_hostname_SEP_node1 it is node1. Only hosts that appear
					// in this run's keys are checked, so stored resources of other hosts are left
					// alone.
					String host = key.substring(key.lastIndexOf(SEP) + SEP.length());
					if (!hosts.contains(host)) {
						hosts.add(host);
					}
				}
				for (String host : hosts) {
					List<HashMap<String, String>> stored = TFADbUtlHelper.getIndexEntry(new String[][] {{"data_type", "server_resource"},
						{"resource_type", dataType}, {"hostname", host}}, false, 10000);
					for (HashMap<String, String> res : stored) {
						String keyName = res.get("key_name");
						String keyValue = res.get("key_value");
						// The lookup key is rebuilt in exactly the form indexFields puts into
						// discovered. If either format changes, every stored resource looks unseen
						// and is purged.
						if (seen.containsKey(keyName + SEP + keyValue + SEP + "hostname" + SEP + host)) {
							continue;
						}
						TFACLogger.isalogger.debug("TFADbUtlIndexer purging " + dataType + " resource " + keyName + "=" + keyValue + " on " + host);
						HashMap<String, String> query = new HashMap<String, String>();
						query.put("data_type", "server_resource");
						query.put("resource_type", dataType);
						query.put("hostname", host);
						query.put("key_name", keyName);
						query.put("key_value", keyValue);
						// The server_resource record is deleted first; the same map is then
						// cleared and reused to delete the data records of that resource.
						TFADbUtlHelper.deleteDocument(query);
						query.clear();
						query.put("data_type", dataType);
						query.put("hostname", host);
						// The key name and value are split back into field and value pairs. For
						// example, db_name_INT_instance with orcl_INT_orcl1 deletes data records
						// where db_name=orcl and instance=orcl1. The split limit keeps any extra
						// _INT_ inside the last value.
						String[] names = keyName.split("_INT_");
						String[] values = keyValue.split("_INT_", names.length);
						for (int i = 0; i < names.length && i < values.length; i++) {
							query.put(names[i], values[i]);
						}
						TFADbUtlHelper.deleteDocument(query);
					}
				}
			}
			return true;
		} catch (Exception e) {
			TFACLogger.isalogger.error("TFADbUtlIndexer purgeDeletedResources : " + e.getMessage());
			return false;
		}
	}

	public static boolean indexJSON(String jsonFile) {
		return indexJSON(jsonFile, false, null, false);
	}

	/**
	 * The file holds one record object or an array of them.
	 */
	public static boolean indexJSON(String jsonFile, boolean unique, List<String> uniqueKeys, boolean remove) {
		try {
			JsonNode root = new ObjectMapper().readTree(new File(jsonFile));
			List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
			// A single object is wrapped in a one-element iterator, so both shapes go through the
			// same loop.
			Iterator<JsonNode> it = root.isArray() ? root.elements() : java.util.Collections.singletonList(root).iterator();
			while (it.hasNext()) {
				JsonNode node = it.next();
				HashMap<String, String> record = new HashMap<String, String>();
				// Each field is stored as its asText form, so numbers and booleans become strings.
				node.fields().forEachRemaining(f -> record.put(f.getKey(), f.getValue().asText()));
				records.add(record);
			}
			if (unique) {
				TFADbUtlHelper.indexUniqueData(records, uniqueKeys, remove);
			} else {
				TFADbUtlHelper.indexRecords(records);
			}
			return true;
		} catch (Exception e) {
			TFACLogger.isalogger.error("TFADbUtlIndexer indexJSON " + jsonFile + " : " + e.getMessage());
			return false;
		}
	}

	/**
	 * Indexes rec (uniquely on uniqueKeys when unique). With addResource, the resource named by
	 * the type's key fields (Global.dbUtlCacheKeys) is registered and noted in discovered.
	 */
	public static boolean indexFields(HashMap<String, Object> rec, boolean unique, List<String> uniqueKeys, boolean remove, boolean addResource,
			HashMap<String, HashMap<String, Object>> discovered) {
		// A shallow copy of rec is used both for indexing and as the source of the resource
		// record.
		HashMap record = new HashMap(rec);
		List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
		records.add(record);
		if (unique) {
			TFADbUtlHelper.indexUniqueData(records, uniqueKeys, remove);
		} else {
			TFADbUtlHelper.indexRecords(records);
		}
		String dataType = (String) rec.get("data_type");
		// Only types with key fields in Global.dbUtlCacheKeys get a resource. Without addResource,
		// or without such fields, the method returns true once the record is indexed.
		List<String> keyFields = Global.dbUtlCacheKeys.get(dataType);
		if (!addResource || keyFields == null || keyFields.isEmpty()) {
			return true;
		}
		String keyName = String.join("_INT_", keyFields);
		List<String> values = new ArrayList<String>();
		for (String field : keyFields) {
			values.add(String.valueOf(rec.get(field)));
		}
		// With key fields [db_name, instance] and values orcl and orcl1, keyName is
		// db_name_INT_instance and keyValue is orcl_INT_orcl1. A missing field adds "null" through
		// String.valueOf.
		String keyValue = String.join("_INT_", values);
		if (discovered != null) {
			discovered.computeIfAbsent(dataType, k -> new HashMap<String, Object>())
				.put(keyName + SEP + keyValue + SEP + "hostname" + SEP + rec.get("hostname"), "T");
		}
		return updateServerResource(record, keyName, keyValue);
	}
}
