/*
 * Uploads a collection zip to the local object store stub using the "PAR" type and URL prefix. It
 * then checks that the recorded upload status and the printed collection line reflect success, or
 * that a failure leaves the status false. The upload runs on its own thread, and join makes each
 * test wait for it to finish before asserting.
 */
package oracle.rat.tfa.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import objectstore.ObjectStoreServer;

class UploadCollectionTest
{
  @TempDir
  static Path tmp;

  @BeforeAll
  static void openStore() throws Exception
  {
    // Not the @TempDir: the store stays open for the rest of the JVM.
    Properties.dbHome = new File(Files.createTempDirectory("tfadb").toFile(), "db");
  }

  @Test
  void parUploadStoresTheZipAndRecordsItAsUploaded() throws Exception
  {
    // Port 0 lets the system choose a free port, which is read back when building the URL below.
    HttpServer store = ObjectStoreServer.start(0, tmp.resolve("store"));
    try
    {
      Path zip = Files.write(tmp.resolve("host.logs.zip"), "zip bytes".getBytes());
      String par = "http://localhost:" + store.getAddress().getPort() + "/par/";
      // No upload has been recorded yet for this collection id.
      assertFalse(UploadCollection.getCollectionUploadStatus("c-up-1"));

      UploadCollection upload = new UploadCollection("c-up-1", zip.toString(), "PAR", par);
      upload.start();
      upload.join();

      // The stub stored the body under par/ using the zip's file name, so the upload URL was the
      // prefix followed by that name.
      assertArrayEquals(Files.readAllBytes(zip), Files.readAllBytes(tmp.resolve("store/par/host.logs.zip")));
      assertTrue(UploadCollection.getCollectionUploadStatus("c-up-1"));
      StringWriter out = new StringWriter();
      UploadCollection.printCollection(new PrintWriter(out, true), "c-up-1");
      // The printed record carries the upload type and the state, separated by '!'.
      assertTrue(out.toString().contains("!PAR!UPLOADED!"), out.toString());
    }
    finally
    {
      store.stop(0);
    }
  }

  @Test
  void failedUploadIsNotCountedAsUploaded() throws Exception
  {
    Path zip = Files.write(tmp.resolve("other.zip"), "zip bytes".getBytes());
    // Nothing is expected to listen on port 1 of localhost, so the upload cannot connect.
    UploadCollection upload = new UploadCollection("c-up-2", zip.toString(), "PAR", "http://localhost:1/par/");
    upload.start();
    upload.join();
    // The failure stays inside the upload thread: join returns normally and the status stays
    // false.
    assertFalse(UploadCollection.getCollectionUploadStatus("c-up-2"));
  }
}
