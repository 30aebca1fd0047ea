/*
 * Background indexing thread for one folder type: every frequency seconds it wakes, picks the
 * indexer and IndexWriter for that type, drains that type's queue in Global.indexDocumentsQueue
 * into the writer and commits once. The data and metadata indexers live in IndexGlobals, while
 * profileindex, runtimeindex and cacheindex take theirs from the matching cache singleton. Each
 * addDocument is bracketed by ProtectWrite.beginWrite and endWrite on the same writer. In restore
 * recovery mode, each document's JSON record is also appended to
 * outputDir/backup/<folderType>Redo.log, the file TFAIndexManager.restoreIndex moves aside after
 * copying the backup back.
 */
package oracle.rat.tfa.index;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.LuceneDocument;
import oracle.rat.tfa.singletons.BaseCache;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.singletons.ProfileFSCache;
import oracle.rat.tfa.singletons.ProtectWrite;
import oracle.rat.tfa.singletons.RuntimeFSCache;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.apache.lucene.index.IndexWriter;

public class TFAIndexerThread extends Thread {
    /**
     * Names both the index directory under outputDir and the queue key; the constructor always
     * replaces this default.
     */
    private String folderType = "index";
    private boolean stopThread = false;
    /**
     * Seconds between drain cycles. Zero makes wait(0) block until stopThread notifies, and a
     * negative value makes wait throw, which ends the thread through the outer catch.
     */
    private int frequency = 1;
    
    public TFAIndexerThread(String folderType) {
        this.folderType = folderType;
    }
    
    /**
     * set frequency to run
     * 
     * @param freq
     */
    public void setFrequency(int freq) {
        frequency = freq;
    }

    /**
     * get frequency of class run
     * 
     * @return frequency
     */
    public int getFrequency() {
        return frequency;
    }
    
    /**
     * Synchronized so that notifyAll holds the monitor that run waits on.
     */
    public synchronized void stopThread() {
        stopThread = true;
        notifyAll();
    }

    public void run() {
        String indexFolder = null;
        LuceneDocument doc = null;
    	// Read once at start, so a later change to Global.indexRecoveryMode has no effect on this
    	// thread.
    	String indexRecoveryMode = Global.indexRecoveryMode;
        BufferedWriter bufferedWriter = null;
    	String writeString = null;
    	File file = null;
    	String indextype = null;
    	String redoLogFileLoc = null;
        try {
            Thread.currentThread().setName("TFAIndexerThread");
            TFACLogger.logger.info("Starting indexer thread for " + folderType);
            redoLogFileLoc = Properties.outputDir + File.separator + "backup" + File.separator + folderType + "Redo.log";
            TFACLogger.logger.info("Redo log file " + redoLogFileLoc);
            // file and redoLogFileLoc name the same redo log; file is used only to test whether it
            // exists before each append.
            file = new File(redoLogFileLoc);
            
            indexFolder = Properties.outputDir + File.separator + folderType;
            TFACLogger.logger.info("Index location " + indexFolder);
            
            while (!stopThread) {
                TFACLogger.logger.debug("Waiting for one sec... " + folderType);
                synchronized (this) {
                    // With the default frequency of 1 this waits 1000 ms, and it returns early on
                    // notifyAll.
                    this.wait(1000*frequency);
                }
                // Stopping returns without another drain. The finally block still closes the redo
                // writer, but the end-of-run log lines after it are skipped.
                if (stopThread) {
                	return;
                }

                indexFolder = Properties.outputDir + File.separator + folderType;
                IndexWriter writer = null;
                TFAIndexer _ti = null;

                // Unknown folder types skip the cycle and keep waiting. The data and metadata
                // indexers are created on first use, and again once their writer is closed, while
                // the cache types take their writer from the cache singleton.
                if (folderType == null) {
                    continue;
                }
                else if (folderType.toLowerCase().equals("index")) {
                	indextype = "index";
                    // A data indexer whose writer is no longer open is rebuilt by setInstance, and
                    // the new one is read back from IndexGlobals.
                    if (null == IndexGlobals.dataIndexer || !IndexGlobals.dataIndexer.getWriter().isOpen()) {
                        TFAIndexer.setInstance(Properties.getTFAHome(), indexFolder);
                    }
                    _ti = IndexGlobals.dataIndexer;
                    writer = _ti.getWriter();
                }
                else if (folderType.toLowerCase().equals("index_metadata")) {
                    if (null == IndexGlobals.metadataIndexer || !IndexGlobals.metadataIndexer.getWriter().isOpen()) {
                        TFAIndexer.setMDInstance(Properties.getTFAHome(), indexFolder);
                    }
                    _ti = IndexGlobals.metadataIndexer;                	
                    writer = _ti.getWriter();
                    indextype = "metadata";
                }
                else if (folderType.toLowerCase().equals("profileindex")) {
                	indextype = "profile";
                    BaseCache cache = ProfileFSCache.getInstance();
                    _ti = cache.getCacheIndexer();
                    writer = cache.getIndexWriter();
                }
                else if (folderType.toLowerCase().equals("runtimeindex")) {
                	indextype = "runtime";
                    BaseCache cache = RuntimeFSCache.getInstance();
                    _ti = cache.getCacheIndexer();
                    writer = cache.getIndexWriter();
                }
                else if (folderType.toLowerCase().equals("cacheindex")) {
                	indextype = "cache";
                    BaseCache cache = IMCache.getInstance();
                    _ti = cache.getCacheIndexer();
                    writer = cache.getIndexWriter();
                }
                else {
                	continue;
                }
                // A queue must exist under the exact folderType key, or this lookup throws and
                // ends the thread. The branch tests above lowercase folderType but these lookups
                // do not, so INDEX selects the data indexer yet reads the queue stored under
                // INDEX.
                TFACLogger.logger.debug("TFAIndexerThread: Global Blocking Queue Size: "
                     +  Global.indexDocumentsQueue.get(folderType).size() + " -> Folder Type: " + folderType);
                
                
                // A null indexer ends the thread instead of skipping the cycle, and the end-of-run
                // log lines are skipped.
                if (_ti == null) {
                    TFACLogger.logger.error("TFAIndexerThread, indexer is null for folder type: " + folderType);
                    return;
                }
                // The size is checked again before each take, so documents queued during the drain
                // still go into this cycle's commit.
                while (Global.indexDocumentsQueue != null && Global.indexDocumentsQueue.get(folderType).size() > 0) {
                    doc = Global.indexDocumentsQueue.get(folderType).take();
                    TFACLogger.logger.debug("Document to index " + doc.getDocument());
                    if (doc == null) {
                        continue;
                    }
                    ProtectWrite pw = ProtectWrite.getInstance();
                    // Only IllegalArgumentException is handled inside the bracket. Any other
                    // exception still releases the write guard and ends the thread through the
                    // outer catch.
                    pw.beginWrite(writer);
                    try{
                        writer.addDocument(doc.getDocument());
                        // Clearing the document after a successful add lets it be released. After
                        // an IllegalArgumentException it is kept, so the error log can print it.
                        doc.setDocument(null);
                    }
                    catch(IllegalArgumentException iae) {
                        TFACLogger.logger.error("IllegalArgumentException while indexing - " + doc.getDocument());
                        iae.printStackTrace();
                    }
                    finally {
                        pw.endWrite(writer);
                    }
                    // The JSON record is appended even when the add failed with
                    // IllegalArgumentException. Embedded newlines are removed so that each record
                    // takes one line of the redo log.
                    if (indexRecoveryMode != null && indexRecoveryMode.length() > 0 
                    &&  indexRecoveryMode.equalsIgnoreCase("restore")) {
						writeString = doc.getJSONRecord();
						if (writeString != null) {
							writeString = writeString.replaceAll("\n", "");
							TFACLogger.logger.debug("TFAIndexerThread: Indexing JSON Record: "+writeString);
							// The append-mode writer is opened on first use and kept open for the
							// life of the thread. If the file has disappeared, the old writer is
							// closed and a new file and a new writer are created. Lines reach disk
							// only when the buffer fills
							// or when the writer is closed in finally.
							if (!file.exists()) {
								if (null != bufferedWriter) {
									bufferedWriter.close();
									bufferedWriter = null;
								}
								file.createNewFile();
								bufferedWriter = new BufferedWriter(new FileWriter(redoLogFileLoc, true));
							
							}
							else if (null == bufferedWriter) {
								bufferedWriter = new BufferedWriter(new FileWriter(redoLogFileLoc, true));
							}	
							
							bufferedWriter.write(writeString + "\n");
						 }	
                    }
                }
                // One commit per drain cycle. A failed commit is logged, and its documents stay
                // pending in the writer for the next cycle's commit unless the error closed it.
                try{
                    writer.commit();
                }
                catch(Exception e)
                {
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    TFACLogger.logger.error("Failed to commit the records to " + folderType + " " + errors.toString());
                }
            }
        } 
        catch (InterruptedException ie) {
            // An interruption during the wait or the take ends the thread after the stack trace is
            // logged.
            StringWriter errors = new StringWriter();
            ie.printStackTrace(new PrintWriter(errors));
            String trace = errors.toString();

            TFACLogger.logger.error("Thread InterruptedException " + trace);
        } 
        catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String trace = errors.toString();
            
            TFACLogger.logger.error("Exception while indexing document " + trace);
        }
        finally {
            // Closing the redo writer flushes buffered records, and this runs on every exit path,
            // including stop and errors.
            try {
                if(null != bufferedWriter)
            	   bufferedWriter.close();
            }
           catch (IOException ie) {
                StringWriter errors = new StringWriter();
                ie.printStackTrace(new PrintWriter(errors));
                String trace = errors.toString();

                TFACLogger.logger.error("IOException while closing BufferedWriter " + trace);
            } 
            catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String trace = errors.toString();

                TFACLogger.logger.error("Exception while closing BufferedWriter " + trace);
            }

        }
        TFACLogger.logger.info("End of thread run");
        TFACLogger.alertlogger.info("Thread Completed");
    }
    
}
