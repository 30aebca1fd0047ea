package oracle.rat.tfa.autosrdcs;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One SRDC definition as read from its XML file: the collection id and, per section (components,
 * exclude_also_collect_components, user_inputs), the XML of each entry. toString() writes it back
 * as a <collection> document.
 */
public class SrdcCollection {

	private String id;
	private Map<String, Set<String>> sections = new LinkedHashMap<>();

	public SrdcCollection(String id) {
		this.id = id;
	}

	public void add(String section, String entry) {
		sections.computeIfAbsent(section, s -> new LinkedHashSet<>()).add(entry);
	}

	public Map<String, Set<String>> getSections() {
		return sections;
	}

	@Override
	public String toString() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<collection id=\"" + id + "\">\n");
		for (Map.Entry<String, Set<String>> section : sections.entrySet()) {
			xml.append("  <").append(section.getKey()).append(">\n");
			for (String entry : section.getValue()) {
				xml.append("    ").append(entry).append("\n");
			}
			xml.append("  </").append(section.getKey()).append(">\n");
		}
		return xml.append("</collection>\n").toString();
	}
}
