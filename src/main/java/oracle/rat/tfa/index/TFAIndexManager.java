/*
 * Static operations on the Lucene indexes under the output directory: listing schema data types,
 * deleting documents that match a JSON query, and emptying an index or restoring it from backup,
 * plus a command-line entry for deletion. The static fields indexLoc, tfa_home and debug are
 * shared by all callers. delete and update build their query from tfa_home and indexLoc, and
 * setTFAIndexer uses the same pair to create the data indexer. Callers such as TFAIndexPurgeThread
 * set both fields before calling delete. The metadata path of delete and update overwrites
 * indexLoc, and later data-index calls then see that value.
 */
package oracle.rat.tfa.index;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;

import oracle.rat.tfa.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.type.Schema;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.IndexSchemaXMLReader;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.FSDirectory;

/**
 * TFAIndexManager - methods to interact with the Lucene index
 *
 */
public class TFAIndexManager {

    /**
     * Index location 
     */
    public static String indexLoc = null;
    
    /**
     * Passed with indexLoc to TFAIndexSearcher for delete queries and to TFAIndexer.setInstance.
     */
    public static String tfa_home = null;
    
    /**
     * When true, delete and update print the built query; main resets it before parsing -debug.
     */
    public static boolean debug = false;
    
    /**
     * Method named like the class; does nothing
     */
    public void TFAIndexManager() {
        return;
    }

    /**
     * Get data type information
     * @param baseDir
     * @return data types
     */
    public static String getDataTypes(String baseDir) {
      // The schema map is loaded from baseDir/resources/indexSchema.xml only while the shared
      // IndexGlobals.indexSchema is null, so later calls ignore baseDir. Each key is followed by a
      // newline, so keys a and b give "a\nb\n" in the map's iteration order, and an empty map
      // gives an empty string.
      String types = "";
      if (null == IndexGlobals.indexSchema) {
        IndexGlobals.indexSchema = new HashMap<String, Schema>();
        IndexSchemaXMLReader.processXML(
                baseDir + File.separator + "resources" + File.separator + "indexSchema.xml",
            IndexGlobals.indexSchema);
      }

      Iterator<String> itr = IndexGlobals.indexSchema.keySet().iterator();
      while (itr.hasNext()) {
        types = types + itr.next() + "\n";
      }
      return types;
    }
    
    public static void delete(String json) {
        
        delete(json, "data");
    }
    
    /**
     * Delete documents from the index based on JSON
     * @param json
     */
    public static void delete(String json, String type) {
        // type must be non-null. A metadata type selects the metadata indexer and points the
        // shared indexLoc at outputDir/index_metadata before the null-json check, so even a call
        // with null json changes indexLoc. Other types call setTFAIndexer and read dataIndexer
        // again, since it may have been null above.
        IndexWriter writer = null;
        TFAIndexer _ti = null;

        if (type.equalsIgnoreCase("metadata")) {
            _ti = IndexGlobals.metadataIndexer;
            indexLoc = Properties.outputDir + File.separator + "index_metadata";
        } else {
            _ti = IndexGlobals.dataIndexer;
        }

        if (null == json) {
            return;
        }
        
        if (!type.equalsIgnoreCase("metadata")) {
            setTFAIndexer();
        }
        if (null == _ti && !type.equalsIgnoreCase("metadata")) {
            _ti = IndexGlobals.dataIndexer;
        }
        
        TFACLogger.indexlogger.info("Deleting documents :: Json = " + json);
        // Without an indexer nothing is deleted and nothing further is logged.
        if (null == _ti) {
            return;
        }
        
        writer = _ti.getWriter();
        
        try {
            // The deletion is made durable only by the indexer's commit. Any exception, including
            // one from turning the JSON into a query, is printed and logged, and the call returns
            // normally, so callers cannot tell failure from success.
            Query q = new TFAIndexSearcher(tfa_home, indexLoc).get_query(json);
            if (debug) {
            	System.out.println("Query = " + q);
            }
            
            writer.deleteDocuments(q);
            _ti.commit();
            
            TFACLogger.indexlogger.info("Successfully deleted documents");
        } catch (Exception e) {
            System.out.println("Failed to delete documents");
            TFACLogger.logger.error("Failed to delete documents");
            e.printStackTrace();
        }
    }
    
    public static void update(String json) {
        
        update(json, "data");
    }
    
    /**
     * Update documents in the index by removing the documents matching the JSON
     * @param json
     */
    public static void update(String json, String type) {
        // Only deletes the documents matching the JSON and adds none. The indexer is chosen as in
        // delete, except that non-metadata types always take dataIndexer after setTFAIndexer.
        IndexWriter writer = null;
        TFAIndexer _ti = null;

        if (type.equalsIgnoreCase("metadata")) {
            _ti = IndexGlobals.metadataIndexer;
            indexLoc = Properties.outputDir + File.separator + "index_metadata";
        } else {
            _ti = IndexGlobals.dataIndexer;
        }

        if (null == json) {
            return;
        }
        TFACLogger.indexlogger.info("Updating documents :: Json = " + json);
        if (!type.equalsIgnoreCase("metadata")) {
            setTFAIndexer();
            _ti = IndexGlobals.dataIndexer;
        }
        if (null == _ti) {
            return;
        }
        
        writer = _ti.getWriter();
        
        try {
            Query q = new TFAIndexSearcher(tfa_home, indexLoc).get_query(json);
            if (debug) {
            	System.out.println("Query = " + q);
            }
            writer.deleteDocuments(q);
            _ti.commit();
            System.out.println("Successfully updated document");
            TFACLogger.indexlogger.info("Successfully updated document");
        } catch (Exception e) {
            TFACLogger.indexlogger.error("Failed to update documents");
            e.printStackTrace();
        }
    }
    
    /**
     * In restore mode, copies the index back from the backup directory;
     * otherwise empties the index.
     * @param indexType
     */
    public static void restoreIndex(String indexType) {

       	String indexRecoveryMode = Global.indexRecoveryMode;
    	String backupDir = null;
    	String indexDir = null;
    	
    	// With indexType index, the backup is outputDir/backup/index and the redo log is
    	// outputDir/backup/indexRedo.log, the file TFAIndexerThread appends to for that folder
    	// type.
    	indexDir = Properties.outputDir + File.separator + indexType;
    	
    	if ( indexRecoveryMode != null && indexRecoveryMode.length() > 0 && indexRecoveryMode.equalsIgnoreCase("restore")) {
        	backupDir = Properties.outputDir + File.separator + "backup" + File.separator + indexType;
        	String redoLogFile = Properties.outputDir + File.separator + "backup" + File.separator + indexType + "Redo.log";
        	String redoLogBkpFile = Properties.outputDir + File.separator + "backup" + File.separator + indexType + "Redo.log.bkp";
        	
        	Path redoLogFilePath = Paths.get(redoLogFile);
        	Path redoLogBkpFilePath = Paths.get(redoLogBkpFile);

        	File backupDirFile = new File(backupDir);
        	
        	Path backupDirPath = Paths.get(backupDir);
        	Path indexDirPath = Paths.get(indexDir);        	
        	
    		try {
                // The live index directory is deleted and replaced by a full copy of the backup.
                // The redo log is then copied to a .bkp file, replacing any earlier one, and
                // removed so that a new log starts. A missing backup leaves the index untouched
                // and is logged only at debug level.
                if (backupDirFile.exists()) {
                	 FileUtils.deleteDirectory(indexDirPath.toFile());
                	 FileUtils.copyDirectory(backupDirFile, indexDirPath.toFile());
                	 File redoLogFileObj = new File(redoLogFile);
                	 if (redoLogFileObj.exists()) {
                		 Files.copy(redoLogFilePath, redoLogBkpFilePath, StandardCopyOption.REPLACE_EXISTING);
                		 Files.deleteIfExists(redoLogFilePath);
                	 }
                	 Files.deleteIfExists(redoLogFilePath);
                }
                else {
    		        TFACLogger.logger.debug("TFAIndexManager: Failed to restore index: Backup Directory does not exist...");
                }
    		
    		}catch(IOException exc) {
                TFACLogger.logger.error("IOException : Failed to restore index from backup");
                exc.printStackTrace();
    		}catch(Exception exc) {
                TFACLogger.logger.error("Exception : Failed to restore index from backup");
                exc.printStackTrace();
    		}
        }else {    
	        FSDirectory dir = null;
	        CaseInsensitiveWhitespaceAnalyzer analyzer = null;
	        IndexWriterConfig iwConfig = null;
	        IndexWriter writer = null;
	        
	        try {
	            // Outside restore mode the index is emptied: a CREATE-mode writer with a 16 MB
	            // buffer and compound files runs deleteAll and commit, leaving an empty index in
	            // place.
	            dir = FSDirectory.open(Paths.get(indexDir));
	            analyzer = new CaseInsensitiveWhitespaceAnalyzer();
	            iwConfig = new IndexWriterConfig(analyzer);
	            iwConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
	            iwConfig.setRAMBufferSizeMB(16);
	            iwConfig.setUseCompoundFile(true);
	            try {
	                TFACLogger.logger.debug("Deleting lock on index directory if exists");
	                // A leftover lock file is removed before the writer opens; if it is absent,
	                // NoSuchFileException is raised and only logged.
	                dir.deleteFile("write.lock");
	            } catch (NoSuchFileException nse) {
	                TFACLogger.logger.error("Index lock file does not exist");
	            } catch (Exception e) {
	                TFACLogger.logger.error("Failed to delete lock file on index directory");
	                e.printStackTrace();
	            }
	            writer = new IndexWriter(dir, iwConfig);
	            writer.deleteAll(); //delete all
	            writer.commit();
	            writer.close();
	        } catch (Exception ex) {
	            TFACLogger.logger.error("Exception while opening Index writer");
	            ex.printStackTrace();
	        } finally {
	            if (dir != null) {
	                try {
	                    dir.close();
	                } catch (IOException ioe) {
	                    ioe.printStackTrace();
	                }
	            }
	        }
          }
        }

    /**
     * Creates the data indexer from tfa_home and indexLoc only when none exists and indexLoc is
     * set; the metadata indexer is never touched. With no indexLoc, dataIndexer stays null and a
     * message is printed and logged.
     */
    public static void setTFAIndexer() {
        
        if (null != IndexGlobals.dataIndexer) {
            TFACLogger.logger.debug("TFAIndexer object exists");
        } else if (indexLoc != null) {
            TFAIndexer.setInstance(tfa_home, indexLoc);
        } else {
            System.out.println("Index is not available");
            TFACLogger.indexlogger.error("Index is not available");
        }
    }
    
    /**
     * Command-line entry point: deletes the documents matching the given JSON
     * @param args
     */
    public static void main(String[] args) {
        
        int argCnt;
        debug = false;
        String json = null;
        
        // Each option that takes a value consumes two arguments, as in -indexloc DIR -json JSON
        // -debug. The option strings contain no regex metacharacters, so matches compares them
        // literally. A trailing option without its value throws ArrayIndexOutOfBoundsException,
        // and an unknown argument exits with status 0.
        for (argCnt = 0; argCnt < args.length;) {
            if (args[argCnt].matches("-indexloc")) {
                indexLoc = args[argCnt + 1];
                argCnt = argCnt + 2;
            } else if (args[argCnt].matches("-json")) {
                json = args[argCnt + 1];
                argCnt = argCnt + 2;
            } else if (args[argCnt].matches("-tfahome")) {
                tfa_home = args[argCnt + 1];
                argCnt = argCnt + 2;
            } else if (args[argCnt].matches("-debug")) {
                debug = true;
                argCnt = argCnt + 1;
            } else {
                System.out.println("Invalid arguments");
                System.exit(0);
            }
        }

        // Without -indexloc the program exits silently. A missing -json reaches delete as null,
        // which returns without deleting.
        if (indexLoc == null) {
            System.exit(0);
        }

        delete(json);
    }
}
