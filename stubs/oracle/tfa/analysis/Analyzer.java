package oracle.tfa.analysis;

import java.nio.file.Path;
import java.util.Map;

/**
 * Stand-in for the separate analysis engine that may examine a finished SRDC collection
 * (DiagCollection runs it when analysis is requested). This plain replacement analyses nothing:
 * it finds no resolutions and produces no result files.
 */
public interface Analyzer extends AutoCloseable
{
    enum ANALYZER_NAME { DT_ANALYZER }

    void execute(String[] args, boolean verbose) throws Exception;

    boolean foundResolutions();

    Map<String, Path> getResults();

    @Override
    void close();
}
