package oracle.rat.tfa.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AbstractFileFilter;

/**
 * Accepts a file when any of the patterns matches the whole of its name or of its path.
 */
public class RegexFilter extends AbstractFileFilter {

	private final List<Pattern> patterns = new ArrayList<Pattern>();

	public RegexFilter(List<String> regexes, IOCase ioCase) {
		int flags = ioCase.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE;
		for (String regex : regexes) {
			patterns.add(Pattern.compile(regex.trim(), flags));
		}
	}

	@Override
	public boolean accept(File file) {
		for (Pattern p : patterns) {
			if (p.matcher(file.getName()).matches() || p.matcher(file.getPath()).matches()) {
				return true;
			}
		}
		return false;
	}
}
