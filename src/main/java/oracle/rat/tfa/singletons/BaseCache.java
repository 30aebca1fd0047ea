/*
 * Opens a Lucene index in a subfolder of the output directory named by each subclass, and hands
 * out its indexer and writer.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.io.IOException;

import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.apache.lucene.index.IndexWriter;

/**
 * A cache index in its own folder under the output directory, written by its indexer thread.
 */
public abstract class BaseCache {

    private TFAIndexer cacheIndexer = null;

    protected BaseCache(String folderType) {
        // E.g. output directory /out and folder cacheindex give /out/cacheindex.
        String indexDir = Properties.outputDir + File.separator + folderType;
        try {
            // On failure cacheIndexer stays null and both getters return null, so callers must
            // check.
            cacheIndexer = new TFAIndexer(indexDir);
        } catch (IOException e) {
            TFACLogger.indexlogger.error("Failed to open cache index " + indexDir + " : " + e.getMessage());
        }
    }

    public TFAIndexer getCacheIndexer() {
        return cacheIndexer;
    }

    public IndexWriter getIndexWriter() {
        return null == cacheIndexer ? null : cacheIndexer.getWriter();
    }
}
