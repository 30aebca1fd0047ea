package oracle.rat.tfa;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Keeps telemetry records in the cache index of IMCache.
 */
public class LuceneCache {

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * A record is keyed by data_type, hostname and the unique fields. With remove, a cached record
     * of the same key is replaced; without it, the record is cached only when none exists.
     */
    public static void indexUniqueFields(HashMap record, List<String> uniqueFields, boolean remove) {
        TFAIndexer indexer = IMCache.getInstance().getCacheIndexer();
        if (null == indexer) {
            return;
        }
        HashMap<String, Object> key = new HashMap<String, Object>();
        key.put("data_type", record.get("data_type"));
        key.put("hostname", record.get("hostname"));
        for (String field : uniqueFields) {
            key.put(field, record.get(field));
        }
        try {
            String keyJson = mapper.writeValueAsString(key);
            TFAIndexSearcher searcher = new TFAIndexSearcher(Properties.getTFAHome(), Properties.outputDir + File.separator + "cacheindex");
            if (searcher.getOneHit(keyJson) > 0) {
                if (!remove) {
                    return;
                }
                indexer.getWriter().deleteDocuments(searcher.get_query(keyJson));
            }
            indexer.indexRecord(mapper.writeValueAsString(record));
            indexer.commit();
        } catch (Exception e) {
            TFACLogger.handlerlogger.error("LuceneCache failed to cache " + key.entrySet() + " : " + e.getMessage());
        }
    }
}
