package oracle.rat.tfa.util;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/**
 * Uploads one file of a collection and keeps the outcome in the store. A "PAR" upload is an HTTP
 * PUT of the file to a pre-authenticated request URL (the file name is appended when the URL ends
 * with '/'); other types record the exit code of an upload done elsewhere. 200 and 201 mean
 * uploaded.
 */
public class UploadCollection extends Thread
{
  private String collectionId;
  private String file;
  private String type;
  private String url;
  private int exitCode = -1;

  public UploadCollection(String collectionId, String file, String type, String url)
  {
    this.collectionId = collectionId;
    this.file = file;
    this.type = type;
    this.url = url;
    setName("UploadCollection");
  }

  public void setExitCode(int exitCode)
  {
    this.exitCode = exitCode;
  }

  @Override
  public void run()
  {
    File f = new File(file);
    String target = url.endsWith("/") ? url + f.getName() : url;
    TFACLogger.logger.info("Uploading " + file + " of collection " + collectionId + " (" + type + ")");
    try
    {
      HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
      conn.setRequestMethod("PUT");
      conn.setDoOutput(true);
      conn.setFixedLengthStreamingMode(f.length());
      conn.setRequestProperty("Content-Type", "application/octet-stream");
      try (OutputStream out = conn.getOutputStream())
      {
        Files.copy(f.toPath(), out);
      }
      exitCode = conn.getResponseCode();
      conn.disconnect();
      TFACLogger.logger.info("Upload of " + file + " returned " + exitCode);
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("Failed to upload " + file + " : " + e.getMessage());
    }
    store();
  }

  public void store()
  {
    Upload u = new Upload();
    u.key = collectionId + ":" + file;
    u.collectionId = collectionId;
    u.file = file;
    u.type = type;
    u.exitCode = exitCode;
    u.uploadTime = new Date();
    try
    {
      index().put(u);
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("Failed to store upload of " + file + " : " + e.getMessage());
    }
  }

  public static boolean getCollectionUploadStatus(String collectionId)
  {
    for (Upload u : uploads())
    {
      if (u.collectionId.equals(collectionId) && u.isUploaded())
      {
        return true;
      }
    }
    return false;
  }

  public static void printCollection(PrintWriter writer, String collectionId)
  {
    for (Upload u : uploads())
    {
      if (u.collectionId.equals(collectionId))
      {
        u.print(writer);
      }
    }
  }

  public static void printCollections(PrintWriter writer)
  {
    for (Upload u : uploads())
    {
      u.print(writer);
    }
  }

  public static void purgeTFAUploads(long seconds)
  {
    long cutoff = System.currentTimeMillis() - seconds * 1000;
    try
    {
      PrimaryIndex<String, Upload> idx = index();
      for (Upload u : uploads())
      {
        if (u.uploadTime.getTime() < cutoff)
        {
          idx.delete(u.key);
        }
      }
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("Exception while purging TFA uploads : " + e.getMessage());
    }
  }

  private static PrimaryIndex<String, Upload> index()
  {
    return DbManager.getInstance().getAllEntities(Upload.class);
  }

  private static List<Upload> uploads()
  {
    List<Upload> list = new ArrayList<Upload>();
    try (EntityCursor<Upload> cursor = index().entities())
    {
      for (Upload u : cursor)
      {
        list.add(u);
      }
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("Exception while reading TFA uploads : " + e.getMessage());
    }
    return list;
  }

  @Entity
  static class Upload
  {
    @PrimaryKey
    String key;
    String collectionId;
    String file;
    String type;
    int exitCode;
    Date uploadTime;

    boolean isUploaded()
    {
      return exitCode == 200 || exitCode == 201;
    }

    /**
     * collectionId!file!type!UPLOADED|FAILED-<code>!time
     */
    void print(PrintWriter writer)
    {
      writer.println(collectionId + "!" + file + "!" + type + "!" + (isUploaded() ? "UPLOADED" : "FAILED-" + exitCode)
          + "!" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(uploadTime));
    }
  }
}
