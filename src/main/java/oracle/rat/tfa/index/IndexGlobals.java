/*
 * Shares process-wide static handles to the data, metadata and search indexers and the schema map
 * by data type, all null until set.
 */
package oracle.rat.tfa.index;

import java.util.HashMap;

import oracle.rat.tfa.type.Schema;

public class IndexGlobals {
    public static TFAIndexer ssIndexer = null;
    public static TFAIndexSearcher ssSearcher = null;
    public static TFAIndexer dataIndexer = null;
    public static TFAIndexer metadataIndexer = null;
    public static HashMap<String,Schema> indexSchema = null;
}
