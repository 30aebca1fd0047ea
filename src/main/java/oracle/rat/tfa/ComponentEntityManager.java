package oracle.rat.tfa;

import java.util.Map;
import java.util.TreeSet;

import oracle.rat.tfa.entity.TFADirectory;

/**
 * Answers which sub-component values (databases, instances, ...) the registered directories give
 * a component.
 */
public class ComponentEntityManager {

	/**
	 * One "name=value" line per distinct sub-component value of the component.
	 */
	public static String getSubCompValues(String component) {
		TreeSet<String> values = new TreeSet<String>();
		for (TFADirectory dir : TFADirectoryManager.allDirectories()) {
			Map<String, String> subComps = dir.getSubComponentByComponent(component);
			if (subComps != null) {
				for (Map.Entry<String, String> e : subComps.entrySet()) {
					values.add(e.getKey() + "=" + e.getValue());
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			sb.append(value).append("\n");
		}
		return sb.toString();
	}
}
