package oracle.rat.tfa.autosrdcs;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merges the SRDCs fired for one database into the single "autosrdc" collection: every section
 * keeps each distinct entry of every SRDC, in order.
 */
public class SrdcMergeManager {

	public static SrdcCollection merge(List<SrdcCollection> collections) {
		if (collections == null || collections.isEmpty()) {
			return null;
		}
		SrdcCollection merged = new SrdcCollection("autosrdc");
		for (SrdcCollection collection : collections) {
			for (Map.Entry<String, Set<String>> section : collection.getSections().entrySet()) {
				for (String entry : section.getValue()) {
					merged.add(section.getKey(), entry);
				}
			}
		}
		return merged;
	}
}
