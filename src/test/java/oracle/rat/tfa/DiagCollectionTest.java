/*
 * Runs DiagCollection from start to end on stored startdiagcollection actions and checks the zips
 * written under the repository and the records left in the store. Class-wide setup writes a
 * config.properties that names a repository under the static temp directory, creates a logs folder
 * with two files, and points the store at a separate temp directory. Every test shares that store,
 * that repository and the logId prefix, and each one separates its collection by a distinct tag.
 * Tests that change static Properties restore them in finally, except commonDataDir and the
 * sampling and inventory switches.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.db.DataAccessor.CollectionDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.util.Properties;

class DiagCollectionTest
{
  /**
   * Static, so one directory serves every test in the class.
   */
  @TempDir
  static Path tmp;
  static Path repo;
  static Path logs;
  static String host = new Host().getHostname().trim();
  /**
   * Each request appends its tag to this id. Stripping the leading "1:" with substring(2) gives
   * the key of the collection record.
   */
  static String logId = "1:" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-";
  /**
   * One map with collectionType manual, attached to every manual request as its metadata.
   */
  static List<Map<String, String>> metadata = new ArrayList<Map<String, String>>();

  @BeforeAll
  static void home() throws Exception
  {
    // Not the @TempDir: the store stays open for the rest of the JVM.
    Properties.dbHome = new File(Files.createTempDirectory("tfadb").toFile(), "db");
    repo = tmp.resolve("repository");
    Path config = tmp.resolve("config.properties");
    Files.write(config, ("repositorydir=" + repo + "\n").getBytes());
    Properties.configPropertiesFile = config.toString();
    logs = Files.createDirectories(tmp.resolve("logs"));
    Files.write(logs.resolve("app.log"), "2026-01-01 started\n".getBytes());
    Files.write(logs.resolve("app.trc"), "trace line\n".getBytes());
    Global.setProperty("chmdataapi", "false", "BOOLEAN");
    // Resolved against the working directory, so the tests must run from the project root.
    Properties.resourcesDir = new File("src/main/resources").getAbsolutePath();
    metadata.add(new HashMap<String, String>());
    metadata.get(0).put("collectionType", "manual");
  }

  /** A stored manual collection request of the local logs folder under tag, for nodes. */
  static Action request(String nodes, String tag)
  {
    // Collects the local logs folder for the last hour, with the tag used both as the repository
    // subdirectory and as the end of the log id.
    Action action = new Action("startdiagcollection", host, "tfactl", "-node " + nodes + " -tag " + tag
        + " -z logs -since 1h -collectdir " + logs + " -logid " + logId + tag);
    action.setMetadata(metadata);
    action.store();
    return action;
  }

  @Test
  void startdiagcollectionZipsTheLogsIntoTheRepositoryAndRecordsTheCollection() throws Exception
  {
    DiagCollection collection = new DiagCollection(request("local", "t1"));
    collection.run();

    // A collection writes <host>.logs.zip under repository/<tag>.
    File zip = repo.resolve("t1").resolve(host + ".logs.zip").toFile();
    assertTrue(zip.isFile(), "no " + zip);
    // A stopped collection leaves the next one running.
    collection.stopThread();
    new DiagCollection(request("local", "t2")).run();
    assertTrue(repo.resolve("t2").resolve(host + ".logs.zip").toFile().isFile(), "no zip after a stop");
    Set<String> names = new HashSet<String>();
    try (ZipFile z = new ZipFile(zip))
    {
      for (ZipEntry e : Collections.list(z.entries()))
      {
        // Entries carry directory paths, so only the base names are compared.
        names.add(new File(e.getName()).getName());
      }
    }
    assertTrue(names.contains("app.log") && names.contains("app.trc"), names.toString());

    StringWriter out = new StringWriter();
    try (PrintWriter pw = new PrintWriter(out))
    {
      // With null filters every stored collection is printed, and t1 must be among them.
      pw.println(CollectionManager.printCollections(pw, null, null));
    }
    assertTrue(out.toString().contains("t1"), out.toString());
  }

  @Test
  void aClusterCollectionZipsThisNodeThoughItsRemoteMonitorDropsThisNodeFromItsSet() throws Exception
  {
    // The node list names this host and a host that does not exist, so the collection is both
    // local and remote.
    new DiagCollection(request(host + ",nonode", "t3")).run();
    assertTrue(repo.resolve("t3").resolve(host + ".logs.zip").toFile().isFile(), "no local zip");
    // The record is keyed by the log id without "1:" plus the tag, and its node list must still
    // hold this host.
    assertTrue(new CollectionDA().pIdx.get(logId.substring(2) + "t3").getNodeList().contains(host));
  }

  @Test
  void aStopBeforeTheLogIsOpenEndsTheCollectionInterruptedWithNoZip() throws Exception
  {
    Action action = request("local", "t4");
    DiagCollection collection = new DiagCollection(action);
    // The stop comes before run, so the action must end FAILED-INTERRUPTED and no zip may appear.
    collection.stopThread();
    collection.run();
    assertEquals("FAILED-INTERRUPTED", new ActionDA().pIdx.get(action.getKey()).getActionStatus());
    assertFalse(repo.resolve("t4").resolve(host + ".logs.zip").toFile().exists(), "the stopped collection went on");
  }

  @Test
  void aMaskedCollectionIsRedactedAndRecordedUnderTheMaskedHostName() throws Exception
  {
    Path ahf = tmp.resolve("ahf");
    Files.createDirectories(ahf.resolve("common/acr/acr_home"));
    Files.copy(Path.of("stubs/tfactl/tfa_runacr.pl"), Files.createDirectories(ahf.resolve("bin")).resolve("tfa_runacr.pl"));
    String tfaHome = Properties.tfaHome;
    String ahfHome = Properties.ahfHome;
    // Both homes point at the fake AHF tree holding the stub tfa_runacr.pl. The old values are
    // restored in finally.
    Properties.tfaHome = Properties.ahfHome = ahf.toString();
    Properties.perlexe = "/usr/bin/perl";
    try
    {
      Action action = new Action("startdiagcollection", host, "tfactl", "-node local -tag t5 -z logs -since 1h -mask -collectdir "
          + logs + " -logid " + logId + "t5");
      action.setMetadata(metadata);
      action.store();
      new DiagCollection(action).run();
    }
    finally
    {
      Properties.tfaHome = tfaHome;
      Properties.ahfHome = ahfHome;
    }
    String zipName = new CollectionDA().pIdx.get(logId.substring(2) + "t5").getZipFileName();
    // The record's zip name must keep the .logs.zip suffix but no longer begin with the real host
    // name.
    assertTrue(zipName.endsWith(".logs.zip") && !zipName.startsWith(host + "."), zipName);
    assertTrue(repo.resolve("t5").resolve(zipName).toFile().isFile(), "no " + zipName);
    assertFalse(repo.resolve("t5").resolve(host + ".logs.zip").toFile().exists(), "the zip kept the host name");
  }

  @Test
  void aCollectionByStartupEventOrAutomaticSrdcZipsTheAlertLogOfTheEventsDatabase() throws Exception
  {
    Global.setFileCountInventorySwitch(1000);
    Global.setProperty("rtscan", "false", "BOOLEAN");
    Global.setProperty("scandiskmon", "false", "BOOLEAN");
    Properties.samplingEnabled = true;
    Path trace = Files.createDirectories(tmp.resolve("diag/rdbms/orcl/orcl1/trace"));
    // The alert log starts with a timestamp five minutes back, in ISO form with microseconds and
    // an offset, which falls inside both the 1h duration and the since window. It is followed by
    // an ORA-00600 line.
    Files.write(trace.resolve("alert_orcl1.log"), (java.time.OffsetDateTime.now().minusMinutes(5).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.000000xxx"))
        + "\nORA-00600: internal error code\n").getBytes());
    // Registers the trace directory for database orcl, instance orcl1, with component rdbms.
    TFADirectoryManager.addDirectory(trace.toString(), "orcl", "orcl1", new ArrayList<String>(List.of("rdbms")),
        new ArrayList<String>(), "", null, false, "root", "exclusions", false);
    // A manual inventory of just that directory records the alert log before either collection
    // runs.
    new TFAInventoryManager(new Action("runinventory", host, "test", "-manual"), Collections.singleton(trace.toString())).run();

    // Stores a startup event on the alert log; its returned id is what -event selects.
    String eventId = new InstanceStartup().store(host, trace.resolve("alert_orcl1.log").toString(), new Date(), "Starting ORACLE instance (normal)");
    Action byEvent = new Action("startdiagcollection", host, "tfactl", "-node local -tag e1 -z event -event " + eventId
        + " -duration 1h -logid " + logId + "e1");
    byEvent.setMetadata(metadata);
    byEvent.store();
    new DiagCollection(byEvent).run();
    // An event collection names its zip <host>.event.zip.
    assertTrue(holdsAlertLog(repo.resolve("e1").resolve(host + ".event.zip").toFile()), "no alert log by event");

    Path srdc = Files.createDirectories(repo.resolve("suptools/srdc/user_root"));
    // The SRDC file goes under suptools/srdc/user_root as tfa_ora600.xml, matching -xmlfilters
    // ora600 and -user root.
    Files.copy(Path.of("src/main/resources/srdc_ora600.xml"), srdc.resolve("tfa_ora600.xml"));
    // The event as the alert log scan stores it for the automatic SRDC (a Date as its time).
    Map<String, Object> event = new HashMap<String, Object>(Map.of("collectionType", "auto", "searchString", "ORA-00600",
        "timestamp", new Date(), "str", "ORA-00600: internal error code"));
    Action action = new Action("startdiagcollection", host, "tfactl",
        "-node local -xmlfilters ora600 -database orcl -since 1h -user root -tag auto_srdc1 -logid " + logId + "s1");
    action.setMetadata(new ArrayList<Object>(List.of(event)));
    action.store();
    new DiagCollection(action).run();
    // The SRDC zip's name is not fixed here, so the single .zip in the tag directory is taken.
    File[] zips = repo.resolve("auto_srdc1").toFile().listFiles((d, n) -> n.endsWith(".zip"));
    assertTrue(zips.length == 1 && holdsAlertLog(zips[0]), "no alert log by SRDC");
  }

  @Test
  void anUploadGivenOnlyAnSrNumberRunsWithThatNumberAsItsId() throws Exception
  {
    Path uploaded = tmp.resolve("uploaded");
    Path tfactl = tmp.resolve("tfactl");
    // The fake tfactl writes its arguments to the uploaded file, so the upload command can be read
    // back.
    Files.write(tfactl, ("#!/bin/sh\necho \"$*\" > " + uploaded + "\n").getBytes());
    tfactl.toFile().setExecutable(true);
    String before = Properties.tfactl;
    Properties.tfactl = tfactl.toString();
    // The upload looks up its password in the wallet under the data directory.
    Properties.commonDataDir = tmp.toString();
    try
    {
      Action action = new Action("startdiagcollection", host, "tfactl", "-node local -tag u1 -z logs -since 1h -sr 3-12345 -collectdir "
          + logs + " -logid " + logId + "u1");
      action.setMetadata(metadata);
      action.store();
      new DiagCollection(action).run();
    }
    finally
    {
      Properties.tfactl = before;
    }
    assertTrue(Files.exists(uploaded), "no upload ran");
    // The upload must name the collection's zip and use the SR number as -id.
    assertTrue(Files.readString(uploaded).contains("upload -name mos -file " + repo.resolve("u1").resolve(host + ".logs.zip") + " -id 3-12345"),
        Files.readString(uploaded));
  }

  static boolean holdsAlertLog(File zip) throws Exception
  {
    try (ZipFile z = new ZipFile(zip))
    {
      // Paths inside the zip vary, so the alert log is matched by suffix.
      return Collections.list(z.entries()).stream().anyMatch(e -> e.getName().endsWith("alert_orcl1.log"));
    }
  }
}
