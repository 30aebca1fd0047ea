/*
 * One shared factory; getAnalyzer ignores the name and returns a fresh analyzer each call.
 */
package oracle.tfa.analysis;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the analysis engine's factory (see Analyzer): every analyzer it hands out does
 * nothing.
 */
public class AnalyzersFactory
{
    private static final AnalyzersFactory INSTANCE = new AnalyzersFactory();

    public static AnalyzersFactory instance()
    {
        return INSTANCE;
    }

    public Analyzer getAnalyzer(Analyzer.ANALYZER_NAME name)
    {
        return new Analyzer() {
            public void execute(String[] args, boolean verbose)
            {
            }

            public boolean foundResolutions()
            {
                return false;
            }

            public Map<String, Path> getResults()
            {
                return Collections.emptyMap();
            }

            public void close()
            {
            }
        };
    }
}
