package oracle.rat.tfa.index;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import oracle.rat.tfa.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.LuceneDocument;
import oracle.rat.tfa.util.TFACLogger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

/**
 * Writes JSON records into one index directory. The data and metadata indexers are kept in
 * IndexGlobals.
 */
public class TFAIndexer {

    private String indexLoc = null;
    private IndexWriter writer = null;

    public TFAIndexer(String indexLoc) throws IOException {
        this.indexLoc = indexLoc;
        IndexWriterConfig iwConfig = new IndexWriterConfig(new CaseInsensitiveWhitespaceAnalyzer());
        iwConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        iwConfig.setRAMBufferSizeMB(16);
        iwConfig.setUseCompoundFile(true);
        writer = new IndexWriter(FSDirectory.open(Paths.get(indexLoc)), iwConfig);
        // A new index is committed empty at once, so searchers can open it.
        writer.commit();
    }

    public static synchronized void setInstance(String tfaHome, String indexDir) {
        IndexGlobals.dataIndexer = open(IndexGlobals.dataIndexer, indexDir);
    }

    public static synchronized void setMDInstance(String tfaHome, String indexDir) {
        IndexGlobals.metadataIndexer = open(IndexGlobals.metadataIndexer, indexDir);
    }

    /**
     * An open indexer on the same directory is kept, as a second writer could not lock it. Null
     * when the writer cannot be opened.
     */
    private static TFAIndexer open(TFAIndexer current, String indexDir) {
        if (null != current && current.indexLoc.equals(indexDir) && current.writer.isOpen()) {
            return current;
        }
        if (null != current && current.writer.isOpen()) {
            try {
                current.writer.close();
            } catch (IOException e) {
                TFACLogger.indexlogger.error("Failed to close index writer on " + current.indexLoc + " : " + e.getMessage());
            }
        }
        try {
            return new TFAIndexer(indexDir);
        } catch (IOException e) {
            TFACLogger.indexlogger.error("Failed to open index writer on " + indexDir + " : " + e.getMessage());
            return null;
        }
    }

    public IndexWriter getWriter() {
        return writer;
    }

    /**
     * Every field of the JSON object becomes a stored text field. When the daemon runs an indexer
     * thread for this directory, the document goes to its queue; otherwise it is added here. Only
     * a corrupt index is thrown; other failures are logged.
     */
    public void indexRecord(String json) throws CorruptIndexException {
        Document doc = new Document();
        try {
            for (Map.Entry<String, String> field : TFAIndexUtils.parseRecord(json).entrySet()) {
                doc.add(new TextField(field.getKey(), field.getValue(), Field.Store.YES));
            }
            LinkedBlockingQueue<LuceneDocument> queue = Global.indexDocumentsQueue.get(new File(indexLoc).getName());
            if (null == queue) {
                writer.addDocument(doc);
            } else {
                queue.add(new LuceneDocument(doc, json));
            }
        } catch (CorruptIndexException e) {
            throw e;
        } catch (IOException e) {
            TFACLogger.indexlogger.error("Failed to index record " + json + " : " + e.getMessage());
        }
    }

    /**
     * Only a corrupt index is thrown; other failures are logged.
     */
    public void commit() throws CorruptIndexException {
        try {
            writer.commit();
        } catch (CorruptIndexException e) {
            throw e;
        } catch (IOException e) {
            TFACLogger.indexlogger.error("Failed to commit " + indexLoc + " : " + e.getMessage());
        }
    }

    /**
     * Command-line form: -indexloc <dir> -json <record> indexes the record into the data index at
     * dir. Other arguments (-tfahome <home>, -l) are ignored.
     */
    public static void indexElement(String[] args) {
        String indexLoc = null;
        String json = null;

        for (int argCnt = 0; argCnt < args.length - 1; argCnt++) {
            if (args[argCnt].equals("-indexloc")) {
                indexLoc = args[++argCnt];
            } else if (args[argCnt].equals("-json")) {
                json = args[++argCnt];
            }
        }
        if (null == indexLoc || null == json) {
            TFACLogger.indexlogger.error("indexElement: -indexloc and -json are needed");
            return;
        }
        setInstance(null, indexLoc);
        TFAIndexer _ti = IndexGlobals.dataIndexer;
        if (null == _ti) {
            return;
        }
        try {
            _ti.indexRecord(json);
            _ti.commit();
        } catch (CorruptIndexException e) {
            TFACLogger.indexlogger.error("Corrupt index " + indexLoc + " : " + e.getMessage());
        }
    }
}
