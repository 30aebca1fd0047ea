package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.ObjectMapper;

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
      for (Thread worker : workers) {
        worker.join();
      }
      HashMap<String, Object> info = new HashMap<String, Object>(metadata);
      info.put("collectionid", collectionId);
      info.put("collectiondate", String.valueOf(collectionDate));
      info.put("causes", causes);
      Path root = new File(rootDir).toPath();
      new ObjectMapper().writeValue(root.resolve("metadata.json").toFile(), info);
      try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile)); Stream<Path> files = Files.walk(root)) {
        for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
          zos.putNextEntry(new ZipEntry(root.getParent().relativize(p).toString()));
          Files.copy(p, zos);
          zos.closeEntry();
        }
      }
      try (Stream<Path> files = Files.walk(root)) {
        files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
      TFACLogger.isalogger.info("TFAZipMiniCollection " + collectionId + " zipped into " + zipFile);
    } catch (Exception e) {
      TFACLogger.isalogger.error("TFAZipMiniCollection " + collectionId + " : " + e.getMessage());
    }
  }
}
