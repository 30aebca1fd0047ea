/*
 * Runs RemoteCollectionMonitor on its own thread against messages queued in
 * Global.remoteColMessages under a collection id, and checks the "node!status" line it puts on the
 * status queue. Each test keeps calling notifyAll on the monitor and joining for 100 ms until the
 * thread ends, which cuts its waits short.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.util.Properties;

class RemoteCollectionMonitorTest
{
  @Test
  void stoppingOneCollectionsMonitorLeavesTheNextOneFollowingItsNodes() throws Exception
  {
    // Stopping another collection's monitor first must not stop the monitor created next.
    new RemoteCollectionMonitor("c-stopped", new LinkedBlockingQueue<String>(), new HashSet<String>()).stopThread();
    LinkedBlockingQueue<String> statuses = new LinkedBlockingQueue<String>();
    // Queued messages take the form remotediagmonitor:<node>:<status>.
    Global.remoteColMessages.put("c-next", new LinkedBlockingQueue<String>(List.of("remotediagmonitor:node2:Completed")));
    RemoteCollectionMonitor next = new RemoteCollectionMonitor("c-next", statuses, new HashSet<String>(Set.of("node2")));
    Thread thread = new Thread(next);
    thread.start();
    // Wakes its 10 s wait early; a queued message alone does not.
    while (thread.isAlive())
    {
      synchronized (next)
      {
        next.notifyAll();
      }
      thread.join(100);
    }
    // node2 is reported with its final status once its message has been read.
    assertEquals("node2!Completed", statuses.poll());
  }

  @Test
  void aZipAlreadyInTheRepositoryLeavesTheNodeFollowedToItsFinalStatus() throws Exception
  {
    Path home = Files.createTempDirectory("tfahome");
    // A fresh store and a repository directory named in a new config file.
    Properties.dbHome = home.resolve("db").toFile();
    Properties.configPropertiesFile = Files.writeString(home.resolve("config.properties"), "repositorydir=" + home.resolve("repository") + "\n").toString();
    ZipEntity zip = new ZipEntity("node3.c.zip", "node3.c.zip", "node3", "node3", new Date(), new Date());
    new ZipEntityDA().pIdx.put(zip);
    // The zip is both recorded in the store and present as a file at repository/tag/node3.c.zip.
    Files.createFile(Files.createDirectories(home.resolve("repository/tag")).resolve("node3.c.zip"));
    LinkedBlockingQueue<String> statuses = new LinkedBlockingQueue<String>();
    Global.remoteColMessages.put("c-present", new LinkedBlockingQueue<String>(List.of(
        "remotediagmonitor:node3:donebuildingremotezip " + zip.getUuid() + " 1 1 1 hash tag", "remotediagmonitor:node3:Completed")));
    RemoteCollectionMonitor monitor = new RemoteCollectionMonitor("c-present", statuses, new HashSet<String>(Set.of("node3")));
    Thread thread = new Thread(monitor);
    thread.start();
    while (thread.isAlive())
    {
      synchronized (monitor)
      {
        monitor.notifyAll();
      }
      thread.join(100);
    }
    // The zip already being present must not keep node3 from reaching Completed.
    assertEquals("node3!Completed", statuses.poll());
  }
}
