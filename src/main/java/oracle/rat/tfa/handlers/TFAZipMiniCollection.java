/*
 * Thread that joins the given collector threads, then writes metadata.json into rootDir, zips
 * rootDir into zipFile and deletes rootDir, logging any failure.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Waits for the mini collectors of a telemetry run, writes the collection's metadata and causes
 * next to what they gathered, zips the directory into zipFile and removes the directory.
 */
public class TFAZipMiniCollection extends Thread {

  private List<Thread> workers;
  private String rootDir;
  private String zipFile;
  private HashMap<String, Object> metadata;
  private Date collectionDate;
  private String collectionId;
  private HashMap<String, HashMap<String, ArrayList<String>>> causes;

  public TFAZipMiniCollection(List<Thread> workers, String rootDir, String zipFile, HashMap<String, Object> metadata, Date collectionDate,
                              String collectionId, HashMap<String, HashMap<String, ArrayList<String>>> causes) {
    // Workers and metadata are copied shallowly, so caller changes after construction do not alter
    // this run; causes is shared.
    this.workers = new ArrayList<Thread>(workers);
    this.rootDir = rootDir;
    this.zipFile = zipFile;
    this.metadata = new HashMap<String, Object>(metadata);
    this.collectionDate = collectionDate;
    this.collectionId = collectionId;
    this.causes = causes;
  }

  public void run() {
    try {
      // Joining every worker first means their files exist before metadata is written and the
      // directory is zipped; an interrupt ends the run with nothing zipped.
      for (Thread worker : workers) {
        worker.join();
      }
      // A fresh map keeps the stored metadata unchanged; the three added keys replace any metadata
      // entries of the same name, and a null date is written as "null".
      HashMap<String, Object> info = new HashMap<String, Object>(metadata);
      info.put("collectionid", collectionId);
      info.put("collectiondate", String.valueOf(collectionDate));
      info.put("causes", causes);
      new ObjectMapper().writeValue(new File(rootDir, "metadata.json"), info);
      FileHelper.zipDirectory(rootDir, zipFile);
      // Runs only after zipping has succeeded, since any exception skips to the catch.
      FileUtils.deleteDirectory(new File(rootDir));
      TFACLogger.isalogger.info("TFAZipMiniCollection " + collectionId + " zipped into " + zipFile);
    } catch (Exception e) {
      TFACLogger.isalogger.error("TFAZipMiniCollection " + collectionId + " : " + e.getMessage());
    }
  }
}
